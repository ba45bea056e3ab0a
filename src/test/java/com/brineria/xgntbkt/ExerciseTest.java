/*
 * Runs the 单元测验 flow end to end for a fresh device with book 101: the unit list, exerStart, one
 * exerType page per entry in main.listeningItems, then exerFinish, plus the exercise book (练习题库).
 * answerAll goes through the questions in order. answer picks the widgets to use from each
 * question's QType, either taps, drags over blanks, keypad letters, or a tone or silent
 * microphone, and then reads the ExerciseScore5 that the page stored in that question's map.
 * Scores are compared with 5, with the server's spoken rating, or with WRONG, and with the
 * "exercise" records whose op is "unit" or "submit". A page counts as arrived once main.pageHolder
 * is a new object of the expected kind and its popup is null.
 */
package com.brineria.xgntbkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.audio.recording.TaskExecutors;

import com.brineria.xgntbkt.columns.HomeFragment;
import com.brineria.xgntbkt.columns.ceyan.ceyanFragment;
import com.brineria.xgntbkt.columns.ceyan.exerBook;
import com.brineria.xgntbkt.columns.ceyan.exerFinish;
import com.brineria.xgntbkt.columns.ceyan.exerStart;
import com.brineria.xgntbkt.columns.ceyan.exerType11;
import com.brineria.xgntbkt.columns.ceyan.exerType5;
import com.brineria.xgntbkt.columns.ceyan.exerType6;
import com.brineria.xgntbkt.columns.ceyan.exerType9;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Unit tests (单元测验): home grid → unit list → exerStart → one page per QType → exerFinish; the exercise book (练习题库). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi") // a phone: the drag pages need room for their word chips
public class ExerciseTest {
    /** Each page's score (0–5) for the wrong answers given below, by the page's own rule. */
    private static final Map<Integer, Integer> WRONG = Map.ofEntries(
            Map.entry(1, 4),   // a wrong pick, then the key: 60 + 40·1/2 = 80
            Map.entry(2, 0), Map.entry(4, 0), Map.entry(7, 0), Map.entry(14, 0), // a wrong pick, a misspelling
            Map.entry(8, 0), Map.entry(13, 0),   // silence; nothing typed
            Map.entry(3, 2),   // two of four words in place, four drops: 30 + 20
            Map.entry(5, 1),   // one of three blanks, three drops: 20 + 13.3
            Map.entry(6, 0),   // both pictures swapped
            Map.entry(9, 2), Map.entry(11, 2),   // one of two blanks: 101 / 2 = 50
            Map.entry(15, 3), Map.entry(16, 3)); // one of two: round(2.5)

    /**
     * Replaced after the simulated restart. The wait lambdas read this field each time, so they
     * follow the new activity.
     */
    private MainActivity main;

    /** A new user chooses book 101, may record, and opens 单元测验 from the home grid. */
    @Before
    public void openUnitList() {
        // A device id the backend has not seen, so the user has no earlier records and the first
        // unit row starts as "未测".
        AppRun.newDevice();
        main = AppRun.startWithBook(101);
        // Granted before any question opens, because type 8 pages record from the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openUnits();
    }

    private void openUnits() {
        AppRun.tapHomeItem(main, "单元测验");
        // A page is used only when its type matches and its popup field is null.
        AppRun.waitUntil(() -> main.pageHolder instanceof ceyanFragment && main.pageHolder.popup == null);
        // One second of looper time lets the list lay out its rows, because getChildAt is used on
        // them next.
        AppRun.idleFor(1);
    }

    private ListView unitList() {
        return main.pageHolder.rootView.findViewById(R.id.lvUnitlist);
    }

    private exerStart openUnit(int row) {
        // getChildAt counts visible children, so row and position match only while the list shows
        // from its top, as it does here.
        unitList().performItemClick(unitList().getChildAt(row), row, row);
        AppRun.waitUntil(() -> main.pageHolder instanceof exerStart && main.pageHolder.popup == null);
        return (exerStart) main.pageHolder;
    }

    private void tap(int id, Class<?> next) {
        // The shown page is kept so the wait needs a different object; a click that leaves the
        // same page in place does not count as moving on.
        TaskExecutors shown = main.pageHolder;
        shown.rootView.findViewById(id).performClick();
        // next may be a supertype such as TaskExecutors, which then accepts whatever page comes
        // next.
        AppRun.waitUntil(() -> main.pageHolder != shown && next.isInstance(main.pageHolder) && main.pageHolder.popup == null);
    }

