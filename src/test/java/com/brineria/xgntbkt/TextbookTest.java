/*
 * Robolectric tests of the textbook reading column for book 101. Before each test, a new user
 * agrees to the terms, opens book 101 and waits for home. Media durations are set, and the 课文朗读
 * tile is tapped to reach the unit list. The tests open units, play sentences, score a recording
 * and persist reading settings. They also check that the locked third unit needs a purchase that
 * then unlocks it in both the textbook and word columns. After each test, the WeChat pay flag and
 * the server's paid state are reset, since both are static and shared.
 */
package com.brineria.xgntbkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brineria.xgntbkt.columns.HomeFragment;
import com.brineria.xgntbkt.columns.danci.WordsFragment;
import com.brineria.xgntbkt.columns.danci.danciFragment;
import com.brineria.xgntbkt.columns.goBuy;
import com.brineria.xgntbkt.columns.textbook.textbookMain;
import com.brineria.xgntbkt.columns.textbook.textbookUnit;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.openapi.WXPayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextbookTest {
    /**
     * Reassigned when a test restarts the app, so the helpers always work on the current activity.
     */
    private MainActivity main;

    /** A new user chooses book 101 as selectBook does, then taps 课文朗读 on the home grid. */
    @Before
    public void openTextbookColumn() {
        SplashActivity splash = AppRun.startSplash();
        Dialog terms = AppRun.waitForDialog("同意");
        terms.findViewById(R.id.cbAgree).performClick();
        terms.findViewById(R.id.btAgree).performClick();
        main = AppRun.followToMain(splash);
        // The old page is kept so the wait below needs a new HomeFragment, not the one already
        // shown.
        Object before = main.pageHolder;
        main.openBook(MainApp.settings.selectedLessonId, 101, "新概念英语", "一年级上册", false);
        AppRun.waitUntil(() -> main.pageHolder != before && main.pageHolder instanceof HomeFragment);
        // unit 1201's recording lasts to its last cut (11 s); every other sound half a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.equals(
                DataSource.toDataSource(MainApp.filesDir + "/book101/audio/text_1201.wav")) ? 11000 : 500, 0));
        tapTextbookTile();
    }

    /**
     * Both the static WeChat pay flag and the server's paid state are cleared, so a paid test does
     * not unlock later tests.
     */
    @After
    public void unpay() {
        WXPayStandIn.paidForTests = false;
        AppRun.server.store().setPaid(MainApp.settings.selectedLessonId, 101, false);
    }

    private void tapTextbookTile() {
        HomeFragment home = (HomeFragment) main.pageHolder;
        // The home items load later, so the tile title is awaited; this also keeps the index scan
        // below in range.
        AppRun.waitUntil(() -> home.studyItems.stream().anyMatch(i -> "课文朗读".equals(i.title)));
        GridView grid = home.rootView.findViewById(R.id.gvFunctions);
        int at = 0;
        while (!"课文朗读".equals(home.studyItems.get(at).title)) at++;
        // The tile's index is used as both position and id, and as the child index, since the grid
        // is unscrolled.
        grid.performItemClick(grid.getChildAt(at), at, at);
        // A null popup means the unit list has finished loading.
        AppRun.waitUntil(() -> main.pageHolder instanceof textbookUnit && main.pageHolder.popup == null);
    }

    private textbookMain openUnit(int row) {
        ListView units = main.pageHolder.rootView.findViewById(R.id.lvUnitlist);
        // The row is used directly as the child index, which holds only while the list is
        // unscrolled.
        units.performItemClick(units.getChildAt(row), row, row);
        AppRun.waitUntil(() -> main.pageHolder instanceof textbookMain && main.pageHolder.popup == null);
        return (textbookMain) main.pageHolder;
    }

    private static void tapRow(ListView list, int row) {
        // The child index is offset by the first visible position; for example, row 3 with the
        // list scrolled to position 2 taps child 1.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
    }

    @Test
    public void aUnitOpensOnItsFirstSectionAndSentencesPlayInTurn() {
        ListView units = main.pageHolder.rootView.findViewById(R.id.lvUnitlist);
        assertEquals(3, units.getCount());
        textbookMain page = openUnit(0);
        assertEquals("Lesson 1 Excuse me!", ((TextView) page.rootView.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Text", page.sectionTitle.getText().toString());
        ListView sentences = page.rootView.findViewById(R.id.lvSentancelist);
        assertEquals(4, sentences.getCount());
        assertTrue(AppRun.textOf(sentences).contains("Excuse me!\n对不起！"));

        // Tapping row 1 seeks to that sentence's cut at 2000 ms and plays; two seconds later
        // playback has moved on to index 2 by itself.
        tapRow(sentences, 1);
        AppRun.idleFor(0);
        assertTrue(page.mediaPlayer.isPlaying());
        assertEquals(2000, page.mediaPlayer.getCurrentPosition());
        assertEquals("0:01.500", page.endTimeText.getText().toString());
        AppRun.idleFor(2);
        assertEquals(2, page.currentIndex);
        assertTrue(page.mediaPlayer.isPlaying());

        // The next-section button swaps the list in place: the same ListView now holds the 3
        // Dialogue sentences.
        page.nextSectionButton.performClick();
        assertEquals("Dialogue", page.sectionTitle.getText().toString());
        assertEquals(3, sentences.getCount());
    }

    @Test
    public void aKeyWordsDetailsOpenTheWordDialog() {
        textbookMain page = openUnit(0);
        ListView sentences = page.rootView.findViewById(R.id.lvSentancelist);
        View row = sentences.getChildAt(1);
        // Row 1's first key word is "excuse"; its dialog shows the meaning and example sentence
        // from the book data.
        row.findViewById(R.id.tvWordDetail1).performClick();
        Dialog word = AppRun.waitForDialog("excuse");
        String text = AppRun.textOf(word.getWindow().getDecorView());
        assertTrue(text, text.contains("v. 原谅") && text.contains("Please excuse my mistake."));
    }

    @Test
    public void aKeyWordsSpellingIsTheDatasAndHiddenWhereItHasNone() {
        textbookMain page = openUnit(0);
        ListView sentences = page.rootView.findViewById(R.id.lvSentancelist);
        sentences.setSelection(3);
        // Idling after setSelection lets the list lay out row 3 before its child is looked up.
        AppRun.idleFor(0);
        View row = sentences.getChildAt(3 - sentences.getFirstVisiblePosition());
        row.findViewById(R.id.tvWordDetail2).performClick();
        Dialog word = AppRun.waitForDialog("handbag");
        // Row 3's second word has spelling in the data and shows it under 【拼写】. The first word,
        // whose dialog holds "det. 你的", has none, so the heading is hidden.
        assertTrue(AppRun.textOf(word.getWindow().getDecorView()).contains("【拼写】\nhand-bag"));
        word.dismiss();
        row.findViewById(R.id.tvWordDetail1).performClick();
        assertFalse(AppRun.textOf(AppRun.waitForDialog("det. 你的").getWindow().getDecorView()).contains("【拼写】"));
    }

    @Test
    public void followReadScoresTheRecordingAndTheUnscoredSentenceSaysSo() throws InterruptedException {
        textbookMain page = openUnit(0);
        ListView sentences = page.rootView.findViewById(R.id.lvSentancelist);
        page.pronunButton.performClick();
        assertEquals(View.VISIBLE, page.rootView.findViewById(R.id.llPronun).getVisibility());

        tapRow(sentences, 0);
        // Row 0 is not scored, and the panel says so instead of showing a score.
        assertEquals("本句不打分。", page.scoreText.getText().toString());
        page.rootView.findViewById(R.id.llPlayrecord).performClick(); // nothing recorded yet: the rows stay live

        tapRow(sentences, 1);
        assertEquals("Excuse me!", page.pronunText.getText().toString());
        // Recording needs RECORD_AUDIO granted, and the microphone is fed a tone before the record
        // tap.
        shadowOf(main).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppRun.toneMicrophone();
        page.rootView.findViewById(R.id.llRecord).performClick();
        // playState 1 marks recording in progress.
        assertEquals(1, page.playState);
        Thread.sleep(1000);
        page.rootView.findViewById(R.id.llRecord).performClick(); // ends the recording early
        textbookMain.PageItem line = main.textbookUnits.get(page.currentIndex);
        AppRun.waitUntil(() -> line.shieldLevel >= 0); // the score lands on the line; the panel's text is cleared again if the recording's playback starts after the reply

        // The server keeps an audioscore record per request; the last one is this recording,
        // scored against the sentence text.
        List<JsonObject> scores = AppRun.server.store().user(MainApp.settings.selectedLessonId).records("audioscore");
        JsonObject last = scores.get(scores.size() - 1);
        assertEquals("Excuse me!", last.get("reftext").getAsString());
        assertEquals(last.get("overall").getAsString(), line.scoreText);
        int full = 0;
        for (ImageView shield : new ImageView[]{page.shield1, page.shield2, page.shield3, page.shield4, page.shield5}) {
            // Shields drawn with the full icon are counted; their number must equal the server's
            // stars.
            if (shadowOf(shield.getDrawable()).getCreatedFromResId() == R.drawable.ic_shield_full) full++;
        }
        assertEquals(last.get("stars").getAsInt(), full);
    }

    @Test
    public void settingsChosenInTheDialogSurviveARestart() {
        textbookMain page = openUnit(0);
        page.rootView.findViewById(R.id.btSettings).performClick();
        Dialog settings = AppRun.waitForDialog("语速");
        ((SeekBar) settings.findViewById(R.id.sbSpeed)).setProgress(12);
        // English only hides each row's Chinese line, tvcn.
        settings.findViewById(R.id.rbEn).performClick();
        // The click unchecks 继续, as the check after the restart shows.
        settings.findViewById(R.id.cbContinue).performClick();
        settings.findViewById(R.id.btOK).performClick();
        assertFalse(settings.isShowing());
        assertEquals(15, page.textSpeed);
        ListView sentences = page.rootView.findViewById(R.id.lvSentancelist);
        AppRun.waitUntil(() -> sentences.getChildAt(0).findViewById(R.id.tvcn).getVisibility() == View.GONE);

        // a new process: the application reads its saved settings again
        ((MainApp) RuntimeEnvironment.getApplication()).onCreate();
        // main is replaced, so the later helpers use the restarted activity.
        main = AppRun.followToMain(AppRun.startSplash());
        tapTextbookTile();
        page = openUnit(0);
        View firstRow = ((ListView) page.rootView.findViewById(R.id.lvSentancelist)).getChildAt(0);
        assertEquals(View.GONE, firstRow.findViewById(R.id.tvcn).getVisibility());
        page.rootView.findViewById(R.id.btSettings).performClick();
        String shown = AppRun.textOf(AppRun.waitForDialog("语速").getWindow().getDecorView());
        assertTrue(shown, shown.contains("语速：1.5 较快"));
        assertTrue(((RadioButton) AppRun.latestDialog().findViewById(R.id.rbEn)).isChecked());
        assertFalse(((CheckBox) AppRun.latestDialog().findViewById(R.id.cbContinue)).isChecked());
    }

    @Test
    public void theLockedUnitOpensThePurchaseDialog() {
        ListView units = main.pageHolder.rootView.findViewById(R.id.lvUnitlist);
        // The third unit is locked for an unpaid book; tapping it opens the purchase dialog and
        // stays on the unit list.
        units.performItemClick(units.getChildAt(2), 2, 2);
        AppRun.waitForDialog("您尚未购买相应的学习内容");
        assertTrue(main.pageHolder instanceof textbookUnit);
    }

    /** Goes back to the home grid, taps 单词趣背 and waits for book 101's three word units. */
    private ListView wordUnits() {
        main.onBackPressed();
        AppRun.waitUntil(() -> main.pageHolder instanceof HomeFragment);
        AppRun.tapHomeItem(main, "单词趣背");
        // The wait needs all three unit rows laid out, so callers can tap child 2.
        AppRun.waitUntil(() -> main.pageHolder instanceof danciFragment
                && ((ListView) main.pageHolder.rootView.findViewById(R.id.lvUnitlist)).getChildCount() == 3);
        return main.pageHolder.rootView.findViewById(R.id.lvUnitlist);
    }

    @Test
    public void aPaidPurchaseOpensTheLockedUnitsOnReturn() {
        wordUnits(); // the word column keeps this list, Lesson 5 locked
        main.onBackPressed();
        AppRun.waitUntil(() -> main.pageHolder instanceof HomeFragment);
        tapTextbookTile();
        ListView units = main.pageHolder.rootView.findViewById(R.id.lvUnitlist);
        units.performItemClick(units.getChildAt(2), 2, 2);
        // btSelect leads to the goBuy page; the test waits until it shows the price 28.00.
        AppRun.waitForDialog("您尚未购买相应的学习内容").findViewById(R.id.btSelect).performClick();
        AppRun.waitUntil(() -> main.pageHolder instanceof goBuy
                && "￥28.00".equals(((TextView) main.pageHolder.rootView.findViewById(R.id.tvNewprice)).getText().toString()));
        AppRun.payByWeChat((goBuy) main.pageHolder);

        main.onBackPressed();
        AppRun.waitUntil(() -> main.pageHolder instanceof HomeFragment);
        tapTextbookTile();
        // After payment, the third unit opens as Lesson 5.
        assertEquals("Lesson 5 Nice to meet you.", ((TextView) openUnit(2).rootView.findViewById(R.id.tvTitle)).getText().toString());

        main.onBackPressed();
        AppRun.waitUntil(() -> main.pageHolder instanceof textbookUnit);
        ListView words = wordUnits();
        // The word column's kept list now opens the third unit too, so the payment reached the
        // list kept since before the purchase.
        words.performItemClick(words.getChildAt(2), 2, 2);
        AppRun.waitUntil(() -> main.pageHolder instanceof WordsFragment);
    }
}
