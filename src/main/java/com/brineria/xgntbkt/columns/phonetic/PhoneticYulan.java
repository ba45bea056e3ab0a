/*
 * Shows an introductory video by binding a MediaController to the VideoView, loading the path in
 * AppUtils.videoPath and registering a CompletionListener for the end of playback. It does not
 * start playback itself. The play icon is wired to AudioClickListener and the continue button to
 * PrevNextClickListener. Views are stored in public fields, and each listener is handed this
 * fragment.
 */
package com.brineria.xgntbkt.columns.phonetic;

import playback.CompletionListener;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import helpers.AppUtils;

import listeners.AudioClickListener;
import listeners.PrevNextClickListener;

public class PhoneticYulan extends BaseFragment {

    public FrameLayout videoFrame;
    public ProgressBar loadingBar;
    public VideoView videoView;
    public MediaController mediaController;
    public ImageView playIcon;
    public RelativeLayout rootLayout;



    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "PhoneticYulan";
        View view = inflater.inflate(R.layout.fragment_phoneticyulan, container, false);
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitles("国际音标", "国际音标介绍");
        videoFrame = rootView.findViewById(R.id.flVideo);
        loadingBar = rootView.findViewById(R.id.pbLoading);
        videoView = rootView.findViewById(R.id.video_view);
        Button btContinue = rootView.findViewById(R.id.continue_bt);
        playIcon = rootView.findViewById(R.id.play_iv);
        rootLayout = rootView.findViewById(R.id.hy_rl);

        // 初始化MediaController
        mediaController = new MediaController(activity);
        mediaController.setAnchorView(videoView); // 绑定MediaController到VideoView
        videoView.setMediaController(mediaController); // 给VideoView关联MediaController

        String videoUrl = AppUtils.videoPath;
        // setVideoPath only sets the source to prepare. Whether that is a local file or a URL
        // depends on what AppUtils.videoPath holds.
        videoView.setVideoPath(videoUrl);

        videoView.setOnCompletionListener(new CompletionListener(29, this));

        btContinue.setOnClickListener(new PrevNextClickListener(this));
        playIcon.setOnClickListener(new AudioClickListener(this));

    }
}
