/*
 * Shows a waiting popup, resets the shared activity.songItems list and starts one HttpRequestTask
 * tagged 80. The reply comes back through onResponseData, which refills that same list in place,
 * refreshes the adapter and removes the popup. The adapter keeps a reference to the list, so the
 * reply must change activity.songItems rather than assign a new list. Tapping a row stores its
 * position and name on the activity and opens the song screen.
 */
package com.brineria.xgntbkt.columns.video;

import app.audio.recording.TaskExecutors;
import app.audio.recording.HttpRequestTask;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Lists the songs of the unit in activity.pendingIndex, fetched from the server each time the
 * view is created.
 */
public class songList extends TaskExecutors {

    /**
     * Built over activity.songItems in onViewCreated; onResponseData calls notifyDataSetChanged on
     * it after refilling that list.
     */
    public SimpleAdapter adapter;

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Dismissing here keeps the waiting popup from outliving the fragment when it is destroyed
        // before the reply arrives. Setting it to null makes the later check in onResponseData
        // skip a second dismiss.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TAG = "SongList";
        layoutId = R.layout.fragment_videolist;

        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The popup is focusable and centred over the activity's decor view. It stays up until a
        // reply tagged 80 arrives or the fragment is destroyed.
        popup = new PopupWindow();
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        popup.setContentView(contentView);
        popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
// 從伺服器端更新列表
        if (activity.songItems != null) {
            // Rows left from an earlier unit are dropped, so the list is empty while the request
            // is running.
            activity.songItems.clear();
            activity.songItems.trimToSize();
            activity.songItems = null;
        }
        activity.songItems = new ArrayList<>();
        // The request carries the selected book id and the unit id that the unit screen stored in
        // activity.pendingIndex. 80 is the tag onResponseData checks to recognise this reply.
        HashMap<String, String> params = new HashMap<>();
        params.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
        params.put("unitid", String.valueOf(activity.pendingIndex));
        HttpRequestTask task = new HttpRequestTask("https://api.service.example/v3/Lesson/songlist", 80, params, activity);
        // Does not wait for the server; rows appear only when onResponseData handles the reply.
        task.executeOnExecutor(taskExecutor);
        super.onViewCreated(view, savedInstanceState);
        ListView lvSentList = rootView.findViewById(R.id.lvSectionlist);
        // Only the "VideoName" key is bound, to the row's single text view; the other keys in each
        // row map are not shown.
        adapter = new SimpleAdapter(activity, activity.songItems, R.layout.item_section,
                new String[]{"VideoName"}, new int[]{R.id.tvSectionName});
        adapter.setViewBinder(new SongListTextBinder());
        lvSentList.setAdapter(adapter);
        lvSentList.setOnItemClickListener(new SongListItemClickListener());
    }

    @Override
    public void onResponseData(int responseCode, String responseMessage, JSONArray jsonArray, String encFlag, byte[] bytes) {
        // 获取歌曲列表
        if (responseCode == 80) {
            // Clearing in place keeps the adapter's list reference valid. A null jsonArray
            // therefore leaves an empty list.
            activity.songItems.clear();
            activity.songItems.trimToSize();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element is an array read by position: 0 id, 1 name, 2 file name, 3 file
                    // URL, 4 media type, 5 script. Missing slots fall back to 0 or an empty
                    // string. For example, [12, "Lesson", "a.mp4", "u", 1, "s"] becomes a row with
                    // VideoID 12 and VideoName "Lesson".
                    JSONArray idArray = jsonArray.optJSONArray(i);
                    int videoId = idArray.optInt(0, 0);
                    String videoName = idArray.optString(1, "");
                    String fileName = idArray.optString(2, "");
                    String fileURL = idArray.optString(3, "");
                    int mediaType = idArray.optInt(4, 0);
                    String script = idArray.optString(5, "");
                    HashMap<String, Object> listItem = new HashMap<>();
                    listItem.put("VideoID", videoId);
                    listItem.put("VideoName", videoName);
                    listItem.put("FileName", fileName);
                    listItem.put("FileURL", fileURL);
                    listItem.put("MediaType", mediaType);
                    listItem.put("Script", script);
                    activity.songItems.add(listItem);
                }
            }
            adapter.notifyDataSetChanged();
            // Records which unit's songs activity.songItems now holds.
            activity.gameIndex = activity.pendingIndex;
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }
    }

    /**
     * Sets the text only when the data is a String and the view is a TextView, returning true.
     * Returning false for anything else leaves binding to SimpleAdapter's default handling.
     */
    public class SongListTextBinder implements SimpleAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if ((view instanceof TextView) && (data instanceof String)) {
                ((TextView) view).setText((String) data);
                return true;
            }
            return false;
        }
    }

    public class SongListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The row object is the HashMap built in onResponseData. Its list position becomes
            // activity.songIndex and its VideoName the title before navigating to the song main
            // screen.
            @SuppressWarnings("unchecked")
            HashMap<String, Object> map = (HashMap<String, Object>) adapterView.getItemAtPosition(position);
            activity.playClickSound();
            activity.songIndex = position;
            activity.lastTitle = (String) map.get("VideoName");
            activity.navController.navigate(R.id.id_songmain, null, null);
        }
    }
}
