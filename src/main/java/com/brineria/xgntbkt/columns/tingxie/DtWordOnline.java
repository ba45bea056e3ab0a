/*
 * Runs an online spelling dictation screen for the current unit, using the unit's cached word list
 * or fetching it with request code 33 when none is cached. For a fetched list, onResponseData also
 * queues downloads of missing audio files into the book's mp3 folder. buildWordList filters the
 * words by type and shows them in a list. Interval, repeat, order, loop and speed settings are
 * read from shared preferences into fields, shown on seek bars and switches, and handed to
 * listener objects that receive this fragment. playWord highlights a row, can build a shuffled
 * letter keyboard for the word, plays its audio at the chosen speed and starts a countdown timer;
 * pausePlayback clears the timer, handler and highlight. onDestroyView releases the popup, timer,
 * handler callbacks and media player, after which playWord and pausePlayback return early because
 * the player is null.
 */
package com.brineria.xgntbkt.columns.tingxie;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.columns.ErrorListener;
import com.brineria.xgntbkt.columns.exercise.DownloadCallback;
import com.brineria.xgntbkt.columns.wordunit.CountdownTask;
import com.brineria.xgntbkt.columns.pattern.UnitInfo;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import com.brineria.xgntbkt.utilitis.BaseFragment;
import app.support.util.helper.misc.AppConfig;

import adapters.ItemAdapter;
import helpers.AppUtils;
import playback.CompletionListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

public class DtWordOnline extends BaseFragment {
    /**
     * Read once at construction from the app-wide current unit; its m_dtwordlist is shared, so a
     * list loaded here is reused the next time this screen opens with the same unit object.
     */
    public final UnitInfo m_unitinfo = MainApp.settings.currentUnit;

