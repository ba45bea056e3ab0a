/*
 * Loads a list of letters from a server, shows them in a grid and plays one video per letter.
 * onViewCreated finds the views, attaches the media controller and playback listeners, and sends a
 * request with code 136, the same code onResponseData handles. That handler builds LetterItem
 * objects from JSON rows, installs the grid adapter and plays the first letter. playLetter limits
 * access after the first three letters, records the studied letter in shared preferences and picks
 * either a cached file or a proxied URL. onPause, onResume and onActivityResult share
 * savedSeekPosition so playback can resume where it stopped.
 */
package com.brineria.xgntbkt.columns.letter;

import helpers.AppUtils;

import model.LetterItem;

import adapters.GridItemClickListener;
import adapters.ItemAdapter;
import adapters.PreparedListener;

import listeners.BackButtonListener;
import playback.CompletionListener;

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
import android.widget.Toast;
import android.widget.VideoView;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.utilitis.AutoRowHeightGridView;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import app.audio.recording.PurchaseDialog;

public class LetterInduction extends BaseFragment {
    public TextView titleText;
    public AutoRowHeightGridView gridView;
    public ArrayList<LetterItem> letterItems;
    public ItemAdapter adapter;
    public VideoView videoView;
    public String currentLetter,videoPath;
    public MediaController mediaController;
    public ProgressBar progressBar;
    /**
     * selectedIndex starts at -1 while nothing is selected. A savedSeekPosition of 0 means there
     * is nothing to resume.
     */
    public int selectedIndex = -1,savedSeekPosition = 0; // 用于保存视频播放位置的变量

    @Override
    public final void onResponseData(int type, String data_str, JSONArray data, String message, byte[] raw) {
        switch (type) {
            case 136:
                // When data is null the list keeps its previous value, which is null on the first
                // response, so the size check below decides what happens.
                if(data!=null){
                    letterItems = new ArrayList<LetterItem>();
                    for (int i=0;i<data.length();i++){
                        LetterItem item = new LetterItem();
                        // Each row is itself an array read by column position. Only columns 1, 8
                        // and 9 reach the item; the other values are read but unused.
                        JSONArray item_array = data.optJSONArray(i);
                        int sid = item_array.optInt(0, 0);
                        String letter = item_array.optString(1, "");
                        String initial  = item_array.optString(3, "");
                        String final_ = item_array.optString(4, "");
                        String overall_  = item_array.optString(5, "");
                        String word  = item_array.optString(6, "");
                        String phrase  = item_array.optString(7, "");
                        String filename  = item_array.optString(8, "");
                        String fileurl  = item_array.optString(9, "");
                        String error  = item_array.optString(10, "");
                        String character_writing  = item_array.optString(11, "");
                        String character_pinyin  = item_array.optString(12, "");
                        String accurate_pronunciation  = item_array.optString(13, "");

                        item.letter = letter;
                        item.fileName = filename;
                        item.url = fileurl;
                        // The index equals the item's position in the list, so it matches the grid
                        // position passed to playLetter.
                        item.index = letterItems.size();
                        letterItems.add(item);
                    }
                }
                // An empty or missing list, for example data of length 0, shows a toast instead of
                // building the grid.
                if(letterItems!=null && letterItems.size()>0){
                    selectedIndex = 0; // 选中第一个字母
                    adapter = new ItemAdapter(this,activity,letterItems); // 使用适配器
                    gridView.setAdapter(adapter);
                    gridView.setOnItemClickListener(new GridItemClickListener(this,2));
                    // Position 0 is below 3, so the first letter always passes the access check in
                    // playLetter.
                    playLetter(0);
                }else{
                    Toast.makeText(activity,"数据整理中...",Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    @Override
    public final void onActivityResult(int errCode, int resultCode, Intent data) {
        switch (errCode) {
            case 11:
                // The request code 11 reuses resultCode as a playback position, and onResume then
                // seeks to it.
                savedSeekPosition = resultCode;
                break;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        TAG = "LetterInduction";
        return layoutInflater.inflate(R.layout.fragment_letterinduction, viewGroup, false);
    }
    
    @Override
    public final void onPause() {
        super.onPause();
        // 暂停播放并保存播放位置
        videoView.pause();
        // The position is read after pausing so that it reflects where playback stopped.
        savedSeekPosition = videoView.getCurrentPosition();
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        // A position of exactly 0 is treated as nothing to resume, so playback is not restarted
        // automatically in that case.
        if(savedSeekPosition != 0) {
            videoView.seekTo(savedSeekPosition);
            videoView.start();
        }
    }
    
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitles(MainApp.settings.bookName,"字母入门");
        titleText = (TextView) rootView.findViewById(R.id.tt_tv);
        videoView = (VideoView) rootView.findViewById(R.id.video_view);
        gridView = (AutoRowHeightGridView) rootView.findViewById(R.id.gridView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        // titlebar
        Button qp_bt = (Button) rootView.findViewById(R.id.qp_bt);
        
        new ApiRequest(activity).request(String.valueOf(136), "13577");
        mediaController = new MediaController(activity);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // 设置视频播放器的事件 播放完成后
        videoView.setOnCompletionListener(new CompletionListener(0,this));
        // 准备播放前
        videoView.setOnPreparedListener(new PreparedListener(1,this));
        // titlebar
        qp_bt.setOnClickListener(new BackButtonListener(this));
    }
    
    // 播放字母视频；前三个以外需会员或登录
    public final void playLetter(int position) {
        // selectedIndex is updated before the access check, so it changes even when the purchase
        // dialog is shown instead.
        selectedIndex = position; // 更新选中索引
        // Positions 0, 1 and 2 always play. For example, position 3 plays only if isListed()
        // returns true or disabled is set, and otherwise opens PurchaseDialog.
        if (position < 3 || MainApp.settings.isListed() || MainApp.settings.disabled) {
            LetterItem item = letterItems.get(position);
            titleText.setText(item.letter);
            currentLetter = item.letter;
            
            SharedPreferences.Editor honorEditor = AppUtils.openEditor(activity, "WSXGNYYQSBTBKTFiles", 0);
            // The key uses the activity's selectedIndex rather than this fragment's, so each play
            // under the same activity value overwrites the same entry.
            honorEditor.putString("ItemStudied" + activity.selectedIndex, "您学习了字母“" + currentLetter + "”");
            honorEditor.apply();
            
            // Any running video is paused before the source is replaced.
            if (videoView.isPlaying()) {
                videoView.pause();
            }

            // For example, with selectedGroupId 5 and fileName a.mp4, the path is
            // filesDir/videocache/5_a.mp4.
            String mp4CachedPath = MainApp.filesDir + "/videocache/" + MainApp.settings.selectedGroupId + "_" + item.fileName;
            File mp4CachedFile = new File(mp4CachedPath);
            // A zero-length file counts as missing, so playback falls back to the network source.
            if (mp4CachedFile.exists() && mp4CachedFile.isFile() && mp4CachedFile.length() > 0) {
                videoPath=mp4CachedPath;
            } else {
                // The filename is appended with "&", so item.url must already contain a query
                // string.
                videoPath = MainApp.getProxyUrl(item.url + "&filename=" + item.fileName);
            }

            progressBar.setVisibility(View.VISIBLE);
            videoView.setVideoPath(videoPath);
            videoView.start();
            // The grid is redrawn after the selection changes.
            adapter.notifyDataSetChanged(); // 通知数据发生变化，刷新GridView
        } else {
            new PurchaseDialog(activity).show();
        }
    }

}