    private List<JsonObject> records(String op) {
        List<JsonObject> found = new ArrayList<>();
        // All exercise records are in one list for the user; this keeps those whose "op" matches,
        // "unit" for a finished unit and "submit" for each answered question.
        for (JsonObject r : AppRun.server.store().user(MainApp.settings.selectedLessonId).records("exercise")) {
            if (r.get("op").getAsString().equals(op)) found.add(r);
        }
        return found;
    }

    @Test
    public void aUnitTestFromTheGridIsScoredStoredAndShownAgain() throws InterruptedException {
        // There are three units. Row 2 brings up a 购买 dialog because the book is not paid, while
        // row 0 opens exerStart.
        assertEquals(3, unitList().getCount());
        assertEquals("未测", ((TextView) unitList().getChildAt(0).findViewById(R.id.tvdone)).getText().toString());
        unitList().performItemClick(unitList().getChildAt(2), 2, 2);
        AppRun.waitForDialog("购买");

        exerStart start = openUnit(0);
        // The expected count text begins with four spaces.
        assertEquals("    本次测验共14题。", ((TextView) start.rootView.findViewById(R.id.tvExerCount)).getText().toString());
        start.rootView.findViewById(R.id.btStart).performClick();
        List<Integer> scores = answerAll(true);
        // A spoken (type 8) answer scores whatever the server rated in its first "audioscore"
        // record; every other right answer must score 5.
        int stars = AppRun.server.store().user(MainApp.settings.selectedLessonId).records("audioscore").get(0).get("stars").getAsInt();
        int total = 0;
        for (int i = 0; i < scores.size(); i++) {
            boolean spoken = (int) main.listeningItems.get(i).get("QType") == 8;
            assertEquals("question " + (i + 1), spoken ? stars : 5, (int) scores.get(i));
            total += scores.get(i);
        }
        // The shown score scales the 0–5 total to 100 with one decimal: all 14 at 5 gives 70 · 20
        // / 14 = 100.0.
        String shown = String.format(java.util.Locale.ROOT, "%.1f", total * 20.0 / 14);
        assertEquals(shown, finishText(R.id.tvScore));
        AppRun.waitUntil(() -> records("unit").size() == 1 && records("submit").size() == 14);
        // The stored score is total · 200 / 14 rounded, ten times the shown value: a total of 70
        // is stored as 1000.
        assertEquals(Math.round(total * 200.0 / 14), records("unit").get(0).get("score").getAsInt());

        // a new process: the unit list and 查看 show what the stand-in kept
        ((MainApp) RuntimeEnvironment.getApplication()).onCreate();
        main = AppRun.followToMain(AppRun.startSplash());
        openUnits();
        // After the restart the row shows "得分：" followed by the same one-decimal score.
        assertEquals("得分：" + shown, ((TextView) unitList().getChildAt(0).findViewById(R.id.tvdone)).getText().toString());
        openUnit(0);
        // btCheck goes straight to exerFinish, showing the kept score without answering again.
        tap(R.id.btCheck, exerFinish.class);
        assertEquals(shown, finishText(R.id.tvScore));
        // Together with the idling, the real sleep gives any background submit time to arrive
        // before the count is checked, and the count must still be 14.
        Thread.sleep(1000); // 查看 only shows the paper: no answer is submitted again
        AppRun.idleFor(1);
        assertEquals(14, records("submit").size());
    }

    @Test
    public void eachPageScoresAWrongAnswerByItsOwnRule() throws InterruptedException {
        openUnit(0).rootView.findViewById(R.id.btStart).performClick();
        // Each page gets the wrong answer that WRONG describes for its type.
        List<Integer> scores = answerAll(false);
        int total = 0;
        for (int i = 0; i < scores.size(); i++) {
            int type = (int) main.listeningItems.get(i).get("QType");
            // Every QType in the unit must have an entry in WRONG; if one is missing, get returns
            // null and the unboxing throws a NullPointerException.
            assertEquals("type " + type, (int) WRONG.get(type), (int) scores.get(i));
            total += scores.get(i);
        }
        assertEquals(String.format(java.util.Locale.ROOT, "%.1f", total * 20.0 / 14), finishText(R.id.tvScore));
        AppRun.waitUntil(() -> records("submit").size() == 14);
        for (JsonObject r : records("submit")) {
            // "exerindex" is taken as the zero-based position in scores, so each submitted
            // "score5" is paired with the score the page kept.
            int i = r.get("exerindex").getAsInt();
            assertEquals(scores.get(i).intValue(), r.get("score5").getAsInt());
        }
    }

