package com.brineria.xgntbkt.utilitis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

/**
 * A VideoView that fills the box it is given instead of keeping the video's aspect ratio.
 * videoWidth and videoHeight are the sizes it asks for where its parent leaves the choice open.
 * It also keeps the state the study pages read: the prepared player and its duration (ms), the
 * path last set, and whether it is preparing, buffering, completed (set by the page) or failed.
 * seekTo also starts playback, as every page that seeks shows the pause icon at once.
 */
public class CustomVideoView extends VideoView {
    public int videoWidth;
    public int videoHeight;
    public MediaPlayer mediaPlayer;
    public int duration;
    public String videoPath = "";
    public boolean preparing;
    public boolean buffering;
    public boolean completed;
    public boolean error;
    public ProgressBar loadingBar;
    public MediaPlayer.OnPreparedListener preparedListener;
    public MediaPlayer.OnPreparedListener myPreparedListener;
    public MediaPlayer.OnErrorListener errorListener;

    public CustomVideoView(Context context) {
        super(context);
        init();
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                duration = mp.getDuration();
                preparing = false;
                showLoading(View.GONE);
                if (preparedListener != null) preparedListener.onPrepared(mp);
                if (myPreparedListener != null) myPreparedListener.onPrepared(mp);
            }
        });
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                error = true;
                preparing = false;
                buffering = false;
                showLoading(View.GONE);
                return errorListener != null && errorListener.onError(mp, what, extra);
            }
        });
        super.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    buffering = true;
                    showLoading(View.VISIBLE);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    buffering = false;
                    showLoading(View.GONE);
                }
                return false;
            }
        });
    }

    private void showLoading(int visibility) {
        if (loadingBar != null) loadingBar.setVisibility(visibility);
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        errorListener = l;
    }

    /** A second prepared listener, called after the one set by setOnPreparedListener. */
    public void setMyPreparedListener(MediaPlayer.OnPreparedListener l) {
        myPreparedListener = l;
    }

    /** The spinner shown while the video prepares or buffers, and its visibility now. */
    public void setLoadingBar(ProgressBar bar, int visibility) {
        loadingBar = bar;
        showLoading(visibility);
    }

    /** A picture behind the video (null for none) and the loading spinner's visibility. */
    public void setCover(Bitmap cover, int visibility) {
        setBackground(cover == null ? null : new BitmapDrawable(getResources(), cover));
        showLoading(visibility);
    }

    @Override
    public void setVideoPath(String path) {
        videoPath = path == null ? "" : path;
        mediaPlayer = null;
        preparing = true;
        buffering = false;
        completed = false;
        error = false;
        showLoading(View.VISIBLE);
        super.setVideoPath(path);
    }

    @Override
    public void seekTo(int msec) {
        completed = false;
        super.seekTo(Math.max(0, msec));
        start();
    }

    @Override
    public void start() {
        completed = false;
        super.start();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(videoWidth, widthMeasureSpec),
                getDefaultSize(videoHeight, heightMeasureSpec));
    }
}
