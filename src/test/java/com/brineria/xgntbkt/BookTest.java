/*
 * Drives the real start-up flow through AppRun up to the home page of a chosen book, then checks
 * the title bar, the home grid's titles and the saved settings. gridTitles asks the grid's adapter
 * for each cell and reads its tvTitle, and titleBar joins the two bar texts with "/". The first
 * test checks book 101's eight columns, its purchase dialog, and that cell 6 opens ceyanFragment.
 * The second switches to book 201 through the title-bar selector, picks it again from the drawer,
 * and then runs MainApp.onCreate and the splash again to see the choice read back.
 */
package com.brineria.xgntbkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.GridView;
import android.widget.TextView;

import com.brineria.xgntbkt.columns.HomeFragment;
import com.brineria.xgntbkt.columns.ceyan.ceyanFragment;
import com.brineria.xgntbkt.columns.selectBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Choosing a textbook (selectBook → openBook → bookinfo2): the home grid lists that book's columns. */
@RunWith(RobolectricTestRunner.class)
public class BookTest {

    /** The titles the home grid shows, in order. */
    static List<String> gridTitles(MainActivity main) {
        // Each cell is built straight from the adapter with no recycled view, so the list has one
        // entry per adapter item, whether or not the grid has laid that cell out on screen.
        GridView grid = main.pageHolder.rootView.findViewById(R.id.gvFunctions);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tvTitle)).getText().toString());
        }
        return titles;
    }

    static String titleBar(MainActivity main) {
        // For book 101 this gives "新概念英语第一册/上册": the main title, a slash, then the volume.
        return ((TextView) main.findViewById(R.id.tvBarTitle)).getText() + "/" + ((TextView) main.findViewById(R.id.tvSubBarTitle)).getText();
    }

    @Test
    public void newUserChoosesBookAndHomeListsItsColumns() {
        MainActivity main = AppRun.startWithBook(101);
        assertEquals("新概念英语第一册/上册", titleBar(main));
        assertEquals(Arrays.asList("干货课堂", "单词趣背", "课文朗读", "重点句型", "边学边唱", "课文视频", "单元测验", "学霸笔记"), gridTitles(main));
        // the book is not paid: bookinfo2 brings the purchase dialog for it
        AppRun.waitForDialog("当前课本：新概念英语第一册");

        GridView grid = main.pageHolder.rootView.findViewById(R.id.gvFunctions);
        // Position 6 is "单元测验" in the list checked above. The clicked view is passed as null, and
        // the test still expects the click to open ceyanFragment.
        grid.performItemClick(null, 6, 6);
        AppRun.waitUntil(() -> main.pageHolder instanceof ceyanFragment);
    }

    @Test
    public void secondBookReplacesFirstAndRestartKeepsIt() {
        MainActivity main = AppRun.startWithBook(101);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE);
        // A progress value is saved under "ItemStudied0" so the later assertion can show that
        // changing books removes it.
        prefs.edit().putString("ItemStudied0", "学到第2单元").apply();

        // the title bar opens the selector: groups as tabs, the 新概念 group's covers with prices
        main.findViewById(R.id.llTitleBar).performClick();
        // Two books are expected, the covers of the 新概念 group, whose tab is second after 人教版.
        AppRun.waitUntil(() -> main.pageHolder instanceof selectBook && ((selectBook) main.pageHolder).books.size() == 2);
        selectBook page = (selectBook) main.pageHolder;
        assertEquals("人教版", page.tabLayout.getTabAt(0).getText());
        assertEquals("新概念", page.tabLayout.getTabAt(1).getText());
        GridView covers = page.rootView.findViewById(R.id.gvBooks);
        // Builds cover 1 through the adapter and gathers all its visible text, which must hold
        // both the book name and the price.
        String shown = AppRun.textOf(covers.getAdapter().getView(1, null, covers));
        assertTrue(shown, shown.contains("新概念英语 第一册 下") && shown.contains("￥38.00元"));
        AppRun.chooseBook(main, 201);
        assertEquals("人教PEP英语三年级/上册", titleBar(main));
        // Book 201's columns are book 101's list without "干货课堂".
        List<String> columns = Arrays.asList("单词趣背", "课文朗读", "重点句型", "边学边唱", "课文视频", "单元测验", "学霸笔记");
        assertEquals(columns, gridTitles(main));
        // Choosing a different book removes the stored progress key, and "CurBook" now holds 201.
        assertEquals(null, prefs.getString("ItemStudied0", null));
        assertEquals(201, prefs.getInt("CurBook", 0));

        // choosing the same book again (drawer 选择课本) keeps it
        main.drawerLayout.openDrawer(main.navView);
        AppRun.clickText(main.navView, "选择课本");
        // Picking the book that is already chosen runs the same chooseBook steps, and
        // selectedGroupId stays 201.
        AppRun.chooseBook(main, 201);
        assertEquals(201, MainApp.settings.selectedGroupId);

        // a new process reads the choice back and opens that book's home
        ((MainApp) RuntimeEnvironment.getApplication()).onCreate();
        // MainApp.onCreate runs again before this line to reload its state. No terms step is taken
        // here, so the second start must reach MainActivity without the terms dialog.
        MainActivity again = AppRun.followToMain(AppRun.startSplash());
        assertEquals(201, MainApp.settings.selectedGroupId);
        assertEquals("人教PEP英语三年级/上册", titleBar(again));
        // This waits instead of asserting at once, because the grid fills only after the server
        // reply is handled on the main looper.
        AppRun.waitUntil(() -> again.pageHolder instanceof HomeFragment && gridTitles(again).equals(columns));
    }
}