    @Test
    public void theExerciseBookRunsItsQuestionsWithoutSubmittingAndDropsOne() throws InterruptedException {
        openUnit(0).rootView.findViewById(R.id.btStart).performClick();
        // Adds the first two questions to the book. The first pass adds the question and moves on
        // with btNxt; the second adds the next question and stays on it.
        for (int i = 0; i < 2; i++) {
            AppRun.waitUntil(() -> main.pageHolder.getClass().getSimpleName().startsWith("exerType"));
            main.pageHolder.rootView.findViewById(R.id.btAddexercise).performClick();
            // The toast is reset after each match, so the next wait sees only a new toast.
            AppRun.waitUntil(() -> "添加错题本成功。".equals(ShadowToast.getTextOfLatestToast()));
            ShadowToast.reset();
            if (i == 0) tap(R.id.btNxt, TaskExecutors.class);
        }
        // Leaves the unit part-way through by navigating home.
        main.navController.navigate(R.id.id_home);
        AppRun.waitUntil(() -> main.pageHolder instanceof HomeFragment);
        ((HomeFragment) main.pageHolder).exerBookLayout.performClick();
        // The book page is read only after its own dataLoaded flag is set, as well as the usual
        // page checks.
        AppRun.waitUntil(() -> main.pageHolder instanceof exerBook && main.pageHolder.popup == null && ((exerBook) main.pageHolder).dataLoaded);
        String text = AppRun.textOf(main.pageHolder.rootView);
        // The book holds the first two questions of the unit: one 选择题 and one 选图题.
        assertTrue(text, text.contains("您的错题本共2题。其中：") && text.contains("选择题1题；") && text.contains("选图题1题；"));

        // run through to the finish page: 开始 clears the scores the book's rows carry, so both right answers count
        int submitted = records("submit").size();
        main.pageHolder.rootView.findViewById(R.id.btStart).performClick();
        // Both answers are right, so each scores 5 and the finish page shows 10 · 20 / 2 = 100.0.
        assertEquals(List.of(5, 5), answerAll(true));
        assertEquals("100.0", finishText(R.id.tvScore));

        // btPre on the finish page leads back to exerBook.
        tap(R.id.btPre, exerBook.class);
        main.pageHolder.rootView.findViewById(R.id.btStart).performClick();
        // The first book question opens as exerType1; btAddexercise on it now removes it from the
        // book.
        AppRun.waitUntil(() -> main.pageHolder.getClass().getSimpleName().equals("exerType1"));
        main.pageHolder.rootView.findViewById(R.id.btAddexercise).performClick();
        AppRun.waitUntil(() -> "移出错题本成功。".equals(ShadowToast.getTextOfLatestToast()));
        tap(R.id.ivBack, exerBook.class);
        AppRun.waitUntil(() -> ((exerBook) main.pageHolder).dataLoaded);
        text = AppRun.textOf(main.pageHolder.rootView);
        assertTrue(text, text.contains("您的错题本共1题。其中：") && text.contains("选图题1题；") && !text.contains("选择题"));
        // The count taken before the book run is unchanged, so neither book run submitted any
        // answer.
        assertEquals(submitted, records("submit").size());
    }

    @Test
    public void aQuestionLeftAndPassedAgainKeepsItsScore() throws InterruptedException {
        openUnit(0).rootView.findViewById(R.id.btStart).performClick();
        TaskExecutors page = null;
        // Stops before the last question so every answered question has a following question page
        // to step back from.
        for (int i = 0; i < main.listeningItems.size() - 1; i++) {
            page = exercisePageAfter(page);
            AppRun.idleFor(1);
            HashMap<String, Object> q = main.listeningItems.get(i);
            answer(page, (int) q.get("QType"), ((String) q.get("Answer")).split("\\^"), true);
            page.rootView.findViewById(R.id.btNxt).performClick();
            // The score saved by the first press of 继续; going back and pressing 继续 again without
            // changes must leave it equal.
            Object earned = q.get("ExerciseScore5");
            // 上一题 from the next question, then 继续 again with the restored answer untouched
            exercisePageAfter(page).rootView.findViewById(R.id.btPre).performClick();
            // At this point main.pageHolder is still the page just left, so waiting for a
            // different page finds the question returned to.
            page = exercisePageAfter(main.pageHolder);
            AppRun.idleFor(1);
            page.rootView.findViewById(R.id.btNxt).performClick();
            assertEquals("type " + q.get("QType"), earned, q.get("ExerciseScore5"));
        }
    }

