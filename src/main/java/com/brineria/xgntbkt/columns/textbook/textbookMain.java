/*
 * Shows one textbook unit as a list of sentences, plays each sentence's slice of its audio file,
 * and records a learner reading a chosen sentence aloud and shows the score. The unit's rows are
 * fetched once and parsed into PageItem objects kept on the activity: textbookPages holds every
 * row and textbookUnits holds the section on screen. Each row's audio files are downloaded while a
 * loading popup shows progress. A MediaPlayer plays the audio, and a CountDownTimer whose end
 * marks the end of the segment decides when playback stops. The listeners share playState,
 * currentIndex, sentenceIndex and the segment fields, and most of them check playState before
 * acting.
 */
package com.brineria.xgntbkt.columns.textbook;

import app.audio.recording.AudioRecorder;
import app.audio.recording.AudioScoreCallback;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;
import app.support.util.helper.misc.AppConfig;
import app.common.text.AudioConverter;
import app.word.dialog.NextClickListener;
import app.word.dialog.PcmConvertTask;
import app.word.dialog.PrevClickListener;
import app.word.dialog.RecordTouchListener;
import app.word.dialog.SpeedDialogClickListener;
import app.word.dialog.WordDialog;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * rootView, activity, popup and taskExecutor are used throughout without being declared here, so
 * they come from the TaskExecutors superclass chain. The cached lists, offset, chapterIndex and
 * sessionCount live on the activity, so they outlive this page's views.
 */
public class textbookMain extends TaskExecutors {
    /**
     * Kept from onCreateView so WordAdapter.getView can inflate rows; it is assigned before
     * onViewCreated builds the adapter.
     */
    public LayoutInflater inflater;
    public ListView listView;
    public WordAdapter adapter;
    public Button prevSectionButton;
    public Button nextSectionButton;
    public TextView sectionTitle;
    /**
     * Base folder for this book's audio. Server file names and recording names are appended to it
     * by plain concatenation, as in audioDir + audioFile, so its value must already end in a
     * separator.
     */
    public String audioDir;
    /**
     * Path last handed to mediaPlayer.setDataSource. showSegment and the continuous-play branch
     * compare a new path against it to skip reset and prepare when the next sentence lives in the
     * same file; it becomes null when a prepare fails in showSegment, so the next call loads
     * again.
     */
    public String currentAudioPath;
    public ItemPlayListener itemPlayListener;
    public WordDetailListener wordDetailListener;
    public ExpandClickListener expandListener;
    /**
     * Names relative to audioDir that are already on disk or already queued for download. It
     * starts as the folder listing and grows as onResponseData queues each file, so a file shared
     * by several rows is fetched only once.
     */
    public List<String> downloadedPaths;
    public static final int DEFAULT_INDEX = 0;
    /**
     * Position in textbookUnits, not in textbookPages, of the sentence last started by showSegment
     * or continuous play. -1 means none; the section buttons reset it because positions change
     * when the list is refilled.
     */
    public int currentIndex;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = rootView.findViewById(R.id.lvSentancelist);
        prevSectionButton = rootView.findViewById(R.id.btPreSection);
        nextSectionButton = rootView.findViewById(R.id.btNextSection);
        sectionTitle = rootView.findViewById(R.id.tvSectionTitle);
        shieldLayout = rootView.findViewById(R.id.llShield);
        pronunLayout = rootView.findViewById(R.id.llPronun);
        pronunButton = rootView.findViewById(R.id.btPronun);
        pronunText = rootView.findViewById(R.id.tvPronunText);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        shield1 = rootView.findViewById(R.id.ivShield1);
        shield2 = rootView.findViewById(R.id.ivShield2);
        shield3 = rootView.findViewById(R.id.ivShield3);
        shield4 = rootView.findViewById(R.id.ivShield4);
        shield5 = rootView.findViewById(R.id.ivShield5);
        scoreProgress = rootView.findViewById(R.id.pbGetscore);
        playButton = rootView.findViewById(R.id.ibtPalyAudio);
        progressText = rootView.findViewById(R.id.tvProgress);
        endTimeText = rootView.findViewById(R.id.tvEnd);
        seekBar = rootView.findViewById(R.id.sbAudio);
        startTimeText = rootView.findViewById(R.id.tvStart);
        TextView toolbarTitle = rootView.findViewById(R.id.tvTitle);
        ImageButton prevButton = rootView.findViewById(R.id.ibtPrevious);
        ImageButton nextButton = rootView.findViewById(R.id.ibtNext);
        LinearLayout recordLayout = rootView.findViewById(R.id.llRecord);
        LinearLayout playRecordLayout = rootView.findViewById(R.id.llPlayrecord);

        // Nothing is selected or loaded when the view is built: -1 for currentIndex and
        // sentenceIndex is the "no sentence" value that PlayClickListener, the permission handler
        // and the bound checks test.
        segmentDurationMs = 0;
        segmentStartMs = 0;
        currentIndex = -1;
        sentenceIndex = -1;
        // Set when a fresh fetch starts; the adapter is then not notified here, because the list
        // is empty until onResponseData fills it and notifies.
        boolean hasMore = false;
        playingView = null;
        itemPlayListener = new ItemPlayListener();
        wordDetailListener = new WordDetailListener();
        expandListener = new ExpandClickListener();
        mediaPlayer = new MediaPlayer();
        // The follow-read flag is kept as a Boolean in this button's tag. It must be set before
        // any listener runs, because they cast getTag() straight to boolean.
        pronunButton.setTag(false);
        pronunLayout.setVisibility(View.GONE);
        scoreProgress.setVisibility(View.INVISIBLE);
        toolbarTitle.setText(activity.lastTitle);
        audioDir = AudioConverter.buildPath(
                new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.settings.selectedGroupId, "/audio/");
        // Files already in the folder count as downloaded, so reopening a unit does not fetch them
        // again.
        downloadedPaths = AppConfig.listFiles(audioDir);
        Button setButton = rootView.findViewById(R.id.btSettings);
        setButton.setOnClickListener(new SpeedDialogClickListener(this, setButton));
        // Settings must be loaded before any playback, since startPlayback divides by textSpeed
        // and showUnit adds readTime.
        loadSettings();

        pronunButton.setOnClickListener(new RecordToggleListener());
        recordLayout.setOnClickListener(new RecordClickListener());
        playRecordLayout.setOnClickListener(new PlayRecordListener());
        listView.setOnItemClickListener(new ItemClickListener());
        playButton.setOnClickListener(new PlayClickListener());
        seekBar.setOnSeekBarChangeListener(new ProgressListener());
        prevSectionButton.setOnClickListener(new PrevSectionListener());
        nextSectionButton.setOnClickListener(new NextSectionListener());
        seekBar.setOnTouchListener(new RecordTouchListener(this));
        prevButton.setOnClickListener(new PrevClickListener(this));
        nextButton.setOnClickListener(new NextClickListener(this));

        // chapterIndex names the unit the cached lists belong to. onResponseData sets it to
        // sessionCount on success and to -1 on a bad row, so a mismatch means the unit must be
        // fetched again, while a match reuses the lists and offset kept on the activity.
        if (activity.chapterIndex != activity.sessionCount) {
            hasMore = true;
            // 加载提醒
            popup = new PopupWindow();
            // The popup takes neither focus nor touches, so it only displays progress; loadingBar
            // is its bar, and its maximum is set to the number of queued downloads once the
            // response has been parsed.
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(false);
            popup.setOutsideTouchable(false);
            popup.setTouchable(false);
            View loadingView = View.inflate(getContext(), R.layout.popwindow_loading, null);
            loadingBar = loadingView.findViewById(R.id.pbLoading);
            loadingBar.setProgress(0);
            popup.setContentView(loadingView);
            popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // The old lists are emptied and dropped, and new ones are made before the adapter is
            // built below. WordAdapter keeps a reference to the list it is given, so building it
            // first would tie it to the discarded list.
            if (activity.textbookPages != null) {
                activity.textbookPages.clear();
                activity.textbookPages.trimToSize();
                activity.textbookPages = null;
            }
            if (activity.textbookUnits != null) {
                activity.textbookUnits.clear();
                activity.textbookUnits.trimToSize();
                activity.textbookUnits = null;
            }
            // offset is the index in textbookPages of the first row of the shown section.
            activity.offset = 0;
            activity.textbookPages = new ArrayList<>();
            activity.textbookUnits = new ArrayList<>();

            // sessionCount is sent as the unit id, and request code 38 routes the answer to the
            // sentence-list branch of onResponseData.
            HashMap<String, String> postData = AudioConverter.newParams("marketid", "E");
            postData.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
            postData.put("unitid", String.valueOf(activity.sessionCount));
            new HttpRequestTask(
                    "https://api.textbook.example/v3/bookdata/sentancelist2",
                    38,
                    postData,
                    activity
            ).executeOnExecutor(taskExecutor);

            // The section bar stays hidden until the response tells whether the rows have
            // sections.
            sectionTitle.setVisibility(View.GONE);

            prevSectionButton.setVisibility(View.INVISIBLE);
            nextSectionButton.setVisibility(View.INVISIBLE);
        } else if (activity.textbookUnits != null && activity.textbookUnits.size() > 0) {
            PageItem textbookUnit = activity.textbookUnits.get(0);
            if (textbookUnit != null) {
                // The first row of the cached section supplies the title; a blank title falls back
                // to a formatted "Section" label with the number.
                int sectionNo = textbookUnit.sectionNo;
                String unitTitle = textbookUnit.sectionTitle;
                // A section number of 0 means the rows carry no sections, so the title and both
                // buttons are hidden.
                if (sectionNo > 0) {
                    if (unitTitle.trim().length() <= 0) {
                        unitTitle = AudioConverter.formatSection("Section ", sectionNo);
                    }
                    sectionTitle.setVisibility(View.VISIBLE);
                    sectionTitle.setText(unitTitle);
                    // Previous is shown only when rows exist before the shown section, that is
                    // when offset is above zero.
                    if (activity.offset <= 0) {
                        prevSectionButton.setVisibility(View.INVISIBLE);
                    } else {
                        prevSectionButton.setVisibility(View.VISIBLE);
                    }
                    // Next is shown when rows remain after the shown section. For example, offset
                    // 4 with 3 shown rows and 10 rows in all gives 7 < 10, so Next is visible.
                    if (activity.offset + activity.textbookUnits.size() < activity.textbookPages.size()) {
                        nextSectionButton.setVisibility(View.VISIBLE);
                    } else {
                        nextSectionButton.setVisibility(View.INVISIBLE);
                    }
                } else {
                    sectionTitle.setVisibility(View.GONE);
                    prevSectionButton.setVisibility(View.INVISIBLE);
                    nextSectionButton.setVisibility(View.INVISIBLE);
                }
            }
        }

        // The adapter shares the very list object in activity.textbookUnits. The section listeners
        // and onResponseData change that list in place and then only notify; replacing the list
        // would leave the adapter on the old one.
        adapter = new WordAdapter(activity.textbookUnits);
        listView.setAdapter(adapter);
        if (!hasMore) {
            adapter.notifyDataSetChanged();
        }

