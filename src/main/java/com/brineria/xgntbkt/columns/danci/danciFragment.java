/*
 * Lists the word units of the selected book and lets the user open one. onViewCreated loads units
 * only when activity.speakIndex differs from the selected book id. In that case it shows a waiting
 * popup, puts a fresh empty activity.questionList in place and starts request 24. It then binds a
 * SimpleAdapter to that list, with RowViewBinder drawing the non-text cells. onResponseData
 * refills the list with one map per returned row, refreshes the adapter, records the loaded book
 * and closes the popup. UnitClickListener sends locked units to a purchase dialog and stores the
 * chosen unit on the activity before navigating.
 */
package com.brineria.xgntbkt.columns.danci;

import app.common.text.AudioConverter;
import app.support.util.helper.misc.AppConfig;
import app.audio.recording.PurchaseDialog;
import app.audio.recording.TaskExecutors;
import app.audio.recording.HttpRequestTask;
import app.lesson.wordread.ShowHintRunnable;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class danciFragment extends TaskExecutors {
    /**
     * Set in onViewCreated; onResponseData calls notifyDataSetChanged on it, so it must be
     * assigned before a request-24 response is handled.
     */
    public SimpleAdapter unitAdapter;
    /**
     * Returning true tells SimpleAdapter the view is already bound; returning false lets it apply
     * its default binding.
     */
    public class RowViewBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // A Bitmap value is taken without setting anything, so the ImageView keeps whatever
            // image it already shows.
            if ((view instanceof ImageView) && (data instanceof Bitmap)) return true; // 忽略位图
            if ((view instanceof ImageView) && (data instanceof Integer)) {
                ImageView iv = (ImageView) view;
                int imageId = (Integer) data;
                // The 0/1 score flags from onResponseData are used as the image level, not as a resource
                // id.
                iv.setImageLevel(imageId); // 直接使用位图资源的层级
                return true; // 处理完毕
            }
            // Parses the "done/count" text built in onResponseData. For example, "3/20" sets max 20 and
            // progress 3.
            if ((view instanceof ProgressBar) && (data instanceof String)){
                ProgressBar pb = (ProgressBar) view;
                String source = (String) data;
                int pos = source.indexOf('/');
                int iProgress= Integer.parseInt(source.substring(0, pos));
                int iCount= Integer.parseInt(source.substring(pos+1));
                pb.setMax(iCount);
                pb.setProgress(iProgress);
                return true;
            }
            // Zero or negative draws the lock drawable over the whole row; any positive value
            // clears the foreground again, which a reused row view needs.
            if ((view instanceof FrameLayout) && (data instanceof Integer)) { // 据UserType显示是否锁定
                FrameLayout fl= (FrameLayout) view;
                int iUserType= ((Integer)data).intValue();
                fl.setForeground( (iUserType <= 0)?getResources().getDrawable(R.drawable.ic_locked3):null );
                return true;
            }
            if ((view instanceof TextView) && (data instanceof Integer)){
                TextView tv=(TextView) view;
                if(tv.getId()==R.id.tvFree){
                    int iUserType= ((Integer)data).intValue();
                    // INVISIBLE keeps the label's space in the layout. For example, UserType 5
                    // shows it, while 0 or 100 hides it.
                    if(iUserType<=0 || iUserType>=100) tv.setVisibility(View.INVISIBLE); else tv.setVisibility(View.VISIBLE);
                    return true; // 处理完毕
                }
            }
            // tvUnitName does not return true here, so SimpleAdapter still sets its text; the
            // posted runnable runs later from the view's queue, after that text is in place.
            if ((view instanceof TextView) && (data instanceof String)){
                TextView tv=(TextView) view;
                if(tv.getId()==R.id.tvUnitName) {
                    tv.post(new ShowHintRunnable(tv));
                }
            }
            // Unhandled pairs get the default binding, e.g. the Integer WrongCount on
            // tvWrongCount, which passes both TextView checks and is shown as text.
            return false;
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The item is a map built in onResponseData, where UserType and UnitID are always
            // stored as Integer, so these casts hold.
            HashMap<String,Object> item= (HashMap<String, Object>)adapterView.getItemAtPosition(i);
            int iUserType= ((Integer) item.get("UserType")).intValue();
            // Locked units only open the purchase dialog and leave the activity's unit state
            // untouched.
            if (iUserType<=0){
                PurchaseDialog dlg=new PurchaseDialog(activity);
                dlg.show();
            }else {
                activity.playClickSound();
                activity.questionIndex=i;
                activity.unitCursor=(Integer) item.get("UnitID");
                String str=(String) item.get("UnitName");
                String str2=(String)item.get("UnitTitle");
                // A missing name uses the title, or "" if both are missing. Differing name and
                // title are joined with a space, and an equal pair keeps the name alone.
                if(str==null) {
                    if(str2!=null) str=str2; else str="";
                }else if(str2!=null && !str.equals(str2)){
                    str=AudioConverter.joinAll(str," ",str2);
                }
                activity.lastTitle=str;
                activity.navController.navigate(R.id.id_words, null, null);
            }
        }
    }

