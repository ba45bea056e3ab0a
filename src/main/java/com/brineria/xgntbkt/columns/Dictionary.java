/*
 * Shows a dictionary lookup and its media inside a fragment. A server response at index 78 fills a
 * WordEntry kept on the activity with Sections, either from a ready-made dictionary array or, when
 * that array is missing, from a lookup request whose TranslationCallback builds the entry and may
 * start example requests handled by ExampleCallback. showResult is the one renderer: it downloads
 * or reuses audio, image and video files under cacheDir and turns Sections into bordered blocks of
 * TextViews. Lines starting with "##" attach a play icon to the line before them.
 * AudioClickListener plays the path stored in a view's tag through a single MediaPlayer that lives
 * from onViewCreated to onDestroyView.
 */
package com.brineria.xgntbkt.columns;

import com.brineria.xgntbkt.utilitis.ImageDownloadTask;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import app.audio.recording.HttpRequestTask2;
import app.audio.recording.SpeechSynthesisTask;
import app.audio.recording.TaskExecutors;
import app.audio.recording.VideoTouchListener;
import app.dictionary.listener.ClearInputListener;
import app.dictionary.listener.CompletionViewListener;
import app.dictionary.listener.DictionaryListener;
import app.dictionary.listener.LayoutRunnable;
import app.dictionary.listener.PlayClickListener;
import app.dictionary.listener.PlaybackCompleteListener;
import app.dictionary.listener.PlaybackErrorListener;
import app.dictionary.listener.PlayerPreparedListener;
import app.dictionary.listener.SearchClickListener;
import app.common.text.AudioConverter;
import app.support.util.helper.misc.AppConfig;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rootView, activity, destroyed, taskExecutor, TAG and layoutId used below are not declared
 * here and come from TaskExecutors.
 */
public class Dictionary extends TaskExecutors {
	public static final int defaultIndex = 0;
	public ScrollView queryScroll;
	public Button clearButton;

	public TextView wordView;
	public ImageView wordImage;
	public TextView playVideoView;
	public FrameLayout videoContainer;
	public CustomVideoView videoView;
	public View splitView;
	public LinearLayout definitionsContainer;

	/**
	 * Word being looked up; it is sent as the request text and is the headword when no phonetics
	 * or display form arrive.
	 */
	public String query;
	/**
	 * When true, the lookup and example requests go from zh-Hans to en, and speech is made for
	 * translations instead of the source word.
	 */
	public boolean translateToChinese;
	/**
	 * Consumed by setupWordAudio: if set when the headword audio is attached, that audio plays at
	 * once and the flag is cleared.
	 */
	public boolean pendingPlay;

	/**
	 * All downloaded media must resolve inside this directory, as isInCacheDir checks before any
	 * file is read or fetched.
	 */
	public String cacheDir;
	public MediaPlayer mediaPlayer;

	/**
	 * A response at index 78 is ignored unless its title equals this value, so an older lookup
	 * cannot overwrite a newer one.
	 */
	public String requestId;
	public String apiKey;
	public String region;
	/**
	 * Speech synthesis URLs from the response; downloadAudio does nothing unless both are
	 * non-empty.
	 */
	public String audioUrlFirst;
	public String audioUrlSecond;

	public AudioClickListener audioClickListener;
	/**
	 * Animation of the view currently playing, kept so it can be reset to frame 0 when playback is
	 * stopped or fails.
	 */
	public AnimationDrawable playingAnimation;

	/**
	 * Example requests finished versus started; ExampleCallback re-renders once completed reaches
	 * pending.
	 */
	public int completedRequests;
	public int pendingRequests;
	/**
	 * Video position captured in onPause; 0 means nothing to restore.
	 */
	public int savedPosition;
	public boolean paused;

	/**
	 * Playback restarts only when a position was saved, so a video paused at position 0 is not
	 * restarted here.
	 */
	public void resumeVideo() {
		paused = false;
		if(savedPosition != 0) {
			videoView.seekTo(savedPosition);
			videoView.start();
		}
	}

