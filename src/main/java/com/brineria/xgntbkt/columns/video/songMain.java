/*
 * Plays one lesson video or audio item together with a scrolling list of its subtitle sentences,
 * and adds a read-along mode that records the user saying the current sentence and shows the
 * returned star score. onViewCreated builds the views and either requests the item list (request
 * 80) or plays the chosen item at once. playCurrentVideo then requests the sentence timings
 * (request 81), and onResponseData turns both replies into list data. ProgressUpdater polls the
 * video on the main thread every 27 ms and moves the highlighted sentence, while playSentence, the
 * seek bar and the record and playback listeners share playState, currentIndex and the play
 * button's integer tag. Recordings go in a per-group temporary folder that onDestroyView deletes.
 */
package com.brineria.xgntbkt.columns.video;

import app.audio.recording.AudioRecorder;
import app.audio.recording.AudioScoreCallback;
import app.audio.recording.TaskExecutors;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import app.audio.recording.HttpRequestTask;
import app.video.playback.controls.RecordConvertTask;
import app.video.playback.controls.HttpClient;
import app.video.playback.controls.SongNextSeekClickListener;
import app.video.playback.controls.SongPrevSeekClickListener;
import app.video.playback.controls.SongSettingsClickListener;
import app.video.playback.controls.TouchLockListener;
import app.support.util.helper.misc.AppConfig;
import app.common.text.AudioConverter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.BaseActivity;
import com.brineria.xgntbkt.utilitis.CustomVideoView;
import com.brineria.xgntbkt.utilitis.MathTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Fragment screen built on TaskExecutors; it relies on the inherited activity, rootView, TAG and
 * layoutId fields and receives HTTP results through onResponseData.
 */
public class songMain extends TaskExecutors {

    public TextView startTimeText;
    public TextView endTimeText;
    public TextView pronunText;
    public TextView recordText;
    public TextView playRecordText;
    public TextView scoreText;
    public TextView progressText;
    public ImageView recordIcon;
    public ImageView playRecordIcon;
    public ImageView shieldIcon1;
    public ImageView shieldIcon2;
    public ImageView shieldIcon3;
    public ImageView shieldIcon4;
    public ImageView shieldIcon5;
    public ImageView audioIcon;
    public ImageButton playButton;
    public SeekBar videoSeekBar;
    public ListView trackList;
    public LinearLayout shieldLayout;
    public LinearLayout pronunLayout;
    public Button readButton;
    public ProgressBar scoreProgress;
    public ProgressBar loadingProgress;
    public CustomVideoView videoView;
    /**
     * Audio state shared by every control: this class sets 0 for normal playback, 1 while
     * recording and 3 while a recording plays back; sentence taps, seeking and the poller act only
     * when it is 0.
     */
    public int playState;
    /**
     * 0 when sentences came with timings, 1 when they were split from the item's script and have
     * no times; in mode 1 the play button, seek bar and poller ignore sentence positions.
     */
    public int listMode;
    /**
     * Subtitle display mode from preferences, copied into each timed sentence as it is built, so a
     * later change does not alter sentences that are already loaded.
     */
    public int textMode;
    /**
     * Action after the video ends, read by the video completion listener: 1 restarts, 2 moves on
     * to the next item, anything else stops.
     */
    public int onCompleteMode;
    /**
     * Cached size of sentences, refreshed after each timing reply; the index checks throughout
     * compare against this value instead of the list.
     */
    public int sentenceCount;
    /**
     * Index of the highlighted sentence, -1 until one is chosen by a tap, a seek or the poller.
     */
    public int currentIndex;
    /**
     * Recording length in milliseconds, set by showSentenceScore to at least 1000; it stays 0
     * until a sentence has been shown, and the record button refuses values under 100.
     */
    public int recordDuration;
    /**
     * Playback position saved in onPause; it starts at -1, and onResume seeks back only when it is
     * above 0.
     */
    public int savedVideoPosition;
    public Handler handler;
    public ProgressUpdater progressUpdater;
    public SentenceAdapter sentenceAdapter;
    public PlayClickListener playClickListener;
    public String audioDir;
    public String videoDir;
    /**
     * Random 8-character tag of the recording in progress; a ScoreListener whose tag no longer
     * matches drops its result, and resetting it to empty cancels any pending score.
     */
    public String currentRecordTag;
    /**
     * Set from the shared recorder instance when recording starts, and set back to null when
     * recording stops or the view is destroyed.
     */
    public AudioRecorder recorder;
    /**
     * Countdown that limits the recording length and drives the progress display during recording;
     * it is null when no recording runs.
     */
    public RecordCountdown recordTimer;
    public MediaPlayer audioPlayer;
    public ArrayList<SentenceItem> sentences;
    /**
     * True while the read-along panel is open; the read button's tag mirrors it.
     */
    public boolean readMode;
    /**
     * When false, the poller pauses the video as soon as the next sentence begins, instead of
     * continuing; read mode forces it to false and leaving read mode reloads it from preferences.
     */
    public boolean readContinue;
    /**
     * Set after a jump (playSentence or a seek) so the poller first waits until the playback
     * position actually falls inside the chosen sentence before it starts advancing to later ones.
     */
    public boolean autoFollow    ;
    /**
     * True while the user drags the seek bar, so the poller does not overwrite the bar's progress
     * mid-drag.
     */
    public boolean seeking       ;
    /**
     * Armed by playSentence; the poller consumes it once, pausing at the next sentence boundary
     * when readContinue is false.
     */
    public boolean waitingForRead;
    /**
     * Set by the poller when it pauses for reading; while true the poller only reschedules itself,
     * and the play button or playSentence clears it.
     */
    public boolean pausedByUser  ;
    /**
     * When true, sentences always play with the video's own sound, even if a recording exists for
     * them.
     */
    public boolean originalSound  ;

