/*
 * Drives a single-word pronunciation screen: it shows the word at the host activity's
 * wordPosition, plays its reference audio, records the learner, and shows the returned score.
 * onViewCreated wires the views to the inner listeners. Those listeners share recordState (0 idle,
 * 1 recording, 3 playing) so that playback and recording never overlap. Recording goes through a
 * permission request, then the recorder singleton, then a countdown timer whose onFinish stops it;
 * RecordScoreListener later fills in the score and shields. NavClickListener moves between words
 * by changing activity.wordPosition and navigating to a destination, which creates this screen
 * again for the next word.
 */
package com.brineria.xgntbkt.columns.danci;

import app.common.text.AudioConverter;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavController;

import app.audio.recording.AudioScoreCallback;
import app.audio.recording.AudioRecorder;
import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;
import app.lesson.wordread.ConvertAndUploadTask;
import app.lesson.wordread.RecordCompletionListener;
import app.lesson.wordread.ShowWordMainClickListener;
import app.lesson.wordread.WordMenuItemClickListener;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 单词读音界面
 *
 */
public class WordRead extends TaskExecutors {
    public Button preButton;
    public Button nextButton;
    public AudioRecorder audioPlayer; // 录音器
    public TextView commentText;
    public ImageView shield1Icon;
    public ImageView shield2Icon;
    public ImageView shield3Icon;
    public ImageView shield4Icon;
    public ImageView shield5Icon;
    public LinearLayout historyScoreLayout;
    public TextView historyScoreText;
    public String pendingRequestTag; // 添加加入或移出单词本请求时使用
    /**
     * Created in onViewCreated and released and nulled in onDestroyView, so listeners check it for
     * null before use.
     */
    public MediaPlayer mediaPlayer;
    public TextView wordEnText;
    public ImageView audio0Icon;
    public ImageView audio1Icon;
    public LinearLayout shieldLayout;
    public LinearLayout scoreLayout;
    public TextView recordHintText;
    public ImageView playRecordIcon;
    public ImageView recordIcon;
    public TextView scoreText;
    /**
     * The entry at activity.wordPosition. Score updates write straight into it, so the change is
     * visible in activity.wordEntries.
     */
    public WordsFragment.WordItem currentWord;
    /**
     * Recording length in seconds, computed from word length in onViewCreated; it drives both the
     * hint text and the countdown.
     */
    public int recordSeconds;
    public int recordState; // 0空闲，1录音中，3播放中
    /**
     * Set once a score result arrives; the playback error path only restores the record hint after
     * this.
     */
    public boolean recordDone;
    /**
     * Set when playback fails; the score listener resets the record hint and icons only when this
     * is already true.
     */
    public boolean hasPlayedRecord;
    /**
     * Built on each permission grant; a tap during recording also cancels it early.
     */
    public RecordCountdownTimer countdownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the tag and layout id fields before inflating; the inflated layout is the same one
        // stored in layoutId.
        this.TAG = "WordRead";
        this.layoutId = R.layout.fragment_wordread;
        return inflater.inflate(R.layout.fragment_wordread, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clamps an out-of-range position back to the first word, so the get() call below cannot
        // go past the end of the list.
        if (this.activity.wordPosition >= this.activity.wordEntries.size()) {
            this.activity.wordPosition = 0;
        }

        // A fresh player per view; onDestroyView releases it.
        this.mediaPlayer = new MediaPlayer();

        // Toolbar
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);

