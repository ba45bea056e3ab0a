/*
 * Shows the "learn" page for a group of phonetic symbols taken from PhoneticStore.currentItems.
 * Item 0 carries the tips text, the video name, the page index and the symbol, and items 1 to 3
 * fill up to three symbol rows with their HTML meanings. onViewCreated looks up the views,
 * attaches one listener object per clickable view, fills the text, and sets up the VideoView,
 * using a cached file under filesDir/videocache when it is non-empty and a proxy URL otherwise.
 * The static playAudio applies the same cache rule to one MediaPlayer kept in a public field,
 * which onDestroyView stops and releases. With no data the fragment shows a toast and navigates to
 * id_phonetichome.
 */
package com.brineria.xgntbkt.columns.phonetic;

import playback.PlaybackCompletionListener;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.columns.ganhuo.PlaybackErrorListener;
import app.support.util.helper.misc.AppConfig;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import models.WordItem2;
import listeners.MainContinueClickListener;
import listeners.CheckedChangeListener;
import listeners.PreparedListener;
import listeners.TouchListener;
import listeners.LetterItem;
import listeners.AnalysisClickListener;
import listeners.AudioPreparedListener;
import listeners.ItemClickListener;
import listeners.ActionClickListener;
import listeners.SpyClickListener2;
import listeners.ButtonClickListener;
import listeners.PlayClickListener;
import store.PhoneticStore;

