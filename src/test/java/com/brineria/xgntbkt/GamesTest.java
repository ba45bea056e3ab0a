/*
 * Robolectric tests that play the link game and the crossword through the real screens, against
 * the test server held by AppRun. openGame prepares a new device on book 101, bought or not, and
 * walks from the home tile to a game's unit list. play then opens one unit or level mode. The link
 * game is solved by tapping tiles matched through PAIRS, and the crossword by dragging chips onto
 * blank cells. Each test reads the result dialog and the unit list. The paid flag set on the
 * shared server store is reset after every test.
 */
package com.brineria.xgntbkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brineria.xgntbkt.columns.HomeFragment;
import com.brineria.xgntbkt.columns.games.gameCross;
import com.brineria.xgntbkt.columns.games.gameCrossUnit;
import com.brineria.xgntbkt.columns.games.gameHome;
import com.brineria.xgntbkt.columns.games.gameLink;
import com.brineria.xgntbkt.columns.games.gameLinkUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Games (趣味游戏): the link game (连连看) and the crossword (纵横字谜), unit and level mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w392dp-h872dp") // a phone's screen: the crossword's 12 rows and its letters fit
public class GamesTest {
    /** The word pairs of games.json's link units 5601 and 5602 (level mode deals them in that order). */
    private static final Map<String, String> PAIRS = new HashMap<>();

    static {
        // The tokens alternate English word and Chinese meaning, so splitting on spaces gives 24
        // tokens, which make 12 pairs.
        String[] words = ("handbag 手提包 umbrella 雨伞 coat 外套 dress 连衣裙 ticket 票 watch 手表 "
                + "teacher 老师 doctor 医生 nurse 护士 mother 妈妈 father 爸爸 sister 姐妹").split(" ");
        // Each pair is stored once, keyed by the English word, so solveLink starts every pair from
        // its English tile and skips the Chinese ones.
        for (int i = 0; i < words.length; i += 2) PAIRS.put(words[i], words[i + 1]);
    }

    /** A new user on book 101 (bought or not), then the home tile 趣味游戏 and the game menu's entry. */
    static MainActivity openGame(boolean paid, int entry, Class<?> unitPage) {
        AppRun.newDevice();
        MainActivity chose = AppRun.startWithBook(101);
        if (paid) { // bought: the next start (a new process) learns it from the server (bookinfo2)
            // The flag is set on the server for the current user id, which the application then
            // reads again as a new process would.
            AppRun.server.store().setPaid(MainApp.settings.selectedLessonId, 101, true);
            ((MainApp) RuntimeEnvironment.getApplication()).onCreate();
        }
        // The unpaid path keeps the activity that startWithBook returned; the paid path follows a
        // fresh splash to a new MainActivity.
        MainActivity main = paid ? AppRun.followToMain(AppRun.startSplash()) : chose;
        // Waiting until isListed equals paid confirms that the bought state has reached the
        // settings before the test goes on.
        AppRun.waitUntil(() -> MainApp.settings.isListed() == paid && main.pageHolder instanceof HomeFragment);
        main.pageHolder.rootView.findViewById(R.id.llGames).performClick();
        AppRun.waitUntil(() -> main.pageHolder instanceof gameHome && main.m_stopSpeeking);
        main.pageHolder.rootView.findViewById(entry).performClick();
        // popup == null waits until the unit list shows no popup, so the next click reaches the
        // page itself.
        AppRun.waitUntil(() -> unitPage.isInstance(main.pageHolder) && main.pageHolder.popup == null);
        return main;
    }

    @After
    public void unpay() {
        // The store lives on across tests, so clearing book 101's paid flag for the current user
        // makes the next test start unbought.
        AppRun.server.store().setPaid(MainApp.settings.selectedLessonId, 101, false);
    }

    /** Opens a unit (row) or level mode (row -1) from the unit list and waits for the board. */
    static void play(MainActivity main, int row, Class<?> gamePage) {
        // A negative row clicks llContinue, which is level mode; any other row is clicked as both
        // position and id in the unit grid.
        if (row < 0) main.pageHolder.rootView.findViewById(R.id.llContinue).performClick();
        else ((AdapterView<?>) main.pageHolder.rootView.findViewById(R.id.gvGameUnit)).performItemClick(null, row, row);
        AppRun.waitUntil(() -> gamePage.isInstance(main.pageHolder) && main.pageHolder.popup == null);
        AppRun.idleFor(1); // layout
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event goes straight to the view in its own coordinates, with down and event time
        // both set to now.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void tapTile(View tile) {
        // Point (1, 1) lies just inside the tile's top-left corner, so both events hit the tile
        // itself.
        touch(tile, MotionEvent.ACTION_DOWN, 1, 1);
        touch(tile, MotionEvent.ACTION_UP, 1, 1);
    }