    /** Waits for a question page other than shown. */
    private TaskExecutors exercisePageAfter(TaskExecutors shown) {
        // Matching on the simple-name prefix accepts any exerType page and skips exerStart or
        // exerFinish. With shown null, the first question page found is taken.
        AppRun.waitUntil(() -> main.pageHolder != shown && main.pageHolder.getClass().getSimpleName().startsWith("exerType"));
        return main.pageHolder;
    }

    private String finishText(int id) {
        AppRun.waitUntil(() -> main.pageHolder instanceof exerFinish);
        return ((TextView) main.pageHolder.rootView.findViewById(id)).getText().toString();
    }

    /** Answers every question from the first, right or as WRONG says, pressing 继续 / 结束; the scores each page kept. */
    private List<Integer> answerAll(boolean right) throws InterruptedException {
        List<Integer> scores = new ArrayList<>();
        TaskExecutors page = null;
        for (int i = 0; i < main.listeningItems.size(); i++) {
            page = exercisePageAfter(page);
            AppRun.idleFor(1); // laid out, opening sound played
            HashMap<String, Object> q = main.listeningItems.get(i);
            answer(page, (int) q.get("QType"), ((String) q.get("Answer")).split("\\^"), right);
            page.rootView.findViewById(R.id.btNxt).performClick();
            // ExerciseScore5 is read straight after the click, so the page must have stored it by
            // then; type 8 waits for it inside answer.
            scores.add((Integer) q.get("ExerciseScore5"));
        }
        // The last question's button leads to exerFinish, which is awaited before returning.
        AppRun.waitUntil(() -> main.pageHolder instanceof exerFinish);
        return scores;
    }