    /**
     * The word being played or last played; playWord swaps it and clears the previous item's
     * highlight, and buildWordList clears it before renumbering.
     */
    public TextbookSentences.WordItem currentItem;
    public MediaPlayer mediaPlayer;
    public TextView intervalLabel, repeatLabel, speedLabel, wordText;
    public SeekBar intervalBar, repeatBar, speedBar;
    public ListView wordList;
    public ItemAdapter wordAdapter;
    public Button actionButton;
    public Switch loopSwitch, orderSwitch;
    public LinearLayout lettersLayout;
    /**
     * Pending messages on this handler are cleared in playWord, pausePlayback and onDestroyView;
     * the timer is the countdown for the current clip and is cancelled before a new one starts.
     */
    public Handler handler;
    public CountdownTask timer;
    /**
     * speed is in tenths of normal rate (10 means 1.0x); loadCount is the number of downloads
     * started by the last word-list response, and position is the progress value shown against it
     * on loadingBar, not the list index that playWord takes as a parameter.
     */
    public int interval, repeatCount, speed, playMode, loadCount, position;
    public boolean randomOrder, loop;
    public String basePath, hint;
    /**
     * File names already in the mp3 folder plus those queued for download; onResponseData checks
     * and extends it so each name is queued at most once while this screen exists.
     */
    public ArrayList usedLetters;
    public ProgressBar loadingBar;
    public boolean initialized = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "Dictation";
        return inflater.inflate(R.layout.fragment_dtwordonline, container, false);
    }

    @Override
    public final void onViewCreated(View _view, Bundle savedInstanceState) {
        // With no unit nothing below runs, including the base-class setup, so no listeners or
        // media player are created.
        if (m_unitinfo == null) return;

        super.onViewCreated(_view, savedInstanceState);

        setTitles("听写助手", "单词在线听写");
        // The study note is stored under a key suffixed with the activity's selected index, so
        // each index keeps its own latest entry.
        SharedPreferences.Editor editor = AppUtils.editPrefs(activity, "WSXGNYYQSBTBKTFiles", Context.MODE_PRIVATE);
        editor.putString("ItemStudied" + activity.selectedIndex, "您听写了 " + m_unitinfo.unitname + "的单词。");
        editor.apply();

        // basePath is joined directly with audio file names in onResponseData and playWord, so the
        // trailing "/mp3/" separator matters.
        basePath = AppUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.settings.selectedGroupId, "/mp3/");
        usedLetters = AppConfig.listFiles(basePath);

        TextView textView_title           = rootView.findViewById(R.id.tvTitle);
        intervalLabel                     = rootView.findViewById(R.id.tvInterval);
        intervalBar                       = rootView.findViewById(R.id.sbInterval);
        repeatLabel                       = rootView.findViewById(R.id.tvRepeat);
        repeatBar                         = rootView.findViewById(R.id.sbRepeat);
        orderSwitch                       = rootView.findViewById(R.id.swOrder);
        loopSwitch                        = rootView.findViewById(R.id.swLoop);
        speedBar                          = rootView.findViewById(R.id.sbSpeed);
        speedLabel                        = rootView.findViewById(R.id.tvSpeed);
        wordList                          = rootView.findViewById(R.id.lvWordlist);
        actionButton                      = rootView.findViewById(R.id.btAction);
        Button btSpy                      = rootView.findViewById(R.id.btSpy);
        wordText                          = rootView.findViewById(R.id.tvWorden);
        lettersLayout                     = rootView.findViewById(R.id.llLetters);
        Button btClear                    = rootView.findViewById(R.id.btClear);
        Button btDelete                   = rootView.findViewById(R.id.btDel);
        Button btOk                       = rootView.findViewById(R.id.btOK);

        btClear.setText("清空");
        btOk.setText("确定");
        btDelete.setText("删除");

        // Defaults when nothing is saved: 6 second interval, 3 repeats, list order, no loop, speed
        // 10 (normal).
        SharedPreferences getPrefs = activity.getApplicationContext().getSharedPreferences("WSXGNYYQSBTBKTFiles", Context.MODE_PRIVATE);
        interval = getPrefs.getInt("DTWordOnlineInterval", 6);
        repeatCount = getPrefs.getInt("DTWordOnlineRepeat", 3);
        randomOrder = getPrefs.getBoolean("DTWordOnlineDisturb", false);
        loop = getPrefs.getBoolean("DTWordOnlineLoop", false);
        speed = getPrefs.getInt("DTWordOnlineSpeed", 10);

        // The interval bar maps progress directly to seconds, 0 to 8.
        intervalBar.setMax(8);
        intervalBar.setProgress(interval);
        intervalLabel.setText(String.format(Locale.getDefault(), "读音间隔：%d秒", interval));

        // The repeat bar is offset by one: progress 0 to 4 means 1 to 5 repetitions, so a saved
        // count of 3 shows at progress 2.
        repeatBar.setMax(4);
        repeatBar.setProgress(repeatCount - 1);
        repeatLabel.setText(String.format(Locale.getDefault(), "重复次数：%d次", repeatCount));

        orderSwitch.setChecked(randomOrder);
        loopSwitch.setChecked(loop);

        // Speed progress is offset by 3, so speed 3 (0.3x) sits at progress 0 and the default 10
        // at progress 7.
        speedBar.setProgress(speed - 3);
        String sText = String.format(Locale.CHINESE, "语速：%.1f", (speed / 10.0));
        // Label bands: below 6 very slow, 6-7 slower, 8-9 slightly slow, exactly 10 normal, 11-12
        // slightly fast, 13-15 faster, 16 and up very fast; speed 12 gives 语速：1.2 稍快.
        if (speed < 6) sText += " 很慢";
        else if (speed < 8) sText += " 较慢";
        else if (speed < 10) sText += " 稍慢";
        else if (speed == 10) sText += " 正常";
        else if (speed < 13) sText += " 稍快";
        else if (speed < 16) sText += " 较快";
        else sText += " 很快";
        speedLabel.setText(sText);

        // A non-empty cached list is shown at once; otherwise the list is requested here and built
        // in onResponseData.
        if (m_unitinfo.m_dtwordlist != null && m_unitinfo.m_dtwordlist.size() > 0) {
            buildWordList();
        } else {
            // The request code 33 is what onResponseData switches on; the parameter is the current
            // unit's id.
            String url = String.valueOf(33);
            String param = String.valueOf(MainApp.settings.currentUnit._id);

            // 获取并显示进度条窗口
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);

            // The popup holds loadingBar, which onResponseData resets and sizes; it is dismissed
            // there only when no downloads were started.
            View PopupView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
            loadingBar = PopupView.findViewById(R.id.pbLoading);
            loadingBar.setProgress(0);
            popup.setContentView(PopupView);
            Window window = requireActivity().getWindow();
            popup.showAtLocation(window.getDecorView(), Gravity.CENTER, 0, 0);
            ApiRequest request = new ApiRequest(activity);
            // 加载并显示在线词表
            request.request(url, param);
        }

        // playMode 0 selects the word audio in playWord, where even modes use audioFile and odd
        // modes prefer altAudioFile.
        playMode = 0;
        Locale.getDefault();
        textView_title.setText("听写 " + m_unitinfo.unitname);
        actionButton.setText("开始");

        speedBar.setProgress(speed - 3);
        sText = String.format(Locale.CHINESE, "语速：%.1f", (speed / 10.0));
        if (speed < 6) sText += " 很慢";
        else if (speed < 8) sText += " 较慢";
        else if (speed < 10) sText += " 稍慢";
        else if (speed == 10) sText += " 正常";
        else if (speed < 13) sText += " 稍快";
        else if (speed < 16) sText += " 较快";
        else sText += " 很快";
        speedLabel.setText(sText);

        // 构造监听器
        mediaPlayer = new MediaPlayer();
        // The player is created once per view and released in onDestroyView; completion and error
        // events go to listener objects that receive this fragment.
        mediaPlayer.setOnCompletionListener(new CompletionListener(18, this));
        mediaPlayer.setOnErrorListener(new ErrorListener(7, this));

        // Seek bars and switches share listener classes, told apart by the integer passed with
        // each.
        actionButton.setOnClickListener(new ActionClickListener(this));
        intervalBar.setOnSeekBarChangeListener(new SeekListener(this, 0));
        repeatBar.setOnSeekBarChangeListener(new SeekListener(this, 1));
        loopSwitch.setOnCheckedChangeListener(new SwitchListener(this, 0));
        orderSwitch.setOnCheckedChangeListener(new SwitchListener(this, 1));
        speedBar.setOnSeekBarChangeListener(new SeekListener(this, 2));
        btSpy.setOnClickListener(new SpyClickListener(this, btSpy));

        // 构造听写字母按钮控件
        TouchListener lpListener = new TouchListener(this, 0);

        // One touch listener instance serves the clear, delete and OK buttons; playWord builds a
        // separate mode 1 instance for the letter tiles.
        btClear.setOnTouchListener(lpListener);
        btDelete.setOnTouchListener(lpListener);
        btOk.setOnTouchListener(lpListener);
    }

    // 根据排序状态重新填写单词列表
    public final void buildWordList() {
        // Works from the full unit list each time, so calling it again re-filters and, when
        // randomOrder is set, reshuffles.
        if (m_unitinfo.m_dtwordlist.size() > 0) {
            ArrayList<TextbookSentences.WordItem> itemlist = new ArrayList<>();

            for (TextbookSentences.WordItem wd : m_unitinfo.m_dtwordlist) {
                // Only word types 0, 1, 3 and 5 can pass, each gated by its own bit of m_wordtype
                // (1, 2, 4, 8); m_wordtype 5 keeps types 0 and 3 and drops 1 and 5, and any other
                // type is never listed.
                if ((wd.wordType == 0 && (m_unitinfo.m_wordtype & 1) > 0)
                    || (wd.wordType == 1 && (m_unitinfo.m_wordtype & 2) > 0)
                    || (wd.wordType == 3 && (m_unitinfo.m_wordtype & 4) > 0)
                    || (wd.wordType == 5 && (m_unitinfo.m_wordtype & 8) > 0))
                    itemlist.add(wd);
            }

            if ((itemlist != null) && (itemlist.size() > 0) ) {
                // The old highlight is cleared because the adapter is replaced and positions are
                // renumbered below.
                if (currentItem != null) {
                    currentItem.highlighted = false;
                    currentItem = null;
                }
                // 有需要，将当前会话顺序随机化
                if (randomOrder) Collections.shuffle(itemlist);
                // 重置顺序
                for (int i = 0; i < itemlist.size(); i++) {
                    // position becomes the item's index in this adapter, which playWord and
                    // getItemView use to find its row; in random order the shuffled index is
                    // stored.
                    itemlist.get(i).position = i;
                    itemlist.get(i).highlighted = false;
                }
                // 使用Adapter加载单词列表
                wordAdapter = new ItemAdapter(DtWordOnline.this, getActivity(), itemlist);
                wordList.setAdapter(wordAdapter);
                // Each rebuild replaces the adapter and the item click handler.
                wordList.setOnItemClickListener(new ItemClickHandler(0, DtWordOnline.this));
            } else
                Toast.makeText(getActivity(), "没有符合的单词。", Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(getActivity(), "单元没有单词信息。", Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onResponseData(int requestCode, String response, JSONArray array, String error, byte[] raw) {
        JSONArray data;

        switch (requestCode) {
            case 33:
                // Counters restart for this response; position is the progress value shown against
                // loadCount.
                loadCount = 0;
                position = 0;
                loadingBar.setProgress(position);
                if (array != null) {
                    // The cached list is replaced rather than appended to, so a repeated response
                    // does not duplicate words.
                    m_unitinfo.m_dtwordlist = new ArrayList<>();

                    for (int i = 0; i < array.length(); i++) {
                        // Each row is a JSON array read by index: 1 fills both word and phonetic,
                        // 2 the translation, 3 the audio file name, 4 audioUrl, 5 altAudioFile, 6
                        // altAudioUrl and 7 the word type, 0 when missing.
                        data = array.optJSONArray(i);
                        String word = data.optString(1, "");
                        String phonetic = data.optString(1, "");
                        String meaning = data.optString(2, "");
                        String audio = data.optString(3, "");
                        String sentence = data.optString(4, "");
                        String sentenceAudio = data.optString(5, "");
                        String sentenceMeaning = data.optString(6, "");
                        int wordType = data.optInt(7, 0);

                        TextbookSentences.WordItem item = new TextbookSentences.WordItem();
                        item.word = word;
                        item.phonetic = phonetic;
                        item.translation = meaning;
                        item.audioFile = audio;
                        item.audioUrl = sentence;
                        item.altAudioFile = sentenceAudio;
                        item.altAudioUrl = sentenceMeaning;
                        item.wordType = wordType;
                        m_unitinfo.m_dtwordlist.add(item);

                        // 有音频需要下载，且本地尚无该文件，启动下载任务
                        if (item.audioUrl.length() > 2 && !usedLetters.contains(item.audioFile) && isInBaseFolder(basePath, item.audioFile)) {
                            // A download is queued only when the URL is longer than 2 characters,
                            // the name is not in usedLetters and it resolves inside basePath; the
                            // name is then recorded so a later word sharing it is skipped.
                            String _cachePath = basePath + item.audioFile;

                            // 下载地址与本地保存路径
                            String[] paths = { item.audioUrl, _cachePath };
                            // loadCount grows once per queued download and becomes the progress
                            // bar maximum after the loop.
                            loadCount++;
                            // Each download runs on the shared taskExecutor with a callback tied
                            // to this fragment.
                            new FileDownloadTask(new DownloadCallback(18, this)).executeOnExecutor(taskExecutor, paths);

                            usedLetters.add(item.audioFile);
                        }

                        // 有例句音频需要下载，且本地尚无该文件，启动下载任务
                        if (item.altAudioUrl.length() > 2 && !usedLetters.contains(item.altAudioFile) && isInBaseFolder(basePath, item.altAudioFile)) {
                            // Same rules for the alternate audio, which adds to the same loadCount
                            // and shares usedLetters, so a name already queued for main audio is
                            // not queued again.
                            String _cachePath = basePath + item.altAudioFile;

                            // 下载地址与本地保存路径
                            String[] paths = { item.altAudioUrl, _cachePath };
                            loadCount++;

                            new FileDownloadTask(new DownloadCallback(18, this)).executeOnExecutor(taskExecutor, paths);

                            usedLetters.add(item.altAudioFile);
                        }
                    }

                    // The list is rebuilt as soon as parsing ends, without waiting for any
                    // download.
                    buildWordList();
                }
                loadingBar.setMax(loadCount);
                // With no downloads, including a null array, position 0 already meets loadCount 0
                // and the popup closes here; otherwise this method leaves it open.
                if (position >= loadCount && popup != null) {
                    popup.dismiss();
                    popup = null;
                }
                break;
        }
    }

    // 判断文件名解析后是否仍位于基础目录之内
    private static boolean isInBaseFolder(String base, String name) {
        try {
            // Both paths are canonicalized so ".." segments and symbolic links are resolved first;
            // base /d/mp3/ with name ../x.mp3 gives /d/x.mp3, which fails the prefix test.
            String baseDir = new File(base).getCanonicalPath();
            String target = new File(base, name).getCanonicalPath();
            // The separator is appended so a sibling such as /d/mp3old does not match /d/mp3, and
            // an empty name that resolves to the base itself is rejected.
            return target.startsWith(baseDir + File.separator);
        } catch (IOException e) {
            // A name that cannot be resolved counts as outside, so no download is queued for it.
            return false;
        }
    }

    // 在onDestroyView中释放资源
    @Override
    public final void onDestroyView() {
        // Tears down the popup, timer, pending handler messages and player in that order; the null
        // player makes later playWord and pausePlayback calls return early.
        super.onDestroyView();
        // 释放所有资源
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (mediaPlayer != null) {
            // stop is called only while playing; release frees the player either way.
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Plays the item at an adapter index. isinterval true also rebuilds the blank hint and letter
     * tiles for the word; false only plays and highlights, leaving the tiles and hint as they are.
     */
    public static void playWord(DtWordOnline fragment, int position, boolean isinterval) {
        // 先检查有效性
        if (position < 0 || fragment.wordAdapter == null || fragment.wordAdapter.items == null
                || position > fragment.wordAdapter.items.size() - 1) return;

        TextbookSentences.WordItem item = (TextbookSentences.WordItem) fragment.wordAdapter.items.get(position);
        if (item == null || fragment.mediaPlayer == null) return;

        // The old timer and handler messages are dropped first so nothing scheduled for the
        // previous word acts after the switch.
        if (fragment.timer != null) {
            fragment.timer.cancel();
            fragment.timer = null;
        }

        // 清理Handler
        if (fragment.handler != null) {
            fragment.handler.removeCallbacksAndMessages(null);
        }

        if (fragment.currentItem != null) {
            // The previous row is restored only if it is on screen, since off-screen rows have no
            // child view; its flag is cleared either way.
            View itemView = fragment.getItemView(fragment.wordList, fragment.currentItem.position);
            if (itemView != null) {
                itemView.setBackgroundResource(R.drawable.shape_textview);
                itemView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
            }
            fragment.currentItem.highlighted = false;
        }
        fragment.currentItem = item;
        if (isinterval) {
            fragment.lettersLayout.removeAllViews();
            fragment.hint = "";
            // Each character adds "_ " to the hint and distinct characters form the letter set;
            // "apple" gives "_ _ _ _ _ " and a, p, l, e.
            int size = fragment.currentItem.word.length();
            if (size > 0) {
                StringBuilder strHint = new StringBuilder();
                ArrayList arraySelected = new ArrayList();
                for (int i = 0; i < size; i++) {
                    strHint.append("_ ");
                    String word = fragment.currentItem.word.substring(i, i + 1);
                    if (!arraySelected.contains(word))
                        arraySelected.add(word);
                }
                fragment.hint = strHint.toString();
                // With addLetter 3 and 4 distinct letters iTotal is 7, below 23, so 3 random
                // lowercase letters not already present are added.
                int extraLetters = MainApp.settings.addLetter;
                int iTotal = arraySelected.size() + extraLetters;
                // When the target comes too close to the whole alphabet, every missing letter a to
                // z is added instead, so the while loop never hunts for letters that are not left.
                if (iTotal < 26 - extraLetters) {
                    // 随机补充干扰字母
                    while (arraySelected.size() < iTotal) {
                        // Math.random()*26 gives 0 to 25, added to 97 this yields a to z.
                        String newLetter = String.valueOf((char) ((int) (97.0 + Math.random() * 26.0)));
                        if (!arraySelected.contains(newLetter))
                            arraySelected.add(newLetter);
                    }
                } else {
                    for (char i = 97; i < 97 + 26; i++)
                        if (!arraySelected.contains(String.valueOf(i)))
                            arraySelected.add(String.valueOf(i));
                }
                // Shuffled so the word's own letters are not shown first in order.
                Collections.shuffle(arraySelected);

                // Each tile takes 44dp plus a 1dp margin on both sides; irow is how many fit
                // across the screen less 12dp on each side.
                int iwidth = fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp44) + 2 * fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                int irow = (MainApp.screenWidth - 2 * fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp12)) / iwidth;
                // Rows are balanced rather than filled: 10 tiles at 7 per row need 2 lines and
                // icol becomes 5, giving 5 + 5 instead of 7 + 3.
                int iLineCount = (int) Math.ceil(arraySelected.size() / (double) irow);
                int icol = (int) Math.ceil(arraySelected.size() / (double) iLineCount);
                LinearLayout linearLayout = null;

                TouchListener tl = new TouchListener(fragment, 1);

                for (int m = 0; m < arraySelected.size(); m++) {
                    // A new row starts every icol tiles; tile 0 always starts one, so linearLayout
                    // is set before the first addView.
                    if (m % icol == 0) {
                        linearLayout = new LinearLayout(fragment.activity);
                        LinearLayout.LayoutParams layoutparams = AppUtils.rowParams(linearLayout, 0, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutparams.gravity = Gravity.CENTER;
                        linearLayout.setLayoutParams(layoutparams);
                        fragment.lettersLayout.addView(linearLayout);
                    }

                    TextView textview = new TextView(fragment.activity);
                    textview.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp44), fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                    layoutParams.gravity = Gravity.CENTER;
                    layoutParams.setMargins(fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1), fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1), fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    textview.setLayoutParams(layoutParams);
                    textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    textview.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    textview.setText((String) arraySelected.get(m));
                    textview.setTextColor(fragment.getResources().getColor(R.color.colorLightBlack));
                    textview.setBackgroundResource(R.drawable.gradual_blue);
                    textview.setOnTouchListener(tl);
                    linearLayout.addView(textview);
                }
            }

            // The hint is set only when tiles were rebuilt; an empty word leaves it blank and adds
            // no tiles.
            fragment.wordText.setText(fragment.hint);
        }

        // The new row is highlighted if visible and its flag set, which stays until the next
        // playWord or pausePlayback.
        View itemView = fragment.getItemView(fragment.wordList, fragment.currentItem.position);
        if (itemView != null) {
            itemView.setBackgroundResource(R.drawable.shape_textview_p);
            itemView.findViewById(R.id.ivclickplay).setVisibility(View.VISIBLE);
        }

        // 标记为播放状态
        fragment.currentItem.highlighted = true;

        String path;
        // Even playMode plays the word audio; odd playMode plays the alternate audio, falling back
        // to the word audio when no alternate name exists.
        if (fragment.playMode % 2 == 0) {
            path = fragment.basePath + item.audioFile;
        } else {
            if (TextUtils.isEmpty(item.altAudioFile))
                path = fragment.basePath + item.audioFile;
            else {
                path = fragment.basePath + item.altAudioFile;
            }
        }
        // 文件存在才播放
        if (AppUtils.fileExists(path)) {
            // reset returns the player to idle so a new data source can be set whatever its
            // previous state.
            fragment.mediaPlayer.reset();
            try {
                fragment.mediaPlayer.setDataSource(path);
                fragment.mediaPlayer.prepare(); // 准备播放
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Speed is applied only on API 23 and up, where playback parameters exist, and
                    // only when it differs from the current rate by more than 0.01; speed 12 sets
                    // 1.2x.
                    if (Math.abs(fragment.mediaPlayer.getPlaybackParams().getSpeed() - fragment.speed / 10.0f) > 0.01f) {
                        fragment.mediaPlayer.setPlaybackParams(fragment.mediaPlayer.getPlaybackParams().setSpeed(fragment.speed / 10.0f));
                    }
                }
                fragment.mediaPlayer.start(); // 开始播放
            } catch (IOException e) {
                // A load failure resets the player and pauses the session, and no timer is
                // started.
                e.printStackTrace();
                fragment.mediaPlayer.reset();
                pausePlayback(fragment);
                return;
            }
        }

        // 构造计时器
        fragment.timer = new CountdownTask(fragment, fragment.mediaPlayer.getDuration() * 10 / fragment.speed, 15);
        fragment.timer.start();

        // 当前位置不在可见的项目中，进行定位显示
        if (fragment.currentItem.position < fragment.wordList.getFirstVisiblePosition() || fragment.currentItem.position > fragment.wordList.getLastVisiblePosition()) {
            // Rows outside the visible range are scrolled to so the playing word shows.
            fragment.wordList.requestFocusFromTouch();
            fragment.wordList.setSelection(fragment.currentItem.position);
        }

        // 更新图标和文本
        fragment.actionButton.setText("暂停");
    }

    /**
     * Pauses rather than stops, so the prepared clip stays loaded; returns early if the activity
     * is finishing, the fragment is marked stopped, or the player was released.
     */
    public static void pausePlayback(DtWordOnline fragment) {
        // 先检查状态
        if (fragment.activity.isFinishing() || fragment.m_isStop || fragment.mediaPlayer == null) return;

        // 取消计时器
        if (fragment.timer != null) {
            fragment.timer.cancel();
            fragment.timer = null;
        }

        // 清理Handler
        if (fragment.handler != null) {
            fragment.handler.removeCallbacksAndMessages(null);
        }

        // 更新播放状态
        if (fragment.currentItem != null) {
            // Clears the highlight flag and hides the play icon on the row if it is visible.
            fragment.currentItem.highlighted = false;
            View itemView = fragment.getItemView(fragment.wordList, fragment.currentItem.position);
            if (itemView != null)
                itemView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
        }

        // 暂停播放
        if (fragment.mediaPlayer.isPlaying()) {
            fragment.mediaPlayer.pause();
        }

        // 更新UI状态
        fragment.actionButton.setText("开始");
    }

    /**
     * ListView keeps child views only for rows on screen, so the child index is position minus the
     * first visible position; first visible 12 and position 15 gives child 3, and off-screen
     * positions return null.
     */
    public final View getItemView(ListView listView, int position) {
        if (listView == null) return null;
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();

        if (position < firstVisible || position > lastVisible) {
            return null;
        }

        return listView.getChildAt(position - firstVisible);
    }
}
