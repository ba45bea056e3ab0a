/*
 * Runs one drag-and-drop matching question. onViewCreated reads the current item from
 * activity.listeningItems and turns each "##"-separated line of its "Items" into a row with one
 * blank. Each "^"-separated part of "Answer" becomes a shuffled answer word plus an invisible twin
 * in the drag area. DragTouchListener drags twins and drops them into the blank they overlap most,
 * linking views through their tags. checkAnswers grades the blanks in order, writes the result
 * into the shared item map and may submit it; the listeners move between questions through
 * exerciseIndex and each item's "QType", and the add button with onResponseData handles the
 * mistake-book request.
 */
package com.brineria.xgntbkt.columns.ceyan;

import app.audio.recording.TaskExecutors;
import app.audio.recording.HttpRequestTask;
import app.common.text.AudioConverter;
import com.brineria.xgntbkt.utilitis.MathTools;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.WordWrapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The fields activity, rootView, taskExecutor, TAG and layoutId used below are inherited from
 * TaskExecutors.
 */
public class exerType5 extends TaskExecutors {
    /**
     * Holds one bordered row per blank, built in onViewCreated.
     */
    public LinearLayout questionsLayout;
    /**
     * Holds the invisible twin of each answer word; only a twin moves during a drag, and its
     * bounds are areaWidth and areaHeight.
     */
    public RelativeLayout dragArea;

    public Button prevButton;
    public Button nextButton;

    /**
     * One blank per row, in row order; position i is graded against the i-th "^" part of "Answer".
     * Each blank's tag holds the twin dropped into it, or null while the blank is empty.
     */
    public ArrayList<TextView> blankViews;
    /**
     * Shows the shuffled answer words; each word's tag is its twin in dragArea and the twin's tag
     * points back, so either view can find the other.
     */
    public WordWrapView answerWrap;

    /**
     * The same map object that sits in activity.listeningItems, so the score and answer written
     * into it stay with the item after navigation.
     */
    public HashMap<String, Object> exerData;
    /**
     * Counts every accepted drop, right or wrong, since the view was created; checkAnswers divides
     * by it, and zero means nothing was dropped on this visit.
     */
    public int wrongDrops;
    public ImageView scoreIcon;
    /**
     * The twin being dragged; set on ACTION_DOWN and cleared when the drag ends, and MOVE, UP and
     * CANCEL do nothing while it is null.
     */
    public TextView draggedView;
    /**
     * Raw screen coordinates of the previous touch event, used to move the twin by the difference.
     */
    public float lastTouchX, lastTouchY;
    /**
     * Size of dragArea, read after layout; until then both are 0.
     */
    public int areaWidth, areaHeight;

    /**
     * Request tag of the latest add/remove request, matched in onResponseData so responses to
     * older requests are ignored.
     */
    public String pendingRequestTag;

    /**
     * Opens the screen for the item at battleTab according to its "QType", which must be stored as
     * an Integer for the cast. Types 11 and 13 share the id_exertype11 screen through the
     * fall-through, and types with no case, such as 10 or 12, leave the user where they are.
     * Callers set activity.exerciseIndex first, because the target screen reads it when it builds
     * its view.
     */
    public static void navigateToQuestion(exerType5 frag, int battleTab) {
        switch ((int)frag.activity.listeningItems.get(battleTab).get("QType")) {
            case 1: frag.activity.navController.navigate(R.id.id_exertype1, null, null); return;
            case 2: frag.activity.navController.navigate(R.id.id_exertype2, null, null); return;
            case 3: frag.activity.navController.navigate(R.id.id_exertype3, null, null); return;
            case 4: frag.activity.navController.navigate(R.id.id_exertype4, null, null); return;
            case 5: frag.activity.navController.navigate(R.id.id_exertype5, null, null); return;
            case 6: frag.activity.navController.navigate(R.id.id_exertype6, null, null); return;
            case 7: frag.activity.navController.navigate(R.id.id_exertype7, null, null); return;
            case 8: frag.activity.navController.navigate(R.id.id_exertype8, null, null); return;
            case 9: frag.activity.navController.navigate(R.id.id_exertype9, null, null); return;
            case 11: ;
            case 13: frag.activity.navController.navigate(R.id.id_exertype11, null, null); return;
            case 14: frag.activity.navController.navigate(R.id.id_exertype14, null, null); return;
            case 15: frag.activity.navController.navigate(R.id.id_exertype15, null, null); return;
            case 16: frag.activity.navController.navigate(R.id.id_exertype16, null, null); return;
            default: return;
        }
    }

