/*
 * Builds a dialog that shows one vocabulary entry from a JSONArray row: the headword, its
 * phonetic, two pronunciation buttons, a picture or video box, example phrases and sentences with
 * audio per line, and optional HTML text sections. Media is matched by file name against listings
 * of per-group folders under MainApp.filesDir. Anything not listed is fetched by background
 * download tasks, and their callbacks wire the view up once the file is on disk. A single
 * MediaPlayer plays all audio through AudioClickListener, which tracks the playing view by id so
 * its icon level can be reset; dismissing the dialog releases the player. The return button
 * reports action 1 and the row position to WordActionListener, then dismisses.
 */
package app.word.dialog;

import app.common.text.AudioConverter;
import app.support.util.helper.misc.AppConfig;
import com.brineria.xgntbkt.utilitis.ImageDownloadTask;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import app.audio.recording.TaskExecutors;
import app.audio.recording.VideoTouchListener;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.CustomVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;

public class WordDialog implements View.OnClickListener {


    /**
     * Uses the DialogTools style. Dismissing it, from onClick or in any other way, runs the
     * dismiss listener set in the constructor, which releases mediaPlayer.
     */
    public Dialog dialog;
    /**
     * Inflated from dialog_oneword with no parent. Every findViewById in this class searches this
     * tree, including the lookups that media callbacks make later.
     */
    public View rootView;
    /**
     * The caller's row position, passed back unchanged through onAction.
     */
    public int position;

    public final Resources resources;
    /**
     * May be null; onClick checks it before calling.
     */
    public WordActionListener actionListener = null;
    public AudioClickListener audioClickListener;
    /**
     * One player shared by both pronunciation icons and every example line. It is set to null on
     * dismiss, and after that AudioClickListener returns without playing.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Id of the view whose audio was last requested. The prepared and completion callbacks look it
     * up to change its image level, and only ImageView results are touched.
     */
    public int playingViewId;
    /**
     * File names found in the group's image and audio folders when the dialog is built.
     * loadedAudio also gains each name whose download is started here, so later lookups in the
     * constructor treat that name as present.
     */
    public List<String> loadedImages, loadedAudio;
    /**
     * Folder paths made from MainApp.filesDir, "/book", the selected group id and a subfolder.
     * Cached files are read from them and downloads are written into them.
     */
    public String imageDir, audioDir;

