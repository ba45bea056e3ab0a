/*
 * Shows one word of the current unit on a study page and drives its audio and video. The
 * constructor captures the unit and its word list from MainApp.it. onViewCreated then picks the
 * word at the unit's StudyingIndex and fills in the title, the score stars, the audio buttons and
 * a video or picture. It also builds the example and extra-information sections from strings
 * packed with "|", "##" and "\r\n" separators. The MediaPlayer and video view are set up there,
 * paused and resumed with the fragment, and released in onDestroyView together with any pending
 * auto-play task. Server replies for word-book changes, synonym analysis and word-group entries
 * arrive through onRequestResult and are told apart by request code.
 */
package com.brineria.xgntbkt.columns.word;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.application.MainApp;
import com.brineria.xgntbkt.columns.ErrorListener;
import com.brineria.xgntbkt.columns.exercise.DownloadCallback;
import com.brineria.xgntbkt.userdata.BookInfo;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import com.brineria.xgntbkt.utilitis.BaseFragment;
import com.brineria.xgntbkt.utilitis.CustomVideoView;
import com.brineria.xgntbkt.utilitis.ImageLoadTask;
import app.audio.recording.MessageDialog;

import compat.DrawableUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Fields are public. Helper objects such as AudioClickListener, PrevNextClickListener and
 * AutoPlayTask receive this whole fragment as a constructor argument, including its player,
 * handler and current word.
 */
public class WordMain extends BaseFragment {

    /**
     * The word on screen, taken from wordList at unitInfo.StudyingIndex in onViewCreated.
     * onRequestResult reads it to name the word in its toast.
     */
    public TextbookSentences.WordItem2 currentWord;
    public String audioPath;
    public String secondAudioPath;
    public ImageView wordImage;
    public CustomVideoView videoView;
    public Button prevButton;
    public Button nextButton;
    public ProgressBar loadingBar;
    public TextView playVideoText;
    public MediaPlayer mediaPlayer;
    /**
     * Video position stored by onPause. Zero means nothing to restore, and onViewCreated resets it
     * so a newly built page never seeks.
     */
    public int savedPosition;

    /**
     * Reset to 0, together with pendingCount, just before the auto-play task is first posted.
     */
    public int autoPlayIndex;
    /**
     * The unit being studied, captured from MainApp.it.currentUnit at construction. An _id of -100
     * switches labels and the add/remove action to the word-book variant. Only a positive _id
     * records progress in shared preferences.
     */
    public final BookInfo.UnitInfo unitInfo;
    /**
     * The unit's own m_wordlist object, assigned by reference, so later changes to that list are
     * seen through this field.
     */
    public final ArrayList<TextbookSentences.WordItem2> wordList;
    public boolean autoPlayEnabled;
    public int playMode;
    /**
     * Main-looper handler, created lazily for auto-play. onDestroyView removes the pending task
     * first and then nulls both fields.
     */
    public Handler uiHandler;
    public AutoPlayTask autoPlayTask;
    /**
     * Bytes of Letter.data in the files directory, or null when that file is missing, empty or
     * unreadable. It is reloaded on every view creation.
     */
    public byte[] letterData;
    /**
     * Tag of the outstanding word-book request; a code-72 reply is acted on only when its tag
     * equals this value.
     */
    public String requestTag;
    public int pendingCount;
    /**
     * Position in the "##"-separated list of a code-74 reply that chooses which entry the dialog
     * shows.
     */
    public int selectedIndex;
    public menu.MenuPopup menuPopup;

    public TextView wordText;

    /**
     * Binds to whichever unit is current when the fragment object is built, not when its view is
     * created.
     */
    public WordMain() {
        this.unitInfo = MainApp.it.currentUnit;
        this.wordList = this.unitInfo.m_wordlist;
    }