    /**
     * Grades the filled blanks, marks each one, stores the score and answer in exerData and,
     * inside a mistake book, submits them. Each "^" part of "Answer" is compared with the trimmed
     * text of the blank at the same index, so there must be at least as many blanks as parts; an
     * empty blank still reads "_____" and counts as wrong.
     */
    public static void checkAnswers(exerType5 frag) {
        String correctAnswer, selectedAnswer;
        String[] itemLines;
        int acount, wcount;
        double score;
        StringBuilder sb = new StringBuilder();

        correctAnswer = (String)frag.exerData.get("Answer");
        // With no answer key there is nothing to grade, and no state changes.
        if ((correctAnswer == null) || (correctAnswer.trim().length() <= 0)) {
            return;
        }
        // A question scored earlier and left untouched on this visit is not graded again, so
        // pressing OK or moving on keeps its stored score instead of grading the redrawn blanks.
        if (frag.wrongDrops == 0 && frag.exerData.containsKey("ExerciseScore5")
                && (int) frag.exerData.get("ExerciseScore5") >= 0) return;
        itemLines = correctAnswer.split("\\^");
        acount = itemLines.length;
        wcount = 0;
        for (int i = 0; i < acount; i++) {
            correctAnswer = itemLines[i].trim();
            TextView txTarget = frag.blankViews.get(i);
            selectedAnswer = txTarget.getText().toString().trim();
            sb.append(selectedAnswer);
            sb.append("^");

            if (selectedAnswer.trim().equals(correctAnswer)) {
                txTarget.setBackgroundResource(R.drawable.shape_wordquestionright);
                wcount++;
            } else {
                txTarget.setBackgroundResource(R.drawable.shape_wordquestionwrong);

                // The row LinearLayout keeps its correction label in its tag, so repeated checks
                // reuse that label instead of adding a second one.
                LinearLayout txtParent = (LinearLayout)txTarget.getParent();
                TextView correctWord = (TextView)txtParent.getTag();
                if (correctWord == null) {
                    int cwp = frag.getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                    correctWord = new TextView(frag.activity);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(cwp, 0, 0, frag.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                    correctWord.setLayoutParams(params);
                    correctWord.setPadding(frag.getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            frag.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            frag.getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            frag.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    correctWord.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    correctWord.setText(correctAnswer);
                    correctWord.setTextColor(frag.getResources().getColor(R.color.colorAndroidText));
                    correctWord.setBackgroundColor(frag.getResources().getColor(R.color.colorLightText));
                    txtParent.addView(correctWord);
                    txtParent.setTag(correctWord);
                }
                // The added label widens the row, so the row's text is shrunk again to fit.
                frag.shrinkTextToFit(txtParent);
            }
        }
        // Drops the trailing "^": blanks holding "cat" and "_____" build "cat^_____^", which is
        // stored as "cat^_____".
        String sentence=sb.substring(0, sb.length() - 1);

        // Up to 60 points come from correct blanks and up to 40 from correct blanks per accepted
        // drop. Example: 4 blanks, 3 right and 5 drops give 3*60/4 = 45 plus min(40, 3*40/5 = 24),
        // so 69; all 4 right in exactly 4 drops give 60 + 40 = 100.
        score =wcount*60d/acount +Math.min(40d, wcount*40d/frag.wrongDrops);

        // MathTools.get5Score turns the 100-point value into the 5-point score; with no drop on
        // this visit only the 60-point part is passed. From here wcount holds that 5-point score,
        // and 3 or more shows the pass icon level.
        wcount = MathTools.get5Score((frag.wrongDrops>0)?score:wcount*60d/acount);
        if (wcount >= 3)
            frag.scoreIcon.setImageLevel(1);
        else
            frag.scoreIcon.setImageLevel(0);

        frag.exerData.put("ExerciseScore5", wcount);
        frag.exerData.put("ExerciseAnswer", sentence);

        // Marks the current unit entry in gameItems as changed, but only inside a unit (index 0 or
        // more) of a positive book id.
        if (frag.activity.gameItems != null) {
            if ((frag.activity.exerciseUnitIndex >= 0) && (frag.activity.exerciseBookId > 0)) {
                frag.activity.gameItems.get(frag.activity.exerciseUnitIndex).put("DataUpdate", 1);
            }
        }

        // Only a positive exerciseBookId sends the result; request code 29 is ignored by
        // onResponseData, so no message follows the submission.
        if (frag.activity.exerciseBookId > 0) {
            int exerid = (int)frag.exerData.get("ID");
            HashMap<String, String> params = new HashMap<>();
            params.put("unitid", String.valueOf(frag.activity.exerciseBookId));
            params.put("exerindex", String.valueOf(frag.activity.exerciseIndex));
            params.put("exerid", String.valueOf(exerid));
            params.put("score5", String.valueOf(wcount));
            params.put("score100", "0");
            params.put("answer", sentence);
            HttpRequestTask task = new HttpRequestTask("https://exercises.example/v3/exerdata/submitexer",
                29, params, frag.activity);
            task.executeOnExecutor(taskExecutor);
        }
        // Set after grading whether or not anything was submitted.
        frag.exerData.put("Submited", 1);
    }

    /**
     * Sets TAG and layoutId for the base class and inflates the question layout without attaching
     * it to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "ExerType5";
        layoutId = R.layout.fragment_exertype5;
        View root = inflater.inflate(R.layout.fragment_exertype5, container, false);
        return root;
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        boolean hasError;

        hasError = false;
        // An exerciseIndex past the end of the list, or a null entry, sends the user back before
        // any view setup.
        if (activity.exerciseIndex >= activity.listeningItems.size())
            hasError = true;

        if (!hasError) {
            exerData = activity.listeningItems.get(activity.exerciseIndex);
            if (exerData == null)
                hasError = true;
        }

        if  (hasError) {
            // exerciseBookId -200 returns to id_exerbook, otherwise to id_exerstart. The same value
            // switches the add button to removal below.
            int backTo = (activity.exerciseBookId == -200) ? R.id.id_exerbook: R.id.id_exerstart;
            activity.navController.navigate(backTo, null, null);
            return;
        }

        // The base setup runs only after the item checks pass.
        super.onViewCreated(view, savedInstanceState);

        final TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        final Button btGoBack = rootView.findViewById(R.id.btGoback);

        scoreIcon = rootView.findViewById(R.id.ivIfdo);
        questionsLayout = rootView.findViewById(R.id.llQuestions);

        answerWrap = rootView.findViewById(R.id.wwAnswer);
        dragArea = rootView.findViewById(R.id.rlDrag);
        // Width and height are 0 until layout, so they are read in a posted runnable; the drag
        // clamp in ACTION_MOVE uses them.
        dragArea.post(new Runnable() {
            @Override
            public void run() {
                areaHeight = dragArea.getHeight();
                areaWidth = dragArea.getWidth();
            }
        });
        dragArea.setOnTouchListener(new DragTouchListener());
        // A fresh visit starts with no drops, which lets checkAnswers skip a question that already
        // has a score.
        wrongDrops = 0;

        final ImageView ivBack = rootView.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int ri;

                activity.playClickSound();

                // dialogIndex 0 leaves to id_exerbook or id_ceyan; otherwise it goes to the finish
                // screen.
                if (activity.dialogIndex == 0) {
                    ri = (activity.exerciseBookId == -200) ? R.id.id_exerbook : R.id.id_ceyan;
                } else {
                    ri = R.id.id_exerfinish;
                }
                activity.navController.navigate(ri, null, null);
            }
        });

        final ImageView ivMenu = rootView.findViewById(R.id.ivMenu);
        MenuClickListener listener = new MenuClickListener();
        ivMenu.setOnClickListener(listener);

        int len = activity.listeningItems.size();
        // Shows the 1-based position; index 2 of 5 items reads "3/5".
        String line = String.format(Locale.CHINESE, "同步测验（匹配题） %d/%d",activity.exerciseIndex + 1, len);
        tvTitle.setText(line);

        prevButton.setText("上一题");
        if (activity.exerciseIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }

        // NavClickListener compares the next button's label with these exact strings to choose
        // between advancing and finishing.
        if (activity.exerciseIndex == (len - 1))
            nextButton.setText("结束");
        else
            nextButton.setText("继续");

        Space sp1 = rootView.findViewById(R.id.spGoback);
        // A dialogIndex other than 0 shows an extra button that goes straight to the finish
        // screen.
        if (activity.dialogIndex == 0) {
            btGoBack.setVisibility(View.GONE);
            sp1.setVisibility(View.GONE);
        } else {
            btGoBack.setVisibility(View.VISIBLE);
            sp1.setVisibility(View.VISIBLE);
            btGoBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        TextView tvInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvInfo.setText("拖动选项到空格，放错重新拖放。");

        // Rows are built from "Items", one "##"-separated line per row.
        blankViews = new ArrayList<>();
        line = (String)exerData.get("Items");
        String[] optLines;

        if ((line != null) && (line.trim().length() > 0)) {
            optLines = line.split("##");
            int qno;
            String qtext, leftStem, rightStem;
            int acount = optLines.length;

            for (int i = 0; i < acount; i++) {
                qno = i + 1;
                final LinearLayout lnLayout = new LinearLayout(activity);
                LinearLayout.LayoutParams ll_params = AudioConverter.createLayoutParams(lnLayout, 0, 3, -1, LinearLayout.LayoutParams.WRAP_CONTENT);
                ll_params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                ll_params.gravity = Gravity.LEFT;
                lnLayout.setLayoutParams(ll_params);
                lnLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                lnLayout.setBackgroundResource(R.drawable.shape_box_view);
                questionsLayout.addView(lnLayout);

                line = optLines[i].trim();

                // "^" in the question text becomes a space. A line without a three-underscore
                // marker gets a blank marker through AudioConverter.join; otherwise every "___" is
                // widened to the five-underscore marker that indexOf looks for below.
                line = line.replace("^", " ");
                if (!line.contains("___")) {
                    qtext = AudioConverter.join(line, "  _____").toString();
                } else {
                    qtext = line.replace("___", "_____");
                }

                // Only the first marker in a line becomes a blank. Example: "I ___ a book" becomes
                // "I _____ a book", pos is 2, leftStem is "I" and rightStem is " a book".
                int pos = qtext.indexOf("_____");
                // Spaces just before the blank are trimmed from the left stem. rightStem skips the
                // five underscores.
                leftStem=qtext.substring(0, pos).trim();
                rightStem=qtext.substring(pos + 5);
                TextView lineView;

                // Each row holds, in order, the number label, the left stem, the blank and, when
                // not empty, the right stem; all are TextViews, which shrinkTextToFit relies on.
                lineView = new TextView(activity);
                lineView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lineView.setLayoutParams(params);
                lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                lineView.setText(qno + ". ");
                lineView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                lnLayout.addView(lineView);

                lineView = new TextView(activity);
                lineView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                lineView.setLayoutParams(params);
                lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                lineView.setText(leftStem);
                lineView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                lnLayout.addView(lineView);

                lineView = new TextView(activity);
                lineView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                lineView.setLayoutParams(params);
                lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                lineView.setText("_____");
                lineView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                lineView.setBackgroundResource(R.drawable.shape_wordquestion);
                lnLayout.addView(lineView);
                // blankViews follows row order, which is the order checkAnswers pairs with the
                // "Answer" parts.
                blankViews.add(lineView);

                if (rightStem.length() > 0) {
                    lineView = new TextView(activity);
                    lineView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    lineView.setLayoutParams(params);
                    lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    lineView.setText(rightStem);
                    lineView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    lnLayout.addView(lineView);
                }
            }

            // Answer words come from the same "Answer" key used for grading, so the word bank
            // holds exactly the correct parts.
            line=(String)exerData.get("Answer");
            if ((line!=null)&&(line.trim().length()>0)) {
                // Arrays.asList is backed by the split array, so shuffling reorders only the
                // display; grading splits "Answer" again and keeps the original order.
                List<String> list = Arrays.asList(line.split("\\^"));
                Collections.shuffle(list); // shuffle in place
                acount = list.size();

                for (int i = 0; i < acount; i++) {
                    String word = list.get(i).trim();

                    TextView lineView;
                    lineView = new TextView(activity);
                    lineView.setGravity(Gravity.CENTER);
                    lineView.setPadding(
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2)
                    );
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lineView.setLayoutParams(params);
                    lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    lineView.setText(word);
                    lineView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    lineView.setBackgroundResource(R.drawable.shape_clicktext);
                    answerWrap.addView(lineView);
                    TextView answerWord = lineView;

                    // The twin starts invisible in dragArea and is shown only while it is dragged.
                    lineView = new TextView(activity);
                    lineView.setGravity(Gravity.CENTER);
                    lineView.setPadding(
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2)
                    );
                    lineView.setLayoutParams(params);
                    lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    lineView.setText(word);
                    lineView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    lineView.setBackgroundResource(R.drawable.shape_clicktext);
                    lineView.setVisibility(View.INVISIBLE);
                    dragArea.addView(lineView);

                    // Link the answer word and its floating copy in the drag area
                    answerWord.setTag(lineView);
                    lineView.setTag(answerWord);
                }

                // Image level 2 marks an unscored item, level 1 a score of 3 or more and level 0 a
                // lower score.
                if ((!exerData.containsKey("ExerciseScore5")) ||
                        ((int)exerData.get("ExerciseScore5") < 0)) {
                    scoreIcon.setImageLevel(2);
                } else {
                    int score = (int)exerData.get("ExerciseScore5");
                    if (score >= 0) {
                        if (score >= 3)
                            scoreIcon.setImageLevel(1);
                        else
                            scoreIcon.setImageLevel(0);
                    } else {
                        scoreIcon.setImageLevel(2);
                    }

                    // A stored answer is redrawn in the blanks with right/wrong marks and
                    // correction labels. These blanks get text but no twin in their tag, so
                    // touching them picks nothing up, and their answer words stay visible in the
                    // word bank.
                    String answerWord = (String)exerData.get("ExerciseAnswer");
                    if ((answerWord != null) && (answerWord.trim().length() > 0)) {
                        String[] answers = line.split("\\^");
                        acount = answers.length;

                        String[] selectedAnswers = answerWord.split("\\^");
                        for (int i = 0; i < acount; i++) {
                            String correctAnswer = answers[i].trim();
                            TextView txTarget = blankViews.get(i);
                            txTarget.setText(selectedAnswers[i].trim());
                            answerWord = selectedAnswers[i].trim();
                            if (answerWord.trim().equals(correctAnswer)) {
                                txTarget.setBackgroundResource(R.drawable.shape_wordquestionright);
                            } else {
                                txTarget.setBackgroundResource(R.drawable.shape_wordquestionwrong);

                                // The rows were just built, so each gets at most this one label;
                                // it is stored in the row tag so checkAnswers reuses it.
                                TextView correctWord = new TextView(activity);
                                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                params1.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0, 0,
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                                correctWord.setLayoutParams(params1);
                                correctWord.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                                correctWord.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                correctWord.setText(correctAnswer);
                                correctWord.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                correctWord.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                                LinearLayout txtParent = (LinearLayout)txTarget.getParent();
                                txtParent.addView(correctWord);

                                txtParent.setTag(correctWord);
                            }
                        }
                    }
                }
            }
        }

        // "ID" must be stored as an Integer; it identifies the item in both the submit and the
        // add/remove request.
        final int exerId=(int)exerData.get("ID");
        final Button btAddExercise = rootView.findViewById(R.id.btAddexercise);
        // A book id of -200 turns this button into removal; onResponseData words its message the
        // same way.
        if (activity.exerciseBookId == -200) {
            btAddExercise.setText("移出错题本");
            Drawable imgRemove = getResources().getDrawable(R.drawable.ic_remove_word);
            imgRemove.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddExercise.setCompoundDrawables(null, imgRemove, null, null);
        } else {
            btAddExercise.setText("加入错题本");
            Drawable imgAdd = getResources().getDrawable(R.drawable.ic_add_word);
            imgAdd.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddExercise.setCompoundDrawables(null, imgAdd, null, null);
        }
        btAddExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items with no positive ID send nothing. The request tag is kept so that only
                // this request's response shows a message.
                if (exerId > 0) {
                    activity.m_Loading = true;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("exerid", String.valueOf(exerId));
                    params.put("unitid", String.valueOf(activity.exerciseBookId));
                    HttpRequestTask task = new HttpRequestTask("https://exercises.example/v3/exerdata/addexercise",
                        77, params, activity);
                    pendingRequestTag = task.requestTag;
                    task.executeOnExecutor(taskExecutor);
                }
            }
        });

        NavClickListener navListener = new NavClickListener();
        prevButton.setOnClickListener(navListener);
        nextButton.setOnClickListener(navListener);

        Button btOK = rootView.findViewById(R.id.btOK);
        // The pressed background is set on down and restored on up or cancel, and both up and
        // cancel run the check. Returning false lets the button's normal touch handling continue.
        btOK.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.gradual_yellow_d);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundResource(R.drawable.gradual_yellow);
                    activity.playClickSound();
                    exerType5.checkAnswers(exerType5.this);
                }
                return false;
            }
        });

        // Runs after layout, because shrinkTextToFit needs each row's measured width.
        questionsLayout.post(new Runnable() {
            @Override
            public void run() {
                int len = blankViews.size();
                for (int i = 0; i < len; i++) {
                    LinearLayout txtParent = (LinearLayout)blankViews.get(i).getParent();
                    shrinkTextToFit(txtParent);
                }
            }
        });
    }

    /**
     * Shrinks every child of a row by 2 px per pass until the summed text widths, paddings and
     * margins fit inside the row's inner width. Example: an inner width of 600 px and a sum of 680
     * px lead to passes that shrink and remeasure every child until the sum is 600 or less. Every
     * child must be a TextView with margin layout params.
     */
    public final void shrinkTextToFit(LinearLayout linearLayout) {
        // 获取LinearLayout中子TextView的数量
        int count = linearLayout.getChildCount();
        float totalWidth = 0, minWidth, maxWidth;
        minWidth = 1f;
        // A row not yet laid out has width 0, which fails maxWidth > minWidth below, so nothing is
        // shrunk.
        maxWidth = linearLayout.getWidth() - linearLayout.getPaddingLeft() - linearLayout.getPaddingRight();

        // 计算总宽度
        for (int i = 0; i < count; i++) {
            TextView textView = (TextView) linearLayout.getChildAt(i);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
            float textWidth = textView.getPaint().measureText(textView.getText().toString());
            textWidth += textView.getPaddingLeft() + textView.getPaddingRight();
            textWidth += params.leftMargin + params.rightMargin;
            totalWidth += textWidth;
        }

        // 如果总宽度超过最大宽度，则逐步减小字号
        while (totalWidth > minWidth && maxWidth > minWidth && totalWidth > maxWidth) {
            totalWidth = 0;
            for (int i = 0; i < count; i++) {
                TextView textView = (TextView) linearLayout.getChildAt(i);
                float currentSize = textView.getTextSize();
                currentSize -= 2;
                // getTextSize returns pixels, so the reduced size is set in pixels, not sp.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
                float textWidth = textView.getPaint().measureText(textView.getText().toString());
                textWidth += textView.getPaddingLeft() + textView.getPaddingRight();
                textWidth += params.leftMargin + params.rightMargin;
                totalWidth += textWidth;
            }
        }
    }

    @Override
    public void onResponseData(int requestCode, String requestToken, JSONArray jsItems, String statusCode, byte[] payLoad) {
        String strFor, strInfo;

        // Only the add/remove response is handled here; other request codes, such as 29 from
        // checkAnswers, are ignored.
        if (requestCode != 77)
            return;

        if (!requestToken.equals(pendingRequestTag))
            return;

        if (activity.exerciseBookId == -200)
            strFor = "移出";
        else
            strFor = "添加";

        // Any status other than "OK" shows the try-again message.
        if (statusCode.equals("OK"))
            strInfo = AudioConverter.newBuilder(strFor).append("错题本成功。").toString();
        else
            strInfo = AudioConverter.join("未能正确", strFor).append("错题本，请稍后再试。").toString();
        Toast.makeText(activity, strInfo, Toast.LENGTH_SHORT).show();
    }


    /**
     * Handles touches on dragArea: a press picks up a bank word or a filled blank, a move drags
     * its twin inside dragArea, and a release drops it into the best-overlapping blank or returns
     * it to the word bank.
     */
    public class DragTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // event.getX/getY would return the relative position,
            // while event.getRawX/getRawY return the screen position.

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    TextView correctWord = null;
                    // Find the word in the answer area under the touch point
                    int[] location = new int[2];
                    float left, top, right, bottom;
                    int len = answerWrap.getChildCount();
                    for (int i = 0; i < len; i++) {
                        TextView answerWord = (TextView)answerWrap.getChildAt(i);
                        answerWord.getLocationOnScreen(location);
                        left = location[0];
                        top = location[1];
                        right = left + answerWord.getWidth();
                        bottom = top + answerWord.getHeight();
                        if ((rawX > left && rawX < right) && (rawY > top && rawY < bottom)) {
                            correctWord = answerWord;
                            break;
                        }
                    }

                    TextView pickedView;
                    // Blanks are searched only when no bank word was hit. An empty blank has a
                    // null tag and a hidden blank is skipped; both end the event with nothing
                    // picked up.
                    if (correctWord == null) {
                        // check again for the blank views
                        len = blankViews.size();
                        for (int i = 0; i < len; i++) {
                            TextView blankView = blankViews.get(i);
                            blankView.getLocationOnScreen(location);
                            left = location[0];
                            top = location[1];
                            right = left + blankView.getWidth();
                            bottom = top + blankView.getHeight();
                            if ((rawX > left && rawX < right) && (rawY > top && rawY < bottom)) {
                                correctWord = blankView;
                                break;
                            }
                        }
                        if (correctWord == null) {
                            // Returning true even when nothing was picked keeps the rest of this
                            // gesture coming here, where a null draggedView makes those events
                            // return false.
                            return true;
                        }

                        if (!(correctWord.getTag() instanceof TextView)) {
                            // The blank field is empty, so we are leaving.
                            return true;
                        }

                        if (correctWord.getVisibility() == View.INVISIBLE) {
                            return true;
                        }
                        // Pick up the word placed in this blank
                        pickedView = (TextView)correctWord.getTag();
                        TextView sourceWord = (TextView)pickedView.getTag();
                        // Reset the current blank field
                        correctWord.setText("_____");
                        correctWord.setTag(null);

                        ViewGroup lnLayout = (ViewGroup)correctWord.getParent();
                        float paddingX = lnLayout.getX();
                        // The twin's start is the blank's position inside its row plus the row's
                        // position inside questionsLayout.
                        pickedView.setX(paddingX + correctWord.getX());
                        float paddingY = lnLayout.getY();
                        pickedView.setY(paddingY + correctWord.getY());
                        pickedView.setVisibility(View.VISIBLE);
                        sourceWord.setVisibility(View.INVISIBLE);
                    } else {
                        // Pick up a word from the answer area
                        pickedView = (TextView)correctWord.getTag();
                        // A hidden bank word is already in a blank or being dragged, so it cannot
                        // be picked again.
                        if (correctWord.getVisibility() == View.INVISIBLE) return true;
                        // Hide the found TextView in the original position
                        correctWord.setVisibility(View.INVISIBLE);
                        // The twin's start is the word's position inside answerWrap plus
                        // answerWrap's position inside its own parent.
                        float paddingX = answerWrap.getX();
                        pickedView.setX(paddingX + correctWord.getX());
                        float paddingY = answerWrap.getY();
                        pickedView.setY(paddingY + correctWord.getY());
                        pickedView.setVisibility(View.VISIBLE);
                    }
                    draggedView = pickedView;
                    // The press position is the reference for the first ACTION_MOVE.
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (draggedView == null) return false;
                    // calculate the displacement since the last touch point
                    float dx = lastTouchX - event.getRawX();
                    float dy = lastTouchY - event.getRawY();
                    float newY = draggedView.getY() - dy;
                    float newX = draggedView.getX() - dx;

                    // Do not let draggedView be dragged out of parent
                    if (newY < 0) {
                        newY = 0;
                    } else if (newY > (areaHeight - draggedView.getHeight())) {
                        newY = areaHeight - draggedView.getHeight();
                    }
                    if (newX < 0) {
                        newX = 0;
                    } else if (newX > (areaWidth - draggedView.getWidth())) {
                        newX = areaWidth - draggedView.getWidth();
                    }
                    draggedView.setX(newX);
                    draggedView.setY(newY);
                    // We need the last touched position for the next move
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    if (draggedView == null) return false;
                    // A cancelled drag returns the word to the bank and hides the twin; a blank it
                    // was taken from stays empty.
                    TextView draggedSource = (TextView)draggedView.getTag();
                    draggedSource.setVisibility(View.VISIBLE);
                    draggedView.setVisibility(View.INVISIBLE);
                    draggedView = null;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (draggedView == null) return false;
                    float touchX = event.getRawX();
                    float touchY = event.getRawY();

                    // Find the blank that overlaps the dragged word most
                    boolean hasdrop = false;
                    // rectA is the dragged twin's visible area on screen; each blank's visible
                    // area is compared with it, the largest overlap wins, and on a tie the first
                    // blank keeps it.
                    Rect rectA = new Rect();
                    draggedView.getGlobalVisibleRect(rectA);
                    //compute current word rect area
                    double aArea = rectA.width() * rectA.height();
                    double maxOverlapArea  = 0;
                    double bArea = 0, overlapArea;
                    TextView overlappedTextView = null;
                    int len = blankViews.size();
                    int blankDropAt = 0;

                    for (int i = 0; i < len; i++) {
                        TextView blankView = blankViews.get(i);
                        Rect rectB = new Rect();
                        blankView.getGlobalVisibleRect(rectB);
                        overlapArea = MathTools.CalculateOverlapArea(rectA, rectB);
                        if (overlapArea > maxOverlapArea) {
                            maxOverlapArea = overlapArea;
                            //compute blank word rect area
                            bArea = rectB.width() * rectB.height();
                            blankDropAt = i;
                        }
                    }

                    // Accept the drop when the overlap covers half of either rect
                    if (maxOverlapArea > 1 &&
                            (maxOverlapArea > (aArea * 0.5) || maxOverlapArea > (bArea * 0.5))) {
                        hasdrop = true;
                        overlappedTextView = blankViews.get(blankDropAt);
                    }

                    if (hasdrop) {
                        // Counted before correctness is known, so right and wrong drops both raise
                        // the count used by checkAnswers.
                        wrongDrops++;
                        // The blank's tag is the twin already placed there, and that twin's tag is
                        // its bank word, which becomes visible again so the displaced word can be
                        // reused.
                        if (overlappedTextView.getTag() != null) {
                            // Return the word previously placed in this blank to the answer area
                            TextView previousWord = (TextView) overlappedTextView.getTag();
                            TextView draggedWord = (TextView) previousWord.getTag();
                            draggedWord.setVisibility(View.VISIBLE);
                            previousWord.setVisibility(View.INVISIBLE);
                        }
                        // The blank now points to the new twin and shows its text; both the bank
                        // word and the twin stay hidden while the word sits in the blank.
                        overlappedTextView.setTag(draggedView);
                        overlappedTextView.setText(draggedView.getText().toString());
                        TextView draggedWord = (TextView) draggedView.getTag();
                        draggedWord.setVisibility(View.INVISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;
                        questionsLayout.postInvalidate();
                    } else {
                        // Show the word in the answer area again
                        TextView draggedWord = (TextView) draggedView.getTag();
                        draggedWord.setVisibility(View.VISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;
                    }
                    break;
                }
                default:
                    return false;
            }
            return true;
        }
    }