    /** The link game's tiles, each with its text. */
    static Map<String, View> tiles(MainActivity main) {
        Map<String, View> tiles = new HashMap<>();
        ViewGroup rows = main.pageHolder.rootView.findViewById(R.id.llLinkItem);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                View tile = row.getChildAt(c);
                // Only ViewGroup children count as tiles, keyed by their first child's text; a
                // repeated text would keep only the last tile.
                if (tile instanceof ViewGroup) tiles.put(((TextView) ((ViewGroup) tile).getChildAt(0)).getText().toString(), tile);
            }
        }
        return tiles;
    }

    static void solveLink(MainActivity main) {
        Map<String, View> tiles = tiles(main);
        for (Map.Entry<String, View> t : tiles.entrySet()) {
            // Chinese keys are skipped, because each pair is tapped from its English side.
            if (!PAIRS.containsKey(t.getKey())) continue;
            // A second passes before each pair, the same time the test gives a wrong pair to turn
            // back.
            AppRun.idleFor(1);
            tapTile(t.getValue());
            tapTile(tiles.get(PAIRS.get(t.getKey())));
        }
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.pageHolder.rootView.findViewById(id)).getText().toString();
    }

    static float[] centre(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // For example, a view at (100, 200) with size 40 by 60 gives the centre (120, 230).
        return new float[]{at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    /** Drags the first unused chip showing letter onto the grid cell. */
    static void drop(gameCross page, String letter, TextView cell) {
        // Both touches go to the rlDrag container rather than to the chip: down at the chip's
        // centre, up at the cell's centre.
        View drag = page.rootView.findViewById(R.id.rlDrag);
        for (TextView chip : page.sourceViews) {
            // Chips that are not VISIBLE are passed over, so a letter used once is found again
            // only on another chip.
            if (chip.getVisibility() != View.VISIBLE || !chip.getText().toString().equals(letter)) continue;
            float[] from = centre(chip), to = centre(cell);
            touch(drag, MotionEvent.ACTION_DOWN, from[0], from[1]);
            touch(drag, MotionEvent.ACTION_UP, to[0], to[1]);
            return;
        }
        throw new AssertionError("no chip " + letter);
    }

    /** The grid cells still waiting for a letter. */
    static List<TextView> blanks(gameCross page) {
        List<TextView> blanks = new ArrayList<>();
        // State 1 marks a blank cell; the test sees 4 after a wrong letter and 3 after the right
        // one.
        for (TextView cell : page.cellViews) if (((gameCross.CellTag) cell.getTag()).state == 1) blanks.add(cell);
        return blanks;
    }

    static void solveCross(gameCross page) {
        // The list of blanks is taken once, before any drop changes the cells' states.
        for (TextView cell : blanks(page)) {
            AppRun.idleFor(1);
            drop(page, ((gameCross.CellTag) cell.getTag()).text, cell);
        }
    }

    /** What the unit list's cell shows: title, rate and time. */
    static String unitCell(MainActivity main, int row) {
        AdapterView<?> grid = main.pageHolder.rootView.findViewById(R.id.gvGameUnit);
        // A new cell view is built from the adapter with no recycled view, and its texts are
        // joined, giving for example "Unit 1\n85%\n0'7\"\n".
        return AppRun.textOf(grid.getAdapter().getView(row, null, (ViewGroup) grid));
    }

    static Dialog finishDialog(String text) {
        Dialog dialog = AppRun.waitForDialog(text);
        // Every finish dialog, for a solved board or for time running out, must offer the back
        // button.
        assertNotNull(dialog.findViewById(R.id.btBack));
        return dialog;
    }

    @Test
    public void linkGameRefusesAWrongPairAndIsSolvedInUnitMode() {
        MainActivity main = openGame(false, R.id.llLinkLink, gameLinkUnit.class);
        // Three link units are listed; row 2 is locked while the book is not bought.
        assertEquals(3, main.linkItems.size());
        ((AdapterView<?>) main.pageHolder.rootView.findViewById(R.id.gvGameUnit)).performItemClick(null, 2, 2);
        AppRun.waitForDialog("尚未购买").dismiss(); // the locked unit
        main.pageHolder.rootView.findViewById(R.id.llContinue).performClick();
        AppRun.waitForDialog("尚未购买").dismiss(); // level mode needs the book

        play(main, 0, gameLink.class);
        Map<String, View> tiles = tiles(main);
        // Twelve tiles make six word pairs.
        assertEquals(12, tiles.size());
        tapTile(tiles.get("handbag"));
        tapTile(tiles.get("雨伞"));
        // After the wrong pair, handbag still shows its word and the rate counts 0 right of 1 try.
        assertEquals("handbag", ((TextView) ((ViewGroup) tiles.get("handbag")).getChildAt(0)).getText().toString());
        assertEquals("正确率  0.00%", text(main, R.id.tvRate));
        AppRun.idleFor(1); // the wrong pair turns back
        solveLink(main);

        // Six right pairs out of seven tries give 6 / 7 = 85.71%.
        Dialog done = finishDialog("正确率  85.71%");
        assertTrue(AppRun.textOf(done.getWindow().getDecorView()).contains("用时  0:"));
        assertEquals(View.VISIBLE, done.findViewById(R.id.btNext).getVisibility());
        done.findViewById(R.id.btBack).performClick();
        AppRun.waitUntil(() -> main.pageHolder instanceof gameLinkUnit && main.pageHolder.popup == null);
        // The unit cell shows the rate cut to a whole 85% and the time taken.
        assertEquals("Unit 1\n85%\n0'7\"\n", unitCell(main, 0));
    }

    @Test
    public void crosswordRefusesAWrongLetterAndIsSolvedInUnitMode() {
        MainActivity main = openGame(false, R.id.llCrossWord, gameCrossUnit.class);
        play(main, 0, gameCross.class);
        gameCross page = (gameCross) main.pageHolder;
        page.rootView.findViewById(R.id.btTips).performClick();
        AppRun.waitForDialog("umbrella  雨伞").dismiss(); // the clues
        // Of the 14 cells, 5 are blank and wait for a letter.
        assertEquals(14, page.cellViews.size());
        List<TextView> blanks = blanks(page);
        assertEquals(5, blanks.size());

        TextView first = blanks.get(0);
        String right = ((gameCross.CellTag) first.getTag()).text;
        String wrong = null;
        // This keeps the last chip whose letter differs from the right one, to be dropped as the
        // wrong letter.
        for (TextView chip : page.sourceViews) if (!chip.getText().toString().equals(right)) wrong = chip.getText().toString();
        drop(page, wrong, first);
        assertEquals(4, ((gameCross.CellTag) first.getTag()).state);
        assertEquals("正确率  0.00%", text(main, R.id.tvRate));
        AppRun.idleFor(1);
        drop(page, right, first); // the right letter replaces it and the wrong chip returns
        assertEquals(3, ((gameCross.CellTag) first.getTag()).state);
        solveCross(page);

        // Five right drops out of six give 5 / 6 = 83.33%.
        Dialog done = finishDialog("正确率  83.33%");
        done.findViewById(R.id.btBack).performClick();
        AppRun.waitUntil(() -> main.pageHolder instanceof gameCrossUnit && main.pageHolder.popup == null);
        assertEquals("Unit 1\n83%\n0'5\"\n", unitCell(main, 0));
    }

    @Test
    public void levelModeCountsDownToItsLimit() {
        MainActivity main = openGame(true, R.id.llLinkLink, gameLinkUnit.class);
        play(main, -1, gameLink.class);
        solveLink(main);
        Dialog done = finishDialog("您一共连过了1关!");
        // The solved page is kept so that the wait below can tell when level 2 has replaced it.
        Object levelOne = main.pageHolder;
        done.findViewById(R.id.btNext).performClick();
        AppRun.waitUntil(() -> main.pageHolder != levelOne && main.pageHolder instanceof gameLink && main.pageHolder.popup == null);
        assertEquals(1, main.writeIndex);

        // level 2 allows 60 s × 95% = 57 s from the first tap
        tapTile(tiles(main).get("teacher"));
        // After 56 of the 57 seconds, the countdown shows less than ten seconds left and no dialog
        // is up yet.
        AppRun.idleFor(56);
        assertTrue(text(main, R.id.tvTimes), text(main, R.id.tvTimes).startsWith("第2关  剩下  0:0"));
        assertFalse(AppRun.latestDialog().isShowing());
        // Two more seconds pass the 57 s limit, so the time-out dialog counts two levels and hides
        // Next.
        AppRun.idleFor(2);
        Dialog over = finishDialog("您一共连过了2关!");
        assertEquals(View.GONE, over.findViewById(R.id.btNext).getVisibility());
        over.findViewById(R.id.btBack).performClick();
        AppRun.waitUntil(() -> main.pageHolder instanceof gameLinkUnit && main.pageHolder.popup == null);
        assertEquals("已连过2关", text(main, R.id.tvContinueCount));
    }

    @Test
    public void crosswordLevelModeIsSolved() {
        MainActivity main = openGame(true, R.id.llCrossWord, gameCrossUnit.class);
        play(main, -1, gameCross.class);
        gameCross page = (gameCross) main.pageHolder;
        // Level mode deals its first crossword with the answer shoe.
        assertEquals("shoe", page.answer1);
        solveCross(page);
        Dialog done = finishDialog("您一共连过了1关!");
        assertEquals(View.VISIBLE, done.findViewById(R.id.btNext).getVisibility());
    }
}
