/*
 * Main screen of the app: it hosts every page inside one navigation host and keeps the state that
 * pages share in public fields. onCreate resets that state, builds the toolbar, drawer and menus,
 * and starts two requests: book info (code 55), or a PurchaseDialog when no book is saved, plus a
 * key request (code 52). Replies arrive in onResponseData, which stores book flags in
 * MainApp.settings and the "YYTXGNShareFiles" preferences or passes other codes to the current
 * page in pageHolder. openBook switches books, onSupportNavigateUp maps each page tag to its
 * parent, and saveWordProgress uploads one word's result and rebuilds its unit's statistics. While
 * the current page's popup shows, touches, back and up actions are swallowed.
 */
package com.brineria.xgntbkt;

import app.audio.recording.PurchaseDialog;
import app.audio.recording.TaskExecutors;
import com.brineria.xgntbkt.utilitis.ImageDownloadTask;
import app.audio.recording.HttpRequestTask;
import app.audio.recording.MessageDialog;
import ui.login.PayBookSelectDialog;
import ui.login.WechatAuthDialog;
import app.tools.common.ui.util.AppUtils;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.brineria.xgntbkt.columns.Dictionary;
import com.brineria.xgntbkt.columns.HomeFragment;
import com.brineria.xgntbkt.columns.danci.WordsFragment;
import com.brineria.xgntbkt.columns.games.gameCrossUnit;
import com.brineria.xgntbkt.columns.games.gameLinkUnit;
import com.brineria.xgntbkt.columns.pattern.UnitInfo;
import com.brineria.xgntbkt.columns.textbook.textbookMain;
import com.brineria.xgntbkt.utilitis.BaseActivity;
import com.brineria.xgntbkt.utilitis.MathTools;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Its fields carry state across page changes, because the fragments come and go while this
 * activity stays. Many indexes use -1 for "nothing chosen", and many lists use null for "not
 * loaded yet"; openBook restores both for the per-book fields whenever the book changes.
 */
public class MainActivity extends BaseActivity {
    public int pageIndex;
    /**
     * Sent as "unitid" by saveWordProgress. The value -100 has two effects: the word pages go up
     * to the word book, and saveWordProgress returns without uploading or counting.
     */
    public int unitCursor;
    public int lessonUnitIndex;
    public Date startTime;
    public int badMin;
    public int lessonIndex;
    public ArrayList<HashMap<String, Object>> dictationItems;
    public int videoIndex;
    /**
     * It must be non-null while the NoteMain page is current, because onSupportNavigateUp reads
     * its size there. The same holds for videoItems on VideoMain and songItems on SongMain.
     */
    public ArrayList<HashMap<String, Object>> noteList;
    public int songIndex;
    public ArrayList<HashMap<String, Object>> dialogItems;
    public ArrayList<HashMap<String, Object>> spokenItems;
    public ArrayList<gameLinkUnit.LinkItem> linkItems;
    public int playIndex;
    public int retryCount;
    public int repeatCount;
    public int exerciseIndex;
    /**
     * When this equals -200, the exercise pages go up to the exercise book instead of the test
     * page.
     */
    public int exerciseBookId;
    /**
     * saveWordProgress reads entry questionIndex from this list, and that entry must hold Integer
     * values under "QuestionCount" and "WordCount". The method also writes the unit's refreshed
     * statistics back into that same map.
     */
    public ArrayList<HashMap<String, Object>> questionList;
    public ArrayList<HashMap<String, Object>> patternItems;
    public int lastTab;
    public ArrayList<UnitInfo> unitInfos;
    public NavigationView navView;
    public int recordCount;
    public ArrayList<HashMap<String, Object>> listeningItems;
    public int songUnitIndex;
    public ArrayList<HashMap<String, Object>> videoItems;
    public int questionIndex;
    public ArrayList<HashMap<String, Object>> lessonItems;
    public boolean m_stopSpeeking;
    public int wordPosition;
    public int noteIndex;
    /**
     * Filled from reply 52 along with apiToken, apiSecretKey and shareUrl. A field is "" when the
     * reply array is shorter than its position.
     */
    public String apiKeyId;
    public DrawerLayout drawerLayout;
    public int badMax;
    public ArrayList<textbookMain.PageItem> textbookPages;
    public String apiSecretKey;
    /**
     * Stays null until onCreateOptionsMenu runs, and updateBuyMenuTitle does nothing before then.
     * Its title decides what a tap does in ToolbarMenuListener.
     */
    public MenuItem backMenuItem;
    public int greatMin;
    public int patternIndex;
    public int readIndex;
    public boolean isFirstLaunch;
    public int exerciseUnitIndex;
    public ArrayList<Drawable> tabIcons;
    public Dictionary.WordEntry dictionaryEntry;
    public int writeIndex;
    public int mediaMax;
    public int noteUnitIndex;
    public String apiToken;
    public int pendingCount;
    public ArrayList<HashMap<String, Object>> exerciseItems;
    public int patternUnitIndex;
    public int selectedIndex;
    public ArrayList<HashMap<String, Object>> songItems;
    public String lastPageTag;
    public String lastTitle;
    public int sessionCount;
    /**
     * These fields start at -1 for "none". openBook resets unitIndex, dictIndex, speakIndex and
     * cachedUnitIndex to -1 on a book change, but it leaves chapterIndex alone.
     */
    public int chapterIndex = -1;
    public int offset;
    public int unitIndex = -1;
    public int dictIndex = -1;
    public int speakIndex = -1;
    public int cachedUnitIndex = -1;
    public ArrayList<HashMap<String, Object>> cardList;
    public ArrayList<textbookMain.PageItem> textbookUnits;
    public int dialogIndex;
    public String shareUrl;
    public int textbookIndex;
    /**
     * The header line in the drawer, "ID：E<lesson>-B<book>". It is rewritten by onCreate, by
     * openBook when the lesson id changes, and each time the drawer closes.
     */
    public TextView userIdView;
    /**
     * Set only when both apiKeyId and apiSecretKey from reply 52 are longer than three characters.
     * onCreate clears it, and nothing in this class clears it again.
     */
    public boolean hasApiKey;
    public ArrayList<HashMap<String, Object>> gameItems;
    public int AwesomeMin;
    public int gameIndex;
    public int videoUnitIndex;
    public ArrayList<gameCrossUnit.CrossItem> crossItems;
    public int wordUnitIndex;
    public int levelIndex;
    public AppBarConfiguration appBarConfig;
    public int roundCount;
    public int stepIndex;
    public int goodMax;
    /**
     * Each WordItem's scores drive the unit statistics in saveWordProgress. A negative score means
     * "not done" and is skipped.
     */
    public ArrayList<WordsFragment.WordItem> wordEntries;
    /**
     * Becomes true only after a key from reply 52 is handed to MLApplication, and only when
     * MainApp.hmsAvailable is set.
     */
    public boolean apiKeyLoaded;
    public int pendingIndex;
    public int loadState;
    public boolean m_Loading;

