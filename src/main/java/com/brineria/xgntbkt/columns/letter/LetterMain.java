/*
 * Shows one entry of a letter or word list, AppUtils.letterWords, on a screen with its text,
 * phonetic, explanation, a picture or brush video, an optional second video and up to two audio
 * clips. onCreateView inflates the layout. onViewCreated prepares the book's audio and image
 * directories, creates the MediaPlayers, binds views and click listeners, loads the Letter.data
 * bytes, and finally calls showWord for AppUtils.letterIndex. showWord stops whatever the previous
 * entry was playing and then refills every view from the chosen WordItem2, preferring local files
 * in audioDir and falling back to proxied URLs or downloads. onDestroyView releases the players,
 * timers and recorder.
 */
package com.brineria.xgntbkt.columns.letter;

import models.WordItem2;

import helpers.BackClickListener;
import helpers.LetterItem;
import helpers.LetterTimer;
import helpers.MediaCompletionListener;
import helpers.MediaErrorListener;
import helpers.MediaPreparedListener;
import helpers.MenuClickListener;
import helpers.NextClickListener;
import helpers.PlayBrushVideoListener;
import helpers.PlayWordVideoListener;
import helpers.PrevClickListener;
import helpers.WordImageClickListener;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.columns.exercise.DownloadCallback;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import app.audio.recording.AudioRecorder;
import com.brineria.xgntbkt.utilitis.BaseFragment;
import com.brineria.xgntbkt.utilitis.CustomVideoView;
import com.brineria.xgntbkt.utilitis.ImageDownloadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Locale;

import helpers.AppUtils;

public class LetterMain extends BaseFragment
{
	public boolean wordAnimate;

	public ImageView audio1View;

	public String imageDir;

	public WordItem2 currentWord;

	public ImageView playRecordView;

	public TextView phoneticView;

	public FrameLayout wordVideoFrame;

	public ImageView wordImageView;

	public boolean letterSound;

	public boolean recording;

	public TextView commentView;

	public String audioDir;

	public int spellIndex;

	public TextView wordEnView;

	public CustomVideoView wordVideoView;

	public TextView recordTextView;

	public int currentIndex;

	public LinearLayout spellLayout;

	public TextView scoreView;

	public RelativeLayout recordLayout;

	public int retryCount;

	public byte[] letterData;

	public CustomVideoView brushVideoView;

	public int score;

	public boolean wordChanged;

	public MediaPlayer recordPlayer;

	public ImageView playWordVideoView;

	public LetterTimer recordTimer;

	public RelativeLayout playRecordLayout;

	public boolean recorded;

	public MediaPlayer audioPlayer;

	public ImageView audio0View;

	public TextView titleView;

	public AudioRecorder audioHelper;

	public Button nextButton;

	public ImageView playBrushVideoView;

	public Button prevButton;

	public LetterTimer wordTimer;

	public ImageView recordView;

	public TextView wordCnView;

	/**
	 * Same list object as AppUtils.letterWords; it holds untyped elements, so every read casts to
	 * WordItem2.
	 */
	public final ArrayList words = AppUtils.letterWords;

	/**
	 * Spins the word image once around its vertical axis, 0 to 360 degrees over 2000 ms, but only
	 * when the AbdcWordAnimate preference read by showWord is true (its default). The large camera
	 * distance keeps the flipped image from looking distorted during the turn.
	 */
	public static void rotateWordImage(LetterMain main)
	{
		if (!main.wordAnimate)
		{
			return;
		}
		main.wordImageView.setCameraDistance(60000);
		ObjectAnimator rotAni = ObjectAnimator.ofFloat(main.wordImageView, "rotationY", 0, 360);
		rotAni.setDuration(2000);
		rotAni.start();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, 
	ViewGroup container, Bundle savedInstanceState)
	{
		TAG = "LetterMain";
		// attachToRoot is false because the fragment host attaches the returned view itself.
		View lv = inflater.inflate(R.layout.fragment_lettermain, container, 
				false);
		return lv;
	}


	@Override
	public final void onDestroyView()
	{
		// Each player is stopped if playing, then released and set to null, so a repeated call
		// skips it; wordTimer is only cancelled and keeps its reference.
		super.onDestroyView();
		if (audioPlayer != null)
		{
			if (audioPlayer.isPlaying())
			{
				audioPlayer.stop();
			}
			audioPlayer.release();
			audioPlayer = null;
		}
		if (recordPlayer != null)
		{
			if (recordPlayer.isPlaying())
			{
				recordPlayer.stop();
			}
			recordPlayer.release();
			recordPlayer = null;
		}
		if (wordTimer != null)
		{
			wordTimer.cancel();
		}
		if (recordTimer != null)
		{
			recordTimer.cancel();
			recordTimer = null;
		}
		if (audioHelper != null)
		{
			audioHelper.release();
			audioHelper = null;
		}

	}

