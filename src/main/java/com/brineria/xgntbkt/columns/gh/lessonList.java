/*
 * Shows the lessons of one unit as a list and sends each tap either to a purchase dialog or to the
 * lesson screen. onViewCreated shows a waiting popup and replaces the activity's shared
 * exerciseItems with a fresh empty list. It then sends a request tagged 98 with the selected book
 * and activity.lessonUnitIndex, and binds a SimpleAdapter to that same list. When onResponseData
 * receives tag 98, it refills exerciseItems in place, notifies the adapter and closes the popup.
 * The row binder and the click listener both read each row's UserType to decide how the row looks
 * and what a tap does.
 */
package com.brineria.xgntbkt.columns.gh;

import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;
import app.audio.recording.PurchaseDialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class lessonList extends TaskExecutors {
    /**
     * Holds activity.exerciseItems by reference, so onResponseData refreshes the rows by editing
     * that list and calling notifyDataSetChanged rather than by building a new adapter.
     */
    public SimpleAdapter listAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "LessonList";
        layoutId = R.layout.fragment_lessonlist;
        return inflater.inflate(R.layout.fragment_lessonlist, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the waiting popup from staying over the window when the view goes
        // away before a response arrives; onResponseData checks for null, so it won't dismiss a
        // second time.
        destroyed = true;
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The waiting popup is centred over the activity's decor view and stays until
        // onResponseData or onDestroyView dismisses it.
        popup = new PopupWindow();
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        final View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        popup.setContentView(contentView);
        popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // start with an empty lesson list
        if (activity.exerciseItems != null) {
            activity.exerciseItems.clear();
            activity.exerciseItems.trimToSize();
            activity.exerciseItems = null;
        }
        // A new list object must exist before the adapter below is created, because the adapter
        // keeps this reference; rows from a previously opened unit are dropped.
        activity.exerciseItems = new ArrayList<>();
        // request the lesson list of the unit
        HashMap<String, String> param = new HashMap<>();
        param.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
        param.put("unitid", String.valueOf(activity.lessonUnitIndex));
        param.put("marketid", "E");
        // The tag 98 given here is the cmd value that onResponseData matches to recognise this
        // reply.
        HttpRequestTask mTask = new HttpRequestTask("https://app.courseware.example/v3/Lesson/lessonlist2",
                98, param, activity);
        mTask.executeOnExecutor(taskExecutor);
        super.onViewCreated(view, savedInstanceState);
        // listAdapter
        ListView listView = rootView.findViewById(R.id.lvSectionlist);
        listAdapter = new SimpleAdapter(activity, activity.exerciseItems, R.layout.item_exsection,
                new String[]{"UserType", "LessonName"},
                new int[]{R.id.rlSection, R.id.tvSectionName});
        // The binder handles the LessonName text and the UserType value, which is bound to the
        // row's RelativeLayout rather than to a text view.
        listAdapter.setViewBinder(new LessonViewBinder());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new LessonItemClickListener());
    }

    @Override
    public void onResponseData(int cmd, String msg, JSONArray data, String id, byte[] ext) {
        // Replies with any other cmd are ignored.
        if (cmd == 98) {
            // The list is cleared and refilled in place instead of replaced, because listAdapter
            // holds this object; a null data array leaves the list empty.
            activity.exerciseItems.clear();
            activity.exerciseItems.trimToSize();
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONArray item = data.optJSONArray(i);
                    // Each element is a positional array: 0 LessonID, 1 FileName, 2 FileURL, 3
                    // LessonName, 4 SubName, 5 LessonInfo, 6 TeacherInfo, 7 UserType, 8
                    // LessonType; missing entries fall back to 0 or an empty string.
                    int LessonID = item.optInt(0, 0);
                    String FileName = item.optString(1, "");
                    String FileURL = item.optString(2, "");
                    String LessonName = item.optString(3, "");
                    String SubName = item.optString(4, "");
                    String LessonInfo = item.optString(5, "");
                    String TeacherInfo = item.optString(6, "");
                    int UserType = item.optInt(7, 0);
                    int LessonType = item.optInt(8, 0);
                    // All fields are kept in the row map, though the adapter shows only UserType
                    // and LessonName.
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("LessonID", LessonID);
                    map.put("LessonName", LessonName);
                    map.put("SubName", SubName);
                    map.put("FileName", FileName);
                    map.put("FileURL", FileURL);
                    map.put("LessonInfo", LessonInfo);
                    map.put("TeacherInfo", TeacherInfo);
                    map.put("UserType", UserType);
                    map.put("LessonType", LessonType);
                    activity.exerciseItems.add(map);
                }
            }
            listAdapter.notifyDataSetChanged();
            // gameIndex records which unit's lessons are now loaded.
            activity.gameIndex = activity.lessonUnitIndex;
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }
    }

    public class LessonItemClickListener implements AdapterView.OnItemClickListener {

        @SuppressWarnings("unchecked")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
            // The value is always an Integer, because onResponseData stores an int. Values of 0
            // or below open the purchase dialog instead of the lesson.
            int UserType = (Integer) item.get("UserType");
            // check avail
            if (UserType <= 0) {
                PurchaseDialog dlg = new PurchaseDialog(activity);
                dlg.show();
            } else {
                // pageIndex is the tapped row's position in exerciseItems and lastTitle its lesson
                // name, both set before navigating to the lesson screen.
                activity.playClickSound();
                activity.pageIndex = position;
                activity.lastTitle = (String) item.get("LessonName");
                activity.navController.navigate(R.id.id_lessonmain, null, null);
            }
        }
    }

    public class LessonViewBinder implements SimpleAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // Returning true tells SimpleAdapter the view is bound; the final false makes it fall
            // back to its default binding for any other pair.
            if (view instanceof TextView && (data instanceof String)) {
                TextView tv = (TextView) view;
                tv.setText((String) data);
                return true;
            } else if (view instanceof RelativeLayout && (data instanceof Integer)) {
                RelativeLayout rlv = (RelativeLayout) view;
                int UserType = (Integer) data;
                ImageView iv = rlv.findViewById(R.id.ivLock);
                TextView tvFree = rlv.findViewById(R.id.tvFree);
                // UserType 0 gives the dark background with the lock shown and tvFree hidden; 1 to
                // 99 give the accent background with tvFree shown; 100 and above give the accent
                // background with both hidden. For example, 5 shows tvFree and 150 hides it.
                if (UserType == 0) {
                    rlv.setBackgroundColor(getResources().getColor(R.color.colorAccentDark));
                    iv.setVisibility(View.VISIBLE);
                } else {
                    rlv.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    iv.setVisibility(View.GONE);
                    if (UserType < 100) {
                        tvFree.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                tvFree.setVisibility(View.GONE);
                return true;
            }
            return false;
        }
    }
}
