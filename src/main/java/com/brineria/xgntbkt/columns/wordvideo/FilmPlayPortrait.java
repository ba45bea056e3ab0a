/*
 * Plays one video in portrait, taking its address, title and start position from the intent extras
 * "url", "title" and "time". When audioInfo is false, onCreate returns before setting a layout,
 * and onPause and onDestroy return early, so no view field is touched. The play button toggles
 * playback here, while seeking, touch, prepare and completion go to listener objects built with
 * this activity. toggleControls slides the top and bottom bars in or out, and each slide-in
 * schedules hideControlsTask on uiHandler for five seconds later.
 */
package com.brineria.xgntbkt.columns.wordvideo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.video.playback.controls.VolumeToast;
import app.support.util.helper.misc.AppConfig;
import playback.CompletionListener;
import tasks.HideControlsRunnable;
import widgets.VideoPreparedListener;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.diandu.LetterTouchListener;
import com.brineria.xgntbkt.columns.ganhuo.SeekListener;
import com.brineria.xgntbkt.columns.video.FullScreenVideoView;
import com.brineria.xgntbkt.utilitis.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * <b>Title:</b> filmPlayPortrait
 * <p>
 * <b>Description:</b> 视频竖屏播放界面
 * <p>
 */
public class FilmPlayPortrait extends BaseActivity implements View.OnClickListener {
	/**
	 * 18 dp converted to pixels for the screen density in onCreate.
	 */
	public int dpOffset;

	// 控件
	public TextView playTimeView, totalTimeView;
	public FullScreenVideoView videoView;
	public ImageView playButton;
	public SeekBar seekBar;
	public View topLayout, bottomLayout;
	// 音量
	public AudioManager audioManager;
	/**
	 * Kept in portrait terms: in landscape the two display sides are stored swapped, so
	 * screenWidth always holds the short side.
	 */
	public float screenWidth, screenHeight;
	/**
	 * System brightness read in onCreate, or -1 if the setting cannot be read; onPause writes it
	 * back.
	 */
	public int originalBrightness;
	public VolumeToast soundOn;
	/** Whether the app's state is loaded (it is not when the process restarted into this activity). */
	public boolean audioInfo = !MainApp.filesDir.isEmpty();
	public float touchStartX;
	public int gestureValue;
	public int gestureType;

	public static final int defaultFlag = 0;

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Example: a 1080 by 2340 panel in landscape reports widthPixels 2340, which goes to
		// screenHeight, and heightPixels 1080, which goes to screenWidth.
		if (isLandscape) {
			screenHeight = getResources().getDisplayMetrics().widthPixels;
			screenWidth = getResources().getDisplayMetrics().heightPixels;
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			screenWidth = getResources().getDisplayMetrics().widthPixels;
			screenHeight = getResources().getDisplayMetrics().heightPixels;
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!audioInfo) {
			return;
		}
		setContentView(R.layout.activity_vedio_portrait);
		soundOn = new VolumeToast(this);
		videoView = findViewById(R.id.videoview);
		playTimeView = findViewById(R.id.play_time);
		totalTimeView = findViewById(R.id.total_time);
		playButton = findViewById(R.id.play_btn);

