/*
 * Runs one listening multiple-choice question, taken from activity.listeningItems at
 * activity.exerciseIndex. onViewCreated reads the question map, plays its audio when the file
 * exists on disk, builds one tappable row per option, and restores the marks from an earlier
 * visit. Option taps and tip taps update the shared counters totalCount and wrongCount.
 * NavClickListener turns those counters into a score on Next, writes the result into the question
 * map once, and posts it when exerciseBookId is positive. navigateToQuestion chooses the next
 * screen from the target question's QType, and onDestroyView stops the tip timer and releases the
 * player.
 */
package com.brineria.xgntbkt.columns.ceyan;

import app.audio.recording.TaskExecutors;
import app.audio.recording.HttpRequestTask;
import com.brineria.xgntbkt.utilitis.MathTools;
import app.common.text.AudioConverter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Relies on the activity, rootView, TAG, layoutId and onResponseData members of TaskExecutors. The
 * host activity holds the question list and the current index, which the Prev and Next buttons and
 * the popup menu change before navigating.
 */
public class exerType4 extends TaskExecutors {
    /**
     * totalCount counts option releases plus tip reveals. wrongCount counts wrong releases plus
     * tip reveals, so it never exceeds totalCount. selectedIndex is the zero-based tag of the last
     * released option, or -1 until one is tapped. onViewCreated resets all three for each view.
     */
    public int totalCount, wrongCount, selectedIndex;
    public TextView tipView;
    public Button prevButton, nextButton;
    public LinearLayout itemsLayout;
    public ImageView resultIcon;
    /**
     * Holds the same map object that sits in listeningItems, not a copy. The keys written here
     * (ExerciseScore5, ExerciseAnswer, Submited) are therefore still present when this question is
     * shown again.
     */
    public HashMap<String, Object> questionData;
    /**
     * Created in onViewCreated, then released and set to null in onDestroyView. The play and stop
     * handler returns early when it is null.
     */
    public MediaPlayer audioPlayer;
    /**
     * Created only when the question has a non-empty Note. That is also the only case in which the
     * tip view gets its click listener, so TipClickListener never sees it null.
     */
    public TipTimer tipTimer;
    /**
     * Holds the tag of the latest add or remove request. onResponseData drops replies carrying any
     * other tag, so repeated presses produce a toast only for the last one.
     */
    public String pendingRequestTag;

