/*
 * Shows one image-choice exercise for the word at unitInfo.StudyingIndex. onViewCreated picks that
 * word and its exercise at exerciseIndex, shows the question text and optional prompt audio, and
 * lays out the option images two per row. It then refreshes the stars, wires the buttons, creates
 * a CountdownTask and plays the prompt. calculateScores walks every word of the unit to refresh
 * the unit totals in unitInfo, then sets the three star images for the current word; it runs
 * during setup and again whenever audio playback completes. onAnswerResult handles the
 * add-to-word-book reply, and reportExerciseStats sends the current word's scores through
 * ApiRequest.
 */
package com.brineria.xgntbkt.columns.word;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.application.MainApp;
import com.brineria.xgntbkt.columns.wordunit.CountdownTask;
import com.brineria.xgntbkt.columns.diandu.OptionTouchListener;
import com.brineria.xgntbkt.userdata.BookInfo;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import com.brineria.xgntbkt.utilitis.AudioUtils;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

import helpers.CommonHelper;

public class WordExercise2 extends BaseFragment {

    /**
     * Captured from MainApp.appState when the fragment is constructed, so a later replacement of
     * appState.unitInfo does not reach this fragment.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.appState.unitInfo;
    /**
     * Raw list; every read casts the element to TextbookSentences.WordItem2.
     */
    public final ArrayList wordList = unitInfo.m_wordlist;
    // 当前单词
    public TextbookSentences.WordItem2 currentUnit;
    /**
     * The exercise at currentUnit.exerciseIndex, chosen in onViewCreated.
     */
    public TextbookSentences.ExerciseItem currentQuestion;
    public Button previousButton, nextButton;
    public TextView tipsView;
    public ImageView audioButton, star1Image, star2Image, star3Image;
    /**
     * Created at the end of onViewCreated and cancelled in onDestroyView.
     */
    public CountdownTask autoNextTimer;
    public String imageDirectory;
    /**
     * Option file names relative to imageDirectory; each entry's position becomes the tag of its
     * ImageView.
     */
    public String[] imagePaths;
    public LinearLayout questionsContainer;
    /**
     * onAnswerResult ignores any reply whose question string differs from this value.
     */
    public String pendingRequestTag;
    /**
     * Reset each time the view is created: pendingStage to -1, stageIndex and stepIndex to 0.
     */
    public int pendingStage, stageIndex, stepIndex;
    /**
     * Created in onViewCreated and released and set to null in onDestroyView.
     */
    public MediaPlayer audioPlayer;