		seekBar = findViewById(R.id.seekbar);
		topLayout = findViewById(R.id.top_layout);
		bottomLayout = findViewById(R.id.bottom_layout);
		TextView titleView = findViewById(R.id.video_title);
		TextView returnButton = findViewById(R.id.left_tv);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		dpOffset = AppConfig.dpToPx(this, 18.0F);
		originalBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);

		// 设置监听
		playButton.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(seekListener);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String url = bundle.getString("url");
				String title = bundle.getString("title");
				int i = bundle.getInt("time", 0);
				// Only a positive "time" is stored; zero or a missing extra leaves resumeTime at
				// 0.
				if (i > 0) {
					resumeTime = i;
				}
				// Without a url, the title stays unset and no video or touch listeners are
				// attached, but the back button below is still wired.
				if (url != null && !url.equals("")) {
					titleView.setText(title);
					videoView.setVideoPath(url);
					videoView.requestFocus();
					videoView.setOnPreparedListener(new VideoPreparedListener(18, this));
					videoView.setOnCompletionListener(new CompletionListener(24, this));

					videoView.setOnTouchListener(touchListener);
				}
			}
		}
		returnButton.setOnClickListener(new BackButtonListener(this));

		Window window = getWindow();
		View contentView = window.getDecorView().findViewById(android.R.id.content);
		contentView.post(new DecorPostRunnable(this, contentView, 0));
	}

	// 进度条监听
	public final SeekListener seekListener = new SeekListener(7, this);
	public boolean isActive = true;
	/**
	 * Start position, filled from the "time" extra and overwritten with the current position on
	 * every pause.
	 */
	public int resumeTime;

	// 触屏监听
	public final LetterTouchListener touchListener = new LetterTouchListener(11, this);
	public float touchStartY;

	/**
	 * Bound to the main looper, so posted tasks such as hideControlsTask run on the UI thread,
	 * where views may be changed.
	 */
	public final Handler uiHandler = new Handler(Looper.getMainLooper());
	// 定时隐藏顶部和底部控件
	public final HideControlsRunnable hideControlsTask = new HideControlsRunnable(27, this);

	@Override
	public final void onPause() {
		super.onPause();
		if (!audioInfo) {
			return;
		}
		AppConfig.setScreenBrightness(this, originalBrightness);
		resumeTime = videoView.getCurrentPosition();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		if (!audioInfo) {
			return;
		}
		uiHandler.removeMessages(0);
		// Passing null removes every pending callback and message, including a queued
		// hideControlsTask, so nothing runs against the finished activity.
		uiHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play_btn) {
			boolean v = videoView.isPlaying();
			if (v) {
				videoView.pause();
				playButton.setImageResource(R.drawable.video_btn_down);
			} else {
				videoView.start();
				playButton.setImageResource(R.drawable.video_btn_on);
			}
		}
	}

	// 顶部和底部进入动画
	private static void screenInAnimate(FilmPlayPortrait owner) {
		owner.topLayout.setVisibility(View.VISIBLE);
		// clearAnimation cancels a slide-out still running before the slide-in starts.
		owner.topLayout.clearAnimation();
		Animation topIn = AnimationUtils.loadAnimation(owner, R.anim.option_entry_from_top);
		owner.topLayout.startAnimation(topIn);
		owner.bottomLayout.setVisibility(View.VISIBLE);
		owner.bottomLayout.clearAnimation();
		Animation bottomIn = AnimationUtils.loadAnimation(owner, R.anim.option_entry_from_bottom);
		owner.bottomLayout.startAnimation(bottomIn);

		// Removing before posting restarts the five-second countdown on each show, instead of
		// queuing several hides.
		owner.uiHandler.removeCallbacks(owner.hideControlsTask);
		owner.uiHandler.postDelayed(owner.hideControlsTask, 5000L);
	}

	
	// 顶部和底部动画动画退出
	private static void screenOutAnimate(FilmPlayPortrait owner) {
		owner.topLayout.clearAnimation();
		Animation topOut = AnimationUtils.loadAnimation(owner, R.anim.option_leave_from_top);
		topOut.setAnimationListener(new ControlsAnimListener(owner, 0));
		owner.topLayout.startAnimation(topOut);
		owner.bottomLayout.clearAnimation();
		Animation bottomOut = AnimationUtils.loadAnimation(owner, R.anim.option_leave_from_bottom);
		bottomOut.setAnimationListener(new ControlsAnimListener(owner, 1));
		owner.bottomLayout.startAnimation(bottomOut);
	}

	public static void toggleControls(FilmPlayPortrait owner) {
		// Only the top bar decides the direction: if it is VISIBLE both bars slide out, otherwise
		// both slide in.
		if (owner.topLayout.getVisibility() == View.VISIBLE)
			screenOutAnimate(owner);
		else
			screenInAnimate(owner);
	}

	/**
	 * Shows minutes and seconds only, in UTC, and drops hours. For example,
	 * 65,000 ms gives "01:05" and 3,725,000 ms gives "02:05".
	 */
	public static String formatTime(long millis) {
		Date d = new Date(millis);
		SimpleDateFormat format = new SimpleDateFormat("mm:ss");
		// UTC makes the count read as a plain duration; in a +5:30 zone, 65,000 ms would print
		// "31:05" instead of "01:05".
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(d);
	}

}
