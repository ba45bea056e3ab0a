/*
 * Opens each older column by navigating the activity's NavController straight to its destination,
 * then waits until pageHolder is an instance of the wanted page class and uses that page's fields.
 * Rows are clicked only once the adapter reports enough of them, and list contents are checked as
 * the joined text of every row. Keys on the dictation keyboard are found by their text and pressed
 * with a raw touch down and up. Each test starts from a new device with book 101 chosen, so
 * nothing is bought. Locked items therefore bring up the purchase dialog.
 */
package com.brineria.xgntbkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brineria.xgntbkt.columns.diandu.DianduMain;
import com.brineria.xgntbkt.columns.diandu.DianduSection;
import com.brineria.xgntbkt.columns.diandu.DianduUnit;
import com.brineria.xgntbkt.columns.letter.LetterMain;
import com.brineria.xgntbkt.columns.letter.LetterUnit;
import com.brineria.xgntbkt.columns.letter.LetterWords;
import com.brineria.xgntbkt.columns.phonetic.PhoneticFollow;
import com.brineria.xgntbkt.columns.phonetic.PhoneticHome;
import com.brineria.xgntbkt.columns.phonetic.PhoneticMain;
import com.brineria.xgntbkt.columns.phonetic.PhoneticRead;
import com.brineria.xgntbkt.columns.pindu.PDHome;
import com.brineria.xgntbkt.columns.pindu.PDMain;
import com.brineria.xgntbkt.columns.tingxie.DtWordOnline;
import com.brineria.xgntbkt.columns.wordunit.AbdcUnit;
import com.brineria.xgntbkt.columns.wordvideo.FilmPlayPortrait;
import com.brineria.xgntbkt.columns.wordvideo.WordvideoList;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The older screens, each opened at its destination in the running program with book 101. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    static MainActivity start() {
        AppRun.newDevice();
        return AppRun.startWithBook(101);
    }

    /**
     * navigate takes only a destination id. Pages that need an earlier choice, like the dictation
     * needing a picked unit, depend on what earlier steps in the same test left behind.
     */
    static <T> T open(MainActivity main, int destination, Class<T> page) {
        main.navController.navigate(destination);
        AppRun.waitUntil(() -> page.isInstance(main.pageHolder));
        return page.cast(main.pageHolder);
    }

    static void tapRow(AdapterView<?> list, int position) {
        // Adapters may be filled after the page appears. Without this wait, getView could be asked
        // for a row that does not exist yet.
        AppRun.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        // A real row view is built with getView and passed along, so listeners that read the
        // clicked view as well as the position get one.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static String rows(AdapterView<?> list) {
        StringBuilder sb = new StringBuilder();
        // Each row is built fresh with a null convertView and their texts are joined with no
        // separator, so callers only check contains.
        for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(AppRun.textOf(list.getAdapter().getView(i, null, list)));
        return sb.toString();
    }

    static void touch(View view) {
        // Both events share one timestamp, coordinates (0, 0) and meta state 0. The letter keys
        // and the OK button are driven through touch events here, so both the down and the up are
        // sent.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void phoneticSymbolLeadsToItsTipsExamplesAndPractice() {
        MainActivity main = start();
        PhoneticHome home = open(main, R.id.id_phonetichome, PhoneticHome.class);
        home.rootView.findViewById(R.id.tv_50435).performClick();
        AppRun.waitUntil(() -> main.pageHolder instanceof PhoneticMain);
        PhoneticMain symbol = (PhoneticMain) main.pageHolder;
        assertEquals("iː", ((TextView) symbol.rootView.findViewById(R.id.en_tv1)).getText().toString());
        assertTrue(AppRun.textOf(symbol.rootView).contains("双唇向两旁平伸"));

        // continue_bt leads from the symbol page to its reading examples, and the same id on that
        // page leads on to the follow practice list.
        symbol.rootView.findViewById(R.id.continue_bt).performClick();
        AppRun.waitUntil(() -> main.pageHolder instanceof PhoneticRead);
        PhoneticRead read = (PhoneticRead) main.pageHolder;
        assertTrue(rows(read.rootView.findViewById(R.id.lvPhonetic)).contains("看见"));

        read.rootView.findViewById(R.id.continue_bt).performClick();
        AppRun.waitUntil(() -> main.pageHolder instanceof PhoneticFollow);
        String practice = rows(main.pageHolder.rootView.findViewById(R.id.lvPhoneticFollow));
        assertTrue(practice, practice.contains("see") && practice.contains("tea") && !practice.contains("feet"));
    }

    @Test
    public void letterWordsStepThroughInTheWordPlayer() {
        MainActivity main = start();
        LetterUnit units = open(main, R.id.id_letterunit, LetterUnit.class);
        // Unit grid row 1 is the Aa unit. Its words open in the player, whose title counts the
        // position as 1 of 2.
        tapRow(units.unitGrid, 1);
        AppRun.waitUntil(() -> main.pageHolder instanceof LetterWords);
        LetterWords words = (LetterWords) main.pageHolder;
        assertEquals("Aa", words.titleView.getText().toString());
        tapRow(words.wordGrid, 0);
        AppRun.waitUntil(() -> main.pageHolder instanceof LetterMain);
        LetterMain player = (LetterMain) main.pageHolder;
        assertEquals("apple", player.wordEnView.getText().toString());
        assertEquals("爱背单词（第1/2个）", player.titleView.getText().toString());

        // The first next press is checked only for showing the spelling layout. After the second
        // press the player shows ant, the unit's second word.
        player.nextButton.performClick();
        assertEquals(View.VISIBLE, player.spellLayout.getVisibility());
        player.nextButton.performClick();
        assertEquals("ant", player.wordEnView.getText().toString());
    }

    @Test
    public void lockedLetterUnitAsksForThePurchase() {
        MainActivity main = start();
        LetterUnit units = open(main, R.id.id_letterunit, LetterUnit.class);
        // Row 3 of the unit grid is locked for this unpaid user. The dialog appears and the unit
        // page stays.
        tapRow(units.unitGrid, 3);
        AppRun.waitForDialog("购买");
        assertTrue(main.pageHolder instanceof LetterUnit);
    }

    @Test
    public void onlineDictationTakesTheTypedWord() {
        MainActivity main = start();
        // Picking row 0 on the word unit page chooses unit 1071 before navigating directly to the
        // online dictation.
        AbdcUnit picker = open(main, R.id.id_wordunit, AbdcUnit.class);
        tapRow(picker.unitList, 0);
        DtWordOnline page = open(main, R.id.id_dtwordonline, DtWordOnline.class);
        AppRun.waitUntil(() -> page.wordAdapter != null && page.popup == null);
        // unit 1071 keeps word types 0 and 1: three of its four words
        assertEquals(3, page.wordAdapter.getCount());
        tapRow(page.wordList, 0);
        // Six underscore-and-space pairs stand for the hidden six letters of excuse.
        assertEquals("_ _ _ _ _ _ ", page.wordText.getText().toString());
        for (char letter : "excuse".toCharArray()) {
            // A key whose text is not found gives null from findKey, and touch then throws.
            touch(findKey(page.lettersLayout, String.valueOf(letter)));
        }
        touch(page.rootView.findViewById(R.id.btOK));
        assertEquals("回答正确！", ShadowToast.getTextOfLatestToast());
        // A correct answer moves currentItem on to position 1, the next word.
        assertEquals(1, page.currentItem.position);

        // unit 1072's last word, a phrase (its space has a key of its own): answered right, the dictation ends
        tapRow(open(main, R.id.id_wordunit, AbdcUnit.class).unitList, 1);
        DtWordOnline phrase = open(main, R.id.id_dtwordonline, DtWordOnline.class);
        AppRun.waitUntil(() -> phrase.wordAdapter != null && phrase.popup == null);
        tapRow(phrase.wordList, 2);
        // The space in thank you is entered by touching the key whose text is a single space.
        for (char letter : "thank you".toCharArray()) {
            touch(findKey(phrase.lettersLayout, String.valueOf(letter)));
        }
        touch(phrase.rootView.findViewById(R.id.btOK));
        assertEquals("听写完成！", ShadowToast.getTextOfLatestToast());
    }

    static View findKey(View root, String text) {
        // Depth-first search. The root matches if it is a TextView with exactly this text;
        // otherwise children are searched in order and the first match is returned. Null means no
        // view in the tree matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = findKey(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void pointReadingPlaysTheSectionDialog() {
        MainActivity main = start();
        // the dialog's mp3 lasts 10 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        DianduUnit units = open(main, R.id.id_dianduunit, DianduUnit.class);
        AppRun.waitUntil(() -> units.listView.getAdapter() != null);
        assertTrue(rows(units.listView).contains("Lesson 1"));
        tapRow(units.listView, 0);
        AppRun.waitUntil(() -> main.pageHolder instanceof DianduSection);
        DianduSection sections = (DianduSection) main.pageHolder;
        tapRow(sections.sectionGrid, 0);
        AppRun.waitUntil(() -> main.pageHolder instanceof DianduMain);
        DianduMain dialog = (DianduMain) main.pageHolder;
        // popup == null waits out loading, and currentItem != null waits until playback has picked
        // its first sentence.
        AppRun.waitUntil(() -> dialog.popup == null && dialog.currentItem != null);
        assertTrue(rows(dialog.contentList).contains("Man: Excuse me!"));
        // Playback starts on its own, so the button already offers 暂停 (pause).
        assertEquals("暂停", dialog.playButton.getText().toString());
        // the first sentence takes 1.2 s, the second 0.8 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, dialog.currentItem.position);
        // Clicking while playing pauses, and the label returns to 播放 (play).
        dialog.playButton.performClick();
        assertEquals("播放", dialog.playButton.getText().toString());
    }

    @Test
    public void phonicsLettersPlayAndTheFourthAsksForThePurchase() {
        MainActivity main = start();
        PDHome home = open(main, R.id.id_pdhome, PDHome.class);
        AppRun.waitUntil(() -> home.listView.getAdapter() != null);
        assertEquals(3, home.listView.getAdapter().getCount());
        tapRow(home.listView, 0);
        AppRun.waitUntil(() -> main.pageHolder instanceof PDMain && ((PDMain) main.pageHolder).itemList != null);
        PDMain letters = (PDMain) main.pageHolder;
        assertEquals("ai", letters.titleView.getText().toString());
        // An open letter changes the title straight away. Row 3 is locked, and its dialog leaves
        // the title at ay.
        tapRow(letters.gridView, 1);
        assertEquals("ay", letters.titleView.getText().toString());
        tapRow(letters.gridView, 3);
        AppRun.waitForDialog("购买");
        assertEquals("ay", letters.titleView.getText().toString());
    }

    @Test
    public void wordUnitPickerCountsTheChosenWords() {
        MainActivity main = start();
        AbdcUnit picker = open(main, R.id.id_wordunit, AbdcUnit.class);
        tapRow(picker.unitList, 0);
        // Unit row 0 counts all four of its words. Toggling level2Box takes the count from 4 to 3.
        assertEquals("您已经选择了4个单词。", picker.selectedWordText.getText().toString());
        picker.level2Box.performClick();
        assertEquals("您已经选择了3个单词。", picker.selectedWordText.getText().toString());
    }

    @Test
    public void wordVideosOpenInThePortraitPlayer() {
        MainActivity main = start();
        AbdcUnit picker = open(main, R.id.id_wordvideounit, AbdcUnit.class);
        tapRow(picker.unitList, 0);
        // btStart opens the word video list for the picked unit. The wait also needs its wordItems
        // loaded before the rows are read.
        picker.rootView.findViewById(R.id.btStart).performClick();
        AppRun.waitUntil(() -> main.pageHolder instanceof WordvideoList && ((WordvideoList) main.pageHolder).wordItems != null);
        WordvideoList list = (WordvideoList) main.pageHolder;
        assertTrue(rows(list.listView).contains("handbag"));
        tapRow(list.listView, 1);
        // Row 1, handbag, starts FilmPlayPortrait as a separate activity rather than a page. Its
        // intent is taken from Robolectric's record of started activities and carries the word as
        // the title extra.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FilmPlayPortrait.class.getName(), intent.getComponent().getClassName());
        assertEquals("handbag", intent.getStringExtra("title"));
    }
}