	@Override
	public final void onViewCreated(View aView, 
	Bundle savedInstanceState)
	{
		super.onViewCreated(aView, savedInstanceState);

		setTitles(MainApp.settings.bookName, "趣学字母");

		// Media for each book lives under its own group folder, e.g. selectedGroupId 3 gives
		// filesDir + "/book3/audio/".
		audioDir = MainApp.filesDir + "/book" + 
				MainApp.settings.selectedGroupId + "/audio/";
		File file = new File(audioDir);
		// If the directory is missing and cannot be created, setup ends here, before any player,
		// view or listener is set and before the first word is shown.
		if (!(file.exists()) && !(file.mkdirs()))
		{
			return;
		}

		imageDir = MainApp.filesDir + "/book" + 
				MainApp.settings.selectedGroupId + "/img/";
		file = new File(imageDir);
		if (!(file.exists()) && !(file.mkdirs()))
		{
			return;
		}

		audioPlayer = new MediaPlayer();
		// Each player or video gets its own code for the shared listener classes: 1 for
		// audioPlayer here, 2 for the brush video and 0 for the word video in showWord.
		audioPlayer.setOnPreparedListener(new MediaPreparedListener(this, 1));
		audioPlayer.setOnCompletionListener(new MediaCompletionListener(this, 1));

		recordPlayer = new MediaPlayer();

		titleView = rootView.findViewById(R.id.tvTitle);
		wordEnView = rootView.findViewById(R.id.tvWorden);
		wordCnView = rootView.findViewById(R.id.tvWordcn);
		phoneticView = rootView.findViewById(R.id.tvPhonetic);
		audio0View = rootView.findViewById(R.id.ivAudio0);
		audio1View = rootView.findViewById(R.id.ivAudio1);
		wordImageView = rootView.findViewById(R.id.ivWord);
		brushVideoView = rootView.findViewById(R.id.vvBrush);
		wordVideoView = rootView.findViewById(R.id.vvWord);
		playBrushVideoView = rootView.findViewById(R.id.ivPlayVideo);
		playWordVideoView = rootView.findViewById(R.id.ivPlayVideo2);
		ProgressBar this_pb_loading = 
				rootView.findViewById(R.id.pbLoading);
		ProgressBar other_pb_loading = 
				rootView.findViewById(R.id.pbLoading2);
		FrameLayout flThis = rootView.findViewById(R.id.flVideo);
		wordVideoFrame = rootView.findViewById(R.id.flVideo2);
		prevButton = rootView.findViewById(R.id.btPre);
		nextButton = rootView.findViewById(R.id.btNxt);
		spellLayout = rootView.findViewById(R.id.llSpell);
		playRecordLayout = rootView.findViewById(R.id.rlPlayRecord);
		recordLayout = rootView.findViewById(R.id.rlRecord);
		recordTextView = rootView.findViewById(R.id.tvRecordText);
		playRecordView = rootView.findViewById(R.id.ivPlayrecord);
		recordView = rootView.findViewById(R.id.ivRecord);
		scoreView = rootView.findViewById(R.id.tvScore);
		commentView = rootView.findViewById(R.id.tvComment);

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) flThis.getLayoutParams();
		// Both video frames get a height of 56% of the screen width less 40, e.g. width 1080 gives
		// 1040 * 0.56 = 582 pixels; the same LayoutParams object is given to both frames.
		int max_height = (MainApp.screenWidth - 40);
		lp.height = (int)(max_height * 0.56);
		flThis.setLayoutParams(lp);
		wordVideoFrame.setLayoutParams(lp);

		// Each video view gets its own progress bar, which it sets to GONE.
		brushVideoView.setLoadingBar(this_pb_loading, View.GONE);
		wordVideoView.setLoadingBar(other_pb_loading, View.GONE);

		String path = MainApp.filesDir + "/Letter" + ".data";
		File myFile = new File(path);
		// letterData stays null when the file is missing, empty, unreadable or returns no bytes.
		letterData = null;
		if (myFile.exists())
		{
			FileInputStream inputStream1 = null;
			try
			{
				inputStream1 = new FileInputStream(myFile);
				FileChannel fc1 = inputStream1.getChannel();
				if (fc1.size() != 0)
				{
					// The buffer is sized from available() and filled by a single read; letterData
					// is set only when that read returned at least one byte.
					byte[] result = new byte[inputStream1.available()];
					int probe = inputStream1.read(result);
					inputStream1.close();
					if (probe > 0)
					{
						letterData = result;
					}
				}
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
			finally
			{
				if (inputStream1 != null)
				{
					try
					{
						inputStream1.close();
					}
					catch (IOException ignored)
					{
					}
				}
			}
		}

		rootView.findViewById(R.id.ivBack).setOnClickListener(new BackClickListener(this));
		rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener(this));
		wordImageView.setOnClickListener(new WordImageClickListener(this));