        // 记录学生学习轨迹
        SharedPreferences.Editor sharedPrefsEditor = activity.getApplicationContext().
                getSharedPreferences("YYTXGNShareFiles", 0).edit();
        // The key ends in selectedIndex, so studying the same item again overwrites its entry
        // instead of adding one; apply() commits in the background.
        String key = AudioConverter.newBuilder("ItemStudied").append(activity.selectedIndex).toString();
        String value = AudioConverter.newBuilder("您学习了 ").append(activity.lastTitle).append(" 的课文。").toString();
        sharedPrefsEditor.putString(key, value);
        sharedPrefsEditor.apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Saved for WordAdapter, which inflates rows with it long after this call returns.
        this.inflater = inflater;
        TAG = "TextbookMain";
        layoutId = R.layout.fragment_textbookmain;
        View v = inflater.inflate(R.layout.fragment_textbookmain, container, false);
        return v;
    }

    @Override
    public void onResponseData(int responseCode, String responseMessage, JSONArray elements, String debugInfo, byte[] responseBody) {
        // The request code given to HttpRequestTask picks the branch: 38 is the unit's sentence
        // list and 89 is one word's detail.
        if (responseCode == 38) {
            // The download counters and the bar are reset before this response queues any
            // downloads, so progress counts only this unit's files.
            totalRequests = 0;
            doneCount = 0;
            loadingBar.setProgress(0);
            int lastSectionNo = -1;
            String unitTitle = "";
            if (elements != null) {
                for (int i = 0; i < elements.length(); i++) {
                    // Each row is a JSONArray of fields by position; the opt calls return the
                    // given default when a position is missing, so a short row still yields a
                    // PageItem.
                    JSONArray row = elements.optJSONArray(i);
                    int sentenceIndex = row.optInt(0, -1);
                    // A sentence index of 0 or less, or a missing one (default -1), is treated as
                    // no access to the unit. chapterIndex is set to -1 so the next visit fetches
                    // again, the popup is closed before leaving the page, and the remaining rows
                    // are skipped.
                    if (sentenceIndex <= 0) {
                        activity.chapterIndex = -1;
                        Toast.makeText(activity, "无法读取单元信息，请检查您是否已购买本书。", Toast.LENGTH_SHORT).show();
                        if (popup != null) {
                            popup.dismiss();
                            popup = null;
                        }
                        activity.onBackPressed();
                        return;
                    }

                    // Layout by position: 1 section number, 2 section title, 3 and 4 sentence
                    // audio name and URL, 5 to 11 sentence text and its details, 12 shield count,
                    // 13 to 15 highlights, 16 to 18 word ids, then three six-field word blocks
                    // from 19, 25 and 31, and 37 an extra note. The memory and form pairs are at
                    // 39 to 44.
                    int sectionNo = row.optInt(1, 0);
                    String unitTitle2 = row.optString(2, "");
                    String audioFile = row.optString(3, "");
                    String audioUrl = row.optString(4, "");
                    String sentence = row.optString(5, "");
                    String translation = row.optString(6, "");
                    double startTime = row.optDouble(7, 0.0);
                    double endTime = row.optDouble(8, 0.0);
                    String structure = row.optString(9, "");
                    String example = row.optString(10, "");
                    String grammar = row.optString(11, "");
                    int shieldCount = row.optInt(12, 0);
                    String highlight1 = row.optString(13, "");
                    String highlight2 = row.optString(14, "");
                    String highlight3 = row.optString(15, "");
                    int wid1 = row.optInt(16, 0);
                    int wid2 = row.optInt(17, 0);
                    int wid3 = row.optInt(18, 0);
                    String word1 = row.optString(19, "");
                    String meaning1 = row.optString(20, "");
                    String phonetic1 = row.optString(21, "");
                    String wordaudio1 = row.optString(22, "");
                    String wordaudiourl1 = row.optString(23, "");
                    String extraer1 = row.optString(24, "");
                    String word2 = row.optString(25, "");
                    String meaning2 = row.optString(26, "");
                    String phonetic2 = row.optString(27, "");
                    String wordaudio2 = row.optString(28, "");
                    String wordaudiourl2 = row.optString(29, "");
                    String extraer2 = row.optString(30, "");
                    String word3 = row.optString(31, "");
                    String meaning3 = row.optString(32, "");
                    String phonetic3 = row.optString(33, "");
                    String wordaudio3 = row.optString(34, "");
                    String wordaudiourl3 = row.optString(35, "");
                    String extraer3 = row.optString(36, "");
                    String extraNote = row.optString(37, "");
                    row.optInt(38, -1);
                    String word_mem1 = row.optString(39, "");
                    String word_pattern1 = row.optString(40, "");
                    String word_mem2 = row.optString(41, "");
                    String word_pattern2 = row.optString(42, "");
                    String word_mem3 = row.optString(43, "");
                    String word_pattern3 = row.optString(44, "");

                    PageItem textbookUnit = new PageItem();
                    textbookUnit.sentenceIndex = sentenceIndex;
                    textbookUnit.sectionNo = sectionNo;
                    textbookUnit.sectionTitle = unitTitle2;
                    textbookUnit.audioFile = audioFile;
                    textbookUnit.sentence = sentence;
                    textbookUnit.extraNote = extraNote;
                    textbookUnit.translation = translation;
                    textbookUnit.startTime = startTime;
                    textbookUnit.endTime = endTime;
                    textbookUnit.pattern = structure;
                    textbookUnit.sentenceExample = example;
                    textbookUnit.analysis = grammar;
                    textbookUnit.shieldCount = shieldCount;
                    textbookUnit.highlight1 = highlight1;
                    textbookUnit.highlight2 = highlight2;
                    textbookUnit.highlight3 = highlight3;
                    textbookUnit.word1 = word1;
                    textbookUnit.explain1 = meaning1;
                    textbookUnit.phonetic1 = phonetic1;
                    textbookUnit.audio1 = wordaudio1;
                    textbookUnit.explainDetail1 = extraer1;
                    textbookUnit.wordId1 = wid1;
                    textbookUnit.word2 = word2;
                    textbookUnit.explain2 = meaning2;
                    textbookUnit.phonetic2 = phonetic2;
                    textbookUnit.audio2 = wordaudio2;
                    textbookUnit.explainDetail2 = extraer2;
                    textbookUnit.word3 = word3;
                    textbookUnit.wordId2 = wid2;

                    textbookUnit.mnemonic1 = word_mem1;
                    textbookUnit.wordForm1 = word_pattern1;
                    textbookUnit.mnemonic2 = word_mem2;
                    textbookUnit.wordForm2 = word_pattern2;
                    textbookUnit.mnemonic3 = word_mem3;
                    textbookUnit.wordForm3 = word_pattern3;

                    textbookUnit.wordId3 = wid3;
                    textbookUnit.explain3 = meaning3;
                    textbookUnit.phonetic3 = phonetic3;
                    textbookUnit.audio3 = wordaudio3;
                    textbookUnit.explainDetail3 = extraer3;

                    // New rows take the user's current detail and text-mode settings, which the
                    // section buttons apply again whenever they refill the list.
                    textbookUnit.expanded = showTextDetail;
                    textbookUnit.displayMode = showTextMode;

                    // A download is queued only when the URL is longer than two characters, the
                    // name is not already present or queued, and the name resolves inside
                    // audioDir. The name is recorded at once, so if two rows both name the same
                    // file, only the first one triggers a download.
                    if (audioUrl.length() > 2 && !downloadedPaths.contains(audioFile) && isInAudioDir(audioFile)) {
                        // 下载音频文件。
                        downloadAsset(audioUrl, audioDir + audioFile);
                        downloadedPaths.add(audioFile);
                    }
                    if (wordaudiourl1.length() > 2 && !downloadedPaths.contains(wordaudio1) && isInAudioDir(wordaudio1)) {
                        // 下载音频文件。
                        downloadAsset(wordaudiourl1, audioDir + wordaudio1);
                        downloadedPaths.add(wordaudio1);
                    }
                    if (wordaudiourl2.length() > 2 && !downloadedPaths.contains(wordaudio2) && isInAudioDir(wordaudio2)) {
                        // 下载音频文件。
                        downloadAsset(wordaudiourl2, audioDir + wordaudio2);
                        downloadedPaths.add(wordaudio2);
                    }
                    if (wordaudiourl3.length() > 2 && !downloadedPaths.contains(wordaudio3) && isInAudioDir(wordaudio3)) {
                        // 下载音频文件。
                        downloadAsset(wordaudiourl3, audioDir + wordaudio3);
                        downloadedPaths.add(wordaudio3);
                    }

                    // Every row goes into textbookPages, which the section buttons walk.
                    activity.textbookPages.add(textbookUnit);
                    // The first row's section becomes the displayed section. textbookPages keeps
                    // every row so the section buttons can page through them. Rows are expected to
                    // be grouped by section, since the buttons walk contiguous runs.
                    if (lastSectionNo == -1) {
                        lastSectionNo = sectionNo;
                        unitTitle = unitTitle2;
                    }
                    // Only rows of the first row's section go into textbookUnits. For example,
                    // section numbers 2, 2, 3 add the first two rows.
                    if (lastSectionNo == sectionNo) {
                        activity.textbookUnits.add(textbookUnit);
                    }
                }
            }

            // lastSectionNo is still -1 when no rows arrived and is 0 when the rows carry no
            // sections; both cases hide the section bar.
            if (lastSectionNo > 0) {
                if (unitTitle.trim().length() <= 0) {
                    unitTitle = AudioConverter.formatSection("Section ", lastSectionNo);
                }
                sectionTitle.setVisibility(View.VISIBLE);
                prevSectionButton.setVisibility(View.INVISIBLE);
                // Next appears only when the first section is shorter than the whole unit, because
                // offset is 0 here.
                if (activity.textbookUnits.size() < activity.textbookPages.size()) {
                    nextSectionButton.setVisibility(View.VISIBLE);
                } else {
                    nextSectionButton.setVisibility(View.INVISIBLE);
                }
                sectionTitle.setText(unitTitle);
            } else {
                sectionTitle.setVisibility(View.GONE);
                prevSectionButton.setVisibility(View.INVISIBLE);
                nextSectionButton.setVisibility(View.INVISIBLE);
            }

            // The maximum is known only after every row has been seen, so it is set after the
            // loop.
            loadingBar.setMax(totalRequests);
            // Marks the cached lists as belonging to this unit, so onViewCreated reuses them next
            // time.
            activity.chapterIndex = activity.sessionCount;
            adapter.notifyDataSetChanged();
            // When nothing was queued, 0 >= 0 closes the popup at once; otherwise the last
            // download callback closes it.
            if (doneCount >= totalRequests && popup != null) {
                popup.dismiss();
                popup = null;
            }
        } else if (responseCode == 89) {
            // The word data is the first element of the response; without it the page stays as it
            // is.
            JSONArray datas = elements == null ? null : elements.optJSONArray(0);
            if (datas == null) {
                return;
            }

            WordDialog wordDialog = new WordDialog(activity, datas, 12, null);
            if (wordDialog.dialog != null && wordDialog.dialog.getWindow() != null) {
                wordDialog.dialog.getWindow().setContentView(wordDialog.rootView);
                // The dialog is sized to 95% of the screen width and 90% of its height.
                wordDialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.95), (int) (MainApp.screenHeight * 0.9));
                wordDialog.dialog.setCancelable(true);
                wordDialog.dialog.show();
            }
        }
    }

    /**
     * One sentence row from the server plus view state: expanded, displayMode, highlighted and the
     * score fields. Instances live in the activity's lists, so this state survives the page's
     * views being rebuilt.
     */
    public static class PageItem {
        public boolean expanded;
        public int displayMode;
        public boolean highlighted;
        /**
         * -1 means the sentence has not been scored in this session; showUnit shows a saved score
         * only when this is 0 or more.
         */
        public int shieldLevel;
        public String scoreText;
        public String scoreDetail;

        public int sentenceIndex;
        public int sectionNo;
        public String sectionTitle;
        public String audioFile;
        public String sentence;
        public String extraNote;
        public String translation;
        public double startTime;
        public double endTime;
        /**
         * Segment bounds in seconds chosen by resolveAudioPath: the sentence's start and end in
         * the original audio, or 0 and 0 for a whole recording file, where an end of 0 means play
         * to the end.
         */
        public double playFrom;
        public double playTo;
        public String highlight1;
        public String highlight2;
        public String highlight3;
        public String pattern;
        public String sentenceExample;
        public String analysis;
        /**
         * showUnit treats a value above 0 as "this sentence is scored".
         */
        public int shieldCount;

        public String word1;
        public String explain1;
        public String phonetic1;
        public String audio1;
        public String explainDetail1;
        public int wordId1;

        public String word2;
        public String explain2;
        public String phonetic2;
        public String audio2;
        public String explainDetail2;
        public int wordId2;

        public String word3;
        public int wordId3;
        public String explain3;
        public String phonetic3;
        public String audio3;
        public String explainDetail3;

        /**
         * The constructor does not set these six fields, so they stay null unless the server row
         * filled them; getView tests them with TextUtils.isEmpty, which accepts null.
         */
        public String mnemonic1;
        public String mnemonic2;
        public String mnemonic3;
        public String wordForm1;
        public String wordForm2;
        public String wordForm3;

        /**
         * Strings start empty rather than null so the trim().length() checks in getView are safe
         * for rows that lack a field. expanded starts true, and onResponseData overwrites it with
         * the setting.
         */
        public PageItem() {
            expanded = true;
            displayMode = 0;
            highlighted = false;
            shieldLevel = -1;
            scoreText = "";
            scoreDetail = "";

            sentenceIndex = 0;
            sectionNo = 0;
            sectionTitle = "";
            audioFile = "";
            sentence = "";
            extraNote = "";
            translation = "";
            startTime = 0.0;
            endTime = 0.0;
            playFrom = 0.0;
            playTo = 0.0;
            highlight1 = "";
            highlight2 = "";
            highlight3 = "";
            pattern = "";
            sentenceExample = "";
            analysis = "";
            shieldCount = 0;

            word1 = "";
            explain1 = "";
            phonetic1 = "";
            audio1 = "";
            explainDetail1 = "";
            wordId1 = 0;

            word2 = "";
            explain2 = "";
            phonetic2 = "";
            audio2 = "";
            explainDetail2 = "";
            word3 = "";
            wordId2 = 0;

            wordId3 = 0;
            explain3 = "";
            phonetic3 = "";
            audio3 = "";
            explainDetail3 = "";
        }
    }

    /**
     * Receives the evaluation result for the sentence being read. It stores the result on the
     * current PageItem so showUnit can show it again later, then updates the score line and
     * shields.
     */
    public class ScoreHandler implements AudioScoreCallback.ScoreResultListener {
        @Override
        public void onResult(int statusCode, String score, int shieldLevel, String scoreDetail) {
            // Status 0 is a result; any other status only hides the shields.
            if (statusCode == 0) {
                // The score is stored on the row that currentIndex points at, and only when that
                // index is valid for the current section.
                if (currentIndex >= 0 && currentIndex < activity.textbookUnits.size()) {
                    PageItem textbookUnit = activity.textbookUnits.get(currentIndex);
                    textbookUnit.shieldLevel = shieldLevel;
                    textbookUnit.scoreText = score;
                    textbookUnit.scoreDetail = scoreDetail;
                }

                String scoreText2 = AudioConverter.joinAll(String.format(Locale.CHINESE, "得分：%s", score), " ", scoreDetail);
                scoreText.setText(scoreText2);
                scoreProgress.setVisibility(View.INVISIBLE);
                // Shields 1 to 5 fill when shieldLevel reaches their number. For example, level 3
                // gives three full shields and two empty ones.
                if (shieldLevel >= 1) {
                    shield1.setImageResource(R.drawable.ic_shield_full);
                } else {
                    shield1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (shieldLevel >= 2) {
                    shield2.setImageResource(R.drawable.ic_shield_full);
                } else {
                    shield2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (shieldLevel >= 3) {
                    shield3.setImageResource(R.drawable.ic_shield_full);
                } else {
                    shield3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (shieldLevel >= 4) {
                    shield4.setImageResource(R.drawable.ic_shield_full);
                } else {
                    shield4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (shieldLevel >= 5) {
                    shield5.setImageResource(R.drawable.ic_shield_full);
                } else {
                    shield5.setImageResource(R.drawable.ic_shield_full_u);
                }
                shieldLayout.setVisibility(View.VISIBLE);

            } else {
                shieldLayout.setVisibility(View.INVISIBLE);
            }
            // Records that the score has arrived. PlaybackTimer.onFinish and PlayClickListener
            // restore the record controls only when this flag is set.
            hasAudioLoaded = true;
            // resumeAfterRecord is set when playback of the recording has ended. Together the two
            // flags restore the controls and return playState to 0 once both events have happened.
            if (resumeAfterRecord) {
                // 恢复显示
                recordIcon.setImageLevel(1);
                // The record-again icon turns on, and the play-recording icon turns on only when
                // the learner's wav exists and is not empty.
                String audioPath = AudioConverter.buildPath(
                        new StringBuilder().append(audioDir).append(MainApp.settings.selectedLessonId).append("_"),
                        sentenceIndex, ".wav");
                File audioFile = new File(audioPath);
                if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                    playRecordIcon.setImageLevel(1);
                } else {
                    playRecordIcon.setImageLevel(0);
                }
                playState = 0;
            }
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
            // Taps on sentences are ignored while recording (state 1) or while a recording plays
            // (state 3).
            if (playState != 0) {
                return;
            }
            // 停止播放动作。
            stopPlayback();

            if (index < activity.textbookUnits.size() && index >= 0) {
                PageItem textbookUnit = activity.textbookUnits.get(index);
                if (textbookUnit == null) {
                    return;
                }
                // Selects and plays the tapped sentence; nothing plays if its audio file is
                // missing.
                showSegment(index);

                // 通知列表刷新。
                adapter.notifyDataSetInvalidated();

                // In follow-read mode the tapped sentence also fills the record panel and sets
                // sentenceIndex, which recording needs.
                if (((boolean) pronunButton.getTag())) {
                    showUnit(textbookMain.this, textbookUnit);
                }
            }
        }
    }

    public class ItemPlayListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Word clips cannot start while recording or while a recording plays.
            if (playState != 0) {
                return;
            }

            // 停止播放动作。
            stopPlayback();

            // getView sets this tag to the word's audio path only when the file exists; a path
            // shorter than three characters is ignored.
            String path = (String) view.getTag();
            if (path.length() < 3) {
                return;
            }

            // 获取控件中附加的文件名，播放对应的文件。
            mediaPlayer.reset();
            try {
                currentAudioPath = path;
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // hasPlayed false marks this as a word clip. Continuous reading then does not move on
            // afterwards, and PlayClickListener resumes it through the icon instead of a sentence
            // highlight.
            hasPlayed = false;

            // Start and end of 0 make the segment the whole file.
            int duration = initSegment(0.0, 0.0);
            startPlayback(duration);
            // The icon shows level 0 while playing; stopPlayback sets it back to 1 if its file
            // still exists.
            playingView = (ImageView) view;
            playingView.setImageLevel(0);
        }
    }

    /**
     * Picks the file for a sentence and sets its playFrom and playTo as a side effect. In
     * follow-read mode or with OriginalSound on, it returns the original audio trimmed to the
     * sentence. Otherwise it prefers the learner's recording, built from audioDir, the lesson id,
     * an underscore, the sentence index and ".wav", played whole, and falls back to the original
     * audio when that recording is missing or empty.
     */
    public final String resolveAudioPath(PageItem textbookUnit) {
        String audioPath;

        if ((boolean) pronunButton.getTag() || originalSound) {
            textbookUnit.playFrom = textbookUnit.startTime;
            textbookUnit.playTo = textbookUnit.endTime;
            return audioDir + textbookUnit.audioFile;
        }

        audioPath = AudioConverter.buildPath(
                new StringBuilder().append(audioDir).append(MainApp.settings.selectedLessonId).append("_"),
                textbookUnit.sentenceIndex, ".wav");
        File audioFile = new File(audioPath);

        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            textbookUnit.playFrom = 0;
            textbookUnit.playTo = 0;
        } else {
            audioPath = audioDir + textbookUnit.audioFile;
            textbookUnit.playFrom = textbookUnit.startTime;
            textbookUnit.playTo = textbookUnit.endTime;
        }
        return audioPath;
    }

    /**
     * These six values come from loadSettings. Follow-read mode turns off readTextContinue and
     * showTextDetail for the session only, without writing to the preferences.
     */
    public boolean readTextContinue;
    public boolean showTextDetail;
    public boolean originalSound;
    /**
     * Speed in tenths: 10 plays at normal speed and 15 at 1.5 times.
     */
    public int textSpeed;
    /**
     * 1 shows only the sentence, 2 only the translation, and any other value shows both.
     */
    public int showTextMode;
    /**
     * Extra seconds of recording time that showUnit adds to each sentence's length.
     */
    public int readTime;
    public MediaPlayer mediaPlayer;
    /**
     * At most one of playTimer and recordTimer runs: startPlayback and the recording start cancel
     * both before creating theirs.
     */
    public PlaybackTimer playTimer;
    public RecordTimer recordTimer;
    public AudioRecorder recorder;
    public int playState; // 0:已停止 1:测评中 3:播放录音
    /**
     * Set when playback of the learner's recording has ended; ScoreHandler uses it to restore the
     * controls.
     */
    public boolean resumeAfterRecord;
    /**
     * Set by ScoreHandler when a score has arrived.
     */
    public boolean hasAudioLoaded;
    public TextView scoreText;
    public ProgressBar scoreProgress;
    public Button pronunButton;
    public LinearLayout shieldLayout, pronunLayout;
    public ImageView shield1, shield2, shield3, shield4, shield5;
    public TextView pronunText;
    public ImageView recordIcon, playRecordIcon;

    /**
     * True when the current playback came from a sentence row, false for a word clip or a
     * recording. Continuous reading requires it to be true.
     */
    public boolean hasPlayed;
    /**
     * Player position in ms where the current segment begins; the seek bar and the time labels
     * count from here.
     */
    public int segmentStartMs;
    /**
     * Length in ms of the current segment; it is also the seek bar's maximum during playback.
     */
    public int segmentDurationMs;

    public ImageButton playButton;
    public TextView progressText;
    public TextView endTimeText;
    public TextView startTimeText;
    public SeekBar seekBar;
    /**
     * Icon of the word clip or recording now playing, or null for a sentence. stopPlayback uses
     * its tag to decide whether to turn it back on.
     */
    public ImageView playingView;
    public int sentenceIndex; // 录音中的句子ID。
    /**
     * Recording limit in seconds set by showUnit, between 2 and 60. It is 0 until showUnit runs,
     * which blocks recording.
     */
    public int maxRecordSeconds;

    /**
     * Reads the shared preferences file that onViewCreated also writes to. When a key is missing,
     * the defaults give normal speed, one extra second, both texts, the sentence-trimmed audio
     * choice, details shown and continuous reading on.
     */
    public final void loadSettings() {
        SharedPreferences sharedPrefs = activity.getApplicationContext().
                getSharedPreferences("YYTXGNShareFiles", 0);
        textSpeed = sharedPrefs.getInt("TextSpeed", 10);
        readTime = sharedPrefs.getInt("ReadTime", 1);
        showTextMode = sharedPrefs.getInt("ShowTextMode", 0);
        originalSound = sharedPrefs.getBoolean("OriginalSound", false);
        showTextDetail = sharedPrefs.getBoolean("ShowTextDetail", true);
        readTextContinue = sharedPrefs.getBoolean("ReadTextContinue", true);
    }

    /**
     * Starts the player and a timer for duration ms of media; a duration of 0 or less does
     * nothing. The speed is changed only on API 23 or later, and only when it differs from the
     * setting by more than 0.01.
     */
    public final void startPlayback(long duration) {
        if (duration <= 0) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            float targetSpeed = textSpeed / 10.0f;
            if (Math.abs(mediaPlayer.getPlaybackParams().getSpeed() - targetSpeed) > 0.01) {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(textSpeed / 10.0f));
            }
        }
        mediaPlayer.start();
        playButton.setImageResource(R.drawable.ic_pause);
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        // play 播放。
        duration = duration * 10 / textSpeed;
        // Ticks every 17 ms, about 60 per second, to move the seek bar.
        playTimer = new PlaybackTimer(duration, 17);
        playTimer.start();
    }

    /**
     * Sets the segment from seconds, resets the labels and seek bar, and returns the length in ms.
     * For example, 2.5 to 7.25 gives a start of 2500 and a length of 4750, shown as "0:04.750".
     */
    public final int initSegment(double startTime, double endTime) {
        segmentStartMs = (int) (startTime * 1000);
        if (endTime > 0.001) {
            segmentDurationMs = (int) ((endTime - startTime) * 1000);
        } else {
            // An end of 0 or close to it means "to the end of the file": the player's duration
            // minus the start.
            segmentDurationMs = mediaPlayer.getDuration() - segmentStartMs;
        }
        startTimeText.setText("0:00.000");
        progressText.setText("0:00.000");

        // Splits ms into m:ss.mmm. For example, 75250 ms gives 75 s, so 1 minute, 15 s and 250 ms,
        // shown as "1:15.250".
        int seconds = segmentDurationMs / 1000;
        int minutes = seconds / 60;
        seconds -= minutes * 60;
        int milliseconds = segmentDurationMs % 1000;
        String timeText = String.format(Locale.CHINESE, "%d:%02d.%03d", minutes, seconds, milliseconds);
        endTimeText.setText(timeText);
        seekBar.setMax(segmentDurationMs);
        seekBar.setProgress(0);

        return segmentDurationMs;
    }

    /**
     * Pauses rather than stops, so the file stays prepared, and showSegment can seek within it
     * again without reloading.
     */
    public final void stopPlayback() {
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        playButton.setImageResource(R.drawable.ic_bottom_play);
        // A word or recording icon returns to level 1 only if its file still exists. A tag that is
        // missing or shorter than three characters ends the method here, before the highlight
        // step.
        if (playingView != null) {
            String audioPath = (String) playingView.getTag();
            if (audioPath == null || audioPath.length() < 3)
                return;
            File audioFile = new File(audioPath);
            if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                playingView.setImageLevel(1);
            }
        }
        // Clears the sentence highlight and redraws only when it was set, which avoids needless
        // redraws.
        if (currentIndex >= 0 && currentIndex < activity.textbookUnits.size()) {
            PageItem textbookUnit = activity.textbookUnits.get(currentIndex);
            if (textbookUnit != null && textbookUnit.highlighted) {
                textbookUnit.highlighted = false;
                adapter.notifyDataSetChanged();
            }
        }
    }

    // 播放侦听
    public class PlaybackTimer extends CountDownTimer {
        /**
         * millisInFuture is already scaled for speed, and onFinish is treated as the end of the
         * segment.
         */
        public PlaybackTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // The timer can outlive the page: these guards stop it from touching a finishing
            // activity, a released player, or a timer that stopPlayback has already dropped.
            if (activity.isFinishing()) {
                return;
            }
            if (mediaPlayer == null) {
                return;
            }
            if (playTimer == null) {
                return;
            }

            boolean isPronunEnable = (boolean) pronunButton.getTag();
            // During continuous reading the player is left running, so the audio flows straight
            // into the next sentence; in every other case playback stops and the bar is pinned to
            // its end.
            if (!isPronunEnable && hasPlayed && readTextContinue
                    && playState == 0 && currentIndex + 1 < activity.textbookUnits.size()) {
                // 连续播放，不停止。
            } else {
                stopPlayback();
                progressText.setText(endTimeText.getText());
                seekBar.setProgress(segmentDurationMs);
            }

            // When a recording ends in follow-read mode, the score may not have arrived yet. In
            // that case only resumeAfterRecord is set, and ScoreHandler restores the controls
            // later.
            if (isPronunEnable && playState == 3) {
                resumeAfterRecord = true;
                if (hasAudioLoaded) {
                    // 恢复显示
                    recordIcon.setImageLevel(1);
                    String audioPath = AudioConverter.buildPath(
                            new StringBuilder().append(audioDir).append(MainApp.settings.selectedLessonId).append("_"),
                            sentenceIndex, ".wav");
                    File audioFile = new File(audioPath);
                    if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                        playRecordIcon.setImageLevel(1);
                    } else {
                        playRecordIcon.setImageLevel(0);
                    }
                    playState = 0;
                }
            } else if (!isPronunEnable && hasPlayed && readTextContinue
                    && playState == 0 && currentIndex + 1 < activity.textbookUnits.size()) {
                // 开始下一个句子的播放
                if (playTimer != null) {
                    // The finished timer is dropped before the next one is created.
                    playTimer.cancel();
                    playTimer = null;
                }
                if (currentIndex >= 0 && currentIndex < activity.textbookUnits.size()) {
                    PageItem textbookUnit = activity.textbookUnits.get(currentIndex);
                    if (textbookUnit != null && textbookUnit.highlighted) {
                        textbookUnit.highlighted = false;
                        adapter.notifyDataSetChanged();
                    }
                }

                // Scrolls the next sentence to 30% of the screen height from the top, so it stays
                // in view while it plays.
                listView.setSelectionFromTop(currentIndex + 1, (int) (MainApp.screenHeight * 0.3));

                // 播放下一个句子
                int index = currentIndex + 1;
                if (index >= 0) {
                    if (index >= activity.textbookUnits.size()) {
                        // 通知列表刷新。
                        adapter.notifyDataSetInvalidated();
                    } else {
                        // The next row is marked selected even if its audio turns out to be
                        // missing.
                        adapter.selectedPosition = index;
                        PageItem textbookUnit = activity.textbookUnits.get(index);
                        if (textbookUnit != null) {
                            // This call also sets the row's playFrom and playTo, which the
                            // branches below read.
                            String audioPath = resolveAudioPath(textbookUnit);
                            if (AudioConverter.fileExists(audioPath)) {

                                playingView = null;
                                currentIndex = index;
                                textbookUnit.highlighted = true;
                                hasPlayed = true;

                                // Same file: the player keeps running, so the new segment starts
                                // at the current position rather than at playFrom. This plays
                                // through any gap between the two sentences without a seek.
                                if (audioPath.equals(currentAudioPath)) {
                                    int nextPlayToMs = 0;
                                    // The segment ends where the following sentence starts when it
                                    // uses the same file; otherwise at this row's playTo, or at
                                    // the end of the file. For example, if the current position is
                                    // 6500 and the next start is 7.0 s, the segment is 500 ms
                                    // long.
                                    if (index + 1 < activity.textbookUnits.size()) {
                                        PageItem nextTextbookUnit = activity.textbookUnits.get(index + 1);
                                        if (resolveAudioPath(nextTextbookUnit).equals(currentAudioPath)) {
                                            nextPlayToMs = (int) (nextTextbookUnit.playFrom * 1000);
                                        }
                                    }
                                    if (nextPlayToMs <= 0) {
                                        if (textbookUnit.playTo > 0.001) {
                                            nextPlayToMs = (int) (textbookUnit.playTo * 1000);
                                        } else {
                                            nextPlayToMs = mediaPlayer.getDuration();
                                        }
                                    }

                                    segmentStartMs = mediaPlayer.getCurrentPosition();
                                    segmentDurationMs = nextPlayToMs - segmentStartMs;
                                    startTimeText.setText("0:00.000");
                                    progressText.setText("0:00.000");

                                    int seconds = segmentDurationMs / 1000;
                                    int minutes = seconds / 60;
                                    seconds -= minutes * 60;
                                    int milliseconds = segmentDurationMs % 1000;
                                    String timeText = String.format(Locale.CHINESE, "%d:%02d.%03d", minutes, seconds, milliseconds);
                                    endTimeText.setText(timeText);
                                    seekBar.setMax(segmentDurationMs);
                                    seekBar.setProgress(0);
                                    long millisInFuture = segmentDurationMs;

                                    if (Build.VERSION.SDK_INT >= 23) {
                                        float targetSpeed = textSpeed / 10.0f;
                                        if (Math.abs(mediaPlayer.getPlaybackParams().getSpeed() - targetSpeed) > 0.01) {
                                            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(textSpeed / 10.0f));
                                        }
                                    }
                                    if (playTimer != null) {
                                        playTimer.cancel();
                                        playTimer = null;
                                    }
                                    if (recordTimer != null) {
                                        recordTimer.cancel();
                                        recordTimer = null;
                                    }
                                    // play 播放。
                                    millisInFuture = millisInFuture * 10 / textSpeed;
                                    playTimer = new PlaybackTimer(millisInFuture, 17);
                                    playTimer.start();
                                } else {
                                    // Different file: the old one is paused and the bar pinned to
                                    // its end, then the new file is loaded, seeked to playFrom and
                                    // played through initSegment and startPlayback.
                                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                        mediaPlayer.pause();
                                    }
                                    playButton.setImageResource(R.drawable.ic_bottom_play);
                                    progressText.setText(endTimeText.getText());
                                    seekBar.setProgress(segmentDurationMs);
                                    currentAudioPath = audioPath;
                                    mediaPlayer.reset();
                                    try {
                                        mediaPlayer.setDataSource(audioPath);
                                        mediaPlayer.prepare();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    mediaPlayer.seekTo((int) (textbookUnit.playFrom * 1000));
                                    int duration = initSegment(textbookUnit.playFrom, textbookUnit.playTo);
                                    startPlayback(duration);
                                }
                            } else {
                                // When the next sentence's file is missing, everything stops
                                // instead of skipping ahead.
                                stopPlayback();
                            }
                        }
                    }
                }

                // 通知列表刷新。
                adapter.notifyDataSetInvalidated();
            }
        }

        @Override
        public void onTick(long j) {
            if (activity.isFinishing()) {
                return;
            }
            if (mediaPlayer == null) {
                return;
            }
            if (playTimer == null) {
                return;
            }

            // Progress is measured from the segment start. For example, a player position of 4100
            // with a segment start of 2500 shows "0:01.600".
            int position = mediaPlayer.getCurrentPosition() - segmentStartMs;
            int seconds = position / 1000;
            int minutes = seconds / 60;
            seconds -= minutes * 60;
            int milliseconds = position % 1000;
            String timeText = String.format(Locale.CHINESE, "%d:%02d.%03d", minutes, seconds, milliseconds);
            progressText.setText(timeText);
            seekBar.setProgress(position);
        }
    }

    // 录音计时
    public class RecordTimer extends CountDownTimer {
        /**
         * Total recording length in whole seconds, kept so onTick can turn the remaining time into
         * elapsed time.
         */
        public final int seconds;
        public RecordTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            seconds = (int) (millisInFuture / 1000);
        }

        @Override
        public void onFinish() {
            // The timer reaching zero ends the recording at maxRecordSeconds; the
            // IllegalStateException from stop() is caught and the recorder is dropped.
            if (activity.isFinishing()) {
                return;
            }
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }

        @Override
        public void onTick(long j) {
            // Progress is drawn only while evaluating and while a recorder exists.
            if (playState != 1) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
            if (recorder == null) {
                return;
            }
            // The field seconds is read here; the local of the same name declared below hides it
            // only after this line. For example, a 5 s limit with 3200 ms left gives 1800 ms
            // elapsed, shown as "0:01.800".
            int position = (int) (seconds * 1000 - j);
            if (position > 0 && position < seekBar.getMax()) {
                int milliseconds = position;
                int seconds = milliseconds / 1000;
                int minutes = seconds / 60;
                seconds -= minutes * 60;
                milliseconds %= 1000;
                String timeText = String.format(Locale.CHINESE, "%d:%02d.%03d", minutes, seconds, milliseconds);
                progressText.setText(timeText);
                seekBar.setProgress(position);
            }
        }
    }

    // 拖动进度条的侦听
    public class ProgressListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Runs for both drags and programmatic setProgress calls, so the label always matches
            // the bar.
            int seconds = i / 1000;
            int minutes = seconds / 60;
            seconds -= minutes * 60;
            int milliseconds = i % 1000;
            String timeText = String.format(Locale.CHINESE, "%d:%02d.%03d", minutes, seconds, milliseconds);
            progressText.setText(timeText);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Playback stops while the thumb is dragged, so the timer does not fight the drag.
            stopPlayback();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks to the segment start plus the dragged offset and plays the rest. For example,
            // with a start of 2500, a length of 4750 and a drag to 1000, it seeks to 3500 and
            // plays 3750 ms.
            int newDurationMs = seekBar.getProgress();

            mediaPlayer.seekTo(segmentStartMs + newDurationMs);

            newDurationMs = segmentDurationMs - newDurationMs;
            startPlayback(newDurationMs);
        }
    }

    // 播放按钮点击
    public class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // During an evaluation, the play button ends the recording early by stopping the
            // recorder.
            if (playState == 1) {
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;
                }
                return;
            }
            // A second tap on the play button pauses playback.
            if (mediaPlayer.isPlaying()) {
                // 停止播放
                stopPlayback();
                // Pausing a recording's playback counts as its end, with the same hand-off to
                // ScoreHandler as in PlaybackTimer.onFinish.
                if (playState == 3) {
                    resumeAfterRecord = true;
                    if (hasAudioLoaded) {
                        // 恢复显示
                        recordIcon.setImageLevel(1);
                        String audioPath = AudioConverter.buildPath(
                                new StringBuilder().append(audioDir).append(MainApp.settings.selectedLessonId).append("_"),
                                sentenceIndex, ".wav");
                        File audioFile = new File(audioPath);
                        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                            playRecordIcon.setImageLevel(1);
                        } else {
                            playRecordIcon.setImageLevel(0);
                        }
                        playState = 0;
                    }
                }
            } else {
                // With no sentence chosen yet, play starts at the first row instead of resuming.
                if (currentIndex < 0) {
                    if (listView.getCount() > 0) {
                        // 滚动到第一个项目的位置。
                        listView.setSelectionFromTop(0, (int) (MainApp.screenHeight * 0.3));

                        stopPlayback();
                        showSegment(0);

                        // 通知列表刷新。
                        adapter.notifyDataSetInvalidated();
                    }
                    return;
                }

                // A sentence resume sets the highlight again, because stopPlayback cleared it; a
                // word clip or recording shows its icon as playing instead.
                if (hasPlayed) {
                    PageItem textbookUnit = activity.textbookUnits.get(currentIndex);
                    if (textbookUnit != null) {
                        textbookUnit.highlighted = true;
                    }

                    // 通知列表刷新。
                    adapter.notifyDataSetInvalidated();
                } else {
                    if (playingView != null) {
                        playingView.setImageLevel(0);
                    }
                }
                int progressMs = seekBar.getProgress();
                // When the bar sits at the end of the segment, play starts over from 0 instead of
                // playing nothing.
                if (progressMs == segmentDurationMs) {
                    progressText.setText("0:00.000");
                    seekBar.setProgress(0);
                    progressMs = 0;
                }
                // The player is seeked to the bar's position before the remaining length is
                // played.
                mediaPlayer.seekTo(segmentStartMs + progressMs);

                progressMs = segmentDurationMs - progressMs;
                startPlayback(progressMs);
            }
        }
    }

    // 跟读按钮事件
    public class RecordToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The follow-read flag lives in the button's tag.
            boolean isPronunEnable = (boolean) view.getTag();
            if (!isPronunEnable) {
                pronunButton.setTag(true);
                pronunLayout.setVisibility(View.VISIBLE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(
                        null, getResources().getDrawable(R.drawable.ic_bottom_record_recover),
                        null, null);
                pronunButton.setText("关闭");

                // 关闭连续朗读，不显示详细介绍。
                readTextContinue = false;
                showTextDetail = false;
                // Rows are collapsed only in the shown section; the section buttons apply
                // showTextDetail, now false, to the other rows as they load them.
                for (PageItem textbookUnit : activity.textbookUnits) {
                    textbookUnit.expanded = false;
                }
                // When a sentence is already playing, it becomes the one to record right away.
                if (currentIndex >= 0 && currentIndex < activity.textbookUnits.size()) {
                    PageItem textbookUnit = activity.textbookUnits.get(currentIndex);
                    showUnit(textbookMain.this, textbookUnit);
                }
                adapter.notifyDataSetChanged();
            } else {
                // Leaving follow-read mode is refused while recording or while a recording plays,
                // so the recording and its playback state stay consistent.
                if (playState > 0) {
                    Toast.makeText(activity, "请完成本次语音测评后再退出跟读。", Toast.LENGTH_SHORT).show();
                } else {
                    pronunButton.setTag(false);
                    // Reloading the settings brings back readTextContinue and showTextDetail. The
                    // rows keep their collapsed state until a section change or a fresh load
                    // applies the setting again.
                    loadSettings();
                    pronunLayout.setVisibility(View.GONE);
                    pronunButton.setCompoundDrawablesWithIntrinsicBounds(
                            null, getResources().getDrawable(R.drawable.ic_bottom_record),
                            null, null);
                    pronunButton.setText("跟读");
                }
            }
        }
    }

    // 录音按钮事件
    public class RecordClickListener implements View.OnClickListener {
        // The page, for the conversion helpers that get this listener.
        public final textbookMain textbook = textbookMain.this;

        @Override
        public void onClick(View view) {
            // A tap during evaluation stops the recorder. playState is still 1 after that, so the
            // check below then returns without asking for permission.
            if (playState == 1) {
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;
                }
            }
            if (playState != 0) {
                return;
            }

            // Asks for RECORD_AUDIO; request code 9 is matched in PermissionHandler.
            activity.askPermissions(
                    9,
                    new PermissionHandler(),
                    "android.permission.RECORD_AUDIO");
        }

        /**
         * Starts a recording once permission is granted. It first needs a sentence chosen through
         * showUnit, which sets sentenceIndex and maxRecordSeconds.
         */
        public class PermissionHandler implements BaseActivity.PermissionCallback {
            @Override
            public void onPermissionResult(int requestCode, int[] grantResults) {
                if (requestCode == 9) {
                    // Only the first result is checked, since only one permission was requested.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // 权限已获得，启动录音操作。
                        if (sentenceIndex < 0) {
                            Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                        } else if (maxRecordSeconds >= 1) {
                            // maxRecordSeconds is at least 2 once showUnit has run and 0 before,
                            // so nothing starts before that. The state changes to 1 before the
                            // recorder starts, and that blocks the other controls.
                            playState = 1; // 测评中

                            // The tag has the form lessonId_sentenceIndex. Together with audioDir
                            // it names the file that the wav checks elsewhere look for, with
                            // ".wav" added.
                            String fileTag = String.valueOf(MainApp.settings.selectedLessonId);
                            fileTag += "_" + sentenceIndex;
                            String fullPath = AudioConverter.appendPath(
                                    new StringBuilder(), audioDir, fileTag);
                            // The recorder is a single shared instance, taken only when none is
                            // held.
                            if (recorder == null) {
                                recorder = AudioRecorder.InstanceHolder.INSTANCE;
                            }
                            // 启动录音，传入录音结束后的处理任务。
                            recorder.recordTo(fullPath, new PcmConvertTask(RecordClickListener.this, fullPath, fileTag));
                            // 显示录音进度。
                            stopPlayback();
                            // Playback is stopped first so the bar and labels can show recording
                            // progress instead.
                            recordIcon.setImageLevel(0);
                            playRecordIcon.setImageLevel(0);
                            startTimeText.setText("0:00.000");
                            progressText.setText("0:00.000");
                            seekBar.setProgress(0);

                            // The limit is shown as m:ss.000. For example, 7 gives "0:07.000" and
                            // a bar maximum of 7000.
                            int minutes = maxRecordSeconds / 60;
                            int milliseconds = 0;
                            String timeText = String.format(Locale.CHINESE, "%d:%02d.%03d", minutes, maxRecordSeconds - minutes * 60, milliseconds);
                            endTimeText.setText(timeText);
                            seekBar.setMax(maxRecordSeconds * 1000);
                            seekBar.setProgress(0);
                            playButton.setImageResource(R.drawable.ic_pause);
                            if (playTimer != null) {
                                playTimer.cancel();
                                playTimer = null;
                            }
                            if (recordTimer != null) {
                                recordTimer.cancel();
                                recordTimer = null;
                            }
                            // record 录音
                            recordTimer = new RecordTimer(maxRecordSeconds * 1000, 27);
                            // Ticks every 27 ms; onFinish stops the recorder at the limit.
                            recordTimer.start();
                            recorder.setListener(null);
                        }
                    } else {
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    public class PlayRecordListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The recording can be played only when idle, and only after the page has created the
            // player.
            if (playState != 0) {
                return;
            }
            if (mediaPlayer == null) {
                return;
            }
            String audioPath = AudioConverter.buildPath(
                    new StringBuilder().append(audioDir).append(MainApp.settings.selectedLessonId).append("_"),
                    sentenceIndex, ".wav");
            // The path goes into the icon's tag so stopPlayback can turn the icon back on once the
            // file exists.
            playRecordIcon.setTag(audioPath);
            File audioFile = new File(audioPath);
            if (!audioFile.exists()) {
                return;
            }
            // State 3 marks recording playback; PlaybackTimer.onFinish and PlayClickListener end
            // it through the resumeAfterRecord hand-off.
            playState = 3;
            // 停止基本播放。
            stopPlayback();

            mediaPlayer.reset();
            try {
                currentAudioPath = audioPath;
                mediaPlayer.setDataSource(audioPath);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            hasPlayed = false;

            // The recording is played whole, and hasPlayed false keeps continuous reading from
            // following it.
            int duration = initSegment(0.0, 0.0);
            startPlayback(duration);
            playRecordIcon.setImageLevel(0);
            playingView = playRecordIcon;
        }
    }

    // 展开或收缩按钮
    public class ExpandClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // getView sets the tag to the row's position in textbookUnits.
            int index = (int) view.getTag();
            PageItem textbookUnit = activity.textbookUnits.get(index);
            textbookUnit.expanded = !textbookUnit.expanded;
            adapter.notifyDataSetChanged();
        }
    }

    // 显示当前句子
    public final void showSegment(int index) {
        // A negative index does nothing; an index past the end only redraws the list.
        if (index < 0) {
            return;
        }
        if (index >= activity.textbookUnits.size()) {
            // 通知列表刷新。
            adapter.notifyDataSetInvalidated();
            return;
        }

        // The row is marked selected before its audio is checked, so a row without audio still
        // shows as selected.
        adapter.selectedPosition = index;

        final PageItem textbookUnit = activity.textbookUnits.get(index);
        if (textbookUnit == null) {
            return;
        }

        // The row's playFrom and playTo are set here for the seek and segment below.
        String audioPath = resolveAudioPath(textbookUnit);
        if (!AudioConverter.fileExists(audioPath)) {
            return;
        }

        playingView = null;

        // Reset and prepare happen only when the file changes, so stepping through sentences of
        // one file reuses the prepared player.
        if (!audioPath.equals(currentAudioPath)) {
            mediaPlayer.reset();
            try {
                currentAudioPath = audioPath;
                mediaPlayer.setDataSource(audioPath);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // Clearing the path forces the next call to try loading again instead of trusting
                // a player that failed to prepare.
                currentAudioPath = null;
                return;
            }
        }
        currentIndex = index;
        textbookUnit.highlighted = true;
        // hasPlayed true lets PlaybackTimer.onFinish continue into the next sentence.
        hasPlayed = true;

        // The seek uses ms, converted from the seconds stored on the row.
        mediaPlayer.seekTo((int) (textbookUnit.playFrom * 1000));

        int duration = initSegment(textbookUnit.playFrom, textbookUnit.playTo);
        startPlayback(duration);
    }

    /**
     * Draws the shown section's rows. It reads the list shared with activity.textbookUnits and the
     * page's shared state: selectedPosition, the audio folder and the listeners.
     */
    public class WordAdapter extends BaseAdapter {
        public final ArrayList<PageItem> units;
        /**
         * The row drawn with the selected background, set by showSegment and continuous play; -1
         * means none.
         */
        public int selectedPosition = -1;

        public WordAdapter(ArrayList<PageItem> items) {
            units = items;
        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // The usual holder pattern: view lookups are done once per recycled row. Because rows
            // are recycled, every dynamic part below must be reset on each call.
            if (view == null) {
                view = inflater.inflate(R.layout.item_textbook, viewGroup, false);
                holder = new ViewHolder();
                holder.sentenceView = view.findViewById(R.id.tven);
                holder.translationView = view.findViewById(R.id.tvcn);
                holder.patternLayout = view.findViewById(R.id.llPattern);
                holder.patternView = view.findViewById(R.id.tvPattern);
                holder.exampleLayout = view.findViewById(R.id.llSentanceExample);
                holder.exampleView = view.findViewById(R.id.tvSentanceExample);
                holder.analysisLayout = view.findViewById(R.id.llAnalysis);
                holder.analysisView = view.findViewById(R.id.tvAnalysis);
                holder.detailLayout = view.findViewById(R.id.llDetail);
                holder.word1Layout = view.findViewById(R.id.llWord);
                holder.word2Layout = view.findViewById(R.id.llWord2);
                holder.word3Layout = view.findViewById(R.id.llWord3);
                holder.detailIcon = view.findViewById(R.id.ivDetail);
                holder.word1View = view.findViewById(R.id.tvWorden1);
                holder.phonetic1View = view.findViewById(R.id.tvPhonetic1);
                holder.audio1Icon = view.findViewById(R.id.ivAudio1);
                holder.explain1Layout = view.findViewById(R.id.llExplain1);
                holder.wordDetail1View = view.findViewById(R.id.tvWordDetail1);
                holder.word2View = view.findViewById(R.id.tvWorden2);
                holder.phonetic2View = view.findViewById(R.id.tvPhonetic2);
                holder.audio2Icon = view.findViewById(R.id.ivAudio2);
                holder.explain2Layout = view.findViewById(R.id.llExplain2);
                holder.wordDetail2View = view.findViewById(R.id.tvWordDetail2);
                holder.word3View = view.findViewById(R.id.tvWorden3);
                holder.phonetic3View = view.findViewById(R.id.tvPhonetic3);
                holder.audio3Icon = view.findViewById(R.id.ivAudio3);
                holder.explain3Layout = view.findViewById(R.id.llExplain3);
                holder.wordDetail3View = view.findViewById(R.id.tvWordDetail3);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The background is set on every call, so a recycled row does not keep another row's
            // selection.
            if (selectedPosition == i) {
                view.setBackgroundResource(R.drawable.shape_wordquestion);
            } else {
                view.setBackgroundResource(0);
            }
            PageItem textbookUnit = units.get(i);

            String html = textbookUnit.sentence;
            if (textbookUnit.highlight1.trim().length() > 0) {
                html = html.replace(textbookUnit.highlight1, AudioConverter.newBuilder("<u><font color=\"#FF6702\">")
                        .append(textbookUnit.highlight1).append("</font></u>").toString());
                if (textbookUnit.highlight2.trim().length() > 0) {
                    html = html.replace(textbookUnit.highlight2, AudioConverter.newBuilder("<u><font color=\"#FF6702\">")
                            .append(textbookUnit.highlight2).append("</font></u>").toString());
                    if (textbookUnit.highlight3.trim().length() > 0) {
                        html = html.replace(textbookUnit.highlight3, AudioConverter.newBuilder("<u><font color=\"#FF6702\">")
                                .append(textbookUnit.highlight3).append("</font></u>").toString());
                    }
                }
            }

            holder.sentenceView.setText(Html.fromHtml(html));

            // Called on each redraw, so the icon reflects the current mode and whether a recording
            // exists; it also updates the row's playFrom and playTo.
            String audioPath = resolveAudioPath(textbookUnit);
            File audioFile = new File(audioPath);
            Drawable drawable;
            if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                if (textbookUnit.highlighted) {
                    drawable = activity.getDrawable(
                            R.drawable.ic_icon_indicator_d);
                } else {
                    drawable = activity.getDrawable(
                            R.drawable.ic_icon_indicator);
                }
                // The highlighted variant of the icon marks the row being played.
                holder.sentenceView.setTag(audioPath);
            } else {
                // With no audio, a blank shape still takes the icon's place.
                drawable = activity.getDrawable(R.drawable.shape_none);
            }
            if (drawable != null) {
                // The icon is 24dp square with 2dp padding.
                drawable.setBounds(0, 0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                holder.sentenceView.setCompoundDrawables(drawable, null, null, null);
                holder.sentenceView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
            }

            holder.translationView.setText(Html.fromHtml(textbookUnit.translation));
            // displayMode 1 shows only the sentence, 2 only the translation, and anything else
            // shows both.
            if (textbookUnit.displayMode == 1) {
                holder.sentenceView.setVisibility(View.VISIBLE);
                holder.translationView.setVisibility(View.GONE);
            } else if (textbookUnit.displayMode == 2) {
                holder.sentenceView.setVisibility(View.GONE);
                holder.translationView.setVisibility(View.VISIBLE);
            } else {
                holder.sentenceView.setVisibility(View.VISIBLE);
                holder.translationView.setVisibility(View.VISIBLE);
            }

            // The arrow and detail area appear only when at least one detail part below is filled.
            boolean hasDetail = false;
            if (textbookUnit.pattern.trim().length() > 0) {
                holder.patternLayout.setVisibility(View.VISIBLE);
                // Text is parsed as HTML only when it contains "<", so plain text is shown exactly
                // as stored.
                if (textbookUnit.pattern.contains("<")) {
                    holder.patternView.setText(Html.fromHtml(textbookUnit.pattern));
                } else {
                    holder.patternView.setText(textbookUnit.pattern);
                }
                hasDetail = true;
            } else {
                holder.patternLayout.setVisibility(View.GONE);
            }
            if (textbookUnit.sentenceExample.trim().length() > 0) {
                holder.exampleLayout.setVisibility(View.VISIBLE);
                if (textbookUnit.sentenceExample.contains("<")) {
                    holder.exampleView.setText(Html.fromHtml(textbookUnit.sentenceExample));
                } else {
                    holder.exampleView.setText(textbookUnit.sentenceExample);
                }
                hasDetail = true;
            } else {
                holder.exampleLayout.setVisibility(View.GONE);
            }
            if (textbookUnit.analysis.trim().length() > 0) {
                holder.analysisLayout.setVisibility(View.VISIBLE);
                if (textbookUnit.analysis.contains("<")) {
                    holder.analysisView.setText(Html.fromHtml(textbookUnit.analysis));
                } else {
                    holder.analysisView.setText(textbookUnit.analysis);
                }
                hasDetail = true;
            } else {
                holder.analysisLayout.setVisibility(View.GONE);
            }

            // Words fill in order: word2 is drawn only inside the word1 block, and word3 only
            // inside the word2 block.
            if (textbookUnit.word1.trim().length() > 0) {
                holder.word1Layout.setVisibility(View.VISIBLE);
                holder.word1View.setText(textbookUnit.word1);
                holder.phonetic1View.setText(textbookUnit.phonetic1);
                holder.phonetic1View.setTextColor(getResources().getColor(R.color.colorAndroidText));

                // Word audio paths are built directly from audioDir, whatever the follow-read or
                // recording settings are.
                audioPath = audioDir + textbookUnit.audio1;
                audioFile = new File(audioPath);
                if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                    holder.audio1Icon.setTag(audioPath);
                    holder.audio1Icon.setImageLevel(1);
                    holder.audio1Icon.setOnClickListener(itemPlayListener);
                    holder.audio1Icon.setEnabled(true);
                } else {
                    holder.audio1Icon.setImageLevel(0);
                    holder.audio1Icon.setEnabled(false);
                }

                // Shared layout params for the section heading lines: full width with a 2dp top
                // margin.
                LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int space = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                textLayoutParams.setMargins(0, space, 0, 0);

                // The explanation views are built in code, so the recycled layout is emptied
                // first; otherwise entries would pile up on each redraw.
                holder.explain1Layout.removeAllViews();
                if (textbookUnit.explain1.trim().length() > 0) {
                    TextView textView = new TextView(activity);
                    textView.setLayoutParams(textLayoutParams);
                    textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    textView.setText("【释义】");
                    holder.explain1Layout.addView(textView);

                    // Senses are separated by "|", escaped because split takes a regex. Details
                    // are split the same way and matched by position. For example, "n. apple|v.
                    // eat" gives two senses.
                    String[] items = textbookUnit.explain1.split("\\|");
                    String[] details = textbookUnit.explainDetail1.split("\\|");
                    for (int j = 0; j < items.length; j++) {
                        String item = items[j];
                        if (item.length() > 0) {
                            space = getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                            textView = new TextView(activity);
                            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            textViewParams.setMarginStart(space);
                            textView.setLayoutParams(textViewParams);
                            textView.setText(Html.fromHtml(item));
                            textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                            holder.explain1Layout.addView(textView);

                            // A sense can have fewer details than senses; senses without a
                            // matching detail show only their text.
                            if (j < details.length) {
                                String detailItem = details[j].trim();
                                // A detail that is a single backslash is an empty placeholder and
                                // is skipped.
                                if (detailItem.length() > 0 && !detailItem.equals("\\")) {
                                    // Details are split on CRLF, and only the first three lines
                                    // are drawn (m = 0, 1 and 2).
                                    String[] lines = detailItem.split("\r\n");
                                    for (int m = 0; m < lines.length; m++) {
                                        if (m > 2) {
                                            break;
                                        }
                                        String line = lines[m];
                                        if (line.length() > 0) {
                                            // "##" splits a line into main text and a smaller
                                            // secondary note. The split happens only when "##" is
                                            // not at the very start: "ex2##note" gives "ex2" and a
                                            // 10sp "note".
                                            int pos = line.indexOf("##");
                                            String line3 = "";
                                            if (pos > 0) {
                                                line3 = line.substring(pos + 2);
                                                line = line.substring(0, pos);
                                            }
                                            // Underlined parts are also colored orange, the same
                                            // way as the sentence highlights.
                                            line = line.replace("<u>", "<u><font color=\"#FF6702\">");
                                            line = line.replace("</u>", "</font></u>");

                                            if (line.length() > 0) {
                                                textView = new TextView(activity);
                                                textViewParams = new LinearLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                textViewParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                                textView.setLayoutParams(textViewParams);
                                                textView.setText(Html.fromHtml(line));
                                                textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                                                holder.explain1Layout.addView(textView);
                                            }
                                            if (line3.length() > 0) {
                                                textView = new TextView(activity);
                                                textViewParams = new LinearLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                textViewParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                                textView.setLayoutParams(textViewParams);
                                                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                                                textView.setText(Html.fromHtml(line3));
                                                textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                                holder.explain1Layout.addView(textView);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // A 1dp gray divider goes between senses, never after the last one.
                        if (j < items.length - 1) {
                            View splitView = new View(activity);
                            LinearLayout.LayoutParams splitParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));

                            int x = getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                            splitParams.setMargins(x, 0, x, 0);
                            splitView.setLayoutParams(splitParams);
                            splitView.setBackgroundColor(getResources().getColor(R.color.colorSplitGray));
                            holder.explain1Layout.addView(splitView);
                        }
                    }
                }
                // The memory aid and the word form each get a heading and an indented body, parsed
                // as HTML.
                if (!TextUtils.isEmpty(textbookUnit.mnemonic1)) {
                    TextView textView = new TextView(activity);
                    textView.setLayoutParams(textLayoutParams);
                    textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    textView.setText("【助记】");
                    holder.explain1Layout.addView(textView);
                    textView = new TextView(activity);

                    LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    textViewParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    textView.setLayoutParams(textViewParams);
                    textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    textView.setText(Html.fromHtml(textbookUnit.mnemonic1));
                    holder.explain1Layout.addView(textView);
                }
                if (!TextUtils.isEmpty(textbookUnit.wordForm1)) {
                    TextView textView = new TextView(activity);
                    textView.setLayoutParams(textLayoutParams);
                    textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    textView.setText("【词形】");
                    holder.explain1Layout.addView(textView);
                    textView = new TextView(activity);

                    LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    textViewParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    textView.setLayoutParams(textViewParams);
                    textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    textView.setText(Html.fromHtml(textbookUnit.wordForm1));
                    holder.explain1Layout.addView(textView);
                }
                // The word id in the tag is what WordDetailListener sends to the server.
                holder.wordDetail1View.setTag(textbookUnit.wordId1);
                holder.wordDetail1View.setOnClickListener(wordDetailListener);

                // word2 is considered only when word1 exists; when it is blank, the word2 and
                // word3 areas are both hidden.
                if (textbookUnit.word2.trim().length() > 0) {
                    holder.word2Layout.setVisibility(View.VISIBLE);
                    holder.word2View.setText(textbookUnit.word2);
                    holder.phonetic2View.setText(textbookUnit.phonetic2);
                    holder.phonetic2View.setTextColor(getResources().getColor(R.color.colorAndroidText));

                    // The second word follows the same pattern as the first: an audio icon when
                    // the file exists, then the senses, memory aid and form.
                    audioPath = audioDir + textbookUnit.audio2;
                    audioFile = new File(audioPath);
                    boolean audio2Enabled;
                    if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                        holder.audio2Icon.setTag(audioPath);
                        holder.audio2Icon.setImageLevel(1);
                        holder.audio2Icon.setOnClickListener(itemPlayListener);
                        audio2Enabled = true;
                    } else {
                        holder.audio2Icon.setImageLevel(0);
                        audio2Enabled = false;
                    }
                    holder.audio2Icon.setEnabled(audio2Enabled);

                    holder.explain2Layout.removeAllViews();
                    if (textbookUnit.explain2.trim().length() > 0) {
                        TextView textView = new TextView(activity);
                        textView.setLayoutParams(textLayoutParams);
                        textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        textView.setText("【释义】");
                        holder.explain2Layout.addView(textView);

                        String[] items = textbookUnit.explain2.split("\\|");
                        String[] details = textbookUnit.explainDetail2.split("\\|");
                        for (int j = 0; j < items.length; j++) {
                            String item = items[j];
                            if (item.length() > 0) {
                                space = getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                                textView = new TextView(activity);
                                LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                textViewParams.setMarginStart(space);
                                textView.setLayoutParams(textViewParams);
                                textView.setText(Html.fromHtml(item));
                                textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                                holder.explain2Layout.addView(textView);

                                if (j < details.length) {
                                    String detailItem = details[j].trim();
                                    if (detailItem.length() > 0 && !detailItem.equals("\\")) {
                                        String[] lines = detailItem.split("\r\n");
                                        for (int m = 0; m < lines.length; m++) {
                                            if (m > 2) {
                                                break;
                                            }
                                            String line = lines[m];
                                            if (line.length() > 0) {
                                                int pos = line.indexOf("##");
                                                String line3 = "";
                                                if (pos > 0) {
                                                    line3 = line.substring(pos + 2);
                                                    line = line.substring(0, pos);
                                                }
                                                line = line.replace("<u>", "<u><font color=\"#FF6702\">");
                                                line = line.replace("</u>", "</font></u>");

                                                if (line.length() > 0) {
                                                    textView = new TextView(activity);
                                                    textViewParams = new LinearLayout.LayoutParams(
                                                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                    textViewParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                                    textView.setLayoutParams(textViewParams);
                                                    textView.setText(Html.fromHtml(line));
                                                    textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                                                    holder.explain2Layout.addView(textView);
                                                }
                                                if (line3.length() > 0) {
                                                    textView = new TextView(activity);
                                                    textViewParams = new LinearLayout.LayoutParams(
                                                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                    textViewParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                                    textView.setLayoutParams(textViewParams);
                                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                                                    textView.setText(Html.fromHtml(line3));
                                                    textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                                    holder.explain2Layout.addView(textView);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (j < items.length - 1) {
                                View splitView = new View(activity);
                                LinearLayout.LayoutParams splitParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));

                                int x = getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                                splitParams.setMargins(x, 0, x, 0);
                                splitView.setLayoutParams(splitParams);
                                splitView.setBackgroundColor(getResources().getColor(R.color.colorSplitGray));
                                holder.explain2Layout.addView(splitView);
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(textbookUnit.mnemonic2)) {
                        TextView textView = new TextView(activity);
                        textView.setLayoutParams(textLayoutParams);
                        textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        textView.setText("【助记】");
                        holder.explain2Layout.addView(textView);
                        textView = new TextView(activity);

                        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        textViewParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                        textView.setLayoutParams(textViewParams);
                        textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        textView.setText(Html.fromHtml(textbookUnit.mnemonic2));
                        holder.explain2Layout.addView(textView);
                    }
                    if (!TextUtils.isEmpty(textbookUnit.wordForm2)) {
                        TextView textView = new TextView(activity);
                        textView.setLayoutParams(textLayoutParams);
                        textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        textView.setText("【词形】");
                        holder.explain2Layout.addView(textView);
                        textView = new TextView(activity);

                        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        textViewParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                        textView.setLayoutParams(textViewParams);
                        textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        textView.setText(Html.fromHtml(textbookUnit.wordForm2));
                        holder.explain2Layout.addView(textView);
                    }
                    holder.wordDetail2View.setTag(textbookUnit.wordId2);
                    holder.wordDetail2View.setOnClickListener(wordDetailListener);

                    // The third word is drawn only when the second one exists.
                    if (textbookUnit.word3.trim().length() > 0) {
                        holder.word3Layout.setVisibility(View.VISIBLE);
                        holder.word3View.setText(textbookUnit.word3);
                        holder.phonetic3View.setText(textbookUnit.phonetic3);
                        holder.phonetic3View.setTextColor(getResources().getColor(R.color.colorAndroidText));

                        audioPath = audioDir + textbookUnit.audio3;
                        audioFile = new File(audioPath);
                        boolean audio3Enabled;
                        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                            holder.audio3Icon.setTag(audioPath);
                            holder.audio3Icon.setImageLevel(1);
                            holder.audio3Icon.setOnClickListener(itemPlayListener);
                            audio3Enabled = true;
                        } else {
                            holder.audio3Icon.setImageLevel(0);
                            audio3Enabled = false;
                        }
                        holder.audio3Icon.setEnabled(audio3Enabled);

                        holder.explain3Layout.removeAllViews();
                        if (textbookUnit.explain3.trim().length() > 0) {
                            TextView textView = new TextView(activity);
                            textView.setLayoutParams(textLayoutParams);
                            textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            textView.setText("【释义】");
                            holder.explain3Layout.addView(textView);

                            String[] items = textbookUnit.explain3.split("\\|");
                            String[] details = textbookUnit.explainDetail3.split("\\|");
                            for (int j = 0; j < items.length; j++) {
                                String item = items[j];
                                if (item.length() > 0) {
                                    space = getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                                    textView = new TextView(activity);
                                    LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    textViewParams.setMarginStart(space);
                                    textView.setLayoutParams(textViewParams);
                                    textView.setText(Html.fromHtml(item));
                                    textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                                    holder.explain3Layout.addView(textView);

                                    if (j < details.length) {
                                        String detailItem = details[j].trim();
                                        if (detailItem.length() > 0 && !detailItem.equals("\\")) {
                                            String[] lines = detailItem.split("\r\n");
                                            for (int m = 0; m < lines.length; m++) {
                                                if (m > 2) {
                                                    break;
                                                }
                                                String line = lines[m];
                                                if (line.length() > 0) {
                                                    int pos = line.indexOf("##");
                                                    String line3 = "";
                                                    if (pos > 0) {
                                                        line3 = line.substring(pos + 2);
                                                        line = line.substring(0, pos);
                                                    }
                                                    line = line.replace("<u>", "<u><font color=\"#FF6702\">");
                                                    line = line.replace("</u>", "</font></u>");

                                                    if (line.length() > 0) {
                                                        textView = new TextView(activity);
                                                        textViewParams = new LinearLayout.LayoutParams(
                                                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                        textViewParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                                        textView.setLayoutParams(textViewParams);
                                                        textView.setText(Html.fromHtml(line));
                                                        textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                                                        holder.explain3Layout.addView(textView);
                                                    }
                                                    if (line3.length() > 0) {
                                                        textView = new TextView(activity);
                                                        textViewParams = new LinearLayout.LayoutParams(
                                                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                        textViewParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                                        textView.setLayoutParams(textViewParams);
                                                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                                                        textView.setText(Html.fromHtml(line3));
                                                        textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                                        holder.explain3Layout.addView(textView);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (j < items.length - 1) {
                                    View splitView = new View(activity);
                                    LinearLayout.LayoutParams splitParams = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));

                                    int x = getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                                    splitParams.setMargins(x, 0, x, 0);
                                    splitView.setLayoutParams(splitParams);
                                    splitView.setBackgroundColor(getResources().getColor(R.color.colorSplitGray));
                                    holder.explain3Layout.addView(splitView);
                                }
                            }
                        }
                        if (!TextUtils.isEmpty(textbookUnit.mnemonic3)) {
                            TextView textView = new TextView(activity);
                            textView.setLayoutParams(textLayoutParams);
                            textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            textView.setText("【助记】");
                            holder.explain3Layout.addView(textView);
                            textView = new TextView(activity);

                            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            textViewParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                            textView.setLayoutParams(textViewParams);
                            textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            textView.setText(Html.fromHtml(textbookUnit.mnemonic3));
                            holder.explain3Layout.addView(textView);
                        }
                        if (!TextUtils.isEmpty(textbookUnit.wordForm3)) {
                            TextView textView = new TextView(activity);
                            textView.setLayoutParams(textLayoutParams);
                            textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            textView.setText("【词形】");
                            holder.explain3Layout.addView(textView);
                            textView = new TextView(activity);

                            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            textViewParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                            textView.setLayoutParams(textViewParams);
                            textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            textView.setText(Html.fromHtml(textbookUnit.wordForm3));
                            holder.explain3Layout.addView(textView);
                        }
                        holder.wordDetail3View.setTag(textbookUnit.wordId3);
                        holder.wordDetail3View.setOnClickListener(wordDetailListener);
                    } else {
                        holder.word3Layout.setVisibility(View.GONE);
                    }
                } else {
                    holder.word2Layout.setVisibility(View.GONE);
                    holder.word3Layout.setVisibility(View.GONE);
                }
                // A first word counts as detail, so the row gets its expand arrow.
                hasDetail = true;
            } else {
                holder.word1Layout.setVisibility(View.GONE);
            }
            if (hasDetail) {
                // The arrow's direction follows the row's expanded flag.
                if (textbookUnit.expanded) {
                    holder.detailIcon.setImageResource(R.drawable.ic_arrow_single_left);
                    holder.detailLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.detailIcon.setImageResource(R.drawable.ic_arrow_single_right);
                    holder.detailLayout.setVisibility(View.GONE);
                }
                holder.detailIcon.setVisibility(View.VISIBLE);
                // The arrow's tag is the row position that ExpandClickListener toggles.
                holder.detailIcon.setTag(i);
                holder.detailIcon.setOnClickListener(expandListener);
            } else {
                holder.detailIcon.setVisibility(View.GONE);
                holder.detailLayout.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Caches one row's child views so getView finds them only when a row is first inflated.
         */
        public class ViewHolder {
            public TextView sentenceView, translationView;
            public TextView patternView, exampleView, analysisView;
            public LinearLayout patternLayout, exampleLayout, analysisLayout;
            public LinearLayout detailLayout;
            public LinearLayout word1Layout, word2Layout, word3Layout;
            public TextView word1View, phonetic1View;
            public TextView word2View, phonetic2View;
            public TextView word3View, phonetic3View;
            public ImageView detailIcon, audio1Icon, audio2Icon, audio3Icon;
            public LinearLayout explain1Layout, explain2Layout, explain3Layout;
            public TextView wordDetail1View, wordDetail2View, wordDetail3View;
        }
    }

    /**
     * Fills the follow-read panel for a sentence and sets sentenceIndex, isScored and
     * maxRecordSeconds on the page. These values must be set before RecordClickListener can start
     * a recording.
     */
    public static void showUnit(textbookMain main, PageItem textbookUnit) {
        main.pronunText.setText(textbookUnit.sentence);
        main.sentenceIndex = textbookUnit.sentenceIndex;
        // Only sentences with a shield count above 0 are scored.
        main.isScored = textbookUnit.shieldCount > 0;

        main.recordIcon.setImageLevel(1);

        double seconds;
        // Missing bounds fall back to the length of the file currently loaded in mediaPlayer: the
        // whole file, or from the start to the end of the file.
        if (textbookUnit.endTime < 0.001 && textbookUnit.startTime < 0.001) {
            seconds = main.mediaPlayer.getDuration() / 1000.0;
        } else if (textbookUnit.endTime < 0.001) {
            seconds = main.mediaPlayer.getDuration() / 1000.0 - textbookUnit.startTime;
        } else {
            seconds = textbookUnit.endTime - textbookUnit.startTime;
        }
        // Seconds are rounded up, then readTime is added. For example, a sentence from 1.2 to 4.5
        // s gives 3.3, Math.round(3.8) = 4, plus a readTime of 1 = 5 s.
        main.maxRecordSeconds = (int) Math.round(seconds + 0.5);
        main.maxRecordSeconds += main.readTime;
        // The limit is kept between 2 and 60 seconds.
        if (main.maxRecordSeconds < 2) {
            main.maxRecordSeconds = 2;
        } else if (main.maxRecordSeconds > 60) {
            main.maxRecordSeconds = 60;
        }

        main.scoreProgress.setVisibility(View.INVISIBLE);
        if (!main.isScored) {
            // 无需打分
            main.resetShields();
            main.scoreText.setText("本句不打分。");
        } else if (textbookUnit.shieldLevel >= 0) {
            // A score saved on the row by ScoreHandler is shown again with its shields.
            String scoreLine = String.format(Locale.CHINESE, "得分：%s", textbookUnit.scoreText);
            scoreLine = AudioConverter.join(scoreLine, " ").append(textbookUnit.scoreDetail).toString();
            main.scoreText.setText(scoreLine);
            main.shieldLayout.setVisibility(View.VISIBLE);

            if (textbookUnit.shieldLevel >= 1) {
                main.shield1.setImageResource(R.drawable.ic_shield_full);
            } else {
                main.shield1.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (textbookUnit.shieldLevel >= 2) {
                main.shield2.setImageResource(R.drawable.ic_shield_full);
            } else {
                main.shield2.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (textbookUnit.shieldLevel >= 3) {
                main.shield3.setImageResource(R.drawable.ic_shield_full);
            } else {
                main.shield3.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (textbookUnit.shieldLevel >= 4) {
                main.shield4.setImageResource(R.drawable.ic_shield_full);
            } else {
                main.shield4.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (textbookUnit.shieldLevel >= 5) {
                main.shield5.setImageResource(R.drawable.ic_shield_full);
            } else {
                main.shield5.setImageResource(R.drawable.ic_shield_full_u);
            }
        } else {
            main.resetShields();
            main.scoreText.setText("");
        }
        // The play-recording icon turns on only when this sentence already has a non-empty
        // recording.
        String audioPath = AudioConverter.buildPath(
                new StringBuilder().append(main.audioDir).append(MainApp.settings.selectedLessonId).append("_"),
                main.sentenceIndex, ".wav");
        File audioFile = new File(audioPath);
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            main.playRecordIcon.setImageLevel(1);
        } else {
            main.playRecordIcon.setImageLevel(0);
        }
    }

    /**
     * Shows the shield row with all five shields empty.
     */
    public final void resetShields() {
        shield1.setImageResource(R.drawable.ic_shield_full_u);
        shield2.setImageResource(R.drawable.ic_shield_full_u);
        shield3.setImageResource(R.drawable.ic_shield_full_u);
        shield4.setImageResource(R.drawable.ic_shield_full_u);
        shield5.setImageResource(R.drawable.ic_shield_full_u);
        shieldLayout.setVisibility(View.VISIBLE);
    }

    public ProgressBar loadingBar;
    /**
     * Downloads queued and finished for the current load. They are reset in onResponseData, and
     * the popup closes when the two counts meet.
     */
    public int totalRequests;
    public int doneCount;
    /**
     * Set by showUnit from the sentence's shield count.
     */
    public boolean isScored;

    public class WordDetailListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The tag set by getView is the word id, boxed as an Integer. The response comes back
            // to onResponseData under code 89.
            int wid = (Integer) view.getTag();
            HashMap<String, String> postData = new HashMap<>();
            postData.put("wordid", String.valueOf(wid));
            new HttpRequestTask(
                    "https://api.textbook.example/v3/bookdata/textword",
                    89,
                    postData,
                    activity
            ).executeOnExecutor(taskExecutor);
        }
    }

    /**
     * Resolves both paths with getCanonicalPath and accepts the name only when the result lies
     * under audioDir, so a name containing ".." that leads outside is refused. An IOException also
     * refuses the name.
     */
    private boolean isInAudioDir(String name) {
        try {
            String base = new File(audioDir).getCanonicalPath();
            String target = new File(audioDir + name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * totalRequests is counted before the task starts, and doneCount in onPostResult. When the two
     * meet, the loading popup closes and the list redraws so icons for the new files appear.
     */
    public final void downloadAsset(String url, String path) {
        ++totalRequests;
        // The url and the target path are passed to the task; the callback's path argument is not
        // examined, and each callback counts as one finished download.
        new FileDownloadTask(
                new FileDownloadTask.OnPostExecuteListener() {
                    @Override
                    public void onPostProgress(Integer... values) {
                    }

                    @Override
                    public void onPostResult(String path) {
                        ++doneCount;
                        loadingBar.setProgress(doneCount);

                        if (doneCount >= totalRequests) {
                            if (popup != null) {
                                popup.dismiss();
                                popup = null;
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
        ).executeOnExecutor(taskExecutor, url, path);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup belongs to the window, so it is dismissed explicitly when the view goes away.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }

        // The player is released and set to null; the timer guards check for null, so a late tick
        // does nothing.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The rows outlive this view on the activity, so a stale highlight would show again when
        // the page is rebuilt.
        if (currentIndex >= 0 && currentIndex < activity.textbookUnits.size()) {
            PageItem textbookUnit = activity.textbookUnits.get(currentIndex);
            if (textbookUnit != null && textbookUnit.highlighted) {
                textbookUnit.highlighted = false;
            }
        }
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        // cancel is used here, not stop, when the page goes away during a recording.
        if (recorder != null) {
            recorder.cancel();
            recorder = null;
        }
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
    }

    // 上一节按钮事件
    public class PrevSectionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Nothing comes before the first section.
            if (activity.offset <= 0) {
                return;
            }
            // 停止播放
            stopPlayback();

            // The shared list is emptied in place so the adapter keeps seeing the same object.
            activity.textbookUnits.clear();
            activity.textbookUnits.trimToSize();

            int index = activity.offset - 1;
            String unitTitle = "";
            int lastSectionNo = -1;
            // Walks backwards from the row before the shown section, adding rows to the front
            // while the section number stays the same. For example, with section numbers 1, 1, 2,
            // 2, 2, 3 and offset 5, rows 4, 3 and 2 are taken, and row 1 stops the walk.
            for (; index >= 0; index--) {
                PageItem textbookUnit = activity.textbookPages.get(index);
                textbookUnit.expanded = showTextDetail;
                textbookUnit.displayMode = showTextMode;
                if (lastSectionNo == -1) {
                    // 第一行定义。
                    lastSectionNo = textbookUnit.sectionNo;
                    unitTitle = textbookUnit.sectionTitle;
                }
                if (textbookUnit.sectionNo != lastSectionNo) {
                    break;
                }
                activity.textbookUnits.add(0, textbookUnit);
            }
            // 回到本节的第一句。
            index++;
            // The loop ends one row before the section, so index is moved forward one row to its
            // first row. In the example above, offset becomes 2.
            activity.offset = index;
            // The title is set from the row without the formatted "Section" fallback used when the
            // list is first shown.
            sectionTitle.setText(unitTitle);
            if (activity.offset <= 0) {
                prevSectionButton.setVisibility(View.INVISIBLE);
            } else {
                prevSectionButton.setVisibility(View.VISIBLE);
            }
            if (activity.offset + activity.textbookUnits.size() >= activity.textbookPages.size()) {
                nextSectionButton.setVisibility(View.INVISIBLE);
            } else {
                nextSectionButton.setVisibility(View.VISIBLE);
            }
            // Positions refer to the old list, so the selection and playing state are cleared.
            currentIndex = -1;
            sentenceIndex = -1;
            playingView = null;

            // 通知列表刷新。
            adapter.notifyDataSetChanged();
        }
    }

    // 下一节按钮事件
    public class NextSectionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Nothing comes after the last row.
            if (activity.offset >= activity.textbookPages.size()) {
                return;
            }
            stopPlayback();
            // 切换到下一个。
            int size = activity.textbookUnits.size();
            activity.textbookUnits.clear();
            activity.textbookUnits.trimToSize();

            String unitTitle = "";
            int lastSectionNo = -1;
            // The walk starts right after the shown section. For example, offset 2 with 3 shown
            // rows starts at row 5 and takes rows until the section number changes.
            int index = activity.offset + size;
            for (; index < activity.textbookPages.size(); index++) {
                PageItem textbookUnit = activity.textbookPages.get(index);
                textbookUnit.expanded = showTextDetail;
                textbookUnit.displayMode = showTextMode;
                if (lastSectionNo == -1) {
                    // 第一行定义。
                    lastSectionNo = textbookUnit.sectionNo;
                    unitTitle = textbookUnit.sectionTitle;
                }
                if (textbookUnit.sectionNo != lastSectionNo) {
                    // 到达下一节，结束。
                    break;
                }
                activity.textbookUnits.add(textbookUnit);
            }
            // The new offset is the first row of the new section, since the walk started exactly
            // there.
            activity.offset += size;
            sectionTitle.setText(unitTitle);

            if (activity.offset <= 0) {
                prevSectionButton.setVisibility(View.INVISIBLE);
            } else {
                prevSectionButton.setVisibility(View.VISIBLE);
            }
            // Next hides once the section reaches the last row of textbookPages.
            if (activity.offset + activity.textbookUnits.size() >= activity.textbookPages.size()) {
                nextSectionButton.setVisibility(View.INVISIBLE);
            } else {
                nextSectionButton.setVisibility(View.VISIBLE);
            }
            currentIndex = -1;
            sentenceIndex = -1;
            playingView = null;
            // 通知列表刷新。
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * These static accessors give outside code the audio folder and the shared listeners of a
     * page.
     */
    public static String getAudioDir(textbookMain fragment) {
        return fragment.audioDir;
    }

    public static WordDetailListener getWordDetailListener(textbookMain fragment) {
        return fragment.wordDetailListener;
    }

    public static ExpandClickListener getExpandListener(textbookMain fragment) {
        return fragment.expandListener;
    }

    public static ItemPlayListener getItemPlayListener(textbookMain fragment) {
        return fragment.itemPlayListener;
    }

}