    /**
     * Lists every item's "Title" with item id i+1 and order i and jumps to the chosen item;
     * nothing opens while the list is null.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            if (activity.listeningItems == null)
                return;

            activity.playClickSound();

            PopupMenu popupMenu = new PopupMenu(activity, view);
            Menu menu = popupMenu.getMenu();

            int len = activity.listeningItems.size();
            for (int i = 0; i < len; i++) {
                String optTitle = (String) activity.listeningItems.get(i).get("Title");
                menu.add(0, i + 1, i, optTitle);
            }

            // set onItemClickListener
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int idx = AudioConverter.findMenuIndex(activity, item, 1);
                    // exerciseIndex is set before navigating because the target screen reads it when
                    // its view is created.
                    activity.exerciseIndex = idx;
                    navigateToQuestion(exerType5.this, idx);

                    return true;
                }
            });

            popupMenu.show();
        }
    }


    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Moving back does not grade the current answers; at the first item the index stays 0
            // and the same screen type opens again.
            if (v == prevButton) {
                activity.playClickSound();
                if (activity.exerciseIndex > 0) {
                    activity.exerciseIndex--;
                }
                navigateToQuestion(exerType5.this, activity.exerciseIndex);
            } else if (v == nextButton) {
                activity.playClickSound();
                // Moving forward grades first, so scoring and any submission happen before
                // leaving; the label set in onViewCreated then picks advancing or finishing.
                checkAnswers(exerType5.this);
                if (nextButton.getText().equals("继续")) {
                    activity.exerciseIndex++;
                    navigateToQuestion(exerType5.this, activity.exerciseIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

}
