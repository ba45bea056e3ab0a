/*
 * Full-screen video player screen: reads a URL, title and start time from the launching intent,
 * plays the video, and overlays top and bottom control bars that animate in and out. One
 * main-thread handler both redraws the elapsed time and seek bar (message 1) and runs the
 * auto-hide task that toggleControls schedules five seconds after showing the bars. Touches on the
 * video split into taps, which toggle the bars, vertical swipes that change brightness on the left
 * half or music volume on the right half, and horizontal swipes that seek. The left text view
 * returns the current position to the caller, and onPause restores the brightness read at
 * creation.
 */
package com.brineria.xgntbkt.columns.video;

import app.support.util.helper.misc.AppConfig;
import app.video.playback.controls.BottomHideAnimationListener;
import app.video.playback.controls.ControlsHideAnimationListener;
import app.video.playback.controls.PlaybackCompletionListener;
import app.video.playback.controls.VideoPreparedListener;
import app.video.playback.controls.VolumeToast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("HandlerLeak")
public class FilmPlayOnActivity extends BaseActivity implements View.OnClickListener {
    //音量提示
    public VolumeToast volumeHud;
    //全屏的VideoView
    public FullScreenVideoView videoView;
    //进度控制seekbar
    public SeekBar seekBar;
    //播放暂停按钮
    public ImageView playButton;
    //已播放的时间文本控件
    public TextView playTimeText;
    //顶部播放菜单条
    public View topLayout;
    //总的时间
    public TextView totalTimeText;
    //底部播放菜单条
    public View bottomLayout;
    //音量控制
    public AudioManager audioManager;
    /**
     * Anchor of the last applied swipe step; each move is measured from here and it is moved
     * forward only when a step changes brightness, volume or position, so a step must exceed
     * touchSlop from this point before anything happens.
     */
    public float lastX;
    public float lastY;
    /**
     * Press point of the current gesture, used on release to tell a tap from a swipe by comparing
     * against the whole gesture rather than the last step.
     */
    public int downX = 0;
    public int downY = 0;
    //滑动距离的阈值
    public int touchSlop;
    //记录上一次播放时间点
    public int savedPosition;
    //判断是否为点击（未滑动）的标志
    public boolean isTap = true;
    //屏幕的宽
    public float screenWidth;
    //屏幕的高
    public float screenHeight;
    //进入时的屏幕亮度值
    public int originalBrightness;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Both branches read the same metrics; re-reading them here keeps the swipe arithmetic,
        // which divides by screen width and height, in step with the current orientation. Other
        // orientation values leave the old sizes in place.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //land
            //横屏
            screenWidth = this.getResources().getDisplayMetrics().widthPixels;
            screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //port
            //竖屏
            screenWidth = this.getResources().getDisplayMetrics().widthPixels;
            screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        }
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vedio_play);
        //音量提示
        volumeHud = new VolumeToast(FilmPlayOnActivity.this);
        //全屏的VideoView
        videoView = (FullScreenVideoView) findViewById(R.id.videoview);
        //已播放时间文本控件
        playTimeText = (TextView) findViewById(R.id.play_time);
        //总时间文本控件
        totalTimeText = (TextView) findViewById(R.id.total_time);
        //播放按钮，暂停与开始切换
        playButton = (ImageView) findViewById(R.id.play_btn);
        //进度条
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        //顶部布局
        topLayout = findViewById(R.id.top_layout);
        //底部布局
        bottomLayout = findViewById(R.id.bottom_layout);
        //视频标题
        TextView videoTitle = (TextView) findViewById(R.id.video_title);
        //返回按钮
        TextView left = (TextView) findViewById(R.id.left_tv);
        //获取音频管理器
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Initial sizes for the swipe arithmetic; onConfigurationChanged refreshes them after
        // rotation.
        screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        //滑动的临界值,用来判断是点击还是滑动
        touchSlop = AppConfig.dpToPx(FilmPlayOnActivity.this, 18);
        //进入时的屏幕亮度值
        originalBrightness = android.provider.Settings.System.getInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, -1);
        playButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        //读取传入的播放参数
        Intent intent = getIntent();
        // A "time" extra is kept only when positive, and the player, listeners and touch handling
        // are wired only when "url" is non-null and non-empty, so without a URL taps and swipes on
        // the video do nothing.
        if(intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                String playURL = bundle.getString("url");
                String titleDesc = bundle.getString("title");
                int time = bundle.getInt("time",0);
                if(time > 0) {
                    savedPosition = time;
                }
                if(playURL != null && !playURL.equals("")) {
                    videoTitle.setText(titleDesc);
                    videoView.setVideoPath(playURL);
                    videoView.requestFocus();
                    videoView.setOnPreparedListener(new VideoPreparedListener(FilmPlayOnActivity.this));
                    videoView.setOnCompletionListener(new PlaybackCompletionListener(FilmPlayOnActivity.this));
                    videoView.setOnTouchListener(touchListener);
                }
            }
        }
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current position in milliseconds is sent back twice, as the result code and
                // as the "result" extra, before closing.
                Intent data = new Intent();
                int nCurrent = videoView.getCurrentPosition();
                data.putExtra("result", nCurrent);
                setResult(nCurrent, data);
                finish();
            }
        });
    }
    /**
     * 进度条拖动监听，拖动时跳转播放位置并暂停自动隐藏控制栏
     */
    public final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        // Re-arms the five-second auto-hide that onStartTrackingTouch cancelled, so the bars stay
        // up for the whole drag.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            handler.postDelayed(hideControlsTask, 5000);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            handler.removeCallbacks(hideControlsTask);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek; setProgress calls from the handler and the touch listener also
            // land here with fromUser false and must not trigger a second seek. Progress is a
            // percentage of duration: progress 25 on a 200000 ms video seeks to 50000 ms.
            if (fromUser) {
                int videopositon = videoView.getDuration() * progress / 100;
                videoView.seekTo(videopositon);
            }
        }
    };
    @SuppressLint("SimpleDateFormat")
    public final String formatTime(long time) {
        // Formats a millisecond position as total minutes and seconds.
        long totalSeconds = time / 1000;
        // Minutes are not wrapped into hours, so 3723000 ms becomes 3723 s and prints as "62:03".
        String timeString = String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
        return timeString;
    }
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The icon swaps to reflect the new state after toggling between pause and start.
        if (id == R.id.play_btn) {//点击了播放按钮
            if (videoView.isPlaying()) {
                videoView.pause();
                playButton.setImageResource(R.drawable.video_btn_down);
            } else {
                videoView.start();
                playButton.setImageResource(R.drawable.video_btn_on);
            }

        }
    }

    /*
     * 收到消息1时更新播放进度，收到消息2时切换控制栏的显示
     */
    /** Sends the progress updates (message 1) while the video plays; cancelled with the activity. */
    public java.util.Timer progressTimer;
    public final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 refreshes playback progress; message 2 toggles the control bars like a
            // tap; other codes are ignored.
            switch (msg.what) {
                case 1:
                    if (videoView.getCurrentPosition() > 0) {
                        playTimeText.setText(formatTime(videoView.getCurrentPosition()));
                        // Progress is the played percentage: 30000 ms of 120000 ms gives 25.
                        // Within the last 100 ms the text and bar snap back to zero to show the
                        // start, and the secondary progress shows the buffered percentage.
                        int pos = videoView.getCurrentPosition() * 100 / videoView.getDuration();
                        seekBar.setProgress(pos);
                        //视频播放完毕，切换到开始
                        if (videoView.getCurrentPosition() > videoView.getDuration() - 100) {
                            playTimeText.setText("00:00");
                            seekBar.setProgress(0);
                        }
                        seekBar.setSecondaryProgress(videoView.getBufferPercentage());
                    } else {
                        // A position of zero or less shows the start state without touching the
                        // duration.
                        playTimeText.setText("00:00");
                        seekBar.setProgress(0);
                    }
                    break;
                case 2:
                    toggleControls(FilmPlayOnActivity.this);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Auto-hide task; because it calls toggleControls, it hides the bars only if they are visible
     * when it fires, so every show path cancels earlier copies before posting a new one.
     */
    public final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            toggleControls(FilmPlayOnActivity.this);
        }
    };

    /**
     * If the top bar is visible, cancels the pending auto-hide and starts exit animations on both
     * bars, handing the end of each animation to its listener; otherwise makes both bars visible,
     * starts entry animations and schedules a single auto-hide five seconds later. Only the top
     * bar's visibility decides which way both bars go.
     */
    public static void toggleControls(FilmPlayOnActivity context) {
        if (context.topLayout.getVisibility() == View.VISIBLE) {
            context.handler.removeCallbacks(context.hideControlsTask);
            context.topLayout.clearAnimation();
            Animation hideAni = AnimationUtils.loadAnimation(context, R.anim.option_leave_from_top);
            hideAni.setAnimationListener(new ControlsHideAnimationListener(context));
            context.topLayout.startAnimation(hideAni);
            context.bottomLayout.clearAnimation();
            Animation hideAni1 = AnimationUtils.loadAnimation(context, R.anim.option_leave_from_bottom);
            hideAni1.setAnimationListener(new BottomHideAnimationListener(context));
            context.bottomLayout.startAnimation(hideAni1);
        } else {
            //show
            //头部显示
            context.topLayout.setVisibility(View.VISIBLE);
            context.topLayout.clearAnimation();
            Animation showAni = AnimationUtils.loadAnimation(context, R.anim.option_entry_from_top);
            context.topLayout.startAnimation(showAni);
            //底部显示
            context.bottomLayout.setVisibility(View.VISIBLE);
            context.bottomLayout.clearAnimation();
            Animation showAni1 = AnimationUtils.loadAnimation(context, R.anim.option_entry_from_bottom);
            context.bottomLayout.startAnimation(showAni1);
            //5秒后隐藏标题栏和进度条
            context.handler.removeCallbacks(context.hideControlsTask);
            context.handler.postDelayed(context.hideControlsTask, 5000);
        }
    }
    /**
     * Always returns true so the video view receives the full down, move and up sequence.
     */
    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent mv) {
            float curX = mv.getX();
            float curY = mv.getY();
            switch (mv.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = curX;
                    lastY = curY;
                    downX = (int) curX;
                    downY = (int) curY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    //因为使用的ACTION_MOVE,很容易受影响而产生滑动事件，所以这里需要做一个过滤，否者点击事件会受影响，出现特殊情况
                    boolean scrollHorizontally = true;
                    float absMoveX = Math.abs(lastX - curX);
                    float absMoveY = Math.abs(lastY - curY);
                    if (absMoveX > touchSlop && absMoveY > touchSlop) {
                        if (absMoveX < absMoveY) {
                            scrollHorizontally = true;
                        } else {
                            scrollHorizontally = false;
                        }
                    } else if (absMoveX < touchSlop && absMoveY > touchSlop) {
                        scrollHorizontally = true;
                    } else if (absMoveX > touchSlop && absMoveY < touchSlop) {
                        scrollHorizontally = false;
                    } else {
                        return true;
                    }

                    if (scrollHorizontally) {
                        //右半屏,声音
                        int curVolume;
                        int maxVolume;
                        int showVoluem;
                        //左半屏,亮度
                        if (curX < screenWidth / 2) {
                            if (curY - lastY > 0) {//亮度减
                                AppConfig.setScreenBrightness(FilmPlayOnActivity.this, android.provider.Settings.System.getInt(
                                        getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1)
                                        - (int) (255 * (absMoveY / screenHeight) * 3));
                            } else if (curY - lastY < 0) {//亮度加
                                AppConfig.setScreenBrightness(FilmPlayOnActivity.this, android.provider.Settings.System.getInt(
                                        getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1)
                                        + (int) (255 * (absMoveY / screenHeight) * 3));
                            }
                            lastX = curX;
                            lastY = curY;
                            break;
                        }
                        // Right half adjusts music volume by the same three-times scaling, clamped
                        // to 0..max: with a maximum of 15, a 50 px step on a 1000 px screen moves
                        // 2 steps, and the hint shows the level as a percentage, 13 of 15 giving
                        // 86.
                        if (curY - lastY > 0) {//音量减
                            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            //慢慢的滑动
                            int moveVolume = (int) (maxVolume * (absMoveY / screenHeight) * 3);
                            curVolume = Math.max(curVolume - moveVolume, 0);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
                            showVoluem = curVolume * 100 / maxVolume;
                            volumeHud.show(showVoluem);
                            lastX = curX;
                            lastY = curY;
                        } else if (curY - lastY < 0) {//音量加
                            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            //慢慢的滑动
                            int moveVolume = (int) (maxVolume * (absMoveY / screenHeight) * 3);
                            curVolume = Math.min(curVolume + moveVolume, maxVolume);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
                            showVoluem = curVolume * 100 / maxVolume;
                            volumeHud.show(showVoluem);
                            lastX = curX;
                            lastY = curY;
                        }
                    } else {
                        // Seeks by the swiped fraction of screen width applied to the whole
                        // duration: 54 px on a 1080 px wide screen over a 600000 ms video jumps
                        // 30000 ms, then mirrors the new position on the seek bar and time text.
                        if (curX - lastX > 0) {//快进
                            int nMove = videoView.getCurrentPosition() + (int) (absMoveX / screenWidth * videoView.getDuration());
                            videoView.seekTo(nMove);
                            seekBar.setProgress(100 * nMove / videoView.getDuration());
                            playTimeText.setText(formatTime(nMove));
                            lastX = curX;
                            lastY = curY;
                        } else if (curX - lastX < 0) {//快退
                            int nMove = videoView.getCurrentPosition() - (int) (absMoveX / screenWidth * videoView.getDuration());
                            videoView.seekTo(nMove);
                            seekBar.setProgress(100 * nMove / videoView.getDuration());
                            playTimeText.setText(formatTime(nMove));
                            lastX = curX;
                            lastY = curY;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    //判断是滑动还是点击，如果移动距离不超过阈值就记做点击事件
                    float moveX = Math.abs(curX - downX);
                    float moveY = Math.abs(curY - downY);
                    // Movement beyond touchSlop from the press point in either axis marks the
                    // gesture as a swipe; isTap is reset to true afterwards so each gesture starts
                    // as a tap.
                    if (moveX > touchSlop || moveY > touchSlop) {
                        isTap = false;
                    }
                    downX = 0;
                    lastX = 0;
                    lastY = 0;
                    if (isTap) {
                        toggleControls(FilmPlayOnActivity.this);
                    }
                    isTap = true;
                    break;
            }
            return true;
        }
    };
    /**
     * Listener whose callbacks do nothing, for places that need an Animation.AnimationListener but
     * no reaction.
     */
    public static class EmptyAnimationListener implements Animation.AnimationListener {

        public EmptyAnimationListener() {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing every pending message and callback stops a queued auto-hide or progress update
        // from touching views after the activity is gone.
        if (progressTimer != null) progressTimer.cancel();
        handler.removeMessages(0);
        handler.removeCallbacksAndMessages(null);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Puts back the brightness read in onCreate, which is -1 when the system setting could not
        // be read, and records where playback stopped.
        AppConfig.setScreenBrightness(FilmPlayOnActivity.this, originalBrightness);
        savedPosition = videoView.getCurrentPosition();
    }
}
