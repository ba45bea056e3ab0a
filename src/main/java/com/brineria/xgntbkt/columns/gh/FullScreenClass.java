/*
 * Plays a lesson's media full screen, either audio with a timed slide image or a video, and stops
 * for exercises at their timestamps. onCreate reads the media URL, the slide and exercise lists
 * and a start time from the intent extras. It picks audio or video from the lesson type in the
 * shared config and starts the media; the prepared listeners then call resumePlayback to seek to
 * the start time and line up the slide and exercise positions. A ProgressRunnable reposts itself
 * on a main-looper handler every 27 ms to switch slides, open exercise dialogs and refresh the
 * seek bar and time labels. The seek bar, play button, exercise callback and lifecycle methods all
 * share the same index, time and flag fields.
 */
package com.brineria.xgntbkt.columns.gh;

import com.brineria.xgntbkt.utilitis.ImageDownloadTask;
import app.audio.recording.TaskExecutors;
import app.exercise.dialog.FullScreenImageSetter;

import app.common.text.AudioConverter;
import app.support.util.helper.misc.AppConfig;

import android.content.Intent;
import android.graphics.Bitmap;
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

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.gh.lessonMain.ExerciseItem;
import com.brineria.xgntbkt.columns.gh.lessonMain.SlideItem;
import com.brineria.xgntbkt.utilitis.BaseActivity;
import com.brineria.xgntbkt.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FullScreenClass extends BaseActivity {
    /**
     * Views bound in onCreate; the runnable, the listeners and the static helpers write to them
     * directly.
     */
    public CustomVideoView videoView;
    public TextView progressText, endTimeText, startTimeText;
    public ImageView playButton, slideImage;
    public ProgressBar loadingBar;
    public SeekBar seekBar;
    
    /**
     * Slides with the time in ms at which each appears. slideIndex points at the next slide to
     * show and nextSlideTime holds its time. The list stays null when the intent carries no slide
     * list, which turns slide switching off.
     */
    public ArrayList<com.brineria.xgntbkt.columns.gh.lessonMain.SlideItem> slideList;
    public int slideIndex, nextSlideTime;
    
    /**
     * exerciseIndex starts at -1, meaning no exercise is targeted yet, and equals the list size
     * once no exercise lies ahead. exerciseTask is non-null while a dialog is open, which stops
     * the runnable from opening a second one.
     */
    public ArrayList<com.brineria.xgntbkt.columns.gh.lessonMain.ExerciseItem> exerciseList;
    public int exerciseIndex, nextExerciseTime;
    public TestDialog exerciseTask;

    public String mediaUrl;
    /**
     * lessonType 0 means audio with slides; any other value means video. startTime is the intent's
     * "currenttime" in ms, duration is set by the prepared listeners, and savedPosition stays -1
     * until a video is paused for an exercise or by onPause.
     */
    public int startTime, duration, lessonType, savedPosition;
    public final int lessonIndex = AppConfig.lessonIndex;
    public MediaPlayer audioPlayer;
    public Handler playbackHandler;
    public ProgressRunnable progressRunnable;
    /**
     * completed and seeking make the runnable skip its work and only reschedule; seeking is true
     * from the start of a seek-bar touch to its end.
     */
    public boolean completed, seeking;
    
    /**
     * currentImagePath holds the slide file last loaded, so a tick that lands on the same slide
     * does not reload it.
     */
    public String baseDir, currentImagePath; // 视频课件图片根目录
    public final ArrayList<HashMap<String, Object>> lessonInfo = AppConfig.lessonItems; // 课堂数据集合
    
    /**
     * Sets the seek bar's max and progress and formats both times as m:ss.t, the last digit being
     * tenths. Example: 125350 ms gives 125 s, 2 min and tenth 3, so "2:05.3".
     */
    public static void updateTimeDisplay(FullScreenClass context, int maxTime, int currentDuration) {
        context.startTimeText.setText("0:00.0");
        context.seekBar.setMax(maxTime);
        int totalSeconds = maxTime / 1000;
        int totalMinutes = totalSeconds / 60;
        int totalMillis = maxTime / 100 % 10;
        String endTime = String.format(Locale.CHINESE, "%d:%02d.%01d", totalMinutes, totalSeconds - totalMinutes * 60, totalMillis);
        context.endTimeText.setText(endTime);
        
        context.seekBar.setProgress(currentDuration);
        int currSeconds = currentDuration / 1000;
        int currMinutes = currSeconds / 60;
        int currMillis = currentDuration / 100 % 10;
        String progressTime = String.format(Locale.CHINESE, "%d:%02d.%01d", currMinutes, currSeconds - currMinutes * 60, currMillis);
        context.progressText.setText(progressTime);
    }

    /**
     * 更新课件时间显示
     */
    public class ProgressRunnable implements Runnable {
        /**
         * Runs on the main looper and always ends by reposting itself, except on the early-return
         * paths, which repost before returning.
         */
        @Override
        public void run() {
            int currentTime;
            if (lessonType == 0) {
                // While completed or dragging, the player position is not read, so the thumb being
                // dragged is not pulled back.
                if (completed || seeking) {
                    playbackHandler.postDelayed(this, 27);
                    return;
                }
                currentTime = audioPlayer.getCurrentPosition();
                // Once playback passes nextSlideTime, the slide at slideIndex is shown and the
                // index then moves on. At start nextSlideTime is 0, so the first tick past 0 ms
                // shows the current slide.
                if (currentTime > nextSlideTime && slideList != null) {
                    SlideItem item = slideList.get(slideIndex);
                    if (currentImagePath == null || !currentImagePath.equals(baseDir + item.fileName)) {
                        currentImagePath = baseDir + item.fileName;
                        File file = new File(currentImagePath);
                        // 如果图片存在，就直接加载，否则下载
                        if (file.exists()) {
                            slideImage.setImageURI(Uri.fromFile(file));
                        } else {
                            // The download task gets the image URL and the local path; its
                            // callback puts the returned bitmap on the slide view.
                            ImageDownloadTask.OnPostExecuteListener bitmapCallback = new ImageDownloadTask.OnPostExecuteListener() {
                                @Override
                                public void onPostResult(Bitmap bitmap) {
                                    slideImage.setImageBitmap(bitmap);
                                }
                            };
                            new ImageDownloadTask(bitmapCallback, true).executeOnExecutor(TaskExecutors.taskExecutor, new String[] { item.imageUrl, currentImagePath });
                        }
                        // At the last slide the index stops moving and nextSlideTime keeps that
                        // slide's time. Later ticks still pass the time check, but the path
                        // comparison keeps the image from being reloaded.
                        if (slideIndex + 1 < slideList.size()) {
                            item = slideList.get(++slideIndex);
                            nextSlideTime = item.time;
                        }
                    }
                }
            } else {
                // Video ticks are skipped while the view is buffering or preparing, after
                // completion and during a drag.
                if (videoView.buffering || completed || videoView.preparing || seeking) {
                    playbackHandler.postDelayed(this, 27);
                    return;
                }
                currentTime = videoView.getCurrentPosition();
            }
            // With exerciseIndex at -1 and nextExerciseTime at -1, the first tick past 0 ms moves
            // the index to 0 and loads the first exercise's time. Later, crossing that time pauses
            // the media and opens that exercise's dialog.
            if (currentTime > nextExerciseTime && exerciseList != null) {
                if (exerciseIndex >= 0) {
                    // The size bound stops dialogs once findSlideIndex has set the index to the
                    // list size because no exercise lies ahead.
                    if (exerciseTask == null && exerciseIndex < exerciseList.size()) {
                        if (lessonType == 0) {
                            audioPlayer.pause();
                        } else {
                            // The video position is saved so ExerciseCallback can seek back to it
                            // when the dialog closes.
                            savedPosition = videoView.getCurrentPosition();
                            videoView.pause();
                        }
                        ExerciseItem exercise = exerciseList.get(exerciseIndex);
                        exerciseTask = new TestDialog(FullScreenClass.this, exercise, new ExerciseCallback(), 1);
                        exerciseTask.Show();
                    }
                } else if (++exerciseIndex < exerciseList.size() && exerciseIndex >= 0) {
                    ExerciseItem exerciseItem = exerciseList.get(exerciseIndex);
                    nextExerciseTime = exerciseItem.time;
                }
            }
            
            // Refreshes the labels and the seek bar with the position just read. On the
            // early-return paths this refresh does not happen.
            updateTimeDisplay(FullScreenClass.this, duration, currentTime);
            playbackHandler.postDelayed(this, 27);
        }
    }

    // 练习结束后的回调
    public class ExerciseCallback implements TestDialog.OnInfodlgListener {
        /**
         * Clears exerciseTask so the next exercise can open, resumes the audio or seeks the video
         * back to its saved position, and then targets the following exercise. Past the last one,
         * the index equals the size, so no further dialog opens.
         */
        @Override
        public void onResult(int result) {
            exerciseTask = null;
            if (lessonType == 0) {
                audioPlayer.start();
            } else {
                videoView.seekTo(savedPosition);
            }
            if (++exerciseIndex < exerciseList.size() && exerciseIndex >= 0) {
                ExerciseItem exerciseItem = exerciseList.get(exerciseIndex);
                nextExerciseTime = exerciseItem.time;
            }
        }
    }

    public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {  
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
        {
            // A video with no path set yet ignores the seek bar entirely.
            if (lessonType != 0 && videoView.videoPath == null) {
                return;
            }
            // While dragging, only the labels follow the thumb; the media itself moves only in
            // onStopTrackingTouch.
            if (lessonType == 0 || !videoView.preparing) {
                updateTimeDisplay(FullScreenClass.this, duration, progress);
            }
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (lessonType != 0 && videoView.videoPath == null) {
                return;
            }
            if (lessonType != 0 && videoView.preparing) {
                return;
            }
            // Setting this freezes the runnable until the touch ends.
            FullScreenClass.this.seeking = true;
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // If the touch start was ignored, because the video had no path or was preparing, the
            // touch end is ignored too.
            if (!seeking) {
                return;
            }
            int currentTime = seekBar.getProgress();
            
            // Audio always resumes playing after a seek, even if it was paused, so the button is
            // switched to its playing state.
            if (lessonType == 0) {
                FullScreenClass.this.seeking = false;
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                
                audioPlayer.seekTo(currentTime);
                audioPlayer.start();
                if (slideList != null) {
                    SlideItem slide = null;
                    // Finds the last slide at or before the new position and the first slide after
                    // it. Example: times 0, 5000, 9000 and position 6000 give slide 1 shown,
                    // slideIndex 2 and nextSlideTime 9000. If no slide lies after the position,
                    // slideIndex and nextSlideTime keep their old values.
                    for (int i = 0; i < slideList.size(); i++) {
                        SlideItem item = slideList.get(i);
                        if (item.time > currentTime) {
                            slideIndex = i;
                            nextSlideTime = item.time;
                            break;
                        }
                        slide = item;
                    }
                    // slide stays null when the first slide is later than the position, and the
                    // current image is then left as it is.
                    if (slide != null) {
                        if (currentImagePath == null 
                            || !currentImagePath.equals(baseDir + slide.fileName)) {
                            currentImagePath = baseDir + slide.fileName;
                            File file = new File(currentImagePath);
                            // 如果图片存在，就直接加载，否则下载
                            if (file.exists()) {
                                slideImage.setImageURI(Uri.fromFile(file));
                            } else {
                                ImageDownloadTask.OnPostExecuteListener bitmapCallback = new ImageDownloadTask.OnPostExecuteListener() {
                                    @Override
                                    public void onPostResult(Bitmap bitmap) {
                                        slideImage.setImageBitmap(bitmap);
                                    }
                                };
                                new ImageDownloadTask(bitmapCallback, true).executeOnExecutor(TaskExecutors.taskExecutor, new String[] { slide.imageUrl, currentImagePath });
                            }
                        }
                    }
                }
                // Points the exercise index at the first exercise after the new position, so
                // exercises before a forward seek are skipped and those after a backward seek come
                // up again.
                findSlideIndex(0, exerciseList == null ? -1 : exerciseList.size() - 1, currentTime);
            } else {
                if (videoView.videoPath == null) {
                    return;
                }
                if (videoView.preparing) {
                    return;
                }
                FullScreenClass.this.seeking = false;
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                
                videoView.seekTo(currentTime);
                // Uses the position the video reports after seekTo, not the raw progress value.
                findSlideIndex(0, exerciseList == null ? -1 : exerciseList.size() - 1, videoView.getCurrentPosition());
            }
        }
    }

    // 暂停/播放 切换监听器
    public class PlayPauseListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Tag 0 means playing and shows the pause icon; tag 1 means paused. Any other tag,
            // such as the -1 set early in onCreate, makes a click do nothing.
            int tag = (Integer) v.getTag();
            if (tag == 0) {
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                
                if (lessonType == 0) {                   
                    audioPlayer.pause();
                } else {
                    videoView.pause();
                }
            } else if (tag == 1) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                
                if (lessonType == 0) {
                    audioPlayer.start();
                } else {
                    videoView.start();
                }
            }
        }
    }
    
    /**
     * Scans minIndex..maxIndex for the first exercise whose time is after currentTime and targets
     * it. Example: times 3000 and 8000 with currentTime 5000 give index 1 and next time 8000. If
     * none is found, the index becomes the list size. Callers pass -1 as maxIndex when the list is
     * null, so the loop does not run.
     */
    public final void findSlideIndex(int minIndex, int maxIndex, int currentTime) {
        if (exerciseList == null) {
            return;
        }
        for (int i = minIndex; i <= maxIndex; i++) {
            ExerciseItem item = exerciseList.get(i);
            if (item.time > currentTime) {
                exerciseIndex = i;
                nextExerciseTime = item.time;
                return;
            }
        }
        exerciseIndex = exerciseList.size();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_fullscreenclass);

        playButton = (ImageView) findViewById(R.id.ivPalyAudio);
        progressText = (TextView) findViewById(R.id.tvProgress);
        endTimeText = (TextView) findViewById(R.id.tvEnd);
        seekBar = (SeekBar) findViewById(R.id.sbVideo);
        startTimeText = (TextView) findViewById(R.id.tvStart);
        videoView = (CustomVideoView) findViewById(R.id.vvVideo);
        slideImage = (ImageView) findViewById(R.id.ivSlide);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        TextView toFullScreen = (TextView)findViewById(R.id.tvFullScreen);
        videoView.setLoadingBar(loadingBar, View.GONE);
        // 获取课件
        baseDir = AudioConverter.buildPath(new StringBuilder()
                .append(MainApp.filesDir).append("/book"), MainApp.settings.selectedGroupId, "/lesson/");
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("url")) {
                    mediaUrl = bundle.getString("url");
                }
                if (bundle.containsKey("slidlist")) {
                    slideList = (ArrayList<com.brineria.xgntbkt.columns.gh.lessonMain.SlideItem>) bundle.getSerializable("slidlist");
                }
                if (bundle.containsKey("exerlist")) {
                    exerciseList = (ArrayList<com.brineria.xgntbkt.columns.gh.lessonMain.ExerciseItem>) bundle.getSerializable("exerlist");
                }
                startTime = bundle.getInt("currenttime", 0);
            }
        }
        // The -1 markers let the runnable's first tick pick exercise 0, as traced in run.
        exerciseIndex = -1;
        nextExerciseTime = -1;
        lessonType = (Integer) lessonInfo.get(lessonIndex).get("LessonType");
        // Finishing here happens before the players, the handler and the runnable exist; onDestroy
        // checks those fields for null.
        if (TextUtils.isEmpty(mediaUrl)) {
            Toast.makeText(this, "没有媒体文件。", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        slideIndex = 0;
        nextSlideTime = 0;
        savedPosition = -1;
        playButton.setTag(-1);
        if (lessonType == 0) {
            slideImage.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
        } else {
            slideImage.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
        }

        // 视频结束
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (isFinishing()) {
                    return;
                }
                completed = true;
                updateTimeDisplay(FullScreenClass.this, duration, duration);
            }
        });
        // 视频错误
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // Deletes the local file at the video path if it is a regular file, then resets the
            // player. Returning false means MediaPlayer goes on to call the completion listener.
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                File file = new File(videoView.videoPath);
                if (file.isFile() && file.exists()) {
                    file.delete();
                }
                mp.reset();
                return false;
            }
        });
        // 视频准备
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Video only: stores the duration, seeks to the start time through resumePlayback
                // and hides the loading bar.
                if (lessonType > 0) {
                    duration = videoView.duration;
                    resumePlayback(FullScreenClass.this, startTime);
                    videoView.setLoadingBar(loadingBar, View.GONE);
                }
            }
        });

        // 音频结束
        if (lessonType == 0) {
            // The audio player exists only for lesson type 0; every use of audioPlayer sits behind
            // a lessonType == 0 check.
            audioPlayer = new MediaPlayer();
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    completed = false;
                }
            });
            // 音频错误
            audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Resets the player; returning false lets MediaPlayer call the completion
                    // listener after the error.
                    mp.reset();
                    return false;
                }
            });
            // 音频准备
            audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Duration must be set before resumePlayback, because the runnable's label
                    // refresh uses it. resumePlayback seeks to the start time and starts the
                    // audio.
                    duration = mp.getDuration();
                    resumePlayback(FullScreenClass.this, startTime);
                }
            });
        }

        // A main-looper handler, so every tick touches the views on the UI thread.
        playbackHandler = new Handler(Looper.getMainLooper());
        
        completed = false;
        // 默认播放
        if (lessonType == 0) {
            videoView.setVisibility(View.GONE);
            slideImage.setVisibility(View.VISIBLE);
            try {
                audioPlayer.setDataSource(mediaUrl);
                // The source loads off the main thread; onPrepared then seeks and starts playback.
                audioPlayer.prepareAsync();
            } catch (IOException e) {
                // setDataSource failed, so a toast is shown and the activity closes before the
                // runnable is scheduled.
                e.printStackTrace();
                Toast.makeText(this, "无法播放媒体文件。", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } else {
            // The loading bar stays visible until the video's prepared listener hides it.
            videoView.setLoadingBar(loadingBar, View.VISIBLE);
            videoView.setVideoPath(mediaUrl);
            videoView.requestFocus();
            videoView.start();
        }
        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);
        // 开始播放任务
        if (progressRunnable == null) {
            progressRunnable = new ProgressRunnable();
            playbackHandler.postDelayed(progressRunnable, 0);
        }
        
        playButton.setOnClickListener(new PlayPauseListener());
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());

        // Pauses the media and hands the current position in ms back to the caller as the result
        // code before finishing; for example, 65000 ms becomes result code 65000.
        toFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentTime;
                if (lessonType == 0) {
                    audioPlayer.pause();
                    currentTime = audioPlayer.getCurrentPosition();
                } else {
                    videoView.pause();
                    currentTime = videoView.getCurrentPosition();
                }
                setResult(currentTime, null);
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Removing the callbacks first means no tick runs against the player after it is released.
        super.onDestroy();
        if (playbackHandler != null && progressRunnable != null) {
            playbackHandler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Seeks to currentTime and lines up the slide and exercise pointers in the same way as the end
     * of a seek-bar drag; audio also starts playing. Slide downloads here use
     * FullScreenImageSetter as the callback, not an inline listener.
     */
    public static void resumePlayback(FullScreenClass mActivity, int currentTime) {
        if (mActivity.lessonType == 0) {
            mActivity.playButton.setImageResource(R.drawable.ic_pause);
            mActivity.playButton.setTag(0);
            
            mActivity.audioPlayer.seekTo(currentTime);
            mActivity.audioPlayer.start();
            
            if (mActivity.slideList != null) {
                SlideItem slideItem = null;
                for (int i = 0; i < mActivity.slideList.size(); i++) {
                    SlideItem item = mActivity.slideList.get(i);
                    if (item.time > currentTime) {
                        mActivity.slideIndex = i;
                        mActivity.nextSlideTime = item.time;
                        break;
                    }
                    slideItem = item;
                }
                if (slideItem != null) {
                    if (mActivity.currentImagePath == null || !mActivity.currentImagePath.equals(mActivity.baseDir  + slideItem.fileName)) {
                        mActivity.currentImagePath = mActivity.baseDir  + slideItem.fileName;
                        File file = new File(mActivity.currentImagePath);
                        // 如果图片存在，就直接加载，否则下载
                        if (file.exists()) {
                            mActivity.slideImage.setImageURI(Uri.fromFile(file));
                        } else {
                            new ImageDownloadTask(new FullScreenImageSetter(mActivity), true).executeOnExecutor(TaskExecutors.taskExecutor, new String[] { slideItem.imageUrl, mActivity.currentImagePath });
                        }
                    }
                }
            }
            mActivity.findSlideIndex(0, mActivity.exerciseList == null ? -1 : mActivity.exerciseList.size() - 1, currentTime);
        } else {
            // Returns without seeking when the video has no path yet or is still preparing.
            if (mActivity.videoView.videoPath == null) {
                return;
            }
            if (mActivity.videoView.preparing) {
                return;
            }
            mActivity.playButton.setImageResource(R.drawable.ic_pause);
            mActivity.playButton.setTag(0);
            
            mActivity.videoView.seekTo(currentTime);
            mActivity.findSlideIndex(0, mActivity.exerciseList == null ? -1 : mActivity.exerciseList.size() - 1, mActivity.videoView.getCurrentPosition());
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Only video lessons react: the position is saved, the button shows the play icon and the
        // video pauses. Audio playback is left as it is.
        if (lessonType > 0) {
            savedPosition = videoView.getCurrentPosition();
            playButton.setImageResource(R.drawable.ic_bottom_play);
            playButton.setTag(1);
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (lessonType > 0) {
            // Seeks back to the saved position when one is positive. The -1 set in onCreate skips
            // this on the first resume.
            if (savedPosition > 0) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(savedPosition);
            }
        }
    }
}
