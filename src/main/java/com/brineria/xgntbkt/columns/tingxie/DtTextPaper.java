/*
 * Runs a paper-dictation screen for the current textbook unit. It lists the unit's sentences and
 * plays each one as a time slice of a shared audio file, using interval, repeat, shuffle, loop and
 * speed settings read from shared preferences. When the unit has no sentence list yet,
 * onViewCreated shows a loading popup and sends request 114; onResponseData parses the reply into
 * sentence items, starts downloads for audio files not yet on disk, and calls refreshList to build
 * the adapter. PlayItem highlights the chosen row, prepares or reuses the MediaPlayer, seeks to
 * the sentence start and starts a CountdownTask sized to the slice length scaled by speed.
 * pausePlayback and onDestroyView cancel that timer and stop the player, and both static helpers
 * take the fragment as a parameter and work on its public fields.
 */
package com.brineria.xgntbkt.columns.tingxie;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import app.support.util.helper.misc.AppConfig;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

import helpers.AppUtils;
import playback.CompletionListener;
import adapters.GridItemClickListener;
import adapters.ItemAdapter;
import TextbookSentences.SentenceItem;

public class DtTextPaper extends BaseFragment {
    public ProgressBar loadProgress;
    /**
     * Read once when the fragment instance is created, so later changes to
     * MainApp.settings.currentUnit do not reach this screen; a null value makes onViewCreated
     * return early.
     */
    public final UnitInfo unitInfo = MainApp.settings.currentUnit;
    /**
     * File names already present in mediaDir, extended in onResponseData as each download starts,
     * so a file shared by several sentences is fetched only once.
     */
    public ArrayList downloadedNames;
    public String mediaDir;
    /**
     * Number of downloads started by the latest response; playedCount is reset beside it, and the
     * loading popup closes at once when playedCount already reaches it.
     */
    public int totalCount;
    public int playedCount;
    public TextView intervalText;
    public SeekBar intervalBar;
    public TextView repeatText;
    public SeekBar repeatBar;
    public Switch orderSwitch;
    public Switch loopSwitch;
    public SeekBar speedBar;
    public TextView speedText;
    public ListView listView;
    public Button actionButton;
    public MediaPlayer mediaPlayer;
    /**
     * Path last handed to the MediaPlayer; PlayItem skips reset and prepare when the next sentence
     * uses the same file, and a failed prepare clears it so the next attempt retries.
     */
    public String currentPath;
    public ItemAdapter adapter;
    /**
     * Sentence whose row is highlighted and marked playing; refreshList clears it because
     * rebuilding the list reassigns positions.
     */
    public SentenceItem currentItem;
    public CountdownTask timer;
    public int playIndex;
    public int interval;
    public int repeatCount;
    public boolean shuffle;
    public boolean loop;
    /**
     * Playback speed in tenths, so 10 means 1.0x; the seek bar shows it offset by 3, so speed 12
     * is progress 9.
     */
    public int speed;
    public Handler handler;


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "Dictation";
        return inflater.inflate(R.layout.fragment_dttextpaper, container, false);
    }

    @Override
    public final void onDestroyView() {
        // Releases everything that could still fire after the view is gone: the popup, the
        // countdown, queued handler messages and the player, which is stopped before release only
        // while it is playing.
        super.onDestroyView();
        PopupWindow popup = this.popup;
        if (popup != null) {
            popup.dismiss();
            this.popup = null;
        }
        CountdownTask countdownTask = this.timer;
        if (countdownTask != null) {
            countdownTask.cancel();
            this.timer = null;
        }
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // With no current unit the method returns before super.onViewCreated, so no views are
        // looked up and no listeners are attached.
        if (this.unitInfo == null) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);

        setTitles("听写助手", "课文纸质听写");
        // Records a summary line for the selected index in the same preferences file that is read
        // below; apply writes it asynchronously.
        SharedPreferences.Editor editor = AppUtils.getSharedPrefs(this.activity, "WSXGNYYQSBTBKTFiles", 0);
        editor.putString("ItemStudied" + this.activity.selectedIndex, "您听写了 " + this.unitInfo.unitname + "的课文。");
        editor.apply();

        // Audio for the selected book group lives under filesDir/book<groupId>/mp3/, and every
        // sentence fileName is resolved against this directory.
        this.mediaDir = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/mp3/";

        this.downloadedNames = AppConfig.listFiles(this.mediaDir);

        TextView textViewTitle = rootView.findViewById(R.id.tvTitle);
        this.intervalText = rootView.findViewById(R.id.tvInterval);
        this.intervalBar = rootView.findViewById(R.id.sbInterval);
        this.repeatText = rootView.findViewById(R.id.tvRepeat);
        this.repeatBar = rootView.findViewById(R.id.sbRepeat);
        this.orderSwitch = rootView.findViewById(R.id.swOrder);
        this.loopSwitch = rootView.findViewById(R.id.swLoop);
        this.speedBar = rootView.findViewById(R.id.sbSpeed);
        this.speedText = rootView.findViewById(R.id.tvSpeed);
        this.listView = rootView.findViewById(R.id.lvTextlist);
        this.actionButton = rootView.findViewById(R.id.btAction);


        SharedPreferences sharedPreferences = this.activity.getApplicationContext().getSharedPreferences("WSXGNYYQSBTBKTFiles", 0);
        // Defaults when nothing is stored: interval 0 seconds, 3 repeats, original order, no loop,
        // speed 10.
        this.interval = sharedPreferences.getInt("DTTextInterval", 0);
        this.repeatCount = sharedPreferences.getInt("DTTextRepeat", 3);
        this.shuffle = sharedPreferences.getBoolean("DTTextDisturb", false);
        this.loop = sharedPreferences.getBoolean("DTTextLoop", false);
        this.speed = sharedPreferences.getInt("DTTextSpeed", 10);

        // Bar ranges: the interval runs from 0 to 8 seconds, and repeat progress 0 to 4 maps to 1
        // to 5 repeats, so the default 3 shows as progress 2.
        this.intervalBar.setMax(8);
        this.intervalBar.setProgress(this.interval);
        this.intervalText.setText(String.format(Locale.getDefault(), "读音间隔：%d秒", this.interval));
        this.repeatBar.setMax(4);
        this.repeatBar.setProgress(this.repeatCount - 1);
        this.repeatText.setText(String.format(Locale.getDefault(), "重复次数：%d次", this.repeatCount));
        this.orderSwitch.setChecked(this.shuffle);
        this.loopSwitch.setChecked(this.loop);
        this.speedBar.setProgress(this.speed - 3);
        // Speed is divided by 10 for display and labelled by band: below 6 very slow, 6 to 7
        // slower, 8 to 9 slightly slow, 10 normal, 11 to 12 slightly fast, 13 to 15 faster, 16 and
        // up very fast; speed 12 shows 语速：1.2 稍快.
        String speedStr = String.format(Locale.CHINESE, "语速：%.1f", this.speed / 10.0);
        this.speedText.setText(this.speed < 6 ? speedStr + " 很慢" : this.speed < 8 ? speedStr + " 较慢" : this.speed < 10 ? speedStr + " 稍慢" : this.speed == 10 ? speedStr + " 正常" : this.speed < 13 ? speedStr + " 稍快" : this.speed < 16 ? speedStr + " 较快" : speedStr + " 很快");

        // Without a cached sentence list, a wrap-content, focusable loading popup is centred on
        // the window (gravity 17 is CENTER) and the list is fetched; the reply arrives in
        // onResponseData, which builds the list there.
        if (this.unitInfo.m_dttextlist == null || this.unitInfo.m_dttextlist.size() <= 0) {
            this.popup = new PopupWindow();
            this.popup.setHeight(-2);
            this.popup.setWidth(-2);
            this.popup.setFocusable(true);
            View popupLayout = View.inflate(getActivity(), R.layout.popwindow_loading, null);
            this.loadProgress = popupLayout.findViewById(R.id.pbLoading);
            this.loadProgress.setProgress(0);
            this.popup.setContentView(popupLayout);
            this.popup.showAtLocation(requireActivity().getWindow().getDecorView(), 17, 0, 0);
            new ApiRequest(this.activity).request(String.valueOf(114), String.valueOf(this.unitInfo._id));
        } else {
            refreshList();
        }
        this.playIndex = 0;

        textViewTitle.setText("听写 " + this.unitInfo.unitname);
        this.actionButton.setText("播放");
        this.speedBar.setProgress(this.speed - 3);
        String speedStr2 = String.format(Locale.CHINESE, "语速：%.1f", this.speed / 10.0);
        this.speedText.setText(this.speed < 6 ? speedStr2 + " 很慢" : this.speed < 8 ? speedStr2 + " 较慢" : this.speed < 10 ? speedStr2 + " 稍慢" : this.speed == 10 ? speedStr2 + " 正常" : this.speed < 13 ? speedStr2 + " 稍快" : this.speed < 16 ? speedStr2 + " 较快" : speedStr2 + " 很快");
        // The player is created once per view and reused for every sentence; the listeners
        // attached below all receive this fragment.
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnCompletionListener(new CompletionListener(17, this));
        this.mediaPlayer.setOnErrorListener(new ErrorListener(6, this));
        this.actionButton.setOnClickListener(new ActionClickListener(this));
        this.intervalBar.setOnSeekBarChangeListener(new SeekListener(this, 0));
        this.repeatBar.setOnSeekBarChangeListener(new SeekListener(this, 1));
        this.loopSwitch.setOnCheckedChangeListener(new SwitchListener(this, 0));
        this.orderSwitch.setOnCheckedChangeListener(new SwitchListener(this, 1));
        this.speedBar.setOnSeekBarChangeListener(new SeekListener(this, 2));
    }


    /**
     * Ignores positions outside the adapter's items and does nothing when the item or the player
     * is missing. Any running countdown and queued handler messages are cancelled first, so a
     * previous sentence's timer cannot fire during this one.
     */
    public static void PlayItem(DtTextPaper paper, int position) {
        if (position >= 0 && paper.adapter != null && paper.adapter.items != null) {
            if (position <= paper.adapter.items.size() - 1) {
                SentenceItem item = (SentenceItem) paper.adapter.items.get(position);
                if (item != null && paper.mediaPlayer != null) {
                    if (paper.timer != null) {
                        paper.timer.cancel();
                        paper.timer = null;
                    }
                    if (paper.handler != null) {
                        paper.handler.removeCallbacksAndMessages(null);
                    }
                    // Unhighlights the previous row only if it is on screen, since off-screen rows
                    // have no child view; its playing flag is cleared either way.
                    if (paper.currentItem != null) {
                        View prevView = paper.getItemView(paper.listView, paper.currentItem.position);
                        if (prevView != null) {
                            prevView.setBackgroundResource(R.drawable.shape_textview);
                            prevView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
                        }
                        paper.currentItem.playing = false;
                    }
                    paper.currentItem = item;
                    View currentView = paper.getItemView(paper.listView, item.position);
                    if (currentView != null) {
                        currentView.setBackgroundResource(R.drawable.shape_textview_p);
                        currentView.findViewById(R.id.ivclickplay).setVisibility(View.VISIBLE);
                    }
                    paper.currentItem.playing = true;
                    String path = paper.mediaDir + item.fileName;
                    // Playback is skipped when the audio file is missing or cannot be prepared; the timer still runs
                    boolean prepared = true;
                    // Consecutive sentences in the same file skip reset and prepare and only seek,
                    // so switching between slices of one recording avoids reloading it.
                    if (!path.equals(paper.currentPath)) {
                        if (AppUtils.fileExists(path)) {
                            paper.mediaPlayer.reset();
                            try {
                                paper.currentPath = path;
                                paper.mediaPlayer.setDataSource(path);
                                paper.mediaPlayer.prepare();
                            } catch (IOException e) {
                                e.printStackTrace();
                                paper.currentPath = null;
                                prepared = false;
                            }
                        } else {
                            prepared = false;
                        }
                    }
                    if (prepared) {
                        // Playback params exist from API 23; speed is only reapplied when it
                        // differs from the player's current speed by more than 0.01, for example
                        // 1.2 against 1.0.
                        if (Build.VERSION.SDK_INT >= 23 && Math.abs(paper.mediaPlayer.getPlaybackParams().getSpeed() - (paper.speed / 10.0f)) > 0.01d) {
                            paper.mediaPlayer.setPlaybackParams(paper.mediaPlayer.getPlaybackParams().setSpeed(paper.speed / 10.0f));
                        }
                        // startTime is in seconds, so 2.5 seeks to 2500 ms.
                        paper.mediaPlayer.seekTo((int) (item.startTime * 1000.0d));
                        paper.mediaPlayer.start();
                    }
                    long duration;
                    // An endTime of about zero means play to the end of the file: a 60000 ms file
                    // with start 2.5 s gives 57500 ms; otherwise start 2.5 and end 6.0 give 3500
                    // ms.
                    if (item.endTime <= 0.001d) {
                        duration = paper.mediaPlayer.getDuration() - ((int) (item.startTime * 1000.0d));
                    } else {
                        duration = (int) ((item.endTime - item.startTime) * 1000.0d);
                    }
                    // The slice length is scaled by speed so the countdown matches the sped-up
                    // audio: 3500 ms at speed 20 becomes 1750 ms, and at speed 5 it becomes 7000
                    // ms.
                    paper.timer = new CountdownTask(paper, (duration * 10) / paper.speed, 14);
                    paper.timer.start();
                    // Scrolls the list to the row when it lies outside the visible range.
                    if (paper.currentItem.position < paper.listView.getFirstVisiblePosition() || paper.currentItem.position > paper.listView.getLastVisiblePosition()) {
                        paper.listView.requestFocusFromTouch();
                        paper.listView.setSelection(paper.currentItem.position);
                    }
                    paper.actionButton.setText("暂停");
                }
            }
        }
    }

    /**
     * Does nothing once the activity is finishing, the fragment is stopped, or the player is gone.
     * Otherwise it cancels the countdown and handler messages first so no next step runs after the
     * pause. The row keeps its highlight and only hides its play icon, and currentItem stays set.
     */
    public static void pausePlayback(DtTextPaper paper) {
        if (!paper.activity.isFinishing() && !paper.m_isStop && paper.mediaPlayer != null) {
            if (paper.timer != null) {
                paper.timer.cancel();
                paper.timer = null;
            }
            if (paper.handler != null) {
                paper.handler.removeCallbacksAndMessages(null);
            }
            if (paper.currentItem != null) {
                paper.currentItem.playing = false;
                View itemView = paper.getItemView(paper.listView, paper.currentItem.position);
                if (itemView != null) {
                    itemView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
                }
            }
            if (paper.mediaPlayer.isPlaying()) {
                paper.mediaPlayer.pause();
            }
            paper.actionButton.setText("播放");
        }
    }

    public final void refreshList() {
        if (this.unitInfo.m_dttextlist.size() > 0) {
            if (this.currentItem != null) {
                this.currentItem.playing = false;
                this.currentItem = null;
            }
            // The copy lets shuffle reorder this list without reordering the unit's stored list,
            // but the items are shared, so position and playing are rewritten on the unit's own
            // objects; position is the adapter index later used by getItemView.
            ArrayList<TextbookSentences.SentenceItem> clonedItems = new ArrayList<>(this.unitInfo.m_dttextlist);
            if (this.shuffle) {
                Collections.shuffle(clonedItems);
            }
            for (int i = 0; i < clonedItems.size(); i++) {
                clonedItems.get(i).position = i;
                clonedItems.get(i).playing = false;
            }
            this.adapter = new ItemAdapter(this, getActivity(), clonedItems);
            this.listView.setAdapter(this.adapter);
            this.listView.setOnItemClickListener(new GridItemClickListener(this, 29));
            return;
        }
        // An empty list only shows a toast and leaves the previous adapter in place.
        Toast.makeText(getActivity(), "没有课文信息。", Toast.LENGTH_LONG).show();
    }


    /**
     * Canonicalises both paths so names containing .. or links cannot resolve outside mediaDir:
     * "a.mp3" passes and "../a.mp3" fails. A name resolving to mediaDir itself also fails, because
     * a separator must follow, and any IOException counts as outside.
     */
    private boolean isInsideMediaDir(String fileName) {
        try {
            File base = new File(this.mediaDir).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only visible rows have child views; with first visible position 10, position 12 maps to
     * child 2 and position 9 returns null.
     */
    public final View getItemView(ListView listView, int position) {
        if (listView == null) {
            return null;
        }
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();
        if (position < firstVisiblePosition || position > lastVisiblePosition) {
            return null;
        }
        return listView.getChildAt(position - firstVisiblePosition);
    }


    @Override
    public final void onResponseData(int requestType, String errorMessage, JSONArray jsonArray, String controlUuid, byte[] raw) {
        // Only responses to request 114 are handled.
        if (requestType != 114) {
            return;
        }
        this.totalCount = 0;
        this.playedCount = 0;
        this.loadProgress.setProgress(0);
        if (jsonArray != null) {
            // Each row is a JSON array: index 1 is the text, 2 the phonetic, 3 the file name, 4
            // the download URL, and 5 and 6 the start and end seconds as strings, defaulting to
            // "0".
            this.unitInfo.m_dttextlist = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONArray textItem = jsonArray.optJSONArray(i);
                textItem.optInt(0, 0);
                String text = textItem.optString(1, "");
                String phonetic = textItem.optString(2, "");
                String fileName = textItem.optString(3, "");
                String mediaUrl = textItem.optString(4, "");
                String startTime = textItem.optString(5, "0");
                String endTime = textItem.optString(6, "0");
                TextbookSentences.SentenceItem sentence = new TextbookSentences.SentenceItem();
                sentence.text = text;
                sentence.phonetic = phonetic;
                sentence.fileName = fileName;
                // A non-numeric time string makes parseDouble throw NumberFormatException, which
                // ends the loop.
                sentence.startTime = Double.parseDouble(startTime);
                sentence.endTime = Double.parseDouble(endTime);
                this.unitInfo.m_dttextlist.add(sentence);
                // A download starts only when the URL is longer than two characters, the name is
                // not already on disk or queued, and the name resolves inside mediaDir. Adding the
                // name right away stops a later sentence in the same file from queuing it again.
                if (mediaUrl.length() > 2 && !this.downloadedNames.contains(fileName) && isInsideMediaDir(fileName)) {
                    String[] result = {mediaUrl, this.mediaDir + fileName};
                    this.totalCount++;
                    new FileDownloadTask(new DownloadCallback(17, this)).executeOnExecutor(taskExecutor, result);
                    this.downloadedNames.add(fileName);
                }
            }
            // Rebuilds the adapter from the freshly parsed list, applying the current shuffle
            // setting.
            refreshList();
        }
        // The progress bar's maximum is the download count; because playedCount was just reset,
        // the popup closes here only when no download was started, including after a null reply.
        loadProgress.setMax(this.totalCount);
        if (this.playedCount >= this.totalCount && this.popup != null) {
            this.popup.dismiss();
            this.popup = null;
        }
    }
}
