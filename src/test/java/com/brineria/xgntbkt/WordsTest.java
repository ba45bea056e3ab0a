/*
 * Exercises the word-learning flow of book 101 under Robolectric. It covers the unit list, the
 * study, follow-read, dictation and two exercise pages, the finish page and the word book, and
 * checks the views and the records the server's store keeps for the selected user. Helpers act by
 * tapping or touching views and then block in waitUntil until main.pageHolder is the expected page
 * class with its loading popup gone. nextPage adds an identity check so that a following page of
 * the same class is not mistaken for the one shown. Each test begins with start or startUnit,
 * which set main for the other helpers.
 */
package com.brineria.xgntbkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.audio.recording.TaskExecutors;

import com.brineria.xgntbkt.columns.HomeFragment;
import com.brineria.xgntbkt.columns.danci.WordBook;
import com.brineria.xgntbkt.columns.danci.WordExercise1;
import com.brineria.xgntbkt.columns.danci.WordExercise2;
import com.brineria.xgntbkt.columns.danci.WordFinish;
import com.brineria.xgntbkt.columns.danci.WordMain;
import com.brineria.xgntbkt.columns.danci.WordRead;
import com.brineria.xgntbkt.columns.danci.WordWrite;
import com.brineria.xgntbkt.columns.danci.WordsFragment;
import com.brineria.xgntbkt.columns.danci.danciFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Runs each test as a fresh device, so word progress and word book records begin empty.
 */
@RunWith(RobolectricTestRunner.class)
public class WordsTest {
    /**
     * Replaced in the first test when the app is started a second time, so helpers always read the
     * current activity.
     */
    private MainActivity main;

    /** Starts as a new user (one the stand-in has no results of) and chooses book 101. */
    private void start() {
        AppRun.newDevice();
        // startWithBook picks book 101, whose first unit holds the five words walked through
        // below.
        main = AppRun.startWithBook(101);
    }

    /** Taps 单词趣背 on the home grid and waits for book 101's three word units. */
    private ListView unitList() {
        AppRun.tapHomeItem(main, "单词趣背");
        ListView units = page(danciFragment.class).rootView.findViewById(R.id.lvUnitlist);
        // Counts laid-out child views, not adapter rows, so the rows exist for getChildAt and
        // performItemClick.
        AppRun.waitUntil(() -> units.getChildCount() == 3);
        return units;
    }

    /** As a new user, opens the first unit's words and starts the mode of that button. */
    private void startUnit(int modeButton) {
        start();
        ListView units = unitList();
        // The first unit is free; its word page offers the mode buttons.
        units.performItemClick(units.getChildAt(0), 0, 0);
        View button = page(WordsFragment.class).rootView.findViewById(modeButton);
        button.performClick();
        if (modeButton != R.id.btStudy) button.performClick(); // the first tap only selects the mode
    }

    /** Waits for the page of that class, its loading done. */
    private <T extends TaskExecutors> T page(Class<T> type) {
        // The popup being null is taken as the page's loading being done; the cast is safe only
        // once the class check has passed.
        AppRun.waitUntil(() -> type.isInstance(main.pageHolder) && main.pageHolder.popup == null);
        return type.cast(main.pageHolder);
    }

    /** Waits for the next page of that class, replacing the one shown. */
    private <T extends TaskExecutors> T nextPage(TaskExecutors shown, Class<T> type) {
        // Without this identity check, a WordRead or WordWrite page followed by another of its
        // class would return at once with the old page.
        AppRun.waitUntil(() -> main.pageHolder != shown);
        return page(type);
    }

    private List<JsonObject> stored(String kind) {
        // Records are keyed by the selected lesson id, the same user the app writes under.
        return AppRun.server.store().user(MainApp.settings.selectedLessonId).records(kind);
    }

    /**
     * Down and up at one instant make a tap for views that react to touch events rather than
     * performClick, such as letter tiles and answer options.
     */
    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Taps the dictation page's letter tiles of these letters in turn. */
    private static void spell(WordWrite write, String letters) {
        // Looks up a tile for every letter; a letter with no tile gives null and throws, and a
        // repeated letter always finds the first tile showing it.
        for (char c : letters.toCharArray()) touch(withText(write.rootView.findViewById(R.id.llLetters), String.valueOf(c)));
    }

    /** The first view under root that shows this text. */
    private static View withText(View root, String text) {
        // contentEquals compares the text as characters, so styled text still matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            // Depth-first in child order, so the first match in layout order wins.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(TaskExecutors page, int id) {
        page.rootView.findViewById(id).performClick();
    }