public class PhoneticMain extends BaseFragment {
    // 成员变量，可以在多个方法中共享
    public MediaPlayer mediaPlayer;        // 播放器
    public MediaController mediaController; // 播放器控制条
    /**
     * Holds the same list object as PhoneticStore.currentItems, with no copy made here. Element 0
     * is the lesson header and elements 1 to 3 are the shown symbols, and every element is cast to
     * WordItem2.
     */
    public ArrayList dataList;             // 声明dataList变量
    public ImageView enIv1, enIv2, enIv3, empIv1, empIv2, empIv3;
    public ScrollView scrollView;
    public RelativeLayout hyLayout;
    public ImageView playIv;
    public VideoView videoView;
    public FrameLayout videoFrame;
    public ProgressBar loadingBar;
    /**
     * Builds the path filesDir/videocache/<selectedGroupId>_<videoName>; for example, group 5 and
     * "a.mp3" give ".../videocache/5_a.mp3". When that file is missing or zero bytes, it uses the
     * proxy URL for pageIndex + "&filename=" + videoName instead. This method never calls start();
     * it only prepares the player and registers the prepared, completion and error callbacks.
     */
    public static void playAudio(PhoneticMain fragment, String videoName, String pageIndex, ImageView imgView) {
        String audioPath = MainApp.filesDir + "/videocache/" + MainApp.settings.selectedGroupId + "_" + videoName;
        File videoFile = new File(audioPath);
        if (!videoFile.exists() || videoFile.length() <= 0) { // 文件不存在或为空,联网获取数据
            audioPath = MainApp.getProxyUrl(pageIndex + "&filename=" + videoName);
        }
        // A reused player must be reset to the idle state first, because setDataSource is only
        // allowed in that state.
        if (fragment.mediaPlayer == null) {
            fragment.mediaPlayer = new MediaPlayer();
        } else {
            fragment.mediaPlayer.reset();//重置
        }
        try {
            fragment.mediaPlayer.setDataSource(audioPath);
            fragment.mediaPlayer.prepareAsync();
            fragment.mediaPlayer.setOnPreparedListener(new AudioPreparedListener(fragment, imgView, 1));
            fragment.mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(fragment, imgView, 9));
            fragment.mediaPlayer.setOnErrorListener(new PlaybackErrorListener(7));
        } catch (IOException e) {
            e.printStackTrace();
            fragment.mediaPlayer.reset();
            Toast.makeText(fragment.activity, "音频播放失败", Toast.LENGTH_SHORT).show();
        }
    }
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
        // The view is inflated with attachToRoot false, because the fragment machinery attaches
        // the returned view itself.
        TAG = "PhoneticMain";
        return inflater.inflate(R.layout.fragment_phoneticmain, container, false);
    }
    @Override
    public final void onViewCreated(View view1, Bundle savedInstanceState) {
        // rootView and activity, used throughout this method, are inherited from BaseFragment.
        super.onViewCreated(view1, savedInstanceState);
        setTitles("国际音标", "跟我学");

        TextView enTv1 = rootView.findViewById(R.id.en_tv1);
        TextView enTv2 = rootView.findViewById(R.id.en_tv2);
        TextView enTv3 = rootView.findViewById(R.id.en_tv3);
        LinearLayout enLl1 = rootView.findViewById(R.id.en_l1);
        LinearLayout enLl2 = rootView.findViewById(R.id.en_l2);
        LinearLayout enLl3 = rootView.findViewById(R.id.en_l3);
        enIv1 = rootView.findViewById(R.id.en_iv1);
        enIv2 = rootView.findViewById(R.id.en_iv2);
        enIv3 = rootView.findViewById(R.id.en_iv3);

        empIv1= rootView.findViewById(R.id.emp_iv1);
        empIv2= rootView.findViewById(R.id.emp_iv2);
        empIv3= rootView.findViewById(R.id.emp_iv3);
        TextView empTv1 = rootView.findViewById(R.id.emp_tv1);
        TextView empTv2 = rootView.findViewById(R.id.emp_tv2);
        TextView empTv3 = rootView.findViewById(R.id.emp_tv3);
        LinearLayout empLl2 = rootView.findViewById(R.id.emp_l2);
        LinearLayout empLl3 = rootView.findViewById(R.id.emp_l3);
        videoView = rootView.findViewById(R.id.video_view);
        scrollView = rootView.findViewById(R.id.scrollView);
        LinearLayout jqLl = rootView.findViewById(R.id.jq_ll);
        Button btnContinue = rootView.findViewById(R.id.continue_bt);
        playIv = rootView.findViewById(R.id.play_iv);
        hyLayout = rootView.findViewById(R.id.hy_rl);
        videoFrame = rootView.findViewById(R.id.flVideo);
        loadingBar = rootView.findViewById(R.id.pbLoading);

        // Each listener is built with this fragment as its only argument, so it can read the
        // public fields set above.
        enLl1.setOnClickListener(new ActionClickListener(this));
        enLl2.setOnClickListener(new LetterItem(this));
        enLl3.setOnClickListener(new CheckedChangeListener(this));
        empIv1.setOnClickListener(new SpyClickListener2(this));
        empIv2.setOnClickListener(new ItemClickListener(this));
        empIv3.setOnClickListener(new TouchListener(this));
        empTv1.setOnClickListener(new AnalysisClickListener(this));
        empTv2.setOnClickListener(new ButtonClickListener(this));
        empTv3.setOnClickListener(new PreparedListener(this));
        btnContinue.setOnClickListener(new MainContinueClickListener(this));
        playIv.setOnClickListener(new PlayClickListener(this));

        // List sizes 2, 3 and 4 mean one, two or three symbols and decide how many rows are
        // filled. Any other non-zero size matches no branch, so the layout defaults stay, but the
        // tips text and video are still taken from item 0.
        dataList = PhoneticStore.currentItems;
        if (dataList != null && dataList.size() > 0) {
            // With one symbol, symbol rows 2 and 3 are hidden. The meaning rows empLl2 and empLl3
            // are left at their layout visibility.
            if (dataList.size() == 2) {
                enTv1.setText(((WordItem2) dataList.get(1)).symbol);
                enLl2.setVisibility(View.GONE);
                enLl3.setVisibility(View.GONE);
                // The meaning is parsed as HTML, so any markup in it is rendered rather than shown
                // as text.
                empTv1.setText(Html.fromHtml(((WordItem2) dataList.get(1)).meaning));
            } else if (dataList.size() == 3) {
                enTv1.setText(((WordItem2) dataList.get(1)).symbol);
                enTv2.setText(((WordItem2) dataList.get(2)).symbol);
                empTv1.setText(Html.fromHtml(((WordItem2) dataList.get(1)).meaning));
                empTv2.setText(Html.fromHtml(((WordItem2) dataList.get(2)).meaning));
                empLl2.setVisibility(View.VISIBLE);
                enLl3.setVisibility(View.GONE);
            } else if (dataList.size() == 4) {
                enTv1.setText(((WordItem2) dataList.get(1)).symbol);
                enTv2.setText(((WordItem2) dataList.get(2)).symbol);
                enTv3.setText(((WordItem2) dataList.get(3)).symbol);
                empTv1.setText(Html.fromHtml(((WordItem2) dataList.get(1)).meaning));
                empTv2.setText(Html.fromHtml(((WordItem2) dataList.get(2)).meaning));
                empTv3.setText(Html.fromHtml(((WordItem2) dataList.get(3)).meaning));
                empLl2.setVisibility(View.VISIBLE);
                empLl3.setVisibility(View.VISIBLE);
            }

            // The description is split on CRLF, and each piece becomes one bulleted TextView; for
            // example, "A\r\nB" yields "•A" and "•B". Text without CRLF gives a single bullet, and
            // an empty string gives one bullet holding only the dot.
            String text = ((WordItem2) dataList.get(0)).description;
            String[] dataList2 = text.split("\r\n");
            for (String itemText : dataList2) {
                // 遍历每个项目并创建 TextView
                TextView itemTextView = new TextView(activity);
                itemTextView.setTextColor(Color.DKGRAY);

                // 设置LayoutParams
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,    // 宽度
                        ViewGroup.LayoutParams.WRAP_CONTENT     // 高度
                );

                // 设置外边距，单位像素
                int marginInPixels = AppConfig.dpToPx(activity, 2.0F);
                // A 2dp margin, converted to pixels, goes on all four sides of each tip line.
                layoutParams.setMargins(marginInPixels, marginInPixels, marginInPixels, marginInPixels);
                // 将 LayoutParams 应用到 TextView 中
                itemTextView.setLayoutParams(layoutParams);
                // 设置 itemTextView 的文本
                itemTextView.setText(Html.fromHtml("•" + itemText));
                // 将 itemTextView 添加到 LinearLayout 中
                jqLl.addView(itemTextView);
            }
            // The video is configured only when item 0 names one. Otherwise hyLayout and
            // videoFrame keep their layout visibility and no video listeners are set.
            if (!TextUtils.isEmpty(((WordItem2) dataList.get(0)).videoName)) {
                mediaController = new MediaController(activity);
                mediaController.setAnchorView(videoView);
                // 将 MediaController 与 VideoView 关联
                videoView.setMediaController(mediaController);
                // Same cache rule as playAudio, but using item 0's videoName and pageIndex.
                String videoPath = MainApp.filesDir + "/videocache/" + MainApp.settings.selectedGroupId + "_" + ((WordItem2) dataList.get(0)).videoName;
                File videoFile = new File(videoPath);
                if (!videoFile.exists() || videoFile.length() <= 0) { // 文件不存在或为空,联网获取数据
                    videoPath = ((WordItem2) dataList.get(0)).pageIndex + "&filename=" + ((WordItem2) dataList.get(0)).videoName;
                    videoPath = MainApp.getProxyUrl(videoPath);
                }

                videoView.setVideoPath(videoPath);
                // A symbol containing any of these five substrings plays the video automatically.
                // hyLayout is hidden and the frame and spinner are shown; once prepared, the
                // spinner hides and playback starts; on completion, the frame hides and hyLayout
                // returns.
                if (((WordItem2) dataList.get(0)).symbol.contains("eɪ") ||
                        ((WordItem2) dataList.get(0)).symbol.contains("au") ||
                        ((WordItem2) dataList.get(0)).symbol.contains("uə") ||
                        ((WordItem2) dataList.get(0)).symbol.contains("tr") ||
                        ((WordItem2) dataList.get(0)).symbol.contains("ts")) {
                    // 隐藏 hy 布局，显示视频区域和加载进度
                    hyLayout.setVisibility(View.GONE);
                    videoFrame.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.VISIBLE);
                    // 准备完成时隐藏进度条并自动播放
                    videoView.setOnPreparedListener(mp -> { // 隐藏进度条并播放视频
                        loadingBar.setVisibility(View.GONE);
                        videoView.start();
                    });
                    // 视频播放完毕时隐藏视频区域，显示 hy 布局
                    videoView.setOnCompletionListener(mp -> {
                        videoFrame.setVisibility(View.GONE);
                        hyLayout.setVisibility(View.VISIBLE);
                    });
                } else {
                    // For all other symbols the video frame stays hidden. No prepared listener is
                    // set here, so this method never starts the video.
                    hyLayout.setVisibility(View.VISIBLE);
                    videoFrame.setVisibility(View.GONE);
                    videoView.setOnCompletionListener(mp -> {
                        // 在视频播放完成后执行的操作
                        // 滚动到底部
                        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
                    });
                }
            }
        } else {
            // A null or empty list leaves every view unfilled and navigates to id_phonetichome.
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phonetichome);
        }
    }
}
