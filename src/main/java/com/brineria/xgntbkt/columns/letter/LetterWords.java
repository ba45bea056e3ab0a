/*
 * Shows the words for the current letter in a grid while downloading the media files they
 * reference. onViewCreated prepares the image and audio directories, seeds a list of known file
 * names from the audio directory, shows a loading popup with a progress bar, requests the letter's
 * words and records a study message in shared preferences. onResponseData builds WordItem2 objects
 * from the response rows, starts a background download for each new image or video name, sizes the
 * progress bar to the number of downloads, and binds the items to the grid through WordAdapter.
 * The popup is dismissed in onResponseData when no download remains, and in onDestroyView.
 */
package com.brineria.xgntbkt.columns.letter;

import helpers.AppUtils;

import models.WordItem2;

import adapters.GridItemClickListener;

import words.AnalysisClickListener;
import words.WordAdapter;

import state.CurrentLetter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import com.brineria.xgntbkt.utilitis.AutoRowHeightGridView;
import com.brineria.xgntbkt.utilitis.BaseFragment;
import app.support.util.helper.misc.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

import com.brineria.xgntbkt.columns.exercise.DownloadCallback;

public class LetterWords extends BaseFragment {
    public AutoRowHeightGridView wordGrid;
    public WordAdapter adapter;
    public LayoutInflater inflater;
    public String audioDir;
    /**
     * File names already present or already queued, seeded from AppConfig.listFiles on audioDir
     * and grown as downloads start, so a name shared by several rows is fetched once.
     */
    public ArrayList queuedKeys;
    public ProgressBar progressBar;
    public TextView titleView;
    /**
     * totalCount counts the downloads started for the latest response and becomes the progress bar
     * maximum; doneCount is reset along with it and compared against it before the popup is
     * closed.
     */
    public int totalCount;
    public int doneCount;
    public ArrayList wordItems;
    public String imageDir;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.TAG = "LetterWords";
        return inflater.inflate(R.layout.fragment_letterwords, container, false);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The popup is shown over the activity's decor view, so it is dismissed and cleared
        // explicitly when the fragment's view goes away.
        if (this.popup != null) {
            this.popup.dismiss();
            this.popup = null;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitles(MainApp.settings.bookName, "趣学字母");
        this.imageDir = AppUtils.appendIdAndSuffix(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.settings.selectedGroupId, "/img/");
        File imgDir = new File(this.imageDir);
        if (!imgDir.exists()) {
            // If the image directory cannot be created, the method stops here: no popup, no
            // request and no study message.
            if (!imgDir.mkdirs()) {
                return;
            }
        }
        this.audioDir = AppUtils.appendIdAndSuffix(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.settings.selectedGroupId, "/audio/");
        this.queuedKeys = AppConfig.listFiles(this.audioDir);
        View wordGridView = this.rootView.findViewById(R.id.gvWords);
        this.wordGrid = (AutoRowHeightGridView) wordGridView;
        View title = this.rootView.findViewById(R.id.tvTitle);
        this.titleView = (TextView) title;
        this.titleView.setText(CurrentLetter.letter);
        View back = this.rootView.findViewById(R.id.ivBack);
        back.setOnClickListener(new AnalysisClickListener(this));
        this.popup = new PopupWindow();
        // -2 is WRAP_CONTENT for both sizes; with focus and touch disabled, the popup only
        // displays progress.
        this.popup.setHeight(-2);
        this.popup.setWidth(-2);
        this.popup.setFocusable(false);
        this.popup.setOutsideTouchable(false);
        this.popup.setTouchable(false);
        View popLayout = View.inflate(getActivity(), R.layout.popwindow_loading, null);
        View progressView = popLayout.findViewById(R.id.pbLoading);
        this.progressBar = (ProgressBar) progressView;
        this.progressBar.setProgress(0);
        this.popup.setContentView(popLayout);
        // Gravity 17 is CENTER, so the popup is centred over the whole activity window.
        this.popup.showAtLocation(this.requireActivity().getWindow().getDecorView(), 17, 0, 0);
        new ApiRequest(this.activity).request(String.valueOf(110), CurrentLetter.letterCode, "0");
        // The entry is keyed by the activity's selected index, so each visit overwrites the
        // previous message for that index.
        SharedPreferences.Editor edit = AppUtils.editPrefs(this.activity, "WSXGNYYQSBTBKTFiles", 0);
        String key = "ItemStudied" + this.activity.selectedIndex;
        edit.putString(key, "您学习了字母 " + CurrentLetter.letter);
        edit.apply();
    }