/* ------------------------------------------------------------- */
    /**
     * 初始化，加载布局
     * @param inflater The LayoutInflater object that can be used to inflate
     * any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's
     * UI should be attached to.  The fragment should not add the view itself,
     * but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     * @return the view for the fragment UI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Sets the base class's TAG and layoutId before inflating the same layout.
        TAG="DanCi";
        layoutId=R.layout.fragment_danci;
        return inflater.inflate(R.layout.fragment_danci, container, false); // 返回rootView
    }

    /**
     * 初始化数据，加载变量、设置ListView、弹出进度框
     * @param view The View object returned by onCreateView().
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        boolean callApi = false;        // 是否需要调用Api加载数据
        // speakIndex holds the book id whose units are in questionList, written in onResponseData,
        // so returning to the same book reuses the loaded list.
        if(activity.speakIndex!=MainApp.settings.selectedGroupId) { // 当前课本的数据未加载时加载数据
            callApi=true;
            // The focusable waiting popup is closed either by onResponseData or by onDestroyView,
            // whichever comes first.
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popup.setContentView(contentView);
            popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // The old list is emptied and released before a new one replaces it.
            if(activity.questionList!=null) {
                activity.questionList.clear();
                activity.questionList.trimToSize();
                activity.questionList=null;
            }
            // The list must exist before the adapter is built below, since the adapter is created
            // over this same list.
            activity.questionList = new ArrayList<>(); // 创建空数组
            // The request sends two parameters: marketid "E" and bookid set to the selected book
            // id.
            HashMap<String, String> map = AudioConverter.newParams("marketid", "E");
            map.put("bookid",String.valueOf(MainApp.settings.selectedGroupId));
            // Request id 24 must match the check in onResponseData.
            HttpRequestTask task = new HttpRequestTask("https://app.service.example/v3/bookdata/wordunit2", 24, map,activity);
            task.executeOnExecutor(TaskExecutors.taskExecutor);
        }
        super.onViewCreated(view, savedInstanceState);

        ListView lv = (ListView) rootView.findViewById(R.id.lvUnitlist);
        // The adapter keeps a reference to the list created above, not a copy. This is why
        // onResponseData clears and refills that same list instead of assigning a new one. A new list
        // would leave the adapter showing the old rows.
        unitAdapter = new SimpleAdapter(activity,activity.questionList,R.layout.item_wordunit,
                new String[]{
                        "UnitNamePre", "UnitIndex", "UnitTitle",
                        "Progress", "Progress", "Rightrate", "WrongCount",
                        "ReadScore1", "ReadScore2", "ReadScore3", "ReadScore4", "ReadScore5",
                        "WriteScore1", "WriteScore2", "WriteScore3", "WriteScore4", "WriteScore5",
                        "UseScore1", "UseScore2", "UseScore3", "UseScore4", "UseScore5",
                        "TotalScore1", "TotalScore2", "TotalScore3", "TotalScore4", "TotalScore5",
                        "UserType", "UserType"
                },
                new int[]{
                        R.id.tvUnitName, R.id.tvUnitIndex, R.id.tvTitle,
                        R.id.tvDonecount, R.id.pbDoneCount, R.id.tvRightrate, R.id.tvWrongCount,
                        R.id.ivRead1, R.id.ivRead2, R.id.ivRead3, R.id.ivRead4, R.id.ivRead5,
                        R.id.ivWrite1, R.id.ivWrite2, R.id.ivWrite3, R.id.ivWrite4, R.id.ivWrite5,
                        R.id.ivUse1, R.id.ivUse2, R.id.ivUse3, R.id.ivUse4, R.id.ivUse5,
                        R.id.ivTotal1, R.id.ivTotal2, R.id.ivTotal3, R.id.ivTotal4, R.id.ivTotal5,
                        R.id.flUnit, R.id.tvFree
                });
        unitAdapter.setViewBinder(new RowViewBinder());
        lv.setAdapter(unitAdapter);
        lv.setOnItemClickListener(new UnitClickListener());
        // Data that is already loaded only needs a refresh. A new load refreshes in onResponseData
        // instead.
        if(!callApi) unitAdapter.notifyDataSetChanged();
    }

    /**
     * 面板销毁后回调此函数，关闭弹出框
     *
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Dismissing here keeps the waiting popup from staying on screen after the view is gone.
        destroyed=true;
        if (popup != null) {
            popup.dismiss();
            popup=null;
        }
    }
    /**
     * 处理单元列表的返回结果
     *
     * @param method_id 请求编号
     * @param retMsg HTTP返回的状态值
     * @param data {HTTP返回的数组}
     * @param note HTTP返回时提供的参数，以便识别身份
     * @param content HTTP返回的附加内容
     */
    @Override
    public void onResponseData(int method_id, String retMsg, JSONArray data, String note, byte[] content) {
        // Only request 24 is handled; responses with any other id are ignored.
        if(method_id==24) { //  处理BOOKDATA返回
            int i;
            activity.questionList.clear();
            activity.questionList.trimToSize();
            // With null data the list stays empty, but the adapter is still refreshed, the book is
            // still marked loaded and the popup is still closed.
            if (data != null) { // 对单行进行处理，并强制转换成条目对象
                for (i = 0; i < data.length(); i++) {
                    // Each element of data must itself be a JSON array, since row is used without
                    // a null check.
                    JSONArray row = data.optJSONArray(i);
                    // Columns are read by position; a missing UserType defaults to -1, which the
                    // binder and click listener treat as locked.
                    int iUserType = row.optInt(0, -1);
                    int iUnitID = row.optInt(1, 0);
                    String sUnitName = row.optString(2, "");
                    String sUnitTitle = row.optString(3, "");
                    String sCNText = row.optString(4, "");
                    int iDoneCount = row.optInt(5, 0);
                    int iWordCount = row.optInt(6, 0);
                    int iRightrate = row.optInt(7, 0);
                    int iWrongCount = row.optInt(8, 0);
                    int iReadScore = row.optInt(9, 0);
                    int iWriteScore = row.optInt(10, 0);
                    int iUseScore = row.optInt(11, 0);
                    // The total is the rounded mean of the three scores. For example, 5, 4 and 2
                    // give 11/3 = 3.67, which rounds to 4, while 1, 1 and 2 give 1.33, which
                    // rounds to 1.
                    int iTotalScore = (int) Math.round((iReadScore+iWriteScore+iUseScore)/3.0);
                    String sUnitNamePre, sUnitIndex, sProgress;
                    ArrayList<String> units = AppConfig.splitWords(sUnitName);
                    // One part gives a prefix with no index. Two or three parts give the first two
                    // parts, and any other count keeps the whole name as the prefix with no index.
                    if(units.size()==1) {
                        sUnitNamePre=units.get(0);
                        sUnitIndex="";
                    }
                    else if (units.size()==2 || units.size()==3) {
                        sUnitNamePre = units.get(0);
                        sUnitIndex = units.get(1);
                    }else {
                        sUnitNamePre=sUnitName;
                        sUnitIndex="";
                    }
                    // Every '-' is removed from the index, so "-3" becomes "3".
                    sUnitIndex=sUnitIndex.replace("-","");
                    sProgress=iDoneCount+"/"+iWordCount;
                    DecimalFormat decimalFormat = new DecimalFormat("0.0%");
                    // The rate arrives in hundredths of a percent, and the "%" pattern multiplies
                    // by 100, so 9250 becomes 0.925 and is shown as "92.5%".
                    double value = iRightrate / 10000.0;
                    String formattedValue = decimalFormat.format(value);
                    HashMap<String, Object> question = new HashMap<>();
                    // The unsplit name and the title are kept for UnitClickListener, which builds
                    // the screen title from them.
                    question.put("UnitName",sUnitName);
                    question.put("UnitNamePre",sUnitNamePre);
                    question.put("UnitIndex",sUnitIndex);
                    question.put("UnitTitle",sUnitTitle);
                    question.put("CNText",sCNText);
                    question.put("Progress", sProgress);
                    question.put("DoneCount", iDoneCount);
                    question.put("WordCount", iWordCount);
                    question.put("Rightrate", formattedValue);
                    question.put("WrongCount", iWrongCount);
                    // Each score becomes five 0/1 flags used as image levels: a score of 3 gives
                    // 1,1,1,0,0. Scores above 5 give five 1s, and zero or negative scores give
                    // five 0s.
                    question.put("ReadScore1", (iReadScore > 0) ? 1 : 0);
                    question.put("ReadScore2", (iReadScore > 1) ? 1 : 0);
                    question.put("ReadScore3", (iReadScore > 2) ? 1 : 0);
                    question.put("ReadScore4", (iReadScore > 3) ? 1 : 0);
                    question.put("ReadScore5", (iReadScore > 4) ? 1 : 0);
                    question.put("WriteScore1", (iWriteScore > 0) ? 1 : 0);
                    question.put("WriteScore2", (iWriteScore > 1) ? 1 : 0);
                    question.put("WriteScore3", (iWriteScore > 2) ? 1 : 0);
                    question.put("WriteScore4", (iWriteScore > 3) ? 1 : 0);
                    question.put("WriteScore5", (iWriteScore > 4) ? 1 : 0);
                    question.put("UseScore1", (iUseScore > 0) ? 1 : 0);
                    question.put("UseScore2", (iUseScore > 1) ? 1 : 0);
                    question.put("UseScore3", (iUseScore > 2) ? 1 : 0);
                    question.put("UseScore4", (iUseScore > 3) ? 1 : 0);
                    question.put("UseScore5", (iUseScore > 4) ? 1 : 0);
                    question.put("TotalScore1", (iTotalScore > 0) ? 1 : 0);
                    question.put("TotalScore2", (iTotalScore > 1) ? 1 : 0);
                    question.put("TotalScore3", (iTotalScore > 2) ? 1 : 0);
                    question.put("TotalScore4", (iTotalScore > 3) ? 1 : 0);
                    question.put("TotalScore5", (iTotalScore > 4) ? 1 : 0);
                    question.put("UserType", iUserType);
                    question.put("UnitID", iUnitID);
                    activity.questionList.add(question);
                }
            }
            // A single refresh after the whole list is rebuilt, because the adapter reads this
            // same list.
            unitAdapter.notifyDataSetChanged();
            // Recording the book here means a later onViewCreated for the same book skips the
            // request.
            activity.speakIndex=MainApp.settings.selectedGroupId;
            // popup may already be null if onDestroyView ran before the response arrived.
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }
    }
/* ------------------------------------------------------------- */
}
