/*
 * Runs one lesson video with a list of timed sentences beside it, and lets the learner record a
 * chosen sentence, play the recording back and see a score of up to five shields. onViewCreated
 * wires the views and either requests the video list (method 106) or calls loadCurrentVideo.
 * loadCurrentVideo requests the sentence track (method 81) and plays the local file or starts a
 * download. onResponseData fills the shared sentences list that SentenceAdapter draws. Once
 * playVideo has started it, a PlaybackTicker on the main-thread handler runs every 27 ms: it
 * follows the playback position, moves the selected sentence and updates the seek bar.
 * recordState, selectedIndex, seekPending, pausedByUser and the play button's tag are the shared
 * state that every listener checks before it acts.
 */
package com.brineria.xgntbkt.columns.video;

import app.support.util.helper.misc.AppConfig;
import app.audio.recording.AudioRecorder;
import app.audio.recording.AudioScoreCallback;
import app.audio.recording.TaskExecutors;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import app.audio.recording.HttpRequestTask;
import app.video.playback.controls.BusyTouchBlocker;
import app.video.playback.controls.RecordTask;
import app.video.playback.controls.RewindClickListener;
import app.video.playback.controls.SettingsButtonListener;
import app.video.playback.controls.VideoDownloadCallback;
import app.video.playback.controls.VideoNextSeekClickListener;
import app.common.text.AudioConverter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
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

import com.brineria.xgntbkt.MainActivity;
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

@SuppressWarnings("FieldCanBeLocal")

public class videoMain extends TaskExecutors {

    public static final int firstIndex = 0;

    /**
     * Kept so that SentenceAdapter.getView can inflate its rows with the same inflater.
     */
    public LayoutInflater inflater;

    public LinearLayout pronunLayout;
    public Button pronunButton;
    public TextView pronunText;
    public ProgressBar progressBar;
    public ListView trackList;
    /**
     * Five icons that show a score from 0 to 5: icon n gets the full drawable when the score is at
     * least n.
     */
    public ImageView shield1, shield2, shield3, shield4, shield5;
    public LinearLayout shieldLayout;
    public ImageView recordIcon, playRecordIcon;
    public TextView recordText, playRecordText;
    public TextView scoreText;
    public ProgressBar scoreProgress;
    public SeekBar videoSeekBar;
    public TextView startTimeText, endTimeText;
    public TextView progressText;
    public ImageButton playButton;
    public ImageView recordPlayIcon;
    public TextView fullScreenButton;

    /**
     * Held in a field so the video completion listener can call onClick on it directly to replay.
     */
    public PlayToggleListener playToggleListener;

    public CustomVideoView videoView;
    /**
     * Plays the learner's recording, either on request from PlayRecordListener or over the muted
     * video in playSentence.
     */
    public MediaPlayer audioPlayer;
    public Handler handler;
    public SentenceAdapter sentenceAdapter;
    public RecordCountdown recordCountdown;
    public AudioRecorder recorder;

    /**
     * Null until playVideo schedules it. Once scheduled, it reposts itself until onDestroyView
     * removes it.
     */
    public PlaybackTicker playbackTicker;

    /**
     * Folder for the sentence recordings; onDestroyView hands it to MathTools.deleteDir3.
     */
    public String audioDir;
    public String videoDir;
    /**
     * The same list object is passed to SentenceAdapter, so rows appear only after a notify call
     * on the adapter.
     */
    public ArrayList<SentenceItem> sentences;

    /**
     * True while the read-along panel is open. ReadToggleListener flips it, and pronunButton's tag
     * mirrors it.
     */
    public boolean recordMode;
    /**
     * Copied into SentenceItem.type for timed rows: 1 shows only the plain text, 2 only the html
     * text, anything else both.
     */
    public int showTextMode;
    /**
     * 1 replays the video from the start when it completes, 2 moves to the next video in
     * activity.videoItems, and other values stay stopped.
     */
    public int onCompleteMode;
    /**
     * When true, the video's own sound is always used and recordings are never played over it.
     */
    public boolean originalSound;
    /**
     * When false, the ticker pauses the video at the first sentence boundary after a jump instead
     * of moving on. Record mode forces it to false.
     */
    public boolean readContinue;

    /**
     * -1 means no sentence is selected. Every use checks it against 0 and sentenceCount before
     * indexing sentences.
     */
    public int selectedIndex;
    /**
     * Cached size of sentences, set after each load in onResponseData.
     */
    public int sentenceCount;
    public int listMode; /* 0 = timed track list, 1 = script lines without timing */

    /**
     * Set when the ticker itself pauses at a sentence boundary. While it is set the ticker does
     * nothing, until the play button resumes.
     */
    public boolean pausedByUser;
    /**
     * Set by playSentence and consumed by the ticker at the next sentence boundary to decide
     * whether to pause there.
     */
    public boolean pendingTrackJump;
    /**
     * True from the full-screen click until onActivityResult. It blocks a second launch and keeps
     * the ticker idle.
     */
    public boolean launchingFilm;
    /**
     * True while the user drags the seek bar, so the ticker does not move the bar under the
     * finger.
     */
    public boolean seekingTouch;
    /**
     * Set after a seek to a sentence. The ticker does not advance the selection until the position
     * falls inside the selected sentence again.
     */
    public boolean seekPending;

    /**
     * Position in milliseconds to seek back to on resume. It starts at -1, so the first onResume
     * after creation does nothing.
     */
    public int pauseResumePosition;

    /**
     * 0 idle, 1 recording, 3 playing a recording. PlayRecordListener also refuses 2. Non-zero
     * values block sentence jumps, seeking and the ticker.
     */
    public int recordState;
    /**
     * Recording length in milliseconds, computed by showSentence. It stays 0 until then, which
     * makes RecordClickListener refuse to record.
     */
    public int recordDuration;

    /**
     * Id of the latest recording. ScoreCallback drops results whose id differs, and clearing it to
     * "" discards results still pending.
     */
    public String pendingRequestId;

