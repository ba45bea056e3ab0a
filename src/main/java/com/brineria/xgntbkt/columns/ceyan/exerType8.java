/*
 * Runs one speech-evaluation exercise page. onViewCreated reads the current entry from
 * activity.listeningItems at activity.exerciseIndex, fills in the question, the answer and any
 * saved score, and wires up the listeners. The question audio and the user's recording both play
 * through one shared MediaPlayer. Recording goes through the shared AudioRecorder for
 * recordSeconds under a RecordTimer, and ScoreListener writes the returned score back into the
 * entry. recordState is the shared gate between playback and recording, and recordCount caps
 * attempts at three. The next button submits the entry's score once, then navigateTo opens the
 * page for the following entry's question type.
 */
package com.brineria.xgntbkt.columns.ceyan;

import app.audio.recording.AudioScoreCallback;
import app.audio.recording.AudioRecorder;
import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;
import app.exercise.record.RecordCompletionListener;
import app.exercise.record.RecordConvertTask;
import app.exercise.record.RecordMenuItemListener;
import app.exercise.record.RecordNavListener;
import app.common.text.AudioConverter;
import com.brineria.xgntbkt.utilitis.MathTools;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavController;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/** 同步测验（语音测评）练习页，题型 8。
 */
public class exerType8 extends TaskExecutors {
	
	// 加入、移出错题本请求的标记，用于匹配返回结果。
	public String requestTag;
	
	/**
	 * Only request code 77 is handled. A response whose tag differs from requestTag, such as one
	 * from an earlier click, is dropped, so only the latest request shows a toast. For example, in
	 * the error-book view a reply of "OK" gives "移出错题本成功。", and any other result text gives the
	 * retry message.
	 */
	@Override
	public void onResponseData(int requestCode, String tagText, JSONArray jsonArray, String result, byte[] bytes) {
		if (requestCode == 77) {	// 加入、移出错题本的返回。
			if (!tagText.equals(requestTag)) return;
			
			String text = "添加";
			// exerciseBookId -200 is the error-book view, where the button removes the exercise
			// instead of adding it.
			if (activity.exerciseBookId == -200) text = "移出";
			if (result.equals("OK")) {
				text = AudioConverter.newBuilder(text).append("错题本成功。").toString();
			} else {
				text = AudioConverter.join("未能正确", text).append("错题本，请稍后再试。").toString();
			}
			Toast.makeText(activity, text, Toast.LENGTH_SHORT)
			.show();
		}
	}
	
	/**
	 * Request code passed to askPermissions and checked again in RecordPermissionCallback, so
	 * permission results for other requests are ignored here.
	 */
	private final static int REQUEST_CODE_RECORD = 9;
	
	public LinearLayout scoreLayout;
	public LinearLayout shieldLayout;
	public Button prevButton;
	public Button nextButton;
	public TextView recordTip;
	public ImageView playRecordIcon;	// 播放录音
	public ImageView recordIcon;
	/**
	 * At 0, playback and recording may start. PlayClickListener sets 3 while it prepares and
	 * starts the player, RecordClickListener sets 1 for a recording, and a value of 2 makes record
	 * clicks return at once.
	 */
	public int recordState;
	public AudioRecorder recorder; 		// 录音器
	public RecordTimer recordTimer; 		// 录音倒计时
	/**
	 * Recording length in seconds. It is computed from the question length in onViewCreated and
	 * used both for the timer and for the tip texts.
	 */
	public int recordSeconds;
	/**
	 * Raised by ScoreListener after each score; once it reaches 3, RecordClickListener ignores
	 * clicks.
	 */
	public int recordCount;			// 录音次数
	public TextView scoreText;
	public TextView commentText;
	public ImageView shield1;
	public ImageView shield2;
	public ImageView shield3;
	public ImageView shield4;
	public ImageView shield5;
	public ImageView ifDoIcon;
	public ProgressBar scoreProgress;	// 用于提示等待圈圈。
	
