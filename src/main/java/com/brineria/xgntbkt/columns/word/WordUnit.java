/*
 * Shows the current book's word-study units in a grid. On view creation it makes sure the book's
 * unit folder exists. If MainApp.audioIcon1.recordLayout already holds units, it builds the grid
 * from them at once. If that list is null or empty, it shows a centred waiting popup and sends
 * request 100. onResult parses the reply into that shared list, builds the grid and closes the
 * popup, and populateUnitList publishes the units it keeps as filteredUnits.
 */
package com.brineria.xgntbkt.columns.word;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.application.MainApp;
import com.brineria.xgntbkt.columns.tingxie.ItemClickHandler;
import com.brineria.xgntbkt.userdata.BookInfo;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import com.brineria.xgntbkt.utilitis.AutoRowHeightGridView;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import helpers.AppUtils;
import widgets.ItemAdapter;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;

public class WordUnit extends BaseFragment {

    // 单元列表控件
    public AutoRowHeightGridView unitGridView;

    // 单元目录路径
    public String unitDirPath;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "WordUnit";
        return inflater.inflate(R.layout.fragment_wordunit, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mainActivity.updateTitle(MainApp.audioIcon1.rootView,"单词学习");

        // 获取相关控件
        unitGridView = rootView.findViewById(R.id.gvUnitlist);

        // 获取单元目录路径
        unitDirPath = AppUtils.joinPath(new StringBuilder().append(MainApp.filesDir).append("/book"),MainApp.audioIcon1.bookId,"/unit/");

        File unitsDir = new File(unitDirPath);
        // If the folder is missing and cannot be created, the fragment stops here, with no popup,
        // no request and an empty grid.
        if ((!unitsDir.exists()) && (!unitsDir.mkdirs())) {
            return;
        }

        // A non-empty list from an earlier load is reused without another request, because
        // onResult stores its parse in this shared field.
        if ((MainApp.audioIcon1.recordLayout == null) || (MainApp.audioIcon1.recordLayout.size() <= 0)) {
            // 显示请稍候...
            rotateWordImage = new PopupWindow();
            rotateWordImage.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            rotateWordImage.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            rotateWordImage.setFocusable(true);
            // 设置PopupWindow的View
            View contentView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            rotateWordImage.setContentView(contentView);
            // 在窗口中央显示PopupWindow
            View rootView = requireActivity().getWindow().getDecorView();
            // Anchoring to the decor view makes Gravity.CENTER centre the popup in the whole
            // window rather than in this fragment.
            rotateWordImage.showAtLocation(rootView, Gravity.CENTER, 0, 0);

            // 请求单元列表
            new ApiRequest(mainActivity).requestFunc(String.valueOf(100));
        }else{
           populateUnitList();
        }
    }

    // 内部内容设置
    public final void populateUnitList(){
        // 设置单元列表
        if (MainApp.audioIcon1.recordLayout.size() > 0) {

            // 构建精简的单元信息列表
            ArrayList<BookInfo.UnitInfo> simplifiedUnitList = new ArrayList<>();

            for (int i = 0; i < MainApp.audioIcon1.recordLayout.size(); i++) {
                // 精简单元信息
                BookInfo.UnitInfo unit = (BookInfo.UnitInfo) MainApp.audioIcon1.recordLayout.get(i);
                // _index is the position in the full, unfiltered list, so a kept unit still
                // records where it came from after non-word units are skipped.
                unit._index = i;
                // Units with is_word of zero or less appear neither in the grid nor in
                // filteredUnits.
                if (unit.is_word > 0) {
                    // 精简单元信息
                    if (!unit.unittitle.equals(unit.unitname)) {
                        // For unitname "Unit 1" and unittitle "Hello", fullName becomes "Unit 1
                        // Hello"; when the two are equal, the name is not doubled.
                        unit.fullName = unit.unitname + " " + unit.unittitle;
                    }else{
                        unit.fullName = unit.unitname;
                    }

                    // 计算免费状态
                    if (MainApp.phoneticText) {
                        // phoneticText gives 102; otherwise vipMode gives 101; otherwise the value
                        // is 2 minus is_word, so is_word 1 gives 1 and is_word 2 gives 0.
                        unit.userType = 102;
                    }else {
                        if (MainApp.audioIcon1.vipMode) {
                            unit.userType = 1 + 100;
                        } else {
                            unit.userType = 2 - unit.is_word;
                        }
                    }

                    simplifiedUnitList.add(unit);
                }
            }

            // This is the same list object that is handed to the adapter below, not a copy.
            MainApp.audioIcon1.filteredUnits = simplifiedUnitList;

            // 开始适配数据，并通过GridView展示
            ItemAdapter unitListAdapter = new ItemAdapter(this,getActivity(), simplifiedUnitList);
            unitGridView.setAdapter(unitListAdapter);
            unitGridView.setOnItemClickListener(new ItemClickHandler(8,this));

        } else {
            Toast.makeText(getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // Closing the popup here keeps it from outliving the view, and clearing the field makes a
        // later onResult skip its dismiss.
        if (rotateWordImage != null) {
            rotateWordImage.dismiss();
            rotateWordImage = null;
        }
    }

    // 结果处理函数，用以接收各种数据
    @Override
    public final void onResult(int requestId, String result, JSONArray dataArray, String resultsubid) {
        if (requestId == 100) {
            if (dataArray != null) { // 如果存在数据
                // 解析单元信息
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // UnitInfo objects instead of generic maps.
                Type type1 = new TypeToken<ArrayList<BookInfo.UnitInfo>>(){}.getType();
                MainApp.audioIcon1.recordLayout = gson.fromJson(dataArray.toString(), type1);
                populateUnitList();
            }

            // The popup closes whether or not data arrived, so a null reply leaves the grid empty
            // but not covered.
            if (rotateWordImage != null) { // 关闭等待窗口
                rotateWordImage.dismiss();
                rotateWordImage = null;
            }
        }
    }

    /**
     * Sets one grid item's look from its progress. At 0 or below, icon2 and a grey foreground mask
     * are shown. From 1 to 99 the mask is removed and the percentage text is shown. At 100 or
     * above the mask is removed and the text is hidden. icon and textView may be null and are then
     * skipped.
     */
    public static void updateItemState(WordUnit owner, FrameLayout layout, Bitmap bitmap,int progress,ImageView icon,ImageView icon2,TextView textView) {
        if (progress <= 0) { // 添加遮罩
            icon2.setVisibility(View.VISIBLE);
            layout.setForeground(owner.getResources().getDrawable(R.drawable.shape_transgray));
        } else { // 去除遮罩
            icon2.setVisibility(View.GONE);
            layout.setForeground(null);
        }

        if (icon != null) { // 展示单元图片
            icon.setImageBitmap(bitmap);
        }

        if (textView != null) { // 处理百分比显示
            if ((progress > 0) && (progress < 100)) {
                textView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the text's space, so the item does not shift
                // when the percentage appears.
                textView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