    @Override
    public void onResume() {
        super.onResume();
        // Restores the position saved by onPause or onActivityResult. Positions of 0 or below are
        // ignored.
        if (pauseResumePosition > 0) {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(pauseResumePosition);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this removal the ticker would keep reposting itself every 27 ms after the view
        // is gone.
        if (handler != null && playbackTicker != null) {
            handler.removeCallbacks(playbackTicker);
            playbackTicker = null;
        }
        // The recording player is stopped only if it is playing, then released and nulled, so
        // later listeners see audioPlayer as null.
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.release();
            audioPlayer = null;
        }
        if (recordCountdown != null) {
            recordCountdown.cancel();
            recordCountdown = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        // Runs last, after the players and the recorder have let go of any files in audioDir.
        MathTools.deleteDir3(audioDir);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // TAG and layoutId are fields of the base class, set here before the layout is inflated.
        TAG = "VideoMain";
        layoutId = R.layout.fragment_videomain;
        return inflater.inflate(R.layout.fragment_videomain, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        trackList = rootView.findViewById(R.id.lvTracklist);
        shieldLayout = rootView.findViewById(R.id.llShield);
        pronunLayout = rootView.findViewById(R.id.llPronun);
        pronunButton = rootView.findViewById(R.id.btPronun);
        pronunText = rootView.findViewById(R.id.tvPronunText);
        LinearLayout recordLayout = rootView.findViewById(R.id.llRecord);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        recordText = rootView.findViewById(R.id.tvRecord);
        LinearLayout playrecordLayout = rootView.findViewById(R.id.llPlayrecord);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        playRecordText = rootView.findViewById(R.id.tvPlayrecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        shield1 = rootView.findViewById(R.id.ivShield1);
        shield2 = rootView.findViewById(R.id.ivShield2);
        shield3 = rootView.findViewById(R.id.ivShield3);
        shield4 = rootView.findViewById(R.id.ivShield4);
        shield5 = rootView.findViewById(R.id.ivShield5);
        scoreProgress = rootView.findViewById(R.id.pbGetscore);
        playButton = rootView.findViewById(R.id.ibtPalyAudio);
        progressText = rootView.findViewById(R.id.tvProgress);
        endTimeText = rootView.findViewById(R.id.tvEnd);
        videoSeekBar = rootView.findViewById(R.id.sbVideo);
        startTimeText = rootView.findViewById(R.id.tvStart);
        recordPlayIcon = rootView.findViewById(R.id.ivAudio);
        ImageButton previousButton = rootView.findViewById(R.id.ibtPrevious);
        ImageButton nextButton = rootView.findViewById(R.id.ibtNext);
        videoView = rootView.findViewById(R.id.vvVideo);
        fullScreenButton = rootView.findViewById(R.id.tvFullScreen);
        Button settingButton = rootView.findViewById(R.id.btSettings);

        // Both folders are made per selected group under MainApp.filesDir/book, one for recordings
        // and one for cached videos.
        audioDir = AudioConverter.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.settings.selectedGroupId, "/audiotemp/");
        File f = new File(audioDir);
        if (!f.exists()) {
            // If a folder cannot be created, setup stops here, and the view stays without players,
            // listeners or data.
            if (!f.mkdirs()) return;
        }

        videoDir = AudioConverter.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.settings.selectedGroupId, "/video/");
        f = new File(videoDir);
        if (!f.exists()) {
            if (!f.mkdirs()) return;
        }

        // Reset the playback state for this view instance. Navigating to this destination again
        // builds a fresh instance with its own state.
        selectedIndex = -1;
        pauseResumePosition = -1;
        seekPending = false;
        seekingTouch = false;
        pendingTrackJump = false;
        pausedByUser = false;
        audioPlayer = new MediaPlayer();
        // The read toggle reads this tag as the current recordMode, so it must be a Boolean before
        // the first click.
        pronunButton.setTag(false);
        sentences = new ArrayList<>();
        sentenceCount = 0;
        // Play button tag: -1 not started or finished, 0 playing (pause icon), 1 paused (play
        // icon).
        playButton.setTag(-1);

        // When a recording finishes playing, the recording and playback controls go back to their
        // idle labels, and recordState returns to 0 so other actions work again.
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                recordState = 0;
                playRecordText.setText("播放录音");
                playRecordIcon.setImageLevel(1);
                recordText.setText("点击录音");
                recordIcon.setImageLevel(1);
            }
        });
        // A playback error shows the no-recording label and level 0 on the playback icon.
        audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int arg1, int arg2) {
                recordState = 0;
                playRecordText.setText("无录音");
                playRecordIcon.setImageLevel(0);
                recordText.setText("点击录音");
                recordIcon.setImageLevel(1);
                return false;
            }
        });

        pronunLayout.setVisibility(View.GONE);
        scoreProgress.setVisibility(View.INVISIBLE);

        settingButton.setOnClickListener(new SettingsButtonListener(this, settingButton));

        // Must run before any sentence is played, because playSentence and the ticker read
        // originalSound and readContinue.
        loadPreferences();

        pronunButton.setOnClickListener(new ReadToggleListener());
        recordLayout.setOnClickListener(new RecordClickListener());
        playrecordLayout.setOnClickListener(new PlayRecordListener());
        trackList.setOnItemClickListener(new TrackItemClickListener());

        playToggleListener = new PlayToggleListener();
        playButton.setOnClickListener(playToggleListener);
        videoSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
        videoSeekBar.setOnTouchListener(new BusyTouchBlocker(this));

        previousButton.setOnClickListener(new RewindClickListener(this));
        nextButton.setOnClickListener(new VideoNextSeekClickListener(this));

        ProgressBar loading = rootView.findViewById(R.id.pbLoading);
        progressBar = rootView.findViewById(R.id.pbProgress);
        videoView.setLoadingBar(loading, 0);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        // The video takes 45% of the screen width as its height. onResponseData raises this to 67%
        // when there are no sentences.
        params.height = (int) (MainApp.screenWidth * 0.45);
        videoView.setLayoutParams(params);
        // The custom view keeps its own copy of the size it was given.
        videoView.videoWidth = params.width;
        videoView.videoHeight = params.height;
        // The audio icon shares the same LayoutParams object, so it covers exactly the video area
        // when it is shown.
        recordPlayIcon.setLayoutParams(params);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Setting completed makes the ticker skip its work, and the bar is drawn full at
                // duration/duration.
                videoView.completed = true;
                updateProgress(videoView.duration, videoView.duration);

                // Only the selected flag is cleared. selectedIndex keeps its value, so the next
                // jump still clears from it.
                if (sentenceCount > 0 && (selectedIndex >= 0) && (selectedIndex < sentenceCount)) {
                    SentenceItem item = sentences.get(selectedIndex);
                    if (item != null) {
                        if (item.selected) {
                            item.selected = false;
                            sentenceAdapter.notifyDataSetInvalidated();
                        }
                    }
                }

                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(-1);

                // Mode 1 relies on the tag being -1 here, so PlayToggleListener restarts from the
                // first sentence or from 0.
                if (onCompleteMode == 1) {
                    playToggleListener.onClick(playButton);
                } else if (onCompleteMode == 2) {
                    int playPosition;
                    playPosition = activity.videoIndex + 1;
                    // Wraps at the end of the list. With 3 videos and videoIndex 2, playPosition
                    // becomes 3, and 3+1 > 3 resets it to 0. With a single video it replays the
                    // same one.
                    if (playPosition+1 > activity.videoItems.size()) playPosition = 0;
                    HashMap<String, Object> item = activity.videoItems.get(playPosition);
                    activity.playClickSound();
                    activity.videoIndex = playPosition;
                    activity.lastTitle = (String) item.get("VideoName");
                    // Navigating to this same destination builds a fresh view for the new
                    // videoIndex.
                    activity.navController.navigate(R.id.id_videomain, null, null);
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // A video that fails to play is deleted from the cache, so the next load downloads
                // it again instead of reusing the bad file.
                File file = new File(videoView.videoPath);
                if (file.isFile() && file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
                mp.reset();
                return false;
            }
        });

        // Bound to the main looper because the ticker touches views on every run.
        handler = new Handler(Looper.getMainLooper());
        sentenceAdapter = new SentenceAdapter(sentences);
        trackList.setAdapter(sentenceAdapter);

        // A negative videoIndex means no video list is loaded. The list is requested first and
        // answered in onRequestResult with method 106.
        if (activity.videoIndex < 0) {
            // Any old list is emptied and replaced before the request, so method 106 always fills
            // a fresh list.
            if (activity.videoItems != null) {
                activity.videoItems.clear();
                activity.videoItems.trimToSize();
                activity.videoItems = null;
            }
            activity.videoItems = new ArrayList<>();
            HashMap<String, String> map = new HashMap<>();
            map.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
            map.put("unitid", String.valueOf(activity.pendingIndex));
            map.put("videoonly", "1");
            map.put("mediatype", "-1");
            // Asks for the videos of the current group and the unit in activity.pendingIndex,
            // limited to video entries.
            HttpRequestTask hrt = new HttpRequestTask("https://api.example/v3/Lesson/videolist", 106, map, activity);
            hrt.executeOnExecutor(TaskExecutors.taskExecutor, new String[0]);
        } else {
            loadCurrentVideo();
        }
    }

    @Override
    public void onResponseData(int method, String status, JSONArray j, String info, byte[] bin) {
        // Method 81 carries the sentence track of the current video, one JSON array per sentence.
        if (method == 81) {
            if (j != null) {
                for (int ix = 0; ix < j.length(); ix++) {
                    // Row layout: index, start and end in seconds, plain text, copy text, html
                    // text, score flag. Missing entries fall back to 0 or "".
                    JSONArray jj = j.optJSONArray(ix);
                    int index = jj.optInt(0, 0);
                    double star = jj.optDouble(1, 0);
                    double stop = jj.optDouble(2, 0);
                    String txt = jj.optString(3, "");
                    String cpy = jj.optString(4, "");
                    String htm = jj.optString(5, "");
                    int sta = jj.optInt(6, 0);
                    SentenceItem item = new SentenceItem();
                    item.index = index;
                    item.text = txt;
                    item.copyText = cpy;
                    item.htmlText = htm;
                    item.startTime = star;
                    item.endTime = stop;
                    item.scoreFlag = sta;
                    item.type = showTextMode;
                    // The recording file is named from audioDir, the selected lesson id and the
                    // sentence index. Two rows with the same index therefore share one file.
                    item.filePath = AudioConverter.buildPath(new StringBuilder().append(audioDir)
                            .append(MainApp.settings.selectedLessonId).append("_"), item.index, ".wav");
                    sentences.add(item);
                }
            }

            // Rows are appended to the existing list, so sentenceCount covers everything loaded
            // into this view.
            sentenceCount = sentences.size();

            if (sentenceCount > 0) {
                sentenceAdapter.notifyDataSetChanged();
                pronunButton.setVisibility(View.VISIBLE);
                listMode = 0;
            } else {
                // With no timed rows, the video's Script text is used instead. Entries loaded by
                // method 106 have no Script key, so for them text is null and this fallback adds
                // nothing.
                HashMap<String, Object> item = activity.videoItems.get(activity.videoIndex);
                String text = (String) item.get("Script");
                int id = (int) item.get("VideoID");
                if ((text != null) && (text.length() > 3)) {
                    // Each CRLF-separated line becomes one untimed row of type 1. For example,
                    // "Hi\r\nBye" gives two rows, both with startTime and endTime 0.
                    String[] ts = text.split("\r\n");
                    for (int ix = 0; ix < ts.length; ix++) {
                        SentenceItem item2 = new SentenceItem();
                        item2.index = 0;
                        item2.text = ts[ix];
                        item2.copyText = ts[ix];
                        item2.type = 1;
                        // All script rows have index 0, so their file names differ by the video id
                        // and the line number ix.
                        item2.filePath = AudioConverter.buildPath(new StringBuilder().append(audioDir).append(MainApp.settings.selectedLessonId).append("_")
                                .append(id).append("_"), ix, ".wav");
                        sentences.add(item2);
                    }
                    sentenceCount = sentences.size();
                }
                if (sentenceCount > 0) {
                    sentenceAdapter.notifyDataSetChanged();
                    pronunButton.setVisibility(View.VISIBLE);
                    listMode = 1;
                } else {
                    // With nothing to read, the read button is hidden and the video grows from
                    // 0.45 to 0.67 of the screen width.
                    pronunButton.setVisibility(View.GONE);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                    params.height = (int) (MainApp.screenWidth * 0.67);
                    videoView.setLayoutParams(params);
                    videoView.videoWidth = params.width;
                    videoView.videoHeight = params.height;
                }
            }
        } else if (method == 106) {
            // Stale or empty answers are ignored without navigating, so the screen stays as it is.
            if (activity.videoItems == null) return;
            if (j == null) return;
            activity.videoItems.clear();
            activity.videoItems.trimToSize();
            // Only the first row is used, and it becomes entry 0 with its id, name, file name and
            // URL.
            if (j.length() > 0) {
                JSONArray jj = j.optJSONArray(0);
                int id = jj.optInt(0, 0);
                String t = jj.optString(1, "");
                String n = jj.optString(2, "");
                String u = jj.optString(3, "");
                HashMap<String, Object> item = new HashMap<>();
                item.put("VideoID", id);
                item.put("VideoName", t);
                item.put("FileName", n);
                item.put("FileURL", u);
                activity.videoItems.add(item);
                activity.gameIndex = activity.pendingIndex;
                activity.videoIndex = 0;
                activity.lastTitle = t;
                loadCurrentVideo();
            } else {
                // An empty list sends the user back to the unit screen.
                activity.navController.navigate(R.id.id_videounit, null, null);
            }
        }
    }

    public final void loadCurrentVideo() {
        // Both bad cases, a missing list or an out-of-range videoIndex, go back to the unit screen
        // before anything is requested.
        if (activity.videoItems == null) {
            activity.navController.navigate(R.id.id_videounit, null, null);
            return;
        }

        // Any videoIndex outside the loaded list returns to the unit list instead of indexing
        // out of range.
        if ((activity.videoIndex < 0) || (activity.videoIndex >= activity.videoItems.size())) {
            activity.navController.navigate(R.id.id_videounit, null, null);
            return;
        }

        HashMap<String, Object> item = activity.videoItems.get(activity.videoIndex);
        int videoID = (int) item.get("VideoID");
        HashMap<String, String> map = new HashMap<>();
        map.put("videoid", String.valueOf(videoID));
        // The sentence track is requested first and arrives later in onResponseData as method 81,
        // while the video loads below.
        HttpRequestTask hrt = new HttpRequestTask("https://api.example/v3/Lesson/videotrack", 81, map, activity);
        hrt.executeOnExecutor(TaskExecutors.taskExecutor, new String[0]);
        SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // This records the title of the video being studied, under a key ending in
        // activity.selectedIndex.
        editor.putString(AudioConverter.newBuilder("ItemStudied").append(activity.selectedIndex).toString()
                , AudioConverter.newBuilder("您学习了视频 ").append(activity.lastTitle).toString());
        editor.apply();

        String videoPath;
        String fileName = (String) item.get("FileName");
        // A file name of 2 characters or fewer loads nothing. Otherwise the cached copy plays at
        // once, or, when the URL is longer than 2 characters, a download to the same path starts
        // with the progress bar shown.
        if ((fileName != null) && (fileName.length() > 2)) {
            videoPath = AudioConverter.appendPath(new StringBuilder(), videoDir, fileName);
            if (AudioConverter.fileExists(videoPath)) {
                playVideo(videoPath);
            } else {
                String fileURL = (String) item.get("FileURL");
                if ((fileURL != null) && (fileURL.length() > 2)) {
                    progressBar.setVisibility(View.VISIBLE);
                    // VideoDownloadCallback receives this fragment and the target path for the
                    // finished download.
                    FileDownloadTask task = new FileDownloadTask(new VideoDownloadCallback(this, videoPath));
                    task.executeOnExecutor(TaskExecutors.taskExecutor, fileURL, videoPath);
                }
            }
        }

        // Entries loaded from the video list request carry no media type.
        Object mediaType = item.get("MediaType");
        if (mediaType == null || (int) mediaType == 0) {
            recordPlayIcon.setVisibility(View.GONE);
        } else {
            recordPlayIcon.setVisibility(View.VISIBLE);
            recordPlayIcon.bringToFront();
        }

        final String title = (String) item.get("VideoName");
        // Reset on each load so the full-screen button works for the newly loaded video.
        launchingFilm = false;
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (launchingFilm) return;
                // Nothing is launched before the video view has a path.
                if (TextUtils.isEmpty(videoView.videoPath)) return;
                launchingFilm = true;
                Intent intent = new Intent(activity, FilmPlayOnActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("url", videoView.videoPath);
                // The time extra is added only when the current position is above 0.
                if (videoView.getCurrentPosition() > 0) {
                    intent.putExtra("time", videoView.getCurrentPosition());
                }
                // Request code 11. onActivityResult does not check it and only reads the result
                // extra.
                startActivityForResult(intent, 11);
            }
        });
    }

    public final void showSentence(SentenceItem item) {
        pronunText.setText(item.text);
        recordText.setText("点击录音");
        recordIcon.setImageLevel(1);
        // An endTime below 0.001 means the sentence runs to the end of the video. Duration 60000
        // and start 55.2 give 60000-55200+100 = 4900 ms. Otherwise start 2.5 and end 4.0 give
        // 1500+100 = 1600 ms.
        if (item.endTime < 0.001) {
            recordDuration = (int) (((videoView.duration - item.startTime * 1000) + 100));
        } else {
            recordDuration = (int) (((item.endTime - item.startTime) * 1000) + 100);
        }
        // A floor of one second. Start 3.0 and end 3.5 give 600, which is raised to 1000.
        if (recordDuration < 1000) recordDuration = 1000;
        scoreProgress.setVisibility(View.INVISIBLE);
        // Score flag 0 shows empty shields and a not-scored note. A stored score of 0 or more is
        // redrawn. A scored sentence without a result yet shows empty shields and no text.
        if (item.scoreFlag == 0) {
            resetShields();
            scoreText.setText("本句不打分。");
        } else if (item.score >= 0) {
            // The score text is the note, a space, then the comment, for example "得分：85 Good".
            String str = String.format(Locale.CHINESE, "得分：%s", item.scoreNote);
            str = AudioConverter.join(str, " ").append(item.comment).toString();
            scoreText.setText(str);
            shieldLayout.setVisibility(View.VISIBLE);
            if (item.score >= 1) shield1.setImageResource(R.drawable.ic_shield_full);
            else shield1.setImageResource(R.drawable.ic_shield_full_u);
            if (item.score >= 2) shield2.setImageResource(R.drawable.ic_shield_full);
            else shield2.setImageResource(R.drawable.ic_shield_full_u);
            if (item.score >= 3) shield3.setImageResource(R.drawable.ic_shield_full);
            else shield3.setImageResource(R.drawable.ic_shield_full_u);
            if (item.score >= 4) shield4.setImageResource(R.drawable.ic_shield_full);
            else shield4.setImageResource(R.drawable.ic_shield_full_u);
            if (item.score >= 5) shield5.setImageResource(R.drawable.ic_shield_full);
            else shield5.setImageResource(R.drawable.ic_shield_full_u);
        } else {
            resetShields();
            scoreText.setText("");
        }
        // A recording counts only as a non-empty regular file, which decides the label and level
        // of the playback control.
        File f = new File(item.filePath);
        if (f.exists() && f.isFile() && (f.length() > 0)) {
            playRecordText.setText("播放录音");
            playRecordIcon.setImageLevel(1);
        } else {
            playRecordText.setText("无录音");
            playRecordIcon.setImageLevel(0);
        }
    }

    public final void resetShields() {
        shield1.setImageResource(R.drawable.ic_shield_full_u);
        shield2.setImageResource(R.drawable.ic_shield_full_u);
        shield3.setImageResource(R.drawable.ic_shield_full_u);
        shield4.setImageResource(R.drawable.ic_shield_full_u);
        shield5.setImageResource(R.drawable.ic_shield_full_u);
        shieldLayout.setVisibility(View.VISIBLE);
    }

    public final void playSentence(int position) {
        // Jumps are refused while recording or playing a recording, while the video prepares, or
        // when no sentences are loaded.
        if (videoView.mediaPlayer == null) return;
        if (recordState != 0) return;
        if (videoView.preparing) return;
        if (sentenceCount <= 0) return;
        if (position < 0) return;
        // An index past the end does not seek. It only redraws the list.
        if (position >= sentenceCount) {
            sentenceAdapter.notifyDataSetInvalidated();
            return;
        }
        SentenceItem item = sentences.get(position);
        if (item == null) return;
        // The ticker checks pendingTrackJump at the next boundary, and clearing pausedByUser lets
        // the ticker run again.
        pendingTrackJump = true;
        pausedByUser = false;
        // In record mode a jump drops any pending score result, stops recorder and playback, and
        // shows the new sentence in the panel.
        if (recordMode) {
            pendingRequestId = "";
            stopPlayback();
            showSentence(item);
        }
        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);
        // The ticker holds the selection until playback reaches this sentence. Its start time in
        // seconds becomes milliseconds, so 12.34 becomes 12340.
        seekPending = true;
        int position2 = (int) (item.startTime * 1000);
        videoView.seekTo(position2);
        // The old row loses its selected flag before the new one gains it, so at most one row
        // shows the selected indicator.
        if (selectedIndex >= 0 && selectedIndex < sentenceCount) {
            SentenceItem item2 = sentences.get(selectedIndex);
            if (item2 != null) {
                if (item2.selected) {
                    item2.selected = false;
                }
            }
        }
        selectedIndex = position;
        item.selected = true;
        // Scrolls the chosen row to the top. selectedPosition drives the row background, and
        // selected drives the row icon.
        trackList.setSelectionFromTop(position, 0);
        sentenceAdapter.selectedPosition = selectedIndex;
        sentenceAdapter.notifyDataSetInvalidated();
        File f = null;
        // Outside record mode, with originalSound off, an existing non-empty recording of this
        // sentence replaces the video's sound.
        if (!recordMode && !originalSound) {
            f = new File(item.filePath);
            if (!f.exists() || !f.isFile() || (f.length() <= 0)) {
                f = null;
            }
        }
        MediaPlayer mediaPlayer;
        mediaPlayer = videoView.mediaPlayer;
        if (f != null) {
            // The video is muted while the recording plays alongside it. prepare is synchronous,
            // and on an IOException the video sound comes back.
            mediaPlayer.setVolume(0, 0);
            String ps = f.getAbsolutePath();
            audioPlayer.reset();
            try {
                audioPlayer.setDataSource(ps);
                audioPlayer.prepare();
                audioPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.setVolume(1, 1);
            }
        } else {
            mediaPlayer.setVolume(1, 1);
        }
    }

    public final void updateProgress(int duration, int progress) {
        // Times are shown as m:ss.mmm. For example, 125678 ms gives ms=125, mi=2, and so
        // "2:05.678". The same value sets the seek bar's max.
        startTimeText.setText("0:00.000");
        videoSeekBar.setMax(duration);
        int ms = duration / 1000;
        int mi = ms / 60;
        String des = String.format(Locale.CHINESE, "%d:%02d.%03d", mi, ms - mi * 60, duration % 1000);
        endTimeText.setText(des);

        videoSeekBar.setProgress(progress);
        ms = progress / 1000;
        mi = ms / 60;
        String dur = String.format(Locale.CHINESE, "%d:%02d.%03d", mi, ms - mi * 60, progress % 1000);
        progressText.setText(dur);
    }

    /**
     * Refreshes the time labels once the player reports prepared, using videoView.duration.
     */
    public final void playVideo(String videoPath) {
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                updateProgress(videoView.duration, 0);
            }
        });
        videoView.setVideoPath(videoPath);
        videoView.requestFocus();
        videoView.start();

        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);
        updateProgress(videoView.duration, 0);

        // The ticker is scheduled only if none exists, with no delay. After that it reposts itself
        // every 27 ms.
        if (playbackTicker == null) {
            playbackTicker = new PlaybackTicker();
            handler.postDelayed(playbackTicker, 0);
        }
    }

    /**
     * Defaults: text mode 0 (both texts), completion mode 0 (stay stopped), video sound used and
     * continuous reading on.
     */
    public final void loadPreferences() {
        SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE);
        showTextMode = sharedPreferences.getInt("VideoShowTextMode", 0);
        onCompleteMode = sharedPreferences.getInt("OnCompleteMode", 0);
        originalSound = sharedPreferences.getBoolean("VideoOriginalSound", false);
        readContinue = sharedPreferences.getBoolean("VideoReadTextContinue", true);
    }

    /**
     * Used before every mode change or recording playback. It resets recordState to 0, so any
     * caller that sets a new state must do so afterwards.
     */
    public final void stopPlayback() {
        recordState = 0;
        if (recordCountdown != null) {
            recordCountdown.cancel();
            recordCountdown = null;
        }
        if (recorder != null) {
            try {
                // stop can throw IllegalStateException if the recorder is not recording. That is
                // caught, and the reference is dropped either way.
                recorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            recorder = null;
        }
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
        }
        recordText.setText("点击录音");
        recordIcon.setImageLevel(1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared first, so the full-screen button works again even when no result came back.
        launchingFilm = false;
        int resume = 0;
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                resume = bundle.getInt("result", 0);
            }
        }
        // The returned position is used only away from both ends. With duration 60000, values from
        // 101 to 59899 apply, and 0 or 50 are ignored.
        if ((resume > 100) && (resume < (videoView.duration - 100))) {
            pauseResumePosition = resume;
            // Without timed sentences, the video only seeks, with no selection to update.
            if (sentenceCount <= 0 || (listMode == 1)) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(resume);
                return;
            }
            SentenceItem itemNew = null;
            int position = -1;
            // Picks the first sentence that ends after the position. With ends at 3000 and 6000,
            // resume 4500 selects index 1. Rows with no end count as ending at the video duration.
            for (int ix = 0; ix < sentenceCount; ix++) {
                SentenceItem item = sentences.get(ix);
                int stopPosition;
                if (item.endTime < 0.001) {
                    stopPosition = videoView.duration;
                } else {
                    stopPosition = (int) (item.endTime * 1000);
                }
                if (resume < stopPosition) {
                    position = ix;
                    itemNew = item;
                    break;
                }
            }
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(resume);
            if (itemNew != null) {
                // The selection changes only if it moved, and seekPending makes the ticker wait
                // until playback is inside the new sentence.
                if (position != selectedIndex) {
                    seekPending = true;
                    if (selectedIndex >= 0 && selectedIndex < sentenceCount) {
                        SentenceItem itemOld = sentences.get(selectedIndex);
                        if (itemOld != null) {
                            if (itemOld.selected) itemOld.selected = false;
                        }
                    }
                    selectedIndex = position;
                    itemNew.selected = true;
                    trackList.setSelectionFromTop(position, 0);
                    sentenceAdapter.selectedPosition = selectedIndex;
                    sentenceAdapter.notifyDataSetInvalidated();
                    if (recordMode) showSentence(itemNew);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the position for onResume and shows the paused state with tag 1.
        pauseResumePosition = videoView.getCurrentPosition();
        playButton.setImageResource(R.drawable.ic_bottom_play);
        playButton.setTag(1);
        videoView.pause();
    }

    /**
     * Opens or closes the read-along panel. It does nothing when no sentences are loaded.
     */
    public class ReadToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (sentenceCount <= 0) return;
            // The tag holds the current mode, so the negated value is the new mode, stored back
            // into the tag at the end.
            recordMode = (boolean) v.getTag();
            recordMode = !recordMode;
            if (recordMode) {
                pendingRequestId = "";
                stopPlayback();
                pronunLayout.setVisibility(View.VISIBLE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_record_recover), null, null);
                pronunButton.setText("关闭");
                // Record mode pauses at each sentence boundary. Leaving it reloads the
                // preferences, which restores the saved readContinue.
                readContinue = false;

                if (selectedIndex >= 0 && (selectedIndex < sentenceCount)) {
                    SentenceItem item = sentences.get(selectedIndex);
                    showSentence(item);
                }
            } else {
                pendingRequestId = "";
                stopPlayback();
                loadPreferences();
                pronunLayout.setVisibility(View.GONE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_record), null, null);
                pronunButton.setText("跟读");
            }
            pronunButton.setTag(recordMode);
        }
    }

    /**
     * One click handler for start and stop: in state 1 it ends the recording early, in state 0 it
     * asks for the microphone permission, and any other state ignores the click.
     */
    public class RecordClickListener implements View.OnClickListener {
        public final videoMain main = videoMain.this;

        @Override
        public void onClick(View v) {
            if (recordState == 1) {
                if (recordCountdown != null) {
                    recordCountdown.cancel();
                    recordCountdown = null;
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
            if (recordState != 0) return;
            // recordDuration is still 0 until showSentence has run, so a sentence must have been
            // shown first.
            if (recordDuration < 100) return;
            // Request code 9 is checked again in the callback before anything is recorded.
            activity.askPermissions(9, new RecordPermissionCallback(), Manifest.permission.RECORD_AUDIO);
        }

        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
            @Override
            public void onPermissionResult(int requestCode, int[] grantResults) {
                if (requestCode == 9) {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        // A selected sentence is required, and without one the learner is asked to
                        // pick one.
                        if (sentenceCount <= 0) return;
                        if ((selectedIndex >= 0) && (selectedIndex < sentenceCount)) {
                            SentenceItem item = sentences.get(selectedIndex);
                            if (item != null) {
                                recordState = 1;
                                // Before recording, video and recording playback are stopped, and
                                // any earlier countdown or recorder is ended so only one of each
                                // is active.
                                videoView.pause();
                                playButton.setImageResource(R.drawable.ic_bottom_play);
                                playButton.setTag(1);
                                if (audioPlayer != null) {
                                    if (audioPlayer.isPlaying()) {
                                        audioPlayer.stop();
                                    }
                                }
                                if (recordCountdown != null) {
                                    recordCountdown.cancel();
                                    recordCountdown = null;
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
                                resetShields();
                                scoreText.setText("");
                                // The seek bar becomes a recording timer with recordDuration as
                                // its max, and RecordCountdown advances it.
                                updateProgress(recordDuration, 0);
                                String name = item.filePath;
                                // The base name runs between the last slash and the last dot, so
                                // ".../5_3.wav" gives "5_3". Without both, the whole path is kept.
                                int index1 = name.lastIndexOf("/");
                                int index2 = name.lastIndexOf(".");
                                if (index1 != -1 && index2 != -1) {
                                    name = name.substring(index1 + 1, index2);
                                }
                                String path = AudioConverter.appendPath(new StringBuilder(), audioDir, name);
                                // The shared AudioRecorder.InstanceHolder.INSTANCE is used. Any earlier
                                // stop was done above before preparing it again.
                                recorder = AudioRecorder.InstanceHolder.INSTANCE;
                                // A new 8-character id marks this recording, and ScoreCallback
                                // accepts only results carrying it.
                                pendingRequestId = AppConfig.randomString(8);
                                recorder.recordTo(path, new RecordTask(RecordClickListener.this, path, item, name));
                                recorder.setListener(null);
                                // Ticks every 27 ms for recordDuration ms, the same rate as the
                                // playback ticker.
                                recordCountdown = new RecordCountdown(recordDuration, 27);
                                recordCountdown.start();
                                return;
                            }
                        }
                        Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * A click in state 0 plays the selected sentence's recording, and a click in state 3 stops it.
     * Recording (1) and state 2 ignore clicks.
     */
    public class PlayRecordListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (recordState == 1) return;
            if (recordState == 2) return;
            if (audioPlayer == null) return;
            if (sentenceCount <= 0) return;
            if (recordState == 0) {
                if ((selectedIndex < 0) || (selectedIndex >= sentenceCount)) return;
                SentenceItem item = sentences.get(selectedIndex);
                File f = new File(item.filePath);
                // Only existence is checked here, while showSentence also requires a non-empty
                // file.
                if (!f.exists()) return;
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
                stopPlayback();
                // Set after stopPlayback, which resets recordState to 0. The reverse order would
                // lose the playing state.
                recordState = 3;
                audioPlayer.reset();
                try {
                    audioPlayer.setDataSource(item.filePath);
                    audioPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    recordState = 0;
                    return;
                }
                audioPlayer.start();
                playRecordText.setText("点击停止");
                playRecordIcon.setImageLevel(0);
            } else if ((recordState == 3)) {
                // stopPlayback stops the player and restores the recording labels, and the
                // playback labels are restored here.
                stopPlayback();
                playRecordText.setText("播放录音");
                playRecordIcon.setImageLevel(1);
            }
        }
    }

    /**
     * Applies a scoring result to the selected sentence and ends the recording cycle.
     */
    public class ScoreCallback implements AudioScoreCallback.ScoreResultListener {

        public final String requestId;

        public ScoreCallback(String requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onResult(int success, String note, int score, String comment) {
            if ((selectedIndex < 0) || (selectedIndex >= sentenceCount))
                return;
            // Results of an earlier recording, or of one discarded by a jump or a mode change,
            // carry a different id and are dropped.
            if (!requestId.equals(pendingRequestId))
                return;
            SentenceItem selectedItem = sentences.get(selectedIndex);
            // success 0 stores the score, note and comment on the item and fills the shields. Any
            // other value hides the shield row.
            if (success == 0) {
                selectedItem.score = score;
                selectedItem.scoreNote = note;
                selectedItem.comment = comment;
                String str = String.format(Locale.CHINESE, "得分：%s", note);
                str = AudioConverter.joinAll(str, " ", comment);
                scoreText.setText(str);
                scoreProgress.setVisibility(View.INVISIBLE);

                if (score >= 1) shield1.setImageResource(R.drawable.ic_shield_full);
                else shield1.setImageResource(R.drawable.ic_shield_full_u);
                if (score >= 2) shield2.setImageResource(R.drawable.ic_shield_full);
                else shield2.setImageResource(R.drawable.ic_shield_full_u);
                if (score >= 3) shield3.setImageResource(R.drawable.ic_shield_full);
                else shield3.setImageResource(R.drawable.ic_shield_full_u);
                if (score >= 4) shield4.setImageResource(R.drawable.ic_shield_full);
                else shield4.setImageResource(R.drawable.ic_shield_full_u);
                if (score >= 5) shield5.setImageResource(R.drawable.ic_shield_full);
                else shield5.setImageResource(R.drawable.ic_shield_full_u);
                shieldLayout.setVisibility(View.VISIBLE);
            } else {
                shieldLayout.setVisibility(View.INVISIBLE);
            }
            recordText.setText("点击录音");
            recordIcon.setImageLevel(1);
            File f = new File(selectedItem.filePath);
            if (f.exists() && f.isFile() && (f.length() > 0)) {
                playRecordText.setText("播放录音");
                playRecordIcon.setImageLevel(1);
            } else {
                playRecordText.setText("无录音");
                playRecordIcon.setImageLevel(0);
            }
            // The cycle ends here, with recordState back to 0, which releases the guards on jumps,
            // seeking and the ticker.
            recordState = 0;

            // Redraws the list so the scored row shows its shields and note.
            sentenceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Drags update the time labels live but seek only on release, where the new position also
     * picks the sentence.
     */
    public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            // No updates while there is no player, a recording is active or the video is
            // preparing.
            if (videoView.mediaPlayer == null) return;
            if (recordState != 0) return;
            if (videoView.preparing) return;
            updateProgress(videoView.duration, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (videoView.mediaPlayer == null) return;
            if (recordState != 0) return;
            if (videoView.preparing) return;
            // While seekingTouch is set, the ticker leaves the bar alone.
            seekingTouch = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A drag that started while blocked never set seekingTouch, so its release is ignored.
            if (!seekingTouch) return;
            if (videoView.mediaPlayer == null) return;
            if (recordState != 0) return;
            if (videoView.preparing) return;
            seekingTouch = false;
            int position = seekBar.getProgress();
            // Untimed lists only seek, with the same mapping as in onActivityResult below.
            if (sentenceCount <= 0 || (listMode == 1)) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(position);
                return;
            }

            SentenceItem itemNew = null;
            int positionNew = -1;
            // Finds the first sentence ending after the drop point. Rows with no end count as
            // ending at the video duration.
            for (int ix = 0; ix < sentenceCount; ix++) {
                SentenceItem item = sentences.get(ix);
                int stopPosition;
                if (item.endTime < 0.001) {
                    stopPosition = videoView.duration;
                } else {
                    stopPosition = (int) (item.endTime * 1000);
                }
                if (position < stopPosition) {
                    positionNew = ix;
                    itemNew = item;
                    break;
                }
            }
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(position);
            if (itemNew != null) {
                // seekPending holds the ticker until playback reaches the new sentence, and record
                // mode also refreshes the read-along panel.
                if (positionNew != selectedIndex) {
                    seekPending = true;
                    if (selectedIndex >= 0 && (selectedIndex < sentenceCount)) {
                        SentenceItem item = sentences.get(selectedIndex);
                        if (item != null) {
                            if (item.selected) {
                                item.selected = false;
                            }
                        }
                    }
                    selectedIndex = positionNew;
                    itemNew.selected = true;
                    trackList.setSelectionFromTop(positionNew, 0);
                    sentenceAdapter.selectedPosition = selectedIndex;
                    sentenceAdapter.notifyDataSetInvalidated();
                    if (recordMode) {
                        showSentence(itemNew);
                    }
                }
            }
        }
    }

    /**
     * Runs every 27 ms on the main thread. Its work happens only when idle (recordState 0) and not
     * paused by the boundary rule, and it still reposts itself in every case.
     */
    public class PlaybackTicker implements Runnable {
        @Override
        public void run() {
            if ((recordState == 0) && !pausedByUser) {
                // Buffering, a finished video, preparing, a drag or a full-screen launch skip this
                // tick entirely, including the progress update.
                if (videoView.buffering || videoView.completed || videoView.preparing
                        || seekingTouch || launchingFilm) {
                } else {
                    int position = videoView.getCurrentPosition();

                    // Untimed script lists only get the progress update, with no sentence
                    // tracking.
                    if (sentenceCount > 0 && (listMode != 1)) {
                        SentenceItem newNext = null;
                        int currentIndex = -1;
                        if (seekPending) {
                            // After a seek, wait until playback has reached the selected sentence
                            for (int ix = 0; ix < sentenceCount; ix++) {
                                SentenceItem item = sentences.get(ix);
                                int stopPosition;
                                if (item.endTime < 0.001) {
                                    stopPosition = videoView.duration;
                                } else {
                                    stopPosition = (int) (item.endTime * 1000);
                                }
                                if (position < stopPosition) {
                                    currentIndex = ix;
                                    newNext = item;
                                    break;
                                }
                            }
                            // The seek is done only once playback is inside the selected sentence.
                            // Until then, no automatic jump happens.
                            if (selectedIndex == currentIndex) {
                                seekPending = false;
                                Log.i("Video", AudioConverter.builderOf("Pos:", position, "Want:").append(selectedIndex)
                                        .append("#####NOW:").append(currentIndex).append("#######").toString());
                            }
                        } else {
                            // Find the last following sentence whose start has been passed
                            double startPosition;
                            for (int ix = selectedIndex+1; ix < sentenceCount; ix++) {
                                SentenceItem item = sentences.get(ix);
                                startPosition = item.startTime * 1000;
                                if (position < startPosition) break;
                                newNext = item;
                                currentIndex = ix;
                            }
                            // With selectedIndex 2 and sentences 3 and 4 starting at 10000 and
                            // 12000 ms, position 12500 gives currentIndex 4. Skipped sentences are
                            // passed over.
                            if (newNext != null) {
                                if (currentIndex != selectedIndex) {
                                    // After a jump with continuous reading off, playback pauses at
                                    // the boundary and pausedByUser keeps it there until the play
                                    // button resumes.
                                    if (pendingTrackJump && !readContinue) {
                                        pendingTrackJump = false;
                                        pausedByUser = true;
                                        playButton.setImageResource(R.drawable.ic_bottom_play);
                                        playButton.setTag(1);
                                        videoView.pause();

                                    } else {
                                        Log.i("Video", "POS:" + position + "GO:" + currentIndex + "###################");
                                        // playSentence seeks to the new sentence's start and sets
                                        // seekPending, so the next ticks wait there.
                                        playSentence(currentIndex);
                                    }
                                }
                            }
                        }
                    }
                    // Runs on every active tick, timed or not, keeping the bar and labels in step
                    // with playback.
                    updateProgress(videoView.duration, position);
                }
            }
            // This reposting is what keeps the loop alive, and only onDestroyView removes it.
            handler.postDelayed(this, 27);
        }
    }

    public class PlayToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag drives a three-state switch: -1 starts from the beginning, 0 pauses and 1
            // resumes.
            int tag = (int) v.getTag();
            if (tag == -1) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                if (sentenceCount > 0 && (listMode != 1)) {
                    // With timed sentences, starting goes through playSentence(0), so the first
                    // sentence is selected and its recording may play over the video.
                    playSentence(0);
                } else {
                    videoView.seekTo(0);
                }
            } else if (tag == 0) {
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
            } else if (tag == 1) {
                // Clearing pausedByUser lets the ticker resume tracking after a boundary pause.
                pausedByUser = false;
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.start();
            }
        }
    }

    public class TrackItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap on a row jumps to that sentence with the same guards as any other jump.
            playSentence(position);
        }
    }

    /**
     * Timer for one recording. It drives the seek bar as elapsed time and stops the recorder when
     * the time is up.
     */
    public class RecordCountdown extends CountDownTimer {

        public final int totalMillis;

        public RecordCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // The total is kept so each tick can turn the remaining time into elapsed time.
            totalMillis = (int) millisInFuture;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (recordState == 1) {
                if (activity.isFinishing()) return;
                if (recorder == null) {
                    cancel();
                    recordCountdown = null;
                    return;
                }
                // For example, a total of 1600 with 1200 remaining shows 400 ms. A zero value is
                // not drawn.
                int result = (int) (totalMillis - millisUntilFinished);
                if (result > 0)
                    updateProgress(recordDuration, result);
            } else {
                // If the state has left recording, the timer cancels itself and releases the
                // recorder.
                cancel();
                recordCountdown = null;
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
            }
        }

        @Override
        public void onFinish() {
            // While the activity is finishing, nothing is touched. Otherwise the recorder is
            // stopped at the full recordDuration.
            if (activity.isFinishing()) return;
            recordCountdown = null;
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
     * One row of the list: text and timing from the server or the script, plus the local recording
     * path and the last score.
     */
    public static class SentenceItem {
        public int type = 0;
        public boolean selected = false;
        /**
         * -1 means no score yet, which hides the score row and blanks the panel text.
         */
        public int score = -1;
        public String scoreNote = "";
        public String comment = "";
        /**
         * Path of this sentence's recording under audioDir. It is set when the row is created.
         */
        public String filePath = "";

        public int index = 0;
        public String text = "";
        public String htmlText = "";
        public String copyText = "";
        /**
         * Times are in seconds and are converted to milliseconds by multiplying by 1000. An
         * endTime below 0.001 means the sentence runs to the end of the video.
         */
        public double startTime = 0;
        public double endTime = 0;
        public int scoreFlag = 0; /* 0 = sentence is not scored */
    }

    /**
     * Draws the rows from the fragment's shared sentences list, with the highlight, indicator,
     * text mode and score row.
     */
    public class SentenceAdapter extends BaseAdapter {

        public final ArrayList<SentenceItem> items;
        /**
         * Row whose background is highlighted, kept equal to selectedIndex by each jump.
         */
        public int selectedPosition;

        public SentenceAdapter(ArrayList<SentenceItem> items) {
            this.selectedPosition = -1;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are never read through the adapter; the fragment indexes sentences directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SentenceViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_video, parent, false);
                holder = new SentenceViewHolder();
                holder.scoreLayout = convertView.findViewById(R.id.llScore);
                holder.titleText = convertView.findViewById(R.id.tven);
                holder.countText = convertView.findViewById(R.id.tvcn);
                holder.shield1 = convertView.findViewById(R.id.ivShield1);
                holder.shield2 = convertView.findViewById(R.id.ivShield2);
                holder.shield3 = convertView.findViewById(R.id.ivShield3);
                holder.shield4 = convertView.findViewById(R.id.ivShield4);
                holder.shield5 = convertView.findViewById(R.id.ivShield5);
                holder.scoreText = convertView.findViewById(R.id.tvScore);
                convertView.setTag(holder);
            } else {
                holder = (SentenceViewHolder) convertView.getTag();
            }
            // The background is set in both branches because recycled rows keep whatever was set
            // before.
            if (selectedPosition == position) {
                convertView.setBackgroundResource(R.drawable.shape_wordquestion);
            } else {
                convertView.setBackgroundResource(0);
            }
            SentenceItem item = items.get(position);
            holder.titleText.setText(Html.fromHtml(item.text));
            Drawable drawable;
            // The selected flag picks the indicator icon, sized 24dp square with 2dp padding.
            if (item.selected) {
                drawable = activity.getDrawable(R.drawable.ic_icon_indicator_d);
            } else {
                drawable = activity.getDrawable(R.drawable.ic_icon_indicator);
            }
            if (drawable != null) {
                drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                holder.titleText.setCompoundDrawables(drawable, null, null, null);
                holder.titleText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
            }
            holder.countText.setText(Html.fromHtml(item.htmlText));
            // Type 1 shows only the plain text, type 2 only the html text, and any other type
            // both.
            if (item.type == 1) {
                holder.titleText.setVisibility(View.VISIBLE);
                holder.countText.setVisibility(View.GONE);
            } else if (item.type == 2) {
                holder.titleText.setVisibility(View.GONE);
                holder.countText.setVisibility(View.VISIBLE);
            } else {
                holder.titleText.setVisibility(View.VISIBLE);
                holder.countText.setVisibility(View.VISIBLE);
            }
            if (item.score >= 0) {
                if (item.score >= 1) holder.shield1.setImageResource(R.drawable.ic_shield_full);
                else holder.shield1.setImageResource(R.drawable.ic_shield_full_u);
                if (item.score >= 2) holder.shield2.setImageResource(R.drawable.ic_shield_full);
                else holder.shield2.setImageResource(R.drawable.ic_shield_full_u);
                if (item.score >= 3) holder.shield3.setImageResource(R.drawable.ic_shield_full);
                else holder.shield3.setImageResource(R.drawable.ic_shield_full_u);
                if (item.score >= 4) holder.shield4.setImageResource(R.drawable.ic_shield_full);
                else holder.shield4.setImageResource(R.drawable.ic_shield_full_u);
                if (item.score >= 5) holder.shield5.setImageResource(R.drawable.ic_shield_full);
                else holder.shield5.setImageResource(R.drawable.ic_shield_full_u);
                String str = String.format(Locale.CHINESE, "得分：%s", item.scoreNote);
                holder.scoreText.setText(str);
                holder.scoreLayout.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the row's height, so rows do not jump when a score arrives.
                holder.scoreLayout.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        public class SentenceViewHolder {
            public TextView titleText;
            public TextView countText;
            public LinearLayout scoreLayout;
            public ImageView shield1;
            public ImageView shield2;
            public ImageView shield3;
            public ImageView shield4;
            public ImageView shield5;
            public TextView scoreText;

        }
    }
}