    @SuppressLint("InflateParams")
    public WordDialog(Context context, JSONArray data, int position, WordActionListener listener) {
        resources = context.getResources();
        actionListener = listener;
        this.position = position;
        dialog = new Dialog(context, R.style.DialogTools);
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_oneword, null);
        rootView.findViewById(R.id.btReturn).setOnClickListener(this);
        // The player is stopped only if it is playing, then released and set to null. A later
        // audio tap therefore finds null and does nothing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        });
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Runs inside the synchronous prepare() call in AudioClickListener. It drops the
                // tapped icon to level 0 while its audio plays.
                View view = rootView.findViewById(playingViewId);
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageLevel(0);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == null || rootView == null) return;
                // Completion hands the icon to resetPlayIcon. That puts it back to level 1 only if
                // the view is enabled and its tag names a non-empty file.
                View view = rootView.findViewById(playingViewId);
                if (view instanceof ImageView) {
                    resetPlayIcon((ImageView) view);
                }
            }
        });

        // listFiles acts as a cache of names. Sound names from the row are checked with
        // List.contains, which uses equals, so they must match the stored file names exactly.
        audioDir = AudioConverter.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.settings.selectedGroupId, "/audio/");
        loadedAudio = AppConfig.listFiles(audioDir);

        imageDir = AudioConverter.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.settings.selectedGroupId, "/img/");
        loadedImages = AppConfig.listFiles(imageDir);

        // Fields are read by fixed index. optString returns "" for an index past the end, so a
        // short row yields empty strings instead of throwing. Indexes 3 and 5 are local audio
        // names and 4 and 6 their download sources; 7 and 8 are the video name and source; 9 and
        // 10 are the image name and source.
        String word = data.optString(0, "");
        String meaning = data.optString(1, "");
        String uk = data.optString(2, "");
        String sound1 = data.optString(3, "");
        String mp3_1 = data.optString(4, "");
        String sound2 = data.optString(5, "");
        String mp3_2 = data.optString(6, "");
        String video =data.optString(7, "");
        String mp4 = data.optString(8, "");
        String image = data.optString(9, "");
        String jpg = data.optString(10, "");
        data.optString(11, "");
        data.optString(12, "");
        String antonym = data.optString(13, "");
        String synonym = data.optString(14, "");
        String derived = data.optString(15, "");
        String collocation = data.optString(16, "");
        String phrase_translation = data.optString(17, "");
        String phrase_sound = data.optString(18, "");
        String phrase_mp3 = data.optString(19, "");
        String spelling = data.optString(20, "");
        String sentence_translation = data.optString(21, "");
        String sentence_sound = data.optString(22, "");
        String sentence_mp3 = data.optString(23, "");
        String form = data.optString(24, "");
        String note = data.optString(25, "");
        String differ = data.optString(26, "");

        TextView textView = rootView.findViewById(R.id.tvWorden);
        textView.setText(word);
        textView = rootView.findViewById(R.id.tvPhonetic);
        textView.setText(uk);

        // One listener instance serves every audio view. It reads the file path to play from the
        // tapped view's tag.
        audioClickListener = new AudioClickListener();
        ImageView ivAudio1 = rootView.findViewById(R.id.ivAudio1);
        // A cached name gets its path as tag, image level 1 and the click listener at once.
        // Otherwise a download from index 4 is started, and the icon stays at level 0 and disabled
        // until the downloadAsset callback finds the file and enables it.
        boolean exists = false;
        String wavPath = AudioConverter.appendPath(new StringBuilder(), audioDir, sound1);
        if (loadedAudio.contains(sound1)) {
            exists = true;
            ivAudio1.setTag(wavPath);
            ivAudio1.setImageLevel(1);
            ivAudio1.setOnClickListener(audioClickListener);
        } else {
            // Same path as wavPath, so the download is saved under the local name from index 3,
            // where the cache lookup expects it.
            String mp3Path = AudioConverter.appendPath(new StringBuilder(), audioDir, sound1);
            downloadAsset(mp3_1, mp3Path, ivAudio1);
            // Recording the name now makes later example lines with the same name take the cached
            // branch. AudioClickListener's file-exists check keeps those silent until the file is
            // actually on disk.
            loadedAudio.add(sound1);
            ivAudio1.setImageLevel(0);
        }
        // This enabled state is also what the autoplay step at the end of the constructor tests.
        ivAudio1.setEnabled(exists);

        // Same steps as pronunciation 1, using the local name from index 5 and the source from
        // index 6.
        ImageView ivAudio2 = rootView.findViewById(R.id.ivAudio2);
        exists = false;
        wavPath = AudioConverter.appendPath(new StringBuilder(), audioDir, sound2);
        if (loadedAudio.contains(sound2)) {
            exists = true;
            ivAudio2.setTag(wavPath);
            ivAudio2.setImageLevel(1);
            ivAudio2.setOnClickListener(audioClickListener);
        } else {
            String mp3Path = AudioConverter.appendPath(new StringBuilder(), audioDir, sound2);
            downloadAsset(mp3_2, mp3Path, ivAudio2);
            loadedAudio.add(sound2);
            ivAudio2.setImageLevel(0);
        }
        ivAudio2.setEnabled(exists);

        CustomVideoView videoView = rootView.findViewById(R.id.vvWord);
        final ImageView ivWord = rootView.findViewById(R.id.ivWord);

        /* 处理视频 */
        videoView.setOnTouchListener(new VideoTouchListener(videoView));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        // Height comes from MainApp.screenWidth. For 1000 it is (1000 - 40) * 0.56 = 537.6,
        // truncated to 537. The picture gets the same params, so both fill the same box.
        params.height = (int) ((MainApp.screenWidth - 40) * .56);
        videoView.videoWidth = params.width;
        videoView.videoHeight = params.height;
        videoView.setLayoutParams(params);
        ivWord.setLayoutParams(params);
        // The video starts hidden and the picture shows. The label below toggles between the two
        // once a video file is available.
        videoView.setVisibility(View.GONE);
        String videoPath = AudioConverter.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.settings.selectedGroupId, "/video/");
        // If the video folder is missing and cannot be created, the constructor returns here. The
        // picture, examples, text sections and autoplay are then never set up.
        File file = new File(videoPath);
        if (!file.exists() && !file.mkdirs()) {
            return;
        }
        final TextView tvPlayvideo = rootView.findViewById(R.id.tvPlayvideo);
        tvPlayvideo.setVisibility(View.GONE);
        // A name of three or more characters counts as a video. A local file makes the label
        // visible and loads the video at once. Otherwise, if the source at index 8 also has three
        // or more characters, a download starts and the label stays hidden until
        // VideoDownloadCallback shows it.
        if (null != video && video.length() > 2) {
            String fPath = AudioConverter.combinePath(videoPath, video);
            File vFile = new File(fPath);
            if (vFile.exists()) {
                tvPlayvideo.setVisibility(View.VISIBLE);
                videoView.setVideoPath(videoPath + video);
                // When playback ends, the label goes back to the play icon and play caption, the
                // picture is shown again and the video is hidden.
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Drawable drawable = resources.getDrawable(R.drawable.ic_play_video);
                        drawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp20),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp20));
                        tvPlayvideo.setCompoundDrawables(drawable, null, null, null);
                        tvPlayvideo.setText("播放视频");
                        ivWord.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.GONE);
                    }
                });
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.setLooping(false);
                        mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                        // The picture is hidden only when the first video frame renders, so it
                        // stays in the box while the video is starting.
                        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                            @Override
                            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                    ivWord.setVisibility(View.GONE);
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                });
            } else if (null != mp4 && mp4.length() > 2) {
                // The download target is the same folder-plus-name path checked above.
                // VideoDownloadCallback compares the task's result string against this path to
                // decide success.
                String mp4Path = AudioConverter.combinePath(videoPath, video);
                VideoDownloadCallback callback = new VideoDownloadCallback(tvPlayvideo, mp4Path, context, videoView, ivWord);
                FileDownloadTask downloadTask = new FileDownloadTask(callback);
                downloadTask.executeOnExecutor(TaskExecutors.taskExecutor, mp4, mp4Path);
            }

            tvPlayvideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label's caption is the toggle state. The play caption switches to the
                    // video and starts it, swapping the label to the picture icon and back
                    // caption. Any other caption hides the video, shows the picture and pauses.
                    if (tvPlayvideo.getText().toString().equals("播放视频")) {
                        Drawable drawable = resources.getDrawable(R.drawable.ic_play_picture);
                        drawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp20),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp20));
                        tvPlayvideo.setCompoundDrawables(drawable, null, null, null);
                        tvPlayvideo.setText("回到图片");
                        ivWord.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.start();
                    } else {
                        Drawable drawable = resources.getDrawable(R.drawable.ic_play_video);
                        drawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp20),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp20));
                        tvPlayvideo.setCompoundDrawables(drawable, null, null, null);
                        tvPlayvideo.setText("播放视频");
                        ivWord.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.GONE);
                        videoView.pause();
                    }
                }
            });
        }
        /* 处理图片 */
        if (jpg.length() > 2) {
            String bmpPath = AudioConverter.appendPath(new StringBuilder(), imageDir, image);
            if (loadedImages.contains(image)) {
                Bitmap bitmap = null;
                try (FileInputStream in = new FileInputStream(bmpPath)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                ivWord.setImageBitmap(bitmap);
            } else {
                ImageDownloadTask loadTask = new ImageDownloadTask(new ImageDownloadTask.OnPostExecuteListener() {
                    @Override
                    public void onPostResult(Bitmap bitmap) {
                        ivWord.setImageBitmap(bitmap);
                    }
                }, true);
                loadTask.executeOnExecutor(TaskExecutors.taskExecutor, jpg, bmpPath);
            }
        }
        // The whole media frame is hidden only when both the image name and the video name are
        // shorter than three characters.
        if ((null == image || image.length() < 3) &&
                (null == video || video.length() < 3)) {
            FrameLayout flVideo = rootView.findViewById(R.id.flVideo);
            flVideo.setVisibility(View.GONE);
        }

        if (phrase_sound == null) phrase_sound = "";
        if (phrase_mp3 == null) phrase_mp3 = "";
        if (sentence_sound == null) sentence_sound = "";
        if (sentence_mp3 == null) sentence_mp3 = "";
        // Example data comes as parallel lists. phraseContents (from meaning) holds one heading
        // per sense, split on "|". phrases and soundGroups hold each sense's phrase and sentence
        // lines, also split on "|". sentenceContents/sentences and links/sentenceLinks are flat
        // lists of audio names and sources, split on "##", covering all senses with one entry per
        // non-empty line. An empty meaning still splits into one empty heading, which is skipped.
        String[] phraseContents = meaning.split("\\|");
        String[] phrases = phrase_translation.split("\\|");
        String[] sentenceContents = phrase_sound.split("##");
        String[] sentences = phrase_mp3.split("##");
        String[] soundGroups = sentence_translation.split("\\|");
        String[] links = sentence_sound.split("##");
        String[] sentenceLinks = sentence_mp3.split("##");

        int length = phraseContents.length;
        // Cursors into the flat audio lists. They only move forward as lines are consumed across
        // all senses.
        int indexPhrase = 0, indexSentence = 0;

        final LinearLayout layout = rootView.findViewById(R.id.llExample);
        boolean created = false;

        for (int i = 0; i < length; i++) {
            // CRLF is stripped first, so a heading made only of line breaks counts as empty and
            // the sense is skipped.
            String content = phraseContents[i].replace("\r\n", "");
            if (content.length() <= 0) {
                // A skipped sense still uses up its lines' audio entries. If phrases[0] is
                // "a\r\n\r\nb", countLines gives 2 and indexPhrase goes from 0 to 2, capped at
                // sentenceContents.length, so the next sense stays aligned with its audio.
                indexPhrase = Math.min(indexPhrase + countLines(i < phrases.length ? phrases[i] : ""), sentenceContents.length);
                indexSentence = Math.min(indexSentence + countLines(i < soundGroups.length ? soundGroups[i] : ""), links.length);
                continue;
            }
            created = true;
            String phrase = (i < phrases.length ? phrases[i] : "");
            String sentence_sounds = (i < soundGroups.length ? soundGroups[i] : "");

            TextView tv = new TextView(context);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            tv.setLayoutParams(p);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            tv.setText(Html.fromHtml(content));
            tv.setTextColor(resources.getColor(R.color.colorLightBlack));
            layout.addView(tv);

            // Each non-empty phrase line takes the next flat-list entry before any other check,
            // matching countLines. A line that is just a backslash therefore still uses up a slot.
            // Past the end of the lists, or with a blank name, link becomes a backslash, which
            // means no audio.
            if (phrase.length() > 0) {
                for (String s : phrase.split("\r\n")) {
                    if (s.length() <= 0) {
                        continue;
                    }
                    String phrase_sounds = "", link = "";
                    if (indexPhrase < sentenceContents.length) {
                        link = sentenceContents[indexPhrase];
                        if (link.trim().length() == 0)
                            link = "\\";
                        phrase_sounds = (indexPhrase < sentences.length ? sentences[indexPhrase] : "");
                        indexPhrase++;
                    } else {
                        link = "\\";
                    }

                    // A line holding only a backslash is a placeholder: its audio slot is consumed
                    // above but nothing is shown.
                    if (s.trim().equals("\\")) {
                        continue;
                    }
                    // Text after the first "##" becomes a smaller secondary line shown below. The
                    // part before it stays the main line, and either part may be empty.
                    int pos = s.indexOf("##");
                    String sub = "";
                    if (pos >= 0) {
                        sub = s.substring(pos + 2);
                        s = s.substring(0, pos);
                    }
                    // A color font tag is nested inside each underline, so Html.fromHtml renders
                    // underlined words in that color.
                    s = s.replace("<u>", "<u><font color=\"#F96037\">");
                    s = s.replace("</u>", "</font></u>");

                    // Tracks where the main text starts so the secondary line lines up with it.
                    // The value is the 8dp margin, plus 24dp for the icon and 2dp for its padding
                    // when audio is attached. It stays 0 when the main text is empty.
                    int leftIndent = 0;

                    if (s.length() > 0) {
                        TextView textOfPhrase = new TextView(context);
                        leftIndent += resources.getDimensionPixelSize(R.dimen.App_size_dp8);
                        p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        p.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
                        textOfPhrase.setLayoutParams(p);
                        textOfPhrase.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        textOfPhrase.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        textOfPhrase.setText(Html.fromHtml(s));
                        textOfPhrase.setTextColor(resources.getColor(R.color.colorLightBlack));
                        // A cached name gets the speaker icon, a path tag and the click listener
                        // now. An uncached name with a source longer than two characters starts a
                        // download, and downloadAsset adds the icon later. In every other case the
                        // line has no audio.
                        if (!link.trim().equals("\\")) {
                            if (loadedAudio.contains(link)) {
                                leftIndent += resources.getDimensionPixelSize(R.dimen.App_size_dp24);
                                Drawable sound = context.getDrawable(R.drawable.ic_icon_indicator);
                                if (sound != null) {
                                    sound.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp24),
                                            resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                                }
                                textOfPhrase.setCompoundDrawables(sound, null, null, null);
                                leftIndent += resources.getDimensionPixelSize(R.dimen.App_size_dp2);
                                textOfPhrase.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                                // Plain concatenation of audioDir and the name. This tag is the
                                // path AudioClickListener plays and resetPlayIcon checks.
                                textOfPhrase.setTag(audioDir + link);
                                textOfPhrase.setOnClickListener(audioClickListener);
                            } else {
                                if (phrase_sounds.length() > 2) {
                                    String mp3Path = AudioConverter.appendPath(new StringBuilder(), audioDir, link);
                                    downloadAsset(phrase_sounds, mp3Path, textOfPhrase);
                                    loadedAudio.add(link);
                                }
                            }
                        }
                        layout.addView(textOfPhrase);
                    }
                    // The secondary line uses 12sp in the softer text color and the leftIndent
                    // computed above as its start margin.
                    if (sub.length() > 0) {
                        TextView textViewSub = new TextView(context);
                        p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        p.setMarginStart(leftIndent);
                        textViewSub.setLayoutParams(p);
                        textViewSub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        textViewSub.setTextColor(resources.getColor(R.color.colorAndroidText));
                        textViewSub.setText(Html.fromHtml(sub));
                        layout.addView(textViewSub);
                    }
                }
            }

            // Sentence lines repeat the phrase-line handling step for step, using indexSentence
            // with links for names and sentenceLinks for sources.
            if (sentence_sounds.length() > 0) {
                for (String s : sentence_sounds.split("\r\n")) {
                    if (s.length() <= 0) {
                        continue;
                    }
                    String sentence_sounds1 = "", link = "";
                    if (indexSentence < links.length) {
                        link = links[indexSentence];
                        if (link.trim().length() == 0)
                            link = "\\";
                        sentence_sounds1 = (indexSentence < sentenceLinks.length ? sentenceLinks[indexSentence] : "");
                        indexSentence++;
                    } else {
                        link = "\\";
                    }
                    if (s.trim().equals("\\")) {
                        continue;
                    }
                    int pos = s.indexOf("##");
                    String sub = "";
                    if (pos >= 0) {
                        sub = s.substring(pos + 2);
                        s = s.substring(0, pos);
                    }
                    s = s.replace("<u>", "<u><font color=\"#F96037\">");
                    s = s.replace("</u>", "</font></u>");

                    int leftIndent = 0;

                    if (s.length() > 0) {
                        TextView textOfPhrase = new TextView(context);
                        leftIndent += resources.getDimensionPixelSize(R.dimen.App_size_dp8);
                        p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        p.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
                        textOfPhrase.setLayoutParams(p);
                        textOfPhrase.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        textOfPhrase.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        textOfPhrase.setText(Html.fromHtml(s));
                        textOfPhrase.setTextColor(resources.getColor(R.color.colorLightBlack));
                        if (!link.trim().equals("\\")) {
                            if (loadedAudio.contains(link)) {
                                leftIndent += resources.getDimensionPixelSize(R.dimen.App_size_dp24);
                                Drawable sound = context.getDrawable(R.drawable.ic_icon_indicator);
                                if (sound != null) {
                                    sound.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp24),
                                            resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                                }
                                textOfPhrase.setCompoundDrawables(sound, null, null, null);
                                leftIndent += resources.getDimensionPixelSize(R.dimen.App_size_dp2);
                                textOfPhrase.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                                textOfPhrase.setTag(audioDir + link);
                                textOfPhrase.setOnClickListener(audioClickListener);
                            } else {
                                if (sentence_sounds1.length() > 2) {
                                    String mp3Path = AudioConverter.appendPath(new StringBuilder(), audioDir, link);
                                    downloadAsset(sentence_sounds1, mp3Path, textOfPhrase);
                                    loadedAudio.add(link);
                                }
                            }
                        }
                        layout.addView(textOfPhrase);
                    }
                    if (sub.length() > 0) {
                        TextView textViewSub = new TextView(context);
                        p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        p.setMarginStart(leftIndent);
                        textViewSub.setLayoutParams(p);
                        textViewSub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        textViewSub.setTextColor(resources.getColor(R.color.colorAndroidText));
                        textViewSub.setText(Html.fromHtml(sub));
                        layout.addView(textViewSub);
                    }
                }
            }
            // A divider follows each sense that reaches this point, except at the final index.
            // Skipped empty senses add none because of the continue above.
            if (i < length - 1) { //添加分割线
                View divider = new View(context);
                p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.App_size_dp1));
                p.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp8), 0,
                        resources.getDimensionPixelSize(R.dimen.App_size_dp8), 0);
                divider.setLayoutParams(p);
                divider.setBackgroundColor(resources.getColor(R.color.colorLTGray));
                layout.addView(divider);
            }

        }
        // The example area stays visible only if at least one sense had a non-empty heading.
        if (!created) {
            layout.setVisibility(View.GONE);
        }

