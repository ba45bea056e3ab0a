/*
 * Plays a sheet of letter-combination videos, with a grid for switching between them.
 * onViewCreated requests the items for AppUtils.sheetId. onResponseData builds LetterItems, marks
 * the first as selected, installs the adapter and calls playItem(0). playItem checks membership,
 * records the studied item in preferences, picks a cached file or a proxy URL, updates the
 * selection flags and restarts the VideoView. currentIndex and playPosition carry state between
 * playItem, onPause, onResume and onActivityResult.
 */
package com.brineria.xgntbkt.columns.pindu;

import model.LetterItem;

import adapters.ItemAdapter;
import adapters.PreparedListener;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.columns.tingxie.ItemClickHandler;
import com.brineria.xgntbkt.utilitis.AutoRowHeightGridView;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import app.audio.recording.PurchaseDialog;

import helpers.AppUtils;

import playback.CompletionListener;

import listeners.BackButtonListener;

public class PDMain extends BaseFragment {
    public ArrayList<LetterItem> itemList;
    public AutoRowHeightGridView gridView;
    public VideoView videoView;
    public MediaController mediaController;
    /**
     * Stays -1 until playItem runs; onResume uses it to tell whether any video has been chosen.
     */
    public int currentIndex = -1;
    public ItemAdapter adapter;
    public String localPath;
    public String selectedText;
    public TextView titleView;
    public ProgressBar loadingBar;
    /**
     * Position in milliseconds, saved by onPause or set by onActivityResult, which onResume seeks
     * to.
     */
    public int playPosition = 0;


    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitles("自然拼读", AppUtils.pageTitle);
        titleView = rootView.findViewById(R.id.tt_tv);

        videoView = rootView.findViewById(R.id.video_view);
        Button btBack = rootView.findViewById(R.id.qp_bt);

        gridView = rootView.findViewById(R.id.gridView);
        loadingBar = rootView.findViewById(R.id.pbLoading);
        setTitles(null, AppUtils.pageTitle);
        // 从服务器获取数据
        new ApiRequest(activity).request(String.valueOf(136), String.valueOf(AppUtils.sheetId));

        mediaController = new MediaController(activity);
        mediaController.setAnchorView(videoView); // 绑定MediaController到VideoView
        videoView.setMediaController(mediaController); // 给VideoView关联MediaController
        videoView.setOnPreparedListener(new PreparedListener(29, this));
        videoView.setOnCompletionListener(new CompletionListener(this, 1));
        btBack.setOnClickListener(new BackButtonListener(this));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "PDMain";
        View view = inflater.inflate(R.layout.fragment_letterinduction, container, false);
        return view;
    }

    @Override
    public final void onResponseData(int requestType, String filename, JSONArray response, String version, byte[] raw) {
        // Rows are positional, and only cells 1, 8 and 9 (title, video file name, URL) reach the
        // item. The other cells are read and discarded.
        if (requestType == 136 && response != null) {
            itemList = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
                LetterItem item = new LetterItem();

                JSONArray row = response.optJSONArray(i);
                row.optInt(0, 0);
                String title = row.optString(1, "");
                String subtitle = row.optString(2, "");
                row.optString(3, "");
                row.optString(4, "");
                row.optString(5, "");
                row.optString(6, "");
                row.optString(7, "");
                String videoFilename = row.optString(8, "");
                String videoUrl = row.optString(9, "");
                row.optString(10, "");
                row.optString(11, "");
                row.optString(12, "");
                row.optString(13, "");

                item.title = title;
                item.fileName = videoFilename;
                item.url = videoUrl;
                subtitle.replace("|", "\r\n");
                // index records the item's position in itemList, which matches its position in the
                // grid.
                item.index = itemList.size();

                itemList.add(item);
            }

            if (itemList.size() > 0) {
                itemList.get(0).selected = true;
                // The adapter must exist before playItem is called, because playItem calls
                // notifyDataSetChanged on it.
                adapter = new ItemAdapter(this, activity, itemList);
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(new ItemClickHandler(24, this));
                playItem(0);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Resumes only once an item has been chosen and the list has loaded, seeking to the saved
        // position so playback continues where onPause left it.
        if (videoView != null && currentIndex != -1 && itemList != null) {
            videoView.seekTo(playPosition);
            videoView.start();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        videoView.pause();
        playPosition = videoView.getCurrentPosition();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 11 the result code is taken as the position to resume from; onResume runs
        // after this and seeks to it.
        if (requestCode == 11) {
            playPosition = resultCode;
        }
    }

    public final void playItem(int index) {
        currentIndex = index;
        // 非会员且非试用时只能观看前三项，否则弹出会员提示
        if (index >= 3 && !MainApp.settings.isListed() && !MainApp.settings.disabled) {
            new PurchaseDialog(activity).show();
            return;
        }

        LetterItem item = itemList.get(index);

        titleView.setText(item.title);
        selectedText = item.title;
        // The key combines ItemStudied with the activity's selectedIndex, so each selected index
        // keeps only its latest studied title.
        SharedPreferences.Editor editor = AppUtils.editPrefs(activity, "WSXGNYYQSBTBKTFiles", 0);
        editor.putString("ItemStudied" + activity.selectedIndex, "您学习了字母组合“" + selectedText + "”");
        editor.apply();

        // The cached path is filesDir/videocache/<lessonId>_<fileName>; for example, lesson 7 and
        // a.mp4 give .../videocache/7_a.mp4.
        localPath = MainApp.filesDir + "/videocache/" + MainApp.settings.selectedLessonId + "_" + item.fileName;
        File afile = new File(localPath);

        // A missing or zero-length file counts as not cached. In that case the URL plus the
        // filename goes through MainApp.getProxyUrl instead.
        if (!afile.exists() || afile.length() <= 0L) {
            // 本地文件不存在，远程播放
            String url = item.url;
            String filename = item.fileName;
            localPath = MainApp.getProxyUrl(url + "&filename=" + filename);
        }


        // 将选中状态的项设置为 true，其余设置为 false
        for (int i = 0; i < itemList.size(); i++) {
            itemList.get(i).selected = (i == currentIndex);
        }

        // Pausing first stops the old video before the path is swapped, and the loading bar is
        // shown while the new source prepares.
        if (videoView.isPlaying()) videoView.pause();
        loadingBar.setVisibility(View.VISIBLE);
        videoView.setVideoPath(localPath);
        videoView.start();

        // 调用 notifyDataSetChanged() 时，
        // 就会通知所有关联的 AdapterView
        // （如 ListView、GridView 等）View 数据已经发生变化，
        // 需要重新绘制界面。
        adapter.notifyDataSetChanged();
    }
}