    // Reads the whole file; returns null if it is missing, empty or unreadable.
    public static byte[] readFileBytes(String filePath) {
        // A missing file returns null without opening a stream, and so does a file whose channel
        // reports size 0.
        File file = new File(filePath);
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                if (fis.getChannel().size() != 0) {
                    // The buffer is sized from available() and is returned only when read reports
                    // more than zero bytes; otherwise control falls through to null.
                    byte[] buffer = new byte[fis.available()];
                    int length = fis.read(buffer);
                    fis.close();
                    if (length > 0) {
                        return buffer;
                    }
                }
            } catch (IOException e) {
                // The IOException is printed and swallowed, so the caller can only tell failure
                // apart by the null result.
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Handles three request codes. Code 72 reports a word-book add or remove, code 73 carries a
     * synonym analysis as [title, content], and code 74 carries word-group entries. Any other code
     * does nothing.
     */
    @Override
    public final void onRequestResult(int requestCode, String tag, JSONArray data, String result) {
        String title;
        String content;
        if (requestCode == 72) {
            // A reply whose tag differs from requestTag is dropped, so an earlier request's reply
            // shows no toast.
            if (tag.equals(this.requestTag)) {
                String actionText;
                // The action word follows the button label chosen in onViewCreated: remove for the
                // word-book unit (_id -100), add for every other unit.
                if (this.unitInfo._id == -100) {
                    actionText = "移出";
                } else {
                    actionText = "添加";
                }
                String wordEn = this.currentWord.word;
                String summary;
                // Only the exact string OK counts as success. It also raises
                // MainApp.it.wordBookChanged; any other result text produces the retry message.
                if (result.equals("OK")) {
                    MainApp.it.wordBookChanged = true;
                    summary = actionText+"单词“" + wordEn + "”成功。";
                } else {
                    summary = "未能正确"+actionText+"单词“" + wordEn + "，请稍后再试。";
                }
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(context, summary, 0).show();
            }
        } else if (requestCode == 73) {
            // optString falls back to an empty string when an element is missing, so the dialog
            // still opens, with a blank part.
            title = data.optString(0, "");
            content = data.optString(1, "");
            MessageDialog messageDialog = new MessageDialog(context, content, "近义词辨析:" + title, 12, null);
            messageDialog.show();
        } else if (requestCode == 74) {
            // Entries are separated by "##", and each is split at its first "|" into a title and
            // content. For example, "A|x##B|y|z" with selectedIndex 1 gives the title B and the
            // content y|z.
            String entry = data.optString(0, "").split("##")[this.selectedIndex];
            int index = entry.indexOf("|");
            title = entry.substring(0, index);
            content = entry.substring(index + 1);
            MessageDialog messageDialog = new MessageDialog(context, content, title, 12, null);
            messageDialog.show();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.TAG = "WordMain";
        return inflater.inflate(R.layout.fragment_wordmain, container, false);
    }

    @Override
    public final void onDestroyView() {
        // The auto-play callback is removed before the handler reference is dropped. Nulling the
        // handler alone would leave the posted runnable queued on the main looper.
        super.onDestroyView();
        if (this.uiHandler != null) {
            if (this.autoPlayTask != null) {
                this.uiHandler.removeCallbacks(this.autoPlayTask);
                this.autoPlayTask = null;
            }
            this.uiHandler = null;
        }
        if (this.mediaPlayer != null) {
            // stop is called only while playing; release then frees the player whatever its state,
            // and the field is cleared so it is never used again.
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pausing first makes getCurrentPosition report where playback stopped, and that value is
        // what onResume restores.
        this.videoView.pause();
        this.savedPosition = this.videoView.getCurrentPosition();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Playback resumes only for a nonzero saved position, so a video never started, or paused
        // at its very start, stays stopped on return.
        if (this.savedPosition != 0) {
            this.videoView.seekTo(this.savedPosition);
            this.videoView.start();
        }
    }

    /**
     * Builds the whole page for the current word. All of this is skipped when the book's img
     * folder can neither be found nor created, which leaves the inflated layout unfilled.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String imgDirPath = MainApp.filesDir + "/book" + MainApp.it.bookId + "/img/";
        File imgDir = new File(imgDirPath);
        if (imgDir.exists() || imgDir.mkdirs()) {
            // An out-of-range StudyingIndex, e.g. 12 on a 10-word list, is reset to 0 before the
            // word is picked.
            int unitId = MainApp.it.currentUnit.StudyingIndex;
            ArrayList<TextbookSentences.WordItem2> wordList = this.wordList;
            if (unitId >= wordList.size()) {
                MainApp.it.currentUnit.StudyingIndex = 0;
            }
            // Each new page starts with no saved video position and auto-play enabled.
            this.savedPosition = 0;
            this.autoPlayEnabled = true;
            // The player registers PreparedListener and CompletionListener with argument 0; the
            // video view below registers the same classes with argument 1.
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setOnPreparedListener(new PreparedListener(this, 0));
            this.mediaPlayer.setOnCompletionListener(new CompletionListener(this, 0));

            TextView tvTitle = (TextView) this.rootView.findViewById(R.id.tvTitle);
            this.wordText = (TextView) this.rootView.findViewById(R.id.tvWorden);
            TextView wordFromText = (TextView) this.rootView.findViewById(R.id.tvWordfrom);
            TextView wordCnText = (TextView) this.rootView.findViewById(R.id.tvWordcn);
            TextView phoneticText = (TextView) this.rootView.findViewById(R.id.tvPhonetic);
            ImageView audio0Btn = (ImageView) this.rootView.findViewById(R.id.ivAudio0);
            ImageView audio1Btn = (ImageView) this.rootView.findViewById(R.id.ivAudio1);
            this.videoView = (CustomVideoView) this.rootView.findViewById(R.id.vvWord);
            this.wordImage = (ImageView) this.rootView.findViewById(R.id.ivWord);
            this.prevButton = (Button) this.rootView.findViewById(R.id.btPre);
            this.nextButton = (Button) this.rootView.findViewById(R.id.btNxt);
            LinearLayout exampleLayout = (LinearLayout) this.rootView.findViewById(R.id.llExample);
            LinearLayout antonymLayout = (LinearLayout) this.rootView.findViewById(R.id.llAntonym);
            LinearLayout synonymLayout = (LinearLayout) this.rootView.findViewById(R.id.llSynonym);
            LinearLayout collocationLayout = (LinearLayout) this.rootView.findViewById(R.id.llCollocation);
            LinearLayout spellingLayout = (LinearLayout) this.rootView.findViewById(R.id.llSpelling);
            LinearLayout otherFormsLayout = (LinearLayout) this.rootView.findViewById(R.id.llForms);
            LinearLayout noteLayout = (LinearLayout) this.rootView.findViewById(R.id.llNote);
            LinearLayout differLayout = (LinearLayout) this.rootView.findViewById(R.id.llDiffer);
            LinearLayout wordGroupLayout = (LinearLayout) this.rootView.findViewById(R.id.llWordgroup);
            LinearLayout derivedLayout = (LinearLayout) this.rootView.findViewById(R.id.llDerived);
            LinearLayout wordFunctionLayout = (LinearLayout) this.rootView.findViewById(R.id.llWordFun);
            LinearLayout wordRootLayout = (LinearLayout) this.rootView.findViewById(R.id.llWordRoot);
            this.playVideoText = (TextView) this.rootView.findViewById(R.id.tvPlayvideo);
            this.loadingBar = (ProgressBar) this.rootView.findViewById(R.id.pbLoading);
            LinearLayout starLayout = (LinearLayout) this.rootView.findViewById(R.id.llStar);
            ImageView star1 = (ImageView) this.rootView.findViewById(R.id.ivStar1);
            ImageView star2 = (ImageView) this.rootView.findViewById(R.id.ivStar2);
            ImageView star3 = (ImageView) this.rootView.findViewById(R.id.ivStar3);
            this.loadingBar.setVisibility(View.GONE);
            // Read only after the index check above, so a value past the end of the list has
            // already been reset to 0.
            this.currentWord = wordList.get(this.unitInfo.StudyingIndex);

            this.context.updateTitle(this.unitInfo.unitname, this.currentWord.word);
            AudioClickListener audioClickListener = new AudioClickListener(this);
            PrevNextClickListener prevNextClickListener = new PrevNextClickListener(this);
            Button addWordBtn = (Button) this.rootView.findViewById(R.id.btAddword);
            Drawable drawable;
            // The word-book unit gets the remove label and icon, and every other unit gets add.
            if (this.unitInfo._id == -100) {
                addWordBtn.setText("移出单词本");
                drawable = getResources().getDrawable(R.drawable.ic_remove_word);
            } else {
                addWordBtn.setText("加入单词本");
                drawable = getResources().getDrawable(R.drawable.ic_add_word);
            }
            // setCompoundDrawables uses the drawable's bounds as given, so the icon is sized to
            // 24dp square first.
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addWordBtn.setCompoundDrawables(null, drawable, null, null);
            addWordBtn.setOnClickListener(new AddWordClickListener2(this));
            this.rootView.findViewById(R.id.ivBack).setOnClickListener(new BackClickListener2(this));
            this.rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener(this));

            int wordCount = this.unitInfo.wordcount;
            // The title shows position and total; e.g. StudyingIndex 4 with wordcount 20 renders
            // 5/20 in the chosen format.
            String titleFormat = "单词（第%d/%d个）";
            if (this.unitInfo._id == -100) {
                titleFormat = "单词本（第%d/%d个）";
            }
            tvTitle.setText(String.format(Locale.CHINESE, titleFormat, this.unitInfo.StudyingIndex + 1, wordCount));
            // Visibility 4 is INVISIBLE. It hides the previous button on the first word but keeps
            // its space, so the next button does not shift.
            if (this.unitInfo.StudyingIndex == 0) {
                this.prevButton.setVisibility(4);
            } else {
                this.prevButton.setVisibility(View.VISIBLE);
            }
            // This label is provisional; the end of this method relabels both buttons by study
            // mode.
            this.nextButton.setText("继续");
            this.prevButton.setOnClickListener(prevNextClickListener);
            this.nextButton.setOnClickListener(prevNextClickListener);

            this.wordText.setText(this.currentWord.word);
            // The source unit is shown only on the word-book page, where words come from different
            // units.
            if (this.unitInfo._id == -100) {
                wordFromText.setVisibility(View.VISIBLE);
                wordFromText.setText("(来自：" + this.currentWord.source + "）");
            } else {
                wordFromText.setVisibility(View.GONE);
            }
            // Senses in meaning are separated by "|". Turning each separator into <br> puts every
            // sense on its own line, e.g. "n. a|v. b" becomes two lines.
            wordCnText.setText(Html.fromHtml(this.currentWord.meaning.replace("|", "<br>")));
            phoneticText.setText(this.currentWord.phonetic);
            int level;
            // Stars are hidden in the word book. Star 1 reflects recognizeScore and star 2
            // listenScore, each lit at 3 or more.
            if (this.unitInfo._id == -100) {
                starLayout.setVisibility(View.GONE);
            } else {
                starLayout.setVisibility(View.VISIBLE);
                if (this.currentWord.recognizeScore >= 3) {
                    star1.setImageResource(R.drawable.ic_star_on);
                } else {
                    star1.setImageResource(R.drawable.ic_star_off);
                }
                if (this.currentWord.listenScore >= 3) {
                    star2.setImageResource(R.drawable.ic_star_on);
                } else {
                    star2.setImageResource(R.drawable.ic_star_off);
                }
                // A negative score means that test was not taken; the third star then follows the first two.
                level = this.currentWord.spellScore;
                // Worked cases: spell -1, write -1, recognize 3, listen 3 lights star 3. Spell 4
                // with write 1 leaves it off, and spell -1 with write 5 lights it. Spell 2 turns
                // it off without looking at write.
                if (level < 0 && this.currentWord.writeScore < 0) {
                    if (this.currentWord.recognizeScore >= 3 && this.currentWord.listenScore >= 3) {
                        star3.setImageResource(R.drawable.ic_star_on);
                    } else {
                        star3.setImageResource(R.drawable.ic_star_off);
                    }
                } else if (level < 0 || level >= 3) {
                    level = this.currentWord.writeScore;
                    if (level < 0 || level >= 3) {
                        star3.setImageResource(R.drawable.ic_star_on);
                    } else {
                        star3.setImageResource(R.drawable.ic_star_off);
                    }
                } else {
                    star3.setImageResource(R.drawable.ic_star_off);
                }
            }
            // The button is enabled only for a non-empty regular file in the book's audio folder.
            // Its tag holds the path for the shared listener, and image level 1 versus 0 switches
            // the drawable between the enabled and disabled states.
            if (!TextUtils.isEmpty(this.currentWord.audioFile)) {
                this.audioPath = MainApp.filesDir + "/book" + MainApp.it.bookId + "/audio/" + this.currentWord.audioFile;
                File audioFile = new File(this.audioPath);
                if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                    audio0Btn.setTag(this.audioPath);
                    audio0Btn.setImageLevel(1);
                    audio0Btn.setOnClickListener(audioClickListener);
                    audio0Btn.setEnabled(true);
                } else {
                    audio0Btn.setImageLevel(0);
                    audio0Btn.setEnabled(false);
                }
            } else {
                audio0Btn.setImageLevel(0);
                audio0Btn.setEnabled(false);
            }
            // Same check for the second recording. Both buttons share one AudioClickListener
            // instance.
            if (!TextUtils.isEmpty(this.currentWord.secondAudioFile)) {
                this.secondAudioPath = MainApp.filesDir + "/book" + MainApp.it.bookId + "/audio/" + this.currentWord.secondAudioFile;
                File secondAudioFile = new File(this.secondAudioPath);
                if (secondAudioFile.exists() && secondAudioFile.isFile() && secondAudioFile.length() > 0) {
                    audio1Btn.setTag(this.secondAudioPath);
                    audio1Btn.setImageLevel(1);
                    audio1Btn.setOnClickListener(audioClickListener);
                    audio1Btn.setEnabled(true);
                } else {
                    audio1Btn.setImageLevel(0);
                    audio1Btn.setEnabled(false);
                }
            } else {
                audio1Btn.setImageLevel(0);
                audio1Btn.setEnabled(false);
            }
            this.videoView.initView();
            FrameLayout.LayoutParams videoLayoutParams = (FrameLayout.LayoutParams) this.videoView.getLayoutParams();
            // Height is 0.56 of the screen width minus 40 px, roughly 16:9. For example, a 1080 px
            // screen gives 1040 × 0.56 = 582.4, truncated to 582.
            videoLayoutParams.height = (int) ((MainApp.screenWidth - 40) * 0.56);
            this.videoView.videoWidth = videoLayoutParams.width;
            this.videoView.videoHeight = videoLayoutParams.height;
            this.videoView.setLayoutParams(videoLayoutParams);
            // The image view receives the same LayoutParams object, so picture and video occupy
            // the same box.
            this.wordImage.setLayoutParams(videoLayoutParams);
            // Both start hidden; the play label becomes visible only when a video path is actually
            // set below.
            this.videoView.setVisibility(View.GONE);
            this.playVideoText.setVisibility(View.GONE);
            // Study mode 3 never loads video, and a videoFile of two characters or fewer counts as
            // absent.
            if (MainApp.settings.studyMode != 3) {
                String videoFile = this.currentWord.videoFile;
                if (videoFile != null && videoFile.length() > 2) {
                    this.videoView.setOnCompletionListener(new CompletionListener(this, 1));
                    this.videoView.setMyPreparedListener(new PreparedListener(this, 1));
                    this.videoView.setOnErrorListener(new ErrorListener(9, this));
                    // Local copies live in videoDir as <bookId>_<videoFile>. A missing or empty
                    // copy falls back to the proxy URL built from videoUrl, "&filename=" and the
                    // file name, but only when both are non-empty.
                    String videoPath =  (MainApp.videoDir
                            + MainApp.it.bookId + "_"
                            + this.currentWord.videoFile);
                    File localVideo = new File(videoPath);
                    if (!localVideo.exists() || !localVideo.isFile() || localVideo.length() <= 0) {
                        String wordId = this.currentWord.videoUrl;
                        String videoName = this.currentWord.videoFile;
                        if (!TextUtils.isEmpty(wordId) && !TextUtils.isEmpty(videoName)) {
                            videoPath =  (MainApp.getProxy().getProxyUrl(wordId+"&filename="+videoName));
                            this.playVideoText.setVisibility(View.VISIBLE);
                            this.videoView.setVideoPath(videoPath);
                        }
                    } else {
                        this.playVideoText.setVisibility(View.VISIBLE);
                        this.videoView.setVideoPath(videoPath);
                    }
                    // The click listener is attached even when no path was set and the label stays
                    // hidden.
                    this.playVideoText.setOnClickListener(new VideoClickListener(this));
                }
            }
            // Without both an image name and a URL, the picture is left empty. The whole video
            // frame is then hidden when no video will show either: hideVideo is set, study mode is
            // 3, or videoFile is unusable.
            if (TextUtils.isEmpty(this.currentWord.imageFile) || TextUtils.isEmpty(this.currentWord.imageUrl)) {
                if (MainApp.hideVideo || MainApp.settings.studyMode == 3 || (this.currentWord.videoFile == null || this.currentWord.videoFile.length() <= 2)) {
                    ((FrameLayout) this.rootView.findViewById(R.id.flVideo)).setVisibility(View.GONE);
                }
            } else {
                String imagePath = new StringBuilder(imgDirPath).append(this.currentWord.imageFile).toString();
                File imgFile = new File(imagePath);
                // A missing or empty local image is fetched from imageUrl into imagePath on
                // ApiRequest.executor, with DownloadCallback code 23 as the callback. An existing
                // image is decoded on the main thread.
                if (!imgFile.exists() || !imgFile.isFile() || imgFile.length() <= 0) {
                    new ImageLoadTask(new DownloadCallback(23, this)).executeOnExecutor(ApiRequest.executor, this.currentWord.imageUrl, imagePath);
                } else {
                    this.wordImage.setImageBitmap(BitmapFactory.decodeFile(imagePath));
                }
            }
            // Examples pair with senses by index: meaning, examples and transExamples are all
            // split on "|". The two audio lists are split on "##" and consumed in order across all
            // senses through transExampleIndex and parentTransIndex, not restarted per sense.
            String[] wordExtra = this.currentWord.meaning.split("\\|");
            String[] exampleSentnoity = this.currentWord.examples.split("\\|");
            String[] exampleSoundfile = this.currentWord.exampleAudios.split("##");
            String[] exampleTrans = this.currentWord.transExamples.split("\\|");
            String[] exampleTransSoundfile = this.currentWord.transExampleAudios.split("##");
            int transExampleIndex = 0;
            int parentTransIndex = 0;
            // A sense that is empty after removing CRLF is skipped entirely: no heading, no
            // examples and no separator.
            for (int i = 0; i < wordExtra.length; i++) {
                String wordSpeech = wordExtra[i].replace("\r\n", "");
                if (wordSpeech.length() > 0) {
                    String exampleSentence;
                    if (i < exampleSentnoity.length) {
                        exampleSentence = exampleSentnoity[i];
                    } else {
                        exampleSentence = "";
                    }
                    String exampleTransSentence;
                    if (i < exampleTrans.length) {
                        exampleTransSentence = exampleTrans[i];
                    } else {
                        exampleTransSentence = "";
                    }
                    // A sense heading is added only for words with two or more senses; a
                    // single-sense word goes straight to its examples.
                    if (wordExtra.length > 1) {
                        TextView wordSpeechText = new TextView(this.context);
                        // -2 is WRAP_CONTENT, and size unit 2 is COMPLEX_UNIT_SP, so headings are
                        // 14sp bold.
                        ViewGroup.MarginLayoutParams speechLayoutParams = new LinearLayout.LayoutParams(-2, -2);
                        speechLayoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                        wordSpeechText.setLayoutParams(speechLayoutParams);
                        wordSpeechText.setTextSize(2, 14.0f);
                        wordSpeechText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        wordSpeechText.setText(Html.fromHtml(wordSpeech));
                        wordSpeechText.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        exampleLayout.addView(wordSpeechText);
                    }
                    if (exampleSentence.length() > 0) {
                        // A sense's examples are CRLF-separated lines. Lines of three characters
                        // or fewer are ignored and take no audio slot.
                        String[] exampleSentenceList = exampleSentence.split("\r\n");
                        for (String str : exampleSentenceList) {
                            if (str.length() > 3) {
                                // Every longer line takes the next audio entry, even a line that
                                // is only a backslash and shows nothing. A blank entry, or running
                                // out of entries, leaves the marker "\\", meaning no sound. For
                                // example, audios "a.mp3## ##c.mp3" give a.mp3, none and c.mp3.
                                String soundfile = "\\";
                                if (transExampleIndex < exampleSoundfile.length) {
                                    soundfile = exampleSoundfile[transExampleIndex];
                                    if (soundfile.trim().length() == 0) {
                                        soundfile = "\\";
                                    }
                                    transExampleIndex = transExampleIndex + 1;
                                }
                                if (!str.trim().equals("\\")) {
                                    String exampleTransText;
                                    // A line holds the sentence and its translation joined by
                                    // "##". Without "##", the whole line is the sentence and no
                                    // translation view is made.
                                    int pos = str.indexOf("##");
                                    if (pos >= 0) {
                                        exampleSentence = str.substring(0, pos);
                                        exampleTransText = str.substring(pos + 2);
                                    } else {
                                        exampleSentence = str;
                                        exampleTransText = "";
                                    }
                                    // Underlined words get the accent colour by wrapping the <u>
                                    // contents in a font tag.
                                    exampleSentence = exampleSentence.replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>");
                                    // pad tracks where the sentence text starts, so the
                                    // translation's start margin lines up under it. It is 8dp,
                                    // plus 24dp icon and 2dp gap when audio exists: 34dp with
                                    // audio, 8dp without, and 0 when there is no sentence.
                                    int pad = 0;
                                    if (exampleSentence.length() > 0) {
                                        TextView exampleText = new TextView(this.context);
                                        pad = getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                                        ViewGroup.MarginLayoutParams exampleLayoutParams = new LinearLayout.LayoutParams(-2, -2);
                                        exampleLayoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                        exampleText.setLayoutParams(exampleLayoutParams);
                                        exampleText.setTextSize(2, 14.0f);
                                        exampleText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                        exampleText.setText(Html.fromHtml(exampleSentence));
                                        exampleText.setTextColor(getResources().getColor(R.color.colorLightBlack));
                                        if (!soundfile.trim().equals("\\")) {
                                            String soundfilePath =  (MainApp.filesDir
                                                    + "/book" + MainApp.it.bookId + "/audio/" + soundfile);
                                            File sFile = new File(soundfilePath);
                                            // The icon and tap handling are added only for an
                                            // existing non-empty audio file. The path goes into
                                            // the tag for the shared listener.
                                            if (sFile.exists() && sFile.isFile() && sFile.length() > 0) {
                                                pad = getResources().getDimensionPixelSize(R.dimen.App_size_dp24) + pad;
                                                Drawable indicator = DrawableUtils.getDrawable(this.context, R.drawable.ic_icon_indicator);
                                                if (indicator != null) {
                                                    indicator.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                                                }
                                                exampleText.setCompoundDrawables(indicator, null, null, null);
                                                pad += getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                                                exampleText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                                                exampleText.setTag(soundfilePath);
                                                exampleText.setOnClickListener(audioClickListener);
                                            }
                                        }
                                        exampleLayout.addView(exampleText);
                                    }
                                    if (exampleTransText.length() > 0) {
                                        TextView transText = new TextView(this.context);
                                        ViewGroup.MarginLayoutParams semanticTranstionLayoutParams = new LinearLayout.LayoutParams(-2, -2);
                                        semanticTranstionLayoutParams.setMarginStart(pad);
                                        transText.setLayoutParams(semanticTranstionLayoutParams);
                                        // Translations are 12sp and unbolded, set apart from the
                                        // 14sp bold sentence above them.
                                        transText.setTextSize(2, 12.0f);
                                        transText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                        transText.setText(Html.fromHtml(exampleTransText));
                                        exampleLayout.addView(transText);
                                    }
                                }
                            }
                        }
                    }
                    // The transExamples block of this sense is laid out exactly like the examples
                    // above. It has its own audio list and running index and is appended after
                    // them.
                    if (exampleTransSentence.length() > 0) {
                        String[] parentTransList = exampleTransSentence.split("\r\n");
                        for (String str22 : parentTransList) {
                            if (str22.length() > 3) {
                                String soundfile = "\\";
                                if (parentTransIndex < exampleTransSoundfile.length) {
                                    soundfile = exampleTransSoundfile[parentTransIndex];
                                    if (soundfile.trim().length() == 0) {
                                        soundfile = "\\";
                                    }
                                    parentTransIndex = parentTransIndex + 1;
                                }
                                if (!str22.trim().equals("\\")) {
                                    String exampleTransText2;
                                    int pos = str22.indexOf("##");
                                    if (pos >= 0) {
                                        exampleTransSentence = str22.substring(0, pos);
                                        exampleTransText2 = str22.substring(pos + 2);
                                    } else {
                                        exampleTransSentence = str22;
                                        exampleTransText2 = "";
                                    }
                                    exampleTransSentence = exampleTransSentence.replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>");
                                    // Same margin rule as pad: 8dp, or 34dp when the line has a
                                    // playable audio icon.
                                    int pad2 = 0;
                                    if (exampleTransSentence.length() > 0) {
                                        TextView exampleText2 = new TextView(this.context);
                                        pad2 = getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                                        ViewGroup.MarginLayoutParams exampleLayoutParams2 = new LinearLayout.LayoutParams(-2, -2);
                                        exampleLayoutParams2.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                        exampleText2.setLayoutParams(exampleLayoutParams2);
                                        exampleText2.setTextSize(2, 14.0f);
                                        exampleText2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                        exampleText2.setText(Html.fromHtml(exampleTransSentence));
                                        exampleText2.setTextColor(getResources().getColor(R.color.colorLightBlack));
                                        if (!soundfile.trim().equals("\\")) {
                                            String soundfilePath2 =  (MainApp.filesDir
                                                    + "/book" + MainApp.it.bookId + "/audio/" + soundfile);
                                            File soundFile = new File(soundfilePath2);
                                            if (soundFile.exists() && soundFile.isFile() && soundFile.length() > 0) {
                                                pad2 = getResources().getDimensionPixelSize(R.dimen.App_size_dp24) + pad2;
                                                Drawable indicator2 = DrawableUtils.getDrawable(this.context, R.drawable.ic_icon_indicator);
                                                if (indicator2 != null) {
                                                    indicator2.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                                                }
                                                exampleText2.setCompoundDrawables(indicator2, null, null, null);
                                                pad2 += getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                                                exampleText2.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                                                exampleText2.setTag(soundfilePath2);
                                                exampleText2.setOnClickListener(audioClickListener);
                                            }
                                        }
                                        exampleLayout.addView(exampleText2);
                                    }
                                    if (exampleTransText2.length() > 0) {
                                        TextView transText2 = new TextView(this.context);
                                        ViewGroup.MarginLayoutParams parentTransTextLayoutParams = new LinearLayout.LayoutParams(-2, -2);
                                        parentTransTextLayoutParams.setMarginStart(pad2);
                                        transText2.setLayoutParams(parentTransTextLayoutParams);
                                        transText2.setTextSize(2, 12.0f);
                                        transText2.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                        transText2.setText(Html.fromHtml(exampleTransText2));
                                        exampleLayout.addView(transText2);
                                    }
                                }
                            }
                        }
                    }
                    // A separator follows each sense whose index is not the last. -1 is
                    // MATCH_PARENT, giving a 1dp line inset 8dp on both sides.
                    if (i < wordExtra.length - 1) {
                        View line = new View(this.context);
                        ViewGroup.MarginLayoutParams lineLayoutParams = new LinearLayout.LayoutParams(-1, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        lineLayoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0);
                        line.setLayoutParams(lineLayoutParams);
                        line.setBackgroundColor(getResources().getColor(R.color.colorLTGray));
                        exampleLayout.addView(line);
                    }
                }
            }
            // The section stays visible only with more than one child, so a word that produces at
            // most one view here hides it.
            if (exampleLayout.getChildCount() > 1) {
                exampleLayout.setVisibility(View.VISIBLE);
            } else {
                exampleLayout.setVisibility(View.GONE);
            }
            // Antonym, synonym, collocation, differ and word-group sections need bookType other
            // than 1 and non-empty text. Spelling, forms, note, derived, word function and root
            // need only non-empty text.
            if (MainApp.it.bookType != 1 && this.currentWord.antonym.length() > 0) {
                antonymLayout.setVisibility(View.VISIBLE);
                TextView antonymText = new TextView(this.context);
                ViewGroup.MarginLayoutParams antonymTextLayoutParams = new LinearLayout.LayoutParams(-2, -2);
                antonymTextLayoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                antonymText.setLayoutParams(antonymTextLayoutParams);
                antonymText.setTextSize(2, 12.0f);
                antonymText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                antonymText.setText(Html.fromHtml(this.currentWord.antonym));
                antonymLayout.addView(antonymText);
            } else {
                antonymLayout.setVisibility(View.GONE);
            }
            // The synonym section also shows when its text is empty but synonymAnalysisCount is
            // positive; then only the link, handled by AnalysisClickListener, appears.
            if (MainApp.it.bookType != 1 && (this.currentWord.synonym.length() > 0 || this.currentWord.synonymAnalysisCount > 0)) {
                synonymLayout.setVisibility(View.VISIBLE);
                TextView synonymText = new TextView(this.context);
                ViewGroup.MarginLayoutParams synonymTextLayoutParams = new LinearLayout.LayoutParams(-2, -2);
                synonymTextLayoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                synonymText.setLayoutParams(synonymTextLayoutParams);
                synonymText.setTextSize(2, 12.0f);
                synonymText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                if (this.currentWord.synonymAnalysisCount > 0) {
                    synonymText.setText(Html.fromHtml(this.currentWord.synonym + "<u><font color=\"#303F9F\">(查看辨析)</font></u>"));
                    synonymText.setOnClickListener(new AnalysisClickListener(this));
                } else {
                    synonymText.setText(Html.fromHtml(this.currentWord.synonym));
                }
                synonymLayout.addView(synonymText);
            } else {
                synonymLayout.setVisibility(View.GONE);
            }
            if (MainApp.it.bookType != 1 && this.currentWord.collocation.length() > 0) {
                collocationLayout.setVisibility(View.VISIBLE);
                TextView diffrenceText = new TextView(this.context);
                ViewGroup.MarginLayoutParams diffrenceTextLayoutParams = new LinearLayout.LayoutParams(-2, -2);
                diffrenceTextLayoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                diffrenceText.setLayoutParams(diffrenceTextLayoutParams);
                diffrenceText.setTextSize(2, 12.0f);
                diffrenceText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                diffrenceText.setText(Html.fromHtml(this.currentWord.collocation));
                collocationLayout.addView(diffrenceText);
            } else {
                collocationLayout.setVisibility(View.GONE);
            }
            if (this.currentWord.spelling.length() > 0) {
                spellingLayout.setVisibility(View.VISIBLE);
                TextView spellingText = new TextView(this.context);
                ViewGroup.MarginLayoutParams spellingTextLayoutParams = new LinearLayout.LayoutParams(-2, -2);
                spellingTextLayoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                spellingText.setLayoutParams(spellingTextLayoutParams);
                spellingText.setTextSize(2, 12.0f);
                spellingText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                spellingText.setText(Html.fromHtml(this.currentWord.spelling));
                spellingLayout.addView(spellingText);
            } else {
                spellingLayout.setVisibility(View.GONE);
            }
            if (this.currentWord.forms.length() > 0) {
                otherFormsLayout.setVisibility(View.VISIBLE);
                TextView otherFormsText = new TextView(this.context);
                ViewGroup.MarginLayoutParams otherFormsTextLayoutParams = new LinearLayout.LayoutParams(-2, -2);
                otherFormsTextLayoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                otherFormsText.setLayoutParams(otherFormsTextLayoutParams);
                otherFormsText.setTextSize(2, 12.0f);
                otherFormsText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                otherFormsText.setText(Html.fromHtml(this.currentWord.forms));
                otherFormsLayout.addView(otherFormsText);
            } else {
                otherFormsLayout.setVisibility(View.GONE);
            }
            if (this.currentWord.note.length() > 0) {
                noteLayout.setVisibility(View.VISIBLE);
                TextView noteText = new TextView(this.context);
                ViewGroup.MarginLayoutParams noteTextLayoutParams = new LinearLayout.LayoutParams(-2, -2);
                noteTextLayoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                noteText.setLayoutParams(noteTextLayoutParams);
                noteText.setTextSize(2, 12.0f);
                noteText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                noteText.setText(Html.fromHtml(this.currentWord.note));
                noteLayout.addView(noteText);
            } else {
                noteLayout.setVisibility(View.GONE);
            }
            if (MainApp.it.bookType != 1 && this.currentWord.differ.length() > 0) {
                differLayout.setVisibility(View.VISIBLE);
                TextView differText = new TextView(this.context);
                ViewGroup.MarginLayoutParams differTextLayoutParams = new LinearLayout.LayoutParams(-2, -2);
                differTextLayoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                differText.setLayoutParams(differTextLayoutParams);
                differText.setTextSize(2, 12.0f);
                differText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                differText.setText(Html.fromHtml(this.currentWord.differ));
                differLayout.addView(differText);
            } else {
                differLayout.setVisibility(View.GONE);
            }
            int cmpIndex;
            // One clickable line is made per "##"-separated group name, and each listener receives
            // its position. For example, "g1##g2" yields 0 and 1.
            if (MainApp.it.bookType != 1 && this.currentWord.wordGroup.length() > 0 && this.currentWord.wordGroupCount > 0) {
                wordGroupLayout.setVisibility(View.VISIBLE);
                String[] wordGroupName = this.currentWord.wordGroup.split("##");
                for (cmpIndex = 0; cmpIndex<wordGroupName.length; cmpIndex++) {
                    String name = wordGroupName[cmpIndex];
                    String groupNameText = name+"<u><font color=\"#303F9F\">(点击查看)</font></u>";
                    TextView wordGroupNameText = new TextView(this.context);
                    ViewGroup.MarginLayoutParams wordGroupNameTextLayoutParams = new LinearLayout.LayoutParams(-2, -2);
                    wordGroupNameTextLayoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    wordGroupNameText.setLayoutParams(wordGroupNameTextLayoutParams);
                    wordGroupNameText.setTextSize(2, 12.0f);
                    wordGroupNameText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    wordGroupNameText.setText(Html.fromHtml(groupNameText));
                    wordGroupNameText.setOnClickListener(new ButtonClickListener(this, cmpIndex));
                    wordGroupLayout.addView(wordGroupNameText);
                }
            } else {
                wordGroupLayout.setVisibility(View.GONE);
            }
            if (this.currentWord.derived.length() > 0) {
                derivedLayout.setVisibility(View.VISIBLE);
                TextView derivedText = new TextView(this.context);
                ViewGroup.MarginLayoutParams derivedTextLayoutParams = new LinearLayout.LayoutParams(-2, -2);
                derivedTextLayoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                derivedText.setLayoutParams(derivedTextLayoutParams);
                derivedText.setTextSize(2, 12.0f);
                derivedText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                derivedText.setText(Html.fromHtml(this.currentWord.derived));
                derivedLayout.addView(derivedText);
            } else {
                derivedLayout.setVisibility(View.GONE);
            }
            if (this.currentWord.wordFun.length() > 0) {
                wordFunctionLayout.setVisibility(View.VISIBLE);
                TextView wordFunctionText = new TextView(this.context);
                ViewGroup.MarginLayoutParams wordFunctionTextLayoutParams = new LinearLayout.LayoutParams(-2, -2);
                wordFunctionTextLayoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                wordFunctionText.setLayoutParams(wordFunctionTextLayoutParams);
                wordFunctionText.setTextSize(2, 12.0f);
                wordFunctionText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                wordFunctionText.setText(Html.fromHtml(this.currentWord.wordFun));
                wordFunctionLayout.addView(wordFunctionText);
            } else {
                wordFunctionLayout.setVisibility(View.GONE);
            }
            // Root, prefix and suffix merge into one block. Each present part gets its bracketed
            // label and ends with <br>, and absent parts add nothing.
            if (this.currentWord.root.length() > 0 || this.currentWord.prefix.length() > 0 || this.currentWord.suffix.length() > 0) {
                wordRootLayout.setVisibility(View.VISIBLE);
                TextView rootText = new TextView(this.context);
                ViewGroup.MarginLayoutParams rootTextLayoutParams = new LinearLayout.LayoutParams(-2, -2);
                rootTextLayoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                rootText.setLayoutParams(rootTextLayoutParams);
                rootText.setTextSize(2, 12.0f);
                rootText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                String mergedinnerText = "";
                if (this.currentWord.root.length() > 0) {
                    mergedinnerText = "[词根]" + this.currentWord.root + "<br>";
                }
                if (this.currentWord.prefix.length() > 0) {
                    mergedinnerText = mergedinnerText + "[前缀]" + this.currentWord.prefix + "<br>";
                }
                if (this.currentWord.suffix.length() > 0) {
                    mergedinnerText = mergedinnerText + "[后缀]" + this.currentWord.suffix + "<br>";
                }
                rootText.setText(Html.fromHtml(mergedinnerText));
                wordRootLayout.addView(rootText);
            } else {
                wordRootLayout.setVisibility(View.GONE);
            }
            // Loaded whatever the study mode; a missing file leaves letterData null.
            this.letterData = readFileBytes(MainApp.filesDir + "/Letter.data");
            // Only units with a positive _id record the word under "ItemStudied" plus the
            // activity's itemKey, so the word book (-100) is never recorded. apply writes
            // asynchronously.
            if (this.unitInfo._id > 0) {
                SharedPreferences.Editor editor = this.context.getSharedPreferences("WSXGNYYQSBTBKTFiles", Context.MODE_PRIVATE).edit();
                editor.putString("ItemStudied" + this.context.itemKey, "您学习了单词 " + this.currentWord.word);
                editor.apply();
            }
            // In study mode 3, the next button reads end on the last word and next otherwise.
            if (MainApp.settings.studyMode == 3) {
                if (this.unitInfo.StudyingIndex == wordCount - 1) {
                    this.nextButton.setText("结束");
                } else {
                    this.nextButton.setText("下一个");
                }
                // With autoPlay on, the previous button becomes pause and is made visible even on
                // the first word. The counters are reset and the task is posted with no delay; the
                // handler and task are created only if absent.
                if (MainApp.settings.autoPlay) {
                    this.autoPlayIndex = 0;
                    this.pendingCount = 0;
                    this.prevButton.setText("暂停");
                    this.prevButton.setVisibility(View.VISIBLE);
                    if (this.uiHandler == null) {
                        this.uiHandler = new Handler(Looper.getMainLooper());
                    }
                    if (this.autoPlayTask == null) {
                        this.autoPlayTask = new AutoPlayTask(this);
                    }
                    this.uiHandler.postDelayed(this.autoPlayTask, 0);
                } else {
                    this.prevButton.setText("上一个");
                    // Without auto-play, the first available recording plays at once through a
                    // direct listener call, and the first audio button is preferred.
                    if (audio0Btn.isEnabled()) {
                        audioClickListener.onClick(audio0Btn);
                    } else if (audio1Btn.isEnabled()) {
                        audioClickListener.onClick(audio1Btn);
                    }
                }
            } else {
                // Other study modes keep the continue and previous labels and play the first
                // available recording in the same order.
                this.nextButton.setText("继续");
                this.prevButton.setText("上一个");
                if (audio0Btn.isEnabled()) {
                    audioClickListener.onClick(audio0Btn);
                } else if (audio1Btn.isEnabled()) {
                    audioClickListener.onClick(audio1Btn);
                }
            }
        }
    }
}
