/*
 * Runs one fill-in-the-blank exercise in which blanks inside a question sentence are filled by
 * tapping letter tiles. onViewCreated reads the current entry of activity.listeningItems, lays the
 * question words and blank TextViews into wrapped rows, builds the BlankSlot list and calls
 * focusBlank, which rebuilds the letter keypad for the focused blank. The letter and keypad touch
 * listeners edit the focused blank's text. Confirming, or moving to the next exercise, calls
 * submitAnswers, which scores all blanks, writes the score and answer back into the exercise map
 * and may post them to the server. The static selectedBlank must be -1 before each scoring pass,
 * because BlankSlot.isCorrect uses it to pin one answer row across all blanks.
 */
package com.brineria.xgntbkt.columns.ceyan;

import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;

import app.common.text.AudioConverter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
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

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Screen state lives in the public fields below. The inner listener classes are non-static, so
 * they read and write those fields directly, while submitAnswers and navigateToQuestion are static
 * and take the instance as a parameter.
 */
public class exerType11 extends TaskExecutors
{
    /**
     * Shows the answer in tipsView for a short time. The tag read here is the formatted answer
     * that onViewCreated stores on tipsView itself. The check against the placeholder text means
     * that once tipsView shows the answer or a scored result, further taps change nothing.
     */
    public class AnswerPeekClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if(tipsView.getText().equals("点击偷看"))
            {
                String answer = (String)view.getTag();
                tipsView.setText(answer);
                if(peekTimer != null)
                {
                    // Cancelling before starting restarts the countdown, so the answer stays
                    // visible for the full 3000 ms counted from this tap rather than from an
                    // earlier one.
                    peekTimer.cancel();
                    peekTimer.start();
                }
            }
        }
    }

    /**
     * Only onFinish matters: onViewCreated creates this timer with equal duration and tick
     * interval (3000 ms), and onTick is empty.
     */
    public class AnswerPeekTimer extends CountDownTimer
    {
        public AnswerPeekTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long leftTimeInMilliseconds) {}

        @Override
        public void onFinish()
        {
            // The timer can outlive the view, so returning when getView() is null keeps it from
            // touching a screen that is gone.
            if(getView() == null) return;
            if(tipsView != null)
                tipsView.setText("点击偷看");
        }
    }

    /**
     * Plays the audio file whose path is the clicked view's tag. onViewCreated also calls it
     * directly, so the audio starts once when the screen opens.
     */
    public class AudioClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            String soundUri = (String) view.getTag();
            if (soundUri == null) return;
            // Paths that AudioConverter.fileExists rejects are ignored without any message.
            boolean isLocal = AudioConverter.fileExists(soundUri);
            if (!isLocal) return;
            // Nothing happens when no player was created (no audio file) or the player was
            // released and set to null in onDestroy. A tap while audio is playing is ignored
            // rather than restarting playback.
            if (mediaPlayer != null)
            {
                if (mediaPlayer.isPlaying())
                    return;
            }
            else return;
            // reset returns the player to its idle state, so setDataSource can be called again
            // after an earlier playback.
            mediaPlayer.reset();
            try
            {
                mediaPlayer.setDataSource(soundUri);
                // prepare is synchronous, so start below runs only after the source is ready. On
                // an IOException the stack trace is logged and the player stays unstarted.
                mediaPlayer.prepare();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return;
            }
            mediaPlayer.start();
        }
    }

    /**
     * One blank in the question. options holds one entry per answer row, or "" when that row has
     * too few entries. longestOption sizes the blank on screen and caps how many letters can be
     * typed. answerText collects only the options that set a new longest length, each prefixed by
     * "/", and focusBlank draws its keypad letters from it. Example: Answer "cat^dog/cow^pig"
     * gives blank 0 options {cat, cow}, longestOption cat and answerText "/cat".
     */
    public static class BlankSlot
    {
        public int index = -1;
        public TextView textView;
        public String answerText = "";
        public String longestOption = "";
        public int longestLength = 0;
        public String[] options;
        // The first matching option row is remembered, so the other blanks are checked against that same row.
        public boolean isCorrect(String letters)
        {
            // Example: with rows {cat, dog} and {cow, pig}, typing cow then dog pins row 1 at the
            // first blank, so the second blank is compared with pig and counts as wrong. While no
            // blank has matched yet, each blank still scans every row. Matching is exact, case
            // included.
            if (selectedBlank >= 0)
                return options[selectedBlank].equals(letters);
            else
            {
                for (int i = 0; i < options.length; i++)
                {
                    if (options[i].equals(letters))
                    {
                        selectedBlank = i;
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Handles the delete, clear and confirm buttons set up in onViewCreated. The switch cases
     * match the labels given there, so a label change must be made in both places. Returning true
     * consumes every event, so these buttons act only through this listener.
     */
    public class KeypadTouchListener implements View.OnTouchListener
    {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            if (blanks == null) return true;
            // focusedBlank defaults to 0 and is set by focusBlank. With an empty blank list or an
            // out-of-range index, the touch is swallowed without effect.
            if (focusedBlank < 0 || focusedBlank >= blanks.size()) return true;
            // This local shadows the blanks field and holds only the focused slot.
            BlankSlot blanks = exerType11.this.blanks.get(focusedBlank);
            // Down shows the pressed background. The action fires on up and also on cancel, so a
            // touch dragged off the button still acts.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
            {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                Button button = (Button) view;
                String word = button.getText().toString();
                switch (word)
                {
                    case "删除":
                    {
                        activity.playClickSound();
                        String oldText = blanks.textView.getText().toString();
                        // The text is read back as plain characters, so the bold markup added by
                        // Html.fromHtml is never what gets removed. Delete keeps the current text
                        // color.
                        if (oldText.length() > 0)
                        {
                            String newText = oldText.substring(0, oldText.length() - 1);
                            blanks.textView.setText(Html.fromHtml("<b>" + newText + "</b>"));
                        }
                    }
                    break;
                    case "清空":
                        activity.playClickSound();
                        blanks.textView.setText("");
                        // Clearing also restores the neutral color, which undoes the right or
                        // wrong color applied by an earlier submission.
                        blanks.textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        break;
                    case "确定":
                        // Clears the row pin so the whole answer is scored afresh, with sounds
                        // played.
                        selectedBlank = -1;
                        submitAnswers(exerType11.this, true);
                        break;
                }
            }
            return true;
        }
    }

    /**
     * Appends the tapped tile's letter to the focused blank, wrapped in bold like the delete path.
     */
    public class LetterTouchListener implements View.OnTouchListener
    {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            if (blanks == null) return true;
            if (focusedBlank < 0 || focusedBlank >= blanks.size()) return true;
            BlankSlot blanks = exerType11.this.blanks.get(focusedBlank);
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
            {
                view.setBackgroundResource(R.drawable.gradual_blue);
                TextView textView = (TextView) view;
                String word = textView.getText().toString();
                String s_typed = blanks.textView.getText().toString();
                // The limit allows one letter more than the longest option. With longest option
                // cat (3), taps are accepted while 0 to 3 letters are typed, so up to 4 letters
                // fit. Further taps play the wrong sound.
                if (s_typed.length() < blanks.longestLength + 1)
                {
                    activity.playClickSound();
                    String s_new = s_typed + word;
                    blanks.textView.setText(Html.fromHtml("<b>" + s_new + "</b>"));
                }
                else activity.playWrongSound();
            }
            return true;
        }
    }

    public class NavButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Going back does not submit. The button is hidden on the first exercise, and the
            // index never goes below 0 anyway.
            if (view == prevButton)
            {
                activity.playClickSound();
                MainActivity activity1 = activity;
                // exerciseIndex never goes below 0.
                if (activity1.exerciseIndex > 0)
                    activity1.exerciseIndex--;
                navigateToQuestion(exerType11.this, activity1.exerciseIndex);
            }
            else if (view == nextButton)
            {
                selectedBlank = -1;
                // Next always scores the current answers first, silently, so leaving the exercise
                // records them before the label decides where to go.
                submitAnswers(exerType11.this, false);
                // onViewCreated gives the last exercise the end label and every other exercise the
                // continue label.
                if (nextButton.getText().equals("继续"))
                {
                    MainActivity activity1 = activity;
                    activity1.exerciseIndex++;
                    navigateToQuestion(exerType11.this, activity1.exerciseIndex);
                }
                else if (nextButton.getText().equals("结束"))
                {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * Opens a popup that lists every exercise title, so the user can jump straight to any
     * exercise.
     */
    public class QuestionMenuListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if (activity.listeningItems == null) return;
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, view);
            Menu menu = popupMenu.getMenu();
            for (int i = 0, cnt = activity.listeningItems.size(); i < cnt; i++)
            {
                String title = (String) activity.listeningItems.get(i).get("Title");
                // Item ids run from 1 (i + 1), and the display order follows the list position.
                menu.add(0, i + 1, i, title);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // AudioConverter.findMenuIndex turns the chosen item back into a list index.
                    // That index becomes the current exercise before navigating.
                    int index = AudioConverter.findMenuIndex(activity, item, 1);
                    activity.exerciseIndex = index;
                    navigateToQuestion(exerType11.this, index);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    public Button nextButton;
    public Button prevButton;
    public ImageView audioButton;
    /**
     * The map for the current exercise, taken from activity.listeningItems. submitAnswers writes
     * ExerciseScore5, ExerciseAnswer and Submited into it, and onViewCreated reads them back to
     * restore an earlier attempt.
     */
    public HashMap<String, Object> exerData;
    /**
     * The keypad container (llLetters). onViewCreated also has a local of the same name for the
     * question rows (llQuestions).
     */
    public LinearLayout letterLayout;
    public TextView tipsView;
    public ImageView scoreIcon;
    public MediaPlayer mediaPlayer;
    public ArrayList<BlankSlot> blanks;
    /**
     * Index into blanks of the blank that receives letter and keypad input.
     */
    public int focusedBlank;
    /**
     * Static, so it is shared by every instance. -1 means no answer row is chosen yet. isCorrect
     * sets it; onViewCreated and every caller of submitAnswers reset it.
     */
    public static int selectedBlank;
    public LetterTouchListener letterTouchListener;
    /**
     * Tag of the latest add or remove request. onResponseData compares against it, so only the
     * reply to that request shows a message.
     */
    public String addRequestTag;
    /**
     * Stays null when the exercise has no Answer.
     */
    public AnswerPeekTimer peekTimer;

    /**
     * Scores every blank, stores the score and the "^"-joined answer in exerData, shows the
     * correct answer and posts the result when exerciseBookId is positive.
     */
    public static void submitAnswers(exerType11 exerType11, boolean showResult)
    {
        // With no blanks there is nothing to score or store, so exerData keeps its old values.
        if (exerType11.blanks == null || exerType11.blanks.size() <= 0) return;
        StringBuilder letterText = new StringBuilder();
        int right = 0;
        for (BlankSlot blank : exerType11.blanks)
        {
            String letter = blank.textView.getText().toString();
            // Each typed text is followed by "^", and the trailing separator is cut off below, so
            // cat and dog are stored as "cat^dog".
            letterText.append(letter).append("^");
            // isCorrect may pin selectedBlank here, so the order of blanks affects the result.
            if (blank.isCorrect(letter))
            {
                right++;
                blank.textView.setTextColor(exerType11.getResources().getColor(R.color.colorRight));
            }
            else
            {
                blank.textView.setTextColor(exerType11.getResources().getColor(R.color.colorWrong));
            }
        }
        String strLetters = letterText.substring(0, letterText.length() - 1);
        // The multiplication and integer division happen before Math.round, so the value is
        // already truncated. Example: 2 right of 3 gives 202 / 3 = 67, so scoreLevel is 67 / 20 =
        // 3. 1 right of 3 gives 33, so the level is 1.
        int score100 = Math.round(right * 101 / exerType11.blanks.size());
        int scoreLevel = score100 / 20;
        exerType11.exerData.put("ExerciseScore5", scoreLevel);
        exerType11.exerData.put("ExerciseAnswer", strLetters);
        String answer = (String)exerType11.exerData.get("Answer");
        if (answer != null)
        {
            // "cat^dog/cow^pig" becomes "【cat】【dog】/【cow】【pig】": each blank's text is bracketed
            // and rows are separated by "/". This replaces whatever tipsView showed, including a
            // peeked answer.
            answer = "【" + answer.replace("/", "】/【").replace("^", "】【") + "】";
            String text = String.format(Locale.CHINESE, "正确答案：%s", answer);
            exerType11.tipsView.setText(text);
        }
        if (scoreLevel >= 0)
        {
            // Level 3 or more sets image level 1, and lower levels set 0. Sounds play only when
            // showResult is true, so the next button submits silently.
            if (scoreLevel >= 3)
            {
                exerType11.scoreIcon.setImageLevel(1);
                if (showResult) exerType11.activity.playRightSound();
            }
            else
            {
                exerType11.scoreIcon.setImageLevel(0);
                if (showResult) exerType11.activity.playWrongSound();
            }
        }
        else
            exerType11.scoreIcon.setImageLevel(2);
        // Marks the current unit in gameItems as changed, but only for a positive exerciseBookId
        // and a non-negative unit index.
        if (exerType11.activity.gameItems != null && exerType11.activity.exerciseUnitIndex >= 0 && exerType11.activity.exerciseBookId > 0)
            exerType11.activity.gameItems.get(exerType11.activity.exerciseUnitIndex).put("DataUpdate", 1);
        // Only a positive exerciseBookId is sent to the server, with request code 29.
        if (exerType11.activity.exerciseBookId > 0)
        {
            int exerid = (int) exerType11.exerData.get("ID");
            HashMap<String, String> body = new HashMap<>();
            body.put("unitid", String.valueOf(exerType11.activity.exerciseBookId));
            body.put("exerindex", String.valueOf(exerType11.activity.exerciseIndex));
            body.put("exerid", String.valueOf(exerid));
            body.put("score5", String.valueOf(scoreLevel));
            body.put("score100", String.valueOf(score100));
            body.put("answer", strLetters);
            HttpRequestTask task = new HttpRequestTask("https://api.example/v3/exerdata/submitexer", 29, body, exerType11.activity);
            // The post runs on taskExecutor. onResponseData reacts only to code 77, so the reply
            // to this code-29 request shows nothing on this screen.
            task.executeOnExecutor(taskExecutor);
        }
        // Submited is set whether or not anything was sent to the server.
        exerType11.exerData.put("Submited", 1);
    }

    /**
     * Opens the screen that matches the QType of the exercise at index. Both 13 and 11 open this
     * screen. A QType not listed, such as 10 or 12, leads to no navigation.
     */
    public static void navigateToQuestion(exerType11 fragment, int index)
    {
        // index must lie within listeningItems, or get throws.
        HashMap<String, Object> exerData = fragment.activity.listeningItems.get(index);
        // The cast requires QType to be stored as an Integer.
        switch ((int)exerData.get("QType"))
        {
            case 1:
                fragment.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                fragment.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                fragment.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                fragment.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                fragment.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                fragment.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                fragment.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                fragment.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                fragment.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 13:
            case 11:
                fragment.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                fragment.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                fragment.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                fragment.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }

    /**
     * Handles only request code 77, the add or remove request sent by the exercise-book button in
     * onViewCreated.
     */
    @Override
    public void onResponseData(int resultCode, String result, JSONArray jsonArray, String errMsg, byte[] data)
    {
        if (resultCode == 77)
        {
            // result is compared with the stored tag, so replies to older requests are dropped.
            if (!result.equals(addRequestTag))
                return;
            // When exerciseBookId is -200 the button removes instead of adds, matching its label.
            String action = (activity.exerciseBookId == -200) ? "移出" : "添加";
            String text = "未能正确" + action + "错题本，请稍后再试。";
            // Only an errMsg of "OK" counts as success. Any other value gives the failure toast.
            if (errMsg.equals("OK"))
                text = action + "错题本成功。";
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Releases the player and cancels the peek timer. Setting mediaPlayer to null makes
     * AudioClickListener return early if a tap still arrives.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        destroyed = true;
        if (mediaPlayer != null)
        {
            // The player is stopped only while it is playing, but it is released in either case.
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (peekTimer != null)
            peekTimer.cancel();
    }

    /**
     * Sets the base class's TAG and layoutId, then inflates fragment_exertype11 without attaching
     * it to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TAG = "ExerType11";
        layoutId = R.layout.fragment_exertype11;
        return inflater.inflate(R.layout.fragment_exertype11, container, false);
    }

    /**
     * Builds the whole exercise in a fixed order: redirect check, widgets and labels, listeners,
     * audio, answer tip, then the blanks, focusBlank and restoring a saved attempt. The restore
     * step needs blanks and selectedBlank to be set up first.
     */
    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // exerData is assigned only when exerciseIndex is in range, because || short-circuits. An
        // out-of-range index or a null entry sends the user back before super.onViewCreated runs.
        boolean redirectCondition = activity.exerciseIndex >= activity.listeningItems.size() || ((exerData = activity.listeningItems.get(activity.exerciseIndex)) == null);
        if (redirectCondition)
        {
            int navNode = (activity.exerciseBookId == -200) ? R.id.id_exerbook : R.id.id_exerstart;
            activity.navController.navigate(navNode, null, null);
            return;
        }
        // Everything below runs only for a valid exercise entry.
        super.onViewCreated(view, savedInstanceState);

        TextView textView = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button ifscoreButton = rootView.findViewById(R.id.btGoback);
        scoreIcon = rootView.findViewById(R.id.ivIfdo);
        // This local holds the question rows (llQuestions) and shadows the keypad field, which is
        // assigned two lines below.
        LinearLayout letterLayout = rootView.findViewById(R.id.llQuestions);
        tipsView = rootView.findViewById(R.id.tvTips);
        this.letterLayout = rootView.findViewById(R.id.llLetters);
        audioButton = rootView.findViewById(R.id.ivAudio);
        // Resets the static row pin, so restoring a saved attempt below starts with no row chosen.
        selectedBlank = -1;

        ImageView backButton = rootView.findViewById(R.id.ivBack);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                activity.playClickSound();
                int navNode;
                // dialogIndex 0 returns to the list, or to the exercise book when exerciseBookId is
                // -200. Any other value goes to the finish page, which is also the only case where
                // the go-back button is shown.
                if (activity.dialogIndex == 0)
                    navNode = (activity.exerciseBookId == -200) ? R.id.id_exerbook : R.id.id_ceyan;
                else
                    navNode = R.id.id_exerfinish;
                activity.navController.navigate(navNode, null, null);
            }
        });

        ImageView menuButton = rootView.findViewById(R.id.ivMenu);
        menuButton.setOnClickListener(new QuestionMenuListener());

        int cnt = activity.listeningItems.size();
        // The position shown is 1-based: exerciseIndex 0 of 10 items shows 1/10.
        String text = String.format(Locale.CHINESE, "同步测验（提示填空） %d/%d", activity.exerciseIndex + 1, cnt);
        textView.setText(text);
        prevButton.setText("上一题");
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift on the
        // first exercise.
        if (activity.exerciseIndex == 0)
            prevButton.setVisibility(View.INVISIBLE);
        else
            prevButton.setVisibility(View.VISIBLE);
        // On the last exercise the end label makes NavButtonListener open the finish page instead
        // of advancing.
        if (activity.exerciseIndex == cnt - 1)
            nextButton.setText("结束");
        else
            nextButton.setText("继续");
        Space space = rootView.findViewById(R.id.spGoback);
        if (activity.dialogIndex == 0)
        {
            ifscoreButton.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        }
        else
        {
            ifscoreButton.setVisibility(View.VISIBLE);
            space.setVisibility(View.VISIBLE);
            ifscoreButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }
        TextView infoView = rootView.findViewById(R.id.tvExerciseInfo);
        String s = (String)exerData.get("Instruction");
        infoView.setText(s);
        NavButtonListener navButtonListener = new NavButtonListener();
        prevButton.setOnClickListener(navButtonListener);
        nextButton.setOnClickListener(navButtonListener);
        // One keypad listener serves all three buttons and tells them apart by label, so the
        // labels are set here just before the listener is attached.
        KeypadTouchListener keypadTouchListener = new KeypadTouchListener();
        // Kept in a field because focusBlank attaches it to every letter tile it creates.
        letterTouchListener = new LetterTouchListener();
        Button cleanButton = rootView.findViewById(R.id.btClear);
        Button delButton = rootView.findViewById(R.id.btDel);
        Button submitButton = rootView.findViewById(R.id.btOK);
        cleanButton.setText("清空");
        submitButton.setText("确定");
        delButton.setText("删除");
        cleanButton.setOnTouchListener(keypadTouchListener);
        delButton.setOnTouchListener(keypadTouchListener);
        submitButton.setOnTouchListener(keypadTouchListener);
        s = (String)exerData.get("Media");
        AudioClickListener audioClickListener = new AudioClickListener();
        // The audio path is filesDir/book<selectedGroupId>/audio/<Media>.
        String audioFileName = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/audio/" + s;
        File audioFile = new File(audioFileName);
        // Only an existing, non-empty regular file enables audio. Otherwise the button is hidden
        // and mediaPlayer stays null, so AudioClickListener does nothing.
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0)
        {
            audioButton.setVisibility(View.VISIBLE);
            audioButton.setTag(audioFileName);
            audioButton.setImageLevel(1);
            audioButton.setImageResource(R.drawable.ic_play_audio);
            audioButton.setOnClickListener(audioClickListener);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer)
                {
                    audioButton.setImageResource(R.drawable.ic_pause_audio);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                    if (audioButton != null)
                        audioButton.setImageResource(R.drawable.ic_play_audio);
                }
            });
            // Calling the listener directly plays the audio once on opening, through the same path
            // as a tap.
            audioClickListener.onClick(audioButton);
        }
        else
        {
            audioButton.setImageResource(R.drawable.ic_pause_audio);
            audioButton.setVisibility(View.GONE);
        }
        // Read once and captured by the button's click listener. The cast requires ID to be stored
        // as an Integer.
        int exerid = (int) exerData.get("ID");
        Button addexerButton = rootView.findViewById(R.id.btAddexercise);
        if (activity.exerciseBookId == -200)
        {
            addexerButton.setText("移出错题本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word);
            // setCompoundDrawables uses the drawable's bounds as given, so 24dp bounds are set
            // explicitly first.
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addexerButton.setCompoundDrawables(null, drawable, null, null);
        }
        else
        {
            addexerButton.setText("加入错题本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addexerButton.setCompoundDrawables(null, drawable, null, null);
        }
        addexerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // No request is sent for an exerid of 0 or below. The same code-77 request carries
                // the current exerciseBookId as unitid for both adding and removing.
                if (exerid > 0)
                {
                    activity.m_Loading = true;
                    HashMap<String, String> body = new HashMap<>();
                    body.put("exerid", String.valueOf(exerid));
                    body.put("unitid", String.valueOf(activity.exerciseBookId));
                    HttpRequestTask task = new HttpRequestTask("https://api.example/v3/exerdata/addexercise", 77, body, activity);
                    // The tag is saved before executing, so onResponseData can match the reply.
                    addRequestTag = task.requestTag;
                    task.executeOnExecutor(taskExecutor);
                }
            }
        });

        String answer = (String) exerData.get("Answer");
        // An empty Answer hides the tips and leaves peekTimer null. Blanks are also built only
        // when an Answer exists.
        if (!TextUtils.isEmpty(answer))
        {
            String answerTip = "【" + answer.replace("/", "】/【").replace("^", "】【") + "】";
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setText("点击偷看");
            // The formatted answer is stored as the tag, which AnswerPeekClickListener reads.
            tipsView.setTag(answerTip);
            tipsView.setOnClickListener(new AnswerPeekClickListener());
            peekTimer = new AnswerPeekTimer(3000, 3000);
        }
        else
        {
            tipsView.setVisibility(View.GONE);
        }

        // blanks is created even when no blanks are built, so the keypad listeners see an empty
        // list rather than null.
        blanks = new ArrayList<>();
        String question = (String) exerData.get("Question");
        if (!TextUtils.isEmpty(answer) && !TextUtils.isEmpty(question))
        {
            ArrayList<String[]> optionRows = new ArrayList<>();
            // Answer is split by "/" into rows, and each row by "^" into one entry per blank.
            // Example: "cat^dog/cow^pig" gives rows {cat, dog} and {cow, pig}.
            for (int i = 0; i < answer.split("/").length; i++)
            {
                String opts = answer.split("/")[i];
                String[] onRow = opts.split("\\^");
                optionRows.add(onRow);
            }
            LinearLayout currentLettersLayout = null;
            int widthUsed = 0;
            // Question is split by "^" into blocks. Each block starts a new row and ends with a
            // separator line. Words are split on single spaces, and a word that is exactly "___"
            // becomes a blank.
            String[] blocks = question.split("\\^");
            for (String block : blocks)
            {
                // The wrap width is the screen width minus 64dp, converted to pixels with
                // rounding.
                int widthMax = MainApp.screenWidth - (int)(64 * MainApp.density + 0.5f);
                String[] words = block.split(" ");
                for (String word : words)
                {
                    if (word.equals("___"))
                    {
                        // blankIndex equals this blank's position in blanks. The click listener
                        // captures it to focus this blank.
                        int blankIndex = blanks.size();
                        BlankSlot blankText = new BlankSlot();
                        if (blankText.options == null)
                            blankText.options = new String[0];
                        // Each answer row adds one option slot, filled with "" when the row has no
                        // entry for this blank.
                        for (String[] onRow : optionRows)
                        {
                            blankText.options = Arrays.copyOf(blankText.options, blankText.options.length + 1);
                            if (blankIndex < onRow.length)
                            {
                                blankText.options[blankText.options.length - 1] = onRow[blankIndex];
                                if (onRow[blankIndex].length() > blankText.longestLength)
                                {
                                    blankText.longestLength = onRow[blankIndex].length();
                                    blankText.longestOption = onRow[blankIndex];
                                    blankText.answerText = blankText.answerText + "/" + onRow[blankIndex];
                                }
                            }
                            else
                              blankText.options[blankText.options.length - 1] = "";
                        }
                        blankText.index = blanks.size();
                        blanks.add(blankText);
                        int widthNeed = 0;
                        blankText.textView = new TextView(activity);
                        blankText.textView.setTypeface(Typeface.MONOSPACE);
                        blankText.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        blankText.textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        blankText.textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        blankText.textView.setGravity(Gravity.CENTER);
                        Paint paint = blankText.textView.getPaint();
                        // The width is the measured longest option plus four "X" in a monospace
                        // font, which leaves room for the extra letter LetterTouchListener allows.
                        widthNeed = (int)paint.measureText(blankText.longestOption + "XXXX");
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(widthNeed, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                        layoutParams.gravity = Gravity.CENTER;
                        blankText.textView.setLayoutParams(layoutParams);
                        // The extra 2 × 4dp is added only to the row accounting in widthUsed, not
                        // to the view's width.
                        widthNeed += getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2;
                        widthUsed += widthNeed;
                        // Start a new row when the current one would overflow
                        if (currentLettersLayout == null || widthUsed > widthMax)
                        {
                            // A new row starts with this item's width. The first item of each
                            // block always starts a row, because currentLettersLayout is null
                            // then.
                            widthUsed = widthNeed;
                            currentLettersLayout = new LinearLayout(activity);
                            layoutParams = AudioConverter.createLayoutParams(currentLettersLayout, LinearLayout.HORIZONTAL, Gravity.LEFT, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.gravity = Gravity.LEFT;
                            currentLettersLayout.setLayoutParams(layoutParams);
                            letterLayout.addView(currentLettersLayout);
                        }
                        currentLettersLayout.addView(blankText.textView);
                        blankText.textView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                focusBlank(blankIndex);
                            }
                        });

                    }
                    else
                    {
                        // A normal word is shown as bottom-aligned text and wraps the same way as
                        // blanks.
                        TextView wordText = new TextView(activity);
                        wordText.setGravity(Gravity.CENTER);
                        wordText.setPadding(0, 0, 0, 0);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0);
                        layoutParams.gravity = Gravity.BOTTOM;
                        wordText.setLayoutParams(layoutParams);
                        wordText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        wordText.setText(word);
                        wordText.setGravity(Gravity.BOTTOM);
                        wordText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        int widthNeed = (int)wordText.getPaint().measureText(word) + wordText.getPaddingLeft() + wordText.getPaddingRight();
                        widthNeed += getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2;
                        widthUsed += widthNeed;
                        if (currentLettersLayout == null || widthUsed > widthMax)
                        {
                            widthUsed = widthNeed;
                            currentLettersLayout = new LinearLayout(activity);
                            layoutParams = AudioConverter.createLayoutParams(currentLettersLayout, LinearLayout.HORIZONTAL, Gravity.LEFT, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.gravity = Gravity.LEFT;
                            currentLettersLayout.setLayoutParams(layoutParams);
                            letterLayout.addView(currentLettersLayout);
                        }
                        currentLettersLayout.addView(wordText);
                    }
                }
                // Setting this to null makes the next block start on a new row below the
                // separator.
                currentLettersLayout = null;
                View splitLine = new View(activity);
                LinearLayout.LayoutParams splitLineLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                splitLineLayoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp1), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                splitLine.setLayoutParams(splitLineLayoutParams);
                splitLine.setBackgroundColor(getResources().getColor(R.color.colorSplitGray));
                letterLayout.addView(splitLine);
            }
            // Builds the keypad for the first blank. With no "___" in the question, focusBlank
            // finds no blank and returns before building anything.
            focusBlank(0);
            // A stored ExerciseScore5 from an earlier submitAnswers call restores the score icon,
            // the typed texts with their colors, and the full answer.
            if (exerData.containsKey("ExerciseScore5") && (int)exerData.get("ExerciseScore5") >= 0)
            {
                int exerciseScoreLevel = (int)exerData.get("ExerciseScore5");
                if (exerciseScoreLevel >= 0)
                {
                    if (exerciseScoreLevel >= 3)
                        scoreIcon.setImageLevel(1);
                    else
                        scoreIcon.setImageLevel(0);
                }
                else
                    scoreIcon.setImageLevel(2);

                if (blanks != null)
                {
                    String exerciseAnswer = (String) exerData.get("ExerciseAnswer");
                    if (exerciseAnswer != null)
                    {
                        String[] osa = exerciseAnswer.split("\\^");
                        // Saved texts are put back only when the number of pieces equals the
                        // number of blanks.
                        if (blanks.size() == osa.length)
                        {
                            for (int i = 0; i < blanks.size(); i++)
                            {
                                BlankSlot letter = blanks.get(i);
                                String ots = osa[i];
                                letter.textView.setText(Html.fromHtml("<b>" + ots + "</b>"));
                                // isCorrect pins selectedBlank here just as in submitAnswers; it
                                // was reset to -1 earlier in this method.
                                if (letter.isCorrect(ots))
                                    letter.textView.setTextColor(getResources().getColor(R.color.colorRight));
                                else
                                    letter.textView.setTextColor(getResources().getColor(R.color.colorWrong));
                            }
                        }
                    }
                    // Shows the full answer, which replaces the peek placeholder, so taps on
                    // tipsView no longer respond.
                    String answer1 = "【" + answer.replace("/", "】/【").replace("^", "】【") + "】";
                    String text1 = String.format(Locale.CHINESE, "正确答案：%s", answer1);
                    tipsView.setText(text1);
                }
            }
            else
            {
                // Image level 2 marks an exercise that has not been scored yet.
                scoreIcon.setImageLevel(2);
            }
        }
    }

    /**
     * Moves input focus to a blank and rebuilds the keypad from its answerText plus distractor
     * letters. It runs for blank 0 when the screen opens and again whenever a blank is tapped.
     */
    public final void focusBlank(int blankIndex)
    {
        if (blanks == null) return;
        if (letterLayout == null) return;
        // focusedBlank is set before the range is known, so an out-of-range index makes the keypad
        // listeners ignore input.
        focusedBlank = blankIndex;
        BlankSlot currentBlank = null;
        for (int i = 0; i < blanks.size(); i++)
        {
            BlankSlot moreBlank = blanks.get(i);
            if (i == blankIndex)
            {
                moreBlank.textView.setBackgroundResource(R.drawable.layer_editing);
                currentBlank = moreBlank;
            }
            else {
                moreBlank.textView.setBackgroundResource(R.drawable.layer_edit);
            }
        }
        // When no blank matches, the method returns before clearing, so the previous keypad stays.
        if (currentBlank == null) return;
        letterLayout.removeAllViews();
        // Example: answerText "/cat" becomes "cat", which yields the letters c, a and t. Duplicate
        // letters are dropped and first occurrences keep their order.
        String answer = currentBlank.answerText.trim().replace("/", "");
        int cnt = answer.length();
        if (cnt > 0)
        {
            ArrayList<String> letters = new ArrayList<>();
            for (int i = 0; i < cnt; i++)
            {
                String s = answer.substring(i, i + 1);
                if (!letters.contains(s))
                    letters.add(s);
            }
            // Pad with random distractor letters, or offer the whole alphabet when too many would be needed
            if ((letters.size() + MainApp.settings.addLetter) < 26 - MainApp.settings.addLetter)
            {
                // Example: with 3 letters and addLetter 4, 7 < 22 holds, so four random distinct
                // letters are added for 7 tiles. With addLetter 12, 15 < 14 fails, so every
                // missing letter a to z is added instead.
                int needCnt = letters.size() + MainApp.settings.addLetter;
                while (letters.size() < needCnt)
                {
                    // The range 97 to 122 covers lowercase a to z. Draws repeat until an unused
                    // letter appears, and this ends because needCnt stays below 26.
                    int asc = (int) (Math.random() * 26.0 + 97.0);
                    String s = String.valueOf((char)asc);
                    if (!letters.contains(s))
                        letters.add(s);
                }
            }
            else
            {
                for (int i = 0; i < 26; i++)
                {
                    String s = String.valueOf((char)(i + 97));
                    if (!letters.contains(s))
                        letters.add(s);
                }
            }
            // The tiles are shuffled on every call, so their order changes each time a blank is
            // focused.
            Collections.shuffle(letters);
            int btSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
            int btWidth = btSize + getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
            // Counts how many 44dp tiles with 1dp side margins fit across the screen width minus
            // 12dp on each side.
            int horCnt = (MainApp.screenWidth - getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2) / btWidth;
            int verCnt = (int) Math.ceil((double) (letters.size() / (double) horCnt));
            // Rebalances the rows. Example: 12 tiles with 7 fitting gives 2 rows and then 6 per
            // row, so the rows hold 6 and 6 instead of 7 and 5.
            horCnt = (int) Math.ceil((double) (letters.size() / (double) verCnt));
            LinearLayout currentLetterLayout = null;
            for (int i = 0; i < letters.size(); i++)
            {
                // A new centered row starts every horCnt tiles.
                if (i % horCnt == 0)
                {
                    currentLetterLayout = new LinearLayout(activity);
                    LinearLayout.LayoutParams layoutParams = AudioConverter.createLayoutParams(currentLetterLayout, LinearLayout.HORIZONTAL, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER;
                    currentLetterLayout.setLayoutParams(layoutParams);
                    letterLayout.addView(currentLetterLayout);
                }
                TextView letterText = new TextView(activity);
                letterText.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp44), getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                letterText.setLayoutParams(layoutParams);
                letterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                letterText.setTypeface(Typeface.MONOSPACE);
                letterText.setText(letters.get(i));
                letterText.setTextColor(Color.WHITE);
                letterText.setBackgroundResource(R.drawable.gradual_blue);
                // Every tile shares the one letterTouchListener, which reads focusedBlank when
                // touched, so the tiles need no per-blank state.
                letterText.setOnTouchListener(letterTouchListener);
                currentLetterLayout.addView(letterText);
            }
        }
    }
}