    /**
     * Serves both Prev and Next. Prev only moves back and navigates; only Next computes and
     * records a result.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Stays -1 when no option was released on this view. That -1 is what gets stored as
            // ExerciseScore5 and sent as score5.
            int answerScore = -1;
            if (view == prevButton) {
                activity.playClickSound();
                // Keeps exerciseIndex from going below 0. The button is also hidden on the first
                // question.
                if (activity.exerciseIndex > 0)
                    activity.exerciseIndex--;
                navigateToQuestion(exerType4.this, activity.exerciseIndex);
            } else if (view == nextButton) {
                if (selectedIndex >= 0) {
                    String answer = (String) questionData.get("Answer");
                    // Answer holds the zero-based option index as text, so "1" matches option B,
                    // whose tag is 1.
                    int bonus = (!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(selectedIndex))) ? 60 : 0;
                    // The score is 40 times the share of attempts that were not wrong, plus 60 if
                    // the final choice is the key. Example: three option taps, two wrong, the last
                    // one right gives totalCount 3 and wrongCount 2, so 40 * 1 / 3 + 60 = 73.33
                    // before MathTools.get5Score. totalCount is at least 1 here, because
                    // selectedIndex only becomes non-negative after a tap has incremented it.
                    double score = 40.0 * (totalCount - wrongCount) / totalCount + bonus;
                    // The raw score always lies between 0 and 100, because wrongCount never
                    // exceeds totalCount. A right first tap gives 40 * 1 / 1 + 60 = 100. A tip
                    // reveal followed by a right tap gives totalCount 2 and wrongCount 1, so 20 +
                    // 60 = 80.
                    answerScore = MathTools.get5Score(score);
                }
                activity.playClickSound();
                // Only the first Next press on a question records anything. On later visits, even
                // after a different tap, ExerciseScore5, ExerciseAnswer and the upload stay as
                // they were. A question left unanswered is stored with score -1 and answer "-1".
                if (!questionData.containsKey("ExerciseScore5")) {
                    questionData.put("ExerciseScore5", answerScore);
                    questionData.put("ExerciseAnswer", String.valueOf(selectedIndex));
                    // Results are flagged and uploaded only when exerciseBookId is positive. Other tab
                    // values, including -200, keep the result locally only.
                    if (activity.gameItems != null && activity.exerciseUnitIndex >= 0 && activity.exerciseBookId > 0)
                        activity.gameItems.get(activity.exerciseUnitIndex).put("DataUpdate", 1);
                    if(activity.exerciseBookId > 0) {
                        int qid = (Integer) questionData.get("ID");
                        HashMap<String, String> params = new HashMap<>();
                        String url = "https://app.service.example/v3/exerdata/submitexer";
                        params.put("unitid", String.valueOf(activity.exerciseBookId));
                        params.put("exerindex", String.valueOf(activity.exerciseIndex));
                        params.put("exerid", String.valueOf(qid));
                        params.put("score5", String.valueOf(answerScore));
                        params.put("score100", "0");
                        params.put("answer", String.valueOf(selectedIndex));
                        // Request code 29 tags the submit. onResponseData in this class reacts to
                        // code 77 only, so the reply to this submit is not examined here.
                        HttpRequestTask httpRequestTask = new HttpRequestTask(url, 29, params, activity);
                        httpRequestTask.executeOnExecutor(TaskExecutors.taskExecutor);
                    }
                    // Set on every first Next press, whether or not the upload branch ran.
                    questionData.put("Submited", 1);
                }
                // Branches on the literal label set in onViewCreated: 继续 on every question except
                // the last, 结束 on the last.
                if (nextButton.getText().equals("继续")) {
                    // exerciseIndex is advanced before navigating. If the next question's QType has no
                    // case, the index moves but the screen does not.
                    navigateToQuestion(exerType4.this, ++activity.exerciseIndex);
                } else if (nextButton.getText().equals("结束")) {
                    // On the last question the index is not advanced; the finish screen opens
                    // instead.
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling the timer keeps onFinish from writing to a view that is gone. The player is
        // stopped only if it is playing, then released and nulled so that later handler calls
        // return early.
        super.onDestroyView();
        if (tipTimer != null) {
            tipTimer.cancel();
        }
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying())
                audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fills the base class's TAG and layoutId before inflating the same layout.
        TAG = "ExerType4";
        layoutId = R.layout.fragment_exertype4;
        return inflater.inflate(R.layout.fragment_exertype4, container, false);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View viewGroup, Bundle bundle) {
        // 判断参数是否正确和完整
        if ((activity.exerciseIndex >= activity.listeningItems.size())
                || ((questionData = activity.listeningItems.get(activity.exerciseIndex)) == null)) {
            // Runs when the index is past the end of the list or the entry is null. The screen
            // leaves before super.onViewCreated, so none of the rootView lookups below run. A
            // value of -200 returns to id_exerbook; any other value goes to id_exerstart.
            if (activity.exerciseBookId == -200)
                activity.navController.navigate(R.id.id_exerbook, null, null);
            else
                activity.navController.navigate(R.id.id_exerstart, null, null);
            return;
        }
        super.onViewCreated(viewGroup, bundle);

        // 显示布局内各对象
        TextView col = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button goBack = rootView.findViewById(R.id.btGoback);
        resultIcon = rootView.findViewById(R.id.ivIfdo);

        totalCount = 0;
        wrongCount = 0;
        selectedIndex = -1;

        // 设置“返回”按钮的事件处理
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 播放点击音效
                activity.playClickSound();
                // Uses the same dialogIndex test that hides the return button, so back and return
                // agree on where to go.
                if (activity.dialogIndex == 0)
                    activity.navController.navigate((activity.exerciseBookId == -200)
                            ? R.id.id_exerbook : R.id.id_ceyan, null, null);
                else
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        });

        // 设置“菜单”按钮的事件处理
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        int count = activity.listeningItems.size();
        // Shows a 1-based position: exerciseIndex 2 in a list of 10 gives "3/10".
        col.setText(String.format(Locale.CHINESE, "同步测验（听力选择题） %d/%d", activity.exerciseIndex + 1, count));
        // 显示“上一题”和“下一题”按钮
        prevButton.setText("上一题");
        if (activity.exerciseIndex == 0)
            prevButton.setVisibility(View.INVISIBLE);
        else
            prevButton.setVisibility(View.VISIBLE);
        // With 10 questions, only index 9 gets 结束, which sends Next to the finish screen.
        nextButton.setText((activity.exerciseIndex == count - 1) ? "结束" : "继续");

        // “返回”按钮的事件处理
        Space spView = rootView.findViewById(R.id.spGoback);
        // When dialogIndex is 0, the extra return button and its spacer are removed from the
        // layout. Otherwise the button leads to the finish screen, the same target ivBack uses in
        // that case.
        if (activity.dialogIndex == 0) {
            goBack.setVisibility(View.GONE);
            spView.setVisibility(View.GONE);
        } else {
            goBack.setVisibility(View.VISIBLE);
            spView.setVisibility(View.VISIBLE);
            goBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        // 设置“播放”或“暂停”按钮的事件处理
        final String filename = (String) questionData.get("Media");
        // The image's tag carries the play state. It is 0 when stopped, 1 when playing, and null
        // when no audio file exists; the click handler unboxes it as an Integer.
        final ImageView exerciseImage = rootView.findViewById(R.id.ivExercise);
        // 默认设置为未播放状态
        exerciseImage.setTag(0);
        audioPlayer = new MediaPlayer();
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                exerciseImage.setTag(0);// 播放结束后设置为未播放
                exerciseImage.setImageResource(R.drawable.ic_play_audio);
            }
        });
        audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                exerciseImage.setTag(0);// 播放出错后设置为未播放
                exerciseImage.setImageResource(R.drawable.ic_play_audio);
                // Returning false from onError makes MediaPlayer also call the completion
                // listener, which sets the same stopped state again.
                return false;
            }
        });
        // 显示题目说明
        TextView exerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        // Names of two characters or fewer, such as "" or "0", count as no audio. The prompt text
        // changes and the play image is hidden.
        if ((filename == null) || (filename.length() <= 2)) {
            exerciseInfo.setText("请根据题干，选出正确的选项。");
            exerciseImage.setVisibility(View.GONE);
        } else {
            exerciseInfo.setText("听语音，选答案。");
            // For example, selectedGroupId 3 and Media "q1.mp3" give filesDir +
            // "/book3/audio/q1.mp3".
            final String audioPath = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/audio/" + filename;
            File file = new File(audioPath);
            // Only an existing, non-empty regular file is played. Playback starts as soon as the
            // view is built, so the image begins in the playing state.
            if (file.exists() && file.isFile() && (file.length() > 0)) {
                if (audioPlayer != null) {
                    if (audioPlayer.isPlaying())
                        audioPlayer.stop();
                    audioPlayer.reset();
                    try {
                        audioPlayer.setDataSource(audioPath);
                        audioPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    audioPlayer.start();
                }
                exerciseImage.setTag(1);// 标记正在播放
                exerciseImage.setImageResource(R.drawable.ic_pause_audio);
                // Tag 0 resets the player, loads and prepares the file, and starts it from the
                // beginning. Tag 1 calls stop rather than pause, so the next tap again plays from
                // the start.
                exerciseImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 设置播放或暂停按钮的图标和状态
                        int tag = (Integer) view.getTag();

                        if (tag == 0) {
                            // 在未播放状态下，开始播放
                            if (audioPlayer == null)
                                return;
                            if (audioPlayer.isPlaying())
                                audioPlayer.stop();
                            audioPlayer.reset();// 重置音频源
                            // 设置音频源
                            try {
                                audioPlayer.setDataSource(audioPath);
                                audioPlayer.prepare();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            audioPlayer.start();

                            exerciseImage.setTag(1);// 标记正在播放
                            exerciseImage.setImageResource(R.drawable.ic_pause_audio);

                        } else {
                            // 在播放状态下，暂停播放
                            if (audioPlayer == null)
                                return;
                            if (audioPlayer.isPlaying())
                                audioPlayer.stop();
                            exerciseImage.setTag(0);// 标记为未播放
                            exerciseImage.setImageResource(R.drawable.ic_play_audio);
                        }
                    }
                });
            } else {
                // 没有相应的音频文件
                exerciseImage.setTag(null);
                // No click listener is set in this branch, so the play image shows but does
                // nothing.
                exerciseImage.setImageResource(R.drawable.ic_play_audio);
            }
        }
        // 显示题目的题干
        TextView exerciseQuestion = rootView.findViewById(R.id.tvQuestion);
        String msg = (String) questionData.get("Question");
        // Question text is rendered as HTML; a missing or empty value shows blank.
        exerciseQuestion.setText(!TextUtils.isEmpty(msg) ?
                Html.fromHtml(msg) : "");
        // 显示题目的点睛之笔
        tipView = rootView.findViewById(R.id.tvTips);
        if (!TextUtils.isEmpty((String) questionData.get("Note"))) {
            tipView.setVisibility(View.VISIBLE);
            tipView.setOnClickListener(new TipClickListener());
            // Both arguments are 3000 ms, so the timer runs a single interval and its only effect
            // comes from onFinish.
            tipTimer = new TipTimer(3000, 3000);
        } else
            tipView.setVisibility(View.GONE);
        // One listener serves every option row and tells the rows apart by the integer tag set on
        // each.
        AnswerTouchListener answerTouchListener = new AnswerTouchListener();
        // 动态生成 LinearLayout 列表
        itemsLayout = rootView.findViewById(R.id.llItems);
        msg = (String) questionData.get("Items");
        if ((msg != null) && (msg.trim().length() > 0)) {
            // Options are separated by CRLF. "cat\r\ndog" gives rows "A. cat" with tag 0 and "B.
            // dog" with tag 1, and those tags are compared with Answer.
            String[] items = msg.split("\r\n");
            for (int i = 0; i < items.length; i++) {
                msg = (char) ('A' + i) + ". " + items[i];
                // 创建 TextView
                TextView textItem = new TextView(activity);
                textItem.setGravity(Gravity.START);
                textItem.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                // 创建 LinearLayout.LayoutParams，并设置宽度、高度和 margin
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                layoutParams.gravity = Gravity.START;
                layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                textItem.setLayoutParams(layoutParams);
                textItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                // This call replaces the padding set when the row was created, leaving vertical
                // padding only.
                textItem.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                textItem.setText(msg);
                textItem.setTextColor(Color.WHITE);
                textItem.setBackgroundResource(R.drawable.gradual_blue);
                // 获取图标
                Drawable drawable = activity.getDrawable(R.drawable.shape_none);
                if (drawable != null)
                    drawable.setBounds(0, 0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                textItem.setCompoundDrawablePadding(0);
                textItem.setCompoundDrawables(drawable, null, null, null);
                // 设置点击事件处理方法
                textItem.setOnTouchListener(answerTouchListener);
                textItem.setTag(i);
                // 将 TextView 添加到 itemsLayout 中
                itemsLayout.addView(textItem);
            }
        }

        // Restoring runs only when a non-negative score was stored, which means an option was
        // chosen before the first Next. A stored 3 or more shows level 1 and a stored 2 shows
        // level 0. In every other case, including a stored -1, the icon is set to level 2, the
        // unanswered look.
        if (questionData.containsKey("ExerciseScore5") && ((int) questionData.get("ExerciseScore5") >= 0)) {
            int exerciseScore = (int) questionData.get("ExerciseScore5");
            // 设置题目结果的图标
            if (exerciseScore >= 0)
                resultIcon.setImageLevel(exerciseScore >= 3 ? 1 : 0);
            else
                resultIcon.setImageLevel(2);
            // Restoring selectedIndex also makes ACTION_CANCEL give the chosen row its light
            // background again.
            selectedIndex = Integer.parseInt((String) questionData.get("ExerciseAnswer"));
            // The chosen row gets the right or wrong icon and the light background. The key row,
            // if it is a different row, gets the key icon. A missing Answer becomes "-1", which
            // matches no row.
            for (int i = 0; i < itemsLayout.getChildCount(); i++) {
                msg = (String) questionData.get("Answer");
                if (msg != null)
                    msg = msg.trim();
                else
                    msg = "-1";
                if (i == selectedIndex) {
                    TextView textItem = (TextView) itemsLayout.getChildAt(i);
                    // 获取图标
                    int iconId = msg.equals(String.valueOf(selectedIndex)) ? R.drawable.ic_right : R.drawable.ic_wrong;
                    Drawable drawable = activity.getDrawable(iconId);
                    if (drawable != null) {
                        // 获取 padding 值
                        int paddingStart = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        int iconSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                        drawable.setBounds(paddingStart, 0, paddingStart + iconSize, iconSize);
                    }
                    // 设置 Drawable 到 TextView
                    textItem.setCompoundDrawables(drawable, null, null, null);
                    textItem.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    textItem.setBackgroundResource(R.drawable.gradual_lblue);
                } else if (msg.equals(String.valueOf(i))) {
                    TextView textItem = (TextView) itemsLayout.getChildAt(i);
                    // 获取图标
                    Drawable drawable = activity.getDrawable(R.drawable.ic_key_answer);
                    if (drawable != null)
                        drawable.setBounds(0, 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                    // 设置 Drawable 到 TextView
                    textItem.setCompoundDrawablePadding(0);
                    textItem.setCompoundDrawables(drawable, null, null, null);
                }
            }
        } else
            resultIcon.setImageLevel(2);
        // 得到本题的序号
        int exerciseId = (Integer) questionData.get("ID");
        // 设置“加入错题本”按钮的事件处理
        Button btAddExercise = rootView.findViewById(R.id.btAddexercise);
        // Both labels use service 77. The server tells add from remove by the unitid sent, and
        // onResponse picks its wording from the same exerciseBookId test.
        if (activity.exerciseBookId == -200) {
            btAddExercise.setText("移出错题本");
            Drawable drawable2 = getResources().getDrawable(R.drawable.ic_remove_word);
            drawable2.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddExercise.setCompoundDrawables(null, drawable2, null, null);
        } else {
            btAddExercise.setText("加入错题本");
            Drawable drawable2 = getResources().getDrawable(R.drawable.ic_add_word);
            drawable2.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddExercise.setCompoundDrawables(null, drawable2, null, null);
        }
        // exerciseId comes from the question's ID. Only a positive ID sends a request; 0 or less
        // does nothing.
        btAddExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (exerciseId > 0) {
                    activity.m_Loading = true;
                    HashMap<String, String> parameters = new HashMap<>();
                    String serviceName = "https://app.service.example/v3/exerdata/addexercise";
                    parameters.put("exerid", String.valueOf(exerciseId));
                    parameters.put("unitid", String.valueOf(activity.exerciseBookId));
                    HttpRequestTask httpRequestTask = new HttpRequestTask(serviceName, 77, parameters, activity);
                    // The tag is stored before the task starts, so the reply always finds
                    // pendingRequestTag already set to its own tag.
                    pendingRequestTag = httpRequestTask.requestTag;
                    httpRequestTask.executeOnExecutor(TaskExecutors.taskExecutor);
                }
            }
        });

        // 设置“上一题”和“下一题”按钮事件处理
        NavClickListener clickListener = new NavClickListener();
        // A single listener compares the clicked view with prevButton and nextButton.
        prevButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
    }

    @Override
    public void onResponseData(int serviceCode, String requestTag, JSONArray array, String docname, byte[] data) {
        // The toast text depends on docname: "OK" gives the success text, and anything else gives
        // the retry text. The verb is 移出 when exerciseBookId is -200 and 添加 otherwise, the same
        // test that labels the button.
        if (serviceCode == 77) {
            if (!requestTag.equals(pendingRequestTag))
                return;
            String operName = activity.exerciseBookId == -200 ? "移出" : "添加";
            String msg = docname.equals("OK") ? AudioConverter.newBuilder(operName)
                    + "错题本成功。" : AudioConverter.join("未能正确", operName) + "错题本，请稍后再试。";
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static, and takes the fragment only to reach its activity. It reads QType from the target
     * entry, not from this question. QType values 10, 12 and any others not listed fall to
     * default, so nothing opens.
     */
    public static void navigateToQuestion(exerType4 instance, int index) {
        // 跳转到指定索引的题目
        switch ((int) instance.activity.listeningItems.get(index).get("QType")) {
            case 1:
                instance.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                instance.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                instance.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                instance.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                instance.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                instance.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                instance.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                instance.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                instance.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            // QType 11 and 13 both open the id_exertype11 screen.
            case 11:
            case 13:
                instance.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                instance.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                instance.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                instance.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a popup listing every question's Title in list order. The third question gets item id
     * 3 and order 2, because ids start at 1 while the order starts at 0.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // 如果目录项为空，则不处理相应事件
            if (activity.listeningItems == null)
                return;

            // 播放点击音效
            activity.playClickSound();

            // 创建 PopupMenu 对象
            PopupMenu popupMenu = new PopupMenu(activity, view);
            Menu menu = popupMenu.getMenu(); // 获取 PopupMenu 中的 Menu 对象

            // 遍历列表，将每个字符串作为一个 MenuItem 添加到 Menu 中
            int menuSize = activity.listeningItems.size();
            for (int i = 0; i < menuSize; i++) {
                String caption = (String) activity.listeningItems.get(i).get("Title");
                menu.add(Menu.NONE, i + 1, i, caption);
            }

            // 设置 PopupMenu 的点击监听器
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int index = AudioConverter.findMenuIndex(activity, menuItem, 1);
                    // exerciseIndex is set before navigating so the target screen loads the chosen
                    // question.
                    activity.exerciseIndex = index;
                    navigateToQuestion(exerType4.this, index);
                    return true;
                }
            });

            // 显示 PopupMenu
            popupMenu.show();
        }
    }

    /**
     * A reveal counts only while the label reads 点击提示. It adds one attempt and one wrong answer,
     * costing score much like a wrong tap.
     */
    public class TipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (tipView.getText().equals("点击提示")) {
                totalCount++;
                wrongCount++;
                String msg = (String) questionData.get("Note");
                if (!TextUtils.isEmpty(msg))
                    tipView.setText(msg);
                // Cancelling first makes a reveal restart the full 3 seconds instead of keeping an
                // older countdown.
                tipTimer.cancel();
                tipTimer.start();
            }
        }
    }

    /**
     * onFinish puts the prompt label back, which re-enables TipClickListener. It skips the update
     * once the fragment is detached or tipView is null.
     */
    public class TipTimer extends CountDownTimer {
        public TipTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            if (getActivity() != null)
                if (tipView != null)
                    tipView.setText("点击提示");
        }
    }

    /**
     * Returns true for every event, so the rows get no click callbacks and the whole touch
     * sequence is handled here.
     */
    public class AnswerTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 处理按钮点击事件
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled touch restores the light background only on the row that is already
                // selected, and the plain blue on every other row.
                v.setBackgroundResource((int) v.getTag() == selectedIndex ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Every release counts as one attempt, including a repeated tap on the same
                // option. This feeds the denominator of the score.
                totalCount++;
                TextView textItem = (TextView) v;
                // Each release replaces the selection, so only the last tapped option is what Next
                // records.
                selectedIndex = (int) v.getTag();
                String answer = (String) questionData.get("Answer");
                // Every other row is reset to the plain background. The key row gets
                // ic_key_answer, so the correct option is revealed after any tap, right or wrong,
                // and the rest get the empty shape.
                for (int j = 0; j < itemsLayout.getChildCount(); j++) {
                    if (j != selectedIndex) {
                        TextView view = (TextView) itemsLayout.getChildAt(j);
                        view.setBackgroundResource(R.drawable.gradual_blue);
                        int iconId = (!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(j))) ?
                                R.drawable.ic_key_answer : R.drawable.shape_none;
                        Drawable drawable = activity.getDrawable(iconId);
                        if (drawable != null)
                            drawable.setBounds(0, 0,
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                        view.setCompoundDrawables(drawable, null, null, null);
                        view.setCompoundDrawablePadding(0);
                    }
                }
                // 获取图标
                if (!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(selectedIndex))) {
                    resultIcon.setImageLevel(1);// image_空白，image_1：对号，image_0：错号
                    activity.playRightSound();
                    Drawable drawable = activity.getDrawable(R.drawable.ic_right);
                    if (drawable != null)
                        drawable.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4) + getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    // 设置 Drawable 到 TextView
                    textItem.setCompoundDrawables(drawable, null, null, null);
                    textItem.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    textItem.setBackgroundResource(R.drawable.gradual_lblue);
                } else {
                    resultIcon.setImageLevel(0);// image_空白，image_1：对号，image_0：错号
                    activity.playWrongSound();
                    Drawable drawable = activity.getDrawable(R.drawable.ic_wrong);
                    if (drawable != null)
                        drawable.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4) + getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    // 设置 Drawable 到 TextView
                    textItem.setCompoundDrawables(drawable, null, null, null);
                    textItem.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    textItem.setBackgroundResource(R.drawable.gradual_lblue);
                    wrongCount++;
                }
                // The Note is shown after every release, but no timer is started here. While the
                // label reads anything other than 点击提示, tip taps are ignored until a running
                // timer's onFinish restores it.
                String msg = (String) questionData.get("Note");
                if (!TextUtils.isEmpty(msg))
                    tipView.setText(msg);
            }
            return true;
        }
    }
}
