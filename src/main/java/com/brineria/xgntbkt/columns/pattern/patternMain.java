/*
 * Shows one sentence-pattern item of the current unit: its text, translation, notes and picture.
 * It plays the item's audio, records the learner, shows a score and moves to other items or
 * screens. onViewCreated picks the item from the activity's unit list, caches media under a
 * per-group folder, downloads what is missing and wires the listeners. The listeners share
 * recordState (0 idle, 1 recording, 3 playing), so a click on play or record is ignored while
 * another action is under way. onDestroyView releases the player, recorder and timer and sets
 * destroyed, which late callbacks check before touching views.
 */
package com.brineria.xgntbkt.columns.pattern;

import app.audio.recording.AudioRecorder;
import app.audio.recording.AudioScoreCallback;
import app.audio.recording.TaskExecutors;
import com.brineria.xgntbkt.utilitis.ImageDownloadTask;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import app.ui.common.listener.pattern.RecordCompleteHandler;
import app.ui.common.listener.pattern.RecordParams;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class patternMain extends TaskExecutors {

    /**
     * Obtained lazily from AudioRecorder.InstanceHolder when recording starts, and set back to
     * null when the countdown finishes or the view is destroyed, so the next recording fetches it
     * again.
     */
    public AudioRecorder recorder;
    public ImageView recordIcon, playRecordIcon, wordImage, audioIcon;
    public TextView recordText, scoreText, commentText;
    public RecordCountdown recordTimer;
    public MediaPlayer mediaPlayer;
    public UnitInfo unitInfo;
    public RecordParams studyItem;
    /**
     * 0 means idle, 1 means a recording was requested or is running, and 3 means playback is
     * running; play and record clicks are honoured only at 0.
     */
    public int recordState;
    public int recordSeconds;
    public String cacheDir;
    /**
     * The playback-completion path and the score callback each restore the record hint only when
     * the other flag is already set, so whichever of the two arrives last restores the hint.
     */
    public boolean recordFinished, scored;
    /**
     * View id of the last control whose playback was prepared, used to reset that control's icon
     * when playback stops, completes or fails.
     */
    public int lastClickedId;

    @Override
    public void onDestroyView()
    {
        // Setting destroyed first makes completion, timer and score callbacks that arrive after
        // this point return without touching released objects or views.
        super.onDestroyView();
        destroyed = true;
        if(mediaPlayer != null)
        {
            // Stop only if playing, then release; the field is nulled so listeners that check for
            // null skip a released player.
            if(mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(recorder != null)
        {
            recorder.release();
            recorder = null;
        }
        if(recordTimer != null)
        {
            recordTimer.cancel();
            recordTimer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        TAG = "PatternMain";
        // layoutId and TAG are kept on the base class as well as being used for inflation here.
        layoutId = R.layout.fragment_patternmain;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Initialize fragment
        super.onViewCreated(view, savedInstanceState);

        // The current item comes from the unit at patternUnitIndex and its StudyingIndex, so the nav
        // buttons change StudyingIndex and then navigate back here to show another item.
        unitInfo = activity.unitInfos.get(activity.patternUnitIndex);
        studyItem = unitInfo.m_patternlist.get(unitInfo.StudyingIndex);

        // Records which item was studied last, keyed by the activity's selectedIndex; apply writes
        // asynchronously and does not block the UI thread.
        SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("YYTXGNShareFiles",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor rc = sharedPreferences.edit();
        rc.putString("ItemStudied" + activity.selectedIndex,
                "您学习了句型 " + studyItem.filePath);
        rc.apply();

        // Media for each book group is kept in its own folder, so items from different groups
        // never share cached files.
        cacheDir = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/pattern/";
        File f = new File(cacheDir);
        if (!f.exists()) {
            // If the folder can't be created the method returns early, leaving the views without
            // text, media or listeners.
            if (!f.mkdirs())
                return;
        }

        TextView wordText = rootView.findViewById(R.id.tvWorden);
        TextView chinese = rootView.findViewById(R.id.tvWordcn);
        audioIcon = rootView.findViewById(R.id.ivAudio0);
        wordImage = rootView.findViewById(R.id.ivWord);
        TextView notes = rootView.findViewById(R.id.tvnotes);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        RelativeLayout recordButton = rootView.findViewById(R.id.rlRecord);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        recordText = rootView.findViewById(R.id.tvRecordText);
        RelativeLayout playRecordButton = rootView.findViewById(R.id.rlPlayRecord);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        Button btPre = rootView.findViewById(R.id.btPre);
        Button btNxt = rootView.findViewById(R.id.btNxt);

        // calculate recording time period
        recordSeconds = 2 + studyItem.filePath.length() / 12;
        String recordTextHint = String.format(Locale.CHINESE,
                "点击录音，%d秒后自动结束", recordSeconds);
        recordText.setText(recordTextHint);

        // initialize
        recordState = 0;
        // A single player is reused for both the item audio and the learner's recording; each play
        // call resets it before loading a new source.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // The player may already be released by onDestroyView, so a late completion does
                // nothing.
                if (destroyed)
                    return;
                if (mediaPlayer == null)
                    return;
                // Resetting returns the player to its idle state so the next setDataSource call is
                // valid.
                mediaPlayer.reset();
                recordState = 0;
                recordIcon.setImageResource(R.drawable.ic_record);
                switch (lastClickedId) {
                    case R.id.ivAudio0:
                        audioIcon.setImageResource(R.drawable.ic_playdd);
                        break;
                    case R.id.tvPlayrecordText:
                    case R.id.rlPlayRecord:
                    case R.id.ivPlayrecord:
                        resetPlayIcon(playRecordIcon);
                        break;
                }
                recordFinished = true;
                if(scored)
                    recordText.setText(recordTextHint);
            }
        });

        wordText.setText(studyItem.filePath);
        chinese.setText(studyItem.fileSuffix);

        final PlayClickListener playListener = new PlayClickListener();
        // A non-empty userId names the cached audio file; without it the audio icon is shown
        // disabled and the picture click finds no tag and does nothing.
        if (!TextUtils.isEmpty(studyItem.userId)) {
            audioIcon.setImageResource(R.drawable.ic_playdd);
            audioIcon.setOnClickListener(playListener);
            audioIcon.setEnabled(true);
            final String audioPath = cacheDir + studyItem.userId;
            final File audioFile = new File(audioPath);
            if (audioFile.exists() && audioFile.length() > 0) {
                audioIcon.setTag(audioPath);
                // A cached, non-empty file is played at once when the view opens.
                playListener.onClick(audioIcon);
            } else {
                // Until the download reports the local path, the tag holds channelName, which is
                // also the download source.
                audioIcon.setTag(studyItem.channelName);
                FileDownloadTask downloadAudio = new FileDownloadTask(
                        new FileDownloadTask.OnPostExecuteListener() {
                            @Override
                            public void onPostResult(String result) {
                                // Only a result equal to the requested local path switches the tag
                                // and starts playback; any other result leaves the icon tagged
                                // with channelName.
                                if (result.equals(audioPath)) {
                                    // play the audio
                                    audioIcon.setTag(audioPath);
                                    playListener.onClick(audioIcon);
                                }
                            }

                            @Override
                            public void onPostProgress(Integer... progress) {

                            }
                        }
                );
                downloadAudio.executeOnExecutor(TaskExecutors.taskExecutor,
                        studyItem.channelName, audioPath);
            }
        } else {
            audioIcon.setImageResource(R.drawable.ic_playdd_u);
            audioIcon.setEnabled(false);
        }

        // download word pattern picture
        final String imagePath = cacheDir + studyItem.encoding;
        final File imageFile = new File(imagePath);
        // A zero-length file is treated as missing, so a partial or empty earlier download is
        // fetched again.
        if (imageFile.exists() && imageFile.length() > 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            wordImage.setImageBitmap(bitmap);
        } else {
            ImageDownloadTask task = new ImageDownloadTask(
                    new ImageDownloadTask.OnPostExecuteListener() {
                        @Override
                        public void onPostResult(Bitmap bitmap) {
                            wordImage.setImageBitmap(bitmap);
                        }
                    }, true
            );
            // The item's bufferSize value is passed as the download source and imagePath as the
            // destination.
            task.executeOnExecutor(TaskExecutors.taskExecutor,
                    studyItem.bufferSize, imagePath);
        }

        // download the pattern video for later use
        if (!TextUtils.isEmpty(studyItem.outputPath)) {
            final String videoPath = MainApp.filesDir + "/videocache/"
                    + MainApp.settings.selectedGroupId + "_" + studyItem.outputPath;
            final File videoFile = new File(videoPath);
            // Downloads only if the video is missing or empty and its parent folder exists or can
            // be created; the result is not used here.
            if ((!videoFile.exists() || videoFile.length() <= 0) && (videoFile.getParentFile().isDirectory() || videoFile.getParentFile().mkdirs())) {
                FileDownloadTask download = new FileDownloadTask(
                        new FileDownloadTask.OnPostExecuteListener() {
                            @Override
                            public void onPostResult(String result) {

                            }

                            @Override
                            public void onPostProgress(Integer... progress) {

                            }
                        }
                );
                download.executeOnExecutor(TaskExecutors.taskExecutor,
                        studyItem.cacheDir, videoPath);
            }
        }

        if (TextUtils.isEmpty(studyItem.durationText)) {
            notes.setVisibility(View.GONE);
        } else {
            notes.setVisibility(View.VISIBLE);
            // durationText is rendered as HTML, so markup in the notes is shown formatted.
            notes.setText(Html.fromHtml(studyItem.durationText));
        }

        // pronunciation score record
        final String recordPath = cacheDir + MainApp.settings.selectedLessonId + "_"
                + studyItem.bitDepth + ".wav";
        File recordFile = new File(recordPath);
        // Image level 1 marks that an earlier recording exists for this lesson and item; level 0
        // shows none.
        if (recordFile.exists() && recordFile.isFile() && recordFile.length() > 0)
            playRecordIcon.setImageLevel(1);
        else
            playRecordIcon.setImageLevel(0);
        // Both the button and its icon carry the recording path so either can be passed to the
        // play listener.
        playRecordButton.setTag(recordPath);
        playRecordIcon.setTag(recordPath);

        playRecordButton.setOnClickListener(playListener);
        recordButton.setOnClickListener(new RecordClickListener());
        wordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the picture replays the item audio through the same listener, with the
                // same state checks.
                playListener.onClick(audioIcon);
            }
        });

        if(unitInfo.StudyingIndex == 0)
            btPre.setVisibility(View.INVISIBLE);
        else
            btPre.setVisibility(View.VISIBLE);

        String buttonText = "下一个";
        // With a video (outputPath and cacheDir both set) the button reads as continue; otherwise
        // it reads as next, or as back to the list on the last item.
        if(TextUtils.isEmpty(studyItem.outputPath) || TextUtils.isEmpty(studyItem.cacheDir)) {
            if (unitInfo.StudyingIndex == unitInfo.m_patternlist.size() - 1)
                buttonText = "返回列表";
        } else {
            buttonText = "继续";
        }
        btNxt.setText(buttonText);
        NavClickListener navListener = new NavClickListener();
        btPre.setOnClickListener(navListener);
        btNxt.setOnClickListener(navListener);
    }

    public class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Ignores clicks after the player is released or while recording or playback is in
            // progress.
            if(mediaPlayer == null || recordState != 0)
                return;
            String filePath = (String) v.getTag();
            if(filePath == null)
                return;

            // State moves to playing before prepare so a second click during prepare is ignored.
            recordState = 3;
            // If the player is still playing, it is stopped and the icon of the previous source is
            // restored before the new source is loaded.
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                switch (lastClickedId) {
                    case R.id.ivAudio0:
                        audioIcon.setImageResource(R.drawable.ic_playdd);
                        break;
                    case R.id.tvPlayrecordText:
                    case R.id.rlPlayRecord:
                    case R.id.ivPlayrecord:
                        resetPlayIcon(playRecordIcon);
                        break;
                }
            }
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(filePath);
                mediaPlayer.prepare();
            } catch (IOException e) {
                recordIcon.setImageResource(R.drawable.ic_record);
                switch (lastClickedId) {
                    case R.id.ivAudio0:
                        audioIcon.setImageResource(R.drawable.ic_playdd);
                        break;
                    case R.id.ivPlayrecord:
                    case R.id.rlPlayRecord:
                    case R.id.tvPlayrecordText:
                        resetPlayIcon(playRecordIcon);
                        break;
                }
                recordFinished = true;
                recordState = 0;
                String recordTextHint = String.format(Locale.CHINESE,
                        "点击录音，%d秒后自动结束", recordSeconds);
                recordText.setText(recordTextHint);
                return;
            }
            // lastClickedId is updated only after a successful prepare, so completion resets the
            // icon of the control that actually started playback.
            lastClickedId = v.getId();
            switch (lastClickedId) {
                case R.id.ivAudio0:
                    // A large camera distance keeps the 360 degree Y rotation from looking
                    // stretched by perspective while the picture spins for two seconds.
                    wordImage.setCameraDistance(60000.0f);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(wordImage, "rotationY", 0.0f, 360.0f);
                    animator.setDuration(2000);
                    animator.start();
                    audioIcon.setImageResource(R.drawable.ic_pausedd);
                    resetPlayIcon(playRecordIcon);
                    break;
                case R.id.tvPlayrecordText:
                case R.id.rlPlayRecord:
                case R.id.ivPlayrecord:
                    // Playing the recording shows the record icon at level 0 and the item audio
                    // icon as not playing.
                    playRecordIcon.setImageLevel(0);
                    audioIcon.setImageResource(R.drawable.ic_playdd);
                    break;
            }
            mediaPlayer.start();
        }
    }

    public class RecordClickListener implements View.OnClickListener {
        /**
         * Exposes the enclosing fragment to objects that receive this listener, such as the
         * RecordCompleteHandler built below.
         */
        public final patternMain main = patternMain.this;

        @Override
        public void onClick(View v) {
            // State becomes 1 before the permission request so further record or play clicks are
            // ignored while it is pending.
            if(recordState != 0)
                return;
            recordState = 1;
            activity.askPermissions(9, new RecordPermissionCallback(),
                    Manifest.permission.RECORD_AUDIO);
        }

        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {

            @Override
            public void onPermissionResult(int flag, int[] privileges) {
                // Request code 9 matches the one passed to askPermissions; results for other codes
                // are ignored.
                if (flag == 9) {
                    // Only the first result is checked because a single permission was requested;
                    // an empty array counts as denied.
                    if (privileges.length > 0
                            && privileges[0] == PackageManager.PERMISSION_GRANTED) {
                        playRecordIcon.setImageLevel(0);
                        recordIcon.setImageResource(R.drawable.ic_record_u);

                        // start recording
                        final String recordName = MainApp.settings.selectedLessonId
                                + "_" + studyItem.bitDepth;
                        final String filePath = cacheDir + recordName;
                        if(recorder == null)
                            recorder = AudioRecorder.InstanceHolder.INSTANCE;
                        recorder.recordTo(filePath, new RecordCompleteHandler(
                                RecordClickListener.this, filePath, recordName));
                        // The countdown lasts recordSeconds and ticks each second; its onFinish
                        // stops the recorder, so the recording length is bounded by this timer.
                        recordTimer = new RecordCountdown(
                                recordSeconds * 1000,
                                1000
                        );
                        recordTimer.start();
                        recorder.setListener(null);
                    } else {
                        // A denial returns state to idle so the user can press record again.
                        recordState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    public class ScoreCallback implements AudioScoreCallback.ScoreResultListener {
        @Override
        public void onResult(int resultCode, String reference, int index, String score) {
            // Results can arrive after the screen is closing or the view is gone, in which case
            // the views are not updated.
            if (activity.isFinishing() || destroyed)
                return;
            // The reference argument is shown as the score and the score argument as the comment
            // text.
            String scoreText = String.format(Locale.CHINESE, "得分：%s", reference);
            patternMain.this.scoreText.setText(scoreText);
            patternMain.this.commentText.setText(score);

            scored = true;
            // If playback of the recording has already completed, the hint and icons are restored
            // here, because the completion listener only restores the hint once scored is set.
            if(recordFinished) {
                String recordTextHint = String.format(Locale.CHINESE,
                        "点击录音，%d秒后自动结束", recordSeconds);
                patternMain.this.recordText.setText(recordTextHint);
                patternMain.this.recordIcon.setImageResource(R.drawable.ic_record);
                resetPlayIcon(playRecordIcon);
            }
        }
    }

    public class RecordCountdown extends CountDownTimer {
        public final int totalSeconds;
        public RecordCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Stored in whole seconds, for example 4000 ms gives 4, and used as the upper bound of
            // a valid tick.
            totalSeconds = (int) (millisInFuture / 1000L);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing() || destroyed)
                return;
            if (recorder == null)
                return;
            // Ticks update the hint only while recording, so a stale timer does not overwrite
            // other text.
            if (recordState != 1)
                return;
            // Truncates to whole seconds: 2500 ms left shows 2; values outside 0 to totalSeconds
            // are skipped.
            int remainSeconds = (int) (millisUntilFinished / 1000L);
            if (remainSeconds < 0 || remainSeconds > totalSeconds)
                return;
            String progress = String.format(Locale.CHINESE,
                    "%d秒后结束", remainSeconds);
            recordText.setText(progress);
        }

        @Override
        public void onFinish() {
            if (activity.isFinishing() || destroyed)
                return;
            // The stop call is guarded because the recorder may not be in a stoppable state; the
            // field is cleared either way so the next recording fetches a fresh instance.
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

    public class NavClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.btPre) {
                // Moving back is allowed only above index 0; the button is hidden at index 0 as
                // well.
                if(unitInfo.StudyingIndex > 0) {
                    activity.playClickSound();
                    unitInfo.StudyingIndex--;
                    // Navigating to this same destination rebuilds the screen, which then reads
                    // the changed StudyingIndex.
                    activity.navController.navigate(R.id.id_patternmain, null, null);
                }
            }
            if(v.getId() == R.id.btNxt) {
                activity.playClickSound();
                // Outside review mode (settings.disabled), an item with a video goes to the follow
                // screen, and the index is not changed.
                if(!MainApp.settings.disabled && !TextUtils.isEmpty(studyItem.outputPath)
                        && !TextUtils.isEmpty(studyItem.cacheDir)){
                    activity.navController.navigate(R.id.id_patternfollow, null, null);
                } else {
                    // On the last item the list screen is shown without incrementing, so
                    // StudyingIndex stays within the list.
                    if (unitInfo.StudyingIndex == unitInfo.m_patternlist.size() - 1) {
                        activity.navController.navigate(R.id.id_patternlist, null, null);
                        return;
                    }
                    unitInfo.StudyingIndex++;
                    activity.navController.navigate(R.id.id_patternmain, null, null);
                }
            }
        }
    }
}