//        这几个控件的构建代码有可能重用　＃FIXME!!!
        LinearLayout llAntonym = rootView.findViewById(R.id.llAntonym);
        // Each optional section gets one small HTML TextView appended to its container from the
        // layout, or the container is hidden when the string is empty. The blocks below for
        // synonym, collocation, spelling, forms, note, differences and derived words follow the
        // same pattern.
        if (antonym.length() > 0) {
            llAntonym.setVisibility(View.VISIBLE);
            TextView textView1 = new TextView(context);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params1.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView1.setLayoutParams(params1);
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView1.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView1.setText(Html.fromHtml(antonym));
            llAntonym.addView(textView1);
        } else {
            llAntonym.setVisibility(View.GONE);
        }

        LinearLayout llSynonym = rootView.findViewById(R.id.llSynonym);
        if (synonym.length() > 0) {
            llSynonym.setVisibility(View.VISIBLE);
            TextView textView2 = new TextView(context);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params2.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView2.setLayoutParams(params2);
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView2.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView2.setText(Html.fromHtml(synonym));
            llSynonym.addView(textView2);
        } else {
            llSynonym.setVisibility(View.GONE);
        }

        LinearLayout llCollocation = rootView.findViewById(R.id.llCollocation);
        if (collocation.length() > 0) {
            llCollocation.setVisibility(View.VISIBLE);
            TextView textView3 = new TextView(context);
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params3.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView3.setLayoutParams(params3);
            textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView3.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView3.setText(Html.fromHtml(collocation));
            llCollocation.addView(textView3);
        } else {
            llCollocation.setVisibility(View.GONE);
        }

        LinearLayout llSpelling = rootView.findViewById(R.id.llSpelling);
        if (spelling.length() > 0) {
            llSpelling.setVisibility(View.VISIBLE);
            TextView textView4 = new TextView(context);
            LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params4.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView4.setLayoutParams(params4);
            textView4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView4.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView4.setText(Html.fromHtml(spelling));
            llSpelling.addView(textView4);
        } else {
            llSpelling.setVisibility(View.GONE);
        }


        LinearLayout llForms = rootView.findViewById(R.id.llForms);
        if (form.length() > 0) {
            llForms.setVisibility(View.VISIBLE);
            TextView textView5 = new TextView(context);
            LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params5.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView5.setLayoutParams(params5);
            textView5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView5.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView5.setText(Html.fromHtml(form));
            llForms.addView(textView5);
        } else {
            llForms.setVisibility(View.GONE);
        }

        LinearLayout llNote = rootView.findViewById(R.id.llNote);
        if (note.length() > 0) {
            llNote.setVisibility(View.VISIBLE);
            TextView textView6 = new TextView(context);
            LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params6.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView6.setLayoutParams(params6);
            textView6.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView6.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView6.setText(Html.fromHtml(note));
            llNote.addView(textView6);
        } else {
            llNote.setVisibility(View.GONE);
        }


        LinearLayout llDiffer = rootView.findViewById(R.id.llDiffer);
        if (differ.length() > 0) {
            llDiffer.setVisibility(View.VISIBLE);
            TextView textView7 = new TextView(context);
            LinearLayout.LayoutParams params7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params7.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView7.setLayoutParams(params7);
            textView7.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView7.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView7.setText(Html.fromHtml(differ));
            llDiffer.addView(textView7);
        } else {
            llDiffer.setVisibility(View.GONE);
        }

        LinearLayout llDerived = rootView.findViewById(R.id.llDerived);
        if (derived.length() > 0) {
            llDerived.setVisibility(View.VISIBLE);
            TextView textView8 = new TextView(context);
            LinearLayout.LayoutParams paramsDerived = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsDerived.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView8.setLayoutParams(paramsDerived);
            textView8.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView8.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView8.setText(Html.fromHtml(derived));
            llDerived.addView(textView8);
        } else {
            llDerived.setVisibility(View.GONE);
        }

        // Autoplays the first pronunciation that is ready, trying button 1 before button 2. A
        // button is enabled only in the cached branch above or by a download callback that has
        // already run. If neither is enabled, nothing plays.
        if (ivAudio1.isEnabled()) {
            audioClickListener.onClick(ivAudio1);
        } else if (ivAudio2.isEnabled()) {
            audioClickListener.onClick(ivAudio2);
        }
    }


    /**
     * Runs FileDownloadTask on the shared executor with (url, path). The callback ignores the
     * result string and checks only that path is a non-empty regular file; if not, target is left
     * unchanged. A TextView target gets the speaker icon, padding, path tag and click listener. An
     * ImageView target gets the tag, level 1, the listener and is enabled.
     */
    public final void downloadAsset(String url, final String path, final View target) {
        FileDownloadTask downloader = new FileDownloadTask(new FileDownloadTask.OnPostExecuteListener() {
            @Override
            public void onPostProgress(Integer... values) {
            }

            @Override
            public void onPostResult(String result) {
                File file = new File(path);
                if (!file.exists() || !file.isFile() || file.length() <= 0) {
                    return;
                }

                Drawable sound = resources.getDrawable(R.drawable.ic_icon_indicator);
                if (sound != null) {
                    sound.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp24),
                            resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                }

                if (target instanceof TextView) {
                    ((TextView) target).setCompoundDrawables(sound, null, null, null);
                    ((TextView) target).setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                    ((TextView) target).setTag(path);
                    ((TextView) target).setOnClickListener(audioClickListener);
                } else if (target instanceof ImageView) {
                    ((ImageView) target).setTag(path);
                    ((ImageView) target).setImageLevel(1);
                    ((ImageView) target).setOnClickListener(audioClickListener);
                    ((ImageView) target).setEnabled(true);
                }
            }
        });
        downloader.executeOnExecutor(TaskExecutors.taskExecutor, url, path);
    }

    @Override
    public void onClick(View v) {
        // Action 1 for the return button, 2 for any other view routed here. The path argument is
        // always "". Dismissing afterward triggers the player release.
        int action = (v.getId() == R.id.btReturn ? 1 : 2);
        if (actionListener != null) {
            actionListener.onAction(action, position, "");
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Puts the icon back to level 1 only when the view is enabled and its tag, at least three
     * characters long, names a non-empty regular file. Otherwise the level is left as it is.
     */
    public void resetPlayIcon(ImageView imageView) {
        if (imageView == null) return;
        if (!imageView.isEnabled()) return;
        String path = (String) imageView.getTag();
        if (path == null || path.length() < 3) {
            return;
        }
        File file = new File(path);
        if (!file.exists() || !file.isFile() || file.length() <= 0) {
            return;
        }
        imageView.setImageLevel(1);
    }

    /**
     * Counts the non-empty CRLF-separated lines, matching how the constructor consumes one audio
     * slot per non-empty line. "" gives 0, "a\r\n\r\nb" gives 2 and "a\r\n" gives 1. Lines
     * separated only by "\n" count as a single line.
     */
    public static int countLines(String group) {
        int n = 0;
        for (String s : group.split("\r\n")) {
            if (s.length() > 0) n++;
        }
        return n;
    }

    /**
     * Stops any current playback and resets that view's icon, then records the tapped view's id
     * before checking its path. Even a tap with no usable tag becomes playingViewId. Preparation
     * is synchronous, and an IOException is logged and returns without starting.
     */
    public class AudioClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) return;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                View view = rootView.findViewById(playingViewId);
                if (view instanceof ImageView) {
                    resetPlayIcon((ImageView) view);
                }
            }
            playingViewId = v.getId();
            String path = (String) v.getTag();
            if (path == null || path.length() < 3) {
                return;
            }
            if (!AudioConverter.fileExists(path)) return;

            // reset() returns the player to idle so setDataSource is accepted again after earlier
            // or stopped playback.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mediaPlayer.start();
        }
    }

    /**
     * The action is 1 for the return button and 2 otherwise; position is the value given to the
     * constructor.
     */
    public interface WordActionListener {
        void onAction(int action, int position, String path);
    }


    /**
     * Holds the label, target path, context, video view and picture for one video download.
     * Success means the task's result string equals videoPath.
     */
    public class VideoDownloadCallback implements FileDownloadTask.OnPostExecuteListener {

        private final TextView playText;
        private final String videoPath;
        private final Context context;
        private final CustomVideoView videoView;
        private final ImageView imageView;

        public VideoDownloadCallback(TextView playText, String videoPath, Context context,
                                     CustomVideoView videoView, ImageView imageView) {
            this.playText = playText;
            this.videoPath = videoPath;
            this.context = context;
            this.videoView = videoView;
            this.imageView = imageView;
        }

        @Override
        public void onPostProgress(Integer... values) {

        }

        @Override
        public void onPostResult(String result) {
            // The label is shown before the result is checked, so it appears after a failed
            // download too. A failure shows a Toast with the result text.
            playText.setVisibility(View.VISIBLE);
            if (!result.equals(videoPath)) {
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
            } else {
                // On success, if the file exists, it gets the same completion, prepared and
                // first-frame listeners as the local-file case in the constructor.
                File video = new File(videoPath);
                if (video.exists()) {
                    videoView.setVideoPath(videoPath);
                    playText.setVisibility(View.VISIBLE);
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            Drawable drawable = resources.getDrawable(R.drawable.ic_play_video);
                            drawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp20),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp20));
                            playText.setCompoundDrawables(drawable, null, null, null);
                            playText.setText("播放视频");
                            imageView.setVisibility(View.VISIBLE);
                            videoView.setVisibility(View.GONE);
                            playText.setVisibility(View.VISIBLE);
                        }
                    });
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.setLooping(false);
                            mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                            mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                @Override
                                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                        imageView.setVisibility(View.GONE);
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        }
                    });
                }
            }
        }
    }

}
