/*
 * Shows the word list for one textbook unit, fetches it from the server when the unit changed, and
 * plays each word's audio. onViewCreated checks the chosen unit, then either reuses the cached
 * activity.wordEntries or shows a loading popup and sends request 25. onResponseData parses the
 * reply into WordItem objects and queues image and audio downloads. Each download callback updates
 * shared counters, and the popup is dismissed once both the image and the file counters reach
 * their totals. While the popup is non-null, every click handler returns early, so nothing is
 * opened from a half-built list.
 */
package com.brineria.xgntbkt.columns.danci;

import app.audio.recording.TaskExecutors;
import com.brineria.xgntbkt.utilitis.ImageDownloadTask;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import app.audio.recording.HttpRequestTask;

import app.audio.recording.PurchaseDialog;
import app.common.text.AudioConverter;
import app.support.util.helper.misc.AppConfig;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Uses activity, popup, TAG, layoutId and destroyed from TaskExecutors; popup serves both as the
 * loading overlay and as the "still loading" flag.
 */
public class WordsFragment extends TaskExecutors {

    /**
     * File names already on disk or already queued for download. Names are added as soon as a
     * download is queued, so a name shared by several words or questions is fetched only once per
     * response.
     */
    public List<String> downloadedImages;
    public List<String> downloadedAudio;

    /**
     * Folders for the selected book's images and audio, set in onViewCreated before any download
     * or playback path is built from them.
     */
    public String imageDir;
    public String audioDir;
    public MediaPlayer mediaPlayer;

    // Opens the word screen that belongs to the currently selected study mode.
    public static void navigateByMode(WordsFragment fragment, int position) {
        if (fragment.popup != null) return;
        fragment.activity.playClickSound();
        fragment.activity.wordPosition = position;
        // loadState 1 opens the read screen and 2 opens the write screen; any other value,
        // including 0 and 3, opens the main word screen.
        int st = fragment.activity.loadState;
        if (st != 1) {
            if (st != 2) {
                fragment.activity.navController.navigate(R.id.id_wordmain, null, null);
            } else {
                fragment.activity.navController.navigate(R.id.id_wordwrite, null, null);
            }
        } else {
            fragment.activity.navController.navigate(R.id.id_wordread, null, null);
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A non-null popup means the word list is still loading. Taps are ignored
            // until then, because wordEntries may be empty or half built.
            if (popup != null) return;
            // position indexes activity.wordEntries, in the order the server rows were added.
            navigateByMode(WordsFragment.this, position);
        }
    }

    /**
     * totalDownloads and totalImages grow while onResponseData queues work; downloadedCount and
     * loadedImages grow as callbacks finish. The progress bar tracks only the file downloads.
     */
    public int totalDownloads;
    public int downloadedCount;
    public int totalImages;
    public int loadedImages;
    public ProgressBar progressBar;
    /**
     * The loading popup is closed only when both flags are set. Whichever side finishes last
     * checks the other flag and dismisses it.
     */
    public boolean downloadsDone;
    public boolean imagesDone;
    public WordsAdapter adapter;
    /**
     * Reads straight from activity.wordEntries, so it must be notified after that list is rebuilt
     * or a bitmap arrives.
     */
    public class WordsAdapter extends BaseAdapter
    {
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Row views are recycled, so every field below is set again on each bind, including
            // the play icon's tag and state.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_words, parent, false);
                holder = new ViewHolder();
                holder.ivclickplay = (ImageView) convertView.findViewById(R.id.ivclickplay);
                holder.tvAnsBfb = (TextView) convertView.findViewById(R.id.tvWord);
                holder.ReadtvLevel = (TextView) convertView.findViewById(R.id.tvWordcn);
                holder.ivDone = (ImageView) convertView.findViewById(R.id.ivDone);
                holder.tvDone = (TextView) convertView.findViewById(R.id.tvDone);
                holder.ivWord = (ImageView) convertView.findViewById(R.id.ivWord);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Assumes position is within wordEntries; getCount reports the same list's size.
            WordItem item = activity.wordEntries.get(position);
            holder.tvAnsBfb.setText(item.word);
            // Separators become spaces and the phonetic is prefixed with no gap, e.g. phonetic
            // "[kæt]" and meaning "n. cat|pet<br>v. x" display as "[kæt]n. cat pet v. x".
            String meaning = item.meaning.replace("|", " ");
            meaning = item.phonetic + meaning.replace("<br>", " ");
            holder.ReadtvLevel.setText(Html.fromHtml(meaning));
            holder.ivWord.setImageBitmap(item.image);
            // studyState is -1 by default and takes the server value otherwise; it selects the
            // drawable level for the done icon.
            holder.ivDone.setImageLevel(item.studyState);
            holder.tvDone.setText(item.statusText);
            holder.ivclickplay.setOnClickListener(playClickListener);
            // The full audio path travels on the view's tag and is read back in PlayClickListener.
            holder.ivclickplay.setTag(audioDir + item.audioName);
            resetPlayIcon(holder.ivclickplay);
            return convertView;
        }

