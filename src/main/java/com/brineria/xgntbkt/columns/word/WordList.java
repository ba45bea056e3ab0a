/*
 * Shows the current unit's words as a list, and fetches them with their media files when the unit
 * holds none yet. onViewCreated either binds the stored word list to the ListView or shows a
 * loading popup and sends request 110. onDataLoaded parses the reply into word and exercise items,
 * stores them on the current unit, and passes each image or audio file not yet listed in the
 * book's folders to downloadFile. queuedCount, loadedCount and the progress bar track those
 * downloads, while imageNames and audioNames stop a file name from being queued twice. openWord
 * picks the study page from the shared app mode, and onDestroyView releases the popup and
 * MediaPlayer.
 */
package com.brineria.xgntbkt.columns.word;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.application.MainApp;
import com.brineria.xgntbkt.columns.exercise.DownloadCallback;
import com.brineria.xgntbkt.columns.tingxie.ItemClickHandler;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import com.brineria.xgntbkt.utilitis.AsyncLoader;
import com.brineria.xgntbkt.utilitis.BaseFragment;
import com.brineria.xgntbkt.utilitis.FileScanner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

public class WordList extends BaseFragment {

    public ListView lvWords;

    public TextView tvTitle;
    public WordController wordController;
    public WordListSupport.WordAdapter wordListAdapter;


    public ProgressBar pbLoading;
    /**
     * Downloads finished so far; onDataLoaded resets it to 0 and compares it with queuedCount to
     * decide whether the loading popup can close.
     */
    public int loadedCount;
    /**
     * Downloads started by downloadFile; only requests that pass the folder check raise it, and it
     * becomes the progress bar's maximum.
     */
    public int queuedCount;
    /**
     * Names already present or already queued in the image folder; onDataLoaded checks and extends
     * it so each name is fetched at most once.
     */
    public ArrayList<String> imageNames;
    public ArrayList<String> audioNames;
    /**
     * Built as serverUrl + "/book" + bookDir + "/img/"; file names from the reply are appended to
     * it, and downloadFile requires the result to stay inside it.
     */
    public String imageBaseUrl;
    public String audioBaseUrl;
    public LayoutInflater layoutInflater;
    public ImageView ivIcon;
    public MediaPlayer mediaPlayer;

