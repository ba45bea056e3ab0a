/*
 * Builds a detail dialog for one word from a JSON array record. The constructor reads the fields
 * by position and fills the inflated layout with the word, the phonetic, two audio icons, a
 * picture or video, example sentences and collocations with optional per-line audio, and several
 * HTML text sections. It also starts background downloads for media files that are not yet in the
 * book folders. Every audio target keeps its file path in its view tag and shares one OnPlayAudio
 * listener and one MediaPlayer, whose callbacks change the image level of the icon recorded in
 * m_curplayAudioID. The caller must call Show to display the dialog; dismissing it releases the
 * player, and only a click routed to onClick reports back through OnInfodlgListener.
 */
package com.brineria.xgntbkt.columns.textbook;

import app.word.dialog.WordDialog;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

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
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.common.text.AudioConverter;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.BaseFragment;
import com.brineria.xgntbkt.utilitis.CustomVideoView;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import com.brineria.xgntbkt.utilitis.ImageDownloadTask;
import com.brineria.xgntbkt.utilitis.MathTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;

public class OneWordDialog implements View.OnClickListener
{
	private Dialog m_Dialog;
	private View m_View;
	/**
	 * One player serves every audio icon and example line. It is created in the constructor, reset
	 * for each click in OnPlayAudio, and released and set to null on dismiss, after which clicks
	 * do nothing.
	 */
	private MediaPlayer m_AudioPlayer;
	/**
	 * File names found in the book's audio folder when the dialog was built. A name is appended as
	 * soon as its download starts, so a later line naming the same file takes the already-present
	 * branch instead of starting a second download.
	 */
	private List<String> m_lstaudio;
	private List<String> m_lstimg;
	private String m_audiopath;
	private String m_imgpath;
	/**
	 * View id of the control whose audio was last started. The prepared and completion callbacks
	 * look it up to set that icon to level 0 while it plays and back to level 1 afterwards.
	 */
	private int m_curplayAudioID;
	private OnPlayAudio m_WordaudioPlayer;
	private OnInfodlgListener m_dlgListener;
	/**
	 * Request code from the caller, handed back unchanged in OnInfodlgListener.onResult.
	 */
	private int m_Req;
	private final Resources m_Resources;

