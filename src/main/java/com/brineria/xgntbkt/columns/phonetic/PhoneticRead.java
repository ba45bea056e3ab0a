/*
 * Shows the "read after me" page for the same PhoneticStore.currentItems list. It can play a video
 * named by item 0's hintTimer field, from the cache file when it is non-empty or from a proxy URL
 * built with recordPlayer otherwise. It also lists item 0's autoPlayTimer entries through
 * ItemAdapter. onResponseData handles response type 139 by turning each JSON row into an
 * ExerciseItem, starting a download of its audio into the video cache, and storing the list on
 * item 0 as recorder. It then navigates to id_phoneticfollow, or back to id_phoneticmain when the
 * list is empty.
 */
package com.brineria.xgntbkt.columns.phonetic;

import models.PhoneticSubItem;
import model.ExerciseItem;
import models.WordItem2;

import adapters.ItemAdapter;

import playback.CompletionListener;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.columns.exercise.DownloadCallback;
import com.brineria.xgntbkt.columns.tingxie.ItemClickHandler;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import listeners.ReadContinueClickListener;
import store.PhoneticStore;

import org.json.JSONArray;

public class PhoneticRead extends BaseFragment {
    /**
     * Never assigned in this class; onDestroyView stops and releases it only if another class has
     * set it.
     */
    public MediaPlayer mediaPlayer;
    public MediaController mediaController; // 播放器控制条
    public ArrayList dataList;
    public ItemAdapter wordAdapter;
    public VideoView videoView;
    public ProgressBar loadingBar;
    public PhoneticSubItem loadingHelper;

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // 停止并释放 MediaPlayer
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "PhoneticRead";
        return inflater.inflate(R.layout.fragment_phoneticread, container, false);
    }

    @Override
    public final void onViewCreated(View view1, Bundle savedInstanceState) {
        super.onViewCreated(view1, savedInstanceState);
        setTitles("国际音标", "跟我读");

        videoView = rootView.findViewById(R.id.video_view);
        Button continueBt = rootView.findViewById(R.id.continue_bt);
        ListView listView = rootView.findViewById(R.id.lvPhonetic);
        FrameLayout videoFrame = rootView.findViewById(R.id.flVideo);
        loadingBar = rootView.findViewById(R.id.pbLoading); // 初始化进度条

        continueBt.setOnClickListener(new ReadContinueClickListener(this));
        // Shared list, not copied. A null or empty list shows a toast and navigates to
        // id_phoneticmain.
        dataList = PhoneticStore.currentItems; // 获取数据
        if (dataList != null && dataList.size() > 0) {
            // 处理视频
            if (!TextUtils.isEmpty(((WordItem2) this.dataList.get(0)).hintTimer)) {
                mediaController = new MediaController(activity);
                mediaController.setAnchorView(videoView);
                videoView.setMediaController(mediaController);
                // The spinner is shown before the path is set and hidden by the prepared callback.
                // Nothing here calls start(), so the video waits for the MediaController.
                loadingBar.setVisibility(View.VISIBLE); // 展示loading
                String videoPath = MainApp.filesDir + "/videocache/" + MainApp.settings.selectedGroupId + "_" + ((WordItem2) this.dataList.get(0)).hintTimer;
                File videoFile = new File(videoPath);
                if (!videoFile.exists() || videoFile.length() <= 0) { // 文件不存在或为空,联网获取数据
                    String videoUrl = ((WordItem2) this.dataList.get(0)).recordPlayer + "&filename=" + ((WordItem2) this.dataList.get(0)).hintTimer;
                    videoPath = MainApp.getProxyUrl(videoUrl);
                }
                videoView.setVideoPath(videoPath);
                videoView.setOnPreparedListener(mp -> loadingBar.setVisibility(View.GONE)); // 隐藏进度条
                // Completion is handled by CompletionListener, built with code 28 and this
                // fragment.
                videoView.setOnCompletionListener(new CompletionListener(28, this));
            } else {
                videoFrame.setVisibility(View.GONE);
            }
            // Item 0's autoPlayTimer list supplies the rows. Row taps go to ItemClickHandler,
            // built with code 20 and this fragment.
            ArrayList items = ((WordItem2) dataList.get(0)).autoPlayTimer;
            wordAdapter = new ItemAdapter(this, getActivity(), items);
            listView.setAdapter(wordAdapter);
            listView.setOnItemClickListener(new ItemClickHandler(20, this));
        } else {
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticmain);
        }
    }

    /**
     * 数据接收监听与分发
     *
     * @param type   服务器响应的类型或状态码。
     * @param msg    服务器返回的消息信息字符串。
     * @param dataObj 服务器返回的数据。
     */

    @Override
    public final void onResponseData(int type, String msg, JSONArray dataObj, String namePre, byte[] raw) {
        // Only type 139 with a non-null array is handled. Any other type, or null data, does
        // nothing and leaves the popup open.
        switch (type) {
            case 139:
                if (dataObj != null) {
                    ArrayList<ExerciseItem> recorder = new ArrayList<>();
                    // Each element is an array read by position: 0 id, 1 type, 3 word, 4
                    // translation, 6 phonetic, 7 audio file name, 8 audio URL and 9 TTS audio.
                    // Positions 2 and 5 are not read, and missing positions fall back to 0 or an
                    // empty string.
                    for (int i = 0; i < dataObj.length(); i++) {
                        ExerciseItem phoneticItem = new ExerciseItem();
                        JSONArray itemInfo = dataObj.optJSONArray(i);
                        int dateTime = itemInfo.optInt(0, 0);
                        int symbolTime = itemInfo.optInt(1, 0);
                        String fileName = itemInfo.optString(3, "");
                        String filePlay1 = itemInfo.optString(4, "");
                        String symbol = itemInfo.optString(6, "");
                        String filePlay = itemInfo.optString(7, "");
                        String audioUrl = itemInfo.optString(8, "");
                        String ttsAudio = itemInfo.optString(9, "");
                        // The type codes are remapped, 8 to 1 and 17 to 3, and all others are kept
                        // as they are; for example, row [12, 17, ...] gives itemId 12 and type 3.
                        if (symbolTime == 8) {
                            symbolTime = 1; // 设置具体的整型值
                        } else if (symbolTime == 17) {
                            symbolTime = 3; // 设置具体的整型值
                        }
                        phoneticItem.itemId = dateTime;
                        phoneticItem.type = symbolTime;
                        phoneticItem.word = fileName;
                        phoneticItem.translation = filePlay1;
                        phoneticItem.phonetic = symbol;
                        phoneticItem.prevButton = filePlay;
                        phoneticItem.nextButton = audioUrl;
                        phoneticItem.audioIcon0 = ttsAudio;
                        //发音单词文件下载
                        String audioPrefix = MainApp.filesDir + "/videocache/" + MainApp.settings.selectedGroupId + "_";
                        String audioPath = audioPrefix + filePlay;
                        // The download starts only when the target path resolves inside the cache
                        // folder. A file name such as "a/../../x" resolves to filesDir/x and is
                        // skipped, while the item is still added.
                        if (isInsideFolder(audioPrefix, audioPath)) {
                            FileDownloadTask loadTask = new FileDownloadTask(new DownloadCallback(13, this));
                            // The download runs on taskExecutor with the URL first and the target
                            // path second. DownloadCallback (code 13) receives the result, and
                            // navigation below does not wait for it.
                            loadTask.executeOnExecutor(taskExecutor, audioUrl, audioPath);
                        }
                        recorder.add(phoneticItem);
                    }
                    ((WordItem2) dataList.get(0)).recorder = recorder;
                    // The popup is dismissed and cleared before navigating, so it does not outlive
                    // this page.
                    if (popup != null) {
                        popup.dismiss();
                        popup = null;
                    }
                    if (recorder.size() > 0) {
                        activity.navController.navigate(R.id.id_phoneticfollow);
                    } else {
                        Toast.makeText(activity, "数据整理中...", Toast.LENGTH_SHORT).show();
                        activity.navController.navigate(R.id.id_phoneticmain);
                    }
                }
                break;
        }
    }

    /**
     * Takes the parent of prefix + "."; for example, ".../videocache/5_." gives ".../videocache".
     * A separator is appended before the startsWith test so that a sibling such as
     * ".../videocache2/x" does not match. An IOException from canonicalisation returns false,
     * which skips the download.
     */
    private static boolean isInsideFolder(String prefix, String path) {
        try {
            File folder = new File(prefix + ".").getAbsoluteFile().getParentFile();
            // The parent is null only when the absolute path has no parent folder; in that case
            // nothing is considered inside.
            if (folder == null) {
                return false;
            }
            String folderPath = folder.getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            String folderWithSep = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
            return targetPath.startsWith(folderWithSep);
        } catch (IOException e) {
            return false;
        }
    }
}
