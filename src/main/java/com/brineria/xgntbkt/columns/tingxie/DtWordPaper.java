/*
 * Runs paper dictation for the current unit's words. It plays each word's audio from a local mp3
 * folder at an adjustable speed, highlights that word in a list, and loads interval, repeat count,
 * shuffle, loop and speed settings from shared preferences. When the view is created, it builds
 * the list from the unit's cached words if there are any; otherwise it shows a loading popup and
 * requests them, and onResponseData parses the reply, queues downloads of missing audio, and then
 * builds the list. The static playWord and pausePlayback helpers both act on the fragment's shared
 * player, countdown and handler, cancelling any pending countdown or handler callbacks first.
 */
package com.brineria.xgntbkt.columns.tingxie;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.brineria.xgntbkt.columns.wordunit.CountdownTask;
import com.brineria.xgntbkt.columns.exercise.DownloadCallback;
import com.brineria.xgntbkt.columns.pattern.UnitInfo;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import com.brineria.xgntbkt.utilitis.BaseFragment;
import app.support.util.helper.misc.AppConfig;

import adapters.ItemAdapter;
import playback.CompletionListener;
import helpers.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

public class DtWordPaper extends BaseFragment {

    public TextView tv_interval, tv_repeat, tv_speed;
    public Switch sw_order, sw_loop;
    public SeekBar sb_interval, sb_repeat, sb_speed;
    public Button btAction;
    public ListView lvWordlist;

    public CountdownTask mCountdownTask;

    public MediaPlayer mPlayer;
    public Handler mHandler;
    /**
     * Captured once when the fragment is constructed, so later changes to the app's current unit
     * don't reach this instance; if it is null, onViewCreated returns before wiring anything.
     */
    public final UnitInfo unitInfo = MainApp.settings.currentUnit;
    /**
     * Seconds between readings, from 0 to 8 because the seek bar's max is 8.
     */
    public int interval_num = 0;
    /**
     * From 1 to 5, shown on a seek bar of max 4 whose progress is repetition - 1.
     */
    public int repetition;
    public boolean is_disturbed = false;
    public boolean is_looping = false;
    /**
     * Tenths of normal speed, so 10 plays at 1.0x and 7 at 0.7x; the seek bar stores speedlevel -
     * 3.
     */
    public int speedlevel;

    /**
     * Word now highlighted; its position field is its index in the adapter.
     */
    public TextbookSentences.WordItem currentWord;