    @Override
    public final void onResponseData(int tag, String action, JSONArray data, String message, byte[] raw) {
        if (tag == 110) {
            // Counters and progress are reset for every tag-110 response, so a repeated response
            // starts counting afresh.
            this.totalCount = 0;
            this.doneCount = 0;
            this.progressBar.setProgress(0);
            if (data != null) {
                this.wordItems = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONArray row = data.optJSONArray(i);
                    // Columns are read by position 0 to 13; missing entries become 0 or an empty
                    // string.
                    int id = row.optInt(0, 0);
                    String word = row.optString(1, "");
                    String voice = row.optString(2, "");
                    String pron = row.optString(3, "");
                    String imgName = row.optString(4, "");
                    String imgUrl = row.optString(5, "");
                    String videoId = row.optString(6, "");
                    String videoUrl = row.optString(7, "");
                    String uk = row.optString(8, "");
                    String us = row.optString(9, "");
                    String desc = row.optString(10, "");
                    String audioId = row.optString(11, "");
                    String audioUrl = row.optString(12, "");
                    String external = row.optString(13, "");
                    // Line breaks and ^ both become <br>, then doubled breaks are collapsed in a
                    // single pass: "a\r\n^b" becomes "a<br><br>b" and then "a<br>b", while three
                    // breaks in a row still leave two.
                    String processedVoice = voice.replace("\r\n", "<br>").replace("^", "<br>").replace("<br><br>", "<br>");
                    WordItem2 item = new WordItem2();
                    item.id = id;
                    item.word = word;
                    item.explanation = processedVoice;
                    item.phonetic = pron;
                    item.imageName = imgName;
                    item.imageUrl = imgUrl;
                    item.videoFile2 = videoId;
                    item.videoUrl2 = videoUrl;
                    item.audioFile0 = uk;
                    item.audioFile1 = us;
                    item.desc = desc;
                    item.audioId = audioId;
                    item.audioUrl = audioUrl;
                    item.external = external;
                    // download files that are neither in the audio folder nor queued yet
                    if (imgUrl.length() > 2 && !this.queuedKeys.contains(imgName) && staysInAudioDir(imgName)) {
                        String[] download = {imgUrl, AppUtils.joinStrings(new StringBuilder(), this.audioDir, imgName)};
                        this.totalCount++;
                        new FileDownloadTask(new DownloadCallback(7, this)).executeOnExecutor(taskExecutor, download);
                        // Recording the name right after queueing stops a later row with the same
                        // name from starting a second download.
                        this.queuedKeys.add(imgName);
                    }
                    if (videoUrl.length() > 2 && !this.queuedKeys.contains(videoId) && staysInAudioDir(videoId)) {
                        String[] download = {videoUrl, AppUtils.joinStrings(new StringBuilder(), this.audioDir, videoId)};
                        this.totalCount++;
                        new FileDownloadTask(new DownloadCallback(7, this)).executeOnExecutor(taskExecutor, download);
                        this.queuedKeys.add(videoId);
                    }
                    // index is the item's position in wordItems, counting only the rows added so
                    // far.
                    item.index = this.wordItems.size();
                    this.wordItems.add(item);
                }
            }
            // The maximum is set only after the loop, once every download for this response has
            // been counted.
            this.progressBar.setMax(this.totalCount);
            if (this.wordItems != null && this.wordItems.size() > 0) {
                this.adapter = new WordAdapter(this, this.wordItems, 0);
                this.wordGrid.setAdapter(this.adapter);
                this.wordGrid.setOnItemClickListener(new GridItemClickListener(this, 4));
            } else {
                // When wordItems is null or empty, the title is replaced with a placeholder
                // message instead of the letter.
                this.titleView.setText("数据整理中...");
            }
            // With no downloads started, both counts are 0 and the popup closes at once; otherwise
            // it stays open here.
            if (this.doneCount >= this.totalCount && this.popup != null) {
                this.popup.dismiss();
                this.popup = null;
            }
        }
    }

    /**
     * Resolves name against the canonical audio directory and accepts it only if the result lies
     * strictly below it, so "../x" or an absolute path elsewhere fails; an I/O error while
     * resolving also yields false.
     */
    private boolean staysInAudioDir(String name) {
        try {
            File base = new File(this.audioDir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
