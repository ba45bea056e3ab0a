/*
 * Plays one lesson full screen, either as audio with timed slide images or as video, with a play
 * button, a seek bar and time labels. onCreate reads the media URL, slide list, exercise list and
 * start time from the intent. It picks the mode from the current unit's LessonType and starts
 * playback. After that, a progress runnable posted on a main-thread handler and the listener
 * objects drive the UI. seekAndPlay and updateNextExer keep the slide and exercise indices and
 * times pointing at the next timed event after a position. onDestroy removes the runnable and
 * releases the audio player.
 */
package com.brineria.xgntbkt.columns.ganhuo;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.application.MainApp;
import com.brineria.xgntbkt.columns.ErrorListener;
import com.brineria.xgntbkt.userdata.BookInfo.UnitInfo;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import com.brineria.xgntbkt.utilitis.BaseActivity;
import com.brineria.xgntbkt.utilitis.CustomVideoView;
import com.brineria.xgntbkt.utilitis.ImageLoadTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class FullScreenClass extends BaseActivity {
    public SeekBar seekBar;
    public TextView startText;
    public TextView endText;
    public TextView progressText;
    public ImageView slideView;
    public ImageView playButton;
    /**
     * Slide items whose time fields the scan in seekAndPlay expects in ascending order.
     */
    public ArrayList slideList;
    public Handler progressHandler;
    public String mediaUrl;
    public int extraCount;
    /**
     * Exercise items whose time fields updateNextExer also scans in ascending order.
     */
    public ArrayList exerList;
    public int startTime;
    /**
     * 0 means audio with slides; any other value plays video, and onPause and onResume act only
     * when it is above 0.
     */
    public int lessonType;
    /**
     * -1 until a video lesson is paused; onResume seeks back only when it is above 0.
     */
    public int pausedPosition;
    public boolean isPrepared;
    public boolean isFinishing;
    public String lessonDir;
    public int nextExerTime;
    /**
     * -1 before any search, and equal to the exercise list size once no exercise lies ahead.
     */
    public int nextExerIndex;
    public int nextSlideTime;
    public int slideIndex;
    public String currentSlidePath;
    public MediaPlayer audioPlayer;
    /**
     * Captured from the app instance when the activity object is constructed.
     */
    public final UnitInfo unitInfo = MainApp.instance.currentUnit;
    public ProgressBar loadingBar;
    public CustomVideoView videoView;
    public GanhuoTasks.ProgressRunnable progressRunnable;
    public LetterItem controller;

    /**
     * Audio lessons seek the MediaPlayer directly and resync the slide. Video lessons seek only
     * while the view's player exists and is not released; otherwise nothing happens.
     */
    public static void seekAndPlay(FullScreenClass activity, int milliseconds) {
        if (activity.lessonType == 0) {
            activity.playButton.setImageResource(R.drawable.ic_pause_accent);
            activity.playButton.setTag(0);
            activity.audioPlayer.seekTo(milliseconds);
            activity.audioPlayer.start();
            if (activity.slideList != null && !activity.slideList.isEmpty()) {
                // Find the slide shown at this position and the time of the next one
                TextbookSentences.SlideItem previousSlide = null;
                for (int i = 0; i < activity.slideList.size(); i++) {
                    TextbookSentences.SlideItem slide = (TextbookSentences.SlideItem) activity.slideList.get(i);
                    int slideTime = slide.time;
                    // Example: slides at 0, 4000 and 9000 ms with a seek to 6000 give slideIndex
                    // 2, nextSlideTime 9000 and the 4000 ms slide as previousSlide. If every slide
                    // is at or before the position, slideIndex and nextSlideTime keep their old
                    // values.
                    if (slideTime > milliseconds) {
                        activity.slideIndex = i;
                        activity.nextSlideTime = slideTime;
                        break;
                    }
                    previousSlide = slide;
                }
                // The image is reloaded only when the slide differs from the one shown. A seek
                // before the first slide leaves the image as it is.
                if (previousSlide != null && (activity.currentSlidePath == null || !activity.currentSlidePath.equals(activity.lessonDir + previousSlide.fileName))) {
                    activity.currentSlidePath = activity.lessonDir + previousSlide.fileName;
                    File file = new File(activity.currentSlidePath);
                    // Slides are cached as files in lessonDir. A missing slide is downloaded on
                    // the shared executor to that path, and the callback shows it.
                    if (file.exists()) {
                        activity.slideView.setImageURI(Uri.fromFile(file));
                    } else {
                        ImageLoadTask imageLoadTask = new ImageLoadTask(new ImageLoadCallback(activity));
                        imageLoadTask.executeOnExecutor(ApiRequest.executor, previousSlide.url, activity.currentSlidePath);
                    }
                }
            }
            // Searches the whole list; with no list the index is -1, so the loop is empty.
            activity.updateNextExer(activity.exerList == null ? -1 : activity.exerList.size() - 1, milliseconds);
        } else if (activity.videoView.mediaPlayer != null && !activity.videoView.isReleased) {
            activity.playButton.setImageResource(R.drawable.ic_pause_accent);
            activity.playButton.setTag(0);
            activity.videoView.seekTo(milliseconds);
            // Passes the position the view reports after the seek, not the requested one.
            activity.updateNextExer(activity.exerList == null ? -1 : activity.exerList.size() - 1, activity.videoView.getCurrentPosition());
        }
    }

    /**
     * Finds the first exercise at or below index whose time is after the position. Example: times
     * 5000 and 12000 with position 8000 give index 1 and time 12000. Position 15000 gives index 2
     * and leaves nextExerTime unchanged. A null list changes nothing.
     */
    public final void updateNextExer(int index, int milliseconds) {
        if (this.exerList != null) {
            for (int i = 0; i <= index; i++) {
                int exerTime = ((TextbookSentences.ExerciseItem) this.exerList.get(i)).time;
                if (exerTime > milliseconds) {
                    this.nextExerIndex = i;
                    this.nextExerTime = exerTime;
                    return;
                }
            }
            this.nextExerIndex = this.exerList.size();
        }
    }

    public static void updateTimeLabels(FullScreenClass fullScreenClass, int duration, int position) {
        fullScreenClass.startText.setText("0:00.0");
        fullScreenClass.seekBar.setMax(duration);
        int durationSeconds = duration / 1000;
        int durationMinutes = durationSeconds / 60;
        // Labels read minutes:seconds.tenths. For example, 125340 ms gives 125 s, 2 min and tenths
        // 3, so 2:05.3. The seek bar works in raw milliseconds.
        int durationTenths = (duration / 100) % 10;
        fullScreenClass.endText.setText(String.format(Locale.CHINESE, "%d:%02d.%01d", durationMinutes, durationSeconds - (durationMinutes * 60), durationTenths));
        fullScreenClass.seekBar.setProgress(position);
        int positionSeconds = position / 1000;
        int positionMinutes = positionSeconds / 60;
        int positionTenths = (position / 100) % 10;
        fullScreenClass.progressText.setText(String.format(Locale.CHINESE, "%d:%02d.%01d", positionMinutes, positionSeconds - (positionMinutes * 60), positionTenths));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // When the base class's audioInfo flag is false no layout is set, and onDestroy checks the
        // same flag before cleanup.
        if (!this.audioInfo) {
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_fullscreenclass);
        this.playButton = findViewById(R.id.ivPalyAudio);
        this.progressText = findViewById(R.id.tvProgress);
        this.endText = findViewById(R.id.tvEnd);
        this.seekBar = findViewById(R.id.sbVideo);
        this.startText = findViewById(R.id.tvStart);
        this.videoView = findViewById(R.id.vvVideo);
        this.slideView = findViewById(R.id.ivSlide);
        this.loadingBar = findViewById(R.id.pbLoading);
        TextView textView = findViewById(R.id.tvFullScreen);
        this.videoView.setLoadingView(this.loadingBar, 8);
        // Slide cache folder built from the files dir, /book, the book id and /lesson/; slide file
        // names are appended to it.
        this.lessonDir = PathUtils.AppUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.instance.bookId, "/lesson/");

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("url")) {
                    this.mediaUrl = extras.getString("url");
                }
                if (extras.containsKey("slidlist")) {
                    this.slideList = (ArrayList) extras.getSerializable("slidlist");
                }
                if (extras.containsKey("exerlist")) {
                    this.exerList = (ArrayList) extras.getSerializable("exerlist");
                }
                // Start position in milliseconds, or 0 when the extra is absent.
                this.startTime = extras.getInt("currenttime", 0);
            }
        }
        this.nextExerIndex = -1;
        this.nextExerTime = -1;
        // The mode comes from the lesson being studied in the current unit, not from the intent.
        this.lessonType = (Integer) this.unitInfo.m_classlist.get(this.unitInfo.StudyingIndex).get("LessonType");

        // Without a URL the activity closes before any player or handler is created.
        if (TextUtils.isEmpty(this.mediaUrl)) {
            Toast.makeText(this, "没有媒体文件。", Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            this.slideIndex = 0;
            this.nextSlideTime = 0;
            this.pausedPosition = -1;
            this.playButton.setTag(-1);
            // Audio lessons show slides, other lessons play video
            if (this.lessonType == 0) {
                this.slideView.setVisibility(View.VISIBLE);
                this.videoView.setVisibility(View.GONE);
            } else {
                this.slideView.setVisibility(View.GONE);
                this.videoView.setVisibility(View.VISIBLE);
            }
            // The video view gets listeners in both modes, while the audio player is created only
            // for audio lessons.
            this.videoView.setOnCompletionListener(new CompletionListener(this, 0));
            this.videoView.setOnErrorListener(new ErrorListener(3, this));
            this.videoView.setMyPreparedListener(new BackButtonListener(this, 0));
            if (this.lessonType == 0) {
                this.audioPlayer = new MediaPlayer();
                this.audioPlayer.setOnCompletionListener(new CompletionListener(this, 1));
                this.audioPlayer.setOnErrorListener(new PlaybackErrorListener(0));
                this.audioPlayer.setOnPreparedListener(new BackButtonListener(this, 1));
            }
            this.progressHandler = new Handler(Looper.getMainLooper());
        }
        this.isPrepared = false;
        if (this.lessonType == 0) {
            this.videoView.setVisibility(View.GONE);
            this.slideView.setVisibility(View.VISIBLE);
            try {
                this.audioPlayer.setDataSource(this.mediaUrl);
                // The source loads off the main thread; the prepared listener then seeks and starts.
                this.audioPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "无法播放媒体文件。", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } else {
            // Video lessons start at once through the custom view, with the loading bar passed in
            // as visible.
            this.videoView.setLoadingView(this.loadingBar, View.VISIBLE);
            this.videoView.setVideoPath(this.mediaUrl);
            this.videoView.requestFocus();
            this.videoView.start();
        }
        // Throughout this class, tag 0 goes with the pause icon and tag 1 with the play icon.
        this.playButton.setImageResource(R.drawable.ic_pause_accent);
        this.playButton.setTag(0);
        // Created once and posted with no delay; onDestroy removes it from the same handler.
        if (this.progressRunnable == null) {
            this.progressRunnable = new GanhuoTasks.ProgressRunnable(13, this);
            this.progressHandler.postDelayed(this.progressRunnable, 0L);
        }
        this.playButton.setOnClickListener(new PlayClickListener(this));
        this.seekBar.setOnSeekBarChangeListener(new SeekBarListener(0, this));
        textView.setOnClickListener(new MembershipPrompt(this));
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Only video lessons save their position and pause here.
        if (this.lessonType > 0) {
            this.pausedPosition = this.videoView.getCurrentPosition();
            this.playButton.setImageResource(R.drawable.ic_play_accent);
            this.playButton.setTag(1);
            this.videoView.pause();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (this.lessonType > 0 && this.pausedPosition > 0) {
            this.playButton.setImageResource(R.drawable.ic_pause_accent);
            this.playButton.setTag(0);
            // Seeks back to the saved position; a pause at 0 ms is not restored.
            this.videoView.seekTo(this.pausedPosition);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (this.audioInfo) {
            // Stops the pending progress updates before the player is released.
            if (this.progressHandler != null && this.progressRunnable != null) {
                this.progressHandler.removeCallbacks(this.progressRunnable);
                this.progressRunnable = null;
            }
            if (this.audioPlayer != null) {
                // The player is stopped only while playing, then released and cleared so that
                // nothing later reaches it.
                if (this.audioPlayer.isPlaying()) {
                    this.audioPlayer.stop();
                }
                this.audioPlayer.release();
                this.audioPlayer = null;
            }
        }
    }
}