    /**
     * Switches to lesson id i and book i2, named str with grade text str2. If z is true, i2 is
     * also added to listedIds. The method always ends on the home page.
     */
    public void openBook(int i, int i2, String str, String str2, boolean z) {
        // Any id that is zero or negative skips all the updates, so the call then only navigates
        // home.
        if (i > 0 && i2 > 0) {
            // A new lesson id clears listedIds and saves the id with saveUserId. Because the z
            // step runs after this, opening lesson 7, book 12 with z=true from another lesson
            // leaves listedIds holding just 12.
            if (i != MainApp.settings.selectedLessonId) {
                MainApp.settings.listedIds.clear();
                MainApp.settings.listedIds.trimToSize();
                MainApp.settings.saveUserId(this, i);
                this.userIdView.setText(String.format(Locale.CHINESE, "ID：E%d-B%d", new Object[]{Integer.valueOf(i), Integer.valueOf(i2)}));
            }
            if (z) {
                MainApp.settings.listedIds.add(Integer.valueOf(i2));
            }
            // Only a book that differs from the current one resets state and reloads data. Opening
            // the same book again keeps every index and list.
            if (i2 != MainApp.settings.selectedGroupId) {
                if (i2 != 0 && MainApp.settings.selectedGroupId != i2) {
                    MainApp.settings.selectedGroupId = i2;
                    MainApp.settings.bookName = str;
                    MainApp.settings.gradeSem = str2;
                    // Mode 0 is Context.MODE_PRIVATE. These keys are the same ones onCreate reads
                    // back through MainApp.settings on the next launch.
                    SharedPreferences shareFilePrefs = getApplicationContext().getSharedPreferences("YYTXGNShareFiles", 0);
                    SharedPreferences.Editor edit = shareFilePrefs.edit();
                    edit.putInt("CurBook", i2);
                    edit.putString("BookName", str);
                    edit.putString("GradeSem", str2);
                    if (!TextUtils.isEmpty(null)) {
                        MainApp.settings.bookPhotoName = null;
                        edit.putString("BookPhotoName", null);
                    }
                    // Removes the twelve keys ItemStudied0 through ItemStudied11. Keys from 12
                    // upward are left in place.
                    for(int i5=0;i5<12;i5++)
                    {
                        if (shareFilePrefs.getString("ItemStudied" + i5, null) != null) {
                            edit.remove("ItemStudied" + i5);
                        }
                    }
                    // apply() writes the preferences in the background, so the in-memory settings
                    // set above are what the rest of this call sees.
                    edit.apply();
                }

                // A new book was chosen, so the per-book positions and lists start over
                int cursor=-1; lessonIndex= cursor; lessonUnitIndex= cursor; videoIndex= cursor; videoUnitIndex= cursor; songIndex= cursor; songUnitIndex= cursor; noteIndex= cursor; noteUnitIndex= cursor;
                patternIndex= cursor; patternUnitIndex= cursor; wordUnitIndex= cursor; wordPosition= cursor; questionIndex= cursor; exerciseIndex= cursor; exerciseUnitIndex= cursor; textbookIndex= cursor;
                lessonItems=null; patternItems=null; exerciseItems=null; spokenItems=null; listeningItems=null; questionList=null; dictationItems=null; wordEntries=null; unitInfos=null;
                unitIndex = dictIndex = speakIndex = cachedUnitIndex = -1;
                // The Buy/Home/Exit title depends on whether the new book is listed. Calling this
                // while backMenuItem is set reads pageHolder.TAG, so a page must be current at
                // that point.
                updateBuyMenuTitle();
                ((TextView) findViewById(R.id.tvBarTitle)).setText(MainApp.settings.bookName);
                ((TextView) findViewById(R.id.tvSubBarTitle)).setText(MainApp.settings.gradeSem);
                // Requests the new book's function flags with code 55. onResponseData stores them
                // and refreshes the home list if the home page is showing by then.
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("bookid", String.valueOf(i2));
                hashMap.put("marketid", "E");
                new HttpRequestTask("https://app.vendor.example/v3/bookdata/bookinfo2", 55, hashMap, this)
                        .executeOnExecutor(TaskExecutors.taskExecutor, new String[0]);
            }
        }
        // Runs for every call, including ones with invalid ids.
        this.navController.navigate(R.id.id_home, null, null);
    }

    /** Closes the current page's waiting window. */
    public void hideLoading() {
        if (this.pageHolder != null && this.pageHolder.popup != null && this.pageHolder.popup.isShowing()) {
            this.pageHolder.popup.dismiss();
        }
    }

    /** Stops the sound effects that are playing. */
    public void stopPlayback() {
        // Each of the five effect players may be null, and null or idle ones are skipped. pause()
        // keeps each player's position rather than resetting it.
        for (android.media.MediaPlayer player : new android.media.MediaPlayer[]{clickSound, wrongSound, rightSound, successSound, failSound}) {
            if (player != null && player.isPlaying()) player.pause();
        }
    }

