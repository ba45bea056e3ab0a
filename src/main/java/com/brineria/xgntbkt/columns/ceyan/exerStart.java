/*
 * Prepares one exercise session for the selected unit and is the start screen for it. On view
 * creation it shows a loading popup and sends request 28 for a new question list. It also sends
 * request 31 for the previous exercise unless the activity already caches that list for the same
 * unit. onResponseData parses both replies, and each media file the new questions need is queued
 * through downloadResource. The three counters and flags decide when onLoadComplete closes the
 * popup and enables the buttons. Start submits the new question IDs and opens the first question's
 * screen, retry replays the previous exercise with its answers cleared, and check opens the
 * results screen.
 */
package com.brineria.xgntbkt.columns.ceyan;

import app.audio.recording.TaskExecutors;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import app.audio.recording.HttpRequestTask;

import app.common.text.AudioConverter;
import app.support.util.helper.misc.AppConfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class exerStart extends TaskExecutors {
    /**
     * New question list built from request 28; it only becomes activity.listeningItems when start
     * is pressed.
     */
    public ArrayList<HashMap<String, Object>> questions;
    public HashMap<String, Object> currentUnit;
    public String imageDir;
    /**
     * Names already in imageDir, plus names added as soon as their download is queued, so each
     * file is fetched at most once per visit.
     */
    public List<String> imageFiles;
    public String audioDir;
    public List<String> audioFiles;
    public Button startButton;
    public Button checkButton;
    public Button retryButton;
    public ProgressBar progressBar;
    /**
     * Number of finished downloads, raised in the download callback and compared with totalCount.
     */
    public int loadedCount;
    /**
     * Number of downloads queued by downloadResource; it is complete once the request 28 handler
     * returns.
     */
    public int totalCount;
    /**
     * Set once request 28 has been handled, even if its reply was null.
     */
    public boolean listReady;
    /**
     * Set once the previous exercise is usable: at once when it was cached, otherwise after
     * request 31 is handled.
     */
    public boolean dataReady;

    /**
     * Picks the exercise screen from the QType of the first item in listeningItems, which must be
     * stored as an Integer, as both parsers do. Types 11 and 13 share one screen, and any value
     * without a case leaves navigation unchanged.
     */
    public static void navigateToExercise(exerStart t) {
        switch ((int) t.activity.listeningItems.get(0).get("QType")) {
            case 1:
                t.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                t.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                t.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                t.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                t.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                t.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                t.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                t.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                t.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
            case 13:
                t.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                t.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                t.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                t.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the loading window together with the view so it is not left showing over another
        // screen.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "ExerStart";
        layoutId = R.layout.fragment_exerstart;
        return inflater.inflate(R.layout.fragment_exerstart, container, false);
    }
    public final void onLoadComplete() {
        // Marks the cached listeningItems as belonging to this unit.
        activity.unitIndex = activity.exerciseBookId;
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        // Start is enabled even if the new list is empty, while retry and check need a previous
        // exercise with at least one item.
        startButton.setEnabled(true);
        if ((activity.listeningItems != null) && activity.listeningItems.size() > 0) {
            retryButton.setEnabled(true);
            checkButton.setEnabled(true);
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // While this popup is not null, the back arrow and unit menu ignore taps and the buttons
        // stay disabled; onLoadComplete clears it.
        popup = new PopupWindow();
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup takes neither focus nor touches, so it only shows progress and doesn't capture
        // input itself.
        popup.setFocusable(false);
        popup.setOutsideTouchable(false);
        popup.setTouchable(false);
        View popwindow = View.inflate(getContext(), R.layout.popwindow_loading, null);
        progressBar = popwindow.findViewById(R.id.pbLoading);
        progressBar.setProgress(0);
        popup.setContentView(popwindow);
        popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        questions = new ArrayList<>();
        // Media folders are kept per selected group id under filesDir, one for images and one for
        // audio.
        imageDir = AudioConverter.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.settings.selectedGroupId, "/img/");
        audioDir = AudioConverter.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.settings.selectedGroupId, "/audio/");
        // Listing what is already on disk lets the request 28 handler skip files downloaded on an
        // earlier visit.
        imageFiles = AppConfig.listFiles(imageDir);
        audioFiles = AppConfig.listFiles(audioDir);
        // The selected unit's map from gameItems; the request 28 handler stores its QuestionCount.
        currentUnit = activity.gameItems.get(activity.exerciseUnitIndex);
        // unitIndex records which unit the cached exercise list belongs to, and onLoadComplete
        // sets it. A different unit discards the cache so its last exercise is fetched again.
        if (activity.unitIndex != activity.exerciseBookId) {
            if (activity.listeningItems != null) {
                activity.listeningItems.clear();
                activity.listeningItems.trimToSize();
                activity.listeningItems = null;
            }
        }
        // A matching cached list skips request 31, so dataReady is true immediately and only
        // request 28 and downloads are awaited.
        if (activity.listeningItems == null) {
            // 从服务器获取上次测验的试题数据，从中获得用户对各个单元的音频的评测分数，以及上次作答成绩
            dataReady = false;
            HashMap<String, String> params = new HashMap<>();
            params.put("unitid", String.valueOf(activity.exerciseBookId));
            new HttpRequestTask("https://app.exerserver.example/v3/exerdata/getlastexer", 31, params, activity).executeOnExecutor(TaskExecutors.taskExecutor);
        } else {
            dataReady = true;
        }
        // 从服务器获取新的练习试题
        listReady = false;
        // Request 28 is sent on every visit, so each session gets a fresh question set even when
        // the previous exercise is cached.
        HashMap<String, String> params = AudioConverter.newParams("marketid", "E");
        params.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
        params.put("unitid", String.valueOf(activity.exerciseBookId));
        params.put("type", "0");
        // For these two group ids the accepted type list leaves out type 9; all other groups
        // include it.
        params.put("typelist", (MainApp.settings.selectedGroupId == 125 || MainApp.settings.selectedGroupId == 187) ? "(1,2,3,4,5,6,7,8,11,13,14,15,16)" : "(1,2,3,4,5,6,7,8,9,11,13,14,15,16)");
        params.put("count", "20");
        params.put("random", "1");
        new HttpRequestTask("https://app.exerserver.example/v3/exerdata/exerlist", 28, params, activity).executeOnExecutor(TaskExecutors.taskExecutor);

        // The view lookups below come after this call and go through rootView rather than the view
        // argument.
        super.onViewCreated(view, savedInstanceState);
        TextView unitName = rootView.findViewById(R.id.tvTitle);
        startButton = rootView.findViewById(R.id.btStart);
        checkButton = rootView.findViewById(R.id.btCheck);
        unitName.setText(activity.lastTitle);
        // 记录测验行为
        SharedPreferences.Editor editor;
        // Writes one line of text under a key built from selectedIndex, so a later exercise on the
        // same index overwrites it.
        editor = activity.getApplicationContext().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE).edit();
        editor.putString(AudioConverter.newBuilder("ItemStudied").append(activity.selectedIndex).toString(), AudioConverter.newBuilder("您做了 ").append(activity.lastTitle).append(" 的练习。").toString());
        editor.apply();
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is ignored while loading so the screen isn't left with requests and
                // downloads still reporting to it.
                if (popup != null) return;
                activity.playClickSound();
                activity.navController.navigate(R.id.id_ceyan, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new UnitMenuListener());
        startButton.setEnabled(false);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // Drops the previous exercise and installs the new questions in its place, so a
                // retry after this replays the new set.
                if (activity.listeningItems != null) {
                    activity.listeningItems.clear();
                    activity.listeningItems.trimToSize();
                    activity.listeningItems = null;
                }
                activity.listeningItems = questions;
                // 将本次试题的 ID 列表提交到 exerinit
                HashMap<String, String> params = new HashMap<>();
                params.put("unitid", String.valueOf(activity.exerciseBookId));
                int size = questions.size();
                params.put("size", String.valueOf(size));
                for (int i = 0; i < size; i++) {
                    int id = (int) questions.get(i).get("ID");
                    params.put(AudioConverter.formatSection("item", i), String.valueOf(id));
                }
                // Request 46 is fired without waiting, and its reply is ignored in onResponseData.
                new HttpRequestTask("https://app.exerserver.example/v3/exerdata/exerinit", 46, params, activity).executeOnExecutor(TaskExecutors.taskExecutor);
                // With an empty question list the IDs are still submitted, but no exercise screen
                // opens.
                if (activity.listeningItems.size() > 0) {
                    // The exercise screens start from the first item and first dialog step, and
                    // startTime marks the start of this attempt.
                    activity.exerciseIndex = 0;
                    activity.dialogIndex = 0;
                    activity.startTime = new Date();
                    navigateToExercise(exerStart.this);
                }
            }
        });
        retryButton = rootView.findViewById(R.id.btTryagain);
        retryButton.setEnabled(false);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listeningItems is only usable once request 31 has been handled.
                if (!dataReady) return;
                activity.playClickSound();
                // When request 31 returned no rows, listeningItems is null, but retry is then
                // never enabled, so this line is not reached.
                int size = activity.listeningItems.size();
                if (size <= 0) return;
                // Only the three stored result fields are removed, so the same questions come back
                // unanswered with their text and media kept.
                for (int i = 0; i < size; i++) {
                    HashMap<String, Object> map = activity.listeningItems.get(i);
                    map.remove("ExerciseScore5");
                    map.remove("ExerciseAnswer");
                    map.remove("ExerciseScore");
                }
                activity.exerciseIndex = 0;
                activity.dialogIndex = 0;
                activity.startTime = new Date();
                navigateToExercise(exerStart.this);
            }
        });
        checkButton.setEnabled(false);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as retry: the results screen reads the previous exercise, which may
                // still be loading.
                if (!dataReady) return;
                activity.playClickSound();
                activity.navController.navigate(R.id.id_exerfinish, null, null);
                // The results screen is opened with dialogIndex set to 1, while both exercise
                // paths reset it to 0.
                activity.dialogIndex = 1;
            }
        });
    }
    @Override
    public void onResponseData(int requestId, String url, JSONArray jsonArray, String responseString, byte[] responseBytes) {
        // The ids match those given to HttpRequestTask in onViewCreated: 31 for the previous
        // exercise, 28 for new questions and 46 for the exerinit submission.
        switch (requestId) {
            case 31: {// 获取用户对练习词句的综合评测分数，以及上次测验的成绩
                if (jsonArray != null) {
                    final int length = jsonArray.length();
                    if (length > 0) {
                        // The last exercise replaces listeningItems only when the server returned
                        // rows. If it returned none, listeningItems stays null and retry and check
                        // remain disabled.
                        activity.listeningItems = new ArrayList<>();
                        int count = 0;
                        for (int i = 0; i < length; i++) {
                            JSONArray row = jsonArray.optJSONArray(i);
                            // Each row is a positional array; columns 4, 7 and 14 are read but
                            // their values are not kept.
                            int vID = row.optInt(0, 0);               //ID
                            int qtype = row.optInt(1, 0);             //QType
                            // Keeps QType values up to 9 plus 11, 13, 14, 15 and 16; rows of any
                            // other type, such as 10 or 12, are dropped.
                            if (qtype > 9 && qtype != 11 && qtype != 13 && qtype != 14 && qtype != 15 && qtype != 16) continue;
                            String qString = row.optString(2, "");    //Question
                            String items = row.optString(3, "");      //Items
                            row.optString(4, "");
                            String answer = row.optString(5, "");     //Answer
                            String media = row.optString(6, "");      //Media
                            row.optString(7, "");
                            String instruction = row.optString(8, ""); //Instruction
                            String unitNote = row.optString(9, "");    //UnitNote
                            String qNote = row.optString(10, "");      //QNote
                            int scr5 = row.optInt(11, -1);            //ExerciseScore5
                            int ss = row.optInt(12, 0);               //ExerciseScore10
                            String scr10;
                            // Turns the stored score into a one-decimal string: 85 becomes "8.5",
                            // 0 to 9 give "0", and a negative value gives "-1".
                            if (ss < 0) scr10 = "-1";
                            else if (ss <= 9) scr10 = "0";
                            else scr10 = String.format(Locale.CHINESE, "%.1f", (float) ss / 10.0);
                            String sAnswer = row.optString(13, "-1"); //ExerciseAnswer
                            row.optInt(14, 0);
                            // count only grows for kept rows, so titles are numbered without gaps:
                            // if the second row is dropped, the third row gets number 2.
                            count++;
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("QType", qtype);
                            map.put("Question", qString);
                            map.put("Items", items);
                            map.put("Answer", answer);
                            map.put("Media", media);
                            map.put("Title", "第" + count + "题");
                            map.put("ID", vID);
                            map.put("Instruction", instruction);
                            map.put("Note", unitNote);
                            map.put("Prompt", qNote);
                            map.put("ExerciseScore5", scr5);
                            map.put("ExerciseAnswer", sAnswer);
                            map.put("ExerciseScore", scr10);
                            activity.listeningItems.add(map);
                        }
                    }
                }
                // Set even for a null or empty reply, so a failed request 31 does not keep the
                // loading popup open forever.
                dataReady = true;
                if (loadedCount < totalCount || !listReady) return;
                onLoadComplete();
            }
            break;
            case 28: {// 获取新的练习试题列表
                // The counters restart here, and downloadResource raises totalCount for each file
                // queued by the loop below.
                totalCount = 0;
                loadedCount = 0;
                progressBar.setProgress(0);
                int count = 0;
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONArray item = jsonArray.optJSONArray(i);
                        int vID = item.optInt(0, 0); // ID
                        int qtype = item.optInt(1, 0); // QType
                        // Same type filter as request 31, so both lists contain only types that
                        // navigateToExercise can open.
                        if ((qtype > 9 && qtype != 11 && qtype != 13 && qtype != 14 && qtype != 15 && qtype != 16)) continue;
                        String qString = item.optString(2, ""); // Question
                        String items = item.optString(3, ""); // Items
                        String itemUrls = item.optString(4, ""); // 各选项图片的下载地址
                        String answer = item.optString(5, ""); // Answer
                        String media = item.optString(6, ""); // Media
                        String mediaUrl = item.optString(7, ""); // Media 的下载地址
                        String instruction = item.optString(8, ""); // Instruction
                        String unitNote = item.optString(9, ""); // UnitNote
                        String qNote = item.optString(10, ""); // QNote
                        count++;
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("QType", qtype);
                        map.put("Question", qString);
                        map.put("Items", items);
                        map.put("Answer", answer);
                        map.put("Media", media);
                        map.put("Title", "第" + count + "题");
                        map.put("ID", vID);
                        map.put("Instruction", instruction);
                        map.put("Note", unitNote);
                        map.put("Prompt", qNote);
                        questions.add(map);
                        // 下载题目所需的图片和音频
                        switch (qtype) {
                            case 1:
                            case 15:
                                // A download starts only when the URL is longer than 2 characters,
                                // the name is not yet known, and the resolved path stays inside
                                // the folder. The name is recorded at once so a later question
                                // using it doesn't queue it again.
                                if (mediaUrl.length() > 2 && !imageFiles.contains(media) && isInsideDir(imageDir, media)) {
                                    downloadResource(mediaUrl, imageDir + media);
                                    imageFiles.add(media);
                                }
                                break;
                            case 2:
                                if (items != null && items.trim().length() > 0 && itemUrls != null && itemUrls.trim().length() > 0) {
                                    // Items and item URLs are parallel CRLF-separated lists, so
                                    // the j-th URL is saved under the j-th item text as its file
                                    // name.
                                    String[] words = items.split("\r\n"); // 下载图片
                                    String[] urls = itemUrls.split("\r\n");
                                    for (int j = 0; j < urls.length; j++) {
                                        if (urls[j].length() > 2 && !imageFiles.contains(words[j]) && isInsideDir(imageDir, words[j])) {
                                            downloadResource(urls[j], imageDir + words[j]);
                                            imageFiles.add(words[j]);
                                        }
                                    }
                                }
                                // Type 2 needs both option images and an audio clip, so it fills
                                // both folders.
                                if (mediaUrl.length() > 2 && !audioFiles.contains(media) && isInsideDir(audioDir, media)) {
                                    downloadResource(mediaUrl, audioDir + media);
                                    audioFiles.add(media);
                                }
                                break;
                            case 3:
                            case 4:
                            case 7:
                            case 8:
                            case 11:
                                // These types need only their audio clip.
                                if (mediaUrl.length() > 2 && !audioFiles.contains(media) && isInsideDir(audioDir, media)) {
                                    downloadResource(mediaUrl, audioDir + media);
                                    audioFiles.add(media);
                                }
                                break;
                            case 6:
                                if (items != null && items.trim().length() > 0 && itemUrls != null && itemUrls.trim().length() > 0) {
                                    String[] words = items.split("\r\n"); // 下载图片
                                    String[] urls = itemUrls.split("\r\n");
                                    for (int j = 0; j < urls.length; j++) {
                                        if (urls[j].length() > 2 && !imageFiles.contains(words[j]) && isInsideDir(imageDir, words[j])) {
                                            downloadResource(urls[j], imageDir + words[j]);
                                            imageFiles.add(words[j]);
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Set only after all downloads were queued, so a download that finishes early
                // cannot call onLoadComplete before totalCount is final.
                listReady = true;
                // When nothing was queued, totalCount is 0, and loading ends here if dataReady is
                // already true.
                progressBar.setMax(totalCount);
                ((TextView)rootView.findViewById(R.id.tvExerCount)).setText(String.format(Locale.CHINESE, "    本次测验共%d题。", count));
                // Stores the kept question count in the unit's map in gameItems, which the
                // activity keeps across screens.
                currentUnit.put("QuestionCount", count);
                if (loadedCount < totalCount || !dataReady) return;
                onLoadComplete();
            }
            break;
            case 46: // exerinit 的响应不做处理
                break;
        }
    }

    /**
     * Resolves both paths canonically, so ".." and links are followed: with dir "/x/img/" and name
     * "../a.png" the target is "/x/a.png", which is outside, so it returns false. The separator is
     * added to the base so "/x/img2/..." does not match "/x/img". An IOException also gives false,
     * and the file is not downloaded.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir + name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public final void downloadResource(String svrUrl, String filePath) {
        // Counted before the task starts, so totalCount already includes this file when the
        // question list handler checks it.
        totalCount++;
        new FileDownloadTask(new FileDownloadTask.OnPostExecuteListener() {
            @Override
            public void onPostResult(String url) {
                int n = ++loadedCount;
                progressBar.setProgress(n);
                // Loading finishes only when three things are true: every started download is
                // done, the question list is parsed, and the last-exercise data is handled.
                // Whichever of these finishes last calls onLoadComplete, so it may run more than
                // once. The popup null check keeps a repeat harmless.
                if (loadedCount >= totalCount && listReady && dataReady)
                    onLoadComplete();
            }
            @Override
            public void onPostProgress(Integer... values) {
            }
        }).executeOnExecutor(TaskExecutors.taskExecutor, svrUrl, filePath);
    }

    /**
     * Lists every unit of gameItems so the user can switch to another unit's exercise from this
     * screen.
     */
    public class UnitMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Ignored while loading, like the back arrow, and when there is no unit list.
            if (popup != null) return;
            if (activity.gameItems == null) return;
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();
            final int count = activity.gameItems.size();
            for (int i = 0; i < count; i++) {
                HashMap<String, Object> unit = activity.gameItems.get(i);
                String unitName = (String) unit.get("UnitName");
                String unitTitle = (String) unit.get("UnitTitle");
                // Shows UnitName alone when it equals UnitTitle, otherwise joins the two with a
                // space.
                if (unitName == null || !unitName.equals(unitTitle)) unitName = AudioConverter.joinAll(unitName, " ", unitTitle);
                // Item ids are index plus one so that id 0 is never used; findMenuIndex is given
                // that same offset of 1.
                MenuItem item = menu.add(0, i + 1, i, unitName);
                // Units whose UserType is 0 or less are shown but cannot be chosen.
                if ((int) unit.get("UserType") <= 0) item.setEnabled(false);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (popup != null) return false;
                    int index = AudioConverter.findMenuIndex(activity, item, 1);
                    HashMap<String, Object> unit = activity.gameItems.get(index);
                    String unitName = (String) unit.get("UnitName");
                    String unitTitle = (String) unit.get("UnitTitle");
                    if (unitName == null || !unitName.equals(unitTitle)) unitName = AudioConverter.joinAll(unitName, " ", unitTitle);
                    // Changing exerciseBookId without touching unitIndex makes the rebuilt
                    // fragment discard the cached exercise of the previous unit.
                    activity.exerciseUnitIndex = index;
                    activity.exerciseBookId = (int) unit.get("UnitID");
                    activity.lastTitle = unitName;
                    // Navigating to this same destination rebuilds the fragment, so onViewCreated
                    // runs again for the chosen unit.
                    activity.navController.navigate(R.id.id_exerstart, null, null);
                    return true;
                }
            });
            popupMenu.show();
        }
    }
}
