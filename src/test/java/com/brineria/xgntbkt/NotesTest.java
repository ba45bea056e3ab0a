/*
 * Walks the notes column of the running program with book 101. openNoteUnits sets up a new device,
 * optionally marks the book paid in the test server's store, taps the home grid item and waits for
 * the unit page with its three units. Each test then moves through units, the note list and note
 * pages using the shared row-tap and button-tap helpers. Note content is read as the HTML last
 * loaded into the page's WebView. The After method clears the paid flag, because
 * openNoteUnits(true) writes it into the shared server store.
 */
package com.brineria.xgntbkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.brineria.xgntbkt.columns.xbnotes.noteList;
import com.brineria.xgntbkt.columns.xbnotes.noteMain;
import com.brineria.xgntbkt.columns.xbnotes.noteUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Notes (学霸笔记): home grid → note units → note list → note page, previous / next, locked units. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /** A new user who chose book 101 (bought or not), then the home grid's 学霸笔记; waits for the three note units. */
    static MainActivity openNoteUnits(boolean paid) {
        // newDevice comes first so the book choice and the payment below apply to a fresh user.
        // The paid flag is set only after startWithBook, using the lesson id then held in
        // MainApp.settings.
        AppRun.newDevice();
        MainActivity main = AppRun.startWithBook(101);
        if (paid) AppRun.server.store().setPaid(MainApp.settings.selectedLessonId, 101, true);
        AppRun.tapHomeItem(main, "学霸笔记");
        // Waiting on dialogItems as well as the page type means the unit rows have loaded, not
        // just that the unit page is shown.
        AppRun.waitUntil(() -> main.pageHolder instanceof noteUnit && main.dialogItems.size() == 3);
        return main;
    }

    @After
    public void unpay() {
        // Resets book 101 to unpaid for the current lesson id after each test, whichever way
        // openNoteUnits was called.
        AppRun.server.store().setPaid(MainApp.settings.selectedLessonId, 101, false);
    }

    static void tapRow(MainActivity main, int listId, int position) {
        AdapterView<?> list = main.pageHolder.rootView.findViewById(listId);
        // No row view is passed, only the position, which also serves as the id.
        list.performItemClick(null, position, position);
    }

    static String page(MainActivity main) {
        // Robolectric's WebView shadow keeps the data most recently given to loadDataWithBaseURL
        // on wvText. That data is the rendered note.
        return shadowOf((WebView) main.pageHolder.rootView.findViewById(R.id.wvText)).getLastLoadDataWithBaseURL().data;
    }

    static void tap(MainActivity main, int id, Class<?> next) {
        // The current page object is captured so the wait can tell a newly built page from the
        // same one. Requiring popup == null also waits out any loading popup before the caller
        // inspects the page.
        Object shown = main.pageHolder;
        main.pageHolder.rootView.findViewById(id).performClick();
        AppRun.waitUntil(() -> main.pageHolder != shown && next.isInstance(main.pageHolder) && main.pageHolder.popup == null);
    }

    @Test
    public void gridOpensNotesAndCachesTheirPictures() {
        MainActivity main = openNoteUnits(false);
        // Unit row 0 holds three notes, so it opens the note list rather than a note.
        tapRow(main, R.id.lvUnitlist, 0);
        AppRun.waitUntil(() -> main.pageHolder instanceof noteList && main.noteList.size() == 3);
        tapRow(main, R.id.lvSectionlist, 0);
        AppRun.waitUntil(() -> main.pageHolder instanceof noteMain);
        String first = page(main);
        assertTrue(first, first.contains("Excuse me! Is this your handbag?") && first.contains("/files/note_8701_1.png"));
        // The page refers to the picture by a /files/ path while the download is saved under the
        // book's Notes folder. The wait lasts until that file has bytes in it.
        File picture = new File(MainApp.filesDir + "/book101/Notes/note_8701_1.png");
        AppRun.waitUntil(() -> picture.length() > 0);

        // next walks the notes; the last one offers the list, and a picture cached earlier is shown from its file
        tap(main, R.id.btNext, noteMain.class);
        assertTrue(page(main).contains("放到句首"));
        tap(main, R.id.btNext, noteMain.class);
        // On the third and last note of the unit, the next button turns into a way back to the
        // note list.
        assertEquals("返回笔记列表", ((Button) main.pageHolder.rootView.findViewById(R.id.btNext)).getText().toString());
        tap(main, R.id.btPre, noteMain.class);
        tap(main, R.id.btPre, noteMain.class);
        assertTrue(page(main).contains("file:///" + picture.getPath()));
        assertEquals("<b>Excuse me!</b> 的用法", main.lastTitle);
    }

    @Test
    public void nextCrossesIntoTheFollowingUnit() {
        MainActivity main = openNoteUnits(true);
        // With the book paid, unit row 1 is a unit holding a single note.
        tapRow(main, R.id.lvUnitlist, 1);
        // a unit with one note goes straight to it; its buttons walk the units
        AppRun.waitUntil(() -> main.pageHolder instanceof noteMain && main.pageHolder.popup == null);
        assertTrue(page(main).contains("please 放在句末"));
        assertEquals("下一单元笔记", ((Button) main.pageHolder.rootView.findViewById(R.id.btNext)).getText().toString());
        tap(main, R.id.btNext, noteList.class);
        AppRun.waitUntil(() -> main.noteList.size() == 2);
        // noteUnitIndex moves from the tapped row 1 to 2, the third unit, whose list holds two
        // notes.
        assertEquals(2, main.noteUnitIndex);
        assertTrue(((TextView) main.pageHolder.rootView.findViewById(R.id.tvTitle)).getText().toString().contains("Nice to meet you."));
    }

    @Test
    public void lockedUnitOpensThePurchaseDialog() {
        MainActivity main = openNoteUnits(false);
        // Unpaid, unit row 2 is locked. The purchase dialog appears, and dismissing it leaves the
        // unit page in place.
        tapRow(main, R.id.lvUnitlist, 2);
        AppRun.waitForDialog("尚未购买");
        AppRun.latestDialog().dismiss();
        assertTrue(main.pageHolder instanceof noteUnit);

        tapRow(main, R.id.lvUnitlist, 1);
        AppRun.waitUntil(() -> main.pageHolder instanceof noteMain && main.pageHolder.popup == null);
        // This is clicked directly rather than through tap, because no new page is expected.
        // Crossing into the locked third unit shows the dialog, and noteUnitIndex stays at 1.
        main.pageHolder.rootView.findViewById(R.id.btNext).performClick();
        AppRun.waitForDialog("尚未购买");
        assertTrue(main.pageHolder instanceof noteMain);
        assertEquals(1, main.noteUnitIndex);
    }
}