    private void back() {
        TaskExecutors shown = main.pageHolder;
        // Only a key-down is sent; the wait then makes sure the page really changed before the
        // caller goes on.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRun.waitUntil(() -> main.pageHolder != shown);
    }

    @Test
    public void aFreeUnitIsStudiedThroughAllModesToTheFinishAndTheListShowsItsProgress() {
        start();
        ListView units = unitList();
        // Row 2 is the locked unit; the test checks that the unit list stays shown under the buy
        // prompt.
        units.performItemClick(units.getChildAt(2), 2, 2); // Lesson 5 is locked
        AppRun.waitForDialog("您尚未购买相应的学习内容");
        assertTrue(main.pageHolder instanceof danciFragment);
        AppRun.latestDialog().dismiss();

        units.performItemClick(units.getChildAt(0), 0, 0);
        click(page(WordsFragment.class), R.id.btStudy);
        // Each of the five words passes study, follow-read, dictation, then both exercises; the
        // read step is skipped, which is what lowers the finish score.
        for (int w = 0; w < 5; w++) {
            WordMain study = page(WordMain.class);
            String word = study.wordText.getText().toString();
            click(study, R.id.btNxt);
            click(page(WordRead.class), R.id.btNxt);
            WordWrite write = page(WordWrite.class);
            spell(write, word);
            click(write, R.id.btNxt);
            // Spelling the word exactly as shown on the study page gives the full score.
            assertEquals("得分：100.0", write.scoreText.getText().toString());
            WordExercise1 ex1 = page(WordExercise1.class);
            // The answer is stored as a string index and the option views carry Integer tags, so
            // it is parsed to find the right one.
            touch(ex1.optionsLayout.findViewWithTag(Integer.valueOf((String) ex1.currentQuestion.get("Answer"))));
            click(ex1, R.id.btNxt);
            WordExercise2 ex2 = page(WordExercise2.class);
            String answer = (String) ex2.questionData.get("Answer");
            // In the second exercise the answer's index comes before a caret, so only that part is
            // parsed into the tag.
            touch(ex2.questionContainer.findViewWithTag(Integer.valueOf(answer.substring(0, answer.indexOf('^')))));
            click(ex2, R.id.btNxt);
        }
        WordFinish finish = page(WordFinish.class);
        String shown = AppRun.textOf(finish.rootView);
        // not read aloud: 5 of the 20 results (read, write, two questions per word) are wrong
        assertTrue(shown, shown.contains("恭喜完成本单元！") && shown.contains("75.0%"));
        List<JsonObject> progress = stored("wordprogress");
        assertEquals(5, progress.size());
        for (JsonObject p : progress) {
            assertEquals(1001, p.get("unitid").getAsInt());
            // Scores are stored as ten times the shown value: 100.0 becomes 1000, as 83.3 becomes
            // 833 in the dictation test.
            assertEquals(1000, p.get("write100").getAsInt());
            assertEquals(5, p.get("ex1").getAsInt());
            assertEquals(5, p.get("ex2").getAsInt());
        }

        click(finish, R.id.btPre); // 选择单元
        ListView list = page(danciFragment.class).rootView.findViewById(R.id.lvUnitlist);
        AppRun.waitUntil(() -> list.getChildCount() == 3);
        // The row shows words done out of total, the percentage and a count, each on its own line.
        assertTrue(AppRun.textOf(list.getChildAt(0)).contains("5/5\n75.0%\n5"));

        // a new start reads the unit list from the stand-in
        ((MainApp) RuntimeEnvironment.getApplication()).onCreate();
        // Following the splash screen into a new MainActivity replaces main, so the unit list
        // below is built without state from the activity before.
        main = AppRun.followToMain(AppRun.startSplash());
        String row = AppRun.textOf(unitList().getChildAt(0));
        assertTrue(row, row.contains("5/5\n75.0%\n5"));
    }

