/*
 * Shows the word at activity.wordPosition in activity.wordEntries: its text, meanings, phonetic,
 * up to two pronunciations, a picture or video, example sentences with their own audio, and a set
 * of optional sections, each hidden when its field is empty. onViewCreated builds all of this,
 * then plays a pronunciation at once or, in read-aloud state (loadState 3) with autoPlay on, posts
 * PlaybackTask, which polls every 100 ms and moves on to the next word. One MediaPlayer is shared
 * by tap playback, the auto-play task and the letter-spelling chain, which resumes through
 * afterAudioCallback when the player completes. Prev, next, the word menu and the task change
 * words by setting activity.wordPosition and navigating to id_wordmain, which rebuilds this
 * screen. Server replies come back through onResponseData, matched by request codes 72, 73 and 74.
 */
package com.brineria.xgntbkt.columns.danci;

import app.common.text.AudioConverter;
import app.lesson.wordread.PlaybackStartTask;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import app.audio.recording.HttpRequestTask;
import app.audio.recording.IconIdTable;
import app.audio.recording.MessageDialog;
import app.audio.recording.TaskExecutors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavController;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.CustomVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class WordMain extends TaskExecutors{
	/**
	 * Set by a tapped word-group row to that row's position, and read when the code 74 reply
	 * arrives to pick the same entry from the reply's "##"-separated list.
	 */
	public int selectedGroupIndex;	//被点击的词组索引

	/**
	 * Built from wordItem.audioName whenever that name is non-empty, whether or not the file
	 * exists; only the icon tag requires a real, non-empty file. PlaybackTask prefers it on even
	 * play counts.
	 */
	public String audioPath;	//第一发音
	public String secondAudioPath;	//另一个发音
	public CustomVideoView videoView;	//视频控件
	/**
	 * Recorded from the video in onPause and reset to 0 in onViewCreated; onResume seeks and
	 * restarts only when it is non-zero.
	 */
	public int resumePosition;	//暂停后下次继续视频的恢复位置
	public ImageView pictureView;	//图片
	/**
	 * AudioClickListener ignores taps while this is false. It is cleared while a spelled-letter
	 * clip is pending and set again by the letter callback, or by the completion listener when the
	 * screen is paused or finishing.
	 */
	public boolean audioReady;
	/**
	 * Tag of the most recent wordbook request; a code 72 reply whose id differs is dropped, so
	 * only the latest tap produces a toast.
	 */
	public String requestId;	//服务器请求校验对象
	/**
	 * The prepared and completion listeners look this id up in rootView to change the icon of the
	 * view that was last tapped.
	 */
	public int currentAudioViewId;	//点击的发音控件的id
	/**
	 * Whole contents of Letter.data, or null when the file is missing, empty, unreadable or reads
	 * no bytes; null turns off letter spelling even when the setting is on.
	 */
	public byte[] letterData;	//单词发音字母的音频流
	public TextView wordText;	//学习的单词文本框
	public TextView playVideoText;	//视频/图片播放控制按钮
	public Button nextButton;	//下一步按钮
	public Button prevButton;	//上一步按钮
	/**
	 * Every media listener checks this flag, so callbacks that arrive while the screen is paused
	 * neither touch the views nor chain further playback.
	 */
	public boolean paused;	//页面已暂停（onPause 至 onResume 之间）

	@Override
	public void onResume() {
		super.onResume();
		paused=false;
		// Any non-zero recorded position seeks there and starts the video again, whether it was
		// playing or paused before.
		if(resumePosition!=0) {
			videoView.seekTo(resumePosition);	//当activity暂停时，再次恢复时自动重新开始播放
			videoView.start();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The pending PlaybackTask is removed first so it cannot run against a view that is gone;
		// nulling handler also stops the task from posting itself again.
		if(handler!=null){
			if(playbackTask!=null){
				handler.removeCallbacks(playbackTask);
				playbackTask=null;
			}
			handler=null;
		}
		// The player is released and nulled; AudioClickListener and PlaybackTask test it for null
		// before using it.
		if(mediaPlayer!=null){
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer=null;
		}
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState
	) {
		// layoutId is set to the same layout that is inflated here, so both always match.
		TAG="WordMain";
		layoutId=R.layout.fragment_wordmain;
		return inflater.inflate(layoutId, container, false);
	}

	/**
	 * Counts pronunciations started by PlaybackTask; an even count selects audioPath and an odd
	 * one secondAudioPath, and the word is finished once the count reaches
	 * MainApp.settings.maxPlayCount.
	 */
	public int playCount;		//自动播放时已播放的次数（奇偶决定使用哪个发音）
	/**
	 * Switched between 0 and 1 by the prev button's pause/continue labels; PlaybackTask only plays
	 * or counts idle time while it is 0, and otherwise keeps re-posting itself.
	 */
	public int wordIndex;		//自动播放状态（0-播放中，1-暂停）

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState) {
		super.onViewCreated(view,savedInstanceState);
		TextView wordfromTextView;	//单词来源
		TextView tvTranslation;		//单词翻译的汉字文本框
		TextView	phoneticTextView;	//单词音标的文本框
		ImageView audioImageView0,audioImageView1;	//发音喇叭图标
		LinearLayout llExample;
		LinearLayout llLearn_2;
		LinearLayout llLearn_3;
		LinearLayout llLearn_4;
		LinearLayout llLearn_5;
		LinearLayout llLearn_6;
		LinearLayout llLearn_7;
		LinearLayout llLearn_8;
		LinearLayout llLearn_9;
		LinearLayout llLearn_10;

		byte[] byte_data;
		// One builder is shared by every path built below; each use calls setLength(0) first so
		// the previous path cannot prefix the next one.
		StringBuilder audioFileName=new StringBuilder();

		// Wraps an out-of-range position back to the first word, e.g. with 10 entries a position
		// of 10 becomes 0.
		if(activity.wordPosition>=activity.wordEntries.size())activity.wordPosition=0;	//索引超出单词数量时回到第一个单词

		// Both are reset before any listener is attached, so a fresh screen starts with no saved
		// video position and audio taps accepted.
		resumePosition=0;
		audioReady=true;
		//准备播放音频
		mediaPlayer = new MediaPlayer();
		// Once the player is prepared, the icon of the last tapped view is switched to image level
		// 0; the completion listener hands it back to resetPlayIcon.
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Once the activity is finishing or the screen is paused, prepare and completion
				// events leave the icons untouched and chain no callback.
				if(activity.isFinishing() || paused) return;	//直接退出窗体，则不应该还需要播放音频了！
				View view = rootView.findViewById(currentAudioViewId);
				if (view instanceof ImageView) {
					((ImageView) view).setImageLevel(0); // 使用0层级的图标
				}
			}
		});
		//当播放完成时，重置播放状态
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			// On a finishing or paused screen the pending letter-to-word callback is dropped and
			// audioReady restored, so a half-done spelling chain neither continues later nor
			// blocks the next tap.
			public void onCompletion(MediaPlayer player){
				if(activity.isFinishing() || paused) {	//直接退出窗体，则不应该还需要播放音频了！
					audioReady=true;
					afterAudioCallback=null;
					return;
				}
				//当播放结束时，来改变播放图标
				if(player!=null && rootView!=null){
					View view=rootView.findViewById(currentAudioViewId);
					if (view instanceof ImageView) {
						resetPlayIcon((ImageView) view);// 重置为原始状态
					}
				}
				// After a spelled-letter clip this is the callback set by AudioClickListener; it
				// nulls the field before starting the word itself, so the word's own completion
				// does not call it again.
				if(afterAudioCallback!=null){
					afterAudioCallback.onAudioFinished();
				}
			}
		});

		TextView titleTextView=rootView.findViewById(R.id.tvTitle);		//标题文本框
		wordText=rootView.findViewById(R.id.tvWorden);
		wordfromTextView=rootView.findViewById(R.id.tvWordfrom);
		tvTranslation=rootView.findViewById(R.id.tvWordcn);
		phoneticTextView=rootView.findViewById(R.id.tvPhonetic);		//音标
		audioImageView0=rootView.findViewById(R.id.ivAudio0);	//第一发音图标
		audioImageView1=rootView.findViewById(R.id.ivAudio1);	//第二发音图标
		videoView=rootView.findViewById(R.id.vvWord);	//单词的视频内容
		pictureView=rootView.findViewById(R.id.ivWord);
		prevButton=rootView.findViewById(R.id.btPre);
		nextButton=rootView.findViewById(R.id.btNxt);
		llExample=rootView.findViewById(R.id.llExample);	//例句
		llLearn_2=rootView.findViewById(R.id.llAntonym);	//反义词
		llLearn_3=rootView.findViewById(R.id.llSynonym);		//近义词
		llLearn_4=rootView.findViewById(R.id.llCollocation);	//搭配
		llLearn_5=rootView.findViewById(R.id.llSpelling);	//拼写
		llLearn_6=rootView.findViewById(R.id.llForms);		//变形
		llLearn_7=rootView.findViewById(R.id.llNote);		//注意
		llLearn_8=rootView.findViewById(R.id.llDiffer);	//辨析
		llLearn_9=rootView.findViewById(R.id.llWordgroup);	//词组
		llLearn_10=rootView.findViewById(R.id.llDerived);	//派生
		playVideoText=rootView.findViewById(R.id.tvPlayvideo);	//视频/图片播放控制按钮

		// wordItem is captured by the click listeners below, so they keep acting on this word even
		// after wordPosition changes.
		WordsFragment.WordItem wordItem=activity.wordEntries.get(activity.wordPosition);		//将选中的单词内容显示到页面
		AudioClickListener audioclickListener = new AudioClickListener();
		NavigationClickListener navigationClickListener = new NavigationClickListener();
		Button wordtaskButton = rootView.findViewById(R.id.btAddword);	//工具栏中的单词本按钮
		// A unitCursor of -100 marks the wordbook state; the same check also picks the title, the
		// source label, the back target and the verb in the code 72 toast.
		if(activity.unitCursor==-100)
		{	//单词本状态时
			wordtaskButton.setText("移出单词本");
			Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word);
			drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24)); // 设置图标大小
			wordtaskButton.setCompoundDrawables(null, drawable, null, null);
		}
		else
		{	//单词学习状态时
			wordtaskButton.setText("加入单词本");
			Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
			drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24)); // 设置图标大小
			wordtaskButton.setCompoundDrawables(null, drawable, null, null);
		}
		wordtaskButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// Only words with a positive wordId send anything. The same request is sent in
				// both states with unitid carrying the cursor, and its tag is kept in requestId so
				// onResponseData shows a toast for this request only.
				if(wordItem.wordId>0){
					activity.isFirstLaunch = true;
					HashMap<String, String> nameValues = new HashMap<String, String>();
					nameValues.put("wordid",new StringBuilder().append(wordItem.wordId).toString());
					nameValues.put("unitid",new StringBuilder().append(activity.unitCursor).toString());
					HttpRequestTask httpTask = new HttpRequestTask("https://api.example/v3/wordbook/addword", 72, nameValues,activity);
					requestId=httpTask.requestTag;
					httpTask.executeOnExecutor(taskExecutor);
				}
			}
		});
		ImageView backView= rootView.findViewById(R.id.ivBack);
		// Back steps to the previous word's last exercise: QType 1 or 2 picks an exercise screen,
		// no questions picks id_wordwrite, and any other type restores wordPosition and stays.
		// E.g. at position 3, with the previous word's last question having QType 2, wordPosition
		// becomes 2 and id_wordexercise2 opens.
		backView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				activity.playClickSound();
				NavController navController;
				int gotoid;
				if(activity.wordPosition>0) {
					activity.wordPosition = activity.wordPosition-1;
					WordsFragment.WordItem previousItem=activity.wordEntries.get(activity.wordPosition);	//切换到前一个单词
					ArrayList<HashMap<String, Object>> Question=previousItem.questions;
					int questionIndex = Question.size() - 1;	//最近一次出题的题型
					if (questionIndex >= 0) {
						// Stores the index of the last question before questionIndex is reused to
						// hold its QType.
						previousItem.unusedValue =questionIndex;
						questionIndex = (int) Question.get(questionIndex).get("QType");
						switch (questionIndex) {
							case 1:
								navController = activity.navController;
								gotoid = R.id.id_wordexercise1;
								break;
							case 2:
								navController = activity.navController;
								gotoid = R.id.id_wordexercise2;
								break;
							default:
								// Undoes the step back, since no screen is opened for this
								// question type.
								activity.wordPosition = activity.wordPosition+1;
								return;
						}
					}else{
						navController = activity.navController;
						gotoid = R.id.id_wordwrite;
					}
				}
				else {
					// On the first word, back returns to the list this session came from: the
					// wordbook when unitCursor is -100, otherwise the word list.
					gotoid=activity.unitCursor==-100?R.id.id_wordbook:R.id.id_words;
					navController = activity.navController;
				}
				navController.navigate(gotoid, null, null);
			}
		});
		ImageView menuView=rootView.findViewById(R.id.ivMenu);
		menuView.setOnClickListener(new WordListClickListener());

		int wordCount=activity.wordEntries.size();

		if(activity.unitCursor==-100) {	//如果当前是单词本状态
			// Positions are shown 1-based, e.g. wordPosition 4 of 12 words gives "单词本（5/12）".
			titleTextView.setText(String.format(Locale.CHINESE, "单词本（%d/%d）", activity.wordPosition + 1, wordCount));		//格式化显示词汇数量，注意中文语言环境
		}else{
			titleTextView.setText(String.format(Locale.CHINESE, "单词（%d/%d）", activity.wordPosition + 1, wordCount));		//格式化显示词汇数量，注意中文语言环境
		}
		// The visibility set here is overridden in the auto-play branch below, where prev becomes
		// the pause button.
		if(activity.wordPosition==0) prevButton.setVisibility(View.INVISIBLE);	//当是第一页时，隐藏上一页按钮
		else prevButton.setVisibility(View.VISIBLE);
		nextButton.setText("继续");
		prevButton.setOnClickListener(navigationClickListener);
		nextButton.setOnClickListener(navigationClickListener);

		wordText.setText(wordItem.word);
		if(activity.unitCursor==-100) {
			wordfromTextView.setVisibility(View.VISIBLE);
			wordfromTextView.setText("(来自：" + wordItem.unusedText + "）");		//来自
		}else{
			wordfromTextView.setVisibility(View.GONE);
		}
		// Senses are separated by "|" and shown one per line; the same string is split on "|"
		// again below to group the example sentences by sense.
		tvTranslation.setText(Html.fromHtml(wordItem.meaning.replace("|","<br>")));
		phoneticTextView.setText(wordItem.phonetic);

		// An icon gets its tag, image level 1 and click listener only when its file exists, is a
		// regular file and is non-empty; its enabled state is later used to choose which
		// pronunciation plays on entry.
		boolean bValidAudio=false;
		if(!TextUtils.isEmpty(wordItem.audioName)) {
			audioFileName.setLength(0);
			// Paths follow filesDir/book<groupId>/audio/<name>, e.g. group 7 and name a.mp3 give
			// filesDir + "/book7/audio/a.mp3".
			audioPath=audioFileName.append(MainApp.filesDir).append("/book").append(MainApp.settings.selectedGroupId).append("/audio/").append(wordItem.audioName).toString();
			File	mp3File=new File(audioPath);
			bValidAudio=mp3File.exists() && mp3File.isFile() && mp3File.length()>0;
			if(bValidAudio) audioImageView0.setTag(audioPath);
		}
		if(bValidAudio){
			audioImageView0.setImageLevel(1);	//按钮图标等级imageview_level为1
			audioImageView0.setOnClickListener(audioclickListener);
		}else{
			audioImageView0.setImageLevel(0);
		}
		audioImageView0.setEnabled(bValidAudio);

		// The flag is cleared so the second pronunciation is judged on its own file.
		bValidAudio=false;
		if(!TextUtils.isEmpty(wordItem.audioName2)){
			audioFileName.setLength(0);
			secondAudioPath=audioFileName.append(MainApp.filesDir).append("/book").append(MainApp.settings.selectedGroupId).append("/audio/").append(wordItem.audioName2).toString();
			File	mp3File=new File(secondAudioPath);
			bValidAudio=mp3File.exists() && mp3File.isFile() && mp3File.length()>0;
			if(bValidAudio) audioImageView1.setTag(secondAudioPath);
		}
		if(bValidAudio){
			audioImageView1.setImageLevel(1);
			audioImageView1.setOnClickListener(audioclickListener);
		}else{
			audioImageView1.setImageLevel(0);
		}
		audioImageView1.setEnabled(bValidAudio);

		// 获取VideoView的布局参数
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
		// Height is 0.56 of the width less 40 px, e.g. a 1080 px screen gives (1080-40)*0.56 = 582
		// px; the picture reuses the same params so both share one box.
		layoutParams.height = (int) ((MainApp.screenWidth-40) * 0.56); // 宽高比为16:9
		videoView.videoWidth=layoutParams.width;
		videoView.videoHeight=layoutParams.height;
		videoView.setLayoutParams(layoutParams);//实际播放宽高比是16:9
		pictureView.setLayoutParams(layoutParams);
		videoView.setVisibility(View.GONE);
		audioFileName.setLength(0);
		String slidesPath=audioFileName.append(MainApp.filesDir).append("/book").append(MainApp.settings.selectedGroupId).append("/video/").toString();
		File slidesDir=new File(slidesPath);
		// If the video folder is missing and cannot be created, the method stops here, so example
		// sentences, the sections, letter data, the studied-word record and the initial playback
		// are all skipped.
		if(!slidesDir.exists() && !slidesDir.mkdirs()) return;	//视频目录无法创建时不再继续
		playVideoText.setVisibility(View.GONE);
		// Video is offered only outside read-aloud state and when audioName3 has more than 2
		// characters; a local file is used when present, otherwise audioName4 of more than 2
		// characters is taken as a download source.
		if(activity.loadState!=3 && wordItem.audioName3!=null && wordItem.audioName3.length()>2) {	//非诵读状态下，且视频文件名有效
			if (new File(slidesPath + wordItem.audioName3).exists()){
				playVideoText.setVisibility(View.VISIBLE);
				videoView.setVideoPath(slidesPath + wordItem.audioName3);
				// When the video ends, the control label and icon go back to "播放视频" and the
				// picture returns, so the next tap plays again.
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mediaplayer) {
						if (activity.isFinishing() || paused) return;	//窗口已关闭或暂停时不再处理
						Drawable drawable = getResources().getDrawable(R.drawable.ic_play_video);
						drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20)); // 设置图标大小
						playVideoText.setCompoundDrawables(drawable, null, null, null);
						playVideoText.setText("播放视频");
						pictureView.setVisibility(View.VISIBLE);
						videoView.setVisibility(View.GONE);
					}
				});
				// Playback is set to one pass and scaled to fit; the picture stays visible until
				// the first video frame is rendered, so no blank box shows while the video starts.
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mediaplayer) {
						if (activity.isFinishing() || paused) return;	//窗口已关闭或暂停时不再处理
						mediaplayer.setLooping(false);
						mediaplayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
						mediaplayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
							@Override
							public boolean onInfo(MediaPlayer mp, int what, int extra) {
								if (activity.isFinishing() || paused) return false;	//窗口已关闭或暂停时不再处理
								if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
									pictureView.setVisibility(View.GONE);
									return true;
								}
								return false;
							}
						});
					}
				});
			} else if(wordItem.audioName4!=null && wordItem.audioName4.length()>2){	//有下载视频文件URL
				String localPath=slidesPath + wordItem.audioName3;
				// The download is counted as successful only when the result equals localPath; any
				// other result is shown in a long toast. The control is made visible in both
				// cases.
				new FileDownloadTask(new FileDownloadTask.OnPostExecuteListener() {
					@Override
					public void onPostResult(String result) {
						playVideoText.setVisibility(View.VISIBLE);
						if(result.equals(localPath)){	//校验下载是否成功
							File videoFile=new File(localPath);
							if(videoFile.exists()) {
								videoView.setVideoPath(localPath);
								playVideoText.setVisibility(View.VISIBLE);

								videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									public void onCompletion(MediaPlayer mediaplayer) {
										if (activity.isFinishing() || paused) return;	//窗口已关闭或暂停时不再处理
										pictureView.setVisibility(View.VISIBLE);
										videoView.setVisibility(View.GONE);
										playVideoText.setVisibility(View.VISIBLE);
									}
								});
								videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
									@Override
									public void onPrepared(MediaPlayer mediaplayer) {
										if (activity.isFinishing() || paused) return;	//窗口已关闭或暂停时不再处理
										mediaplayer.setLooping(false);
										mediaplayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
										mediaplayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
											@Override
											public boolean onInfo(MediaPlayer mp, int what, int extra) {
												if (activity.isFinishing() || paused) return false;	//窗口已关闭或暂停时不再处理
												if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
													pictureView.setVisibility(View.GONE);
													return true;
												}
												return false;
											}
										});
									}
								});
							}
						}else{
							Toast.makeText(activity,"Download error: "+result, Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onPostProgress(Integer... values) {
					}
				}).executeOnExecutor(taskExecutor,wordItem.audioName4,localPath);
			}
			// The label text doubles as the state: "播放视频" swaps the picture for the video and
			// starts it, any other label swaps back and pauses. The listener is attached whenever
			// a video name is valid, even when the control stays hidden.
			playVideoText.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					if(playVideoText.getText().toString().equals("播放视频")) {
						Drawable drawable = getResources().getDrawable(R.drawable.ic_play_picture);
						drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20)); // 设置图标大小
						playVideoText.setCompoundDrawables(drawable, null, null, null);
						playVideoText.setText("回到图片");
						pictureView.setVisibility(View.GONE);
						videoView.setVisibility(View.VISIBLE);
						videoView.start();
					}else {
						Drawable drawable = getResources().getDrawable(R.drawable.ic_play_video);
						drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20)); // 设置图标大小
						playVideoText.setCompoundDrawables(drawable, null, null, null);
						playVideoText.setText("播放视频");
						pictureView.setVisibility(View.VISIBLE);
						videoView.setVisibility(View.GONE);
						videoView.pause();
					}
				}
			});
		}
		// A bitmap is shown when present; with no bitmap and no valid video name the whole media
		// frame is hidden, while a valid video name alone keeps it.
		if(wordItem.image!=null){
			pictureView.setImageBitmap(wordItem.image);
		}else if(wordItem.audioName3==null || wordItem.audioName3.length()<=2){	//既无图片也无视频时，隐藏掉此控件
			FrameLayout flVideo=rootView.findViewById(R.id.flVideo);
			flVideo.setVisibility(View.GONE);
		}

		//填写TextView例句等
		String[] splitExample=wordItem.meaning.split("\\|"),keyTranslation=wordItem.sentenceTranslation.split("\\|"),keyPhonetic=wordItem.note.split("##"),
				splitIdiom=wordItem.tipTranslation.split("\\|"),splitSpelling=wordItem.extraText1.split("##");
		// Counters for the two audio-name lists below; they advance across senses instead of
		// restarting for each one.
		int exampleIndex,phoneticIndex=0,spellingIndex=0,markPos,textMargin;
		String wordExample,exampleText,exampleAnalysis,phoneticText,audioName,noteText;
		// lineBreak splits lines within one sense, "##" splits a sentence from its translation,
		// and a lone backslash marks a line or audio slot that has nothing.
		final String lineBreak="\r\n",audioIndicator="##",soundMark="\\";
		boolean bAddLLExample=false,bAddExample;
		TextView textView;
		LinearLayout.LayoutParams params;

		for (exampleIndex =0; exampleIndex<splitExample.length; exampleIndex++) {	//每个释义一组例句
			wordExample=splitExample[exampleIndex].replace("\r\n","");
			bAddExample=wordExample.length()>0;
			// An empty sense is skipped whole: no heading, no divider and no audio names consumed,
			// though the translation arrays stay aligned because they are indexed by sense.
			if(!bAddExample) continue;

			exampleAnalysis="";
			if(exampleIndex < keyTranslation.length)  {
				exampleAnalysis=keyTranslation[exampleIndex];
			}
			phoneticText="";
			if(exampleIndex < splitIdiom.length) {
				phoneticText=splitIdiom[exampleIndex];
			}
			// A bold sense heading is shown only when there are at least two senses.
			if(splitExample.length>1){
				textView = new TextView(activity);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
				textView.setLayoutParams(params);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				textView.setText(Html.fromHtml(wordExample));
				textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
				llExample.addView(textView);
			}
			if(exampleAnalysis.length() > 0){
				for(String subExampleAnalysis:exampleAnalysis.split(lineBreak)){	//每行格式为：例句##例句汉译
					if(subExampleAnalysis.length()>0) {
						if (phoneticIndex < keyPhonetic.length) {
							audioName = keyPhonetic[phoneticIndex];
							// A blank audio slot is turned into the backslash marker, so that line
							// gets no speaker icon.
							if (audioName.trim().length() == 0) {	//如果没有音频，则填写无音频标记
								audioName = soundMark;
							}
							phoneticIndex++;
						} else {
							audioName = soundMark;
						}
						// A line that is just a backslash still used up an audio slot above but
						// adds no views.
						if(!subExampleAnalysis.trim().equals(soundMark)) {	//"\"标记表示此处没有例句
							markPos = subExampleAnalysis.indexOf(audioIndicator);
							if (markPos >= 0) {
								exampleText = subExampleAnalysis.substring(0, markPos);	// 例句
								noteText = subExampleAnalysis.substring(markPos + audioIndicator.length());	// 例句汉译
							} else {
								exampleText = subExampleAnalysis;
								noteText = "";
							}
							// Underlined parts of a sentence are also coloured by wrapping them in
							// a font tag inside the underline.
							exampleText = exampleText.replace("<u>", "<u><font color=\"#F96037\">");
							exampleText = exampleText.replace("</u>", "</font></u>");

							if (exampleText.length() > 0) {
								textView = new TextView(activity);
								// textMargin tracks where the sentence text starts: 8 dp, plus 24
								// dp for the icon and 2 dp of padding when audio is attached, so
								// the translation lines up under the text; with no sentence it is
								// 0.
								textMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
								params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
								textView.setLayoutParams(params);
								textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);	//例句设为中号
								textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
								textView.setText(Html.fromHtml(exampleText));
								textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
								if (!audioName.trim().equals(soundMark)) {
									audioFileName.setLength(0);
									String soundPath=audioFileName.append(MainApp.filesDir).append("/book").append(MainApp.settings.selectedGroupId).append("/audio/").append(audioName).toString();
									File soundFile = new File(soundPath);
									if (soundFile.exists() && soundFile.isFile() && soundFile.length() > 0) {
										textMargin+=getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
										Drawable drawable = activity.getDrawable(R.drawable.ic_icon_indicator);
										if (drawable != null) {
											drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24)); // 设置图标大小
										}
										textView.setCompoundDrawables(drawable, null, null, null);
										textMargin+=getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
										textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
										// Dynamic views carry no pronunciation icon id, so
										// AudioClickListener treats this tag as sentence audio and
										// plays it without letter spelling.
										textView.setTag(soundPath);	//存放例句音频文件路径，点击时播放
										textView.setOnClickListener(audioclickListener);
									}
								}
								llExample.addView(textView);
							} else {
								textMargin = 0;
							}
							//——------------------------------****************         开始添加例句中文翻译         *****************----------------------------------
							if (noteText.length() > 0) {
								textView = new TextView(activity);
								params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								params.setMarginStart(textMargin);
								textView.setLayoutParams(params);
								textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
								textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
								textView.setText(Html.fromHtml(noteText));
								llExample.addView(textView);
							}
							//——------------------------------********************         结束添加例句中文翻译         ********************---------------------------------
						}
					}
				}
			}
			// Same format and rules as the block above, fed from tipTranslation with audio names
			// from extraText1 and a separate counter.
			if(phoneticText.length() > 0){
				for(String subPhoneticText:phoneticText.split(lineBreak)){	//每行格式为：例句##例句汉译
					if(subPhoneticText.length()>0) {
						if (spellingIndex < splitSpelling.length) {
							audioName = splitSpelling[spellingIndex];
							if (audioName.trim().length() == 0) {	//如果没有音频，则填写无音频标记
								audioName = soundMark;
							}
							spellingIndex++;
						} else {
							audioName = soundMark;
						}
						if(!subPhoneticText.trim().equals(soundMark)) {	//"\"标记表示此处没有例句
							markPos = subPhoneticText.indexOf(audioIndicator);
							if (markPos >= 0) {
								exampleText = subPhoneticText.substring(0, markPos);	// 例句
								noteText = subPhoneticText.substring(markPos + audioIndicator.length());	// 例句汉译
							} else {
								exampleText = subPhoneticText;
								noteText = "";
							}
							exampleText = exampleText.replace("<u>", "<u><font color=\"#F96037\">");
							exampleText = exampleText.replace("</u>", "</font></u>");

							if (exampleText.length() > 0) {
								textView = new TextView(activity);
								textMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
								params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
								textView.setLayoutParams(params);
								textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);	//例句设为中号
								textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
								textView.setText(Html.fromHtml(exampleText));
								textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
								if (!audioName.trim().equals(soundMark)) {
									audioFileName.setLength(0);
									String soundPath=audioFileName.append(MainApp.filesDir).append("/book").append(MainApp.settings.selectedGroupId).append("/audio/").append(audioName).toString();
									File soundFile = new File(soundPath);
									if (soundFile.exists() && soundFile.isFile() && soundFile.length() > 0) {
										textMargin+=getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
										Drawable drawable = activity.getDrawable(R.drawable.ic_icon_indicator);
										if (drawable != null) {
											drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24)); // 设置图标大小
										}
										textView.setCompoundDrawables(drawable, null, null, null);
										textMargin+=getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
										textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
										textView.setTag(soundPath);	//存放例句音频文件路径，点击时播放
										textView.setOnClickListener(audioclickListener);
									}
								}
								llExample.addView(textView);
							} else {
								textMargin = 0;
							}
							//——------------------------------****************         开始添加例句中文翻译         *****************----------------------------------
							if (noteText.length() > 0) {
								textView = new TextView(activity);
								params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								params.setMarginStart(textMargin);
								textView.setLayoutParams(params);
								textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
								textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
								textView.setText(Html.fromHtml(noteText));
								llExample.addView(textView);
							}
							//——------------------------------********************         结束添加例句中文翻译         ********************---------------------------------
						}
					}
				}
			}
			// A divider follows every sense but the last index, whether or not the senses after it
			// have content.
			if (exampleIndex < splitExample.length - 1) {
				View divider = new View(activity);
				params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						getResources().getDimensionPixelSize(R.dimen.App_size_dp1) // 横线的高度
				);
				int marginAutoValue=getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
				params.setMargins(marginAutoValue, 0, marginAutoValue, 0); // 设置左右间距
				divider.setLayoutParams(params);
				divider.setBackgroundColor(getResources().getColor(R.color.colorLTGray));
				llExample.addView(divider);
			}
			bAddLLExample = true;
		}
		// The example section is hidden when every sense was empty.
		if(bAddLLExample==false) llExample.setVisibility(View.GONE);

		//填写其他TextView
		if(wordItem.example.length()>0) {	//反义词Antonym
			llLearn_2.setVisibility(View.VISIBLE);
			textView = new TextView(activity);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			textView.setLayoutParams(params);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
			textView.setText(Html.fromHtml(wordItem.example));
			llLearn_2.addView(textView);
		}else {
			llLearn_2.setVisibility(View.GONE);
		}

		// Shown when there is synonym text or a positive sortOrder; with sortOrder the text gets a
		// link that sends request code 73, whose reply is shown as a dialog.
		if((wordItem.exampleTranslation.length()>0 || wordItem.sortOrder>0) ) {	//近义词Synonym，可查看辨析
			llLearn_3.setVisibility(View.VISIBLE);
			textView = new TextView(activity);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			textView.setLayoutParams(params);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
			if(wordItem.sortOrder>0){
				textView.setText(Html.fromHtml(wordItem.exampleTranslation+"<u><font color=\"#303F9F\">(查看辨析)</font></u>"));
				textView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view){
						HashMap<String, String> nameValues = new HashMap<String, String>();
						nameValues.put("similarid",new StringBuilder().append(wordItem.sortOrder).toString());

						new HttpRequestTask("https://api.example/v3/bookdata/wordsimilar", 73, nameValues,activity).executeOnExecutor(taskExecutor);
					}
				});
			}else{
				textView.setText(Html.fromHtml(wordItem.exampleTranslation));
			}
			llLearn_3.addView(textView);
		}else {
			llLearn_3.setVisibility(View.GONE);
		}

		if(wordItem.sentence.length()>0) {	//搭配Collocation
			llLearn_4.setVisibility(View.VISIBLE);
			textView = new TextView(activity);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			textView.setLayoutParams(params);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
			textView.setText(Html.fromHtml(wordItem.sentence));
			llLearn_4.addView(textView);
		}else {
			llLearn_4.setVisibility(View.GONE);
		}

		if(wordItem.tip.length()>0) {	//单词拼读Spelling
			llLearn_5.setVisibility(View.VISIBLE);
			textView = new TextView(activity);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			textView.setLayoutParams(params);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
			textView.setText(Html.fromHtml(wordItem.tip));
			llLearn_5.addView(textView);
		}else {
			llLearn_5.setVisibility(View.GONE);
		}

		if(wordItem.mediaTitle.length()>0) {	//单词变形Forms
			llLearn_6.setVisibility(View.VISIBLE);
			textView = new TextView(activity);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			textView.setLayoutParams(params);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
			textView.setText(Html.fromHtml(wordItem.mediaTitle));
			llLearn_6.addView(textView);
		}else {
			llLearn_6.setVisibility(View.GONE);
		}

		if(wordItem.remark.length()>0) {	//单词注意事项Note
			llLearn_7.setVisibility(View.VISIBLE);
			textView = new TextView(activity);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			textView.setLayoutParams(params);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
			textView.setText(Html.fromHtml(wordItem.remark));
			llLearn_7.addView(textView);
		}else {
			llLearn_7.setVisibility(View.GONE);
		}

		if(wordItem.remark2.length()>0) {	//单词辨析Differ
			llLearn_8.setVisibility(View.VISIBLE);
			textView = new TextView(activity);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			textView.setLayoutParams(params);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
			textView.setText(Html.fromHtml(wordItem.remark2));
			llLearn_8.addView(textView);
		}else {
			llLearn_8.setVisibility(View.GONE);
		}

		// Needs both group text and a positive sortOrder2; each "##" entry becomes a row, and a
		// tap records the row's position and sends request code 74 with the group id.
		if(wordItem.remark3.length()>0 && wordItem.sortOrder2>0) {	//词组Wordgroup，可点击查看
			llLearn_9.setVisibility(View.VISIBLE);
			// keyPhonetic is no longer needed for the examples, so its variable is reused for the
			// group titles.
			keyPhonetic=wordItem.remark3.split("##");
			for (int i=0; i<keyPhonetic.length; i++) {
				wordExample=new StringBuilder().append(keyPhonetic[i]).append("<u><font color=\"#303F9F\">(点击查看)</font></u>").toString();
				textView = new TextView(activity);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
				textView.setLayoutParams(params);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
				textView.setText(Html.fromHtml(wordExample));
				final int finalJ=i;
				textView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view){
						selectedGroupIndex=finalJ;
						HashMap<String, String> nameValues = new HashMap<String, String>();
						nameValues.put("groupid",new StringBuilder().append(wordItem.sortOrder2).toString());

						new HttpRequestTask("https://api.example/v3/bookdata/wordgroup", 74, nameValues,activity).executeOnExecutor(taskExecutor);
					}
				});
				llLearn_9.addView(textView);
			}
		}else{
			llLearn_9.setVisibility(View.GONE);
		}

		if(wordItem.imageName.length()>0) {	//派生词Derived
			llLearn_10.setVisibility(View.VISIBLE);
			textView = new TextView(activity);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			textView.setLayoutParams(params);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
			textView.setText(Html.fromHtml(wordItem.imageName));
			llLearn_10.addView(textView);
		}
		else{
			llLearn_10.setVisibility(View.GONE);
		}
		// The whole letter file is read into memory at once, its buffer sized by available(); any
		// IOException leaves letterData null.
		File letterFile = new File(MainApp.filesDir + "/Letter.data");//手机专用空间中的字母音频数据文件
		if(letterFile.exists()){
			byte_data=null;
			try (FileInputStream inputStream = new FileInputStream(letterFile)) {
				if(inputStream.getChannel().size()!=0l){
					byte_data=new byte[inputStream.available()];
					if(inputStream.read(byte_data)<=0) byte_data=null;
				}
			} catch (IOException e) {
				e.printStackTrace();
				byte_data=null;
			}
		}else byte_data=null;
		letterData=byte_data;

		SharedPreferences yytSharedPreferences = activity.getApplicationContext().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE);
		//获取Editor对象
		SharedPreferences.Editor editor = yytSharedPreferences.edit();
		// The key includes activity.selectedIndex, so each slot keeps the message for the last word
		// studied under that index.
		editor.putString(new StringBuilder("ItemStudied").append(activity.selectedIndex).toString(), new StringBuilder("您学习了单词 ").append(wordItem.word).toString());
		// apply writes in the background; e.g. selectedIndex 2 and word apple store "您学习了单词 apple"
		// under "ItemStudied2".
		editor.apply();

		// On the last word the next button ends the session, e.g. with 12 words position 11 shows
		// "结束".
		if(activity.loadState==3){	//诵读状态：最后一个单词时下一步按钮为[结束]，否则为[下一个]
			if(activity.wordPosition==wordCount-1) nextButton.setText("结束");
			else nextButton.setText("下一个");
			if(MainApp.settings.autoPlay) {
				// Counters restart for this word, and prev becomes the pause control and is shown
				// even on the first word.
				playCount=0;
				wordIndex=0;
				prevButton.setText("暂停");
				prevButton.setVisibility(View.VISIBLE);
				// The handler runs on the main looper, so the task and the player calls it makes
				// stay on the UI thread; an existing handler or task is reused.
				if(handler==null)handler =new Handler(Looper.getMainLooper());
				if(playbackTask==null) playbackTask =new PlaybackTask();
				handler.postDelayed(playbackTask,0);	//启动自动播放任务
			}else{
				prevButton.setText("上一个");
				// Outside auto-play the first available pronunciation plays on entry through the
				// same path as a tap, preferring the first icon.
				if (audioImageView0.isEnabled()) {
					audioclickListener.onClick(audioImageView0);
				} else if (audioImageView1.isEnabled()) {
					audioclickListener.onClick(audioImageView1);
				}
			}
		}else{
			nextButton.setText("继续");
			prevButton.setText("上一个");
			if (audioImageView0.isEnabled()) {
				audioclickListener.onClick(audioImageView0);
			} else if (audioImageView1.isEnabled()) {
				audioclickListener.onClick(audioImageView1);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// paused is set before the video is paused, so media callbacks raised by pausing are
		// ignored; the position is kept for onResume.
		paused=true;
		videoView.pause();
		resumePosition = videoView.getCurrentPosition();
	}

	@Override
	public void onResponseData(int requestCode, String requestid, JSONArray responseArray, String resultData, byte[] byteData) {
		String actionName,wordName,definition;
		StringBuilder showText;

		if(requestCode==72){	//加入或移出单词本
			if(!requestid.equals(requestId)) return;
			if(activity.unitCursor==-100) {
				actionName="移出";
			}else{
				actionName="添加";
			}
			wordName = wordText.getText().toString();
			// Only the exact text "OK" counts as success; anything else gives the retry message
			// with the same verb.
			if (resultData.equals("OK")) {
				showText = new StringBuilder(actionName).append("单词“").append(wordName).append("”成功。");
			} else {
				showText = new StringBuilder("未能正确").append(actionName).append("单词“").append(wordName).append("，请稍后再试。");
			}
			Toast.makeText(activity, showText.toString(), Toast.LENGTH_SHORT).show();
		}else if(requestCode==73){	//近义词辨析
			// The code 73 reply holds the explanation in element 0 and the word in element 1, both
			// empty when absent.
			definition = responseArray.optString(0, "");
			wordName = responseArray.optString(1, "");
			new MessageDialog(activity,wordName,"近义词辨析:"+definition, null,12,null).show();
		}else if(requestCode==74){	//词组：取被点击的那一组，格式为 标题|内容
			// Takes the entry for the tapped row and splits it at the first "|", e.g. "take
			// off|起飞" gives the title "take off" and the content "起飞".
			definition=responseArray.optString(0,"").split("##")[selectedGroupIndex];
			int separator=definition.indexOf("|");
			wordName = definition.substring(0, separator);
			definition = definition.substring(separator + 1);
			new MessageDialog(activity,definition,wordName, null,12,null).show();
		}
	}

	/**
	 * Created in onViewCreated and shared by AudioClickListener, PlaybackTask and the letter
	 * callback; onDestroyView releases it and sets it to null.
	 */
	public MediaPlayer mediaPlayer;
	/**
	 * Run by the player's completion listener when set, then cleared by the callback itself or
	 * dropped when the screen is paused or finishing.
	 */
	public AfterAudioCallback afterAudioCallback;	//字母音频播放完成后的回调

	//用于音频播放完成后的回调接口
	public interface AfterAudioCallback {
		/**
		 * Runs on the main thread from the completion listener or straight from AudioClickListener
		 * when the letter file cannot be written.
		 */
		void onAudioFinished();
	}

	// 自动播放任务，用于处理语音播放接续、暂停或进入下一词
	public PlaybackTask playbackTask;
	/**
	 * Created lazily on the main looper in onViewCreated and nulled in onDestroyView, which also
	 * tells the task to stop.
	 */
	public Handler handler;
	/**
	 * Each 100 ms tick plays or waits: the first tick plays at once, idle time then adds 100 per
	 * tick, and once it reaches intervalSeconds*1000 the word plays again or, after maxPlayCount
	 * plays, the next word opens. E.g. maxPlayCount 2 and 1 s: play, 10 idle ticks, play the other
	 * pronunciation, 10 idle ticks, then next word.
	 */
	public class PlaybackTask implements Runnable {
		/**
		 * Counted in 100 ms steps per tick, not read from a clock, and only while the player is
		 * idle and auto-play is not paused.
		 */
		public int elapsedTime;	//播放停止后经过的毫秒数
		public boolean bPlaying=false;	//是否已开始计算停止后的时间
		public boolean firstRunTick=true;	//是否为第一次运行
		@Override
		public void run() {
			// A run queued before the view was destroyed unregisters itself and stops here.
			if(getView()==null){	//界面已销毁时停止任务
				if(handler!=null){
					if(playbackTask!=null){
						handler.removeCallbacks(playbackTask);
						playbackTask=null;
					}
				}
				return;
			}
			if(handler==null || playbackTask==null) return;

			if (wordIndex==0) {
				boolean doNext=false,doPlay=false;

				int num;
				String strSound;

				if (mediaPlayer != null) {
					num=playCount;
					// The first idle tick after playback starts the count at 0, so the wait begins
					// when the clip ends, not when it started.
					if(!mediaPlayer.isPlaying()) {
							if(bPlaying) {
								elapsedTime += 100;
							}else{
								bPlaying=true;
								elapsedTime=0;
							}
					}else{
						bPlaying=false;
						// num of -1 means the player is still busy, so this tick neither plays nor
						// ends the word.
						num=-1;	//正在播放，不再往下执行播放动作
					}
					if(num>=0) {
						if(firstRunTick){	//第一次运行时直接播放
							doPlay=true;
						}else{
							if (playCount >= MainApp.settings.maxPlayCount) {	//播放次数已够，间隔时间足够后进入下一词
								if (elapsedTime >= MainApp.settings.intervalSeconds * 1000) {
									doNext=true;
								}
							} else if (elapsedTime >= MainApp.settings.intervalSeconds * 1000) {	//间隔时间足够后再次播放
								doPlay = true;
							}
						}
						if(doPlay){
							// Even counts prefer the first pronunciation and odd ones the second,
							// each falling back to the other when its path is empty, e.g. count 0
							// plays audioPath and count 1 secondAudioPath.
							if (num% 2 == 0) {
								strSound = !TextUtils.isEmpty(audioPath) ? audioPath : secondAudioPath;
							} else {
								strSound = !TextUtils.isEmpty(secondAudioPath) ? secondAudioPath : audioPath;
							}
							if(!TextUtils.isEmpty(strSound)) {
								try {
									mediaPlayer.reset();
									mediaPlayer.setDataSource(strSound);
									mediaPlayer.prepare();
									mediaPlayer.start();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							// The count grows even when no path was found or preparing failed, so
							// the task still moves on after maxPlayCount attempts.
							playCount++;
						}
					}
				}else{
					// Without a player the word is finished at once.
					doNext=true;
				}
				if(doNext){	//结束当前词播放
					// Nulling playbackTask also makes any run already posted return at the null
					// check above.
					handler.removeCallbacks(playbackTask);
					playbackTask=null;
					// On the last word the task stops without navigating, leaving the screen on
					// that word.
					if (activity.wordPosition < activity.wordEntries.size() - 1) {// 自动进入下一词
						activity.wordPosition++;
						activity.navController.navigate(R.id.id_wordmain, null, null);
					}
				}else{
					firstRunTick=false;
					handler.postDelayed(this,100);	//每100毫秒检查一次
				}
			}else{
				handler.postDelayed(this,100);	//暂停状态下，每100毫秒检查一次
			}
		}
	}

	/**
	 * 点击事件处理：上一个、下一个按钮
	 */
	public class NavigationClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			NavController navController;

			if (view == prevButton) {
				// In read-aloud state prev's label decides: "暂停" pauses auto-play, "继续" resumes
				// it, "上一个" goes back, and any other label does nothing.
				if(activity.loadState==3){
					if(prevButton.getText()=="暂停"){	//暂停自动播放
						wordIndex=1;
						prevButton.setText("继续");
						return;
					}else if(prevButton.getText()=="继续") {	//继续自动播放
						wordIndex=0;
						prevButton.setText("暂停");
						return;
					}else if(prevButton.getText()!="上一个"){
						return;
					}
					// Going back from the first word is ignored in both states.
					if (activity.wordPosition <= 0) {
						return;
					}
				}else if(activity.wordPosition<=0){
					return;
				}
				activity.playClickSound();
				activity.wordPosition--;
				navController = activity.navController;
				navController.navigate(R.id.id_wordmain, null, null);
			} else if(view == nextButton) {
				// Outside read-aloud state, next opens the reading step for the same word without
				// changing wordPosition.
				if (activity.loadState!=3) {	//非诵读状态下，点击本按钮进入下一步学习界面
					activity.playClickSound();
					navController = activity.navController;
					navController.navigate(R.id.id_wordread, null, null);
				} else if (nextButton.getText() == "结束") {
					navController = activity.navController;
					// The end button returns to the wordbook when unitCursor is -100, otherwise to
					// the word list.
					navController.navigate(activity.unitCursor == -100 ? R.id.id_wordbook : R.id.id_words, null, null);//全部单词学习完了，返回单词列表界面
				} else if(nextButton.getText() == "下一个"){
					// Next is ignored on the last word, so wordPosition never goes past the list.
					if(activity.wordPosition>=activity.wordEntries.size()-1) return;
						activity.playClickSound();
						activity.wordPosition++;
						navController = activity.navController;
						navController.navigate(R.id.id_wordmain, null, null);
				}
			}
		}
	}

	/**
	 * 点击事件处理，播放音频
	 */
	public class AudioClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Taps are ignored without a player or while a spelled-letter clip is pending.
			if(mediaPlayer==null) return;
			if(!audioReady) return;
			// The icon reset here belongs to the previously tapped view, because
			// currentAudioViewId is only updated afterwards.
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
				View source = rootView.findViewById(currentAudioViewId);
				if (source instanceof ImageView) {
					resetPlayIcon((ImageView) source);
				}
			}
			currentAudioViewId=view.getId();
			String audioPath=(String)view.getTag();	//控件的Tag中存放音频文件路径

			// Tags shorter than 3 characters or naming a missing file are ignored, after the
			// previous sound has already been stopped.
			if(audioPath!=null && audioPath.length()>=3){
				if(!AudioConverter.fileExists(audioPath)) return;

				// Views other than the two pronunciation icons are sentence audio, which never
				// gets letter spelling and drops any pending callback.
				if (view.getId() != R.id.ivAudio1 && view.getId() != R.id.ivAudio0) {//说明播放的是例句音源
					afterAudioCallback=null;
					try {
						mediaPlayer.reset();
						mediaPlayer.setDataSource(audioPath);
						mediaPlayer.prepare();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}else if(MainApp.settings.letterAudio && letterData!=null){	//如果设置了读字母，且点击的是第一或第二发音图标
					// ivAudio1 selects rows 0 and 1 of the offset table, the other icon rows 2 and
					// 3; each row has 26 entries for A to Z, and the last letter uses the second
					// row of its pair.
					int attachIndex = view.getId() == R.id.ivAudio1 ? 0 : 1;
					audioReady=false;
					String spelledWord = wordText.getText().toString();
					AfterAudioCallback afterPlayCallback = new AfterAudioCallback(){	//字母音频播放完成后，自动播放单词读音
						@Override
						public void onAudioFinished(){
							afterAudioCallback=null;
							audioReady=true;
							if(mediaPlayer!=null) {
								try {
									mediaPlayer.reset();
									mediaPlayer.setDataSource(audioPath);
									mediaPlayer.prepare();
								} catch (IOException e) {
									e.printStackTrace();
								}
								mediaPlayer.start();
							}
						}
					};
					afterAudioCallback = afterPlayCallback;
					// Non-letters are removed before spelling, e.g. "well-known" becomes
					// "WELLKNOWN"; a word with no letters produces an empty clip.
					spelledWord=spelledWord.replaceAll("[^a-zA-Z]","").toUpperCase();	//只保留字母并转为大写
					// Letter clips are copied into a fixed 320000-byte buffer, and j ends as the
					// total length; a longer combined clip makes arraycopy throw.
					byte[] byte_data=new byte[320000];
					char[] wordChars=spelledWord.toCharArray();
					int i=0,j=0,k,startOffset,endOffset;
					for(char item:wordChars) {
						k=attachIndex*2;
						if(i==wordChars.length-1) k+=1;	//最后一个字母使用另一组音频
						// Each letter's clip spans from its own offset to the next entry's, e.g.
						// "CAT" from ivAudio0 takes C from offsets[54] to offsets[55] and T from
						// row 3.
						startOffset = IconIdTable.offsets[k*26+item-'A'];
						endOffset = IconIdTable.offsets[k*26 + item - 'A' + 1];
						System.arraycopy(letterData,startOffset,byte_data,j,endOffset-startOffset);
						j+=endOffset-startOffset;
						i++;
					}
					//把拼接好的字母音频写入临时文件后播放
					try {
						// Only the first j bytes are written; the file is removed when the process
						// exits, and this branch returns before the start at the end of the
						// method.
						File letterFile = new File(MainApp.filesDir + "/TempLetter");
						letterFile.deleteOnExit();
						FileOutputStream	fout=new FileOutputStream(letterFile);
						fout.write(byte_data,0,j);
						fout.close();
						new Handler().post(new PlaybackStartTask(WordMain.this,letterFile,afterPlayCallback));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						// If the letter file cannot be written, the callback runs at once, so the
						// word still plays and taps are accepted again.
						afterPlayCallback.onAudioFinished();
						return;
					}
				}else{		//未设置读字母时，直接播放单词读音
					// Without letter spelling, any earlier callback is dropped so this clip's
					// completion only resets the icon.
					audioReady=true;
					afterAudioCallback = null;
					if(mediaPlayer==null) return;
					try {
						mediaPlayer.reset();
						mediaPlayer.setDataSource(audioPath);
						mediaPlayer.prepare();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Reached by the sentence and plain-word branches; it is called even when
				// preparing threw.
				mediaPlayer.start();
			}
		}
	}

	public class WordListClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Each word becomes a menu item in list order with id equal to its position plus 1, so
			// no item has id 0.
			if(activity.wordEntries==null)return;
			activity.playClickSound();
			PopupMenu popupMenu = new PopupMenu(activity, view);
			Menu menu = popupMenu.getMenu();
			int wordCount=activity.wordEntries.size();
			for (int i=0;i<wordCount;i++) {
				WordsFragment.WordItem wordItem = activity.wordEntries.get(i);
				menu.add(0, i + 1, i, wordItem.word);	// 添加每个单词到菜单中，菜单项id为索引加1
			}
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					activity.playClickSound();
					// Subtracting 1 turns the item id back into a list position, e.g. the third
					// word's id 3 gives wordPosition 2.
					activity.wordPosition= item.getItemId()-1;
					activity.navController.navigate(R.id.id_wordmain, null, null);
					return true;
				}
			});
			popupMenu.show();
		}
	}
}