    /* 添加单词至单词本的回调 */
    @Override
    public final void onAnswerResult(int questionId, String question, JSONArray userAnswer, String result) {
        // Only id 72 with a question equal to pendingRequestTag is handled; with a null tag,
        // equals is false and the reply is dropped.
        if (questionId != 72 || !question.equals(pendingRequestTag))
            return;
        String text;
        // Relies on currentUnit having been set in onViewCreated.
        String word = currentUnit.word;
        if (result.equals("OK")) {
            // Only the exact string "OK" counts as success; any other result, even a different
            // case, shows the failure toast.
            MainApp.appState.wordAdded = true;
            text = CommonHelper.concatText("添加单词“", word, "”成功。");
        } else
            text = CommonHelper.concatText("未能正确添加单词“", word, "，请稍后再试。");
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /* 创建“应用练习”视图 */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        // The BaseFragment tag is assigned before inflation.
        tag = "WordExercise2";
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_wordexercise2, container, false);
    }

    /* “应用练习”视图已经删除 */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Stops only while playing, then releases and nulls the player, so a repeated call skips
        // this block.
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying())
                audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
        if (autoNextTimer != null)
            autoNextTimer.cancel();
    }

    /* “应用练习”视图已经创建 */
    @Override
    public final void onViewCreated(View view, Bundle b) {
        super.onViewCreated(view, b);
        // Placeholder title from appState; it is replaced at the word-title step unless setup
        // navigates away first.
        activity.setTitleInfo(MainApp.appState.sectionTitle, MainApp.appState.subtitle);
        TextbookSentences.WordItem2 wordItem2 = null;
        // 练习说明
        String exerciseInfo;
        AudioClickListener audioListener;
        // An index at or past the list end leaves wordItem2 null, which sends the user back to the
        // word main screen.
        if (unitInfo.StudyingIndex < wordList.size()) {
            wordItem2 = (TextbookSentences.WordItem2) wordList.get(unitInfo.StudyingIndex);
            currentUnit = wordItem2;
        }
        // A word without an exercise list also leaves; returning here skips all the view binding
        // below.
        if (wordItem2 == null || wordItem2.exercises == null) {
            activity.navController.navigate(R.id.id_wordmain);
            return;
        }
        // 显示单元名称和单词
        activity.setTitleInfo(unitInfo.unitname, wordItem2.word);
        // 设置音频准备完成和播放结束的回调
        audioPlayer = new MediaPlayer();
        // Playback starts once preparation finishes, and each completion reruns calculateScores so
        // the stars reflect the latest state.
        audioPlayer.setOnPreparedListener(mp -> mp.start());
        audioPlayer.setOnCompletionListener(mediaPlayer -> calculateScores());

        TextView title = rootView.findViewById(R.id.tvTitle);
        previousButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        star1Image = rootView.findViewById(R.id.ivStar1);
        star2Image = rootView.findViewById(R.id.ivStar2);
        star3Image = rootView.findViewById(R.id.ivStar3);
        stageIndex = stepIndex = 0;
        pendingStage = -1;
        // Built from MainApp.filesDir plus "/book", the book directory and "/img/"; option file
        // names are appended to it directly when images load.
        imageDirectory = CommonHelper.buildImagePath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.appState.bookDir, "/img/");
        // 返回
        rootView.findViewById(R.id.ivBack).setOnClickListener(new BackClickListener(this));
        // 菜单按钮不可见
        rootView.findViewById(R.id.ivMenu).setVisibility(View.INVISIBLE);
        // （“运用”练习）的记录序号
        int recordCount = wordList.size();
        // With StudyingIndex 0 in a 12-word unit, this shows "运用练习 1/12".
        title.setText(String.format(Locale.CHINESE, "运用练习 %d/%d", unitInfo.StudyingIndex + 1, recordCount));
        // 是否第一条记录（隐藏“上一个”按钮）
        if (unitInfo.StudyingIndex == 0)
            previousButton.setVisibility(View.INVISIBLE);
        else
            previousButton.setVisibility(View.VISIBLE);
        // More exercises remain for this word → "继续"; else the last word → "结束"; else "下一个". With
        // 3 exercises, index 1 gives 1 < 2 → "继续", while index 2 falls through.
        if (currentUnit.exerciseIndex < currentUnit.exercises.size() - 1)
            nextButton.setText("继续");
        else if (unitInfo.StudyingIndex == recordCount - 1)
            nextButton.setText("结束");
        else
            nextButton.setText("下一个");
        // 取得当前试题
        currentQuestion = (TextbookSentences.ExerciseItem)
                currentUnit.exercises.get(currentUnit.exerciseIndex);
        // 是否存在题干的音频文件
        String audioFile = currentQuestion.audioFile;
        // One listener serves both the audio icon and the question text, and is also called
        // directly at the end of setup.
        audioListener = new AudioClickListener(this);
        audioButton = rootView.findViewById(R.id.ivAudio);
        String audioPath = CommonHelper.buildAudioPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.appState.bookDir, "/audio/", audioFile);
        // 音频文件存在则添加监听器和音频文件路径
        File file = new File(audioPath);
        // Only a non-empty regular file gets the path tag, image level 1 and the click listener;
        // otherwise the icon shows level 0 with neither.
        if (file.exists() && file.isFile() && (file.length() > 0L)) {
            audioButton.setTag(audioPath);
            audioButton.setImageLevel(1);
            audioButton.setOnClickListener(audioListener);
        } else
            audioButton.setImageLevel(0);
        // 提取问题
        TextView question = rootView.findViewById(R.id.tvQuestion);
        // A null question is shown as empty text.
        String questionText = currentQuestion.question;
        if (questionText == null)
            questionText = "";
        // Only the text before the first '^' is shown; with none, the whole text is shown.
        int caretIndex = questionText.indexOf("^");
        question.setText(caretIndex < 0 ? questionText : questionText.substring(0, caretIndex));
        // 添加提问音频事件监听器
        question.setOnClickListener(audioListener);

        // 设置练习说明
        exerciseInfo = "请根据题干，选出正确的图片。";
        TextView exerciseInfoView = rootView.findViewById(R.id.tvExerciseInfo);
        exerciseInfoView.setText(exerciseInfo);
        // 提示按钮
        tipsView = rootView.findViewById(R.id.tvTips);
        // 提示事件监听器
        tipsView.setOnClickListener(new TipsClickListener(this));
        questionsContainer = rootView.findViewById(R.id.llQuestions);

        String optionList = currentQuestion.imageNames;
        if (optionList == null)
            optionList = "";
        // Options are separated by "\r\n", so a list using bare "\n" stays one entry; an empty
        // list still yields one entry and one image view.
        imagePaths = optionList.split("\r\n");
        // 图片监听事件
        View.OnTouchListener imageListener = new OptionTouchListener(10, this);

        LinearLayout layout = null;
        int questionIndex = 0;
        LinearLayout.LayoutParams imageParams;
        // Each even index starts a new row, so 5 options give rows of 2, 2 and 1; index 0 always
        // creates the first row before any image is added.
        for (; questionIndex < imagePaths.length; questionIndex++) {
            // 两个选项一行
            if (questionIndex % 2 == 0) {
                layout = new LinearLayout(activity);
                imageParams = CommonHelper.createLayoutParams(layout, 0, Gravity.CENTER, -1, -2);
                imageParams.gravity = Gravity.CENTER;
                layout.setLayoutParams(imageParams);
                questionsContainer.addView(layout);
            }
            ImageView imageView = new ImageView(activity);
            // The same width and height are reused to scale the failure bitmap, so a missing image
            // occupies the same space.
            int imageWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
                    imageHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp96);
            imageParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
            imageParams.gravity = Gravity.CENTER;
            imageParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            imageView.setLayoutParams(imageParams);
            imageView.setBackgroundResource(R.drawable.gradual_bluefull);
            File imageFile = new File(imageDirectory + imagePaths[questionIndex]);
            // A missing image file falls back to the load-failure drawable instead of leaving the
            // slot empty.
            if (imageFile.exists())
                imageView.setImageURI(Uri.fromFile(imageFile));
            else
                imageView.setImageBitmap(AudioUtils.loadScaledBitmap(activity,
                        R.drawable.img_load_failure, imageWidth, imageHeight, false));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setOnTouchListener(imageListener);
            // The Integer index identifies the chosen option for the touch listener.
            imageView.setTag(questionIndex);
            layout.addView(imageView);
        }
        Button addWordButton = rootView.findViewById(R.id.btAddword);
        addWordButton.setText("加入单词本");
        Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
        int drawableWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
        // setCompoundDrawables uses the drawable's own bounds, so they are set here to a square of
        // the dp24 size.
        drawable.setBounds(0, 0, drawableWidth, drawableWidth);
        addWordButton.setCompoundDrawables(null, drawable, null, null);
        addWordButton.setOnClickListener(new AddWordClickListener(this));
        // Runs before the prev/next listeners are attached, so the stars show the stored state at
        // once.
        calculateScores();
        PrevNextListener prevNextListener = new PrevNextListener(this);
        previousButton.setOnClickListener(prevNextListener);
        nextButton.setOnClickListener(prevNextListener);
        // 定时播放倒计时
        autoNextTimer = new CountdownTask(18, this);
        // 自动播放题干
        audioListener.onClick(audioButton);
    }

    // 计算分值、设置正确率、单词掌握星级和本单元学习记录
    public final void calculateScores() {
        // A negative unit id skips every update, including the star images, which keep their
        // layout state.
        if (unitInfo._id < 0) return;
        double readCount = 0, writeCount = 0, useCount = 0;
        int wrongWordCount = 0, masteredCount = 0, rightCount = 0;
        TextbookSentences.WordItem2 wordItem2;
        for (int i = 0; i < unitInfo.m_wordlist.size(); ++i) {
            wordItem2 = (TextbookSentences.WordItem2) unitInfo.m_wordlist.get(i);
            // Mastered needs read and write above 2, and each use score either -1 (no such
            // exercise) or above 2; e.g. read 3, write 4, use1 -1, use2 5 counts.
            if (wordItem2.readScore > 2 && wordItem2.writeScore > 2 && (wordItem2.useScore1 == -1 ||
                    wordItem2.useScore1 > 2) && (wordItem2.useScore2 == -1 || wordItem2.useScore2 > 2))
                ++masteredCount;
            // Negative scores are left out of the sums.
            if (wordItem2.readScore > 0)
                readCount += wordItem2.readScore;
            if (wordItem2.writeScore > 0)
                writeCount += wordItem2.writeScore;
            if (wordItem2.useScore1 > 0)
                useCount += wordItem2.useScore1;
            if (wordItem2.useScore2 > 0)
                useCount += wordItem2.useScore2;
            // 星级达标的题数
            if (wordItem2.readStars > 2)
                ++rightCount;
            if (wordItem2.writeStars > 2)
                ++rightCount;
            if (wordItem2.useStars1 > 2)
                ++rightCount;
            if (wordItem2.useStars2 > 2)
                ++rightCount;

            // A score of 0 or more with fewer than 3 stars counts as wrong; a -1 score is never
            // counted, e.g. readScore 0 with readStars 0 adds one.
            if (wordItem2.readScore >= 0 && wordItem2.readStars < 3)
                ++wrongWordCount;
            if (wordItem2.writeScore >= 0 && wordItem2.writeStars < 3)
                ++wrongWordCount;
            if (wordItem2.useScore1 >= 0 && wordItem2.useStars1 < 3)
                ++wrongWordCount;
            if (wordItem2.useScore2 >= 0 && wordItem2.useStars2 < 3)
                ++wrongWordCount;
        }
        // 本单元已经掌握的单词数
        unitInfo.donecount = masteredCount;
        // 本单元单词总数
        int unitWordCount = unitInfo.wordcount;
        // 根据数量计算分值
        double readWordScore, writeWordScore, useWordScore;
        if (unitWordCount > 0) {
            readWordScore = readCount;
            writeWordScore = writeCount;
            // Average per word divided by 10, then truncated: a read total of 250 over 10 words
            // gives 2.5 → 2.
            readWordScore = readWordScore / unitWordCount / 10;
            unitInfo.readscore = (int) readWordScore;
            writeWordScore = writeWordScore / unitWordCount / 10;
            unitInfo.writescore = (int) writeWordScore;
        } else {
            unitInfo.readscore = 0;
            unitInfo.writescore = 0;
        }
        // The use-question count is m_questionCount minus two per word; with 30 questions and 10
        // words that is 10, so a use total of 450 gives 45 / 10 → 4.
        int wordUseScoreCount = unitInfo.m_questionCount - unitWordCount * 2;
        if (wordUseScoreCount > 0) {
            useWordScore = useCount;
            useWordScore /= wordUseScoreCount;
            useWordScore /= 10;
            unitInfo.usescore = (int) useWordScore;
        } else
            unitInfo.usescore = 0;
        // 做错的单词数量
        unitInfo.wordwrongcount = wrongWordCount;
        // 单词记忆正确率
        DecimalFormat format = new DecimalFormat("0.0");
        // Percentage of questions whose stars reach 3, one decimal: 12 of 30 gives "40.0%".
        double wordCorrectRate = 100.0 * rightCount;
        wordCorrectRate /= unitInfo.m_questionCount;
        unitInfo.wordrightrate = new StringBuilder()
                .append(format.format(wordCorrectRate)).append("%").toString();
        // 设置单词星级的图片
        if (currentUnit.readStars >= 3)
            star1Image.setImageResource(R.drawable.ic_star_on);
        else
            star1Image.setImageResource(R.drawable.ic_star_off);
        if (currentUnit.writeStars >= 3)
            star2Image.setImageResource(R.drawable.ic_star_on);
        else
            star2Image.setImageResource(R.drawable.ic_star_off);
        // With no use exercises (both -1) the third star mirrors read and write; otherwise any
        // present use star between 0 and 2 turns it off, e.g. useStars1 4 with useStars2 -1 leaves
        // it on.
        if (currentUnit.useStars1 == -1 && currentUnit.useStars2 == -1) {
            star3Image.setImageResource((currentUnit.readStars >= 3 && currentUnit.writeStars >= 3)?
                    R.drawable.ic_star_on: R.drawable.ic_star_off);
        } else {
            star3Image.setImageResource(((currentUnit.useStars1 >= 0 && currentUnit.useStars1 < 3) ||
                    (currentUnit.useStars2 >= 0 && currentUnit.useStars2 < 3))?
                    R.drawable.ic_star_off: R.drawable.ic_star_on);
        }
    }

    public final void reportExerciseStats() {
        // Nothing is sent for a unit with a negative id.
        if (unitInfo._id < 0) return;
        String questionCount = String.valueOf(unitInfo.m_questionCount);
        String wordId = String.valueOf(currentUnit.wordId);
        // Adds 2 to the exercise count, the same two per word that calculateScores subtracts from
        // m_questionCount.
        String exerciseSize = String.valueOf(currentUnit.exercises.size() + 2);
        String readScore = String.valueOf(currentUnit.readScore);
        String writeScore = String.valueOf(currentUnit.writeScore);
        String useScore1 = String.valueOf(currentUnit.useScore1);
        String useScore2 = String.valueOf(currentUnit.useScore2);
        ApiRequest request = new ApiRequest(activity);
        String moduleId = String.valueOf(111);
        // Every value is sent as a string, in this order, under module id 111.
        request.sendStats(moduleId, questionCount, wordId, exerciseSize, readScore, writeScore, useScore1, useScore2);
    }
}