        @Override
        public int getCount() {
            return activity.wordEntries.size();
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        public class ViewHolder {
            public TextView tvAnsBfb;
            public TextView ReadtvLevel;
            public ImageView ivclickplay;
            public ImageView ivDone;
            public TextView tvDone;
            public ImageView ivWord;
        }
    }

    public class MenuClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Besides the loading check, the menu needs the unit list; without it the click does
            // nothing.
            if (popup != null) return;
            if (activity.questionList == null) return;
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, view);
            Menu menu = popupMenu.getMenu();
            // One menu entry per unit, with item id index + 1 and order index, so entries keep the
            // questionList order.
            for (int i = 0, count = activity.questionList.size(); i < count; i++)
            {
                HashMap<String, Object> mapitem = activity.questionList.get(i);
                String unitName = (String) mapitem.get("UnitName");
                String unitTitle = (String) mapitem.get("UnitTitle");
                if (unitName == null) unitName = "";
                if (unitTitle == null) unitTitle = "";
                // When UnitName and UnitTitle differ, both are combined in the label; when they
                // are equal (including both missing), only one is shown.
                if (!unitName.equals(unitTitle))
                {
                    unitName = AudioConverter.joinAll(unitName, " ", unitTitle);
                }
                MenuItem menuItem = menu.add(Menu.NONE, i + 1, i, unitName);
                // Units with UserType 0 or below are listed but cannot be chosen.
                if (((Integer) mapitem.get("UserType")) <= 0)
                {
                    menuItem.setEnabled(false);
                }
            }
            MenuListener menuListener = new MenuListener();
            popupMenu.setOnMenuItemClickListener(menuListener);
            popupMenu.show();
        }
    }

    public class MenuListener implements PopupMenu.OnMenuItemClickListener
    {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            if (popup != null) return false;
            // Item ids were set to list index plus one when the menu was built, and findMenuIndex
            // is given that offset of 1.
            int index = AudioConverter.findMenuIndex(activity,item,1);
            HashMap<String, Object> mapitem = activity.questionList.get(index);
            String unitName = (String) mapitem.get("UnitName");
            String unitTitle = (String) mapitem.get("UnitTitle");
            if (unitName == null) unitName = "";
            if (unitTitle == null) unitTitle = "";
            if (!unitName.equals(unitTitle))
            {
                unitName = AudioConverter.joinAll(unitName, " ", unitTitle);
            }
            // These three values are read back by onViewCreated of the rebuilt screen:
            // questionIndex picks the unit entry, unitCursor the unit to fetch, lastTitle the
            // header text.
            activity.questionIndex = index;
            activity.unitCursor = (Integer) mapitem.get("UnitID");
            activity.lastTitle = unitName;
            // Navigating to this same screen rebuilds it. Since unitCursor no longer equals
            // lessonIndex, the new unit's words are requested.
            activity.navController.navigate(R.id.id_words, null, null);
            return true;
        }
    }

    public class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The player exists only between onViewCreated and onDestroyView.
            if (mediaPlayer == null) return;
            String audiofile = (String) view.getTag();
            File file = new File(audiofile);
            // A missing or zero-length file means the audio download has not finished yet, so the
            // tap is ignored.
            if (file.exists() && file.length() > 0) {
                // A clip that is still playing has its icon reset through the previously stored
                // playingIcon before the new icon replaces it.
                if (mediaPlayer.isPlaying()) {
                    resetPlayIcon(playingIcon);
                    mediaPlayer.pause();
                }
                playingIcon = (ImageView) view;
                // reset() returns the player to the idle state, which setDataSource needs after an
                // earlier clip.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(audiofile);
                    // prepare() is synchronous and runs on the calling thread. If it fails, the
                    // error is printed and playback is skipped.
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                mediaPlayer.start();
            }
        }
    }

    public PlayClickListener playClickListener;
    public ImageView playingIcon;

    public LayoutInflater inflater;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Inherited flag set as the view is destroyed; the popup is dismissed here so the overlay
        // does not stay on the window after the screen is gone.
        destroyed = true;
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        // Releases the player's native resources; the null check in PlayClickListener then stops
        // later taps.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        TAG = "Words";
        layoutId = R.layout.fragment_words;
        return inflater.inflate(R.layout.fragment_words, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // An index outside the unit list sends the user back to the unit screen before anything is
        // built.
        if (activity.questionIndex < 0 || activity.questionIndex >= activity.questionList.size()) {
            activity.navController.navigate(R.id.id_danci, null, null);
            return;
        }
        HashMap<String, Object> mapitem = activity.questionList.get(activity.questionIndex);
        // Units with UserType 0 or below show the purchase dialog and return to the unit screen,
        // matching the disabled entries in the unit menu.
        if ((Integer) mapitem.get("UserType") <= 0) {
            new PurchaseDialog(activity).show();
            activity.navController.navigate(R.id.id_danci, null, null);
            return;
        }

        // Both paths sit under the app files dir in a folder for the selected book group;
        // downloadFile and isWithinDir later check target paths against them.
        imageDir = AudioConverter.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.settings.selectedGroupId, "/img/");
        audioDir = AudioConverter.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.settings.selectedGroupId, "/audio/");

        // Seeds the sets of known names from the files already on disk, so only missing files are
        // downloaded.
        downloadedImages = AppConfig.listFiles(imageDir);
        downloadedAudio = AppConfig.listFiles(audioDir);

        boolean downloading = false;
        // lessonIndex holds the unit whose words are cached in wordEntries. It is set to
        // unitCursor only in onResponseData, so leaving before the reply arrives makes the next
        // visit request again.
        if (activity.lessonIndex != activity.unitCursor) {
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(false);
            popup.setOutsideTouchable(false);
            // The popup is not touchable or focusable, so it does not consume input. Screen
            // handlers check popup themselves instead.
            popup.setTouchable(false);
            View contentView = View.inflate(getContext(), R.layout.popwindow_loading, null);
            progressBar = (ProgressBar) contentView.findViewById(R.id.pbLoading);
            progressBar.setProgress(0);
            popup.setContentView(contentView);
            View rootView = getActivity().getWindow().getDecorView();
            popup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
            downloading = true;

            // The old list is emptied before being replaced, so nothing still holds the previous
            // unit's entries.
            if (activity.wordEntries != null) {
                activity.wordEntries.clear();
                activity.wordEntries.trimToSize();
                activity.wordEntries = null;
            }
            activity.wordEntries = new ArrayList<>();

            // Requests the word list of the chosen book and unit, limited to question types 1 and
            // 2, the only types whose media onResponseData downloads.
            HashMap<String, String> params = AudioConverter.newParams("marketid", "E");
            params.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
            params.put("unitid", String.valueOf(activity.unitCursor));
            params.put("exercise", "1");
            params.put("type", "(1,2)");
            params.put("count", "2");
            params.put("random", "1");
            // Request code 25 is the one onResponseData checks for; a reply with any other code is
            // ignored there.
            HttpRequestTask httpRequestTask = new HttpRequestTask(
                    "https://app.vocab.example/v3/bookdata/wordlist3", 25, params, activity);
            httpRequestTask.executeOnExecutor(TaskExecutors.taskExecutor);
        }

        super.onViewCreated(view, savedInstanceState);

        playClickListener = new PlayClickListener();
        // One player per view, reused for every word; PlayClickListener resets it before each
        // clip.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Level 0 is set on the icon when a clip is prepared; on completion resetPlayIcon
                // restores it.
                if (playingIcon != null) {
                    playingIcon.setImageLevel(0);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (playingIcon != null) resetPlayIcon(playingIcon);
            }
        });

        ListView lvWords = (ListView) rootView.findViewById(R.id.lvWords);
        TextView tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        tvTitle.setText(activity.lastTitle);
        adapter = new WordsAdapter();
        lvWords.setAdapter(adapter);
        lvWords.setOnItemClickListener(new ItemClickListener());

        // With cached entries there is no reply to wait for, so the list is refreshed at once;
        // otherwise onResponseData refreshes it.
        if (!downloading) adapter.notifyDataSetChanged();

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back navigation is blocked while loading, like every other handler on this
                // screen.
                if (popup != null) return;
                activity.playClickSound();
                activity.navController.navigate(R.id.id_danci, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        final Button btStudy = (Button) rootView.findViewById(R.id.btStudy);
        final Button btFollow = (Button) rootView.findViewById(R.id.btFollow);
        final Button btDictation = (Button) rootView.findViewById(R.id.btDictation);
        final Button btRead = (Button) rootView.findViewById(R.id.btRead);
        // Each mode button works in two steps: the first tap selects its mode and highlights it, a
        // second tap on the selected mode opens the first word in that mode.
        btStudy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 0 pairs with this button; the other buttons use 1, 2 and 3, which
                // navigateByMode maps to screens.
                if (activity.loadState == 0) {
                    navigateByMode(WordsFragment.this, 0);
                    return;
                }
                activity.loadState = 0;
                btStudy.setBackgroundResource(R.drawable.ic_button_primary);
                btFollow.setBackgroundResource(R.drawable.ic_button_accent);
                btDictation.setBackgroundResource(R.drawable.ic_button_accent);
                btRead.setBackgroundResource(R.drawable.ic_button_accent);
            }
        });
        btFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity.loadState == 1) {
                    navigateByMode(WordsFragment.this, 0);
                    return;
                }
                activity.loadState = 1;
                btStudy.setBackgroundResource(R.drawable.ic_button_accent);
                btFollow.setBackgroundResource(R.drawable.ic_button_primary);
                btDictation.setBackgroundResource(R.drawable.ic_button_accent);
                btRead.setBackgroundResource(R.drawable.ic_button_accent);
            }
        });
        btDictation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity.loadState == 2) {
                    navigateByMode(WordsFragment.this, 0);
                    return;
                }
                activity.loadState = 2;
                btStudy.setBackgroundResource(R.drawable.ic_button_accent);
                btFollow.setBackgroundResource(R.drawable.ic_button_accent);
                btDictation.setBackgroundResource(R.drawable.ic_button_primary);
                btRead.setBackgroundResource(R.drawable.ic_button_accent);
            }
        });
        btRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity.loadState == 3) {
                    navigateByMode(WordsFragment.this, 0);
                    return;
                }
                activity.loadState = 3;
                btStudy.setBackgroundResource(R.drawable.ic_button_accent);
                btFollow.setBackgroundResource(R.drawable.ic_button_accent);
                btDictation.setBackgroundResource(R.drawable.ic_button_accent);
                btRead.setBackgroundResource(R.drawable.ic_button_primary);
            }
        });

        // Each time the screen is built, the mode goes back to 0 and the first button is
        // highlighted, whatever was chosen before.
        activity.loadState = 0;
        btStudy.setBackgroundResource(R.drawable.ic_button_primary);
    }

    /**
     * One word of the unit together with its practice questions. Bitmap image stays null until a
     * cached file is decoded or a download finishes.
     */
    public static class WordItem {
        public Bitmap image;
        public ArrayList<HashMap<String, Object>> questions;
        public String phonetic;

        /**
         * Numeric fields default to -1 except wordId, and text fields default to empty strings, so
         * a row missing from a reply still binds without nulls.
         */
        public WordItem() {
            // initialize optional properties
            wordId = 0;
            studyState = -1;
            scoreText1 = "-1";
            score1 = -1;
            scoreText2 = "-1";
            score2 = -1;
            extraValue1 = -1;
            extraValue2 = -1;
            extraValue3 = -1;
            extraValue4 = -1;
            // The default status label is the same one onResponseData picks for a studyState of 0
            // or below.
            statusText = "未学";
            word = "";
            meaning = "";
            this.phonetic = "";
            example = "";
            exampleTranslation = "";
            sentence = "";
            sentenceTranslation = "";
            note = "";
            tipTranslation = "";
            extraText1 = "";
            tip = "";
            audioName = "";
            audioName2 = "";
            audioName3 = "";
            audioName4 = "";
            imageName = "";
            mediaTitle = "";
            remark = "";
            remark2 = "";
            remark3 = "";
            sortOrder = -1;
            sortOrder2 = -1;
            unusedText = "";
            unusedValue = -1;
        }

        public int wordId;
        public int studyState;
        public String scoreText1;
        public int score1;
        public String scoreText2;
        public int score2;

        public int extraValue1;
        public int extraValue2;
        public int extraValue3;
        public int extraValue4;

        public String statusText;

        public String word;
        public String meaning;
        public String example;
        public String exampleTranslation;
        public String sentence;
        public String sentenceTranslation;
        public String note;
        public String tipTranslation;
        public String extraText1;
        public String tip;
        public String audioName;
        public String audioName2;
        public String audioName3;
        public String audioName4;
        public String imageName;
        public String mediaTitle;
        public String remark;
        public String remark2;
        public String remark3;
        public int sortOrder;
        public int sortOrder2;
        public String unusedText;
        public int unusedValue;
    }

    @Override
    public void onResponseData(int requestCode, String urlPath, JSONArray dataArray, String errorMessage, byte[] bodyBytes) {
        if (requestCode == 25) {
            // The list is rebuilt in place, so the adapter created in onViewCreated keeps reading
            // the same object.
            activity.wordEntries.clear();
            activity.wordEntries.trimToSize();
            loadedImages = 0;
            totalImages = 0;
            totalDownloads = 0;
            downloadedCount = 0;
            progressBar.setProgress(0);
            imagesDone = false;
            downloadsDone = false;
            // Counts two per word plus one per question: 3 words with 4 questions each give 3*2 +
            // 12 = 18, stored as the unit's QuestionCount.
            int questionCount = 0;
            if (dataArray != null)
            {
                // A null dataArray leaves the list empty; the totals then stay 0 and the
                // completion check after the loop closes the popup.
                for (int i = 0; i < dataArray.length(); i++)
                {
                    JSONArray ja = dataArray.optJSONArray(i);
                    int idx=0;
                    questionCount+=2;
                    WordItem item = new WordItem();
                    // Each word row is read by position, so every column, even an unused one, must
                    // be read in order to keep idx aligned with the server layout.
                    int itemWordId = ja.optInt(idx++, 0);
                    String itemWord = ja.optString(idx++, "");
                    String itemMeaning = ja.optString(idx++, "");
                    String itemPhonetic = ja.optString(idx++, "");
                    String itemMallSoundFile = ja.optString(idx++, "");
                    String itemMallSound = ja.optString(idx++, "");
                    String itemBookSoundFile = ja.optString(idx++, "");
                    String itemBookSound = ja.optString(idx++, "");
                    String itemMallSoundUS = ja.optString(idx++, "");
                    String itemMallSoundFileUS = ja.optString(idx++, "");
                    String itemMallImageFile = ja.optString(idx++, "");
                    String itemMallImageUrl = ja.optString(idx++, "");
                    // Columns read and discarded only to move idx forward.
                    ja.optString(idx++, "");
                    ja.optString(idx++, "");
                    String itemExample = ja.optString(idx++, "");
                    String itemExampleTranslation = ja.optString(idx++, "");
                    String itemImageName = ja.optString(idx++, "");
                    String itemSentence = ja.optString(idx++, "");
                    String itemSentenceTranslation = ja.optString(idx++, "");
                    String itemNoteName = ja.optString(idx++, "");
                    String itemNoteFile = ja.optString(idx++, "");
                    String itemTip = ja.optString(idx++, "");
                    String itemTipTranslation = ja.optString(idx++, "");
                    String itemExtraName = ja.optString(idx++, "");
                    String itemExtraFile = ja.optString(idx++, "");
                    String itemMediaTitle = ja.optString(idx++, "");
                    String itemRemark = ja.optString(idx++, "");
                    String itemRemark2 = ja.optString(idx++, "");
                    String itemRemark3 = ja.optString(idx++, "");
                    int itemSortOrder = ja.optInt(idx++, 0);
                    int itemSortOrder2 = ja.optInt(idx++, 0);
                    ja.optInt(idx++, 0);
                    int itemStudyState = ja.optInt(idx++, -1);
                    int itemScore1 = ja.optInt(idx++, -1);
                    int itemScore1Rounded = ja.optInt(idx++, -1);
                    int itemScore2 = ja.optInt(idx++, -1);
                    int itemScore2Rounded = ja.optInt(idx++, -1);
                    int itemExtraValue1 = ja.optInt(idx++, -1);
                    int itemExtraValue2 = ja.optInt(idx++, -1);
                    int itemExtraValue3 = ja.optInt(idx++, -1);
                    int itemExtraValue4 = ja.optInt(idx++, -1);
                    ja.optInt(idx++, -1);
                    // The last column holds the word's questions, each itself an array read by
                    // position.
                    JSONArray itemQuestions = ja.optJSONArray(idx++);
                    ArrayList<HashMap<String, Object>> itemQuestionList = new ArrayList<HashMap<String, Object>>();
                    for (int j = 0; j < itemQuestions.length(); j++)
                    {
                        questionCount++;
                        JSONArray jb = itemQuestions.optJSONArray(j);
                        int idx2 = 0;
                        jb.optInt(idx2++, 0);
                        int qType = jb.optInt(idx2++, 0);
                        String qInstruction = jb.optString(idx2++, "");
                        String qQuestion = jb.optString(idx2++, "");
                        String qItems = jb.optString(idx2++, "");
                        String qItemImages = jb.optString(idx2++, "");
                        String qAnswer = jb.optString(idx2++, "");
                        String qMediaName = jb.optString(idx2++, "");
                        String qMediaFile = jb.optString(idx2++, "");
                        String qExamine = jb.optString(idx2++, "");
                        String qPrompt = jb.optString(idx2++, "");
                        // Type 2 questions may carry item images as two parallel "\r\n"-separated
                        // lists, names and URLs, plus an audio media file. Type 1 questions carry
                        // an image as their media. Other types queue no download.
                        if (qType == 2) {
                            if (qItems != null && qItems.trim().length() > 0 && qItemImages != null && qItemImages.trim().length() > 0)
                            {
                                // names[k] is the file name for urls[k]; URLs of two characters or
                                // fewer are treated as absent and skipped.
                                String[] names = qItems.split("\r\n");
                                String[] urls = qItemImages.split("\r\n");
                                for (int k = 0; k < urls.length; k++) {
                                    if (urls[k].length() > 2 && !downloadedImages.contains(names[k])) {
                                        downloadFile(urls[k], imageDir + names[k]);
                                        downloadedImages.add(names[k]);
                                    }
                                }
                            }
                            if (qMediaFile.length() > 2 && !downloadedAudio.contains(qMediaName)) {
                                downloadFile(qMediaFile, audioDir + qMediaName);
                                downloadedAudio.add(qMediaName);
                            }
                        } else if (qType == 1) {
                            // For type 1 the media file goes to imageDir and is tracked in
                            // downloadedImages, unlike type 2 media, which goes to audioDir.
                            if (qMediaFile.length() > 2 && !downloadedImages.contains(qMediaName)) {
                                downloadFile(qMediaFile, imageDir + qMediaName);
                                downloadedImages.add(qMediaName);
                            }
                        }
                        // Each question is stored under fixed keys; item image lists and media
                        // file names are kept, their URLs are not.
                        HashMap<String, Object> mapitem = new HashMap<String, Object>();
                        mapitem.put("QType", qType);
                        mapitem.put("Question", qQuestion);
                        mapitem.put("Items", qItems);
                        mapitem.put("Answer", qAnswer);
                        mapitem.put("Media", qMediaName);
                        mapitem.put("Instruction", qInstruction);
                        mapitem.put("ExerNote", qExamine);
                        mapitem.put("Prompt", qPrompt);
                        itemQuestionList.add(mapitem);
                    }
                    item.questions = itemQuestionList;
                    // Line breaks and "^" both become "<br>", then one pass turns each pair of
                    // "<br>" into one: "a\r\n^b" gives "a<br>b".
                    itemMeaning = itemMeaning.replace("\r\n", "<br>");
                    itemMeaning = itemMeaning.replace("^", "<br>");
                    itemMeaning = itemMeaning.replace("<br><br>", "<br>");
                    item.wordId = itemWordId;
                    item.word = itemWord;
                    item.meaning = itemMeaning;
                    item.phonetic = itemPhonetic;
                    item.studyState = itemStudyState;
                    // Any studyState above 0 gets the studied label, anything else the unstudied
                    // one.
                    item.statusText = itemStudyState > 0 ? "已学" : "未学";
                    item.example = itemExample;
                    item.exampleTranslation = itemExampleTranslation;
                    item.sentence = itemSentence;
                    item.sentenceTranslation = itemSentenceTranslation;
                    item.note = itemNoteName;
                    item.tip = itemTip;
                    item.imageName = itemImageName;
                    item.tipTranslation = itemTipTranslation;
                    item.extraText1 = itemExtraName;
                    // Fixed symbols keep the decimal separator a dot whatever the device locale.
                    DecimalFormat df = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.CHINESE));
                    // Scores arrive in tenths: 87 becomes "8.7"; the default -1 becomes "-0.1".
                    String result = df.format(itemScore1 / 10.0);
                    item.scoreText1 = result;
                    item.score1 = itemScore1Rounded;
                    result = df.format(itemScore2 / 10.0);
                    item.scoreText2 = result;
                    item.score2 = itemScore2Rounded;
                    item.extraValue1 = itemExtraValue1;
                    item.extraValue2 = itemExtraValue2;
                    item.extraValue3 = itemExtraValue3;
                    item.extraValue4 = itemExtraValue4;
                    item.mediaTitle = itemMediaTitle;
                    item.remark = itemRemark;
                    item.remark2 = itemRemark2;
                    item.remark3 = itemRemark3;
                    item.sortOrder = itemSortOrder;
                    item.sortOrder2 = itemSortOrder2;

                    // A word image is used only when its URL is longer than two characters.
                    if (itemMallImageUrl.length() > 2) {
                        String filepath = AudioConverter.appendPath(new StringBuilder(), imageDir, itemMallImageFile);
                        // A file already on disk is decoded on the spot; if opening fails, image
                        // stays null.
                        if (downloadedImages.contains(itemMallImageFile)) {
                            Bitmap bitmap = null;
                            try (FileInputStream in = new FileInputStream(filepath)) {
                                bitmap = BitmapFactory.decodeStream(in);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            item.image = bitmap;
                        } else if (isWithinDir(filepath, imageDir)) {
                            // Downloads are counted only for paths that resolve inside imageDir; a
                            // name that escapes the folder is neither counted nor fetched, and the
                            // word stays without an image.
                            totalImages++;
                            ImageDownloadTask task = new ImageDownloadTask(new ImageDownloadTask.OnPostExecuteListener() {
                                @Override
                                public void onPostResult(Bitmap bitmap) {
                                    // item is the loop's own local, so each callback fills in the
                                    // word it was started for.
                                    item.image = bitmap;
                                    loadedImages++;
                                    if (loadedImages >= totalImages) {
                                        imagesDone = true;
                                        if (downloadsDone) {
                                            if (popup != null) {
                                                popup.dismiss();
                                                popup = null;
                                            }
                                        }
                                    }
                                    // The list is refreshed after every image, not only the last,
                                    // so pictures appear as they arrive.
                                    adapter.notifyDataSetChanged();
                                }
                            }, true);
                            task.executeOnExecutor(TaskExecutors.taskExecutor, itemMallImageUrl, filepath);
                        }
                    }
                    
                    // All four audio names are kept on the item, but only the two URLs below are
                    // downloaded here; the play button uses audioName.
                    item.audioName = itemMallSoundFile;
                    item.audioName2 = itemBookSoundFile;
                    item.audioName3 = itemMallSoundUS;
                    item.audioName4 = itemMallSoundFileUS;
                    if (itemMallSound.length() > 2 && !downloadedAudio.contains(itemMallSoundFile)) {
                        downloadFile(itemMallSound, audioDir + itemMallSoundFile);
                        downloadedAudio.add(itemMallSoundFile);
                    }
                    if (itemBookSound.length() > 2 && !downloadedAudio.contains(itemBookSoundFile)) {
                        downloadFile(itemBookSound, audioDir + itemBookSoundFile);
                        downloadedAudio.add(itemBookSoundFile);
                    }
                    // Notes and extras use "##" as separator, with names and URLs in parallel, the
                    // same pairing as the type 2 question images.
                    if (itemNoteName != null && itemNoteName.trim().length() > 0 && itemNoteFile != null && itemNoteFile.trim().length() > 0) {
                        String[] names = itemNoteName.split("##");
                        String[] urls = itemNoteFile.split("##");
                        for (int j = 0; j < urls.length; j++) {
                            if (urls[j].length() > 2 && !downloadedAudio.contains(names[j])) {
                                downloadFile(urls[j], audioDir + names[j]);
                                downloadedAudio.add(names[j]);
                            }
                        }
                    }
                    if (itemExtraName != null && itemExtraName.trim().length() > 0 && itemExtraFile != null && itemExtraFile.trim().length() > 0) {
                        String[] names = itemExtraName.split("##");
                        String[] urls = itemExtraFile.split("##");
                        for (int j = 0; j < urls.length; j++) {
                            if (urls[j].length() > 2 && !downloadedAudio.contains(names[j])) {
                                downloadFile(urls[j], audioDir + names[j]);
                                downloadedAudio.add(names[j]);
                            }
                        }
                    }
                    // Words are added in reply order, which fixes the list positions used for
                    // navigation.
                    activity.wordEntries.add(item);
                }
            }

            // The bar's maximum is set only after every file download has been queued, since
            // totalDownloads is final only now.
            progressBar.setMax(totalDownloads);

            // Marks this unit as cached, so later visits with the same unitCursor skip the
            // request.
            activity.lessonIndex = activity.unitCursor;
            activity.questionList.get(activity.questionIndex).put("QuestionCount", questionCount);

            // Callbacks compare against totals that were still growing during the loop, so
            // completion is checked again here with the final totals; when nothing was queued this
            // check closes the popup.
            downloadsDone = downloadedCount >= totalDownloads;
            if (loadedImages >= totalImages) {
                adapter.notifyDataSetChanged();
                imagesDone = true;
                if (downloadedCount >= totalDownloads) {
                    downloadsDone = true;
                    if (popup != null) {
                        popup.dismiss();
                        popup = null;
                    }
                }
            }
        }
    }

    /**
     * Resolves both paths to canonical form, so ".." steps and links cannot make a file land
     * outside dir.
     */
    private static boolean isWithinDir(String path, String dir) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator is appended so that a sibling folder sharing the prefix, such as
            // "img2" beside "img", does not match, and dir itself returns false; any IOException
            // also returns false.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public final void downloadFile(String url, String filePath) {
        // Targets outside both media folders are dropped before they are counted, so the
        // completion totals only include downloads that really start.
        if (!isWithinDir(filePath, imageDir) && !isWithinDir(filePath, audioDir)) return;
        // Counted before the task starts, so a fast callback cannot find downloadedCount already
        // at the total while queued work remains.
        totalDownloads++;
        FileDownloadTask task = new FileDownloadTask(new FileDownloadTask.OnPostExecuteListener() {
            @Override
            public void onPostProgress(Integer... values) {
                // no progress
            }

            @Override
            public void onPostResult(String result) {
                // Counts each finished download; when all have finished and images are done too,
                // the loading popup is closed.
                downloadedCount++;
                progressBar.setProgress(downloadedCount);
                if (downloadedCount >= totalDownloads) {
                    downloadsDone = true;
                    if (imagesDone) {
                        if (popup != null) {
                            popup.dismiss();
                            popup = null;
                        }
                    }
                }
            }
        });
        task.executeOnExecutor(TaskExecutors.taskExecutor, url, filePath);
    }
}