    @Override
    public void onBackPressed() {
        // When no page is held, back does nothing. While the page's popup is showing, back is
        // ignored so the popup cannot be bypassed.
        if (this.pageHolder != null) {
            PopupWindow popupWindow = this.pageHolder.popup;
            if (popupWindow == null || !popupWindow.isShowing()) {
                BackPressHandler.handleBack();
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppUtils.initStatusBar(this, 0);
        // A saved book id above zero reloads its info (reply code 55). With no book chosen yet,
        // the purchase dialog opens instead.
        if (MainApp.settings.selectedGroupId > 0) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
            hashMap.put("marketid", "E");
            new HttpRequestTask("https://app.vendor.example/v3/bookdata/bookinfo2", 55, hashMap, this)
                    .executeOnExecutor(TaskExecutors.taskExecutor, new String[0]);
        } else {
            new PurchaseDialog(this).show();
        }
        // The state is reset here before the layout exists: cursors start at -1, loading flags
        // start set, and no lists are loaded.
        int cursor=-1; lessonIndex= cursor; lessonUnitIndex= cursor; videoIndex= cursor; videoUnitIndex= cursor; songIndex= cursor; songUnitIndex= cursor; noteIndex= cursor; noteUnitIndex= cursor;
        patternIndex= cursor; patternUnitIndex= cursor; wordUnitIndex= cursor; wordPosition= cursor; textbookIndex= cursor; questionIndex= cursor; exerciseIndex= cursor; exerciseUnitIndex= cursor;
        isFirstLaunch=true; m_Loading=true; loadState=0;
        lessonItems=null; patternItems=null; exerciseItems=null; spokenItems=null; listeningItems=null; questionList=null; dictationItems=null; wordEntries=null; unitInfos=null;
        apiKeyLoaded=false; hasApiKey=false; lastTab= cursor; pendingCount= cursor; retryCount=0; pendingIndex=0; selectedIndex= cursor;
        // These fixed thresholds are assigned on every creation, so any change made to them at
        // runtime does not survive the activity being recreated.
        badMax=60; badMin=95; goodMax=120; greatMin=95; AwesomeMin=98; mediaMax=70; m_stopSpeeking=false;
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.navView = (NavigationView) findViewById(R.id.nav_view);
        // The home destination and the host id are top-level destinations, so the toolbar shows
        // the drawer toggle there instead of an up arrow.
        this.appBarConfig = new AppBarConfiguration.Builder(R.id.id_home, R.id.nav_host_fragment).setDrawerLayout(this.drawerLayout).build();
        this.navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, this.navController, this.appBarConfig);
        NavigationUI.setupWithNavController(this.navView, this.navController);
        // This call replaces the listener that setupWithNavController installed on the drawer
        // menu. From here on, menu taps go only through NavMenuListener's own rules instead of
        // automatic navigation.
        this.navView.setNavigationItemSelectedListener(new NavMenuListener());
        this.drawerLayout.addDrawerListener(new DrawerStateListener());
        toolbar.setOnMenuItemClickListener(new ToolbarMenuListener());
        // The logo bitmap is scaled to a 48dp square without filtering before it is set on the
        // toolbar.
        Bitmap decodeResource = BitmapFactory.decodeResource(getResources(), R.drawable.logo_bar);
        int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp48);
        Bitmap createScaledBitmap = Bitmap.createScaledBitmap(decodeResource, dimensionPixelSize, dimensionPixelSize, false);
        toolbar.setLogo(new BitmapDrawable(getResources(), createScaledBitmap));
        this.userIdView = (TextView) this.navView.getHeaderView(0).findViewById(R.id.tvUserID);
        // The colour -1 is opaque white, and size unit 2 is TypedValue.COMPLEX_UNIT_SP, giving
        // 12sp.
        this.userIdView.setTextColor(-1);
        this.userIdView.setTextSize(2, 12.0f);
        this.userIdView.setText(String.format(Locale.CHINESE, "ID：E%d-B%d", new Object[]{Integer.valueOf(MainApp.settings.selectedLessonId), Integer.valueOf(MainApp.settings.selectedGroupId)}));
        // Menu titles are set by position, not by id. Reordering the drawer menu resource shifts
        // these titles onto other items, while NavMenuListener still dispatches by id.
        MenuItem item = this.navView.getMenu().getItem(0);
        item.setTitle("使用设置");
        MenuItem item2 = item.getSubMenu().getItem(0);
        item2.setTitle("激活使用");
        // The activation entry is hidden once the app is activated.
        if (MainApp.settings.activated) {
            item2.setVisible(false);
        }
        item.getSubMenu().getItem(1).setTitle("选择课本");
        item.getSubMenu().getItem(2).setTitle("系统设置");
        MenuItem item3 = this.navView.getMenu().getItem(1);
        item3.setTitle("应用信息");
        item3.getSubMenu().getItem(0).setTitle("联系我们");
        item3.getSubMenu().getItem(1).setTitle("产品信息");
        item2 = item3.getSubMenu().getItem(2);
        item2.setTitle("应用市场");
        String str11 = (String) MainApp.settings.stringSettings.get("LogTimes");
        // The market entry is hidden once activated, or while logTimes is below the numeric
        // "LogTimes" setting. A non-numeric "LogTimes" makes parseInt throw here and aborts
        // onCreate.
        if ((str11 != null && MainApp.settings.logTimes < Integer.parseInt(str11)) || MainApp.settings.activated) {
            item2.setVisible(false);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The built-in title is turned off because two custom text views show the book name
            // and grade. Tapping their bar opens the book selector of the current page.
            actionBar.setDisplayShowTitleEnabled(false);
            ((TextView) findViewById(R.id.tvBarTitle)).setText(MainApp.settings.bookName);
            ((TextView) findViewById(R.id.tvSubBarTitle)).setText(MainApp.settings.gradeSem);
            ((LinearLayout) findViewById(R.id.llTitleBar)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playClickSound();
                    MainActivity.this.pageHolder.showBookSelector();
                }
            });
        } else {
            Toast.makeText(this, "获取ActionBar失败", Toast.LENGTH_SHORT).show();
        }
        // Asks for keys with an empty parameter map. Reply code 52 fills the api key fields and
        // shareUrl.
        HashMap<String, String> hashMap2 = new HashMap<>();
        new HttpRequestTask("https://app.vendor.example/v3/Serve/gethwkey", 52, hashMap2, this)
                .executeOnExecutor(TaskExecutors.taskExecutor, new String[0]);
    }

    // Each page goes up to its parent page; pages not listed here use the navigation graph.
    @Override
    public boolean onSupportNavigateUp() {
        // z marks the up action as handled here. When it stays false, the navigation graph's own
        // up logic and then the superclass are tried.
        boolean z = false;
        PopupWindow popupWindow = this.pageHolder.popup;
        // While a popup is open, the up action is reported as handled but nothing moves, which
        // matches how back and touches are blocked.
        if (popupWindow != null && popupWindow.isShowing()) {
            z = true;
        } else {
            playClickSound();
            String str = this.pageHolder.TAG;
            int index = -1;
            // The page tag is matched by String.hashCode first and then confirmed with equals, so
            // a different tag with the same hash still cannot match. An unknown tag leaves index
            // at -1 and falls to default.
            switch (str.hashCode()) {
                case -1854452554:
                    if (str.equals("Dictionary")) {
                        index = 0;
                        break;
                    }
                    break;
                case -1776330943:
                    if (str.equals("PatternFollow")) {
                        index = 1;
                        break;
                    }
                    break;
                case -1704865775:
                    if (str.equals("GameHome")) {
                        index = 2;
                        break;
                    }
                    break;
                case -1704752340:
                    if (str.equals("GameLink")) {
                        index = 3;
                        break;
                    }
                    break;
                case -1581442574:
                    if (str.equals("GameCrossUnit")) {
                        index = 4;
                        break;
                    }
                    break;
                case -1408330027:
                    if (str.equals("WordWrite")) {
                        index = 5;
                        break;
                    }
                    break;
                case -1315757234:
                    if (str.equals("GameCross")) {
                        index = 6;
                        break;
                    }
                    break;
                case -1203426211:
                    if (str.equals("WordFinish")) {
                        index = 7;
                        break;
                    }
                    break;
                case -958291047:
                    if (str.equals("VideoList")) {
                        index = 8;
                        break;
                    }
                    break;
                case -958269260:
                    if (str.equals("VideoMain")) {
                        index = 9;
                        break;
                    }
                    break;
                case -958018433:
                    if (str.equals("VideoUnit")) {
                        index = 10;
                        break;
                    }
                    break;
                case -939525674:
                    if (str.equals("TextBook")) {
                        index = 11;
                        break;
                    }
                    break;
                case -349350874:
                    if (str.equals("SpokenUnit")) {
                        index = 12;
                        break;
                    }
                    break;
                case -1675218:
                    if (str.equals("PatternList")) {
                        index = 13;
                        break;
                    }
                    break;
                case -1653431:
                    if (str.equals("PatternMain")) {
                        index = 14;
                        break;
                    }
                    break;
                case -1402604:
                    if (str.equals("PatternUnit")) {
                        index = 15;
                        break;
                    }
                    break;
                case 64973444:
                    if (str.equals("CeYan")) {
                        index = 16;
                        break;
                    }
                    break;
                case 65797047:
                    if (str.equals("DanCi")) {
                        index = 17;
                        break;
                    }
                    break;
                case 83765897:
                    if (str.equals("Words")) {
                        index = 18;
                        break;
                    }
                    break;
                case 92489011:
                    if (str.equals("WordBook")) {
                        index = 19;
                        break;
                    }
                    break;
                case 92803075:
                    if (str.equals("WordMain")) {
                        index = 20;
                        break;
                    }
                    break;
                case 92955616:
                    if (str.equals("WordRead")) {
                        index = 21;
                        break;
                    }
                    break;
                case 545163455:
                    if (str.equals("ListeningUnit")) {
                        index = 22;
                        break;
                    }
                    break;
                case 905794070:
                    if (str.equals("LessonList")) {
                        index = 23;
                        break;
                    }
                    break;
                case 905815857:
                    if (str.equals("LessonMain")) {
                        index = 24;
                        break;
                    }
                    break;
                case 906066684:
                    if (str.equals("LessonUnit")) {
                        index = 25;
                        break;
                    }
                    break;
                case 1041314015:
                    if (str.equals("Dictation")) {
                        index = 26;
                        break;
                    }
                    break;
                case 1311022978:
                    if (str.equals("ExerStart")) {
                        index = 27;
                        break;
                    }
                    break;
                case 1312109399:
                    if (str.equals("ExerType1")) {
                        index = 28;
                        break;
                    }
                    break;
                case 1312109400:
                    if (str.equals("ExerType2")) {
                        index = 29;
                        break;
                    }
                    break;
                case 1312109401:
                    if (str.equals("ExerType3")) {
                        index = 30;
                        break;
                    }
                    break;
                case 1312109402:
                    if (str.equals("ExerType4")) {
                        index = 31;
                        break;
                    }
                    break;
                case 1312109403:
                    if (str.equals("ExerType5")) {
                        index = 32;
                        break;
                    }
                    break;
                case 1312109404:
                    if (str.equals("ExerType6")) {
                        index = 33;
                        break;
                    }
                    break;
                case 1312109405:
                    if (str.equals("ExerType7")) {
                        index = 34;
                        break;
                    }
                    break;
                case 1312109406:
                    if (str.equals("ExerType8")) {
                        index = 35;
                        break;
                    }
                    break;
                case 1312109407:
                    if (str.equals("ExerType9")) {
                        index = 36;
                        break;
                    }
                    break;
                case 1513775824:
                    if (str.equals("GameLinkUnit")) {
                        index = 37;
                        break;
                    }
                    break;
                case 1599728499:
                    if (str.equals("SongList")) {
                        index = 38;
                        break;
                    }
                    break;
                case 1599750286:
                    if (str.equals("SongMain")) {
                        index = 39;
                        break;
                    }
                    break;
                case 1600001113:
                    if (str.equals("SongUnit")) {
                        index = 40;
                        break;
                    }
                    break;
                case 1605047667:
                    if (str.equals("ExerFinish")) {
                        index = 41;
                        break;
                    }
                    break;
                case 1645539280:
                    if (str.equals("NoteList")) {
                        index = 42;
                        break;
                    }
                    break;
                case 1645561067:
                    if (str.equals("NoteMain")) {
                        index = 43;
                        break;
                    }
                    break;
                case 1645811894:
                    if (str.equals("NoteUnit")) {
                        index = 44;
                        break;
                    }
                    break;
                case 1835873423:
                    if (str.equals("TextbookMain")) {
                        index = 45;
                        break;
                    }
                    break;
                case 1847004495:
                    if (str.equals("WordExercise1")) {
                        index = 46;
                        break;
                    }
                    break;
                case 1847004496:
                    if (str.equals("WordExercise2")) {
                        index = 47;
                        break;
                    }
                    break;
                case 2020685754:
                    if (str.equals("ExerType11")) {
                        index = 48;
                        break;
                    }
                    break;
                case 2020685757:
                    if (str.equals("ExerType14")) {
                        index = 49;
                        break;
                    }
                    break;
                case 2020685758:
                    if (str.equals("ExerType15")) {
                        index = 50;
                        break;
                    }
                    break;
                case 2020685759:
                    if (str.equals("ExerType16")) {
                        index = 51;
                        break;
                    }
                    break;
                case 2046749635:
                    if (str.equals("DianDu")) {
                        index = 52;
                        break;
                    }
                    break;
                case 2055346089:
                    if (str.equals("exerBook")) {
                        index = 53;
                        break;
                    }
                    break;
            }
            // Each index picks the parent page. For example, tag "ExerType3" gives index 30, which
            // goes to the exercise book when exerciseBookId is -200, and to the test page
            // otherwise.
            switch (index) {
                case 0:
                case 2:
                case 10:
                case 11:
                case 12:
                case 15:
                case 16:
                case 17:
                case 19:
                case 22:
                case 25:
                case 26:
                case 40:
                case 44:
                case 52:
                case 53:
                    // These pages are entered straight from home, so up returns to home.
                    this.navController.navigate(R.id.id_home, null, null);
                    z = true;
                    break;
                case 1:
                    this.navController.navigate(R.id.id_patternmain, null, null);
                    z = true;
                    break;
                case 3:
                    this.navController.navigate(R.id.id_gamelinkunit, null, null);
                    z = true;
                    break;
                case 4:
                case 37:
                    this.navController.navigate(R.id.id_gamehome, null, null);
                    z = true;
                    break;
                case 5:
                case 20:
                case 21:
                    // Word pages opened from the word book (unitCursor -100) return there.
                    // Otherwise the case falls through and returns to the word list, like the
                    // pages below.
                    if (this.unitCursor == -100) {
                        this.navController.navigate(R.id.id_wordbook, null, null);
                        z = true;
                        break;
                    }
                    // falls through to the word list
                case 7:
                case 46:
                case 47:
                    this.navController.navigate(R.id.id_words, null, null);
                    z = true;
                    break;
                case 6:
                    this.navController.navigate(R.id.id_gamecrossunit, null, null);
                    z = true;
                    break;
                case 9:
                    // With two or more videos the list page is the parent. With one video the list
                    // is skipped, so VideoMain goes straight to the video unit page. Song and note
                    // pages follow the same rule.
                    if (this.videoItems.size() > 1) {
                        this.navController.navigate(R.id.id_videolist, null, null);
                        z = true;
                        break;
                    }
                    // falls through to the video unit
                case 8:
                    this.navController.navigate(R.id.id_videounit, null, null);
                    z = true;
                    break;
                case 13:
                    this.navController.navigate(R.id.id_patternunit, null, null);
                    z = true;
                    break;
                case 14:
                    this.navController.navigate(R.id.id_patternlist, null, null);
                    z = true;
                    break;
                case 18:
                    this.navController.navigate(R.id.id_danci, null, null);
                    z = true;
                    break;
                case 23:
                    this.navController.navigate(R.id.id_lessonunit, null, null);
                    z = true;
                    break;
                case 24:
                    this.navController.navigate(R.id.id_lessonlist, null, null);
                    z = true;
                    break;
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 41:
                case 48:
                case 49:
                case 50:
                case 51:
                    if (this.exerciseBookId == -200) {
                        this.navController.navigate(R.id.id_exerbook, null, null);
                        z = true;
                        break;
                    }
                    this.navController.navigate(R.id.id_ceyan, null, null);
                    z = true;
                    break;
                case 39:
                    if (this.songItems.size() > 1) {
                        this.navController.navigate(R.id.id_songlist, null, null);
                        z = true;
                        break;
                    }
                    // falls through to the song unit
                case 38:
                    this.navController.navigate(R.id.id_songunit, null, null);
                    z = true;
                    break;
                case 43:
                    if (this.noteList.size() > 1) {
                        this.navController.navigate(R.id.id_notelist, null, null);
                        z = true;
                        break;
                    }
                    // falls through to the note unit
                case 42:
                    this.navController.navigate(R.id.id_noteunit, null, null);
                    z = true;
                    break;
                case 45:
                    this.navController.navigate(R.id.id_textbookunit, null, null);
                    z = true;
                    break;
                default:
                    break;
            }
        }
        if (z) {
            return true;
        }
        // Tags that no case handles, such as "HOME", come here. An up action that still finds no
        // target returns false.
        if (NavigationUI.navigateUp(this.navController, this.appBarConfig)) {
            return true;
        }
        if (super.onSupportNavigateUp()) {
            return true;
        }
        return false;
    }

    /**
     * Picks the toolbar item's title, which ToolbarMenuListener later matches exactly. An app that
     * is neither activated nor listed shows the buy title "购买". Otherwise the home page shows the
     * exit title "退出" and every other page shows the home title "首页".
     */
    public void updateBuyMenuTitle() {
        if (this.backMenuItem != null) {
            String str = "首页";
            String str2 = "退出";
            if (MainApp.settings.activated || MainApp.settings.isListed()) {
                if (this.pageHolder.TAG.equals("HOME")) {
                    this.backMenuItem.setTitle(str2);
                    return;
                } else {
                    this.backMenuItem.setTitle(str);
                    return;
                }
            } else {
                this.backMenuItem.setTitle("购买");
                return;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Returning false drops every touch on the activity's window while the page popup is open.
        // The PopupWindow is its own window, so it still receives its own touches.
        if (this.pageHolder != null) {
            PopupWindow popupWindow = this.pageHolder.popup;
            if (popupWindow != null && popupWindow.isShowing()) {
                return false;
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Creates an empty, uniquely named file such as IMG_yyyyMMdd_HHmmss followed by a random
     * number and ".jpg". Returns null when no folder is available or the folder cannot be made.
     */
    public File createImageFile() throws IOException {
        String format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String prefix = "IMG_" + format;
        File externalFilesDir;
        // From API 24 the app-specific Pictures folder is used. Older systems use a "Pictures"
        // folder under shared external storage.
        if (Build.VERSION.SDK_INT >= 24) {
            externalFilesDir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            externalFilesDir = new File(Environment.getExternalStorageDirectory(), "Pictures");
        }
        if (externalFilesDir == null) {
            return null;
        }
        // mkdir creates only the last folder level, so a missing parent also leads to null.
        if (!externalFilesDir.exists() && !externalFilesDir.mkdir()) {
            return null;
        }
        return File.createTempFile(prefix, ".jpg", externalFilesDir);
    }

    public void confirmExit() {
        StringBuilder sb = new StringBuilder();
        sb.append("您将退出");
        sb.append(getString(R.string.app_name));
        sb.append("。");
        // The dialog id 9 passed here is what ExitDialogListener checks before exiting.
        MessageDialog messageDialog = new MessageDialog(this, sb.toString(), "确定要退出吗？", null, 9, new ExitDialogListener());
        messageDialog.show();
    }

    @Override
    public void onResponseData(int i, String str, JSONArray jSONArray, String str2, byte[] bArr) {
        if (i == 52) {
            if (jSONArray != null) {
                // Array positions 0 to 4 hold the HMS key, key id, token, secret and share link.
                // Missing positions read as "", which fails the length checks below.
                String hmsApiKey = jSONArray.optString(0, "");
                this.apiKeyId = jSONArray.optString(1, "");
                this.apiToken = jSONArray.optString(2, "");
                this.apiSecretKey = jSONArray.optString(3, "");
                this.shareUrl = jSONArray.optString(4, "");
                if (this.apiKeyId != null && this.apiKeyId.length() > 3 && this.apiSecretKey != null && this.apiSecretKey.length() > 3) {
                    this.hasApiKey = true;
                }
                if (MainApp.hmsAvailable && hmsApiKey != null && hmsApiKey.length() > 3) {
                    MLApplication.getInstance().setApiKey(hmsApiKey);
                    this.apiKeyLoaded = true;
                }
            }
        } else if (i == 55) {
            if (jSONArray != null) {
                // The book's function flags sit at fixed array positions, and a missing flag reads
                // as 0.
                int optInt = jSONArray.optInt(0, 0);
                int optInt1 = jSONArray.optInt(1, 0);
                int optInt2 = jSONArray.optInt(2, 0);
                int optInt3 = jSONArray.optInt(3, 0);
                int optInt4 = jSONArray.optInt(4, 0);
                int optInt5 = jSONArray.optInt(5, 0);
                int optInt6 = jSONArray.optInt(6, 0);
                int optInt7 = jSONArray.optInt(7, 0);
                int optInt8 = jSONArray.optInt(8, 0);
                int optInt9 = jSONArray.optInt(9, 0);
                int optInt10 = jSONArray.optInt(10, 0);
                int optInt11 = jSONArray.optInt(11, 0);
                jSONArray.optInt(12, 0);
                jSONArray.optInt(13, 0);
                jSONArray.optInt(14, 0);
                int optInt15 = jSONArray.optInt(15, 0);
                jSONArray.optInt(16, 0);
                jSONArray.optInt(17, 0);
                jSONArray.optInt(18, 0);
                jSONArray.optInt(19, 0);
                jSONArray.optInt(20, 0);
                int optInt21 = jSONArray.optInt(21, 0);
                jSONArray.optString(22, "");
                jSONArray.optString(23, "");
                String bookPhotoName = jSONArray.optString(24, "");
                String bookPhotoUrl = jSONArray.optString(25, "");
                // A positive value at position 33 marks the current book as listed. That stops the
                // purchase dialog at the end of this branch and changes the toolbar title.
                if (jSONArray.optInt(33, 0) > 0) {
                    MainApp.settings.listedIds.add(Integer.valueOf(MainApp.settings.selectedGroupId));
                }
                MainApp.settings.hasGame = optInt;
                MainApp.settings.hasText = optInt3;
                MainApp.settings.addLetter = optInt21;
                MainApp.settings.hasNotes = optInt5;
                MainApp.settings.hasDrycargo = optInt6;
                MainApp.settings.hasKewenjj = optInt7;
                MainApp.settings.hasPattern = optInt8;
                MainApp.settings.hasSongs = optInt9;
                MainApp.settings.hasDialog = optInt10;
                MainApp.settings.hasWord = optInt;
                MainApp.settings.hasExercise = optInt11;
                MainApp.settings.hasDictation = optInt;
                MainApp.settings.bookPhotoName = bookPhotoName;
                // Some flags are only persisted and never placed in MainApp.settings here:
                // HasDiandu, HasSpoken, HasWord2 and HasListenning.
                SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences("YYTXGNShareFiles", 0).edit();
                edit.putInt("HasDiandu", optInt1);
                edit.putInt("HasText", optInt3);
                edit.putInt("HasSpoken", optInt2);
                edit.putInt("HasWord2", optInt15);
                edit.putInt("HasListenning", optInt4);
                edit.putInt("AddLetter", optInt21);
                edit.putInt("HasNotes", optInt5);
                edit.putInt("HasDrycargo", optInt6);
                edit.putInt("HasKewenjj", optInt7);
                edit.putInt("HasPattern", optInt8);
                edit.putInt("HasSongs", optInt9);
                edit.putInt("HasDialog", optInt10);
                edit.putInt("HasWord", optInt);
                edit.putInt("HasExercise", optInt11);
                edit.putInt("HasDictation", optInt);
                edit.putInt("HasGame", optInt);
                edit.putString("BookPhotoName", bookPhotoName);
                edit.apply();
                // The home page is cast to HomeFragment so its function list shows the new flags
                // at once. This relies on the "HOME" tag belonging only to a HomeFragment.
                if (this.pageHolder != null && this.pageHolder.TAG.equals("HOME")) {
                    ((HomeFragment) this.pageHolder).refreshFunctionList();
                }
                // The cover is fetched only when both its name and its URL are longer than three
                // characters.
                if (bookPhotoName.length() > 3 && bookPhotoUrl.length() > 3) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(MainApp.filesDir);
                    sb.append("/app/");
                    sb.append(bookPhotoName);
                    String photoPath = sb.toString();
                    File photoFile = new File(photoPath);
                    // Download the book cover only when it is not stored yet
                    if (isInsideFolder(new File(MainApp.filesDir + "/app"), photoFile) && !photoFile.exists()) {
                        // The downloaded bitmap is not used here. The task gets the URL and the
                        // target path as its two string arguments.
                        new ImageDownloadTask(new ImageDownloadTask.OnPostExecuteListener() {
                            @Override
                            public void onPostResult(Bitmap bitmap) {
                            }
                        }, false).executeOnExecutor(TaskExecutors.taskExecutor, new String[]{bookPhotoUrl, photoPath});
                    }
                }
                // Runs after the flags are saved, so a book that is not listed shows the purchase
                // dialog even though its data loaded.
                if (!MainApp.settings.isListed()) {
                    new PurchaseDialog(this).show();
                }
            }
        } else if (i == 95) {
            // The three strings at positions 0 to 2 go to the WeChat login dialog. A successful
            // scan sends the returned code with MainApp.deviceId as request 96, and its reply
            // opens PayBookSelectDialog.
            String optString = jSONArray.optString(0);
            String optString1 = jSONArray.optString(1);
            String optString2 = jSONArray.optString(2);
            new WechatAuthDialog(this, optString, optString1, optString2, new WechatAuthDialog.AuthCallback() {
                @Override
                public void onLoginResult(OAuthErrCode oAuthErrCode, String str) {
                    if (oAuthErrCode == OAuthErrCode.WechatAuth_Err_OK) {
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("code", str);
                        hashMap.put("deviceid", MainApp.deviceId);
                        new HttpRequestTask("https://app.vendor.example/v3/WXpay/findpay", 96, hashMap, MainActivity.this)
                                .executeOnExecutor(TaskExecutors.taskExecutor, new String[0]);
                    } else {
                        Toast.makeText(MainActivity.this, "未正常扫码授权。", Toast.LENGTH_SHORT).show();
                    }
                }
            }).show();
        } else if (i == 96) {
            // The reply to request 96 is handed over unchanged to PayBookSelectDialog.
            new PayBookSelectDialog(this, jSONArray).show();
        } else {
            // Replies are forwarded only to a page that exists. The byte array is replaced with
            // null, so pages never get bArr.
            if (this.pageHolder != null) {
                this.pageHolder.onResponseData(i, str, jSONArray, str2, null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The first chance to fill backMenuItem, so its title is set right away.
        getMenuInflater().inflate(R.menu.main, menu);
        this.backMenuItem = menu.findItem(R.id.action_menu_back);
        updateBuyMenuTitle();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Canonical paths resolve ".." and symlinks before the prefix test. The added separator stops
     * "/x/app2/a" from passing for base "/x/app", and the base folder itself returns false. An
     * IOException also gives false.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // Uploads the result of the current word and refreshes the statistics of its unit.
    public void saveWordProgress()
    {
        // Word-book sessions (-100) neither upload results nor update unit statistics.
        if (this.unitCursor == -100){
            return;
        }
        // The entry at questionIndex in questionList and the entry at wordPosition in wordEntries
        // must both exist. Missing "QuestionCount" or "WordCount" values throw when unboxed below.
        HashMap<String, Object> hashMap = this.questionList.get(this.questionIndex);
        WordsFragment.WordItem wordItem = this.wordEntries.get(this.wordPosition);
        int ex2 = -1;
        int read100;
        int read;
        // A non-negative score means the reading part was done. Its text is parsed and scaled by
        // ten, so "8.5" becomes 85. Text that is not a number makes parseDouble throw before
        // anything is sent.
        if (wordItem.score1 >= 0) {
            read100 = (int) Math.round(Double.parseDouble(wordItem.scoreText1) * 10.0d);
            read = wordItem.score1;
        } else {
            read100 = -1;
            read = -1;
        }
        int write100;
        int write;
        if (wordItem.score2 >= 0) {
            write100 = (int) Math.round(Double.parseDouble(wordItem.scoreText2) * 10.0d);
            write = wordItem.score2;
        } else {
            write = -1;
            write100 = -1;
        }
        // Each extra exercise sends its value and score only when the value is non-negative,
        // otherwise both go out as -1. The writing score follows the same pattern.
        int ex1 = wordItem.extraValue1;
        int ex1Score;
        if (ex1 >= 0) {
            ex1Score = wordItem.extraValue2;
        } else {
            ex1 = -1;
            ex1Score = -1;
        }
        int extraValue3 = wordItem.extraValue3;
        int ex2Score;
        if (extraValue3 >= 0) {
            ex2Score = wordItem.extraValue4;
            ex2 = extraValue3;
        } else {
            ex2Score = -1;
        }
        int questionCount = (Integer) hashMap.get("QuestionCount");
        int wordCount = (Integer) hashMap.get("WordCount");
        ArrayList<HashMap<String, Object>> questions = wordItem.questions;
        // Counts the word's own questions plus two. For example, 3 questions give 5, and a null
        // question list gives 2.
        int wordQuestionCount = questions != null ? questions.size() + 2 : 2;
        HashMap<String, String> hashMap2 = new HashMap<>();
        hashMap2.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
        hashMap2.put("unitid", String.valueOf(this.unitCursor));
        hashMap2.put("unitqcount", String.valueOf(questionCount));
        hashMap2.put("wordcount", String.valueOf(wordCount));
        hashMap2.put("wordid", String.valueOf(wordItem.wordId));
        hashMap2.put("wordqcount", String.valueOf(wordQuestionCount));
        hashMap2.put("read100", String.valueOf(read100));
        hashMap2.put("read", String.valueOf(read));
        hashMap2.put("write100", String.valueOf(write100));
        hashMap2.put("write", String.valueOf(write));
        hashMap2.put("ex1", String.valueOf(ex1));
        hashMap2.put("ex1score", String.valueOf(ex1Score));
        hashMap2.put("ex2", String.valueOf(ex2));
        hashMap2.put("ex2score", String.valueOf(ex2Score));
        // Sent as request 26, and its reply reaches the current page through onResponseData. The
        // local statistics below are updated without waiting for it.
        new HttpRequestTask("https://app.vendor.example/v3/userdata/doneword", 26, hashMap2, this)
                .executeOnExecutor(TaskExecutors.taskExecutor, new String[0]);
        // The word is marked studied before the loop, so it is counted in doneCount this time.
        wordItem.studyState = 1;
        wordItem.statusText = "已学";
        int totalCount = 0;
        int readWrong = 0;
        int writeWrong = 0;
        int ex1Wrong = 0;
        int ex2Wrong = 0;
        int doneCount = 0;
        int readSum = 0;
        int writeSum = 0;
        int ex1Sum = 0;
        int useCount = 0;
        int ex2Sum = 0;
        // Every word adds one to totalCount for each non-negative score among its four. A score of
        // 2 or less also counts as wrong. Only the two extra exercises feed useCount.
        for (WordsFragment.WordItem wordItem2: this.wordEntries) {
            if (wordItem2.studyState > 0) {
                doneCount++;
            }
            int score1 = wordItem2.score1;
            if (score1 >= 0) {
                readSum += score1;
                totalCount++;
                if (score1 <= 2) {
                    readWrong++;
                }
            }
            int score2 = wordItem2.score2;
            if (score2 >= 0) {
                writeSum += score2;
                totalCount++;
                if (score2 <= 2) {
                    writeWrong++;
                }
            }
            int value1 = wordItem2.extraValue1;
            if (value1 >= 0) {
                ex1Sum += value1;
                useCount++;
                totalCount++;
                if (value1 <= 2) {
                    ex1Wrong++;
                }
            }
            int value3 = wordItem2.extraValue3;
            if (value3 >= 0) {
                ex2Sum += value3;
                useCount++;
                totalCount++;
                if (value3 <= 2) {
                    ex2Wrong++;
                }
            }
        }
        if (totalCount > 0) {
            // The right rate is rounded to hundredths of a percent, then printed with one decimal.
            // Example: 8 scores with 3 wrong gives 5×10000/8 = 6250, shown as "62.5%". With no
            // scores at all, the old Rightrate and WrongCount stay as they were.
            double d = Math.round((totalCount - readWrong - writeWrong - ex1Wrong - ex2Wrong) * 10000.0d / totalCount);
            hashMap.put("Rightrate", new DecimalFormat("0.0%").format(d / 10000.0d));
            hashMap.put("WrongCount", readWrong + writeWrong + ex1Wrong + ex2Wrong);
        }
        int readAverage;
        int writeAverage;
        // The averages divide by the number of studied words, not by how many scores exist.
        // Example: readSum 9 over 2 words is 4.5, which Math.round makes 5, so ReadScore1 to
        // ReadScore5 are all 1. Flag N is 1 exactly when the rounded average is at least N.
        if (doneCount > 0) {
            double d2 = doneCount;
            readAverage = (int) Math.round(readSum * 1.0d / d2);
            hashMap.put("ReadScore1", readAverage > 0 ? 1 : 0);
            hashMap.put("ReadScore2", readAverage > 1 ? 1 : 0);
            hashMap.put("ReadScore3", readAverage > 2 ? 1 : 0);
            hashMap.put("ReadScore4", readAverage > 3 ? 1 : 0);
            hashMap.put("ReadScore5", readAverage > 4 ? 1 : 0);
            writeAverage = (int) Math.round(writeSum * 1.0d / d2);
            hashMap.put("WriteScore1", writeAverage > 0 ? 1 : 0);
            hashMap.put("WriteScore2", writeAverage > 1 ? 1 : 0);
            hashMap.put("WriteScore3", writeAverage > 2 ? 1 : 0);
            hashMap.put("WriteScore4", writeAverage > 3 ? 1 : 0);
            hashMap.put("WriteScore5", writeAverage > 4 ? 1 : 0);
        } else {
            // With no studied word, all five read and write flags keep their old values, but the
            // averages count as 0 in the total.
            writeAverage = 0;
            readAverage = 0;
        }
        int useAverage;
        if (useCount > 0) {
            // Both extra exercises share one average. For example, sums of 4 and 3 over 3 scores
            // give 2.33, rounded to 2, so UseScore1 and UseScore2 are 1.
            useAverage = (int) Math.round((ex1Sum + ex2Sum) * 1.0d / useCount);
            hashMap.put("UseScore1", useAverage > 0 ? 1 : 0);
            hashMap.put("UseScore2", useAverage > 1 ? 1 : 0);
            hashMap.put("UseScore3", useAverage > 2 ? 1 : 0);
            hashMap.put("UseScore4", useAverage > 3 ? 1 : 0);
            hashMap.put("UseScore5", useAverage > 4 ? 1 : 0);
        } else {
            useAverage = 0;
        }
        // Always averages three parts, including zeros. For example, 5, 4 and 2 give 3.67, rounded
        // to 4, which sets TotalScore1 to TotalScore4 to 1 and TotalScore5 to 0.
        int totalAverage = (int) Math.round((readAverage + writeAverage + useAverage) / 3.0d);
        hashMap.put("TotalScore1", totalAverage > 0 ? 1 : 0);
        hashMap.put("TotalScore2", totalAverage > 1 ? 1 : 0);
        hashMap.put("TotalScore3", totalAverage > 2 ? 1 : 0);
        hashMap.put("TotalScore4", totalAverage > 3 ? 1 : 0);
        hashMap.put("TotalScore5", totalAverage > 4 ? 1 : 0);
        // Shown as studied words over all words in the unit, for example "12/30".
        hashMap.put("Progress", doneCount + "/" + this.wordEntries.size());
        hashMap.put("DoneCount", doneCount);
    }

    /**
     * Only the close event does work: it refreshes the drawer header id and rebuilds the share QR
     * code with its click handler.
     */
    public class DrawerStateListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerClosed(View view) {
            MainActivity.this.userIdView.setText(String.format(Locale.CHINESE, "ID：E%d-B%d", new Object[]{Integer.valueOf(MainApp.settings.selectedLessonId), Integer.valueOf(MainApp.settings.selectedGroupId)}));
            TextView textView = (TextView) MainActivity.this.navView.findViewById(R.id.tvQcode);
            SpannableString spannableString = new SpannableString("扫码下载本App(安卓苹果通用)\r\n推荐给您的好友吧（点击推荐）");
            // Flag 18 is Spanned.SPAN_INCLUSIVE_INCLUSIVE. Offsets 0 to 17 enlarge the first line
            // and its "\r", and 18 to 32 shrink the second line. These offsets must be updated if
            // the text changes, or setSpan can throw.
            spannableString.setSpan(new RelativeSizeSpan(1.1f), 0, 17, 18);
            spannableString.setSpan(new RelativeSizeSpan(0.8f), 18, 32, 18);
            textView.setText(spannableString);
            StringBuilder sb = new StringBuilder();
            sb.append("https://app.vendor.example/v3/Ufiles/wxlink?appid=");
            sb.append(MainActivity.this.getPackageName());
            sb.append("&source=");
            sb.append(MainApp.packageName);
            String sb2 = sb.toString();
            Bitmap decodeResource = BitmapFactory.decodeResource(MainActivity.this.getResources(), R.drawable.hechi_logo);
            // The 420×420 QR bitmap is rebuilt from scratch on every close, with the logo from
            // hechi_logo.
            Bitmap qrCode = MathTools.createQRCodewithLogo(sb2, 420, 420, "UTF-8", "H", "1", MainActivity.this.getResources().getColor(R.color.colorPrimaryDark), MainActivity.this.getResources().getColor(R.color.colorPrimaryBKLT), decodeResource, 0.2f);
            Drawable drawable = new BitmapDrawable(MainActivity.this.getResources(), qrCode);
            // The drawable gets explicit bounds of 72dp square, which setCompoundDrawables needs
            // in order to draw it below the text.
            drawable.setBounds(0, 0, MainActivity.this.getResources().getDimensionPixelSize(R.dimen.App_size_dp72),
                    MainActivity.this.getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
            textView.setCompoundDrawables(null, null, null, drawable);
            // Tapping the text shares a web page card to WeChat. The card's title and description
            // are both the app name plus a suffix, and its thumbnail is the launcher icon scaled
            // to 96×96.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String str = "WECHAT_APP_ID";
                    IWXAPI createWXAPI = WXAPIFactory.createWXAPI(MainActivity.this, str, true);
                    createWXAPI.registerApp(str);
                    WXWebpageObject wXWebpageObject = new WXWebpageObject();
                    wXWebpageObject.webpageUrl = "https://mp.weixin.qq.com/s/ARTICLE_ID";
                    WXMediaMessage wXMediaMessage = new WXMediaMessage(wXWebpageObject);
                    wXMediaMessage.description = wXMediaMessage.title = MainActivity.this.getString(R.string.app_name) + "App下载链接";
                    wXMediaMessage.thumbData = MathTools.bmpToByteArray(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(MainActivity.this.getResources(), R.drawable.ic_launcher_playstore), 96, 96, true), true);
                    StringBuilder sb = new StringBuilder();
                    sb.append("Share");
                    sb.append(MathTools.getNumSmallLetter(8));
                    // The session value "Share" plus MathTools.getNumSmallLetter(8) is stored in
                    // settings before the request is sent.
                    MainApp.settings.userToken = sb.toString();
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = MathTools.buildTransaction("webpage");
                    // Scene 0 is WXSceneSession, so the card goes to a chat rather than a
                    // timeline.
                    req.scene = 0;
                    req.message = wXMediaMessage;
                    createWXAPI.sendReq(req);
                }
            });
        }

        @Override
        public void onDrawerStateChanged(int i) {
        }

        @Override
        public void onDrawerSlide(View view, float f) {
        }

        @Override
        public void onDrawerOpened(View view) {
        }
    }

    /**
     * Only a result of 1 from dialog 9, which confirmExit opens, ends the app. Any other choice or
     * dialog id does nothing.
     */
    public static class ExitDialogListener implements MessageDialog.ResultCallback {
        public ExitDialogListener() {
        }

        @Override
        public void onResult(int i, int i2, String str) {
            if (i2 == 9 && i == 1) {
                MainApp.exitApp();
            }
        }
    }

    /**
     * Every tap plays the click sound, closes the drawer and checks the item before deciding.
     * Returning false leaves the checked state to setCheckedItem above.
     */
    public class NavMenuListener implements NavigationView.OnNavigationItemSelectedListener {
        public NavMenuListener() {
        }

        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            playClickSound();
            MainActivity.this.drawerLayout.closeDrawers();
            MainActivity.this.navView.setCheckedItem(menuItem);
            int itemId = menuItem.getItemId();
            int destination;
            // System and product info open only from the "HOME", "GoBuy" and "SelectBook" pages.
            // Taps from other pages are ignored.
            if (itemId == R.id.menu_sysinfo || itemId == R.id.menu_productinfo) {
                String str = MainActivity.this.pageHolder.TAG;
                int index = -1;
                switch (str.hashCode()) {
                    case 2223327:
                        if (str.equals("HOME")) {
                            index = 0;
                        }
                        break;
                    case 68943966:
                        if (str.equals("GoBuy")) {
                            index = 1;
                        }
                        break;
                    case 336978469:
                        if (str.equals("SelectBook")) {
                            index = 2;
                        }
                        break;
                    default:
                        break;
                }
                if (index != 0 && index != 1 && index != 2) {
                    return false;
                }
                destination = itemId == R.id.menu_sysinfo ? R.id.id_sysInfo : R.id.id_productInfo;
            } else {
                // Book selection opens the current page's selector instead of navigating.
                // Activation goes to the buy page through the page's activity.
                if (itemId == R.id.menu_selectbook) {
                    MainActivity.this.pageHolder.showBookSelector();
                    return false;
                }
                if (itemId == R.id.menu_activateuse) {
                    MainActivity.this.pageHolder.activity.navController.navigate(R.id.id_goBuy, null, null);
                    return false;
                }
                // The market page opens only from the home page.
                if (itemId == R.id.menu_market) {
                    if (!MainActivity.this.pageHolder.TAG.equals("HOME")) {
                        return false;
                    }
                    destination = R.id.id_AppMarket;
                } else {
                    // An id not handled above is ignored.
                    if (itemId != R.id.menu_contactus) {
                        return false;
                    }
                    destination = R.id.id_contactus;
                }
            }
            MainActivity.this.navController.navigate(destination, null, null);
            return false;
        }
    }

    /**
     * The action depends on the title that updateBuyMenuTitle set: exit asks for confirmation,
     * home goes home, and buy opens the purchase dialog. Any other title does nothing.
     */
    public class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {
        public ToolbarMenuListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            playClickSound();
            String charSequence = menuItem.getTitle().toString();
            if (charSequence.equals("退出")) {
                confirmExit();
            } else if (charSequence.equals("首页")) {
                MainActivity.this.pageHolder.goHome();
            } else if (charSequence.equals("购买")) {
                new PurchaseDialog(MainActivity.this).show();
            }
            return false;
        }
    }
}