    public ItemAdapter mAdapter;
    /**
     * Counts finished downloads against stotal, the number of downloads queued in onResponseData;
     * the loading popup can close once readcount reaches stotal.
     */
    public int readcount = 0;
    public String audioPath;
    /**
     * Names of files already in audioPath, extended as downloads are queued so a file named twice
     * in a reply is fetched once.
     */
    public ArrayList filelist;
    public int stotal = 0;
    // 重复播放的轮次，奇数轮优先使用备用读音
    public int repeatCycle;
    public ProgressBar pbLoading;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        TAG = "Dictation";
        return inflater.inflate(R.layout.fragment_dtwordpaper, container, false);
    }

    @Override
    public final void onDestroyView() {
        // Cancels the countdown and drops handler callbacks before releasing the player, so no
        // scheduled step runs against a released or null MediaPlayer.
        super.onDestroyView();
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        if (null != mCountdownTask) {
            mCountdownTask.cancel();
            mCountdownTask = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (null != mPlayer) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {

        // Returns before calling super, leaving every view field unbound; the static helpers then
        // find mAdapter or mPlayer null and return.
        if (unitInfo == null) return;
        super.onViewCreated(view, savedInstanceState);

        setTitles("听写助手", "单词纸质听写");
        // Stores a "studied" message under a key suffixed with the activity's selected index.
        SharedPreferences.Editor editor = AppUtils.getPrefsEditor(activity, "WSXGNYYQSBTBKTFiles", 0);
        editor.putString("ItemStudied" + activity.selectedIndex, "您听写了 " + unitInfo.unitname + "的单词。");
        editor.apply();

        // Ends with a slash so file names from the word data can be appended directly.
        audioPath = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/mp3/";
        filelist = AppConfig.listFiles(audioPath);

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        tv_interval = rootView.findViewById(R.id.tvInterval);
        sb_interval = rootView.findViewById(R.id.sbInterval);
        tv_repeat = rootView.findViewById(R.id.tvRepeat);
        sb_repeat = rootView.findViewById(R.id.sbRepeat);
        sw_order = rootView.findViewById(R.id.swOrder);
        sw_loop = rootView.findViewById(R.id.swLoop);
        sb_speed = rootView.findViewById(R.id.sbSpeed);
        tv_speed = rootView.findViewById(R.id.tvSpeed);
        lvWordlist = rootView.findViewById(R.id.lvWordlist);
        btAction = rootView.findViewById(R.id.btAction);

        SharedPreferences app_sp = activity.getApplicationContext().getSharedPreferences("WSXGNYYQSBTBKTFiles", Context.MODE_PRIVATE);

        // Defaults when nothing is saved: no interval, 3 repeats, list order kept, no looping,
        // speed 10 (1.0x).
        interval_num = app_sp.getInt("DTWordInterval", 0);
        repetition = app_sp.getInt("DTWordRepeat", 3);
        is_disturbed = app_sp.getBoolean("DTWordDisturb", false);
        is_looping = app_sp.getBoolean("DTWordLoop", false);
        speedlevel = app_sp.getInt("DTWordSpeed", 10);

        sb_interval.setMax(8);
        sb_interval.setProgress(interval_num);
        tv_interval.setText(String.format(Locale.getDefault(), "读音间隔：%d秒", interval_num));

        sb_repeat.setMax(4);
        sb_repeat.setProgress(repetition - 1);
        tv_repeat.setText(String.format(Locale.getDefault(), "重复次数：%d次", repetition));

        sw_order.setChecked(is_disturbed);

        sw_loop.setChecked(is_looping);

        // 设置sb_speed的关键代码
        int minSpeed = 3;  // 最小整数值
        int defaultValue = 10; // 对应默认值1.0
        // With the default speedlevel 10 the progress is 7, and the lowest level, 3, maps to
        // progress 0.
        sb_speed.setProgress(speedlevel - minSpeed);

        // 更新速度标签
        String speedText = String.format(Locale.CHINESE, "语速：%.1f", speedlevel / 10.0);
        // Bands are checked in order, so for example 7 gives "语速：0.7 较慢", exactly 10 gives "正常",
        // and 12 gives "1.2 稍快".
        if (speedlevel < 6) speedText += " 很慢";
        else if (speedlevel < 8) speedText += " 较慢";
        else if (speedlevel < 10) speedText += " 稍慢";
        else if (speedlevel == defaultValue) speedText += " 正常";
        else if (speedlevel < 13) speedText += " 稍快";
        else if (speedlevel < 16) speedText += " 较快";
        else speedText += " 很快";
        tv_speed.setText(speedText);

        ArrayList<TextbookSentences.WordItem> wordInfos = unitInfo.m_dtwordlist;
        // A null or empty cached list means the words must be fetched: a focusable loading popup
        // blocks the screen while request 33 for this unit runs, and its reply arrives in
        // onResponseData.
        if (wordInfos == null || wordInfos.size() <= 0) {
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            View popupView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
            pbLoading = popupView.findViewById(R.id.pbLoading);
            pbLoading.setProgress(0);
            popup.setContentView(popupView);
            popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            ApiRequest apiRequest = new ApiRequest(activity);
            apiRequest.request(String.valueOf(33), String.valueOf(MainApp.settings.currentUnit._id));
        } else {
            buildWordList();
        }

        // Created after the list is set up; playWord returns without playing until this exists.
        mPlayer = new MediaPlayer();
        repeatCycle = 0;

        tvTitle.setText("听写 " + unitInfo.unitname);
        btAction.setText("播放");

        // Applies the same progress and label mapping as above a second time, so the result is
        // unchanged.
        sb_speed.setProgress(speedlevel - 3);
        String text = String.format(Locale.CHINESE, "语速：%.1f", speedlevel / 10.0);
        if (speedlevel < 6) text += " 很慢";
        else if (speedlevel < 8) text += " 较慢";
        else if (speedlevel < 10) text += " 稍慢";
        else if (speedlevel == 10) text += " 正常";
        else if (speedlevel < 13) text += " 稍快";
        else if (speedlevel < 16) text += " 较快";
        else text += " 很快";
        tv_speed.setText(text);

        mPlayer.setOnCompletionListener(new CompletionListener(19, this));
        mPlayer.setOnErrorListener(new ErrorListener(8, this));

        btAction.setOnClickListener(new ActionClickListener(this));
        // The last argument selects which setting each listener handles: seek bars 0 interval, 1
        // repeat, 2 speed; switches 0 loop, 1 order.
        sb_interval.setOnSeekBarChangeListener(new SeekListener(this, 0));
        sb_repeat.setOnSeekBarChangeListener(new SeekListener(this, 1));
        sw_loop.setOnCheckedChangeListener(new SwitchListener(this, 0));
        sw_order.setOnCheckedChangeListener(new SwitchListener(this, 1));
        sb_speed.setOnSeekBarChangeListener(new SeekListener(this, 2));

    }

    /**
     * Keeps only the words whose type is enabled in the unit's m_wordtype bit mask (type 0 needs
     * bit 1, type 1 bit 2, type 3 bit 4, type 5 bit 8); any other type is always dropped, so a
     * mask of 5 keeps types 0 and 3. m_dtwordlist must not be null here.
     */
    public final void buildWordList() {

        ArrayList<TextbookSentences.WordItem> wordlist = new ArrayList<>();
        if (unitInfo.m_dtwordlist.size() > 0) {
            wordlist = new ArrayList<>();
            for (TextbookSentences.WordItem wordItem : unitInfo.m_dtwordlist) {
                if ((wordItem.wordType == 0 && (unitInfo.m_wordtype & 1) > 0)
                        || (wordItem.wordType == 1 && (unitInfo.m_wordtype & 2) > 0)
                        || (wordItem.wordType == 3 && (unitInfo.m_wordtype & 4) > 0)
                        || (wordItem.wordType == 5 && (unitInfo.m_wordtype & 8) > 0)) {
                    wordlist.add(wordItem);
                }
            }
            if (wordlist.size() > 0) {
                // Clears the old highlight before the adapter is replaced so no stale word stays
                // marked.
                if (currentWord != null) {
                    currentWord.highlighted = false;
                    currentWord = null;
                }
                if (is_disturbed) {
                    Collections.shuffle(wordlist);
                }
                // Positions are rewritten after any shuffle so each word's position equals its
                // adapter index, which playWord and getItemViewAt rely on; the objects are shared
                // with unitInfo.m_dtwordlist, so those entries change too.
                for (int i = 0; i < wordlist.size(); i++) {
                    wordlist.get(i).position = i;
                    wordlist.get(i).highlighted = false;
                }
                mAdapter = new ItemAdapter(this, getActivity(), wordlist);
                lvWordlist.setAdapter(mAdapter);
                lvWordlist.setOnItemClickListener(new ItemClickHandler(1, this));
            } else {
                Toast.makeText(getActivity(), "没有符合的单词。", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), "单元没有单词信息。", Toast.LENGTH_LONG).show();
        }

    }

    // 高亮并播放列表中指定位置的单词
    public static void playWord(DtWordPaper paper, int position) {
        // Ignores positions outside the adapter's range and returns when there is no adapter or
        // player yet.
        if (position < 0) return;
        if (paper.mAdapter == null || paper.mAdapter.items == null || position > paper.mAdapter.items.size() - 1) {
            return;
        }

        TextbookSentences.WordItem word = (TextbookSentences.WordItem) paper.mAdapter.items.get(position);
        if (word == null || paper.mPlayer == null) {
            return;
        }

        // Stops the previous word's countdown and handler steps so they cannot fire after the new
        // word has started.
        if (null != paper.mCountdownTask) {
            paper.mCountdownTask.cancel();
            paper.mCountdownTask = null;
        }
        if (null != paper.mHandler) {
            paper.mHandler.removeCallbacksAndMessages(null);
            paper.mHandler = null;
        }
        // Restores the previous row's look only if it is on screen, since off-screen rows have no
        // child view.
        if (paper.currentWord != null) {
            View view = paper.getItemViewAt(paper.lvWordlist, paper.currentWord.position);
            if (view != null) {
                view.setBackgroundResource(R.drawable.shape_textview);
                view.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
            }
            paper.currentWord.highlighted = false;
        }

        paper.currentWord = word;

        View item = paper.getItemViewAt(paper.lvWordlist, paper.currentWord.position);
        if (item != null) {
            item.setBackgroundResource(R.drawable.shape_textview_p);
            item.findViewById(R.id.ivclickplay).setVisibility(View.VISIBLE);
        }
        paper.currentWord.highlighted = true;

        String url;
        // Even repeat cycles play the main audio; odd cycles use the alternate recording when one
        // exists and otherwise fall back to the main one.
        if (paper.repeatCycle % 2 == 0) {
            url = paper.audioPath + word.audioFile;
        } else {
            if (TextUtils.isEmpty(word.altAudioFile)) {
                url = paper.audioPath + word.audioFile;
            } else {
                url = paper.audioPath + word.altAudioFile;
            }
        }
        if (AppUtils.fileExists(url)) {
            paper.mPlayer.reset();
            try {
                paper.mPlayer.setDataSource(url);
                paper.mPlayer.prepare();
                // Playback speed can only be set from API 23 on; the 0.01 tolerance skips the call
                // when the speed already matches.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Math.abs(paper.mPlayer.getPlaybackParams().getSpeed() - paper.speedlevel / (float) 10) > 0.01) {
                        paper.mPlayer.setPlaybackParams(paper.mPlayer.getPlaybackParams().setSpeed(paper.speedlevel / (float) 10));
                    }
                }
                paper.mPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                paper.mPlayer.reset();
                paper.btAction.setText("播放");
                return;
            }
        }
        // Converts clip length to real listening time at the chosen speed using integer math: a
        // 2000 ms clip at speedlevel 5 gives 4000 ms, and at speedlevel 20 gives 1000 ms.
        paper.mCountdownTask = new CountdownTask(paper, paper.mPlayer.getDuration() * 10 / paper.speedlevel, 16);
        paper.mCountdownTask.start();

        // Scrolls only when the word is outside the visible rows.
        if (paper.currentWord.position < paper.lvWordlist.getFirstVisiblePosition() || paper.currentWord.position > paper.lvWordlist.getLastVisiblePosition()) {
            paper.lvWordlist.requestFocusFromTouch();
            paper.lvWordlist.setSelection(paper.currentWord.position);
        }
        paper.btAction.setText("暂停");

    }

    // 暂停播放
    public static void pausePlayback(DtWordPaper paper) {
        // Does nothing while the activity is finishing or once m_isStop is set.
        if (paper.activity.isFinishing() || paper.m_isStop) {
            return;
        }
        if (paper.mPlayer == null) {
            return;
        }

        if (null != paper.mCountdownTask) {
            paper.mCountdownTask.cancel();
            paper.mCountdownTask = null;
        }
        if (null != paper.mHandler) {
            paper.mHandler.removeCallbacksAndMessages(null);
            paper.mHandler = null;
        }

        // Clears the flag and hides the play icon but keeps currentWord and the row background.
        if (paper.currentWord != null) {
            paper.currentWord.highlighted = false;
            View view = paper.getItemViewAt(paper.lvWordlist, paper.currentWord.position);
            if (view != null) {
                view.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
            }
        }
        if (paper.mPlayer.isPlaying()) {
            paper.mPlayer.pause();
        }
        paper.btAction.setText("播放");

    }

    /**
     * ListView keeps child views only for visible rows, so a visible position maps to child index
     * position - first; with first 5, position 7 is child 2, and anything off-screen gives null.
     */
    public final View getItemViewAt(ListView listView, int position) {
        if (listView == null) return null;
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        if (position < first || position > last) {
            return null;
        }
        return listView.getChildAt(position - first);
    }

    // 获取数据
    @Override
    public final void onResponseData(int actionId, String unitId, JSONArray data, String message, byte[] raw) {

        // Only request 33, the unit's word list, is handled; any other action id is ignored.
        if (actionId == 33) {
            // Counters restart for this batch; pbLoading was created in onViewCreated for the
            // empty-list case, which is the case that sends request 33.
            stotal = 0;
            readcount = 0;
            pbLoading.setProgress(0);
            if (data != null) {
                TextbookSentences.WordItem worditem;
                String objid, 英语, 翻译;
                String mpfile, mpurl;
                String altFile, altUrl;
                int wordtype;
                // 依次解析编号、单词、翻译、读音文件及下载地址、备用读音文件及下载地址、单词类型
                unitInfo.m_dtwordlist = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    // Each entry is an array read by index; any missing field becomes an empty
                    // string, or 0 for the type.
                    JSONArray item = data.optJSONArray(i);
                    objid = item.optString(0, "");
                    英语 = item.optString(1, "");
                    翻译 = item.optString(2, "");
                    mpfile = item.optString(3, "");
                    mpurl = item.optString(4, "");
                    altFile = item.optString(5, "");
                    altUrl = item.optString(6, "");
                    wordtype = item.optInt(7, 0);

                    worditem = new TextbookSentences.WordItem();
                    worditem.id = objid;
                    worditem.word = 英语;
                    worditem.translation = 翻译;
                    worditem.audioFile = mpfile;
                    worditem.audioUrl = mpurl;
                    worditem.altAudioFile = altFile;
                    worditem.altAudioUrl = altUrl;
                    worditem.wordType = wordtype;
                    unitInfo.m_dtwordlist.add(worditem);

                    // A download is queued only when the URL is longer than two characters, the
                    // file is neither present nor already queued, and the name resolves inside the
                    // audio folder.
                    if (mpurl.length() > 2 && !filelist.contains(mpfile) && isInAudioDir(mpfile)) {
                        stotal += 1;
                        StringBuilder sbf = new StringBuilder();
                        sbf.append(audioPath).append(mpfile);
                        String[] param = new String[]{mpurl, sbf.toString()};
                        new FileDownloadTask(new DownloadCallback(19, this))
                                .executeOnExecutor(taskExecutor, param);
                        filelist.add(mpfile);
                    }
                    if (altUrl.length() > 2 && !filelist.contains(altFile) && isInAudioDir(altFile)) {
                        stotal += 1;
                        StringBuilder sbf = new StringBuilder();
                        sbf.append(audioPath).append(altFile);
                        String[] param = new String[]{altUrl, sbf.toString()};
                        new FileDownloadTask(new DownloadCallback(19, this))
                                .executeOnExecutor(taskExecutor, param);
                        filelist.add(altFile);
                    }
                }
                // Runs after every entry has been parsed, so filtering, shuffling and positions
                // apply to the whole list.
                buildWordList();
            }
            // With no downloads queued, stotal and readcount are both 0, so the popup closes at
            // once.
            pbLoading.setMax(stotal);
            if (readcount >= stotal) {
                if (popup != null) {
                    popup.dismiss();
                    popup = null;
                }
            }
        }

    }

    /**
     * Canonical paths resolve ".." and symbolic links, and the target must start with the base
     * plus a separator, so "../x.mp3" or a sibling folder such as "mp3x" is rejected; an
     * IOException also counts as outside.
     */
    private boolean isInAudioDir(String name) {
        try {
            String base = new File(audioPath).getCanonicalPath();
            String target = new File(audioPath, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


}