    @Test
    public void aFollowReadRecordingIsScoredByTheStandIn() throws InterruptedException {
        startUnit(R.id.btFollow);
        WordRead read = page(WordRead.class);
        assertEquals("excuse", read.wordEnText.getText().toString());
        // Idling lets the word's sound finish, so the record tap is not taken while it still
        // plays.
        AppRun.idleFor(1); // the word's sound plays first
        shadowOf(main).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppRun.toneMicrophone();
        click(read, R.id.rlRecord);
        assertEquals(1, read.recordState);
        Thread.sleep(1000);
        // Idling two seconds runs the recording's own stop timer, since no second tap ends it.
        AppRun.idleFor(2); // the 2-second recording ends
        AppRun.waitUntil(() -> read.scoreLayout.getVisibility() == View.VISIBLE);

        List<JsonObject> scores = stored("audioscore");
        JsonObject score = scores.get(scores.size() - 1);
        assertEquals("excuse", score.get("reftext").getAsString());
        assertTrue(score.get("stars").getAsInt() > 0); // the tone was heard
        assertEquals("得分：" + score.get("overall").getAsString(), read.scoreText.getText().toString());
        int full = 0;
        // The number of full shield drawables should equal the stored star count.
        for (ImageView shield : new ImageView[]{read.shield1Icon, read.shield2Icon, read.shield3Icon, read.shield4Icon, read.shield5Icon}) {
            if (shadowOf(shield.getDrawable()).getCreatedFromResId() == R.drawable.ic_shield_full_d) full++;
        }
        assertEquals(score.get("stars").getAsInt(), full);

        click(read, R.id.btNxt); // 下一个 stores the word's result
        assertEquals("me", nextPage(read, WordRead.class).wordEnText.getText().toString());
        // The result is stored only when moving on, so this waits for the first record.
        AppRun.waitUntil(() -> stored("wordprogress").size() == 1);
        JsonObject p = stored("wordprogress").get(0);
        // read100 follows the same rule as write100: the overall score times ten, rounded.
        assertEquals(Math.round(score.get("overall").getAsDouble() * 10), p.get("read100").getAsInt());
        assertEquals(score.get("stars").getAsInt(), p.get("read").getAsInt());
    }

    @Test
    public void dictationMarksAWrongLetterAndStoresTheLowerScore() {
        startUnit(R.id.btDictation);
        WordWrite write = page(WordWrite.class);
        // One blank per letter of the six-letter first word.
        assertEquals("_ _ _ _ _ _ ", write.answerText.getText().toString());
        click(write, R.id.btAddword); // the toast names the word, not the blanks
        AppRun.waitUntil(() -> "添加单词“excuse”成功。".equals(ShadowToast.getTextOfLatestToast()));
        spell(write, "xxcuse"); // excuse, its first letter wrong
        touch(write.rootView.findViewById(R.id.btOK)); // 确定
        // Five of six letters right gives 5/6, shown as 83.3.
        assertEquals("得分：83.3", write.scoreText.getText().toString());
        Spanned marked = (Spanned) write.answerText.getText();
        ForegroundColorSpan[] spans = marked.getSpans(0, marked.length(), ForegroundColorSpan.class);
        // One colour span per letter: red for the wrong first letter and green for the rest.
        assertEquals(6, spans.length);
        for (ForegroundColorSpan span : spans) {
            assertEquals(marked.getSpanStart(span) == 0 ? Color.RED : Color.GREEN, span.getForegroundColor());
        }

        click(write, R.id.btNxt); // 下一个
        // The next word has two letters, hence two blanks.
        assertEquals("_ _ ", nextPage(write, WordWrite.class).answerText.getText().toString());
        AppRun.waitUntil(() -> stored("wordprogress").size() == 1);
        assertEquals(833, stored("wordprogress").get(0).get("write100").getAsInt());
        assertEquals(4, stored("wordprogress").get(0).get("write").getAsInt());
    }

    @Test
    public void aWordAddedToTheWordBookIsListedThereAndCanBeRemoved() {
        startUnit(R.id.btStudy);
        WordMain study = page(WordMain.class);
        click(study, R.id.btAddword); // 加入单词本
        AppRun.waitUntil(() -> "添加单词“excuse”成功。".equals(ShadowToast.getTextOfLatestToast()));
        // The stored id is the one of the first unit's first word, excuse.
        assertEquals(10011, stored("wordbook").get(0).get("wordid").getAsInt());

        // Three steps back lead from the study page through the unit pages to the home page.
        back();
        back();
        back();
        page(HomeFragment.class).wordBookLayout.performClick();
        WordBook book = page(WordBook.class);
        assertEquals("单词本", book.titleView.getText().toString());
        String listed = AppRun.textOf(book.rootView.findViewById(R.id.lvWords));
        assertTrue(listed, listed.contains("excuse"));

        click(book, R.id.btStudy);
        study = page(WordMain.class);
        assertEquals("excuse", study.wordText.getText().toString());
        // The button's label switches once the word is in the word book, and the same tap then
        // removes it.
        assertEquals("移出单词本", ((TextView) study.rootView.findViewById(R.id.btAddword)).getText().toString());
        click(study, R.id.btAddword);
        AppRun.waitUntil(() -> "移出单词“excuse”成功。".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(stored("wordbook").isEmpty());
        // Back on the word book, the list is rebuilt and now shows the empty notice.
        click(study, R.id.ivBack);
        book = page(WordBook.class);
        assertEquals("您尚未添加单词到单词本。", book.titleView.getText().toString());
    }
}
