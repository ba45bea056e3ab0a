/*
 * Builds a list of timed lines from the current pattern and plays the pattern video line by line.
 * The learner can record, score and play back each line. The parts share recordState,
 * selectedIndex and speedCallback: playLine, playRecording and the record button all check
 * recordState first, so a line cannot start while a recording is made, converted or played back.
 * LineTicker polls the video every 50 ms to stop at line ends, RecordCountdown limits a
 * recording's length, and SpeedDialog applies a score only while its request id is current.
 * onDestroyView sets destroyed, which the timer, ticker, download, permission, score and video-end
 * callbacks check.
 */
package com.brineria.xgntbkt.columns.pattern;

import app.audio.recording.AudioRecorder;
import app.audio.recording.AudioScoreCallback;
import app.audio.recording.TaskExecutors;
import app.support.util.helper.misc.AppConfig;
import app.ui.common.listener.pattern.RecordCallback;
import app.ui.common.listener.pattern.RecordParams;
import app.ui.common.listener.pattern.VideoSettingsDialog;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.BaseActivity;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Follow-reading of the current pattern's video (patternMain's "继续"). The lines come from the
 * pattern row: mediaen (RecordParams.extra) holds one line per CRLF as "startSec##endSec##text",
 * mediazh (RecordParams.title) the Chinese lines in the same order. A tapped line plays its part of
 * the video; the record button records it (RecordCallback converts, scores and plays it back).
 * Settings (VideoSettingsDialog): shown text, original sound or own recording, continuous reading,
 * and what happens when the video ends.
 */
public class patternFollow extends TaskExecutors {

    public UnitInfo unitInfo;
    public RecordParams patternItem;
    public String cacheDir;
    public ArrayList<RecordConfig> lines;
    public LineAdapter lineAdapter;
    /**
     * Stays -1 until a line is chosen. While it is -1, playback does nothing and the record button
     * asks the learner to pick a sentence.
     */
    public int selectedIndex = -1;

    public VideoView videoView;
    /** The VideoView's own player (from onPrepared), for muting the original sound. */
    public MediaPlayer videoPlayer;
    /** Plays the user's recordings. */
    public MediaPlayer mediaPlayer;
    public Handler handler;
    /**
     * Created once, by the first playVideo, and reposts itself every 50 ms until the view is
     * destroyed.
     */
    public LineTicker ticker;
    /** Set when a line is started; the ticker pauses the video at its end. */
    public boolean lineStarted;

    public ImageView recordIcon, playIcon;
    public TextView recordText, statusText, resultText;
    public View resultView;
    public ProgressBar progressBar;
    /**
     * Length in ms of the current recording window; it is also the progress bar maximum.
     */
    public int maxProgress;
    /** 0 idle, 1 recording, 2 converting, 3 playing the recording. */
    public int recordState;
    public AudioRecorder recorder;
    public RecordCountdown recordTimer;
    /** Id of the recording whose score is awaited; SpeedDialog drops results of any other. */
    public String speedCallback = "";

    public int showTextMode; // 0:显示中英文  1:显示英文  2:显示中文
    public int completeMode; // 0:停止播放  1:重新播放
    public boolean originalSound, continueReading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "PatternFollow";
        layoutId = R.layout.fragment_patternfollow;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The pattern to follow is the one at StudyingIndex of the unit patternMain chose;
        // nextButton advances this index.
        unitInfo = activity.unitInfos.get(activity.patternUnitIndex);
        patternItem = unitInfo.m_patternlist.get(unitInfo.StudyingIndex);
        cacheDir = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/pattern/";
        File dir = new File(cacheDir);
        // If the cache folder can't be made, the method stops here, leaving no lines, listeners or
        // video set up.
        if (!dir.exists() && !dir.mkdirs()) return;

