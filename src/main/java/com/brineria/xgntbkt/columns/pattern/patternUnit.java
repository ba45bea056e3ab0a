/*
 * Shows the units of the selected book that have pattern content as a scrollable list and opens
 * one when it is tapped. When the view is created, it reuses unit data already held by the
 * activity, or shows a waiting popup and requests the data over HTTP; the reply arrives in
 * onResponseData, which parses it and dismisses the popup. refreshUnitList filters the units, sets
 * each one's display name and user type, and writes the filtered list back to activity.unitInfos.
 * The adapter loads each unit's picture from a file cache under unitDir, downloading it first when
 * needed, and then draws it through updateUnitImage.
 */
package com.brineria.xgntbkt.columns.pattern;

import app.audio.recording.PurchaseDialog;
import com.brineria.xgntbkt.utilitis.ImageDownloadTask;
import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;

import app.support.util.helper.misc.AppConfig;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class patternUnit extends TaskExecutors {

    public ListView unitList;
    /**
     * Ends with a slash, so appending a unit's photo file name in getView gives that unit's cached
     * image path.
     */
    public String unitDir;

    /**
     * Static so the download callback can call it with the fragment passed in, and it returns
     * early once the fragment is no longer added. A user type of zero or less marks a locked unit
     * and gets a lock icon drawn over the picture. The tvFree label shows only for user types 1 to
     * 99, so the values 101 and 102 that refreshUnitList assigns hide it.
     */
    public static void updateUnitImage(final patternUnit owner, Bitmap bm, final int userType, ImageView imageView, LinearLayout layoutBase){
        if (!owner.isAdded()) return;
        int reqPixel = owner.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        if (userType <= 0){
            Bitmap bmLock = AppConfig.loadScaledBitmap(owner.activity, R.drawable.ic_locked, reqPixel, reqPixel, false);
            Bitmap bmFrame = AppConfig.loadScaledBitmap(owner.activity, R.drawable.ic_square, reqPixel, reqPixel, false);
            bm = AppConfig.overlayBitmap(bm, bmLock, 90, 0.5F);
        }
        imageView.setImageBitmap(bm);
        TextView tvFree = layoutBase.findViewById(R.id.tvFree);
        if (tvFree != null){
            if (userType > 0 && userType < 100){
                tvFree.setVisibility(View.VISIBLE);
            }else{
                tvFree.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The destroyed flag is set even when no popup is showing. A second call only sets the flag
     * again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        if (popup != null){
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "PatternUnit";
        layoutId = R.layout.fragment_patternunit;
        return inflater.inflate(R.layout.fragment_patternunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //初始化
        unitList = rootView.findViewById(R.id.lvUnitlist);
        //拼写路径
        unitDir = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/unit/";
        //判断单元目录是否存在，不存在尝试创建
        File fUnitbook = new File(unitDir);
        // If the directory is missing and cannot be created, the method stops here, so neither the
        // list nor the network request is set up.
        if(!fUnitbook.exists() && !fUnitbook.mkdirs()) return;
        //判断内存中是否已经载入uint信息
        if (activity.unitInfos != null && activity.unitInfos.size() > 0){
            refreshUnitList();
        }else{
            //定义一个pop对象，我们提示用户正在加载
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            View viewPopup = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popup.setContentView(viewPopup);
            //加载在线数据
            popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);//设置要显示的位置
            HashMap<String, String> params = new HashMap<>();
            params.put("marketid", "E");
            params.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
            // Request code 107 must match the check in onResponseData, or the reply is ignored.
            HttpRequestTask task = new HttpRequestTask("https://service.example/v3/bookdata/allunit", 107, params, activity);
            task.executeOnExecutor(taskExecutor);
        }
    }

    @Override
    public void onResponseData(int success, String state, JSONArray data, String message, byte[] result) {
        if (success == 107) {
            // When data is null, the list is left as it was and no message is shown, but the popup
            // below is still dismissed.
            if (data != null)
            {
                String json = data.toString();
                Gson gson = new Gson();
                activity.unitInfos = gson.fromJson(json, new TypeToken<ArrayList<UnitInfo>>(){}.getType());
                this.refreshUnitList();
            }

            if (popup != null){
                popup.dismiss();
                popup = null;
            }
        }
    }

    public final void refreshUnitList(){
        // Expects activity.unitInfos to be non-null. An empty list shows a toast and leaves the
        // adapter unchanged.
        if (activity.unitInfos.size() > 0)
        {
            //处理获取的数据，只保留用到的数据
            ArrayList<UnitInfo> arrUnitinfo = new ArrayList<UnitInfo>();
            for (int i = 0; i < activity.unitInfos.size(); i++)
            {
                UnitInfo unitInfo = activity.unitInfos.get(i);
                // _index records the unit's position in the list before filtering.
                unitInfo._index = i;

                if (unitInfo.is_pattern > 0) {
                    //设置类别名:如果 Title 跟 Name 一样，只显示 Name；否则 Name 和 Title 都显示
                    unitInfo.fullName = !unitInfo.unittitle.equals(unitInfo.unitname) ? unitInfo.unitname + " " + unitInfo.unittitle : unitInfo.unitname;
                    //设置用户类型：不大于 0 表示未解锁
                    unitInfo.userType = MainApp.settings.disabled ? 102 : MainApp.settings.isListed() ? 101 : (2 - unitInfo.is_pattern);

                    arrUnitinfo.add(unitInfo);
                }
            }
            // Replaces the shared list with the filtered one, so a later call filters that list
            // again.
            activity.unitInfos = arrUnitinfo;

            //加载预览图
            UnitAdapter adapter = new UnitAdapter(this.getContext(), arrUnitinfo);
            unitList.setAdapter(adapter);
            unitList.setOnItemClickListener(new UnitItemClickListener());
        }else{
            Toast.makeText(this.getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    //单元信息列表项点击监听
    public class UnitItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            UnitInfo info = (UnitInfo) adapterView.getItemAtPosition(i);
            if (info == null) return;

            // Locked units open the purchase dialog instead of navigating.
            if (info.userType <= 0) {
                PurchaseDialog dlg = new PurchaseDialog(activity);
                dlg.show();
            }
            else {
                activity.stopPlayback();
                // patternUnitIndex indexes the filtered activity.unitInfos, because adapter positions
                // match that list.
                activity.patternUnitIndex = i;
                activity.navController.navigate(R.id.id_patternlist, null, null);
            }
        }
    }

    //单元列表绑定适配器
    public class UnitAdapter extends BaseAdapter {
        public ArrayList<UnitInfo> units;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<UnitInfo> units) {
            this.units = units;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int position) {
            return units.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            UnitViewHolder viewHolder;
            // A view is inflated only when the list has none to recycle. Recycled views keep their
            // holder in the view tag.
            if (convertView == null){
                convertView = inflater.inflate(R.layout.item_smallpicture_unit, parent, false);
                viewHolder = new UnitViewHolder();
                //获取元素
                viewHolder.baseLayout = convertView.findViewById(R.id.llBase);
                viewHolder.faceImage = convertView.findViewById(R.id.ivUnitface);
                viewHolder.nameEn = convertView.findViewById(R.id.tven);
                viewHolder.nameCn = convertView.findViewById(R.id.tvcn);
                TextView tvFree = convertView.findViewById(R.id.tvFree);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (UnitViewHolder) convertView.getTag();
            }
            //数据绑定
            final UnitInfo unit = units.get(position);
            final UnitViewHolder _holder = viewHolder;
            // Tags the image view with the unit it now shows, so a late download for a recycled
            // row can tell that the row has moved on.
            _holder.faceImage.setTag(unit);
            String filePath = unitDir + unit.photo;
            File fImage = new File(filePath);
            // A missing path, a directory, or an empty file all count as not cached.
            boolean needDown = !fImage.exists() || !fImage.isFile() || fImage.length() <= 0;
            //判断缓存中是否有相应文件
            if (needDown){
                ImageDownloadTask imgTask = new ImageDownloadTask(new ImageDownloadTask.OnPostExecuteListener() {
                    @Override
                    public void onPostResult(Bitmap bitmap) {
                        // Compares by reference, so the picture is dropped if the row was rebound
                        // to another unit while downloading.
                        if (_holder.faceImage.getTag() != unit) return;
                        updateUnitImage(patternUnit.this, bitmap, unit.userType, _holder.faceImage, _holder.baseLayout);
                    }
                }, true);
                imgTask.executeOnExecutor(TaskExecutors.taskExecutor, unit.photourl, filePath);
            }else{
                // A cached file is decoded on the calling thread, with no download step.
                Bitmap bm = BitmapFactory.decodeFile(filePath);
                updateUnitImage(patternUnit.this, bm, unit.userType, _holder.faceImage, _holder.baseLayout);
            }

            viewHolder.nameEn.setText(unit.fullName);
            viewHolder.nameCn.setText(unit.namecn);
            return convertView;
        }

        //单元列表ViewHolder
        public class UnitViewHolder{
            public LinearLayout baseLayout;
            public ImageView faceImage;
            public TextView nameEn;
            public TextView nameCn;
        }
    }
}