	/**
	 * The player is nulled after release so AudioClickListener's null check ignores clicks that
	 * arrive later.
	 */
	public void releasePlayer() {
		paused = true;
		if(mediaPlayer != null){
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inherited fields are set before inflating the layout.
		TAG = "Dictionary";
		layoutId = R.layout.fragment_dictionary;
		return inflater.inflate(R.layout.fragment_dictionary, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Reset on every view creation so a new view does not seek to a position from the old one.
		savedPosition = 0;
		pendingPlay = false;
		cacheDir = AudioConverter.appendPath(new StringBuilder(), MainApp.filesDir, "/dicttemp/");
		File dir = new File(cacheDir);
		// If the cache directory neither exists nor can be created, no views are bound and no
		// listeners are set.
		if (dir.exists() || dir.mkdirs()) {
			clearButton = rootView.findViewById(R.id.btClear);
			splitView = rootView.findViewById(R.id.vvSplit);
			EditText wordInput = rootView.findViewById(R.id.edInput);
			Button queryButton = rootView.findViewById(R.id.btQuery);
			wordView = rootView.findViewById(R.id.tvWord);
			wordImage = rootView.findViewById(R.id.ivWord);
			playVideoView = rootView.findViewById(R.id.tvPlayvideo);
			videoView = rootView.findViewById(R.id.vvWord);
			queryScroll = rootView.findViewById(R.id.svQuery);
			definitionsContainer = rootView.findViewById(R.id.llDef);
			videoContainer = rootView.findViewById(R.id.flVideo);
			queryScroll.setVisibility(View.GONE);
			// The video's size from the layout is recorded on the view and reused for the image,
			// so both fill the same frame.
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoView.getLayoutParams();
			videoView.videoWidth = lp.width;
			videoView.videoHeight = lp.height;
			videoView.setOnTouchListener(new VideoTouchListener(videoView));
			videoView.setLayoutParams(lp);
			wordImage.setLayoutParams(lp);
			videoView.setVisibility(View.GONE);
			wordImage.setVisibility(View.GONE);
			clearButton.setVisibility(View.GONE);
			splitView.setVisibility(View.GONE);
			playVideoView.setVisibility(View.GONE);
			// One player serves every audio click; it is replaced only when a new view is created.
			mediaPlayer = new MediaPlayer();
			audioClickListener = new AudioClickListener();

			queryButton.setOnClickListener(new SearchClickListener(this, wordInput));
			clearButton.setOnClickListener(new ClearInputListener(this, wordInput));
			playVideoView.setOnClickListener(new PlayClickListener(this));
			videoView.setOnCompletionListener(new CompletionViewListener(this));
			videoView.setOnPreparedListener(new PlayerPreparedListener(this));

			// An entry kept on the activity is shown again, so a recreated view gets the last
			// result without a new request.
			if (((MainActivity) activity).dictionaryEntry != null)
				showResult(((MainActivity) activity).dictionaryEntry);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		// The position is read after pausing so onResume can seek back to it.
		videoView.pause();
		savedPosition = videoView.getCurrentPosition();
	}
	@Override
	public void onResume() {
		super.onResume();
		resumeVideo();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Set before releasing so pending network callbacks see it and return early.
		destroyed = true;
		releasePlayer();
	}

	/**
	 * Rebuilds the whole result view from an entry; it runs again each time more data arrives, so
	 * it first clears the old definition blocks.
	 */
	public final void showResult(WordEntry result) {
		wordView.setText(result.headword);
		// The media frame shows if either file name is non-empty, before knowing whether the file
		// can be loaded.
		if(result.videoFile.length() > 0 || result.imageFile.length() > 0)
			videoContainer.setVisibility(View.VISIBLE);
		else
			videoContainer.setVisibility(View.GONE);

		File file;
		// Headword audio is used only when its name resolves under cacheDir; a missing or empty
		// file is fetched only if the URL is longer than 3 chars, otherwise the icon and click are
		// removed.
		if(result.audioFile.length() > 0 && isInCacheDir(cacheDir + result.audioFile)) {
			String downloadPath = cacheDir + result.audioFile;
			file = new File(downloadPath);
			if(!file.exists() || !file.isFile() || file.length() <= 0) {
				if(result.audioUrl.length() > 3)
					new FileDownloadTask(new FileDownloadTask.OnPostExecuteListener(){

						@Override
						public void onPostResult(String filePath) {
							// The task returns the target path on success; any other string is
							// shown as the error text.
							if(!filePath.equals(downloadPath))
								Toast.makeText(activity,"Download error: " + filePath, Toast.LENGTH_LONG).show();
							else setupWordAudio(downloadPath);
						}

						@Override
						public void onPostProgress(Integer... totalSize) {
						}

					}).executeOnExecutor(taskExecutor, result.audioUrl, downloadPath);
				else {
					wordView.setCompoundDrawables(null, null, null, null);
					wordView.setOnClickListener(null);
				}
			} else
				setupWordAudio(downloadPath);
		} else {
			wordView.setCompoundDrawables(null, null, null, null);
			wordView.setOnClickListener(null);
		}

		boolean needDownload;
		// The image view is shown at once and filled either by the download callback or by
		// decoding the cached file.
		if(result.imageFile.length() > 0 && isInCacheDir(cacheDir + result.imageFile)) {
			file = new File(cacheDir + result.imageFile);
			needDownload = !(file.exists() && file.isFile() && file.length() > 0);
			wordImage.setVisibility(View.VISIBLE);
			if(needDownload)
				new ImageDownloadTask(new ImageDownloadTask.OnPostExecuteListener() {

					@Override
					public void onPostResult(Bitmap response) {
						wordImage.setImageBitmap(response);
					}

				},true).executeOnExecutor(taskExecutor, result.imageUrl, cacheDir + result.imageFile);
			else
				wordImage.setImageBitmap(BitmapFactory.decodeFile(cacheDir + result.imageFile));
		} else
			wordImage.setVisibility(View.GONE);

		// Unlike audio and image, the video name must be longer than 2 chars; without a usable
		// video the play label stays hidden.
		if(result.videoFile.length() > 2 && isInCacheDir(cacheDir + result.videoFile)) {
			String downloadPath =  cacheDir + result.videoFile;
			file = new File(downloadPath);
			if(!file.exists() || !file.isFile() || file.length() <= 0)
				new FileDownloadTask(new FileDownloadTask.OnPostExecuteListener(){
					@Override
					public void onPostResult(String filePath) {
						if(!filePath.equals(downloadPath))
							Toast.makeText(activity,"Download error: " + filePath, Toast.LENGTH_LONG).show();
						else playVideo(downloadPath);
					}
					@Override
					public void onPostProgress(Integer... totalSize) {
					}
				}).executeOnExecutor(taskExecutor, result.videoUrl, downloadPath);
			else
				playVideo(downloadPath);
		} else
			playVideoView.setVisibility(View.GONE);

		// Each child block is emptied before the container itself is cleared.
		for(int i = 0; i < definitionsContainer.getChildCount(); i++) {
			LinearLayout layout = (LinearLayout)definitionsContainer.getChildAt(i);
			if(layout != null)
				layout.removeAllViews();
		}
		definitionsContainer.removeAllViews();
		// Consecutive sections with the same tagType share one block. For tags 0,0,1,3,3 three
		// blocks are made, and a tag that comes back after another starts a new block.
		LinearLayout block = null;
		int currentTag = -1;
		for(int  i = 0; i < result.entries.size(); i ++) {
			Section section = result.entries.get(i);
			if(currentTag != section.tagType) {
				block = new LinearLayout(activity);
				block.setOrientation(LinearLayout.VERTICAL);
				block.setBackgroundResource(R.drawable.shape_item_view);
				block.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
					activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
					activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
					activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
				// -1 is MATCH_PARENT for both width and height.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -1);
				lp.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
					activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
					activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
					activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
				block.setLayoutParams(lp);
				definitionsContainer.addView(block);
			}
			currentTag = section.tagType;
			if(block != null) {
				TextView itemText = new TextView(activity);
				itemText.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, 0);
				itemText.setTextColor(Color.BLACK);
				itemText.setText(section.title);
				block.addView(itemText);
				// Only sections with this title are parsed as HTML; in the others the underline
				// and font tags added below stay as literal text.
				boolean isSentence = section.title.equals("【例句】");
				TextView subView = null;
				int len = section.lines.size();
				for (int j = 0; j < len; j++) {
					String lineText = section.lines.get(j).trim();
					if (lineText.equals(""))
						continue;
					// A "##name" or "##name##url" line adds a play icon to the previous text line.
					// For "##a.mp3##u" the name is a.mp3 and the URL is u. It is dropped if no
					// line precedes it, if the path escapes cacheDir, or if the file is missing
					// and there is no URL.
					if(lineText.length() > 2 && lineText.startsWith("##")) {
						if(subView != null) {
							String audioFileName = lineText.substring(2);
							String audioUrl = "";
							int index = audioFileName.indexOf("##");
							if(index > 0) {
								audioUrl = audioFileName.substring(index + 2);
								audioFileName = audioFileName.substring(0,index);
							}
							String downloadAudio = AudioConverter.appendPath(new StringBuilder(),
									cacheDir, audioFileName);
							if(!isInCacheDir(downloadAudio))
								continue;
							file = new File(downloadAudio);
							needDownload = !(file.exists() && file.isFile() && file.length() > 0);
							if(needDownload) {
								if(audioUrl.length() > 0) {
									// Copied into a final local so the download callback binds to
									// the view that existed when the request started.
									TextView finalSubView = subView;
									new FileDownloadTask(new FileDownloadTask.OnPostExecuteListener() {
										@Override
										public void onPostResult(String filePath) {
											if (!filePath.equals(downloadAudio))
												Toast.makeText(activity, "Download error: " + filePath, Toast.LENGTH_LONG).show();
											else
												bindAudioView(downloadAudio, finalSubView);
										}

										@Override
										public void onPostProgress(Integer... totalSize) {
										}
									}).executeOnExecutor(taskExecutor, audioUrl, downloadAudio);
								}
							} else
								bindAudioView(downloadAudio, subView);
						}
						continue;
					}
					// The underlined term is wrapped in a colored font tag so Html.fromHtml shows
					// it highlighted.
					lineText = lineText.replace("<u>", "<u><font color=\"#F96037\">");
                    lineText = lineText.replace("</u>", "</font></u>");
					subView = new TextView(activity);
					subView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
						activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
						activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
						activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
					subView.setTextColor(activity.getResources().getColor(R.color.colorLightBlack));
					CharSequence text = lineText;
					// Each text line becomes the latest subView, which a following "##" line can
					// attach audio to.
					if(isSentence) {
						text = Html.fromHtml(lineText);
					}
					subView.setText(text);
					block.addView(subView);
				}
			}
		}
		// The scroll view stays hidden from onViewCreated until the first result is rendered.
		queryScroll.setVisibility(View.VISIBLE);
		wordView.post(new LayoutRunnable(this));
	}

	/**
	 * Adds a 14dp play animation with no padding and stores the audio path in the tag, where
	 * AudioClickListener reads it.
	 */
	public final void bindAudioView(String audioFile, TextView target){
		Drawable leftDrawable = activity.getResources().getDrawable(R.drawable.animation_playaudio);
		leftDrawable.setBounds(0, 0, activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp14),
			activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp14));
		target.setCompoundDrawablePadding(0);
		target.setCompoundDrawables(leftDrawable, null, null, null);
		target.setTag(audioFile);
		target.setOnClickListener(audioClickListener);
	}
	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. The trailing
	 * separator stops a sibling such as "dicttemp2" from matching. An IOException counts as
	 * outside.
	 */
	private boolean isInCacheDir(String path) {
		try {
			String base = new File(cacheDir).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Only sets the source and shows the play label; playback is left to the label's click
	 * listener.
	 */
	public final void playVideo(String videoFile) {
		if(AudioConverter.fileExists(videoFile)) {
			videoView.setVideoPath(videoFile);
			playVideoView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResponseData(int idx, String title, JSONArray response, String filePath, byte[] bytes) {
		// Index 78 is the only case handled; all other indexes are ignored.
		switch(idx) {
			case 78:
				if(!title.equals(requestId))
					return;
                // The existing entry object is reset rather than replaced, so anything holding it
                // sees the new content.
                WordEntry lookup = ((MainActivity) activity).dictionaryEntry;
                if(lookup == null)
                    ((MainActivity)activity).dictionaryEntry = new WordEntry();
                else lookup.reset();
				// Response layout: [0] and [1] synthesis URLs, [2] subscription key, [3] region,
				// [4] optional dictionary array.
				audioUrlFirst = response.optString(0,"");
				audioUrlSecond = response.optString(1,"");
				apiKey = response.optString(2,"");
				region = response.optString(3,"");
				JSONArray dictDatas = response.optJSONArray(4);
				if(dictDatas != null) {
					String usPhonetic = dictDatas.optString(0, "");
					String ukPhonetic = dictDatas.optString(1, "");
					((MainActivity)activity).dictionaryEntry.audioFile = dictDatas.optString(2, "");
					((MainActivity)activity).dictionaryEntry.audioUrl = dictDatas.optString(3, "");
					((MainActivity)activity).dictionaryEntry.imageFile = dictDatas.optString(4, "");
					((MainActivity)activity).dictionaryEntry.imageUrl = dictDatas.optString(5, "");
					((MainActivity)activity).dictionaryEntry.videoFile = dictDatas.optString(6, "");
					((MainActivity)activity).dictionaryEntry.videoUrl = dictDatas.optString(7, "");
                    // With both phonetics the headword gets 美 and 英 labels; with one, it follows
                    // the query after a space; with none, the headword is the query itself.
                    String phonetic = query;
					if(usPhonetic.length() > 0 && ukPhonetic.length() > 0) {
						phonetic = AudioConverter.appendPath(new StringBuilder().append(query).append(" 美: ").append(usPhonetic).append("  英:"), ukPhonetic, "");
					} else if(usPhonetic.length() > 0)
						phonetic = query + " " + usPhonetic;
					else if(ukPhonetic.length() > 0)
						phonetic = query +" "+ ukPhonetic;
					((MainActivity)activity).dictionaryEntry.headword = phonetic;

					String interpret = dictDatas.optString(9, "");
					String leiJu = dictDatas.optString(10, "");
					String leiJuEn = dictDatas.optString(11, "");
					String leiJuCh = dictDatas.optString(12, "");
					String syllable = dictDatas.optString(13, "");
					String variant = dictDatas.optString(14, "");
					String synonyms = dictDatas.optString(15, "");
					String antonyms = dictDatas.optString(16, "");
					String homophone = dictDatas.optString(17, "");
					String semantic = dictDatas.optString(18, "");
					String root = dictDatas.optString(19, "");
					String upString = dictDatas.optString(20, "");
					String beforeString = dictDatas.optString(21, "");
					String match = dictDatas.optString(22, "");
					String memory = dictDatas.optString(23, "");
					String analyze = dictDatas.optString(24, "");
					String spell = dictDatas.optString(25, "");
					String funny = dictDatas.optString(26, "");

					Section section;
					if(interpret.trim().length() > 0) {
						section = new Section("【释义】");
						section.tagType = 0;
						((MainActivity)activity).dictionaryEntry.entries.add(section);

						// Meanings are separated by '^'; Section.addLine drops blank pieces.
						String[] lines = interpret.split("\\^");
						for (String line : lines) {
							section.addLine(line);
						}
					}
					// Each CRLF-separated line "A##B" pairs by index with an audio name from
					// leiJuEn and a URL from leiJuCh, and becomes three lines: A, "##name##url",
					// B. The marker follows A, so showResult attaches the sound to A; without
					// "##", B is empty and is dropped.
					if(leiJu.trim().length() > 0) {
						section = new Section("【例句】");
						section.tagType = 0;
						((MainActivity)activity).dictionaryEntry.entries.add(section);
						String[] lines = leiJu.split("\r\n");
						String[] lines2 = leiJuEn.split("##");
						String[] lines3 = leiJuCh.split("##");
						for(int i = 0; i < lines.length; i ++) {
							String one = lines[i];
							String audio = "";
							String audioUrl = "";
							if(i < lines2.length) audio = lines2[i];
							if(i < lines3.length) audioUrl = lines3[i];
							String sentenceCh = "";
							String sentenceEn = "";
							int index = one.indexOf("##");
							if(index >= 0) {
								sentenceCh = one.substring(0, index);
								sentenceEn = one.substring(index + 2);
							} else sentenceCh = one;
							section.addLine(sentenceCh);
							section.addLine("##" + audio + "##" + audioUrl);
							section.addLine(sentenceEn);
						}
					}

					// tagType is the grouping key: synonyms, antonyms and homophones share 3, and
					// root, prefix and suffix share 5, so each set renders in one block.
					if(syllable.length() > 0) {
						section = new Section("【音节】");
						section.tagType = 1;
						((MainActivity)activity).dictionaryEntry.entries.add(section);
						section.addLine(syllable);
					}

					if(variant.length() > 0) {
						section = new Section("【变化】");
						section.tagType = 2;
						((MainActivity)activity).dictionaryEntry.entries.add(section);
						section.addLine(variant);
					}

					if(synonyms.length() > 0) {
						section = new Section("【近义词】");
						section.tagType = 3;
						((MainActivity)activity).dictionaryEntry.entries.add(section);
						// "##" separators become ". " in all three word lists.
						section.addLine(synonyms.replace("##",". "));
					}

					if(antonyms.length() > 0) {
						section = new Section("【反义词】");
						section.tagType = 3;
						((MainActivity)activity).dictionaryEntry.entries.add(section);
						section.addLine(antonyms.replace("##",". "));
					}

					if(homophone.length() > 0) {
						section = new Section("【同音词】");
						section.tagType = 3;
						((MainActivity)activity).dictionaryEntry.entries.add(section);
						section.addLine(homophone.replace("##",". "));
					}

					if(semantic.length() > 0) {
						section = new Section("【词义推导】");
						section.tagType = 4;
						((MainActivity)activity).dictionaryEntry.entries.add(section);
						section.addLine(semantic);
					}

					if(root.length() > 0) {
						section = new Section("【词根】");
						section.tagType = 5;
						((MainActivity)activity).dictionaryEntry.entries.add(section);
						section.addLine(root);
					}

					if(upString.length() > 0) {
						section = new Section("【前缀】");
						section.tagType = 5;
						((MainActivity)activity).dictionaryEntry.entries.add(section);
						section.addLine(upString);
					}

					if(beforeString.length() > 0) {
						section = new Section("【后缀】");
						section.tagType = 5;
						((MainActivity)activity).dictionaryEntry.entries.add(section);
						section.addLine(beforeString);
					}

					if(match.length() > 0) {
						section = new Section("【搭配】");
						section.tagType = 6;
						((MainActivity)activity).dictionaryEntry.entries.add(section);
						section.addLine(match);
					}

					if(memory.length() > 0) {
						section = new Section("【助记】");
						section.tagType = 7;
						((MainActivity)activity).dictionaryEntry.entries.add(section);
						section.addLine(memory);
					}

					if(analyze.length() > 0) {
						section = new Section("【辨析】");
						section.tagType = 8;
						((MainActivity)activity).dictionaryEntry.entries.add(section);
						section.addLine(analyze);
					}

					if(spell.length() > 0) {
						section = new Section("【拼读】");
						section.tagType = 9;
						((MainActivity)activity).dictionaryEntry.entries.add(section);
						section.addLine(spell);
					}

					if(funny.length() > 0) {
						section = new Section("【趣记】");
						section.tagType = 10;
						((MainActivity)activity).dictionaryEntry.entries.add(section);
						section.addLine(funny);
					}
					showResult(((MainActivity) activity).dictionaryEntry);
				} else {
					// With no dictionary array, a lookup request carries the key and region as
					// headers and [{"Text":query}] as its body; TranslationCallback builds the
					// entry from it.
					String url = "https://api.cognitive.microsofttranslator.com/dictionary/lookup?api-version=3.0&from=en&to=zh-Hans";
					if(translateToChinese)
						url = "https://api.cognitive.microsofttranslator.com/dictionary/lookup?api-version=3.0&from=zh-Hans&to=en";
					HashMap<String, String> params = new HashMap<>();
					params.put("Content-Encoding", "gzip");
					params.put("Content-Type", "application/json");
					params.put("Ocp-Apim-Subscription-Key", apiKey);
					params.put("Ocp-Apim-Subscription-Region", region);
					JSONArray array = new JSONArray();
					JSONObject obj = new JSONObject();
					try {
						obj.put("Text",query);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					array.put(obj);
					String conj = array.toString();
					new HttpRequestTask2(url, 4, params, conj,
						new TranslationCallback())
						.executeOnExecutor(taskExecutor);
				}
				break;
		}
	}

	/**
	 * Headword variant of bindAudioView with a 16dp icon and 8dp padding; it also plays at once if
	 * pendingPlay was set before the file was ready.
	 */
	public final void setupWordAudio(String audioFile) {
		Drawable leftDrawable = activity.getResources().getDrawable(R.drawable.animation_playaudio);
		leftDrawable.setBounds(0, 0, activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
			activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
		wordView.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
		wordView.setCompoundDrawables(leftDrawable, null, null, null);
		wordView.setTag(audioFile);
		wordView.setOnClickListener(audioClickListener);
		if(pendingPlay){
			audioClickListener.onClick(wordView);
			pendingPlay = false;
		}
	}

	/**
	 * One titled group of display lines; tagType decides which block it shares in showResult and
	 * where ExampleCallback inserts examples.
	 */
	public static class Section {
		public int tagType;
		public String title;
		public ArrayList<String> lines;
		public Section(String title) {
			this.title = title;
			lines = new ArrayList<>();
		}

		/**
		 * Blank lines are dropped and the rest are stored trimmed, so showResult never gets
		 * leading or trailing spaces.
		 */
		public void addLine(String line) {
			if(line.trim().length() > 0)
				lines.add(line.trim());
		}
	}

	/**
	 * Fields start as empty strings, not null, so showResult's length checks work on a new or
	 * reset entry.
	 */
	public static class WordEntry {
		public String headword;
		public String audioFile;
		public String audioUrl;
		public String imageFile;
		public String imageUrl;
		public String videoFile;
		public String videoUrl;
		public ArrayList<Section> entries;
		public WordEntry() {
			headword = "";
			audioFile = "";
			audioUrl = "";
			imageFile = "";
			imageUrl = "";
			videoFile = "";
			videoUrl = "";
			entries = new ArrayList<>();
		}

		/**
		 * Clears in place so the same object stays on the activity; trimToSize gives back the
		 * list's spare capacity.
		 */
		public void reset() {
			headword = "";
			audioFile = "";
			audioUrl = "";
			imageFile = "";
			imageUrl = "";
			videoFile = "";
			videoUrl = "";
			entries.clear();

			entries.trimToSize();
		}
	}

	/**
	 * Starts speech synthesis into outFile only when both URLs are present; otherwise nothing runs
	 * and the listener is never called.
	 */
	public static void downloadAudio(Dictionary fragment, String url1, String url2, String outFile,
									 String soundText) {
		if(!TextUtils.isEmpty(url1) && !TextUtils.isEmpty(url2))
			new SpeechSynthesisTask(new DictionaryListener(fragment))
		.executeOnExecutor(taskExecutor, url1, url2, outFile, soundText);
	}

	/**
	 * Plays the file path held in the clicked view's tag and animates that view's left drawable
	 * while it plays.
	 */
	public class AudioClickListener implements View.OnClickListener {
		public final Dictionary dictionary = Dictionary.this;
		@Override
		public void onClick(View v) {
			String audioFile = (String) v.getTag();
			TextView view = (TextView) v;
			// Null after releasePlayer, so clicks after the view is destroyed do nothing.
			if(mediaPlayer == null)
				return;
			// Any clip still playing is stopped and its animation reset before switching to the
			// new view.
			if(mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				if(playingAnimation != null) {
					playingAnimation.selectDrawable(0);
					playingAnimation.stop();
				}
			}
			// Relies on the left drawable being the animation set by bindAudioView or
			// setupWordAudio.
			playingAnimation = (AnimationDrawable)view.getCompoundDrawables()[0];
			if(playingAnimation != null)
				playingAnimation.start();
			//开始播放
			mediaPlayer.reset();
			try {
				mediaPlayer.setOnCompletionListener(new PlaybackCompleteListener(this));
				mediaPlayer.setOnErrorListener(new PlaybackErrorListener(this));
				mediaPlayer.setDataSource(audioFile);
				// prepare is synchronous, so the file is loaded on the calling thread before
				// start.
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (IOException e) {
				if(playingAnimation != null) {
					playingAnimation.selectDrawable(0);
					playingAnimation.stop();
				}
				e.printStackTrace();
			}
		}
	}



	/**
	 * Gets example sentences for one translation; index is that translation's position, used as
	 * tagType so the examples join its block.
	 */
	public class ExampleCallback implements HttpRequestTask2.HttpListener {
		public final int index;

		public ExampleCallback(int index) { this.index = index;}

		@Override
		public void onStart(URL url) {

		}

		@Override
		public void onProgress(URL url, int progress, int total) {

		}

		@Override
		public void onResponse(HttpRequestTask2 task, HttpRequestTask2.ResponseHolder response2) {
			if(destroyed)
				return;
			// Counted before any early return so failed responses still count toward the total.
			completedRequests ++;
			if(((MainActivity)activity).dictionaryEntry == null)
				return;
			if(response2 == null || TextUtils.isEmpty(response2.content)) {
				Toast.makeText(activity,"没有例句。",Toast.LENGTH_LONG).show();
				return;
			}
			JSONArray calAll;
			try {
				calAll = new JSONArray(response2.content);
			} catch (JSONException e) {
				Toast.makeText(activity,"解析数据错误。",Toast.LENGTH_LONG).show();
				return;
			}
			JSONObject object2 = calAll.optJSONObject(0);
			JSONArray data = object2.optJSONArray("examples");
			if (data == null)
				return;
			int len = data.length();
			if (len > 0) {
				Section section3 = new Section("【例句】");
				section3.tagType = index;
				// At most 5 examples are kept per translation.
				for (int j = 0; j < Math.min(len, 5); j++) {
					JSONObject example = data.optJSONObject(j);
					String sourcePrefix = example.optString("sourcePrefix");
					String sourceTerm = example.optString("sourceTerm");
					String sourceSuffix = example.optString("sourceSuffix");
					String targetPrefix = example.optString("targetPrefix");
					String targetTerm = example.optString("targetTerm");
					String targetSuffix = example.optString("targetSuffix");
					// Random 8-char file name for the synthesized speech of the first example.
					String audioFile = AppConfig.randomString(8) + ".mp3";
					String sourceText = sourcePrefix + "<u>" + sourceTerm + "</u>" + sourceSuffix;
					String targetText = targetPrefix + "<u>" + targetTerm + "</u>" + targetSuffix;
					section3.addLine(sourceText);
					// Speech is made only for the first example, from the English side: the source
					// text when translateToChinese is false, the target text when it is true. The
					// marker comes right after the line it voices.
					if(j == 0 && !translateToChinese) {
						//生成发音
						section3.addLine("##" + audioFile);
						Dictionary.downloadAudio(Dictionary.this,audioUrlFirst, audioUrlSecond,
								AudioConverter.appendPath(new StringBuilder(),cacheDir, audioFile),
								AudioConverter.joinAll(sourcePrefix, sourceTerm, sourceSuffix));
					}
					section3.addLine(targetText);
					if(j == 0 && translateToChinese) {
						//生成发音
						section3.addLine("##" + audioFile);
						Dictionary.downloadAudio(Dictionary.this, audioUrlFirst, audioUrlSecond,
								AudioConverter.appendPath(new StringBuilder(), cacheDir, audioFile),
								AudioConverter.joinAll(targetPrefix, targetTerm, targetSuffix));
					}
				}

				// Inserts right after the first section with the same tag, or appends when there
				// is none or it is last. Tags [0,0,1] with tag 0 give index 0, so examples go at
				// 1; with tag 1, index 2 is not below 2, so they are appended.
				int tag = section3.tagType;
				int size = ((MainActivity)activity).dictionaryEntry.entries.size();
				int index = size;
				for (int i = 0; i <size; i++) {
					Section sess = ((MainActivity)activity).dictionaryEntry.entries.get(i);
					if (tag == sess.tagType) {
						index = i;
						break;
					}
				}

				if (index < size - 1)
					((MainActivity)activity).dictionaryEntry.entries.add(index + 1, section3);
				else
					((MainActivity)activity).dictionaryEntry.entries.add(section3);

				//所有请求数据是否收集完成
				if(completedRequests >= pendingRequests)
					showResult(((MainActivity) activity).dictionaryEntry);
			}
		}

		@Override
		public void onCancel(String message) {

		}
	}

	/**
	 * Builds the entry from a lookup response, renders it, and starts example requests for
	 * matching back-translations.
	 */
	public class TranslationCallback implements HttpRequestTask2.HttpListener {
		@Override
		public void onStart(URL url) {

		}

		@Override
		public void onProgress(URL url, int progress, int total) {

		}

		@Override
		public void onResponse(HttpRequestTask2 task, HttpRequestTask2.ResponseHolder response2) {
			if(destroyed)
				return;
			JSONArray calAll2;
			// Cleared even on failure, so the error message replaces the earlier result.
			if(((MainActivity)activity).dictionaryEntry == null)
				((MainActivity)activity).dictionaryEntry = new WordEntry();
			else ((MainActivity)activity).dictionaryEntry.reset();
			if(response2 == null || TextUtils.isEmpty(response2.content)) {
				((MainActivity) activity).dictionaryEntry.headword =  "抱歉，没有查到这个单词。";
				showResult(((MainActivity) activity).dictionaryEntry);
				return;
			}
			try {
				calAll2 = new JSONArray(response2.content);
			} catch (JSONException e) {
				((MainActivity) activity).dictionaryEntry.headword =  "解析数据错误，请重试。";
				showResult(((MainActivity) activity).dictionaryEntry);
				return;
			}
			JSONObject source2Target = calAll2.optJSONObject(0);
			// normalizedSource is the key that back-translations are matched against below; both
			// fall back to the query.
			String normalizedSource = source2Target.optString("normalizedSource", query);
			String displaySource = source2Target.optString("displaySource", query);
			((MainActivity) activity).dictionaryEntry.headword =  displaySource;
			boolean needDownloadAudio = false;
			// For an English source, headword speech goes to a random file. The name is stored
			// even without URLs, and showResult then finds no file and an empty URL and removes
			// the icon.
			if(!translateToChinese) {
				needDownloadAudio = !TextUtils.isEmpty(audioUrlFirst) && !TextUtils.isEmpty(audioUrlSecond);
				String audioFile = AppConfig.randomString(8) + ".mp3";
				((MainActivity) activity).dictionaryEntry.audioFile = audioFile;
				Dictionary.downloadAudio(Dictionary.this, audioUrlFirst, audioUrlSecond,
						AudioConverter.appendPath(new StringBuilder(),
								cacheDir, audioFile), displaySource);
			}
			JSONArray translations = source2Target.optJSONArray("translations");
			if (translations != null && translations.length() > 0) {
				// Counters restart for this lookup's example requests.
				pendingRequests = 0; completedRequests = 0;
				for (int i = 0; i < translations.length(); i++) {
					JSONObject target = translations.optJSONObject(i);
					String normalizedTarget = target.optString("normalizedTarget");
					String displayTarget = target.optString("displayTarget");
					String posTag = target.optString("posTag");
					String tag = "";
					// Known part-of-speech tags get a short prefix; any other tag leaves the
					// prefix empty.
					switch (posTag) {
						case "ADJ":
							tag = "adj. ";
							break;
						case "ADV":
							tag = "adv. ";
							break;
						case "DET":
							tag = "det. ";
							break;
						case "CONJ":
							tag = "conj. ";
							break;
						case "NOUN":
							tag = "n. ";
							break;
						case "PREP":
							tag = "prep. ";
							break;
						case "PRON":
							tag = "pron. ";
							break;
						case "VERB":
							tag = "v. ";
							break;
						case "MODAL":
							tag = "modal v. ";
							break;
					}
					Section section = new Section("【释义】");
					// tagType is the translation's position, so its meaning, synonyms and examples
					// are grouped together.
					section.tagType = i;
					((MainActivity)activity).dictionaryEntry.entries.add(section);
					section.addLine(tag + displayTarget);
					String audioFile;
					// For a Chinese source, each translation gets its own synthesized speech file
					// and a marker line.
					if(translateToChinese) {
						audioFile = AppConfig.randomString(8) + ".mp3";
						section.addLine("##" + audioFile);

						//下载
						Dictionary.downloadAudio(Dictionary.this, audioUrlFirst, audioUrlSecond,
								AudioConverter.appendPath(new StringBuilder(), cacheDir, audioFile), displayTarget);
					}
					JSONArray backTranslations = target.optJSONArray("backTranslations");
					StringBuilder strBuilder = new StringBuilder();
					if(backTranslations != null) {
						for(int j = 0; j < backTranslations.length(); j ++) {
							JSONObject source = backTranslations.optJSONObject(j);
							String normalizedSource1 = source.optString("normalizedText");
							// A back-translation equal to the source starts an example request;
							// any other is collected into the synonym list as "a;b;".
							if(normalizedSource.equals(normalizedSource1)) {
								String url = "https://api.cognitive.microsofttranslator.com/dictionary/examples?api-version=3.0&from=en&to=zh-Hans";
								if(translateToChinese)
									url = "https://api.cognitive.microsofttranslator.com/dictionary/examples?api-version=3.0&from=zh-Hans&to=en";
								HashMap<String, String> params = new HashMap<>();
								params.put("Content-Encoding", "gzip");
								params.put("Content-Type", "application/json");
								params.put("Ocp-Apim-Subscription-Key", apiKey);
								params.put("Ocp-Apim-Subscription-Region", region);
								JSONArray array = new JSONArray();
								JSONObject obj = new JSONObject();
								try {
									obj.put("Text",normalizedSource1);
									obj.put("Translation",normalizedTarget);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								array.put(obj);
								String conj = array.toString();
								new HttpRequestTask2(url, 4, params, conj,
									new ExampleCallback(i))
									.execute();
								// Counted after the request is started; ExampleCallback compares
								// its completed count to this.
								pendingRequests ++;
							} else {
								strBuilder.append(source.optString("displayText"));
								strBuilder.append(";");
							}
						}
					}
					if(strBuilder.toString().trim().length() > 0) {
						section = new Section("【近义词】");
						section.tagType = i;
						((MainActivity) activity).dictionaryEntry.entries.add(section);
						section.addLine(strBuilder.toString());
					}
				}
				// Rendered at once; each example response renders again when the counts match.
				showResult(((MainActivity) activity).dictionaryEntry);
			} else {
				((MainActivity)activity).dictionaryEntry.headword = AudioConverter.valueOrDefault(displaySource,"  抱歉，没有查到这个单词。");
				if(!needDownloadAudio)
					showResult(((MainActivity) activity).dictionaryEntry);
			}
		}

		@Override
		public void onCancel(String message) {

		}
	}


}