		prevButton.setOnClickListener(new PrevClickListener(this));
		nextButton.setOnClickListener(new NextClickListener(this));
		// Called last because showWord writes to the views, players and listeners set up above.
		showWord(AppUtils.letterIndex);

	}

	public final void showWord(int index)
	{
		// Out-of-range indexes are ignored and leave the current entry on screen; with 26 entries,
		// valid indexes are 0 to 25.
		if ((index < 0) || (index > words.size() - 1))
		{
			return;
		}
		// Playback, timers and any recorder of the previous entry are stopped first so they do not
		// run on after the views switch to the new entry.
		if (wordTimer != null)
		{
			wordTimer.cancel();
		}
		if ((audioPlayer != null) && (audioPlayer.isPlaying()))
		{
			audioPlayer.stop();
		}
		if (recordTimer != null)
		{
			recordTimer.cancel();
			recordTimer = null;
		}
		if (audioHelper != null)
		{
			audioHelper.release();
			audioHelper = null;
		}
		if ((recordPlayer != null) && (recordPlayer.isPlaying()))
		{
			recordPlayer.stop();
		}

		wordVideoFrame.setVisibility(View.VISIBLE);
		spellLayout.setVisibility(View.GONE);
		currentIndex = index;
		currentWord = (WordItem2) words.get(index);

		// wordChanged is set to true on every successful switch.
		wordChanged = true;
		Context context = activity.getApplicationContext();
		SharedPreferences preferences = 
			context.getSharedPreferences("WSXGNYYQSBTBKTFiles", 0);
		// Both preferences are read again on every switch, so a changed setting takes effect at
		// the next entry; each defaults to true.
		letterSound = preferences.getBoolean("AbdcLetterSound", true);
		wordAnimate = preferences.getBoolean("AbdcWordAnimate", true);
		int count = words.size();
		// The counter is 1-based: index 0 in a list of 26 shows 1 and 26.
		String title = 
			String.format(Locale.CHINESE, "爱背单词（第%d/%d个）", index + 1, count);
		titleView.setText(title);

		// a single letter shows its brush video, anything else shows its image
		if (((WordItem2)currentWord).type == 0 && ((WordItem2)currentWord).word.length() == 1)
		{
			brushVideoView.setVisibility(View.VISIBLE);
			wordImageView.setVisibility(View.GONE);
			brushVideoView.setOnCompletionListener(new MediaCompletionListener(this, 2));
			brushVideoView.setMyPreparedListener(new MediaPreparedListener(this, 2));
			brushVideoView.setOnErrorListener(new MediaErrorListener(this, 0));
			// A local video counts only as a non-empty file named videoFile1 in audioDir, where
			// LetterWords stores it. Otherwise it streams through the proxy, and only when both the
			// URL and the file name are set.
			String path = audioDir
			+ ((WordItem2)currentWord).videoFile1;
			File myFile = new File(path);
			if (myFile.exists() && myFile.isFile() && (myFile.length() > 0))
			{
				brushVideoView.setVideoPath(path);
				playBrushVideoView.setVisibility(View.VISIBLE);
			}
			else
			{
				String videoUrl1 = ((WordItem2)currentWord).videoUrl1;
				String input = ((WordItem2)currentWord).videoFile1;
				if (!TextUtils.isEmpty(videoUrl1) && !TextUtils.isEmpty(input))
				{
					// The file name is appended with "&" as an extra parameter of videoUrl1, and
					// the result is passed through MainApp.getProxyUrl before playback.
					String uri = videoUrl1 + "&filename=" + input;
					uri = MainApp.getProxyUrl(uri);
					brushVideoView.setVideoPath(uri);
					playBrushVideoView.setVisibility(View.VISIBLE);
				}
				else
				{
					// With neither a local file nor a URL, the play icon is hidden, but the click
					// listener below is still attached.
					playBrushVideoView.setVisibility(View.GONE);
				}
			}

			playBrushVideoView.setOnClickListener(new PlayBrushVideoListener(this));
		}
		else
		{
			brushVideoView.setVisibility(View.GONE);
			wordImageView.setVisibility(View.VISIBLE);
			playBrushVideoView.setVisibility(View.GONE);

			// The picture is looked up in audioDir, not imageDir, under the entry's imageName.
			String photoFile = audioDir + currentWord.imageName;
			File myFile = new File(photoFile);
			if (myFile.exists() && myFile.isFile() && (myFile.length() > 0))
			{
				Bitmap bitmap = 
					BitmapFactory.decodeFile(photoFile);
				wordImageView.setImageBitmap(bitmap);
			}
			else
			{
				// Without a usable local image, ImageDownloadTask fetches one into photoFile;
				// DownloadCallback gets code 4.
				new ImageDownloadTask(new DownloadCallback(4, this), false)
					.executeOnExecutor(taskExecutor, currentWord.imageUrl, photoFile);
			}
		}

		// The second video frame is shown only when the entry names a videoFile2; its local file,
		// proxied URL and play-icon handling match the brush video.
		if (!TextUtils.isEmpty(currentWord.videoFile2))
		{
			wordVideoFrame.setVisibility(View.VISIBLE);
			wordVideoView.setOnCompletionListener(new MediaCompletionListener(this, 0));
			wordVideoView.setMyPreparedListener(new MediaPreparedListener(this, 0));
			wordVideoView.setOnErrorListener(new MediaErrorListener(this, 1));
			String path = audioDir
			+ currentWord.videoFile2;
			File myFile = new File(path);
			if (myFile.exists() && myFile.isFile() && (myFile.length() > 0))
			{
				wordVideoView.setVideoPath(path);
				playWordVideoView.setVisibility(View.VISIBLE);
			}
			else
			{
				String videoUrl2 = ((WordItem2)currentWord).videoUrl2;
				String input = ((WordItem2)currentWord).videoFile2;
				if (!TextUtils.isEmpty(videoUrl2) && !TextUtils.isEmpty(input))
				{
					String uri = videoUrl2 + "&filename=" + input;
					uri = MainApp.getProxyUrl(uri);
					wordVideoView.setVideoPath(uri);
					playWordVideoView.setVisibility(View.VISIBLE);
				}
				else
				{
					playWordVideoView.setVisibility(View.GONE);
				}
			}
			playWordVideoView.setOnClickListener(new PlayWordVideoListener(this));
		}
		else
		{
			wordVideoFrame.setVisibility(View.GONE);
		}

		wordEnView.setText(((WordItem2)currentWord).word);

		// Explanation parts separated by "|" become HTML line breaks, so "a|b" shows as two lines.
		String saveSpec1 = ((WordItem2)currentWord).explanation.replace("|", "<br>");
		wordCnView.setText(Html.fromHtml(saveSpec1));
		phoneticView.setText(((WordItem2)currentWord).phonetic);

		// One LetterItem serves as click listener for both audio icons, and showWord also calls it
		// directly below to start playback.
		LetterItem lt = new LetterItem(this);
		if (!TextUtils.isEmpty(currentWord.audioFile0))
		{
			// Image level 1 shows an available clip and level 0 a disabled one.
			audio0View.setImageLevel(1);
			audio0View.setOnClickListener(lt);
			audio0View.setEnabled(true);
			String audioFile = audioDir + currentWord.audioFile0;
			File myFile = new File(audioFile);
			if (myFile.exists() && myFile.isFile() && (myFile.length() > 0))
			{
				// The tag is set to the local path only when the file exists and is non-empty;
				// otherwise this call leaves the icon's tag as it was.
				audio0View.setTag(audioFile);
			}
		}
		else
		{
			audio0View.setImageLevel(0);
			audio0View.setEnabled(false);
		}

		if (!TextUtils.isEmpty(currentWord.audioFile1))
		{
			audio1View.setImageLevel(1);
			audio1View.setOnClickListener(lt);
			audio1View.setEnabled(true);
			String audioFile = audioDir + currentWord.audioFile1;
			File myFile = new File(audioFile);
			if (myFile.exists() && myFile.isFile() && (myFile.length() > 0))
			{
				audio1View.setTag(audioFile);
			}
		}
		else
		{
			audio1View.setImageLevel(0);
			audio1View.setEnabled(false);
		}

		// play the first available audio right away
		if (audio0View.isEnabled())
		{
			lt.onClick(audio0View);
		}
		else if (audio1View.isEnabled())
		{
			lt.onClick(audio1View);
		}

		// The first entry gets a different prev-button label from all the others.
		if (currentIndex == 0)
		{
			prevButton.setText("返回");
		}
		else
		{
			prevButton.setText("上一个");
		}
		// The next-button label depends on whether the spell layout is showing and whether this is
		// the last entry.
		if (spellLayout.getVisibility() == View.GONE)
		{
			nextButton.setText("继续");
		}
		else if (currentIndex == (words.size() - 1))
		{
			nextButton.setText("返回");
		}
		else
		{
			nextButton.setText("下一个");
		}

	}


}