        // 单词内容
        wordEnText = rootView.findViewById(R.id.tvWorden);
        TextView tvWordcn = rootView.findViewById(R.id.tvWordcn);
        TextView tvPhonetic = rootView.findViewById(R.id.tvPhonetic);
        audio0Icon = rootView.findViewById(R.id.ivAudio0); // 单词音频
        audio1Icon = rootView.findViewById(R.id.ivAudio1); // 单词音频2
        preButton = rootView.findViewById(R.id.btPre); // 上一个
        nextButton = rootView.findViewById(R.id.btNxt); // 继续
        this.shieldLayout = rootView.findViewById(R.id.llShield); // 包含盾
        this.scoreLayout = rootView.findViewById(R.id.llScore); // 包含分
        RelativeLayout rlPlayRecord = rootView.findViewById(R.id.rlPlayRecord); // 播放
        RelativeLayout rlRecord = rootView.findViewById(R.id.rlRecord); // 录音
        TextView tvPlayrecordText = rootView.findViewById(R.id.tvPlayrecordText);
        this.recordHintText = rootView.findViewById(R.id.tvRecordText); // 点击录音
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord); // 录音放音
        recordIcon = rootView.findViewById(R.id.ivRecord);
        this.scoreText = rootView.findViewById(R.id.tvScore); // 得分
        this.commentText = rootView.findViewById(R.id.tvComment); // 评语

        shield1Icon = rootView.findViewById(R.id.ivShield1); // 盾
        shield2Icon = rootView.findViewById(R.id.ivShield2); // 盾
        shield3Icon = rootView.findViewById(R.id.ivShield3); // 盾
        shield4Icon = rootView.findViewById(R.id.ivShield4); // 盾
        shield5Icon = rootView.findViewById(R.id.ivShield5); // 盾
        this.historyScoreLayout = rootView.findViewById(R.id.llHisScore); // 包含历史分
        this.historyScoreText = rootView.findViewById(R.id.tvHisScore); // 历史分
        ImageView ivIfdo = rootView.findViewById(R.id.ivIfdo); // 是否做对图标

        // 单词信息
        this.currentWord = this.activity.wordEntries.get(this.activity.wordPosition);

        // 音频播放图标事件
        AudioPlayClickListener audioPlayIconClickListener = new AudioPlayClickListener();

        // One listener serves both preButton and nextButton; it tells them apart by comparing the
        // clicked view.
        NavClickListener navClickListener = new NavClickListener();

        // 返回按钮
        ImageView ivBack = rootView.findViewById(R.id.ivBack); // 返回按钮
        ivBack.setOnClickListener(new ShowWordMainClickListener(this));

        // 菜单按钮
        ImageView imageMenu = rootView.findViewById(R.id.ivMenu); // 菜单按钮
        imageMenu.setOnClickListener(new MenuClickListener());

        int wordCount = this.activity.wordEntries.size();
        // 标题栏
        String title = this.activity.unitCursor == -100 ? "单词本-读音（%d/%d）" : "读音 %d/%d";
        tvTitle.setText(String.format(Locale.CHINESE, title, this.activity.wordPosition + 1, wordCount));

        // There is no earlier word at position 0, so the back button is hidden rather than
        // disabled.
        if (this.activity.wordPosition == 0) {
            this.preButton.setVisibility(View.INVISIBLE);
        } else {
            this.preButton.setVisibility(View.VISIBLE);
        }

        // With loadState 1 the user steps through words one by one, and the last word shows the
        // finish label. Otherwise the button says continue, which leads to the dictation screen.
        // NavClickListener switches on these exact strings.
        if (this.activity.loadState == 1) {
            if (this.activity.wordPosition == wordCount - 1) {
                this.nextButton.setText("结束");
            } else {
                this.nextButton.setText("下一个");
            }
        } else {
            this.nextButton.setText("继续");
        }
        // 前进后退按钮事件
        this.preButton.setOnClickListener(navClickListener);
        this.nextButton.setOnClickListener(navClickListener);

        // 加入单词本按钮
        Button btAddword = rootView.findViewById(R.id.btAddword);
        if (this.activity.unitCursor == -100) {
            btAddword.setText("移出单词本");
            // 设置图标位置（顶部）
            Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word, null);
            if (drawable != null) {
                // Compound drawables need explicit bounds; both icons are sized to the 24dp
                // dimension and placed above the text.
                drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                btAddword.setCompoundDrawables(null, drawable, null, null);
            }
        } else {
            btAddword.setText("加入单词本");
            // 设置图标位置（顶部）
            Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word, null);
            if (drawable != null) {
                drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                btAddword.setCompoundDrawables(null, drawable, null, null);
            }
        }

        btAddword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A request is sent only for a positive word id. The action code 72 passed below
                // is the case that onResponseData handles.
                if (currentWord.wordId > 0) { // 若wordid小于等于0，就是非法
                    activity.isFirstLaunch = true;

                    HashMap<String, String> params = new HashMap<>();
                    params.put("wordid", String.valueOf(currentWord.wordId));
                    params.put("unitid", String.valueOf(activity.unitCursor));

                    HttpRequestTask task = new HttpRequestTask("https://app.vocab.example/v3/wordbook/addword",
                            72, params, activity);
                    // Kept so onResponseData can tell this request's response apart from others
                    // with the same action code.
                    pendingRequestTag = task.requestTag;
                    task.executeOnExecutor(taskExecutor, new String[0]);
                }
            }
        });

        // 显示单词等信息
        this.wordEnText.setText(this.currentWord.word);
        // The meaning stores lines separated by "|". They become <br> tags, so Html.fromHtml shows
        // each on its own line.
        tvWordcn.setText(Html.fromHtml(this.currentWord.meaning.replace("|", "<br>")));  // 多行使用html
        tvPhonetic.setText(this.currentWord.phonetic);
        // Integer division adds one second per full 12 characters on top of a 2-second base. For
        // example, "cat" (3 chars) gives 0 + 2 = 2 seconds, and a 13-letter word gives 1 + 2 = 3.
        recordSeconds = this.currentWord.word.length() / 12 + 2;
        String recordHint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
        this.recordHintText.setText(recordHint);

        // In word-book mode the done icon and history score are hidden; otherwise score1 picks the
        // icon level.
        if (this.activity.unitCursor == -100) {
            ivIfdo.setVisibility(View.INVISIBLE);
            this.historyScoreLayout.setVisibility(View.INVISIBLE);
        } else {
            ivIfdo.setVisibility(View.VISIBLE);
            // A score1 of 0 or more means attempted. Level 1 marks a pass at 3 or more, level 0 a
            // lower score, and level 2 below means not yet attempted.
            if (this.currentWord.score1 >= 0) {
                int listenPass = 3; // 3分以上才算通过
                if (this.currentWord.score1 >= listenPass) {
                    ivIfdo.setImageLevel(1);
                } else {
                    ivIfdo.setImageLevel(0);
                }
                // 看历史分
                String historyScore = String.format(Locale.CHINESE, "本人最高得分：%s",
                        this.currentWord.scoreText1);
                this.historyScoreText.setText(historyScore);
                this.historyScoreLayout.setVisibility(View.VISIBLE);
            } else { // 负数表示未完成
                ivIfdo.setImageLevel(2);
                this.historyScoreLayout.setVisibility(View.INVISIBLE);
            }
        }
        this.recordState = 0; // 初始化空闲状态

        // 单词音频
        String audioPath = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId +
                "/audio/" + this.currentWord.audioName;
        File audioFile = new File(audioPath);
        // A missing, non-regular or empty file disables the icon, so it can never reach the play
        // listener. When the file is present, its path goes in the view tag, where
        // AudioPlayClickListener reads it.
        if (!audioFile.exists() || !audioFile.isFile() || audioFile.length() <= 0) {
            this.audio0Icon.setImageLevel(0);
            this.audio0Icon.setEnabled(false);
        } else {
            this.audio0Icon.setTag(audioPath);
            this.audio0Icon.setImageLevel(1);
            this.audio0Icon.setOnClickListener(audioPlayIconClickListener);
            this.audio0Icon.setEnabled(true);
        }
        // 单词音频2
        audioPath = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId +
                "/audio/" + this.currentWord.audioName2;
        audioFile = new File(audioPath);
        if (!audioFile.exists() || !audioFile.isFile() || audioFile.length() <= 0) {
            this.audio1Icon.setImageLevel(0);
            this.audio1Icon.setEnabled(false);
        } else {
            this.audio1Icon.setTag(audioPath);
            this.audio1Icon.setImageLevel(1);
            this.audio1Icon.setOnClickListener(audioPlayIconClickListener);
            this.audio1Icon.setEnabled(true);
        }

        // 录音音频
        String micRecordAudioPath = AudioConverter.buildPath(new StringBuilder().append(MainApp.filesDir)
                .append("/book").append(MainApp.settings.selectedGroupId).append("/audio/")
                .append(MainApp.settings.selectedLessonId).append("_"),
                this.currentWord.wordId, ".wav");
        // Only the icon level depends on whether a non-empty recording exists. The click listeners
        // are attached regardless, and the play listener checks the file again on each tap.
        File folder = new File(micRecordAudioPath);
        if (!folder.exists() || !folder.isFile() || folder.length() <= 0) { // 判断是否存在
            this.playRecordIcon.setImageLevel(0);
        } else {
            this.playRecordIcon.setImageLevel(1);
        }
        // All three play-record views carry the same path tag, because the listener reads the path
        // from whichever view was tapped.
        rlPlayRecord.setTag(micRecordAudioPath);
        rlPlayRecord.setOnClickListener(audioPlayIconClickListener);
        tvPlayrecordText.setTag(micRecordAudioPath);
        tvPlayrecordText.setOnClickListener(audioPlayIconClickListener);
        this.playRecordIcon.setOnClickListener(audioPlayIconClickListener);
        this.playRecordIcon.setTag(micRecordAudioPath);

        RecordClickListener recordClickListener = new RecordClickListener();
        rlRecord.setOnClickListener(recordClickListener);

        this.recordHintText.setOnClickListener(recordClickListener);
        // The completion listener receives this screen and the idle record hint.
        this.mediaPlayer.setOnCompletionListener(new RecordCompletionListener(this, recordHint));

        // The shield and score areas stay hidden until a score arrives in RecordScoreListener.
        this.shieldLayout.setVisibility(View.INVISIBLE);
        this.scoreLayout.setVisibility(View.INVISIBLE);

        // In step-by-step mode the first available reference audio plays on open: audio0 if
        // enabled, else audio1.
        if (this.activity.loadState == 1) { // 自动播放单词音频
            if (this.audio0Icon.isEnabled()) {
                audioPlayIconClickListener.onClick(this.audio0Icon);
            } else if (this.audio1Icon.isEnabled()) {
                audioPlayIconClickListener.onClick(this.audio1Icon);
            }
        }
    }

    @Override
    public void onResponseData(int action, String requestUrl, JSONArray jsonArray,
                                  String jsonString, byte[] byteArray) {
        // Only action 72, the word-book request, is handled; other action codes fall through to
        // default.
        switch (action) {
            case 72: // 添加单词本返回
                // 重要：检查这是否是我们关心的请求
                if (!requestUrl.equals(pendingRequestTag)) {
                    return; // 忽略其他请求的回调
                }
                // The message reports success only when the response body is exactly "OK". The
                // prefix follows the same word-book check as the button label.
                String prefix = this.activity.unitCursor == -100 ? "移出" : "添加";
                String word = this.wordEnText.getText().toString();
                String info = jsonString.equals("OK") ? prefix + "单词“" + word + "”成功。" :
                        "未能正确" + prefix + "单词“" + word + "”，请稍后再试。";

                Toast.makeText(this.activity, info, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() { //释放内存资源。
        super.onDestroyView();
        // Setting destroyed makes the timer and score callbacks return early if they fire after
        // the view is gone.
        this.destroyed = true;
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            // Stop is called only while playing, and release always follows, before the field is
            // nulled.
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        if (this.audioPlayer != null) {
            this.audioPlayer.release();
            this.audioPlayer = null;
        }
        // Cancelling keeps onTick and onFinish from touching released views or the recorder.
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }
    }

    public class AudioPlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Playback is refused unless idle (state 0), so a tap during recording or another
            // playback is ignored.
            if (recordState != 0) { // 录音空闲时才可播放
                return;
            }
            String path = (String) v.getTag();
            if (path == null) {
                return;
            }
            if (!AudioConverter.fileExists(path)) {
                return;
            }
            if (mediaPlayer == null) return;

            // The state is set to playing before prepare, so taps made during preparation are
            // rejected.
            recordState = 3; // 播放中
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            try {
                // reset() returns the player to its idle state, so setDataSource can be called
                // again after earlier playbacks.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // 恢复麦克风图标
                recordIcon.setImageResource(R.drawable.ic_record);
                // clickedViewId is assigned only after prepare succeeds. At this point it still
                // names the view from the previous playback, and that is the icon this restores.
                if (clickedViewId == R.id.ivAudio0) {
                    resetPlayIcon(audio0Icon);
                } else if (clickedViewId == R.id.ivAudio1) {
                    resetPlayIcon(audio1Icon);
                } else if (clickedViewId == R.id.ivPlayrecord || clickedViewId == R.id.rlPlayRecord ||
                        clickedViewId == R.id.tvPlayrecordText) {
                    resetPlayIcon(playRecordIcon);
                }
                hasPlayedRecord = true;
                // A failed prepare returns to idle, so recording and playback can be tried again.
                recordState = 0;
                if (recordDone) {
                    String recordHint = String.format(Locale.CHINESE,
                            "点击录音，%d秒后自动结束", recordSeconds);
                    recordHintText.setText(recordHint);
                }
                return;
            }
            // While playing, the tapped view's icon drops to level 0 and the other two play icons
            // are reset, so only one shows as active.
            if (!mediaPlayer.isPlaying()) {
                clickedViewId = v.getId();
                if (clickedViewId == R.id.ivAudio0) {
                    audio0Icon.setImageLevel(0);
                    resetPlayIcon(audio1Icon);
                    resetPlayIcon(playRecordIcon);
                } else if (clickedViewId == R.id.ivAudio1) {
                    audio1Icon.setImageLevel(0);
                    resetPlayIcon(audio0Icon);
                    resetPlayIcon(playRecordIcon);
                } else if (clickedViewId == R.id.ivPlayrecord || clickedViewId == R.id.rlPlayRecord ||
                        clickedViewId == R.id.tvPlayrecordText) {
                    playRecordIcon.setImageLevel(0);
                    resetPlayIcon(audio1Icon);
                    resetPlayIcon(audio0Icon);
                }
                mediaPlayer.start();
            }
        }
    }

    /**
     * The id of the view whose audio is playing; the failure path in AudioPlayClickListener reads
     * it to pick an icon.
     */
    public int clickedViewId;

    public class RecordClickListener implements View.OnClickListener {
        public final WordRead owner = WordRead.this;

        @Override
        public void onClick(View v) {
            // A tap while recording ends it early. It cancels the timer and runs onFinish
            // directly, which stops the recorder the same way a timeout does.
            if (recordState == 1 && countdownTimer != null) { // 录音中点击则停止
                countdownTimer.cancel();
                countdownTimer.onFinish();
                return;
            }
            if (recordState != 0) { // 录音空闲时才可录音
                return;
            }
            // Moving to state 1 before asking for permission makes repeat taps during the dialog
            // return at the idle check above.
            recordState = 1; // 进入录音状态

            activity.askPermissions(9, new PermissionResultListener(),
                    Manifest.permission.RECORD_AUDIO); // 就这一个权限
        }

        public class PermissionResultListener implements BaseActivity.PermissionCallback {
            @Override
            public void onPermissionResult(int requestcode, int[] grantResults) {
                // Request code 9 matches the askPermissions call above. Only the first result is
                // checked, since a single permission is requested.
                if (requestcode == 9) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // 此时权限已确认
                        WordRead.this.playRecordIcon.setImageLevel(0);
                        WordRead.this.recordIcon.setImageResource(R.drawable.ic_record_u);

                        // 需要录音，准备录音器
                        String audioName = MainApp.settings.selectedLessonId + "_" + WordRead.this.currentWord.wordId;
                        String audioPath = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId +
                                "/audio/" + audioName;
                        // The recorder comes from the holder's shared INSTANCE. onFinish nulls
                        // this field, so each new recording fetches it again.
                        if (WordRead.this.audioPlayer == null) {
                            WordRead.this.audioPlayer = AudioRecorder.InstanceHolder.INSTANCE;
                        }
                        WordRead.this.audioPlayer.recordTo(audioPath, new ConvertAndUploadTask(RecordClickListener.this,
                                audioPath, audioName));
                        // The countdown runs for recordSeconds, with one tick per second. For
                        // example, 2 seconds gives a 2000 ms timer.
                        WordRead.this.countdownTimer = new RecordCountdownTimer(recordSeconds * 1000, 1000L);
                        WordRead.this.countdownTimer.start();
                        WordRead.this.audioPlayer.setListener(null);
                    } else {
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                        // On denial the state goes back to idle, so the record button works again.
                        recordState = 0;
                    }
                }
            }
        }
    }

    public class RecordCountdownTimer extends CountDownTimer {
        public final int totalSeconds;

        public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Whole seconds of the full duration, used as the upper bound for the tick display;
            // 3000 ms gives 3.
            this.totalSeconds = (int) (millisInFuture / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing() || destroyed) return;
            if (audioPlayer == null) return;
            if (recordState == 1) {
                // Integer division truncates the remaining time. For example, 2999 ms shows as 2,
                // and the first tick of a 3-second timer shows at most 3.
                int seconds = (int) (millisUntilFinished / 1000);
                if (seconds >= 0 && seconds <= totalSeconds) {
                    String recordStopHint = String.format(Locale.CHINESE,
                            "点击停止或%d秒后结束", seconds);
                    recordHintText.setText(recordStopHint);
                }
            }
        }

        @Override
        public void onFinish() {
            if (activity.isFinishing() || destroyed) return;
            // A non-null recorder means recording is still running; after stopping, the field is
            // nulled so a later timer or tap cannot stop it twice.
            if (audioPlayer != null) { // 录音还在进行中
                try {
                    audioPlayer.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                audioPlayer = null;
            }
        }

    }

    public class RecordScoreListener implements AudioScoreCallback.ScoreResultListener {
        @Override
        public void onResult(int code, String StrScore, int score, String StrTips) {
            if (activity.isFinishing() || destroyed) return;
            // 若评分不成功就不显示盾了
            if (code == 0) { // 评分成功
                // The stored best score is replaced when there was no earlier attempt (negative),
                // or when the new score text parses to a larger number than the stored one.
                if (currentWord.score1 < 0) {
                    currentWord.scoreText1 = StrScore;
                    currentWord.score1 = score;
                } else if (Double.parseDouble(StrScore) > Double.parseDouble(currentWord.scoreText1)) {
                    currentWord.scoreText1 = StrScore;
                    currentWord.score1 = score;
                }
                // 看历史分
                String historyScore = String.format(Locale.CHINESE, "本人最高得分：%s", currentWord.scoreText1);
                historyScoreText.setText(historyScore);
                historyScoreLayout.setVisibility(View.VISIBLE);

                // Score n fills the first n shields and leaves the rest empty. For example, a
                // score of 3 fills shields 1–3 and leaves 4 and 5 empty.
                if (score >= 1) {
                    shield1Icon.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield1Icon.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (score >= 2) {
                    shield2Icon.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield2Icon.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (score >= 3) {
                    shield3Icon.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield3Icon.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (score >= 4) {
                    shield4Icon.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield4Icon.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (score >= 5) {
                    shield5Icon.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield5Icon.setImageResource(R.drawable.ic_shield_full_u);
                }
                shieldLayout.setVisibility(View.VISIBLE);
            } else {
                shieldLayout.setVisibility(View.INVISIBLE);
            }

            scoreLayout.setVisibility(View.VISIBLE);
            String scoreInfo = String.format(Locale.CHINESE, "得分：%s", StrScore);
            scoreText.setText(scoreInfo);
            commentText.setText(StrTips);
            // Records that a result has arrived; the playback failure path checks it before
            // restoring the record hint.
            recordDone = true;
            // The record hint and icons are reset here only if playback has already failed once.
            if (hasPlayedRecord) {
                String recordHint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordHintText.setText(recordHint);
                recordIcon.setImageResource(R.drawable.ic_record);
                resetPlayIcon(playRecordIcon);
            }
        }
    }

    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 跳到指定页
            NavController navController;
            int actionId;
            if (v == preButton) {
                activity.playClickSound();
                // The position never goes below 0. With loadState 1 the read screen is reopened at
                // the new position; otherwise it returns to the main word screen.
                if (activity.wordPosition > 0) {
                    activity.wordPosition--;
                }
                if (activity.loadState == 1) {
                    navController = activity.navController;
                    actionId = R.id.id_wordread;
                } else {
                    navController = activity.navController;
                    actionId = R.id.id_wordmain;
                }
            } else if (v == nextButton) { // 点击“下一个”
                activity.playClickSound();
                // An unattempted word is recorded as score 0 before leaving it, so its stored
                // score1 is no longer negative.
                if (currentWord.score1 < 0) { // 未得分时记0分
                    currentWord.scoreText1 = "0";
                    currentWord.score1 = 0;
                }
                String nextText = nextButton.getText().toString();
                // Behaviour follows the label set in onViewCreated, so these strings must match
                // those labels exactly.
                switch (nextText) {
                    case "继续": // 跳转到听写
                        if (currentWord.score1 < 0) { // 未得分时记0分
                            currentWord.scoreText1 = "0";
                            currentWord.score1 = 0;
                        }
                        navController = activity.navController;
                        actionId = R.id.id_wordwrite;
                        break;

                    case "下一个": // 保存进度，跳转到读音下一个
                        // Progress is saved before the position moves, then the read destination
                        // is opened again for the next word.
                        activity.saveWordProgress();

                        activity.wordPosition++;
                        navController = activity.navController;
                        actionId = R.id.id_wordread;
                        break;

                    case "结束":  // 保存进度，跳转到完成界面
                        // Progress is saved before leaving. Word-book mode returns to the word
                        // book, and other units open the finish screen.
                        activity.saveWordProgress();

                        if (activity.unitCursor == -100) {
                            navController = activity.navController;
                            actionId = R.id.id_wordbook;
                        } else {
                            navController = activity.navController;
                            actionId = R.id.id_wordfinish;
                        }
                        break;

                    // An unrecognised label leaves the screen without navigating.
                    default:
                        return;
                }
            } else {
                return;
            }

            // Reached only after a branch above has set both the controller and the destination
            // id.
            navController.navigate(actionId, null, null);
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        public final WordRead owner = WordRead.this;

        @Override
        public void onClick(View v) {
            // With no word list there is nothing to list, so the menu is not shown.
            if (activity.wordEntries == null) return;
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, v);

            Menu menu = popupMenu.getMenu();
            int count = activity.wordEntries.size();

            for (int i = 0; i < count; i++) {
                WordsFragment.WordItem item = activity.wordEntries.get(i);
                // Item ids start at 1 and the order follows the list index. For example, the third
                // word gets id 3 and order 2, so WordMenuItemClickListener gets index plus one.
                menu.add(0, i + 1, i, item.word);
            }
            popupMenu.setOnMenuItemClickListener(new WordMenuItemClickListener(this));
            popupMenu.show();
        }
    }

}
