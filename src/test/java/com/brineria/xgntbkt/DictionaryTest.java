/*
 * Opens the 学习辞典 page as a new user of book 101 and checks each lookup against the records the
 * backend keeps under "newdict". Setup agrees to the terms, opens book 101 directly through
 * MainActivity.openBook, waits for the not-purchased dialog, and then taps llDictionary on the
 * home view. search fills edInput and presses btQuery, and lookups reads the server's records for
 * the user id in settings.selectedLessonId. The tests take the record count before searching and
 * compare it afterwards, so the count shows how many queries reached the backend.
 */
package com.brineria.xgntbkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brineria.xgntbkt.columns.Dictionary;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
    private MainActivity main;
    private Dictionary page;

    /** A new user with book 101 taps 学习辞典 on the home screen. */
    @Before
    public void openDictionary() {
        SplashActivity splash = AppRun.startSplash();
        AppRun.agreeTerms();
        main = AppRun.followToMain(splash);
        // The book is opened directly rather than through the selector. The test then waits for
        // the 您尚未购买 dialog before it uses the home view.
        main.openBook(MainApp.settings.selectedLessonId, 101, "新概念英语", "一年级上册", false);
        AppRun.waitForDialog("您尚未购买");
        main.pageHolder.rootView.findViewById(R.id.llDictionary).performClick();
        AppRun.waitUntil(() -> main.pageHolder instanceof Dictionary);
        page = (Dictionary) main.pageHolder;
    }

    private void search(String word) {
        ((EditText) page.rootView.findViewById(R.id.edInput)).setText(word);
        page.rootView.findViewById(R.id.btQuery).performClick();
    }

    private List<JsonObject> lookups() {
        // Records are looked up by selectedLessonId, the same id passed to openBook above, so both
        // refer to one user.
        return AppRun.server.store().user(MainApp.settings.selectedLessonId).records("newdict");
    }

    @Test
    public void aWordWithARecordShowsItAndOneWithoutFallsBackToMicrosoft() {
        int before = lookups().size();
        search("apple");
        TextView word = page.rootView.findViewById(R.id.tvWord);
        // Waits for the phonetic text and also for a left compound drawable on tvWord, because the
        // word is tapped later to play its sound.
        AppRun.waitUntil(() -> word.getText().toString().startsWith("apple 美: [ˈæpl]")
                && word.getCompoundDrawables()[0] != null);
        String shown = AppRun.textOf(page.rootView.findViewById(R.id.llDef));
        // textOf gives one line per visible TextView, which is why each heading is followed by
        // "\n" and then its entries.
        assertTrue(shown, shown.contains("【释义】\nn. 苹果\nn. 苹果树") && shown.contains("I eat an apple every day.")
                && shown.contains("【音节】\nap·ple"));
        assertEquals(View.VISIBLE, page.wordImage.getVisibility());
        AppRun.waitUntil(() -> page.wordImage.getDrawable() != null);
        word.performClick();
        // This is checked straight after the click with no looper idling, so playback has to start
        // inside the click handling.
        assertTrue(page.mediaPlayer.isPlaying());

        // no record: the page asks Microsoft's translator, which cannot be reached, and says so
        search("hello");
        // The lookup of "hello" falls back to Microsoft's translator, fails, and tvWord shows this
        // exact message, while llDef is left with no children.
        AppRun.waitUntil(() -> "抱歉，没有查到这个单词。".equals(word.getText().toString()));
        assertEquals(0, ((android.view.ViewGroup) page.rootView.findViewById(R.id.llDef)).getChildCount());
        // Each search adds exactly one record: "found" is true for "apple" and false for "hello",
        // even though the second also tried the translator.
        assertEquals(before + 2, lookups().size());
        assertTrue(lookups().get(before).get("found").getAsBoolean());
        assertFalse(lookups().get(before + 1).get("found").getAsBoolean());
    }

    @Test
    public void aChineseWordFindsTheRecordOfThatMeaning() {
        search("苹果");
        TextView word = page.rootView.findViewById(R.id.tvWord);
        AppRun.waitUntil(() -> word.getText().toString().startsWith("苹果 美: [ˈæpl]"));
        String shown = AppRun.textOf(page.rootView.findViewById(R.id.llDef));
        assertTrue(shown, shown.contains("【释义】\nn. 苹果\nn. 苹果树"));
    }

    @Test
    public void anEmptySearchIsRefusedAndEveryFifthSearchOffersThePurchase() {
        int before = lookups().size();
        // Input of spaces only: after a second of looper time there is no new record and svQuery
        // stays GONE.
        search("   ");
        AppRun.idleFor(1);
        assertEquals(before, lookups().size());
        assertEquals(View.GONE, page.rootView.findViewById(R.id.svQuery).getVisibility());

        // Only dialogs shown from this point are counted, so the not-purchased dialog from setup
        // does not count.
        int dialogsBefore = ShadowDialog.getShownDialogs().size();
        for (String w : new String[]{"apple", "book", "cat", "dog", "school"}) {
            int sent = lookups().size();
            search(w);
            // Waiting for each record before the next search keeps the five searches separate.
            // Exactly one prompt is expected, so the earlier search of spaces does not count
            // toward the five.
            AppRun.waitUntil(() -> lookups().size() == sent + 1);
        }
        long prompts = ShadowDialog.getShownDialogs().stream().skip(dialogsBefore)
                .filter(d -> AppRun.textOf(d.getWindow().getDecorView()).contains("您尚未购买相应的学习内容")).count();
        assertEquals(1, prompts);
    }
}