	@SuppressLint("InflateParams")
	public OneWordDialog(Context context, JSONArray jworddata, int req, OnInfodlgListener list) {
		m_Resources = context.getResources();
		m_dlgListener = list;
		m_Req = req;
		m_Dialog = new Dialog(context, R.style.DialogTools);
		m_View = LayoutInflater.from(context).inflate(R.layout.dialog_oneword, null);
		Button btReturn = m_View.findViewById(R.id.btReturn);
		// Only the return button is routed to this class's onClick, which reports result 1 and
		// closes the dialog.
		btReturn.setOnClickListener(this);


		// release the audio player when the dialog closes
		m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(m_AudioPlayer != null) {
					if(m_AudioPlayer.isPlaying()) {
						m_AudioPlayer.stop();
					}
					m_AudioPlayer.release();
					m_AudioPlayer = null;
				}
			}
		});

		// The prepared listener sets the clicked icon to level 0 while its clip plays, and the
		// completion listener restores level 1 through LightImageView.
		m_AudioPlayer = new MediaPlayer();
		m_AudioPlayer.setOnPreparedListener(new OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer arg0) {
				View v = m_View.findViewById(m_curplayAudioID);
				if(v instanceof ImageView) {
					((ImageView)v).setImageLevel(0);
				}
			}
		});
		
		m_AudioPlayer.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer arg0) {
				if(arg0 !=null) {
					if(m_View != null) {
						// Example TextViews are created without an id, so for them this lookup
						// yields no ImageView and only the round word icons change level.
						View v = m_View.findViewById(m_curplayAudioID);
						if(v instanceof ImageView) {
							LightImageView((ImageView) v);
						}
					}
				}
			}
		});

		// One listener instance serves every audio target; each target carries the path it plays
		// in its tag.
		m_WordaudioPlayer = new OnPlayAudio();
		m_audiopath = AudioConverter.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.settings.selectedGroupId, "/audio/");
		// Listed once here. The contains checks below decide, name by name, whether a file plays
		// from disk or is downloaded first.
		m_lstaudio = MathTools.getFilelist(m_audiopath);

		m_imgpath = AudioConverter.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.settings.selectedGroupId, "/img/");
		m_lstimg = MathTools.getFilelist(m_imgpath);

		// init data
		String word = jworddata.optString(0, "");
		String mwords = jworddata.optString(1, "");
		String phonetic = jworddata.optString(2, "");
		String laudio1 = jworddata.optString(3, "");
		String lurl1 = jworddata.optString(4, "");
		String laudio2 = jworddata.optString(5, "");
		String lurl2 = jworddata.optString(6, "");
		String lvideo = jworddata.optString(7, "");
		String lvurl = jworddata.optString(8, "");
		String limg = jworddata.optString(9, "");
		String limgurl = jworddata.optString(10, "");
		String lmalternat = jworddata.optString(11, "");
		String lword_alternatives = jworddata.optString(12, "");
		String lAntonyms = jworddata.optString(13, "");
		String lsynonyms = jworddata.optString(14, "");
		String lDerivation = jworddata.optString(15, "");
		String lwordcollocation = jworddata.optString(16, "");
		String words_cn = jworddata.optString(17, "");
		String mwaudioform = jworddata.optString(18, "");
		String mwaudiourl = jworddata.optString(19, "");
		String mwforms = jworddata.optString(20, "");
		String wordcollocation = jworddata.optString(21, "");
		String waudioform = jworddata.optString(22, "");
		String waudiourl = jworddata.optString(23, "");
		String Noun = jworddata.optString(24, "");
		String lNotes = jworddata.optString(25, "");
		String differences = jworddata.optString(26, "");
		
		TextView tvWord = m_View.findViewById(R.id.tvWorden);
		tvWord.setText(word);

		TextView tvPhonetic = m_View.findViewById(R.id.tvPhonetic);
		tvPhonetic.setText(phonetic);

		// parse audio
		ImageView ivAudio = m_View.findViewById(R.id.ivAudio1);
		String fullname = AudioConverter.appendPath(new StringBuilder(), m_audiopath, laudio1);
		// A file already on disk makes the icon clickable at level 1. Otherwise the icon stays
		// disabled at level 0 until LoadMediafile finds a non-empty downloaded file and enables
		// it.
		if(m_lstaudio.contains(laudio1)) {
			ivAudio.setTag(fullname);
			ivAudio.setImageLevel(1);
			ivAudio.setOnClickListener(m_WordaudioPlayer);
			ivAudio.setEnabled(true);
		}
		else {
			LoadMediafile(lurl1, AudioConverter.appendPath(new StringBuilder(), m_audiopath, laudio1), ivAudio);
			// Recorded before the download finishes, so the same name in an example line does not
			// start a second fetch.
			m_lstaudio.add(laudio1);
			ivAudio.setImageLevel(0);
			ivAudio.setEnabled(false);
		}

		// The second word audio follows the same rules as the first.
		ivAudio = m_View.findViewById(R.id.ivAudio2);
		fullname = AudioConverter.appendPath(new StringBuilder(), m_audiopath, laudio2);
		if(m_lstaudio.contains(laudio2)) {
			ivAudio.setTag(fullname);
			ivAudio.setImageLevel(1);
			ivAudio.setOnClickListener(m_WordaudioPlayer);
			ivAudio.setEnabled(true);
		}
		else {
			LoadMediafile(lurl2, AudioConverter.appendPath(new StringBuilder(), m_audiopath, laudio2), ivAudio);
			m_lstaudio.add(laudio2);
			ivAudio.setImageLevel(0);
			ivAudio.setEnabled(false);
		}

		CustomVideoView vvWord = m_View.findViewById(R.id.vvWord);
		// A tap toggles pause and resume when the finger lifts. Returning true consumes the whole
		// gesture, so the view gets no other touch handling.
		vvWord.setOnTouchListener((v, e) -> { if (e.getAction() == android.view.MotionEvent.ACTION_UP) { if (vvWord.isPlaying()) vvWord.pause(); else vvWord.start(); } return true; });
		FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams) vvWord.getLayoutParams();
		// The height is 0.56 of the screen width minus 40. For a screen width of 1080 that is
		// (1080-40)*0.56 = 582.4, truncated to 582. The picture reuses the same params object, so
		// both fill the same box.
		videoParams.height = (int) ((MainApp.screenWidth-40)*0.56);
		vvWord.videoWidth = videoParams.width; vvWord.videoHeight = videoParams.height;
		vvWord.setLayoutParams(videoParams);
		ImageView ivWord = m_View.findViewById(R.id.ivWord);
		ivWord.setLayoutParams(videoParams);
		// The video starts hidden, and the picture shows until the play label is tapped.
		vvWord.setVisibility(GONE);

		// video
		String videopath = AudioConverter.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.settings.selectedGroupId, "/video/");
		File videopathfd = new File(videopath);
		if(!videopathfd.exists()) {
			if(!videopathfd.mkdirs()) return;
		}
		TextView  tvplayvideo = m_View.findViewById(R.id.tvPlayvideo);
		tvplayvideo.setVisibility(GONE);
		// A video name of two characters or fewer counts as no video, so the play label stays
		// hidden and no toggle is wired.
		if(lvideo != null && lvideo.length() > 2) {
			String videoname = AudioConverter.combinePath(videopath, lvideo);
			boolean ok = new File(videoname).exists();
			if(ok) {
				tvplayvideo.setVisibility(VISIBLE);
				vvWord.setVideoPath(videopath + lvideo);
				// When playback ends, the icon, label and visibility return to the picture state,
				// so the next tap on the label starts the video again.
				vvWord.setOnCompletionListener(new OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						Drawable playvideo = m_Resources.getDrawable(R.drawable.ic_play_video);
						playvideo.setBounds(0, 0, m_Resources.getDimensionPixelSize(R.dimen.App_size_dp20), m_Resources.getDimensionPixelSize(R.dimen.App_size_dp20));
						tvplayvideo.setCompoundDrawables(playvideo, null, null, null);
						tvplayvideo.setText("播放视频");
						ivWord.setVisibility(VISIBLE);
						vvWord.setVisibility(GONE);
					}
				});
				vvWord.setOnPreparedListener(new OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.setLooping(false);
						mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
						mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
							@Override
							public boolean onInfo(MediaPlayer mp, int what, int extra) {
								// The still picture is hidden only once the first video frame
								// renders, so the box is never empty while the video prepares.
								if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
									ivWord.setVisibility(GONE);
									return true;
								}
								return false;
							}
						});
					}
				});
			}
			else {
				// download video from net
				if(lvurl != null && lvurl.length() > 2 && isInsideFolder(videopath, videoname)) {
					// Downloads only when a URL of more than two characters is given and the
					// target path resolves inside the video folder. A name such as ../x fails
					// isInsideFolder and the download is skipped.
					new FileDownloadTask(new FileDownloadTask.OnPostExecuteListener() {
						@Override
						public void onPostProgress(Integer... values) {

						}
						@Override
						public void onPostResult(String result) {
							tvplayvideo.setVisibility(VISIBLE);
							// Success is taken to mean a result equal to the target path. Any
							// other string is shown in the toast, and the video stays unwired.
							if(!result.equals(videoname)) {
								Toast.makeText(context, "Download error: "+result, Toast.LENGTH_LONG).show();
							}
							else {
								// The file is checked again before use; only then are the same
								// completion and prepared handlers as in the local case attached.
								if (new File(videoname).exists()) {
									vvWord.setVideoPath(videoname);
									tvplayvideo.setVisibility(VISIBLE);
									vvWord.setOnCompletionListener(new OnCompletionListener() {

										@Override
										public void onCompletion(MediaPlayer mp) {
											Drawable playvideo = m_Resources.getDrawable(R.drawable.ic_play_video);
											playvideo.setBounds(0, 0, m_Resources.getDimensionPixelSize(R.dimen.App_size_dp20), m_Resources.getDimensionPixelSize(R.dimen.App_size_dp20));
											tvplayvideo.setCompoundDrawables(playvideo, null, null, null);
											tvplayvideo.setText("播放视频");
											ivWord.setVisibility(VISIBLE);
											vvWord.setVisibility(GONE);
											tvplayvideo.setVisibility(VISIBLE);
										}
									});
									vvWord.setOnPreparedListener(new OnPreparedListener() {
										@Override
										public void onPrepared(MediaPlayer mp) {
											mp.setLooping(false);
											mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
											mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
												@Override
												public boolean onInfo(MediaPlayer mp, int what, int extra) {
													if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
														ivWord.setVisibility(GONE);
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
					}).executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR, new String[]{lvurl,videoname});
				}
			}
			// The label text itself holds the toggle state. If it equals the play label, the
			// picture is showing, so a tap switches to the video and starts it. Any other text
			// switches back to the picture and pauses the video.
			tvplayvideo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String status = tvplayvideo.getText().toString();
					if(status.equals("播放视频")) {
						Drawable playvideo = m_Resources.getDrawable(R.drawable.ic_play_picture);
						playvideo.setBounds(0, 0, m_Resources.getDimensionPixelSize(R.dimen.App_size_dp20), m_Resources.getDimensionPixelSize(R.dimen.App_size_dp20));
						tvplayvideo.setCompoundDrawables(playvideo, null, null, null);
						tvplayvideo.setText("回到图片");
						ivWord.setVisibility(GONE);
						vvWord.setVisibility(VISIBLE);
						vvWord.start();
					}
					else {
						Drawable playvideo = m_Resources.getDrawable(R.drawable.ic_play_video);
						playvideo.setBounds(0, 0, m_Resources.getDimensionPixelSize(R.dimen.App_size_dp20), m_Resources.getDimensionPixelSize(R.dimen.App_size_dp20));
						tvplayvideo.setCompoundDrawables(playvideo, null, null, null);
						tvplayvideo.setText("播放视频");
						ivWord.setVisibility(VISIBLE);
						vvWord.setVisibility(GONE);
						// Pausing rather than stopping lets the next tap resume from the same
						// position.
						vvWord.pause();
					}
				}
			});

		}

		// load picture, download it from net when missing
		if(limgurl.length() > 2) {
			// Reached only when the picture URL has more than two characters. With a shorter URL
			// nothing is loaded, even if the file is already on disk.
			String imgname = AudioConverter.appendPath(new StringBuilder(), m_imgpath, limg);
			// A name in the image folder listing is decoded from disk. If decoding fails or an
			// IOException occurs, bmp stays null and the view is simply cleared.
			if(m_lstimg.contains(limg)) {
				Bitmap bmp = null;
				try (FileInputStream fis = new FileInputStream(imgname)) {
					bmp = BitmapFactory.decodeStream(fis);
				}catch(IOException ex) {ex.printStackTrace();}
				ivWord.setImageBitmap(bmp);
			}
			else if (isInsideFolder(m_imgpath, imgname)) {
				// Otherwise the download task gets the URL and the target path, and the bitmap it
				// returns is set on the picture view. The target must resolve inside the image
				// folder.
				new ImageDownloadTask(new ImageDownloadTask.OnPostExecuteListener() {
					@Override
					public void onPostResult(Bitmap bmp) {
						ivWord.setImageBitmap(bmp);
					}
				}, true).executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR, new String[]{limgurl, imgname});
			}
		}
		// The whole media frame is hidden only when both the picture name and the video name are
		// shorter than three characters, so a word without media takes no space for the
		// video-sized box.
		if((limg == null || limg.length() < 3) && (lvideo == null || lvideo.length() < 3)) {
			FrameLayout flVideo = m_View.findViewById(R.id.flVideo);
			flVideo.setVisibility(GONE);
		}

		if (mwaudioform == null) mwaudioform = "" ;
		if (mwaudiourl == null) mwaudiourl = "";
		if (waudioform == null) waudioform = "";
		if (waudiourl == null) waudiourl = "";

		LinearLayout no = m_View.findViewById(R.id.llExample);
		// words holds one heading per group, and words_cn_i and mws hold the matching sentence and
		// collocation blocks, whose lines are split on CRLF. mwa/mwau and wa/wau are flat
		// ##-separated lists of audio file names and URLs, consumed one per non-empty line.
		String words[] = mwords.split("\\|");
		String words_cn_i[] = words_cn.split("\\|");
		String mwa[] = mwaudioform.split("##");
		String mwau[] = mwaudiourl.split("##");
		String mws[] = wordcollocation.split("\\|");
		String wa[] = waudioform.split("##");
		String wau[] = waudiourl.split("##");
		// youli and collindex run on across groups instead of restarting at each heading. For
		// example, headings n.|v., sentences A\r\nB|C and audio a##b##c pair A with a, B with b
		// and C with c.
		int youli = 0;
		int collindex = 0;
		boolean bHaveexample = false;
		for(int i = 0 ; i < words.length ; i ++) {
			String wordno = words[i].replace("\r\n", "");

			// An empty heading skips its whole group, including its sentences, collocations and
			// divider. i still advances, so the other arrays stay aligned by index, and the audio
			// counters pass over the skipped lines.
			if(wordno.length() > 0 ) bHaveexample = true;
			else {
				youli = Math.min(youli + WordDialog.countLines(i < words_cn_i.length ? words_cn_i[i] : ""), mwa.length);
				collindex = Math.min(collindex + WordDialog.countLines(i < mws.length ? mws[i] : ""), wa.length);
				continue;
			}

			String words2 = "";
			if(i < words_cn_i.length) {
				words2 = words_cn_i[i];
			}

			String wdcollcn = "";
			if(i < mws.length) {
				wdcollcn = mws[i];
			}
			TextView tv = new TextView(context);
			LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tvparams.setMarginStart(m_Resources.getDimensionPixelSize(R.dimen.App_size_dp8));
			tv.setLayoutParams(tvparams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			tv.setText(Html.fromHtml(wordno));
			tv.setTextColor(m_Resources.getColor(R.color.colorLightBlack));
			no.addView(tv);

			if (words2.length() > 0) {
				String words3[] = words2.split("\r\n");
				for (int j = 0; j < words3.length; j++) {
					// A single backslash marks a line without audio. It is also used when the
					// audio slot is blank or the list is exhausted.
					String fm = "\\";
					String article = "";
					words2 = words3[j];
					if(words2.length() > 0) {
						// The slot is consumed before the backslash test below. A line that is
						// only a backslash still uses one audio entry, which keeps later lines
						// paired with their own files.
						if (youli < mwa.length) {
							fm = mwa[youli];
							if (fm.trim().length() == 0) fm = "\\";
							if (youli < mwau.length) article = mwau[youli];
							else article = "";
							youli++;
						}
						if (words2.trim().equals("\\")) continue;
						String notes = "";
						// Text after the first ## on a line becomes a separate 12sp note shown
						// under the sentence.
						int pos = words2.indexOf("##");
						if (pos >= 0) {
							notes = words2.substring(pos + 2);
							words2 = words2.substring(0, pos);

						}
						// Underlined words are wrapped in a font colour tag, so Html.fromHtml
						// shows them both underlined and coloured.
						words2 = words2.replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>");
						// notes are indented to line up with the sentence text
						int newMarginStart = 0;
						if (words2.length() > 0) {
							TextView tews = new TextView(context);
							// newMarginStart tracks where the sentence text begins. It is 8dp,
							// plus a 24dp icon and 2dp padding when the audio is on disk, giving
							// 34dp, so the note lines up under the text. With no sentence text it
							// stays 0.
							newMarginStart = m_Resources.getDimensionPixelSize(R.dimen.App_size_dp8);
							LinearLayout.LayoutParams words2params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							words2params.setMarginStart(m_Resources.getDimensionPixelSize(R.dimen.App_size_dp8));
							tews.setLayoutParams(words2params);
							tews.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
							tews.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
							tews.setText(Html.fromHtml(words2));
							tews.setTextColor(m_Resources.getColor(R.color.colorLightBlack));
							if (!fm.trim().equals("\\")) {
								// A missing file gets no icon yet. LoadMediafile adds the icon,
								// tag and click listener when the download yields a non-empty
								// file, so the note keeps the 8dp margin.
								if (m_lstaudio.contains(fm)) {
									newMarginStart += m_Resources.getDimensionPixelSize(R.dimen.App_size_dp24);
									Drawable playwav = ContextCompat.getDrawable(context, R.drawable.ic_icon_indicator);
									if (playwav != null) {
										playwav.setBounds(0, 0, m_Resources.getDimensionPixelSize(R.dimen.App_size_dp24), m_Resources.getDimensionPixelSize(R.dimen.App_size_dp24));
									}
									tews.setCompoundDrawables(playwav, null, null, null);
									newMarginStart += m_Resources.getDimensionPixelSize(R.dimen.App_size_dp2);
									tews.setCompoundDrawablePadding(m_Resources.getDimensionPixelSize(R.dimen.App_size_dp2));
									// The tag holds the full path that OnPlayAudio plays, built by
									// plain concatenation of the folder and the name.
									tews.setTag(m_audiopath + fm);
									tews.setOnClickListener(m_WordaudioPlayer);
								} else {
									// download audio file
									if (article.length() > 2) {
										// Downloads only when the URL is longer than two
										// characters; otherwise the line stays without audio.
										LoadMediafile(article, AudioConverter.appendPath(new StringBuilder(), m_audiopath, fm), tews);
										m_lstaudio.add(fm);
									}
								}
							}

							no.addView(tews);
						}

						if (notes.length() > 0) {
							TextView tv2 = new TextView(context);
							LinearLayout.LayoutParams notesparams = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							notesparams.setMarginStart(newMarginStart);
							tv2.setLayoutParams(notesparams);
							tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
							tv2.setTextColor(m_Resources.getColor(R.color.colorAndroidText));
							tv2.setText(Html.fromHtml(notes));
							no.addView(tv2);
						}
					}
				}
			}

			// parse word collocation
			if (wdcollcn.length() > 0) {
				// Collocations are parsed exactly like the sentences above, using collindex over
				// wa and wau instead of youli over mwa and mwau.
				String words3[] = wdcollcn.split("\r\n");
				for (int j = 0; j < words3.length; j++) {
					String fm = "\\";
					String article = "";
					wdcollcn = words3[j];
					if (wdcollcn.length() > 0) {
						if (collindex < wa.length) {
							fm = wa[collindex];
							if (fm.trim().length() == 0) fm = "\\";
							if (collindex < wau.length) article = wau[collindex];
							else article = "";
							collindex++;
						}
						// As with the sentences, a backslash-only line is skipped after its audio
						// slot has been consumed.
						if (wdcollcn.trim().equals("\\")) continue;
						String notes = "";
						int pos = wdcollcn.indexOf("##");
						if (pos >= 0) {
							notes = wdcollcn.substring(pos + 2);
							wdcollcn = wdcollcn.substring(0, pos);

						}
						wdcollcn = wdcollcn.replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>");
						int newMarginStart = 0;
						if (wdcollcn.length() > 0) {
							TextView tews = new TextView(context);
							newMarginStart = m_Resources.getDimensionPixelSize(R.dimen.App_size_dp8);
							LinearLayout.LayoutParams words2params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							words2params.setMarginStart(m_Resources.getDimensionPixelSize(R.dimen.App_size_dp8));
							tews.setLayoutParams(words2params);
							tews.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
							tews.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
							tews.setText(Html.fromHtml(wdcollcn));
							tews.setTextColor(m_Resources.getColor(R.color.colorLightBlack));
							if (!fm.trim().equals("\\")) {
								if (m_lstaudio.contains(fm)) {
									newMarginStart += m_Resources.getDimensionPixelSize(R.dimen.App_size_dp24);
									Drawable playwav = ContextCompat.getDrawable(context, R.drawable.ic_icon_indicator);
									if (playwav != null) {
										playwav.setBounds(0, 0, m_Resources.getDimensionPixelSize(R.dimen.App_size_dp24), m_Resources.getDimensionPixelSize(R.dimen.App_size_dp24));
									}
									tews.setCompoundDrawables(playwav, null, null, null);
									newMarginStart += m_Resources.getDimensionPixelSize(R.dimen.App_size_dp2);
									tews.setCompoundDrawablePadding(m_Resources.getDimensionPixelSize(R.dimen.App_size_dp2));
									tews.setTag(m_audiopath + fm);
									tews.setOnClickListener(m_WordaudioPlayer);
								} else {
									// download audio file
									if (article.length() > 2) {
										LoadMediafile(article, AudioConverter.appendPath(new StringBuilder(), m_audiopath, fm), tews);
										m_lstaudio.add(fm);
									}
								}
							}

							no.addView(tews);
						}

						if (notes.length() > 0) {
							TextView tv2 = new TextView(context);
							LinearLayout.LayoutParams notesparams = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							notesparams.setMarginStart(newMarginStart);
							tv2.setLayoutParams(notesparams);
							tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
							tv2.setTextColor(m_Resources.getColor(R.color.colorAndroidText));
							tv2.setText(Html.fromHtml(notes));
							no.addView(tv2);
						}
					}
				}
			}
			// Adds a divider between groups, but none after the last one.
			if (i < words.length - 1) {
				View v = new View(context);
				LinearLayout.LayoutParams vpararms = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						m_Resources.getDimensionPixelSize(R.dimen.App_size_dp1));
				vpararms.setMargins(m_Resources.getDimensionPixelSize(R.dimen.App_size_dp8), 0, m_Resources.getDimensionPixelSize(R.dimen.App_size_dp8), 0);
				v.setLayoutParams(vpararms);
				v.setBackgroundColor(m_Resources.getColor(R.color.colorLTGray));
				no.addView(v);
			}
		}
		// Any non-empty heading sets bHaveexample, so the section is hidden only when every
		// heading is empty. An empty field splits into one empty heading and hides the section.
		if(!bHaveexample) {
			no.setVisibility(GONE);
		}

		// Each remaining section shows one 12sp HTML block when its field is non-empty and is
		// hidden otherwise. The variable no is reused for each container in turn.
		no = m_View.findViewById(R.id.llAntonym);
		if(lAntonyms.length() > 0) {
			no.setVisibility(VISIBLE);
			TextView tv = new TextView(context);
			LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tvparams.setMarginStart(m_Resources.getDimensionPixelSize(R.dimen.App_size_dp8));
			tv.setLayoutParams(tvparams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(m_Resources.getColor(R.color.colorAndroidText));
			tv.setText(Html.fromHtml(lAntonyms));
			no.addView(tv);
		}
		else {
			no.setVisibility(GONE);
		}

		no = m_View.findViewById(R.id.llSynonym);
		if(lsynonyms.length() > 0) {
			no.setVisibility(VISIBLE);
			TextView tv = new TextView(context);
			LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tvparams.setMarginStart(m_Resources.getDimensionPixelSize(R.dimen.App_size_dp8));
			tv.setLayoutParams(tvparams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(m_Resources.getColor(R.color.colorAndroidText));
			tv.setText(Html.fromHtml(lsynonyms));
			no.addView(tv);
		}
		else {
			no.setVisibility(GONE);
		}
		
		no = m_View.findViewById(R.id.llCollocation);
		if (lwordcollocation.length() > 0) {
			no.setVisibility(VISIBLE);
			TextView tv = new TextView(context);
			LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tvparams.setMarginStart(m_Resources.getDimensionPixelSize(R.dimen.App_size_dp8));
			tv.setLayoutParams(tvparams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(m_Resources.getColor(R.color.colorAndroidText));
			tv.setText(Html.fromHtml(lwordcollocation));
			no.addView(tv);
		} else {
			no.setVisibility(GONE);
		}

		// Position 20 fills llSpelling and position 24 fills llForms.
		no = m_View.findViewById(R.id.llSpelling);
		if (mwforms.length() > 0) {
			no.setVisibility(VISIBLE);
			TextView tv = new TextView(context);
			LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tvparams.setMarginStart(m_Resources.getDimensionPixelSize(R.dimen.App_size_dp8));
			tv.setLayoutParams(tvparams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(m_Resources.getColor(R.color.colorAndroidText));
			tv.setText(Html.fromHtml(mwforms));
			no.addView(tv);
		} else {
			no.setVisibility(GONE);
		}

		no = m_View.findViewById(R.id.llForms);
		if (Noun.length() > 0) {
			no.setVisibility(VISIBLE);
			TextView tv = new TextView(context);
			LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tvparams.setMarginStart(m_Resources.getDimensionPixelSize(R.dimen.App_size_dp8));
			tv.setLayoutParams(tvparams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(m_Resources.getColor(R.color.colorAndroidText));
			tv.setText(Html.fromHtml(Noun));
			no.addView(tv);
		} else {
			no.setVisibility(GONE);
		}

		no = m_View.findViewById(R.id.llNote);
		if (lNotes.length() > 0) {
			no.setVisibility(VISIBLE);
			TextView tv = new TextView(context);
			LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tvparams.setMarginStart(m_Resources.getDimensionPixelSize(R.dimen.App_size_dp8));
			tv.setLayoutParams(tvparams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(m_Resources.getColor(R.color.colorAndroidText));
			tv.setText(Html.fromHtml(lNotes));
			no.addView(tv);
		} else {
			no.setVisibility(GONE);
		}

		no = m_View.findViewById(R.id.llDiffer);
		if(differences.length() > 0) {
			no.setVisibility(VISIBLE);
			TextView tv = new TextView(context);
			LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tvparams.setMarginStart(m_Resources.getDimensionPixelSize(R.dimen.App_size_dp8));
			tv.setLayoutParams(tvparams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(m_Resources.getColor(R.color.colorAndroidText));
			tv.setText(Html.fromHtml(differences));
			no.addView(tv);
		} else {
			no.setVisibility(GONE);
		}

		no = m_View.findViewById(R.id.llDerived);
		if(lDerivation.length() > 0) {
			no.setVisibility(VISIBLE);
			TextView tv = new TextView(context);
			LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tvparams.setMarginStart(m_Resources.getDimensionPixelSize(R.dimen.App_size_dp8));
			tv.setLayoutParams(tvparams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(m_Resources.getColor(R.color.colorAndroidText));
			tv.setText(Html.fromHtml(lDerivation));
			no.addView(tv);
		}
		else {
			no.setVisibility(GONE);
		}

		// auto-play the first available word audio
		ivAudio = m_View.findViewById(R.id.ivAudio1);
		// A word icon is enabled in this constructor only when its file was in the audio folder
		// listing. The first enabled icon plays, and the second is tried only when the first is
		// disabled, so at most one clip starts.
		if (ivAudio.isEnabled()) {
			m_WordaudioPlayer.onClick(ivAudio);
		} else {
			ivAudio = m_View.findViewById(R.id.ivAudio2);
			if (ivAudio.isEnabled()) {
				m_WordaudioPlayer.onClick(ivAudio);
			}
		}
	}
	// download a media file and enable playback on the target view
	private void LoadMediafile(String url, final String fullname, final View target) {
		// Targets that would resolve outside the audio folder are never downloaded, and the view
		// stays as the caller left it; for word icons that means disabled.
		if (!isInsideFolder(m_audiopath, fullname)) return;
		new FileDownloadTask(new FileDownloadTask.OnPostExecuteListener() {
			@Override
			public void onPostProgress(Integer... values) {

			}
			@Override
			public void onPostResult(String result) {
				// The result string is ignored; success is judged by the file existing as a
				// regular file of non-zero length. An empty or failed download leaves the view
				// unchanged.
				File f = new File(fullname);
				if(f.exists() && f.isFile()) {
					if (f.length() > 0) {
						Drawable playwav = m_Resources.getDrawable(R.drawable.ic_icon_indicator);
						if (playwav != null) {
							playwav.setBounds(0, 0, m_Resources.getDimensionPixelSize(R.dimen.App_size_dp24), m_Resources.getDimensionPixelSize(R.dimen.App_size_dp24));
						}
						// TextView is tested first: example lines get the indicator icon on their
						// left, while word-audio ImageViews move to level 1 and become enabled.
						if (target instanceof TextView) {
							TextView tews = (TextView) target;
							tews.setCompoundDrawables(playwav, null, null, null);
							tews.setCompoundDrawablePadding(m_Resources.getDimensionPixelSize(R.dimen.App_size_dp2));
							tews.setTag(fullname);
							tews.setOnClickListener(m_WordaudioPlayer);
						} else {
							if (target instanceof ImageView) {
								ImageView ivAudio = (ImageView) target;
								ivAudio.setTag(fullname);
								ivAudio.setImageLevel(1);
								ivAudio.setOnClickListener(m_WordaudioPlayer);
								ivAudio.setEnabled(true);
							}
						}
					}
				}
			}
		}).executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR, new String[]{url,fullname});
	}

	// whether the given file path lies below the given folder
	private static boolean isInsideFolder(String folder, String path) {
		try {
			// Appending the separator stops sibling folders from matching by prefix. With folder
			// /b/audio, /b/audio2/x.mp3 fails and /b/audio/x.mp3 passes. Canonical paths resolve
			// .. segments before the comparison.
			String base = new File(folder).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, which skips the download.
			return false;
		}
	}

	/**
	 * Plays the file whose path is in the clicked view's tag through the shared player. The
	 * constructor also calls it directly for auto-play.
	 */
	public class OnPlayAudio implements View.OnClickListener {
		private OnPlayAudio() {}

		@Override
		public void onClick(View v) {
			if (m_AudioPlayer == null) return;
			// A clip already playing is stopped and its icon restored before the switch, so only
			// one clip plays at a time.
			if(m_AudioPlayer.isPlaying()) {
				m_AudioPlayer.stop();
				View gv = 	m_View.findViewById(m_curplayAudioID);
				if(gv instanceof ImageView) {
					LightImageView((ImageView) gv);
				}
			}
			// The id is recorded before the tag checks, so even a click that plays nothing becomes
			// the current view for later callbacks.
			m_curplayAudioID = v.getId();
			String audiofn = (String) v.getTag();
			if(audiofn == null || audiofn.length() < 3) return;
			if(!AudioConverter.fileExists(audiofn)) return;
			// reset returns the player to the idle state that setDataSource needs after a previous
			// clip. prepare runs synchronously and fires the prepared listener, which sets the
			// icon to level 0.
			m_AudioPlayer.reset();

			try {
				m_AudioPlayer.setDataSource(audiofn);
				m_AudioPlayer.prepare();
			} catch (IOException e) {
				e.printStackTrace();
			}

			m_AudioPlayer.start();
		}
	}

	/**
	 * Restores level 1 on a word audio icon after playback. This happens only for an enabled icon
	 * whose tagged file exists as a non-empty regular file; otherwise the level is left unchanged.
	 */
	public void LightImageView(ImageView iv) {
		if(iv == null) return;
		if(!iv.isEnabled()) return;
		String audiofn = (String) iv.getTag();
		if(audiofn == null || audiofn.length() < 3) return;
		File f = new File(audiofn);
		if(f.exists() && f.isFile()) {
			if(f.length() > 0) {
				iv.setImageLevel(1);
			}
		}
	}

	/**
	 * Must be called after construction to display the view. Downloads and auto-play audio may
	 * already have started before it is called.
	 */
	public void Show() {
		if(m_Dialog == null || m_Dialog.getWindow() == null) return;
		m_Dialog.getWindow().setContentView(m_View);
		// The window is 95% of the screen width by 90% of its height; a 1080 by 1920 screen gives
		// 1026 by 1728.
		m_Dialog.getWindow().setLayout((int)(MainApp.screenWidth*0.95), (int)(MainApp.screenHeight*0.9));
		// Cancelling, for example with the back key, dismisses the dialog without going through
		// onClick. In that case the listener gets no result, but the dismiss listener still
		// releases the player.
		m_Dialog.setCancelable(true);
		m_Dialog.show();
	}

	@Override
	public void onClick(View view) {
		// Result 1 means the return button and 2 is used for any other view passed in. The
		// listener is told before the dialog is dismissed, and returndata is always an empty
		// string.
		int resultcode = 2;
		if (view.getId() == R.id.btReturn) resultcode = 1;
		if(m_dlgListener != null) m_dlgListener.onResult(resultcode, m_Req,"");
		if(m_Dialog != null && m_Dialog.isShowing()) m_Dialog.dismiss();
	}

	/**
	 * Receives the result code, the caller's request code and an always-empty string when the
	 * dialog is closed through onClick.
	 */
	public interface OnInfodlgListener{
		void onResult(int dlgresult, int req, String returndata);
	}	
}