    // Opens the word at the given index on the page that matches the current study mode.
    public static void openWord(WordList list, int index) {
        list.hostActivity.prepareNavigation();
        MainApp.session.currentUnit.StudyingIndex = index;
        int mode = MainApp.appMode.mode;
        if (mode == 1) {
            list.hostActivity.navController.navigate(R.id.id_wordread);
        } else if (mode == 2) {
            list.hostActivity.navController.navigate(R.id.id_wordwrite);
        } else {
            list.hostActivity.navController.navigate(R.id.id_wordmain);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is kept in a field for later use outside this callback.
        layoutInflater = inflater;
        fragmentTag = "WordList";
        View rootView = inflater.inflate(R.layout.fragment_wordlist, container, false);
        return rootView;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
        if (mediaPlayer != null) {
            // stop is called only while playback is running; release follows in both cases.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a chosen unit there is nothing to list, so control goes back to the unit page
        // and none of the setup below runs.
        if (MainApp.session.currentUnit == null) {
            hostActivity.navController.navigate(R.id.id_wordunit);
            return;
        }

        hostActivity.setToolbarTitle("单词学习", MainApp.session.currentUnit.unitname);
        // Resets the shared mode to 0, so openWord goes to the main word page unless something
        // changes the mode before a word is opened.
        MainApp.appMode.mode = 0;
        imageBaseUrl = MainApp.serverUrl + "/book" + MainApp.session.bookDir + "/img/";
        audioBaseUrl = MainApp.serverUrl + "/book" + MainApp.session.bookDir + "/audio/";
        // Lists the names already found under each folder; onDataLoaded skips any media file whose
        // name appears here.
        imageNames = FileScanner.listFileNames(imageBaseUrl);
        audioNames = FileScanner.listFileNames(audioBaseUrl);
        wordController = new WordController(this);
        // One player is created per view and is released again in onDestroyView.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new AudioListeners.PreparedListener(16, this));
        mediaPlayer.setOnCompletionListener(new WordListSupport.CompletionListener(22, this));


        lvWords = (ListView) rootView.findViewById(R.id.lvWords);
        tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        tvTitle.setText(MainApp.session.currentUnit.unitname);
        rootView.findViewById(R.id.ivBack).setOnClickListener(new BackClickListener(this));
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new SpyClickListener2(this));
        // Each of the four buttons receives a listener holding all four buttons; btStudy starts
        // with the primary background.
        Button btStudy = (Button) rootView.findViewById(R.id.btStudy);
        Button btFollow = (Button) rootView.findViewById(R.id.btFollow);
        Button btDictation = (Button) rootView.findViewById(R.id.btDictation);
        Button btRead = (Button) rootView.findViewById(R.id.btRead);

        btStudy.setBackgroundResource(R.drawable.ic_button_primary);
        btStudy.setOnClickListener(new StudyClickListener(this, btStudy, btFollow, btDictation, btRead));
        btFollow.setOnClickListener(new ActionClickListener(this, btStudy, btFollow, btDictation, btRead));
        btDictation.setOnClickListener(new LetterItem(this, btStudy, btFollow, btDictation, btRead));
        btRead.setOnClickListener(new CheckedChangeListener(this, btStudy, btFollow, btDictation, btRead));

        ArrayList<TextbookSentences.WordItem2> m_wordlist = MainApp.session.currentUnit.m_wordlist;
        // A null or empty list means nothing has been loaded for this unit, so a loading popup
        // opens and the server is asked for the words; otherwise the stored list is shown at once.
        if (m_wordlist == null || m_wordlist.size() == 0) {
            loadingPopup = new PopupWindow();
            loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            // With focus and touch turned off, the popup shows progress without taking focus or
            // touch input.
            loadingPopup.setFocusable(false);
            loadingPopup.setOutsideTouchable(false);
            loadingPopup.setTouchable(false);
            View popupView = View.inflate(getActivity(), R.layout.popwindow_loading, null);//加载弹窗视图
            pbLoading = (ProgressBar) popupView.findViewById(R.id.pbLoading);
            pbLoading.setProgress(0);
            loadingPopup.setContentView(popupView);
            View decorView = requireActivity().getWindow().getDecorView();
            loadingPopup.showAtLocation(decorView, Gravity.CENTER, 0, 0);
            ApiRequest apiRequest = new ApiRequest(hostActivity);
            // Asks for request 110 with the unit id; the method 110 branch of onDataLoaded handles
            // the reply.
            apiRequest.request(String.valueOf(110), String.valueOf(MainApp.session.currentUnit._id), "1");
        } else {
            // The stored list is handed straight to the adapter, so no download or popup takes
            // place on this path.
            wordListAdapter = new WordListSupport.WordAdapter(this, MainApp.session.currentUnit.m_wordlist, 3);
            lvWords.setAdapter(wordListAdapter);
            lvWords.setOnItemClickListener(new ItemClickHandler(7, this));
        }
    }

    @Override
    public final void onDataLoaded(int method, String data, JSONArray jsonArray, String refNo) {
        if (method == 110) {
            // The counters start from zero on each reply, so a progress value left from an earlier
            // load cannot close the popup early.
            loadedCount = 0;
            queuedCount = 0;
            pbLoading.setProgress(0);
            int questionCount = 0;
            ArrayList<TextbookSentences.WordItem2> m_wordlist = MainApp.session.currentUnit.m_wordlist;
            if (m_wordlist != null) {
                // Any old list is cleared and dropped, and a fresh one is attached, so a repeated
                // reply replaces the words instead of adding to them.
                m_wordlist.clear();
                m_wordlist.trimToSize();
                MainApp.session.currentUnit.m_wordlist = null;
            }
            MainApp.session.currentUnit.m_wordlist = new ArrayList();
            if (jsonArray != null) {
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONArray wda = jsonArray.optJSONArray(j);
                    // Each word counts as two questions, plus one per exercise sentence. For
                    // example, three words with 1, 0 and 2 sentences give 2+1 + 2 + 2+2 = 9, which
                    // is stored as m_questionCount.
                    questionCount = questionCount + 2;

                    TextbookSentences.WordItem2 wd = new TextbookSentences.WordItem2();
                    // Each word is a positional JSON array; missing entries fall back to 0 or "".
                    // Indexes 12, 13 and 32 are not read.
                    int wordId = wda.optInt(0, 0);
                    String word = wda.optString(1, "");
                    String meaning = wda.optString(2, "");
                    String rotateWordImage = wda.optString(3, "");
                    String audioWord = wda.optString(4, "");
                    String audioWordUrl = wda.optString(5, "");
                    String audioSentence = wda.optString(6, "");
                    String audioSentenceUrl = wda.optString(7, "");
                    String spell2 = wda.optString(8, "");
                    String extra1 = wda.optString(9, "");
                    String extra2 = wda.optString(10, "");
                    String extra3 = wda.optString(11, "");
                    String exampleAudio = wda.optString(14, "");
                    String prevButton = wda.optString(15, "");
                    String videoName = wda.optString(16, "");
                    String nextButton = wda.optString(17, "");
                    String readStar1 = wda.optString(18, "");
                    String phoneticText = wda.optString(19, "");
                    String phoneticValues = wda.optString(20, "");
                    String brushVideoView = wda.optString(21, "");
                    String audioIcon0 = wda.optString(22, "");
                    String audioIcon1 = wda.optString(23, "");
                    String audioIconValues = wda.optString(24, "");
                    String wordSpell = wda.optString(25, "");
                    String exampleEn = wda.optString(26, "");
                    String exampleCn = wda.optString(27, "");
                    String exampleNote = wda.optString(28, "");
                    int kind = wda.optInt(29, 0);
                    int wordLevel = wda.optInt(30, 0);
                    int layoutType = wda.optInt(31, 0);
                    int wordVideoView = wda.optInt(33, 0);
                    int playVideoIcon1 = wda.optInt(34, 0);
                    int playVideoIcon2 = wda.optInt(35, 0);
                    int videoFrame2 = wda.optInt(36, 0);
                    int prevButton2 = wda.optInt(37, 0);
                    int nextButton2 = wda.optInt(38, 0);
                    int spellLayout = wda.optInt(39, 0);
                    int spellBlock = wda.optInt(40, 0);
                    int isExample = wda.optInt(41, 0);
                    JSONArray wordSentences = wda.optJSONArray(42);
                    String e_serial = wda.optString(43, "");

                    ArrayList<TextbookSentences.ExerciseItem> s_array = new ArrayList();
                    // Index 42 holds the word's exercise sentences, each one again a positional
                    // array whose index 0 is not read.
                    for (int k = 0; k < wordSentences.length(); k++) {
                        questionCount++;
                        JSONArray se = wordSentences.optJSONArray(k);
                        int e_type = se.optInt(1, 0);
                        String e_phonetic = se.optString(2, "");
                        String e_meaning = se.optString(3, "");
                        String e_image_url = se.optString(4, "");
                        String e_image_path = se.optString(5, "");
                        String e_audio_url = se.optString(6, "");
                        String e_audio_path = se.optString(7, "");
                        String e_audio_text = se.optString(8, "");
                        String e_audioIcon0 = se.optString(9, "");
                        String e_audioIcon1 = se.optString(10, "");
                        // Type 2 sentences may bring several images and one audio file. Type 1
                        // sentences bring one file, which is stored in the image folder. Other
                        // types queue nothing.
                        if (e_type == 2) {
                            if (e_image_url != null && e_image_url.trim().length() > 0) {
                                if (e_image_path != null && e_image_path.trim().length() > 0) {
                                    // Names and download sources are parallel lists split on CRLF.
                                    // Pair i is fetched only when its source is longer than 2
                                    // characters, and the name list must have at least as many
                                    // entries as the source list.
                                    String[] urls = e_image_url.split("\r\n");
                                    String[] paths = e_image_path.split("\r\n");
                                    for (int i = 0; i < paths.length; i++) {
                                        if (paths[i].length() > 2) {
                                            if (!imageNames.contains(urls[i])) {
                                                downloadFile(paths[i], imageBaseUrl + urls[i]);
                                                imageNames.add(urls[i]);
                                            }
                                        }
                                    }
                                }
                            }
                            // e_audio_text is the download source and e_audio_path is the file
                            // name under the audio folder; a source of 2 characters or fewer means
                            // nothing is fetched.
                            if (e_audio_text.length() > 2) {
                                if (!audioNames.contains(e_audio_path)) {
                                    downloadFile(e_audio_text, audioBaseUrl + e_audio_path);
                                    audioNames.add(e_audio_path);

                                }
                            }
                        } else {
                            if (e_type == 1) {
                                if (e_audio_text.length() > 2) {
                                    // A type 1 sentence is checked against imageNames and saved
                                    // under the image folder, even though its fields carry the
                                    // audio names.
                                    if (!imageNames.contains(e_audio_path)) {
                                        downloadFile(e_audio_text, imageBaseUrl + e_audio_path);
                                        imageNames.add(e_audio_path);
                                    }
                                }
                            }
                        }

                        // The exercise item keeps the raw url and path strings. The prevButton
                        // field receives the audio file name.
                        TextbookSentences.ExerciseItem e = new TextbookSentences.ExerciseItem();
                        e.type = e_type;
                        e.meaning = e_meaning;
                        e.rotateWordImage = e_image_url;
                        e.audioFile = e_audio_url;
                        e.prevButton = e_audio_path;
                        e.phoneticText = e_phonetic;
                        e.audioIcon0 = e_audioIcon0;
                        e.audioIcon1 = e_audioIcon1;
                        s_array.add(e);
                    }
                    // Line breaks and '^' become <br>, then doubled breaks are collapsed in one
                    // pass. For example, "a\r\n^b" turns into "a<br><br>b" and then "a<br>b". A
                    // run of three breaks only drops to two, because replace does not rescan its
                    // own output.
                    meaning = meaning.replace("\r\n", "<br>");
                    meaning = meaning.replace("^", "<br>");
                    meaning = meaning.replace("<br><br>", "<br>");
                    wd.wordId = wordId;
                    wd.word = word;
                    wd.meaning = meaning;
                    wd.rotateWordImage = rotateWordImage;
                    wd.exampleAudio = exampleAudio;
                    wd.prevButton = prevButton;
                    wd.nextButton = nextButton;
                    wd.readStar1 = readStar1;
                    wd.phoneticText = phoneticText;
                    wd.brushVideoView = brushVideoView;
                    wd.videoName = videoName;
                    wd.audioIcon0 = audioIcon0;
                    wd.audioIcon1 = audioIcon1;
                    wd.wordVideoView = wordVideoView;
                    wd.playVideoIcon1 = playVideoIcon1;
                    wd.playVideoIcon2 = playVideoIcon2;
                    wd.videoFrame2 = videoFrame2;
                    wd.sentences = s_array;
                    // The sentence count decides which fields are kept. With no sentences all four
                    // become -1, with one only prevButton2 and nextButton2 come from the data, and
                    // with two or more all four do.
                    if (s_array.size() == 0) {
                        wd.prevButton2 = -1;
                        wd.nextButton2 = -1;
                        wd.spellLayout = -1;
                        wd.spellBlock = -1;
                    } else if (s_array.size() == 1) {
                        wd.prevButton2 = prevButton2;
                        wd.nextButton2 = nextButton2;
                        wd.spellLayout = -1;
                        wd.spellBlock = -1;
                    } else {
                        wd.prevButton2 = prevButton2;
                        wd.nextButton2 = nextButton2;
                        wd.spellLayout = spellLayout;
                        wd.spellBlock = spellBlock;
                    }
                    wd.wordSpell = wordSpell;
                    wd.exampleEn = exampleEn;
                    wd.exampleCn = exampleCn;
                    wd.exampleNote = exampleNote;
                    wd.kind = kind;
                    wd.level = wordLevel;
                    // The four local paths start empty for every word.
                    wd.audioPath = "";
                    wd.videoPath = "";
                    wd.imagePath = "";
                    wd.contentPath = "";
                    wd.audioWord = audioWord;
                    wd.audioSentence = audioSentence;
                    wd.spell2 = spell2;
                    wd.extra1 = extra1;
                    wd.extra2 = extra2;
                    wd.extra3 = extra3;

                    // The word audio and the sentence audio are each fetched once per name, from
                    // the source at index 5 or 7, when that source is longer than 2 characters.
                    if (audioWordUrl.length() > 2) {
                        if (!audioNames.contains(audioWord)) {
                            downloadFile(audioWordUrl, audioBaseUrl + audioWord);
                            audioNames.add(audioWord);
                        }
                    }


                    if (audioSentenceUrl.length() > 2) {
                        if (!audioNames.contains(audioSentence)) {
                            downloadFile(audioSentenceUrl, audioBaseUrl + audioSentence);
                            audioNames.add(audioSentence);
                        }

                    }
                    // Phonetic audio names (index 19) and sources (index 20) are parallel
                    // "##"-separated lists. The loop runs over the sources and reads the name at
                    // the same position, so the name list must be at least as long as the source
                    // list.
                    if (phoneticText != null && phoneticText.trim().length() > 0) {
                        if (phoneticValues != null && phoneticValues.trim().length() > 0) {
                            String[] xinghaos = phoneticText.split("##");
                            String[] urlArray = phoneticValues.split("##");
                            for (int i = 0; i < urlArray.length; i++) {
                                if (urlArray[i].length() > 2) {
                                    if (!audioNames.contains(xinghaos[i])) {
                                        downloadFile(urlArray[i], audioBaseUrl + xinghaos[i]);
                                        audioNames.add(xinghaos[i]);
                                    }
                                }
                            }
                        }
                    }


                    // The icon audio names in audioIcon1 pair with the sources at index 24 in the
                    // same "##" layout and follow the same once-per-name rule.
                    if (audioIcon1 != null && audioIcon1.trim().length() > 0) {
                        if (audioIconValues != null && audioIconValues.trim().length() > 0) {
                            String[] urls = audioIcon1.split("##");
                            String[] paths = audioIconValues.split("##");
                            for (int i = 0; i < paths.length; i++) {
                                if (paths[i].length() > 2) {
                                    if (!audioNames.contains(urls[i])) {
                                        downloadFile(paths[i], audioBaseUrl + urls[i]);
                                        audioNames.add(urls[i]);
                                    }
                                }
                            }

                        }
                    }

                    // The word is added only after all its media are queued, so the list order
                    // follows the reply.
                    MainApp.session.currentUnit.m_wordlist.add(wd);
                }
            }
            // The maximum is set only after parsing, when every download has been counted; the bar
            // started at 0 earlier in this method.
            pbLoading.setMax(queuedCount);
            // An empty reply leaves the list without an adapter and sets a placeholder title
            // instead.
            if (MainApp.session.currentUnit.m_wordlist.size() > 0) {
                wordListAdapter = new WordListSupport.WordAdapter(this, MainApp.session.currentUnit.m_wordlist, 3);
                lvWords.setAdapter(wordListAdapter);
                lvWords.setOnItemClickListener(new ItemClickHandler(7, this));
            } else {
                tvTitle.setText("数据整理中...");
            }
            MainApp.session.currentUnit.m_questionCount = questionCount;

            // With nothing queued, 0 >= 0 holds and the popup closes right away. When downloads
            // are pending, this method leaves the popup showing.
            if (loadedCount >= queuedCount) {
                if (loadingPopup != null) {
                    loadingPopup.dismiss();
                    loadingPopup = null;
                }
            }

        }
    }



    /**
     * Queues one background download, passing the source and the target as the loader's two
     * arguments. A DownloadCallback is created for each download, and the loader runs on the
     * shared ApiRequest executor.
     */
    public final void downloadFile(String path, String url) {
        // A target that falls outside both folders is dropped without counting, so queuedCount
        // covers only downloads that really start.
        if (!isInsideDir(imageBaseUrl, url) && !isInsideDir(audioBaseUrl, url)) {
            return;
        }
        queuedCount++;
        AsyncLoader downloadLoader = new AsyncLoader(0, new DownloadCallback(22, this));
        downloadLoader.executeOnExecutor(ApiRequest.executor, path, url);
    }

    /**
     * Resolves both strings to canonical paths and requires the target to sit strictly below the
     * folder. A name such as "../x.mp3" resolves outside the folder and gives false, as do null
     * input and an IOException.
     */
    private static boolean isInsideDir(String baseDir, String target) {
        if (baseDir == null || target == null) {
            return false;
        }
        try {
            String dir = new File(baseDir).getCanonicalPath();
            String file = new File(target).getCanonicalPath();
            // Adding the separator stops a sibling such as "img2/a.png" from matching the prefix
            // of "img". The folder itself does not match either.
            return file.startsWith(dir + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


}