	public TextView wordEn;
	public ImageView audioIcon;
	/**
	 * The entry object itself from activity.listeningItems, so keys written here (scores,
	 * "Submited") stay in the list and are seen again when the page for this entry is reopened.
	 */
	public HashMap<String, Object> exerData;
	/**
	 * One player shared by the question audio and the recording playback. It is created in
	 * onViewCreated only after the entry check passes, which is why listeners check it for null.
	 */
	public MediaPlayer mediaPlayer;
	
	/**
	 * Stops playback before releasing the player, releases the recorder and cancels the timer.
	 * Each reference is then nulled, so callbacks that check these fields for null do nothing
	 * afterwards.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (recordTimer != null) {
			recordTimer.cancel();
			recordTimer = null;
		}
	}
	
	/**
	 * When false, ScoreListener still stores and shows the score but leaves the record tip and
	 * icons unchanged.
	 */
	public boolean isActive;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG = "ExerType8";
		layoutId = R.layout.fragment_exertype8;
		return inflater.inflate(R.layout.fragment_exertype8, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// 取当前练习数据，取不到则跳转到错题本或练习开始页。
		MainActivity act = activity;
		// A exerciseIndex past the end or a null entry leaves this page before the player is created.
		// This is why onDestroy checks mediaPlayer for null.
		boolean fault = true;
		if (act.exerciseIndex < act.listeningItems.size()) {
			if ((this.exerData = act.listeningItems.get(act.exerciseIndex)) != null) {
				fault = false;
			}
		}
		if (fault) {
			NavController navController = act.navController;
			int tab = act.exerciseBookId;
			navController.navigate(tab == -200 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
			return;
		}
		
		mediaPlayer = new MediaPlayer();
		TextView tvTitle= rootView.findViewById(R.id.tvTitle);
		wordEn 		= rootView.findViewById(R.id.tvWorden);
		TextView wordCn     = rootView.findViewById(R.id.tvWordcn);
		audioIcon 		= rootView.findViewById(R.id.ivAudio0);
		
		prevButton 		= rootView.findViewById(R.id.btPre);
		nextButton 		= rootView.findViewById(R.id.btNxt);
		Button 	btGoback= rootView.findViewById(R.id.btGoback);
		shieldLayout 	= rootView.findViewById(R.id.llShield);
		scoreLayout 	= rootView.findViewById(R.id.llScore);
		
		RelativeLayout 	rlPlayRecord = rootView.findViewById(R.id.rlPlayRecord);
		RelativeLayout 	rlRecord 	= rootView.findViewById(R.id.rlRecord);
		TextView playrecordText 	= rootView.findViewById(R.id.tvPlayrecordText);
		recordTip 	= rootView.findViewById(R.id.tvRecordText);
		playRecordIcon 	= rootView.findViewById(R.id.ivPlayrecord);
		recordIcon 	= rootView.findViewById(R.id.ivRecord);
		scoreText 	= rootView.findViewById(R.id.tvScore);
		commentText 	= rootView.findViewById(R.id.tvComment);
		shield1 		= rootView.findViewById(R.id.ivShield1);
		shield2 		= rootView.findViewById(R.id.ivShield2);
		shield3 		= rootView.findViewById(R.id.ivShield3);
		shield4 		= rootView.findViewById(R.id.ivShield4);
		shield5 		= rootView.findViewById(R.id.ivShield5);
		ifDoIcon 		= rootView.findViewById(R.id.ivIfdo);
		scoreProgress	= rootView.findViewById(R.id.pbGetscore);
		
		// Both listeners are shared. One PlayClickListener serves the question icon and all three
		// recording views, and one NavClickListener tells the prev and next buttons apart by
		// identity.
		PlayClickListener playClickListener = new PlayClickListener();
		NavClickListener navClickListener = new NavClickListener();
		
		// 返回、菜单。
		rootView.findViewById(R.id.ivBack)
		.setOnClickListener(new RecordNavListener(this));
		
		rootView.findViewById(R.id.ivMenu)
		.setOnClickListener(new MenuClickListener());
		
		// 显示题号
		int count = activity.listeningItems.size();
		// exerciseIndex is zero-based, so index 0 of 10 items shows "1/10".
		tvTitle.setText(String.format(Locale.CHINESE, "同步测验（语音测评） %1$d/%2$d", activity.exerciseIndex + 1, count));
		
		// 导航按钮
		prevButton.setText("上一题");
		// INVISIBLE, unlike the GONE used for the go-back button below, keeps the button's space
		// in the layout.
		if (activity.exerciseIndex == 0) {
			prevButton.setVisibility(View.INVISIBLE);
		} else {
			prevButton.setVisibility(View.VISIBLE);
		}
		
		// The label doubles as state: NavClickListener compares it to choose between the next
		// entry and the finish page. For example, index 9 of 10 items shows "结束".
		nextButton.setText(activity.exerciseIndex == count - 1 ? "结束" : "继续");
		
		
		Space sp0 = rootView.findViewById(R.id.spGoback);
		// The go-back button and its spacer appear only when dialogIndex is not 0.
		if (activity.dialogIndex == 0) {
			btGoback.setVisibility(View.GONE);
			sp0.setVisibility(View.GONE);
		} else {
			btGoback.setVisibility(View.VISIBLE);
			sp0.setVisibility(View.VISIBLE);
			// Opens the finish page directly; unlike the next button, this path submits nothing
			// for the current entry.
			btGoback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.navController.navigate(R.id.id_exerfinish, null, null);
				}
			});
		}
		
		final int exerId = (Integer) exerData.get("ID");	// 给匿名类引用。
		
		// 加入、移出错题本
		Button btAddexercise = rootView.findViewById(R.id.btAddexercise);
		// The same button adds in normal views and removes in the error-book view. Its icon is
		// given explicit App_size_dp24 bounds because setCompoundDrawables uses the bounds as set
		// on the drawable.
		Drawable drawable;
		if (activity.exerciseBookId == -200) {
			btAddexercise.setText("移出错题本");
			drawable = getResources().getDrawable(R.drawable.ic_remove_word);
		} else {
			btAddexercise.setText("加入错题本");
			drawable = getResources().getDrawable(R.drawable.ic_add_word);
		}
		drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
		btAddexercise.setCompoundDrawables(null, drawable, null, null);
		
		btAddexercise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Entries without a positive ID send nothing. requestTag is overwritten on each
				// click so onResponseData answers only the latest request. exerciseBookId is sent
				// as unitid, so the error-book view sends -200.
				if (exerId > 0) {
					activity.m_Loading = true;
			
					HashMap<String, String> params = new HashMap<>();
					params.put("exerid", String.valueOf(exerId));
					params.put("unitid", String.valueOf(activity.exerciseBookId));
					HttpRequestTask task = new HttpRequestTask("https://api.example/v3/exerdata/addexercise", 77, params, activity);
					requestTag = task.requestTag;
					task.executeOnExecutor(taskExecutor);
				}
			}
		});
		
		// 按钮点击监听
		prevButton.setOnClickListener(navClickListener);
		nextButton.setOnClickListener(navClickListener);
		
		String text = (String) exerData.get("Question");
		// Without a question text the page stops here: no audio path, score display or record
		// listener is set up, and recordSeconds is not computed.
		if (text == null) return;
		
		wordEn.setText(text);
		wordCn.setText((String) exerData.get("Answer"));;
		
		recordState = 0;
		
		String media = (String) exerData.get("Media");
		String word = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/audio/" + media;
		File file = new File(word);
		// The question audio is usable only if the path is an existing, non-empty regular file.
		// Its path is stored as the view tag, which PlayClickListener reads, and a disabled icon
		// gets no listener.
		if (file.exists() && file.isFile() && file.length() > 0) {
			audioIcon.setTag(word);
			audioIcon.setImageLevel(1);
			audioIcon.setOnClickListener(playClickListener);
			audioIcon.setEnabled(true);
		} else {
			audioIcon.setImageLevel(0);
			audioIcon.setEnabled(false);
		}
		
		// 播放录音
		int id = (int) exerData.get("ID");
		// Same folder as the question audio, named from lesson id and exercise id; for example,
		// lesson 12 and ID 345 give 12_345.wav. All three playback views carry it as their tag, so
		// tapping any of them plays the recording.
		word = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/audio/" + MainApp.settings.selectedLessonId + "_" + id + ".wav";
		rlPlayRecord.setTag(word);
		rlPlayRecord.setOnClickListener(playClickListener);
		playrecordText.setTag(word);
		playrecordText.setOnClickListener(playClickListener);
		playRecordIcon.setOnClickListener(playClickListener);
		playRecordIcon.setTag(word);
		resetPlayIcon(playRecordIcon);
		
		recordCount = 0;
		
		// A stored ExerciseScore5 of 0 or more means the entry was scored before. ifDoIcon shows
		// level 1 from 3 up and level 0 below, and the saved score text and shields are restored.
		// For example, score5 2 sets shields 1 and 2 to ic_shield_full_d and shields 3 to 5 to
		// ic_shield_full_u.
		if (exerData.containsKey("ExerciseScore5") && (int) exerData.get("ExerciseScore5") >= 0) {
			int score5 = (int) exerData.get("ExerciseScore5");
			if (score5 >= 0) {
				if (score5 >= 3) {
					ifDoIcon.setImageLevel(1);
				} else {
					ifDoIcon.setImageLevel(0);
				}
			} else {
				ifDoIcon.setImageLevel(2);
			}
			
			String scoreString = (String) exerData.get("ExerciseScore");
			if (scoreString != null) {
				double score = Double.parseDouble(scoreString);
				String comment = MathTools.getScoreComment(score);
				commentText.setVisibility(View.VISIBLE);
				scoreProgress.setVisibility(View.INVISIBLE);
				String scoreLine = String.format(Locale.CHINESE, "得分：%1$s", scoreString);
				scoreText.setText(scoreLine);
				commentText.setText(comment);
				if (score5 >= 1) {
					shield1.setImageResource(R.drawable.ic_shield_full_d);
				} else {
					shield1.setImageResource(R.drawable.ic_shield_full_u);
				}
				if (score5 >= 2) {
					shield2.setImageResource(R.drawable.ic_shield_full_d);
				} else {
					shield2.setImageResource(R.drawable.ic_shield_full_u);
				}
				if (score5 >= 3) {
					shield3.setImageResource(R.drawable.ic_shield_full_d);
				} else {
					shield3.setImageResource(R.drawable.ic_shield_full_u);
				}
				if (score5 >= 4) {
					shield4.setImageResource(R.drawable.ic_shield_full_d);
				} else {
					shield4.setImageResource(R.drawable.ic_shield_full_u);
				}
				if (score5 >= 5) {
					shield5.setImageResource(R.drawable.ic_shield_full_d);
				} else {
					shield5.setImageResource(R.drawable.ic_shield_full_u);
				}
				shieldLayout.setVisibility(View.VISIBLE);
			}
		} else {
			// An unscored entry hides the score areas and starts the question audio at once. If
			// the audio file was missing, audioIcon has no tag and the call returns without
			// playing.
			ifDoIcon.setImageLevel(2);
			shieldLayout.setVisibility(View.INVISIBLE);
			scoreLayout.setVisibility(View.INVISIBLE);
			playClickListener.onClick(audioIcon);
		}
		
		RecordClickListener recordListener = new RecordClickListener();
		rlRecord.setOnClickListener(recordListener);
		recordTip.setOnClickListener(recordListener);
		
		// 按题目长度估算录音时长。
		recordSeconds = text.length() / 12 + 2;
		
		// recordSeconds uses integer division: a 30-character question gives 30 / 12 = 2, plus 2,
		// so 4 seconds, and any question under 12 characters gets 2 seconds.
		if (recordCount >= 3) {
			recordTip.setText("您的录音机会已用完。");
		} else {
			String tip = String.format(Locale.CHINESE, "点击录音，%1$d秒后自动结束", recordSeconds);
			recordTip.setText(tip);
		}
		
		// Set on the shared player, so it fires when either the question audio or the recording
		// finishes.
		mediaPlayer.setOnCompletionListener(new RecordCompletionListener(this));
	}
	
	/**
	 * Builds a popup with one item per entry in listeningItems, titled by the entry's Title. The
	 * item id is the position plus one and the order is the position, so the third entry gets id
	 * 3. Selections go to RecordMenuItemListener, which can reach this page through owner.
	 */
	public class MenuClickListener implements View.OnClickListener {
		public MenuClickListener() {}
		public final exerType8 owner = exerType8.this;
	
		@Override
		public void onClick(View v) {
			MainActivity act = activity;
			// Returns before the click sound when there is no list.
			if (act.listeningItems == null) return;
			act.playClickSound();
			
			PopupMenu popup = new PopupMenu(activity, v);
			Menu menu = popup.getMenu();
			
			int count = activity.listeningItems.size();
			for (int i = 0; i < count; i++) {
				HashMap<String, Object> map = activity.listeningItems.get(i);
				String title = (String) map.get("Title");
				menu.add(0, i + 1, i, title);
			}
			popup.setOnMenuItemClickListener(new RecordMenuItemListener(this));
			popup.show();
		}
	}
	
	/**
	 * prev steps the index back by one but never below 0, then opens the page for that entry's
	 * type. next first submits the current entry once, then either advances or finishes.
	 */
	public class NavClickListener implements View.OnClickListener {
		public NavClickListener() {}
	
		@Override
		public void onClick(View v) {
			if (v == prevButton) {
				activity.playClickSound();
				MainActivity act = activity;
				if (act.exerciseIndex > 0) {
					act.exerciseIndex -= 1;
				}
				navigateTo(exerType8.this, activity.exerciseIndex);
			} else if (v == nextButton) {
				activity.playClickSound();
				// 未提交过的本题提交一次成绩。
				if (recordCount <= 3 && !exerData.containsKey("Submited")
				) {
					int score5 = -1;
					if (exerData.containsKey("ExerciseScore5")) {
						score5 = (int) exerData.get("ExerciseScore5");
					}
					String score100 = "-1";
					if (exerData.containsKey("ExerciseScore")) {
						String text = (String) exerData.get("ExerciseScore");
						if (text != null) {
							if (!(Double.parseDouble(text) < 0)) {
								score100 = String.format(Locale.CHINESE, "%.0f",
									Double.parseDouble(text) * 10);
							}
						}
					}
					
					MainActivity act = activity;
					if (act.gameItems != null) {
						// The unit in gameItems is flagged with DataUpdate only for a positive
						// book id and a non-negative unit index.
						if (act.exerciseUnitIndex >= 0 && act.exerciseBookId > 0) {
							act.gameItems.get(act.exerciseUnitIndex).put("DataUpdate", 1);
						}
					}

					// The score is sent only for positive book ids, so the error-book view (-200)
					// sends nothing, yet the entry is still marked as submitted below.
					if (activity.exerciseBookId > 0) {
						int exerId = (int) exerData.get("ID");
						HashMap<String, String> params = new HashMap<>();
						params.put("unitid", String.valueOf(activity.exerciseBookId));
						params.put("exerindex", String.valueOf(activity.exerciseIndex));
						params.put("exerid", String.valueOf(exerId));
						params.put("score5", String.valueOf(score5));
						params.put("score100", score100);
						params.put("answer", "");
						new HttpRequestTask("https://api.example/v3/exerdata/submitexer", 29, params, activity)
						.executeOnExecutor(taskExecutor);
					}
					exerData.put("Submited", 1);
				}
				
				// These checks compare the button text, so they must match the texts set in
				// onViewCreated. "继续" is never shown on the last item, so the pre-increment keeps
				// exerciseIndex inside the list.
				if (nextButton.getText().equals("继续")) {
					navigateTo(exerType8.this, ++activity.exerciseIndex);
				} else if (nextButton.getText().equals("结束")) {
					activity.navController.navigate(R.id.id_exerfinish, null, null);
				}
			}
		}
	}
	
	/**
	 * Id of the view that started the current playback, kept as a field so it stays known after
	 * the click handler returns.
	 */
	public int lastClickId;

	/**
	 * Plays the file named by the clicked view's tag. Nothing happens while recordState is not 0,
	 * without a tag, when the file is missing, or once the player has been released. recordState
	 * becomes 3 before preparing and goes back to 0 only if setDataSource or prepare throws
	 * IOException.
	 */
	public class PlayClickListener implements View.OnClickListener {
		public PlayClickListener() {}
		@Override
		public void onClick(View v) {
			if (recordState != 0) return;
			String word = (String) v.getTag();
			if (word == null) return;
			if (!AudioConverter.fileExists(word)) return;
			
			if (mediaPlayer == null) return;
			recordState = 3;
			
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			// reset puts the player into the idle state that setDataSource requires, whatever was
			// loaded before.
			mediaPlayer.reset();
			
			try {
				mediaPlayer.setDataSource(word);
				mediaPlayer.prepare();
			} catch (IOException e) {
				e.printStackTrace();
				recordState = 0;
				return;
			}
			
			if (!mediaPlayer.isPlaying()) {
				lastClickId = v.getId();

				// The clicked source's icon goes to level 0 and the other source's icon is reset,
				// so the two icons are switched together on each start.
				if (lastClickId == R.id.ivAudio0) {
					audioIcon.setImageLevel(0);
					resetPlayIcon(playRecordIcon);
				} else if (lastClickId == R.id.ivPlayrecord || lastClickId == R.id.rlPlayRecord
				|| lastClickId == R.id.tvPlayrecordText) {
					playRecordIcon.setImageLevel(0);
					resetPlayIcon(audioIcon);
				}
				mediaPlayer.start();
			}
		}
	}

	// 录音倒计时，点击及完成都能结束。
	public class RecordTimer extends CountDownTimer {
		/**
		 * Whole seconds of the full countdown, for example 4000 ms gives 4; onTick drops any
		 * reading above it.
		 */
		public final int secondsLeft;
		
		/**
		 * @param millisInFuture The number of millis in the future from the call
		 *                       to {@link #start()} until the countdown is done and {@link #onFinish()}
		 *                       is called.
		 * @param countDownInterval The interval along the way to receive
		 *                          {@link #onTick(long)} callbacks.
		 */
		public RecordTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			secondsLeft = (int) (millisInFuture / 1000);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			// The tip updates only while the activity is alive, a recorder exists and recordState
			// is 1; after a stop click clears recorder, late ticks do nothing.
			if (activity.isFinishing()) return;
			if (recorder == null) return;
			if (recordState != 1) return;

			int seconds = (int) (millisUntilFinished / 1000);
			if (seconds < 0 || seconds > secondsLeft) return;
			String text = String.format(Locale.CHINESE, "点击停止或%d秒后结束", seconds);
			recordTip.setText(text);
		}

		/** 倒计时结束时停止录音。 */
		@Override
		public void onFinish() {
			if (activity.isFinishing()) return;
			// An IllegalStateException from stop is logged and the reference is still cleared, so
			// a later stop click skips it. recordState is left unchanged here.
			if (recorder != null) {
				try {
					recorder.stop();
				} catch (IllegalStateException ex) {
					ex.printStackTrace();
				}
				recorder = null;
			}
		}
	}
	
	/**
	 * Each click toggles recording. With recordState 1 it cancels the timer and stops the
	 * recorder. Otherwise it stops any running playback, sets state 1 and asks for RECORD_AUDIO,
	 * and recording starts in RecordPermissionCallback. Clicks do nothing after three scored
	 * attempts or while the state is 2.
	 */
	public class RecordClickListener implements View.OnClickListener {
		public RecordClickListener() {}
		public final exerType8 owner = exerType8.this;
		@Override
		public void onClick(View v) {
			if (recordCount >= 3) return;
			if (recordState == 2) return;
			
			if (recordState == 3 && mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			
			if (recordState == 1) {
				if (recordTimer != null) {
					recordTimer.cancel();
					recordTimer = null;
				}
				if (recorder != null) {
					try {
						recorder.stop();
					} catch (IllegalStateException ex) {
						ex.printStackTrace();
					}
					recorder = null;
				}
			} else {
				// The state is set before the permission answer arrives. A second click while the
				// request is pending therefore takes the stop branch, where the null timer and
				// recorder make it a no-op.
				recordState = 1;
				activity.askPermissions(REQUEST_CODE_RECORD, new RecordPermissionCallback(), Manifest.permission.RECORD_AUDIO);
			}
		}
		
		/**
		 * On grant, records into the lesson_id name in the book audio folder, starts a RecordTimer
		 * of recordSeconds with one-second ticks, and clears the recorder's listener. On denial it
		 * puts recordState back to 0 so a later click can ask again.
		 */
		public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
			public RecordPermissionCallback() {}
			@Override
			public void onPermissionResult(int requestCode, int[] grantResults) {
				if (requestCode == REQUEST_CODE_RECORD) {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						playRecordIcon.setImageLevel(0);
						recordIcon.setImageResource(R.drawable.ic_record_u);
						Object obj = exerData.get("ID");
						// A missing ID becomes 0, giving a name such as 12_0.
						int exerId = obj != null ? (int) obj : 0;
						String word = MainApp.settings.selectedLessonId + "_" + exerId;
						String path = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/audio/" + word;
						// The shared INSTANCE is taken only when the field is null, for example
						// after a previous stop cleared it.
						if (recorder == null) {
							recorder = AudioRecorder.InstanceHolder.INSTANCE;
						}
						recorder.recordTo(path, new RecordConvertTask(RecordClickListener.this, path, word));
						
						// recordSeconds 4 gives a 4000 ms countdown ticking each second; onFinish
						// then stops the recorder unless a click stopped it first.
						recordTimer = new RecordTimer(recordSeconds * 1000, 1000);
						recordTimer.start();
						recorder.setListener(null);
						
					} else {
						recordState = 0;
						Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT)
						.show();
					}
				}
			}
		}
	}
	
	/**
	 * Result 0 stores score and score5 in the shared entry, so the next button submits them and
	 * reopening the page restores them; shields and ifDoIcon are set as in onViewCreated. Any
	 * other result hides the shields. In both cases the score text and comment are shown,
	 * hasScored is set and one attempt is used up.
	 */
	public class ScoreListener implements AudioScoreCallback.ScoreResultListener {
		public ScoreListener() {}
		@Override
		public void onResult(int result, String score, int score5, String comment) {
			
			if (result == 0) {
				exerData.put("ExerciseScore", score);
				exerData.put("ExerciseScore5", score5);
				if (score5 >= 1) {
					shield1.setImageResource(R.drawable.ic_shield_full_d);
				} else {
					shield1.setImageResource(R.drawable.ic_shield_full_u);
				}
				if (score5 >= 2) {
					shield2.setImageResource(R.drawable.ic_shield_full_d);
				} else {
					shield2.setImageResource(R.drawable.ic_shield_full_u);
				}
				if (score5 >= 3) {
					shield3.setImageResource(R.drawable.ic_shield_full_d);
				} else {
					shield3.setImageResource(R.drawable.ic_shield_full_u);
				}
				if (score5 >= 4) {
					shield4.setImageResource(R.drawable.ic_shield_full_d);
				} else {
					shield4.setImageResource(R.drawable.ic_shield_full_u);
				}
				if (score5 >= 5) {
					shield5.setImageResource(R.drawable.ic_shield_full_d);
				} else {
					shield5.setImageResource(R.drawable.ic_shield_full_u);
				}
				shieldLayout.setVisibility(View.VISIBLE);
				if (score5 >= 3) {
					ifDoIcon.setImageLevel(1);
				} else {
					ifDoIcon.setImageLevel(0);
				}
			} else {
				shieldLayout.setVisibility(View.INVISIBLE);
			}
			
			hasScored = true;
			++recordCount;
			commentText.setVisibility(View.VISIBLE);
			scoreProgress.setVisibility(View.INVISIBLE);
			String text = String.format(Locale.CHINESE, "得分：%1$s", score);
			scoreText.setText(text);
			commentText.setText(comment);
			
			// The tip and icons are reset only while the page is active and has a question. After
			// the third scored attempt the used-up message replaces the tip, and
			// RecordClickListener then refuses further clicks.
			if (isActive && exerData.get("Question") != null) {
				// 重置录音图标。
				if (recordCount >= 3) {
					recordTip.setText("您的录音机会已用完。");
				} else {
					text = String.format(Locale.CHINESE, "点击录音，%1$d秒后自动结束", recordSeconds);
					recordTip.setText(text);
				}
				
				recordIcon.setImageResource(R.drawable.ic_record);
				resetPlayIcon(playRecordIcon);
			}
		}
	}
	
	/**
	 * Opens the page for the question type of the entry at navIndex; types 11 and 13 share one
	 * page. A null QType, or a type without a case such as 10 or 12, leaves navigation unchanged.
	 * navIndex must be a valid index into listeningItems.
	 */
	public static void navigateTo(exerType8 fragment, int navIndex) {
		Object obj = fragment.activity.listeningItems.get(navIndex).get("QType");
		if (obj == null) return;
		int type = (int) obj;
		switch (type) {
			case 1:
				fragment.activity.navController.navigate(R.id.id_exertype1, null, null);
				break;
			case 2:
				fragment.activity.navController.navigate(R.id.id_exertype2, null, null);
				break;
			case 3: fragment.activity.navController.navigate(R.id.id_exertype3, null, null);
				break;
			case 4: fragment.activity.navController.navigate(R.id.id_exertype4, null, null);
				break;
			case 5: fragment.activity.navController.navigate(R.id.id_exertype5, null, null);
				break;
			case 6: fragment.activity.navController.navigate(R.id.id_exertype6, null, null);
				break;
			case 7: fragment.activity.navController.navigate(R.id.id_exertype7, null, null);
				break;
			case 8: fragment.activity.navController.navigate(R.id.id_exertype8, null, null);
				break;
			case 9: fragment.activity.navController.navigate(R.id.id_exertype9, null, null);
				break;
			case 11: case 13:
				fragment.activity.navController.navigate(R.id.id_exertype11, null, null);
				break;
			case 14: fragment.activity.navController.navigate(R.id.id_exertype14, null, null);
				break;
			case 15: fragment.activity.navController.navigate(R.id.id_exertype15, null, null);
				break;
			case 16: fragment.activity.navController.navigate(R.id.id_exertype16, null, null);
				break;
			default: break;
		}
	}
	
	/**
	 * Set only by ScoreListener once a score arrives, and never reset by this page.
	 */
	public boolean hasScored;
}