        // Stored display and playback choices. The defaults are both languages, stop at the end,
        // original sound on and no continuous reading.
        SharedPreferences cfg = activity.getApplicationContext().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE);
        showTextMode = cfg.getInt("PatternShowTextMode", 0);
        completeMode = cfg.getInt("PatternCompleteMode", 0);
        originalSound = cfg.getBoolean("PatternOriginalSound", true);
        continueReading = cfg.getBoolean("PatternReadTextContinue", false);

        TextView title = rootView.findViewById(R.id.tvShowen);
        videoView = rootView.findViewById(R.id.vvVideo);
        ListView lineList = rootView.findViewById(R.id.lvTracklist);
        progressBar = rootView.findViewById(R.id.pbProgress);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        recordText = rootView.findViewById(R.id.tvRecord);
        playIcon = rootView.findViewById(R.id.ivPlayrecord);
        statusText = rootView.findViewById(R.id.tvPlayrecord);
        resultView = rootView.findViewById(R.id.llScore);
        resultText = rootView.findViewById(R.id.tvScore);
        Button settingsButton = rootView.findViewById(R.id.btSettings);
        Button nextButton = rootView.findViewById(R.id.btNxt);

        title.setText(patternItem.filePath);
        lines = new ArrayList<>();
        // English and Chinese lines pair by their raw position in the CRLF-split text, blank ones
        // included.
        String[] en = patternItem.extra.split("\r\n");
        String[] zh = patternItem.title.split("\r\n");
        for (int i = 0; i < en.length; i++) {
            // Blank English lines are skipped. So line.index counts kept lines only, while cnText
            // still uses the raw position i.
            if (en[i].trim().isEmpty()) continue;
            // A limit of 3 keeps any later ## inside the text, so "1.5##3.2##Hi##there" gives
            // start 1.5, end 3.2 and text "Hi##there". A line without two ## is all text with both
            // times 0, which LineTicker treats as open-ended.
            String[] parts = en[i].split("##", 3);
            RecordConfig line = new RecordConfig();
            line.index = lines.size();
            if (parts.length == 3) {
                line.startTime = parseSeconds(parts[0]);
                line.endTime = parseSeconds(parts[1]);
                line.text = parts[2];
            } else {
                line.text = en[i];
            }
            line.cnText = i < zh.length ? zh[i] : "";
            // HTML markup is stripped to get the scoring text. A line that is empty once stripped
            // is marked as unscored.
            line.cacheDir = Html.fromHtml(line.text).toString().trim();
            line.durationText = line.cacheDir.isEmpty() ? 0 : 1;
            // Each line gets one recording file, named by lesson, the pattern's bitDepth value and
            // the line index. Playback looks for this name plus .wav.
            line.filePath = cacheDir + MainApp.settings.selectedLessonId + "_" + patternItem.bitDepth + "_" + line.index;
            lines.add(line);
        }
        lineAdapter = new LineAdapter();
        lineList.setAdapter(lineAdapter);
        lineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                playLine(position);
            }
        });

        recordState = 0;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                recordState = 0;
                statusText.setText("播放录音");
                playIcon.setImageLevel(1);
            }
        });
        statusText.setText("无录音");
        playIcon.setImageLevel(0);
        recordText.setText("点击录音");
        recordIcon.setImageLevel(1);
        resultView.setVisibility(View.INVISIBLE);
        resetProgress(1, 0);

        rootView.findViewById(R.id.llRecord).setOnClickListener(new RecordOwner());
        rootView.findViewById(R.id.llPlayrecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playRecording();
            }
        });
        settingsButton.setOnClickListener(new SettingsClickListener());
        // On the last pattern the button leads back to the pattern list instead of advancing.
        nextButton.setText(unitInfo.StudyingIndex == unitInfo.m_patternlist.size() - 1 ? "返回列表" : "下一个");
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                if (unitInfo.StudyingIndex >= unitInfo.m_patternlist.size() - 1) {
                    activity.navController.navigate(R.id.id_patternlist, null, null);
                } else {
                    unitInfo.StudyingIndex++;
                    activity.navController.navigate(R.id.id_patternmain, null, null);
                }
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Kept so playLine can mute the video while the learner's own recording plays.
                videoPlayer = mp;
                if (lines.isEmpty()) videoView.start();
                else playLine(0);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 1: play again from the first line; 0: stop.
                if (completeMode == 1 && !destroyed) playLine(0);
            }
        });
        // A main-looper handler, so LineTicker's checks run on the UI thread alongside the view
        // calls they make.
        handler = new Handler(Looper.getMainLooper());

        // The video patternMain prefetched, else downloaded now.
        final String videoPath = MainApp.filesDir + "/videocache/" + MainApp.settings.selectedGroupId + "_" + patternItem.outputPath;
        File videoFile = new File(videoPath);
        // A non-empty file counts as already cached; a zero-length one is downloaded again.
        if (videoFile.isFile() && videoFile.length() > 0) {
            playVideo(videoPath);
        } else if (videoFile.getParentFile().isDirectory() || videoFile.getParentFile().mkdirs()) {
            // Downloads from the pattern's cacheDir source into videoPath on the shared task
            // executor.
            new FileDownloadTask(new FileDownloadTask.OnPostExecuteListener() {
                @Override
                public void onPostResult(String result) {
                    // Plays only when the task reports the expected path and the page is still
                    // alive.
                    if (!destroyed && videoPath.equals(result)) playVideo(videoPath);
                }

                @Override
                public void onPostProgress(Integer... progress) {
                }
            }).executeOnExecutor(TaskExecutors.taskExecutor, patternItem.cacheDir, videoPath);
        }
    }

    /**
     * Reads seconds as a decimal: " 2.5 " gives 2.5, and text that doesn't parse gives 0 instead
     * of throwing.
     */
    public static double parseSeconds(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public final void playVideo(String path) {
        videoView.setVideoPath(path);
        // The ticker is posted only once, even if playVideo is called again.
        if (ticker == null) {
            ticker = new LineTicker();
            handler.post(ticker);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set first, so timer ticks, scores, permission results and downloads that arrive after
        // teardown return early.
        destroyed = true;
        if (handler != null && ticker != null) handler.removeCallbacks(ticker);
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recorder != null) {
            recorder.cancel();
            recorder = null;
        }
        // The recording player is stopped if needed, released and set to null.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (videoView != null) videoView.stopPlayback();
    }

    /** Progress of the recording: progress of max. */
    public final void resetProgress(int max, int progress) {
        progressBar.setMax(max);
        progressBar.setProgress(progress);
    }

    /** Selects a line and plays its part of the video; refused while recording or playing back. */
    public final void playLine(int position) {
        // Ignored while recordState is not 0, so tapping a line cannot disturb a recording, its
        // conversion or its playback. Out-of-range positions are ignored too.
        if (recordState != 0 || position < 0 || position >= lines.size()) return;
        RecordConfig line = lines.get(position);
        selectLine(position);
        lineStarted = true;
        File own = new File(line.filePath + ".wav");
        // The learner's recording replaces the original sound only when original sound is off and
        // a non-empty .wav exists for this line.
        boolean playOwn = !originalSound && own.isFile() && own.length() > 0;
        // Volume 0 mutes the video while the recording plays in its place, and 1 restores it.
        // Before onPrepared there is no player to set.
        if (videoPlayer != null) videoPlayer.setVolume(playOwn ? 0 : 1, playOwn ? 0 : 1);
        // Converts seconds to ms: a start of 2.5 seeks to 2500.
        videoView.seekTo((int) (line.startTime * 1000));
        videoView.start();
        // The recording starts from its beginning alongside the video. A failed load is only
        // logged, and the video still plays, muted.
        if (playOwn) {
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(own.getAbsolutePath());
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final void selectLine(int position) {
        // Another line detaches any score still awaited for the previous one.
        if (position != selectedIndex) speedCallback = "";
        selectedIndex = position;
        RecordConfig line = lines.get(position);
        File own = new File(line.filePath + ".wav");
        // The playback button is enabled only when this line has a non-empty recording.
        if (own.isFile() && own.length() > 0) {
            statusText.setText("播放录音");
            playIcon.setImageLevel(1);
        } else {
            statusText.setText("无录音");
            playIcon.setImageLevel(0);
        }
        showResult(line);
        // Redraws the list so the highlight moves to the new line.
        lineAdapter.notifyDataSetChanged();
    }

    public final void showResult(RecordConfig line) {
        resultView.setVisibility(View.VISIBLE);
        // An unscored line says so. A line with a score shows note, stars and comment, and a line
        // not yet scored shows nothing.
        if (line.durationText == 0) {
            resultText.setText("本句不打分。");
        } else if (line.score >= 0) {
            // The stars are a five-character window over five filled then five empty. Score 3
            // takes characters 2 to 6, three filled and two empty; scores above 5 show five
            // filled.
            resultText.setText(String.format(Locale.CHINESE, "得分：%s  %s  %s", line.scoreNote,
                    "★★★★★☆☆☆☆☆".substring(5 - Math.min(5, line.score), 10 - Math.min(5, line.score)), line.comment));
        } else {
            resultText.setText("");
        }
    }

    public final void playRecording() {
        // There is nothing to play while recording or converting. A tap during playback (state 3)
        // stops it and returns to idle.
        if (recordState == 1 || recordState == 2) return;
        if (recordState == 3) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            recordState = 0;
            statusText.setText("播放录音");
            playIcon.setImageLevel(1);
            return;
        }
        if (selectedIndex < 0) return;
        File own = new File(lines.get(selectedIndex).filePath + ".wav");
        // Without a non-empty recording for the selected line, the tap does nothing.
        if (!own.isFile() || own.length() <= 0) return;
        // The video is paused so only the recording is heard.
        videoView.pause();
        recordState = 3;
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(own.getAbsolutePath());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            // A recording that can't be loaded leaves the state idle and the labels unchanged.
            recordState = 0;
            return;
        }
        statusText.setText("点击停止");
        playIcon.setImageLevel(0);
    }

    /** One line of the pattern video. */
    public static class RecordConfig {
        public int index;
        public double startTime, endTime; // seconds; endTime 0 = to the end of the video
        public String text = "", cnText = "";
        /** The line as plain text: the reference sentence for scoring. */
        public String cacheDir = "";
        /** Score flag: 0 = the line is not scored. */
        public int durationText;
        /** The recording, without ".wav". */
        public String filePath = "";
        /**
         * Stays -1 until a score arrives, and LineAdapter and showResult show no score for it
         * until then.
         */
        public int score = -1;
        public String scoreNote = "", comment = "";
    }

    /** Record button: records the selected line; a second tap ends the recording early. */
    public class RecordOwner implements View.OnClickListener {
        public final patternFollow follow = patternFollow.this;

        @Override
        public void onClick(View v) {
            // A second tap during recording stops it early. The timer is cancelled first, so its
            // onFinish doesn't stop the recorder again; recordState is not changed here.
            if (recordState == 1) {
                if (recordTimer != null) {
                    recordTimer.cancel();
                    recordTimer = null;
                }
                if (recorder != null) {
                    recorder.stop();
                    recorder = null;
                }
                return;
            }
            // Taps while converting or playing back are ignored.
            if (recordState != 0) return;
            if (selectedIndex < 0) {
                Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                return;
            }
            activity.askPermissions(9, new BaseActivity.PermissionCallback() {
                @Override
                public void onPermissionResult(int requestCode, int[] grantResults) {
                    // Checks the request code and that the page still exists, since the answer
                    // arrives after the tap.
                    if (requestCode != 9 || destroyed) return;
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startRecording();
                    } else {
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }, Manifest.permission.RECORD_AUDIO);
        }

        public final void startRecording() {
            // Checked again, because the state may have changed while the permission prompt was
            // open.
            if (recordState != 0 || selectedIndex < 0) return;
            RecordConfig line = lines.get(selectedIndex);
            // State 1 blocks playLine, playRecording and the ticker's line handling until the
            // recording finishes.
            recordState = 1;
            videoView.pause();
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            recordText.setText("点击停止");
            recordIcon.setImageLevel(0);
            statusText.setText("正在录音");
            playIcon.setImageLevel(0);
            resultView.setVisibility(View.INVISIBLE);
            // The line's length plus one second, at least two seconds; an open end counts as the
            // rest of the video.
            double end = line.endTime > line.startTime ? line.endTime
                    : (videoView.getDuration() > 0 ? videoView.getDuration() / 1000.0 : line.startTime + 2 + line.cacheDir.length() / 12);
            // With start 2.0 and end 4.5 this gives 2500 + 1000 = 3500 ms, and a 0.5 s line gives
            // 1500, raised to 2000. With an open end and a known duration of 25000 ms, a line from
            // 10 s gets 16000. With neither, a 30-character sentence gets start + 2 + 2 seconds,
            // the /12 being integer division.
            maxProgress = Math.max(2000, (int) ((end - line.startTime) * 1000) + 1000);
            resetProgress(maxProgress, 0);
            // A fresh id for each recording, so a score that comes back for an older recording no
            // longer matches and is dropped.
            speedCallback = AppConfig.randomString(8);
            // Just the file name: ".../pattern/12_3_0" gives "12_3_0".
            String name = line.filePath.substring(line.filePath.lastIndexOf('/') + 1);
            recorder = AudioRecorder.InstanceHolder.INSTANCE;
            recorder.recordTo(line.filePath, new RecordCallback(this, line.filePath, line, name));
            // Counts down the window in 50 ms steps; when it runs out, onFinish stops the
            // recorder.
            recordTimer = new RecordCountdown(maxProgress, 50);
            recordTimer.start();
        }
    }

    public class RecordCountdown extends CountDownTimer {
        public final int totalMillis;

        public RecordCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            totalMillis = (int) millisInFuture;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks after teardown, or after the recording stopped early, leave the bar as it is.
            if (destroyed || recordState != 1) return;
            // The bar shows elapsed time: a total of 3500 with 1000 left shows 2500.
            resetProgress(totalMillis, (int) (totalMillis - millisUntilFinished));
        }

        @Override
        public void onFinish() {
            // Cleared first, so RecordOwner won't cancel a finished timer. The recorder is stopped
            // and dropped only if it is still held.
            recordTimer = null;
            if (destroyed) return;
            if (recorder != null) {
                recorder.stop();
                recorder = null;
            }
        }
    }

    /** Score of one recording; dropped unless requestId is still the awaited one. */
    public class SpeedDialog implements AudioScoreCallback.ScoreResultListener {
        public final String requestId;

        public SpeedDialog(String requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onResult(int code, String overall, int stars, String summary) {
            // Dropped after teardown, for a stale id, or with no line selected. The score is
            // stored on the selected line, and the id check keeps that line the same as the
            // recorded one.
            if (destroyed || !requestId.equals(speedCallback) || selectedIndex < 0) return;
            RecordConfig line = lines.get(selectedIndex);
            // Code 0 stores stars, note and comment and redraws. Any other code only shows summary
            // as the message, leaving the line's score as it was.
            if (code == 0) {
                line.score = stars;
                line.scoreNote = overall;
                line.comment = summary;
                showResult(line);
                lineAdapter.notifyDataSetChanged();
            } else {
                resultView.setVisibility(View.VISIBLE);
                resultText.setText(summary);
            }
        }
    }

    /** Follows the video: at the end of the started line it pauses, or goes on to the next line. */
    public class LineTicker implements Runnable {
        @Override
        public void run() {
            if (destroyed) return;
            // Acts only when idle, after a line was started, and while the video plays. The repost
            // below happens every time, so the polling keeps going.
            if (recordState == 0 && lineStarted && selectedIndex >= 0 && videoView.isPlaying()) {
                RecordConfig line = lines.get(selectedIndex);
                // Only lines with an end after their start stop: an end of 4.5 s triggers once the
                // position reaches 4500 ms.
                if (line.endTime > line.startTime && videoView.getCurrentPosition() >= line.endTime * 1000) {
                    if (continueReading && selectedIndex + 1 < lines.size()) {
                        // Continuous reading moves the selection on without seeking. The video
                        // runs straight into the next line, and lineStarted stays set.
                        selectLine(selectedIndex + 1);
                    } else {
                        // Cleared so the paused line isn't acted on again until another line
                        // starts.
                        lineStarted = false;
                        videoView.pause();
                    }
                }
            }
            // Reposts every 50 ms. Teardown removes it, and the destroyed check keeps any last run
            // from reposting.
            handler.postDelayed(this, 50);
        }
    }

    public class SettingsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            VideoSettingsDialog dialog = new VideoSettingsDialog(activity, new SettingsCallback(),
                    showTextMode, originalSound, continueReading, completeMode);
            dialog.dialog.setContentView(dialog.dialogView);
            // The dialog can't be closed by back press or outside taps.
            dialog.dialog.setCancelable(false);
            dialog.dialog.show();
        }

        public class SettingsCallback implements VideoSettingsDialog.Callback {
            /** ok 0 = cancelled (values are zeros); otherwise the saved settings. */
            public void onSettingsChanged(int ok, int textMode, boolean original, boolean readContinue, int onComplete) {
                // The new values take effect at the next line, tick or video end; only a text mode
                // change needs the list redrawn.
                if (ok == 0) return;
                originalSound = original;
                continueReading = readContinue;
                completeMode = onComplete;
                if (textMode != showTextMode) {
                    showTextMode = textMode;
                    lineAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class LineAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return lines.size();
        }

        @Override
        public Object getItem(int position) {
            return lines.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, and everything below is set on every call, so nothing from an
            // earlier line carries over.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern, parent, false);
            }
            TextView enText = convertView.findViewById(R.id.tvShowen);
            TextView cnText = convertView.findViewById(R.id.tvTxtcn);
            RecordConfig line = lines.get(position);
            String en = line.text;
            // A scored line shows its note after the text.
            if (line.score >= 0) en += "  (" + line.scoreNote + ")";
            enText.setText(Html.fromHtml(en));
            cnText.setText(line.cnText);
            enText.setVisibility(showTextMode == 2 ? View.GONE : View.VISIBLE);
            // Mode 2 hides the English, mode 1 hides the Chinese, and a line without Chinese hides
            // its empty row.
            cnText.setVisibility(showTextMode == 1 || TextUtils.isEmpty(line.cnText) ? View.GONE : View.VISIBLE);
            // Resource 0 clears the highlight left on a reused row.
            convertView.setBackgroundResource(position == selectedIndex ? R.drawable.shape_wordquestion : 0);
            return convertView;
        }
    }
}