    /**
     * Kept so SentenceAdapter can inflate its rows after onCreateView returns.
     */
    public LayoutInflater inflater;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Saved before inflating because the adapter's getView uses this same inflater.
        this.inflater = inflater;//初始化加载器
        TAG = "SongMain";
        layoutId = R.layout.fragment_videomain;
        return inflater.inflate(layoutId, container, false);
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        trackList = rootView.findViewById(R.id.lvTracklist);
        shieldLayout = rootView.findViewById(R.id.llShield);
        pronunLayout = rootView.findViewById(R.id.llPronun);
        readButton = rootView.findViewById(R.id.btPronun);
        pronunText = rootView.findViewById(R.id.tvPronunText);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        recordText = rootView.findViewById(R.id.tvRecord);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        playRecordText = rootView.findViewById(R.id.tvPlayrecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        shieldIcon1 = rootView.findViewById(R.id.ivShield1);
        shieldIcon2 = rootView.findViewById(R.id.ivShield2);
        shieldIcon3 = rootView.findViewById(R.id.ivShield3);
        shieldIcon4 = rootView.findViewById(R.id.ivShield4);
        shieldIcon5 = rootView.findViewById(R.id.ivShield5);
        scoreProgress = rootView.findViewById(R.id.pbGetscore);
        playButton = rootView.findViewById(R.id.ibtPalyAudio);
        progressText = rootView.findViewById(R.id.tvProgress);
        endTimeText = rootView.findViewById(R.id.tvEnd);
        videoSeekBar = rootView.findViewById(R.id.sbVideo);
        startTimeText = rootView.findViewById(R.id.tvStart);
        audioIcon = rootView.findViewById(R.id.ivAudio);
        ImageButton previousButton = rootView.findViewById(R.id.ibtPrevious);
        ImageButton nextButton = rootView.findViewById(R.id.ibtNext);
        LinearLayout recordLayout = rootView.findViewById(R.id.llRecord);
        LinearLayout playRecordLayout = rootView.findViewById(R.id.llPlayrecord);

        videoView = rootView.findViewById(R.id.vvVideo);

        /**
         * 本地录音的存放地，销毁视图时删除
         */
        audioDir = AudioConverter.buildPath(
                new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.settings.selectedGroupId, "/audiotemp/");
        // Creates the recording folder; if it can't be created the method returns at once, before
        // any player, listener or request is set up.
        File adir = new File(audioDir);
        if (!adir.exists() && !adir.mkdirs()) {
            return;
        }

        /**
         * 视频目录若不存在，则创建之
         */
        videoDir = AudioConverter.buildPath(
                new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.settings.selectedGroupId, "/video/");
        // Downloaded videos are stored here and reused: playCurrentVideo plays a file that already
        // exists instead of downloading it again.
        File vdir = new File(videoDir);
        if (!vdir.exists() && !vdir.mkdirs()) {
            return;
        }

        // The -1 values mean no current sentence and no saved position; later checks test for
        // them.
        currentIndex = -1;
        savedVideoPosition = -1;
        autoFollow = false;
        seeking = false;
        waitingForRead = false;
        pausedByUser = false;

        // Separate player for the user's recordings; the video keeps its own player inside
        // videoView.
        audioPlayer = new MediaPlayer();
        // ReadToggleListener casts this tag to Boolean, so it must hold a Boolean before the first
        // click; the play button tag below is likewise cast to Integer by PlayClickListener.
        readButton.setTag(false);
        sentences = new ArrayList<>();
        sentenceCount = 0;

        //初始状态，点击后从头播放
        playButton.setTag(-1);



        // 播放结束后切换回初始状态
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // Runs when a recording finishes playing; setting playState back to 0 re-enables
            // recording, seeking and sentence taps, and the labels show that a recording exists.
            @Override
            public void onCompletion(MediaPlayer player) {
                playState = 0;
                playRecordText.setText("播放录音");
                playRecordIcon.setImageLevel(1);
                recordText.setText("点击录音");
                recordIcon.setImageLevel(1);
            }
        });

        // 播放错误后切换回初始状态
        audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                // Shows that there is no recording; returning false makes MediaPlayer also call
                // the completion listener above.
                playState = 0;
                playRecordText.setText("无录音");
                playRecordIcon.setImageLevel(0);
                recordText.setText("点击录音");
                recordIcon.setImageLevel(1);
                return false;
            }
        });

        // The read-along panel stays hidden until ReadToggleListener opens it.
        pronunLayout.setVisibility(View.GONE);


        scoreProgress.setVisibility(View.INVISIBLE);

        Button settingsButton = rootView.findViewById(R.id.btSettings);

        settingsButton.setOnClickListener( new SongSettingsClickListener(this, settingsButton));

        // Must run before the timing reply arrives, because each timed sentence copies textMode
        // when it is built.
        loadPreferences();

        //跟读
        readButton.setOnClickListener(new ReadToggleListener() );

        //录音
        recordLayout.setOnClickListener(new RecordClickListener());

        //播放录音
        playRecordLayout.setOnClickListener(new PlaybackClickListener());

        //点击条目进行切换
        trackList.setOnItemClickListener(new ItemClickListener());

        //播放暂停
        playClickListener = new PlayClickListener();
        // Kept in a field so the video completion handler can call it to replay from the start.
        playButton.setOnClickListener(playClickListener);

        //滚动条监听器
        videoSeekBar.setOnSeekBarChangeListener( new SeekListener());

        //触摸滚动条的监听器
        videoSeekBar.setOnTouchListener(new TouchLockListener(this));

        //监听上一小节
        previousButton.setOnClickListener(new SongPrevSeekClickListener(this));

        //监听下一小节
        nextButton.setOnClickListener(new SongNextSeekClickListener(this));

        ProgressBar loadingBar = rootView.findViewById(R.id.pbLoading);

        loadingProgress = rootView.findViewById(R.id.pbProgress);

        videoView.setLoadingBar(loadingBar, 0);

        //调整视频播放组件的宽高
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                videoView.getLayoutParams();
        // Height is 45% of MainApp.screenWidth. For 2000 this gives 900. The audio icon gets the
        // same parameters so it covers the video exactly.
        params.height = (int)(0.45 * MainApp.screenWidth);            //占屏的45%
        // The audio icon gets the same layout params so it overlays the video area exactly when an
        // audio-only item is shown.
        videoView.setLayoutParams(params);
        videoView.videoWidth = params.width;
        videoView.videoHeight = params.height;
        audioIcon.setLayoutParams(params);

        // Marks the video completed so the poller idles, fills the bar to the end and clears the
        // playing arrow; tag -1 makes the next play click restart from the top.
        videoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer player) {
                videoView.completed = true;
                updateProgress(videoView.duration, videoView.duration);
                if (sentenceCount > 0 && currentIndex >= 0 && currentIndex < sentenceCount) {
                    SentenceItem sentence = sentences.get(currentIndex);
                    if (sentence != null && sentence.playing) {
                        sentence.playing = false;
                        sentenceAdapter.notifyDataSetInvalidated();
                    }
                }
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(-1);
                // Replays by calling the click handler with tag -1, which restarts at sentence 0
                // or seeks to 0.
                if (onCompleteMode == 1) {
                    playClickListener.onClick(playButton);
                } else if (onCompleteMode == 2) {
                    // Picks the following item and wraps around: with 3 items and songIndex 2, 2+1
                    // is not below 3, so pos stays 0.
                    int pos = 0;
                    if (activity.songIndex + 1 < activity.songItems.size()) {
                        pos = activity.songIndex + 1;
                    }
                    HashMap<String, Object> unitMap = activity.songItems.get(pos);
                    activity.playClickSound();
                    activity.songIndex = pos;
                    activity.lastTitle = (String) unitMap.get("VideoName");
                    // Navigating to this same destination rebuilds the fragment, which then plays
                    // the new songIndex.
                    activity.navController.navigate(R.id.id_songmain, null, null);
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                // 删除出错的视频文件
                File vf = new File(videoView.videoPath);
                // Deletes a file that failed to play, so the next playCurrentVideo finds it
                // missing and downloads it again.
                if (vf.isFile() && vf.exists()) {
                    vf.delete();
                }
                player.reset();
                return false;
            }
        });

        // Bound to the main looper, so ProgressUpdater runs on the UI thread and may touch the
        // views directly.
        handler = new Handler(Looper.getMainLooper());
        // The adapter holds this same list object, so sentences added later show up after
        // notifyDataSetChanged without handing the list over again.
        sentenceAdapter = new SentenceAdapter(sentences);
        trackList.setAdapter(sentenceAdapter);

        // songIndex below 0 means no item has been chosen. The list is rebuilt from the server
        // (request 80, by book and unit). Otherwise the chosen item plays at once.
        if (activity.songIndex < 0) {
            // Drops any earlier list; onResponseData fills the new one for request 80.
            if (activity.songItems != null) {
                activity.songItems.clear();
                activity.songItems.trimToSize();
                activity.songItems = null;
            }

            activity.songItems = new ArrayList<>();
            HashMap<String, String> params1 = new HashMap<>();
            params1.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
            // The unit id comes from pendingIndex; the reply arrives in onResponseData with code
            // 80.
            params1.put("unitid", String.valueOf(activity.pendingIndex));
            params1.put("videoonly", "0");
            new HttpRequestTask("https://lessons.example/v3/Lesson/songlist",
                    80, params1, activity).executeOnExecutor(TaskExecutors.taskExecutor);
        } else {
            // An item is already chosen, so the timing request and playback start at once.
            playCurrentVideo();
        }
    }

    @Override
    public void onResponseData(int codeHTTP, String codeJSON, JSONArray resultArray, String result, byte[] bytesArray) {
        // The first argument carries the request code passed to HttpRequestTask (80 or 81), not an
        // HTTP status.
        if (codeHTTP == 81) {        // 查询视频字幕时间
            if (resultArray != null) {
                for (int i = 0; i < resultArray.length(); i++) {

                    // Each row is read as [id, start seconds, end seconds, text, replacement text,
                    // translation, score flag]; the times are multiplied by 1000 wherever they are
                    // compared with video milliseconds.
                    JSONArray sentenceInfo = resultArray.optJSONArray(i);
                    int sentenceId = sentenceInfo.optInt(0, 0);
                    double startTime = sentenceInfo.optDouble(1, 0);
                    double endTime = sentenceInfo.optDouble(2, 0);
                    String text = sentenceInfo.optString(3, "");
                    String replaceText = sentenceInfo.optString(4, "");
                    String chineseText = sentenceInfo.optString(5, "");
                    int scoreFlag = sentenceInfo.optInt(6, 0);

                    SentenceItem sentence = new SentenceItem();
                    sentence.sentenceId = sentenceId;
                    sentence.text = text;
                    sentence.subtitle = replaceText;
                    sentence.translation = chineseText;
                    sentence.startTime = startTime;
                    sentence.endTime = endTime;
                    sentence.scoreFlag = scoreFlag;
                    sentence.textMode = textMode;
                    // Built from audioDir, the selected lesson id and the sentence id with a .wav
                    // suffix, so each sentence has its own recording file.
                    sentence.audioPath = AudioConverter.buildPath(new StringBuilder()
                                    .append(audioDir).append(MainApp.settings.selectedLessonId).append("_"),
                            sentence.sentenceId, ".wav");
                    sentences.add(sentence);
                }
            }

            // The count is refreshed only after all rows are added, so the index checks see the
            // full list.
            sentenceCount = sentences.size();
            if (sentenceCount > 0) {
                sentenceAdapter.notifyDataSetChanged();
                readButton.setVisibility(View.VISIBLE);
                listMode = 0;
            } else {
                // 没有字幕
                HashMap<String, Object> unitMap = activity.songItems.get(activity.songIndex);
                // Fallback when no timings came back: the item's script is split on CRLF, one
                // sentence per line. All ids are 0, so the file name uses the video id and the
                // line index instead; a script like "A\r\nB" gives two sentences with indexes 0
                // and 1.
                String subtitle = (String) unitMap.get("Script");
                int videoID = (Integer) unitMap.get("VideoID");
                if (subtitle != null && subtitle.length() > 3) {
                    String[] textArray = subtitle.split("\r\n");
                    for (int i = 0; i < textArray.length; i++) {
                        SentenceItem sentence = new SentenceItem();
                        sentence.sentenceId = 0;
                        sentence.text = textArray[i];
                        sentence.subtitle = textArray[i];
                        sentence.textMode = 1;
                        sentence.audioPath = AudioConverter.buildPath(new StringBuilder()
                                        .append(audioDir).append(MainApp.settings.selectedLessonId).append("_")
                                        .append(videoID).append("_"),
                                i, ".wav");
                        sentences.add(sentence);
                    }
                    sentenceCount = sentences.size();
                }

                if (sentenceCount > 0) {
                    sentenceAdapter.notifyDataSetChanged();
                    readButton.setVisibility(View.VISIBLE);
                    // Script sentences have no start or end times, so listMode 1 keeps the play
                    // button, seek bar and poller from using sentence positions.
                    listMode = 1;
                } else {
                    // With neither timing nor script there is nothing to read, so the read button
                    // is hidden and the video takes 67% of MainApp.screenWidth.
                    readButton.setVisibility(View.GONE);
                    // 占屏的67%
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                            videoView.getLayoutParams();
                    params.height = (int) (0.67 * MainApp.screenWidth);
                    videoView.setLayoutParams(params);
                    videoView.videoWidth = params.width;
                    videoView.videoHeight = params.height;
                }
            }
        } else if (codeHTTP == 80) {      // 视频列表下载完成
            // 视频列表
            ArrayList<HashMap<String, Object>> videoList = activity.songItems;
            // The list can be null or replaced before the reply arrives; in that case the reply is
            // ignored.
            if (videoList == null) {
                return;
            }

            if (resultArray == null) {
                return;
            }

            videoList.clear();
            videoList.trimToSize();

            // Only the first row is used, so the list ends up with exactly one item, at songIndex
            // 0; each row is read as [id, title, file name, URL, media type].
            if (resultArray.length() > 0) {
                JSONArray itemTB = resultArray.optJSONArray(0);
                int id = itemTB.optInt(0, 0);
                String title = itemTB.optString(1, "");
                String name = itemTB.optString(2, "");
                String url = itemTB.optString(3, "");
                HashMap<String, Object> itemMap = new HashMap<>();
                itemMap.put("VideoID", id);
                itemMap.put("VideoName", title);
                itemMap.put("FileName", name);
                itemMap.put("FileURL", url);
                itemMap.put("MediaType", itemTB.optInt(4, 0));
                activity.songItems.add(itemMap);

                // Records which unit is now active, since the list was requested for pendingIndex.
                activity.gameIndex = activity.pendingIndex;
                activity.songIndex = 0;
                activity.lastTitle = title;

                playCurrentVideo();
            } else {
                // An empty reply means the unit has no items, so the unit screen is shown instead.
                activity.navController.navigate(R.id.id_songunit, null, null);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the position and sets tag 1 (paused), so a play click after returning resumes
        // instead of restarting.
        savedVideoPosition = videoView.getCurrentPosition();
        playButton.setImageResource(R.drawable.ic_bottom_play);
        playButton.setTag(1);
        videoView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a real saved position triggers a seek; the initial -1 and a position of 0 leave the
        // video as it is.
        if (savedVideoPosition > 0) {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(savedVideoPosition);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the 27 ms poller first so it can't touch views or players after they are released.
        if (handler != null && progressUpdater != null) {
            handler.removeCallbacks(progressUpdater);
            progressUpdater = null;
        }
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.release();
            audioPlayer = null;
        }
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        // Recordings exist only for the life of this view; the whole folder is removed here.
        MathTools.deleteDir3(audioDir);
    }

    public final void loadPreferences() {
        // Called at creation and again when read mode closes, which restores the readContinue
        // value that read mode set to false.
        SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("YYTXGNShareFiles",
                Context.MODE_PRIVATE);
        // 设置字幕模式：0，中英双显；1，仅显英文；2，仅显中文
        textMode = settings.getInt("VideoShowTextMode", 0);
        // 设置播放完成后的动作：0，不继续；1，重播此视频；2，继续播放下一个视频
        onCompleteMode = settings.getInt("OnCompleteMode", 0);
        // 设置是否始终播放原音（否则有录音时播放录音），默认false
        originalSound = settings.getBoolean("VideoOriginalSound", false);
        // 设置跟读模式时播完句子后是否继续播放，默认true
        readContinue = settings.getBoolean("VideoReadTextContinue", true);
    }

    public final void playCurrentVideo() {
        ArrayList<HashMap<String, Object>> songList = activity.songItems;

        // Without a valid list or index there is nothing to play, so the unit screen is shown.
        if (songList == null) {
            activity.navController.navigate(R.id.id_songunit, null, null);
            return;
        }
        if (activity.songIndex < 0 || activity.songIndex >= songList.size()) {
            activity.navController.navigate(R.id.id_songunit, null, null);
            return;
        }

        // Assumes the map holds an Integer under VideoID, as both list builders put one there.
        HashMap<String, Object> itemMap = activity.songItems.get(activity.songIndex);
        int videoID = (Integer) itemMap.get("VideoID");
        // 查询视频字幕时间
        HashMap<String, String> params = new HashMap<>();
        params.put("videoid", String.valueOf(videoID));
        new HttpRequestTask("https://lessons.example/v3/Lesson/videotrack",
                81, params, activity).executeOnExecutor(TaskExecutors.taskExecutor);

        // Stores a note for this study slot, keyed by the selected index, that includes the item's
        // title.
        SharedPreferences complete = activity.getApplicationContext().getSharedPreferences("YYTXGNShareFiles",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = complete.edit();
        editor.putString(AudioConverter.newBuilder("ItemStudied").append(activity.selectedIndex).toString(),
                AudioConverter.newBuilder("您学习了视频 ").append(activity.lastTitle).toString());
        editor.apply();

        String fileName = (String) itemMap.get("FileName");
        // Plays a local copy if one exists; otherwise downloads into the same path, with the
        // HttpClient object built from this fragment and the path receiving the result. Names of
        // two characters or fewer play nothing.
        if (fileName != null && fileName.length() > 2) {
            String videoName = AudioConverter.appendPath(new StringBuilder(), videoDir, fileName);
            if (AudioConverter.fileExists(videoName)) {
                playVideoFile(videoName);
            } else {
                String fileURL = (String) itemMap.get("FileURL");
                if (fileURL != null && fileURL.length() > 2) {
                    // The loading bar stays visible while the download runs.
                    loadingProgress.setVisibility(View.VISIBLE);
                    new FileDownloadTask(new HttpClient(this, videoName)).executeOnExecutor(TaskExecutors.taskExecutor,
                            new String[]{fileURL, videoName});        // 视频下载任务
                }
            }
        }

        // For an audio-only item the icon is raised above the video area, which has the same size.
        int mediaType = (Integer) itemMap.get("MediaType");    // 0:视频, other:音频
        if (mediaType == 0) {
            audioIcon.setVisibility(View.GONE);
        } else {
            audioIcon.setVisibility(View.VISIBLE);
            audioIcon.bringToFront();
        }
    }

    public static final int DEFAULT_INDEX = 0;

    public class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View target) {
            // Three-state switch on the tag: -1 restarts, 0 pauses, 1 resumes.
            int tag = (Integer) target.getTag();
            if (tag == -1) {        // 初始或播放完成状态，点击后从头播放
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                // With timed sentences, a restart goes through playSentence so the highlight,
                // audio choice and read panel are set together; script-only lists simply seek to
                // 0.
                if (sentenceCount > 0 && listMode != 1) {
                    playSentence(DEFAULT_INDEX);
                } else {
                    videoView.seekTo(0);
                }
            } else if (tag == 0) {    // 播放状态，点击后进入暂停状态
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
            } else if (tag == 1) {    // 暂停状态，点击后继续播放
                // Clears the read pause so the poller starts following the position again.
                pausedByUser = false;
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.start();
            }
        }
    }

    /**
     * 条目点击监听器
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapter, View target, int position,
                                long id) {
            // List positions equal sentence indexes because the adapter shows the list in order.
            playSentence(position);
        }
    }

    public class ScoreListener implements AudioScoreCallback.ScoreResultListener {

        /**
         * Tag of the recording this listener was made for, compared with currentRecordTag when the
         * result arrives.
         */
        public final String expectedTag;

        public ScoreListener(String expectedTag) {
            this.expectedTag = expectedTag;
        }

        @Override
        public void onResult(int returnCode, String score, int stars, String comment) {
            SentenceItem result;

            // Results are applied to the sentence at currentIndex, not to the one that was
            // recorded.
            if (currentIndex >= 0 && currentIndex < sentenceCount) {
                // playSentence in read mode and the read toggle reset currentRecordTag to empty,
                // so a result arriving after those calls is dropped rather than written onto
                // another sentence.
                if (!expectedTag.equals(currentRecordTag)) {
                    return;
                }
                result = sentences.get(currentIndex);
                // Code 0 is success: the score is stored on the sentence so the list row and
                // showSentenceScore can show it again later.
                if (returnCode == 0) {
                    result.stars = stars;
                    result.score = score;
                    result.comment = comment;
                    String scoreStr = AudioConverter.joinAll(String.format(Locale.CHINESE,
                            "得分：%s", score), " ", comment);
                    scoreText.setText(scoreStr);
                    scoreProgress.setVisibility(View.INVISIBLE);
                    // Stars fill shields from the left: 3 stars gives three full and two empty
                    // shields.
                    if (stars >= 1) {
                        shieldIcon1.setImageResource(R.drawable.ic_shield_full);
                    } else {
                        shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    if (stars >= 2) {
                        shieldIcon2.setImageResource(R.drawable.ic_shield_full);
                    } else {
                        shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    if (stars >= 3) {
                        shieldIcon3.setImageResource(R.drawable.ic_shield_full);
                    } else {
                        shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    if (stars >= 4) {
                        shieldIcon4.setImageResource(R.drawable.ic_shield_full);
                    } else {
                        shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    if (stars >= 5) {
                        shieldIcon5.setImageResource(R.drawable.ic_shield_full);
                    } else {
                        shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    shieldLayout.setVisibility(View.VISIBLE);
                } else {
                    // On failure the shields are hidden, but the record and playback labels are
                    // still reset below.
                    shieldLayout.setVisibility(View.INVISIBLE);
                }

                recordText.setText("点击录音");
                recordIcon.setImageLevel(1);
                // A zero-length file counts as no recording.
                File audioFile = new File(result.audioPath);
                if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                    playRecordText.setText("播放录音");
                    playRecordIcon.setImageLevel(1);
                } else {
                    playRecordText.setText("无录音");
                    playRecordIcon.setImageLevel(0);
                }

                playState = 0;        // 普通状态

                sentenceAdapter.notifyDataSetChanged();
            }
        }
    }

    public final void playSentence(int position) {
        /**
         * 防止视频没有处于可播放状态
         */
        if (videoView.mediaPlayer == null) {
            return;
        }
        // Blocks jumps while recording or while a recording plays back.
        if (playState != 0) {        // 录音或播放录音过程中禁止点击播放
            return;
        }
        if (videoView.preparing) {        // 视频锁定时禁止播放
            return;
        }

        // Script-only lists have sentences, so they pass this check; their start time of 0 makes
        // any tap seek to the start.
        if (sentenceCount <= 0) {    // 没有字幕
            return;
        }
        if (position < 0) {
            return;
        }

        // 超出最后一句
        if (position >= sentenceCount) {
            // Asking for the sentence after the last one redraws the list and does nothing else.
            sentenceAdapter.notifyDataSetInvalidated();
            return;
        }

        SentenceItem sentence = sentences.get(position);
        if (sentence == null) {
            return;
        }

        // Arms the poller so that, when readContinue is false, playback pauses at the start of the
        // next sentence.
        waitingForRead = true;
        pausedByUser = false;

        // Cancels any recording and its pending score, then shows this sentence's text, last score
        // and recording length.
        if (readMode) {
            currentRecordTag = "";
            stopRecording();
            showSentenceScore(sentence);
        }

        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);

        // The poller will wait until the position is inside this sentence before it moves on,
        // since the seek may not have taken effect yet.
        autoFollow = true;

        // Start times are in seconds: 12.345 seeks to 12345 ms.
        videoView.seekTo((int) (1000 * sentence.startTime));

        // Only one sentence at a time has the playing arrow; the old one is cleared before the new
        // one is set.
        if (currentIndex >= 0 && currentIndex < sentenceCount) {
            SentenceItem lastSentence = sentences.get(currentIndex);
            if (lastSentence != null && lastSentence.playing) {
                lastSentence.playing = false;
            }
        }
        currentIndex = position;
        sentence.playing = true;
        trackList.setSelectionFromTop(position, 0);        // 自动滚动列表
        sentenceAdapter.selectedIndex = currentIndex;
        sentenceAdapter.notifyDataSetInvalidated();

        File audioFile = null;
        // The user's recording replaces the original sound only outside read mode, when
        // originalSound is off and a non-empty recording exists.
        if (!readMode && !originalSound) {
            audioFile = new File(sentence.audioPath);
            if (!audioFile.exists() || !audioFile.isFile() || audioFile.length() <= 0) {
                audioFile = null;
            }
        }

        MediaPlayer player = videoView.mediaPlayer;
        // Mutes the video and plays the recording alongside it, so the picture continues with the
        // user's voice.
        if (audioFile != null) {        // 播放用户本地音频文件
            player.setVolume(0, 0);
            String audioPath = audioFile.getAbsolutePath();
            audioPlayer.reset();
            try {
                audioPlayer.setDataSource(audioPath);
                audioPlayer.prepare();
                audioPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                // If the recording can't be loaded, the video's own sound is restored.
                player.setVolume(1, 1);
            }
        } else {
            player.setVolume(1, 1);
        }
    }

    public final void stopRecording() {
        // Returns playState to 0 whether it was recording or playing back, and stops any playback
        // of a recording too, so it serves both cases.
        playState = 0;

        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        //録音机を停止
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            recorder = null;
        }
        // Stops a recording that is playing back as well, so no audio keeps running after this
        // call.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stop();
        }
        recordText.setText("点击录音");
        recordIcon.setImageLevel(1);
    }

    public class ReadToggleListener implements View.OnClickListener {

        @Override
        public void onClick(View target) {
            if (sentenceCount <= 0) {
                return;
            }

            // The tag holds the mode before the click, and flipping it gives the new mode.
            readMode = (Boolean) target.getTag();
            readMode = !readMode;
            if (readMode) {
                currentRecordTag = "";
                stopRecording();
                pronunLayout.setVisibility(View.VISIBLE);
                readButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
                        R.drawable.ic_bottom_record_recover), null, null);
                readButton.setText("关闭");
                // Read mode always pauses at each sentence boundary, whatever the saved preference
                // says.
                readContinue = false;

                if (currentIndex >= 0 && currentIndex < sentenceCount) {
                    SentenceItem sentence = sentences.get(currentIndex);
                    showSentenceScore(sentence);
                }
            } else {
                currentRecordTag = "";
                stopRecording();
                // Reloading preferences restores readContinue, which read mode had set to false.
                loadPreferences();
                pronunLayout.setVisibility(View.GONE);
                readButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
                        R.drawable.ic_bottom_record), null, null);
                readButton.setText("跟读");
            }

            readButton.setTag(readMode);
        }
    }

    public class RecordClickListener implements View.OnClickListener {
        public final songMain owner = songMain.this;


        @Override
        public void onClick(View target) {
            // A second tap while recording stops it early; the timer and recorder are dropped
            // here.
            if (playState == 1) {        // 录音状态中，停止录音
                if (recordTimer != null) {
                    recordTimer.cancel();
                    recordTimer = null;
                }
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;
                }
                return;
            }

            if (playState != 0) {        // 播放录音过程中禁止点击录音按钮
                return;
            }

            // recordDuration is under 100 only while no sentence has been shown in the panel,
            // since showSentenceScore sets at least 1000.
            if (recordDuration < 100) {        // 录音长度太短
                return;
            }
            // Recording starts only in PermissionCallback, once microphone permission has been
            // checked under request code 9.
            activity.askPermissions(9, new PermissionCallback(),
                    "android.permission.RECORD_AUDIO");

        }

        public class PermissionCallback implements BaseActivity.PermissionCallback {

            @Override
            public void onPermissionResult(int requestCode, int[] grantResults) {
                // Other request codes are ignored.
                if (requestCode == 9) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (sentenceCount > 0) {
                            if (currentIndex >= 0 && currentIndex < sentenceCount) {
                                SentenceItem sentence = sentences.get(currentIndex);
                                if (sentence != null) {
                                    // Moves to the recording state before anything else, so the
                                    // poller, seek bar and sentence taps stop acting.
                                    playState = 1;    // 录音状态

                                    videoView.pause();
                                    playButton.setImageResource(R.drawable.ic_bottom_play);
                                    playButton.setTag(1);
                                    // Clears any playback, timer or recorder left over, so only
                                    // one recording runs.
                                    if (audioPlayer != null && audioPlayer.isPlaying()) {
                                        audioPlayer.stop();
                                    }
                                    if (recordTimer != null) {
                                        recordTimer.cancel();
                                        recordTimer = null;
                                    }
                                    if (recorder != null) {
                                        try {
                                            recorder.stop();
                                        } catch (IllegalStateException e) {
                                            e.printStackTrace();
                                        }
                                        recorder = null;
                                    }
                                    recordText.setText("点击停止");
                                    recordIcon.setImageLevel(0);
                                    playRecordText.setText("正在录音");
                                    playRecordIcon.setImageLevel(0);
                                    hideShields();
                                    scoreText.setText("");
                                    // The bar now runs from 0 to recordDuration and the countdown
                                    // fills it in.
                                    updateProgress(recordDuration, 0);

                                    //去掉路径和扩展名作为标签名称
                                    String audioName = sentence.audioPath;
                                    // Strips the folder and extension from the sentence's path: a
                                    // path ending in /5_12.wav gives 5_12. If either mark is
                                    // missing, the whole path is used.
                                    int slashIndex = audioName.lastIndexOf("/");
                                    int dotIndex = audioName.lastIndexOf(".");
                                    if (slashIndex != -1 && dotIndex != -1) {
                                        audioName = audioName.substring(slashIndex + 1, dotIndex);
                                    }
                                    // The recorder writes to audioDir plus that bare name, and
                                    // RecordConvertTask gets both the target and the sentence.
                                    String audioFile = AudioConverter.appendPath(new StringBuilder(),
                                            audioDir, audioName);

                                    //录音開始
                                    recorder = AudioRecorder.InstanceHolder.INSTANCE;

                                    // A new tag for each recording lets a late score from an
                                    // earlier attempt be told apart and dropped.
                                    currentRecordTag = AppConfig.randomString(8);

                                    recorder.recordTo(audioFile, new RecordConvertTask(RecordClickListener.this, audioFile,
                                            sentence, audioName));

                                    recorder.setListener(null);

                                    // Ticks every 27 ms, the same period as the poller, and ends
                                    // after recordDuration milliseconds.
                                    recordTimer = new RecordCountdown(recordDuration, 27L);
                                    recordTimer.start();
                                    return;
                                }
                            }

                            Toast.makeText(activity, "请点击选择跟读的句子。",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, "没有录音权限，无法录音。",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    public class PlaybackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View target) {
            // Playback of a recording is not allowed while recording.
            if (playState == 1) {        // 录音过程中禁止点击播放
                return;
            }
            if (playState == 2) {
                return;
            }
            if (audioPlayer == null) {
                return;
            }

            if (sentenceCount <= 0) {
                return;
            }

            if (playState == 0) {            // 普通状态
                if (currentIndex < 0 || currentIndex >= sentenceCount) {
                    return;
                }
                SentenceItem result = sentences.get(currentIndex);
                File audioFile = new File(result.audioPath);
                if (!audioFile.exists()) {
                    return;
                }
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
                // stopRecording resets playState to 0, so playState must be set to 3 only after
                // it; reversing the order would lose the 3.
                stopRecording();

                playState = 3;
                audioPlayer.reset();
                try {
                    audioPlayer.setDataSource(result.audioPath);
                    audioPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The completion and error listeners on audioPlayer return playState to 0 when
                // playback ends.
                audioPlayer.start();
                playRecordText.setText("点击停止");
                playRecordIcon.setImageLevel(0);
            } else if (playState == 3) {        // 录音播放状态
                stopRecording();
                playRecordText.setText("播放录音");
                playRecordIcon.setImageLevel(1);
            }
        }
    }

    public final void playVideoFile(String videoName) {
        // Refreshes the duration and labels once the video has loaded, because the duration may
        // not be known yet at this point.
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                updateProgress(videoView.duration, 0);        // 初始化显示信息，除播放进度
            }
        });
        videoView.setVideoPath(videoName);
        videoView.requestFocus();
        videoView.start();
        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);
        updateProgress(videoView.duration, 0);


        // The poller is created only once, so repeated calls do not stack up runnables; it keeps
        // running until onDestroyView removes it.
        if (progressUpdater == null) {
            progressUpdater = new ProgressUpdater();
            handler.postDelayed(progressUpdater, 0);
        }
    }

    public class SeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Updates the time labels while the bar moves, under the same conditions that allow
            // dragging.
            if (videoView.mediaPlayer == null) {
                return;
            }
            if (playState != 0) {        // 录音过程中禁止拖动滑块
                return;
            }
            if (videoView.preparing) {        // 视频锁定时禁止拖动
                return;
            }
            updateProgress(videoView.duration, progress);        // 更新进度显示
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (videoView.mediaPlayer == null) {
                return;
            }
            if (playState != 0) {        // 录音过程中禁止拖动滑块
                return;
            }
            if (videoView.preparing) {        // 视频锁定时禁止拖动
                return;
            }
            // Marks the drag so the poller leaves the bar alone; onStopTrackingTouch seeks only if
            // this was set.
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A drag that began while the guards blocked it is ignored when it ends.
            if (!seeking) {
                return;
            }
            if (videoView.mediaPlayer == null) {
                return;
            }
            if (playState != 0) {        // 录音过程中禁止拖动滑块
                return;
            }
            if (videoView.preparing) {        // 视频锁定时禁止拖动
                return;
            }
            seeking = false;

            int position = seekBar.getProgress();

            // Without timed sentences, a plain seek is all that is needed.
            if (sentenceCount <= 0 || listMode == 1) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(position);
                return;
            }

            SentenceItem item = null;
            int index = -1;
            // Finds the first sentence that has not yet ended, where an end of 0 means the end of
            // the video; with ends of 4000 and 9000 ms, a drop at 5000 selects index 1.
            for (int i = 0; i < sentenceCount; i++) {    // 找到开始的序号
                SentenceItem sentence = sentences.get(i);
                int endTime = sentence.endTime < 0.001 ? videoView.duration :
                        (int) (1000 * sentence.endTime);
                if (position < endTime) {
                    index = i;
                    item = sentence;
                    break;
                }
            }

            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);

            videoView.seekTo(position);

            // The highlight changes only if the drop lands in a different sentence; autoFollow
            // makes the poller wait for the seek to land.
            if (item != null && index != currentIndex) {
                autoFollow = true;

                if (currentIndex >= 0 && currentIndex < sentenceCount) {
                    SentenceItem lastSentence = sentences.get(currentIndex);
                    if (lastSentence != null && lastSentence.playing) {
                        lastSentence.playing = false;
                    }
                }
                currentIndex = index;
                item.playing = true;
                trackList.setSelectionFromTop(currentIndex, 0);
                sentenceAdapter.selectedIndex = currentIndex;
                sentenceAdapter.notifyDataSetInvalidated();

                if (readMode) {
                    showSentenceScore(item);
                }
            }
        }
    }

    // 更新进度显示
    public final void updateProgress(int duration, int position) {

        // Formats a time as m:ss.mmm: 83456 ms gives 83 seconds, which is 1 minute and 23 seconds,
        // with 456 ms left over, so "1:23.456". The bar's maximum is reset on each call, so during
        // recording it is the recording length.
        startTimeText.setText("0:00.000");

        videoSeekBar.setMax(duration);    // 设置进度条总长度为视频总长度

        int endSec = duration / 1000;
        int endMin = endSec / 60;
        int endMSec = duration % 1000;
        endSec = endSec - 60 * endMin;
        String endTimeStr = String.format(Locale.CHINESE, "%d:%02d.%03d", endMin, endSec,
                endMSec);
        endTimeText.setText(endTimeStr);
        videoSeekBar.setProgress(position);

        int beginSec = position / 1000;
        int beginMin = beginSec / 60;
        int beginMsec = position % 1000;
        beginSec = beginSec - 60 * beginMin;
        String startTimeStr = String.format(Locale.CHINESE, "%d:%02d.%03d", beginMin, beginSec,
                beginMsec);
        progressText.setText(startTimeStr);
    }

    // 显示句子的跟读信息和得分
    public final void showSentenceScore(SentenceItem sentence) {
        // Loads one sentence into the read panel: its text, the recording length, the last score
        // and whether a recording exists.
        pronunText.setText(sentence.text);
        recordText.setText("点击录音");
        recordIcon.setImageLevel(1);
        double endTime = sentence.endTime;
        // 录音时长为句子时长加100毫秒，最少1秒
        recordDuration = (int) ((endTime < 0.001 ? videoView.duration - sentence.startTime * 1000.0
                : (endTime - sentence.startTime) * 1000.0) + 100.0);
        // Length of the sentence plus 100 ms: start 2.5 s and end 4.0 s give 1600. Start 1.0 s and
        // end 1.5 s give 600, which is raised to 1000. An end of 0 records up to the end of the
        // video.
        if (recordDuration < 1000) {
            recordDuration = 1000;
        }
        scoreProgress.setVisibility(View.INVISIBLE);
        // A flag of 0 marks a sentence that is not scored; script sentences keep the default 0.
        if (sentence.scoreFlag == 0) {
            hideShields();
            scoreText.setText("本句不打分。");
        } else if (sentence.stars >= 0) {
            String scoreStr = AudioConverter.join(String.format(Locale.CHINESE,
                    "得分：%s", sentence.score), " ").append(sentence.comment).toString();
            scoreText.setText(scoreStr);
            shieldLayout.setVisibility(View.VISIBLE);
            if (sentence.stars >= 1) {
                shieldIcon1.setImageResource(R.drawable.ic_shield_full);
            } else {
                shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (sentence.stars >= 2) {
                shieldIcon2.setImageResource(R.drawable.ic_shield_full);
            } else {
                shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (sentence.stars >= 3) {
                shieldIcon3.setImageResource(R.drawable.ic_shield_full);
            } else {
                shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (sentence.stars >= 4) {
                shieldIcon4.setImageResource(R.drawable.ic_shield_full);
            } else {
                shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (sentence.stars >= 5) {
                shieldIcon5.setImageResource(R.drawable.ic_shield_full);
            } else {
                shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
            }
        } else {
            hideShields();
            scoreText.setText("");
        }
        // Same check as elsewhere: only a non-empty file counts as a recording.
        File audioFile = new File(sentence.audioPath);
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            playRecordText.setText("播放录音");
            playRecordIcon.setImageLevel(1);
        } else {
            playRecordText.setText("无录音");
            playRecordIcon.setImageLevel(0);
        }
    }

    /**
     * One subtitle line. Times are in seconds, an end of 0 means it runs to the end of the video,
     * and stars of -1 mean not scored yet.
     */
    public static class SentenceItem {
        public int textMode = 0;
        public boolean playing = false;
        public int stars = -1;
        public String score = "";
        public String comment = "";
        public String audioPath = "";
        public int sentenceId = 0;
        public String text = "";
        public String translation = "";
        public String subtitle = "";
        public double startTime = 0.0;
        public double endTime = 0.0;
        public int scoreFlag = 0;

        public SentenceItem() {}
    }

    /**
     * List adapter over the same sentences list the fragment fills; selectedIndex marks the
     * highlighted row and getItem is not used.
     */
    public class SentenceAdapter extends BaseAdapter {

        public final ArrayList<SentenceItem> items;
        public int selectedIndex = -1;

        public SentenceAdapter(ArrayList<SentenceItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Returns null; callers read sentences straight from the list.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled through the holder, so every property below is set on both sides
            // of each condition to clear values left from an earlier row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_video, parent, false);
                holder = new ViewHolder();
                holder.scoreLayout = convertView.findViewById(R.id.llScore);
                holder.enText = convertView.findViewById(R.id.tven);
                holder.cnText = convertView.findViewById(R.id.tvcn);
                holder.shieldIcon1 = convertView.findViewById(R.id.ivShield1);
                holder.shieldIcon2 = convertView.findViewById(R.id.ivShield2);
                holder.shieldIcon3 = convertView.findViewById(R.id.ivShield3);
                holder.shieldIcon4 = convertView.findViewById(R.id.ivShield4);
                holder.shieldIcon5 = convertView.findViewById(R.id.ivShield5);
                holder.scoreLabel = convertView.findViewById(R.id.tvScore);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Only the selected row gets the highlight background; 0 removes it from reused rows.
            if (selectedIndex == position) {
                convertView.setBackgroundResource(R.drawable.shape_wordquestion);
            } else {
                convertView.setBackgroundResource(0);
            }

            SentenceItem sentence = items.get(position);
            // The text is shown as HTML, so markup in the subtitle is rendered.
            holder.enText.setText(Html.fromHtml(sentence.text));

            Drawable drawable;
            if (sentence.playing) {        // 播放中设置左侧箭头
                drawable = activity.getDrawable(R.drawable.ic_icon_indicator_d);    // 获得Drawable对象
            } else {
                drawable = activity.getDrawable(R.drawable.ic_icon_indicator);    // 获得Drawable对象
            }
            // The drawable has no size until setBounds is called, so the size is set before it is
            // attached.
            if (drawable != null) {
                drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp24));        // 必须设置图片大小，否则不显示
                holder.enText.setCompoundDrawables(drawable, null, null, null);        // 设置图片在左侧
                holder.enText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
            }

            holder.cnText.setText(Html.fromHtml(sentence.translation));
            // Mode 1 shows only the subtitle, 2 only the translation, and anything else shows
            // both.
            if (sentence.textMode == 1) {    // 只显示字幕
                holder.enText.setVisibility(View.VISIBLE);
                holder.cnText.setVisibility(View.GONE);
            } else {
                if (sentence.textMode == 2) {
                    holder.enText.setVisibility(View.GONE);
                } else {
                    holder.enText.setVisibility(View.VISIBLE);
                }
                holder.cnText.setVisibility(View.VISIBLE);
            }

            // The score row appears only for sentences that have been scored.
            if (sentence.stars >= 0) {    // 已经跟读
                if (sentence.stars >= 1) {
                    holder.shieldIcon1.setImageResource(R.drawable.ic_shield_full);
                } else {
                    holder.shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (sentence.stars >= 2) {
                    holder.shieldIcon2.setImageResource(R.drawable.ic_shield_full);
                } else {
                    holder.shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (sentence.stars >= 3) {
                    holder.shieldIcon3.setImageResource(R.drawable.ic_shield_full);
                } else {
                    holder.shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (sentence.stars >= 4) {
                    holder.shieldIcon4.setImageResource(R.drawable.ic_shield_full);
                } else {
                    holder.shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (sentence.stars >= 5) {
                    holder.shieldIcon5.setImageResource(R.drawable.ic_shield_full);
                } else {
                    holder.shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
                }
                String scoreStr = String.format(Locale.CHINESE, "得分：%s", sentence.score);
                holder.scoreLabel.setText(scoreStr);
                holder.scoreLayout.setVisibility(View.VISIBLE);
            } else {
                holder.scoreLayout.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        public class ViewHolder {

            public LinearLayout scoreLayout;
            public TextView enText;
            public TextView cnText;
            public ImageView shieldIcon1;
            public ImageView shieldIcon2;
            public ImageView shieldIcon3;
            public ImageView shieldIcon4;
            public ImageView shieldIcon5;
            public TextView scoreLabel;
        }
    }

    // 隐藏盾牌
    public final void hideShields() {
        // Shows five empty shields and keeps the row visible rather than hiding it.
        shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
        shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
        shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
        shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
        shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
        shieldLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Recording timer: on each tick it shows the elapsed time, and when time is up it stops the
     * recorder.
     */
    public class RecordCountdown extends CountDownTimer {

        public final int totalMs;

        /**
         * totalMs is kept so elapsed time can be worked out from the remaining time.
         */
        public RecordCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            totalMs = (int) millisInFuture;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks count only while recording, and none while the activity is closing.
            if (playState == 1) {    //录音状态中
                if (activity.isFinishing()) {
                    return;
                }
                if (recorder == null) {
                    cancel();
                    recordTimer = null;
                    return;
                }
                // Elapsed time is total minus remaining: 1600 total with 1000 left gives 600.
                int progress = (int) (totalMs - millisUntilFinished);
                if (progress > 0) {
                    updateProgress(recordDuration, progress);
                }
            } else {    //非录音状态中，释放录音机资源
                // Recording has ended by other means, so the timer stops itself and releases the
                // recorder.
                cancel();

                recordTimer = null;
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
            }
        }

        @Override
        public void onFinish() {
            // Nothing is touched while the activity is finishing.
            if (activity.isFinishing()) {
                return;
            }
            recordTimer = null;
            //録音机を停止
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }
    }

    /**
     * Main-thread poller, rescheduled every 27 ms, that moves the highlight with playback and
     * pauses for reading.
     */
    public class ProgressUpdater implements Runnable {

        public ProgressUpdater() {
        }

        @Override
        public void run() {
            // The poller keeps running every 27 ms, but while recording or playing a recording,
            // after a user pause, on a video error or completion, while preparing, or while the seek
            // bar is dragged, it only reschedules itself. Nothing reads the position or moves the
            // sentence highlight until all of these clear.
            if (playState != 0 || pausedByUser || videoView.error || videoView.completed ||
                    videoView.preparing || seeking) {
                handler.postDelayed(this, 27);
                return;
            }

            // From here on the video is playing normally, so its position is valid.
            int position = videoView.getCurrentPosition();

            if (sentenceCount > 0 && listMode != 1) {
                // After a jump, it looks for the first sentence that has not ended; once that
                // matches currentIndex the seek has landed and following begins.
                if (autoFollow) {
                    int index = -1;    // 播放结束点大于现在播放位置的第一句
                    for (int i = 0; i < sentenceCount; i++) {
                        SentenceItem sentence = sentences.get(i);
                        int endTime = sentence.endTime < 0.001 ? videoView.duration :
                                (int) (1000 * sentence.endTime);
                        if (position < endTime) {
                            index = i;
                            break;
                        }
                    }
                    // The jump has taken effect, so the next tick switches to following the
                    // playback forward.
                    if (currentIndex == index) {
                        autoFollow = false;
                        String message = AudioConverter.builderOf("Pos:", position, "Want:")
                                .append(currentIndex)
                                .append("#####NOW:")
                                .append(index)
                                .append("#######")
                                .toString();
                        Log.i("Video", message);
                    }
                } else {
                    // 开始时间不晚于现在播放位置的最后一句
                    SentenceItem next = null;
                    // Looks forward from the current sentence for the last one whose start has
                    // passed: with currentIndex 2, starts of 10000 and 14000 ms for sentences 3
                    // and 4, and position 12000, it picks 3.
                    int index = -1;
                    for (int i = currentIndex + 1; i < sentenceCount; i++) {
                        SentenceItem sentence = sentences.get(i);
                        if (position < sentence.startTime * 1000) {
                            break;
                        }
                        index = i;
                        next = sentence;
                    }
                    if (next != null && index != currentIndex) {
                        // Pauses at the boundary once and marks the pause so the poller idles;
                        // after the user resumes, waitingForRead is false and the next tick goes
                        // on through playSentence.
                        if (waitingForRead && !readContinue) {
                            waitingForRead = false;
                            pausedByUser = true;
                            playButton.setImageResource(R.drawable.ic_bottom_play);
                            playButton.setTag(1);
                            videoView.pause();
                        } else {
                            Log.i("Video", "POS:" + position + "GO:" + index + "###################");
                            // Going through playSentence moves the highlight, picks the audio
                            // source and re-arms autoFollow and waitingForRead.
                            playSentence(index);
                        }
                    }
                }
            }

            // The time display is refreshed on each active tick, for script-only lists as well.
            updateProgress(videoView.duration, position);        // 更新当前进度
            handler.postDelayed(this, 27);
        }
    }
}
