/*
 * Loads and lists the notes of one unit and opens the note screen for a chosen note. Each time the
 * view is created, it shows a waiting popup, replaces activity.noteList and requests notes for the
 * UnitID of activity.dialogItems at noteUnitIndex. onResponseData for request code 88 refills
 * noteList and closes the popup, then either navigates on or refreshes the adapter. The back
 * button is blocked while the popup is non-null. The menu rebuilds a unit chooser from
 * dialogItems, sets noteUnitIndex and lastTitle, and navigates to this list destination again.
 */
package com.brineria.xgntbkt.columns.xbnotes;

import app.audio.recording.TaskExecutors;
import app.audio.recording.HttpRequestTask;

import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brineria.xgntbkt.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Shows the notes of the unit at activity.noteUnitIndex. A unit with exactly one note
 * opens that note directly.
 */
public class noteList extends TaskExecutors {

    /**
     * Bound to activity.noteList; onResponseData notifies it unless it navigates away first.
     */
    public SimpleAdapter adapter;

    @Override
    public void onDestroyView() {
        // destroyed is set and the popup is closed when the view goes away, and popup is set to
        // null so onResponseData's null check skips a second dismiss.
        super.onDestroyView();
        destroyed = true;
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // TAG and layoutId are fields of the base class and are set before inflating.
        TAG = "NoteList";
        layoutId = R.layout.fragment_notelist;
        return inflater.inflate(R.layout.fragment_notelist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // 显示 旋转框
        popup = new PopupWindow();
        // Unlike the unit list, notes are fetched on every open, so the waiting popup is always
        // shown.
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        View conentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        popup.setContentView(conentView);
        /// 居中显示弹窗
        popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);


        // 清空老数据
        if (activity.noteList != null) {
            // The previous note list is emptied and dropped; the adapter below binds to the fresh
            // instance.
            activity.noteList.clear();
            activity.noteList.trimToSize();
            activity.noteList = null;
        }
        // 清空列表
        activity.noteList = new ArrayList<>();
        //网络请求参数：单元ID
        HashMap<String, String> map = new HashMap<>();
        // The unit ID comes from the unit row at noteUnitIndex, which is set before this list is
        // reopened.
        map.put("unitid", String.valueOf(activity.dialogItems.get(activity.noteUnitIndex).get("UnitID")));

        // onResponseData matches request code 88 to pick out this reply.
        HttpRequestTask request = new HttpRequestTask(
                "https://api.example/v3/bookdata/XBNotes",  // 请求URL
                88,                       // 请求代码
                map,
                activity
        );
        request.executeOnExecutor(TaskExecutors.taskExecutor, new String[0]);
        super.onViewCreated(view, savedInstanceState);

        ListView lvSectionlist = rootView.findViewById(R.id.lvSectionlist);
        // Only NoteTitle is bound to a view; NoteData stays in each map unbound.
        adapter = new SimpleAdapter(
                activity,
                activity.noteList,
                R.layout.item_section,
                new String[]{"NoteTitle"},
                new int[]{R.id.tvSectionName}
        );

        adapter.setViewBinder(new noteList.NoteTitleBinder());
        lvSectionlist.setAdapter(adapter);
        lvSectionlist.setOnItemClickListener(new NoteClickListener());

        /**
         * 返回与菜单的点击事件
         */
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is ignored while popup is non-null, which lasts until the reply arrives or
                // the view is destroyed.
                if (popup != null) {
                    return;
                }
                //播放一个点击声音
                activity.playClickSound();
                // Navigates back to the unit list destination.
                activity.navController.navigate(R.id.id_noteunit, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        // lastTitle is rendered as HTML, so markup in it is shown formatted.
        tvTitle.setText(Html.fromHtml(activity.lastTitle));
    }

    @Override
    public void onResponseData(int requestCode, String headers, JSONArray jsonData, String jsonText, byte[] fileData) {
        // Any other request code is ignored.
        if (requestCode == 88) {
            //保险起见要清掉老数据
            activity.noteList.clear();
            // The list is cleared in place because the adapter holds this instance.
            activity.noteList.trimToSize();

            // A null jsonData leaves the list empty; with zero rows the adapter is notified and an
            // empty list is shown.
            for (int i = 0; jsonData != null && i < jsonData.length(); i++) {

                // Each row is [title, content], and missing entries become "".
                JSONArray jBook = jsonData.optJSONArray(i);

                int nPos = 0;

                // 标题
                String xbNotesTitle = jBook.optString(nPos++, "");
                // 内容
                String xbNotesData = jBook.optString(nPos++, "");

                HashMap<String, Object> item = new HashMap<>();

                item.put("NoteTitle", xbNotesTitle);
                item.put("NoteData", xbNotesData);
                activity.noteList.add(item);
            }

            // 关闭 旋转框
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
            //如果二级标题列表中只有一条，就直接跳过去。否则正常打开。
            if (activity.noteList.size() == 1) {
                // With a single note, the adapter is never notified; the screen navigates straight
                // to the note at index 0. Zero or several notes stay on the list.
                activity.noteIndex = 0;
                activity.navController.navigate(R.id.id_notemain, null, null);
            } else {

                //列表数据准备好之后一定要调用此句，以提示系统列表数据发生了更改。
                adapter.notifyDataSetChanged();
            }
        }

    }

    //==========================内部类==================================================

    /**
     * 菜单按钮点击：弹出单元选择菜单
     */
    public class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The menu is built from dialogItems. Clicks are ignored until it exists.
            if (activity.dialogItems == null) {
                return;
            }
            // 播放一个点击声音
            activity.playClickSound();

            // 创建PopUpMenu, 并设定点击事件
            PopupMenu gradeMenu = new PopupMenu(activity, view);
            Menu popMenu = gradeMenu.getMenu();

            // 构建菜单
            int nLen = activity.dialogItems.size();
            // One entry per dialogItems row, so the item order matches the list index.
            for (int i = 0; i < nLen; i++) {
                //定义返回的数据格式
                HashMap<String, Object> pattern = activity.dialogItems.get(i);

                //提取每条记录的内容值
                String n6 = "ENText";
                String enTxt = (String) pattern.get(n6);

                n6 = "CNText";
                String cnTxt = (String) pattern.get(n6);

                // The label is "EN CN" unless both texts are equal. For example, "Unit 1" and "U1"
                // give "Unit 1 U1", while two equal texts show once.
                if (enTxt == null || !enTxt.equals(cnTxt)) {
                    enTxt += " " + cnTxt;
                }

                // Item IDs start at 1 while the order starts at 0. The click handler subtracts 1
                // to get the dialogItems index.
                MenuItem item = popMenu.add(0, i + 1, i, enTxt);

                n6 = "UserType";
                // A row without UserType counts as 0 and so becomes a disabled entry.
                int nUserType = 0;
                Object objData = pattern.get(n6);
                if (objData != null) {
                    nUserType = (int) objData;
                }

                // Disabled entries can't be chosen, so locked units can't be opened from this
                // menu.
                if (nUserType <= 0) {
                    item.setEnabled(false);
                }
            }

            gradeMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    activity.playClickSound();
                    // For example, item id 3 maps back to dialogItems index 2.
                    int itemId = item.getItemId() - 1;

                    //定义返回的数据格式
                    HashMap<String, Object> pattern = activity.dialogItems.get(itemId);
                    //提取每条记录的内容值
                    String n6 = "ENText";
                    String enTxt = (String) pattern.get(n6);

                    //记录当前选中项的序号
                    activity.noteUnitIndex = itemId;

                    // Only ENText becomes the title, not the combined menu label, and it is set
                    // before navigating to this list destination again.
                    activity.lastTitle = enTxt;
                    //跳到列表组件去
                    activity.navController.navigate(R.id.id_notelist, null, null);
                    return true;
                }
            });

            //显示菜单
            gradeMenu.show();
        }
    }

    /**
     * 列表项绑定：显示笔记标题
     */
    public static class NoteTitleBinder implements SimpleAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Object value, String textRepresentation) {
            // Only String values are set here; anything else falls back to the default binding.
            if (view instanceof TextView && value instanceof String) {
                TextView textView = (TextView) view;
                String txtName = (String) value;
                textView.setText(txtName);
                return true;
            }
            return false;
        }
    }

    public class NoteClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes activity.noteList because the adapter is built on that list; it is
            // stored as noteIndex before navigating.
            activity.playClickSound();

            // 赋值当前位置参数
            activity.noteIndex = position;

            //跳到列表组件去
            activity.navController.navigate(R.id.id_notemain, null, null);
        }
    }
}