    /**
     * Right: the key. Wrong: choice pages pick the next option (type 1 then the key too), drag pages swap the first two
     * words, keypads misspell or leave the second blank empty (13), multi-part choices miss the second, type 8 is silent.
     */
    private void answer(TaskExecutors page, int type, String[] key, boolean right) throws InterruptedException {
        // Each case answers through the views that page type shows, and the wrong answers match
        // the rules written in WRONG.
        View root = page.rootView;
        switch (type) {
            case 1:
            case 4: {
                ViewGroup items = root.findViewById(R.id.llItems);
                int k = Integer.parseInt(key[0]);
                // A wrong answer first touches the option after the key, wrapping with the modulo:
                // with four options, key 3 gives option 0.
                if (!right) touch(items.getChildAt((k + 1) % items.getChildCount()));
                // Type 1 also touches the key after the wrong pick, which WRONG scores 4; type 4
                // keeps the wrong pick only.
                if (right || type == 1) touch(items.getChildAt(k));
                break;
            }
            case 2: {
                // Options sit in rows of two under llQuestions, so option k is in row k / 2,
                // column k % 2. Wrong adds one, so key 1 becomes row 1, column 0.
                int k = Integer.parseInt(key[0]) + (right ? 0 : 1);
                touch(((ViewGroup) ((ViewGroup) root.findViewById(R.id.llQuestions)).getChildAt(k / 2)).getChildAt(k % 2));
                break;
            }
            case 3:
            case 5:
            case 6: {
                List<View> slots = new ArrayList<>();
                // Types 5 and 6 drop onto the page's blankViews; type 3 uses the first key.length
                // children of wwQuestion.
                if (type == 5) slots.addAll(((exerType5) page).blankViews);
                else if (type == 6) slots.addAll(((exerType6) page).blankViews);
                else for (int i = 0; i < key.length; i++) slots.add(((ViewGroup) root.findViewById(R.id.wwQuestion)).getChildAt(i));
                for (int i = 0; i < key.length; i++) {
                    // A wrong answer swaps only the first two words: slots 0 and 1 get key[1] and
                    // key[0], and later slots keep their own word. The regex strips one trailing .
                    // ? ! or , so the word matches the chip text.
                    String word = key[right || i > 1 ? i : 1 - i].replaceAll("[.?!,]$", "");
                    // Each chip is found by its exact visible text in wwAnswer and dragged over
                    // its slot on rlDrag.
                    drag(root.findViewById(R.id.rlDrag), withText(root.findViewById(R.id.wwAnswer), word), slots.get(i));
                }
                break;
            }
            case 7:
                // A wrong answer types the fixed word "act", which WRONG scores 0.
                type(root, right ? key[0] : "act");
                break;
            case 8: {
                // Amplitude 0 feeds silence, which WRONG expects to score 0.
                AppRun.toneMicrophone(right ? 8000 : 0);
                root.findViewById(R.id.rlRecord).performClick();
                // The microphone source sleeps size / 32 ms per read, which is real time for 16
                // kHz 16-bit audio (32 bytes per ms), so about 1.5 s of sound is recorded between
                // the two taps.
                Thread.sleep(1500);
                root.findViewById(R.id.rlRecord).performClick();
                // The recording's score appears later, so this waits for ExerciseScore5 before the
                // caller reads it.
                HashMap<String, Object> q = main.listeningItems.get(main.exerciseIndex);
                AppRun.waitUntil(() -> q.containsKey("ExerciseScore5"));
                break;
            }
            case 9:
            case 11:
            case 13: {
                // type 9: one "/" choice list per blank; 11 and 13: "/" rows of "^" blanks
                String[] words = type == 9 ? key : String.join("^", key).split("/")[0].split("\\^");
                // For 11 and 13 the key is joined again and only the first "/" row is kept: the
                // key ["a","b/c","d"] joins to "a^b/c^d" and gives the blanks "a" and "b".
                for (int i = 0; i < words.length; i++) {
                    (type == 9 ? ((exerType9) page).blanks.get(i).view : ((exerType11) page).blanks.get(i).textView).performClick();
                    // For type 9, a blank's choices are separated by "/" and the first one is
                    // typed.
                    String word = words[i].split("/")[0];
                    // A wrong answer still types the first blank correctly and types later blanks
                    // reversed ("cat" becomes "tac"); type 13 types nothing in any blank.
                    if (right || i == 0 && type != 13) type(root, word);
                    else if (type != 13) type(root, new StringBuilder(word).reverse().toString());
                }
                break;
            }
            case 14: {
                String text = (String) main.listeningItems.get(main.exerciseIndex).get("Items");
                StringBuilder letters = new StringBuilder();
                // Collects the key letters at the positions where Items shows "_": Items "c_t"
                // with key "cat" gives "a". A wrong answer types them reversed.
                for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '_') letters.append(key[0].charAt(i));
                type(root, right ? letters.toString() : letters.reverse().toString());
                break;
            }
            case 15:
            case 16: {
                ViewGroup questions = root.findViewById(R.id.llQuestions);
                int q = 0;
                for (int i = 0; i < questions.getChildCount(); i++) {
                    // Only LinearLayout children hold options; any other child of llQuestions is
                    // skipped and does not advance q.
                    if (!(questions.getChildAt(i) instanceof android.widget.LinearLayout)) continue;
                    ViewGroup options = (ViewGroup) questions.getChildAt(i);
                    int k = Integer.parseInt(key[q]);
                    // A wrong answer keeps the first part right and moves each later part one
                    // option on, wrapping, which WRONG scores 3 for two parts.
                    touch(options.getChildAt(right || q == 0 ? k : (k + 1) % options.getChildCount()));
                    q++;
                }
                break;
            }
        }
    }

    /** Taps the keypad letters (llLetters) that spell the word. */
    private static void type(View root, String word) {
        // Each letter is the first visible keypad view with exactly that text. A letter the keypad
        // lacks gives null, and the touch then throws a NullPointerException.
        for (char c : word.toCharArray()) touch(withText(root.findViewById(R.id.llLetters), String.valueOf(c)));
    }

    private static View withText(View root, String text) {
        // Searches depth first and returns the first TextView that matches exactly. Only that
        // view's own visibility is checked, not its parents'.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.getVisibility() == View.VISIBLE) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // A press and release at (1, 1) in the view's own coordinates, delivered as touch events
        // instead of calling performClick.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Drags a word chip over a blank, as a finger does on the page's drag area (screen coordinates). */
    private static void drag(View area, View chip, View blank) {
        int[] from = new int[2], to = new int[2];
        chip.getLocationOnScreen(from);
        blank.getLocationOnScreen(to);
        // The drag starts at the chip's centre: a chip at (40, 600) sized 80×40 starts at (80,
        // 620).
        float x = from[0] + chip.getWidth() / 2f, y = from[1] + chip.getHeight() / 2f;
        // It then moves by the offset between the two top-left corners: with the blank at (100,
        // 300) that is dx 60, dy −300, ending at (140, 320).
        float dx = to[0] - from[0], dy = to[1] - from[1];
        long t = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A single move event jumps straight to the target; there are no intermediate points.
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
