/*
 * Shows one word from the activity's word list as a spelling exercise. The screen shows the word's
 * meaning, phonetic and audio, and the learner fills a row of underscore slots by tapping shuffled
 * letter buttons. showResult then colours each slot and scores the attempt. The fragment fields
 * hold the current word, the answer text, the hint counter and the answered flag; the touch
 * listeners update them and showResult reads them. The navigation buttons score the attempt, save
 * progress through the activity, move activity.wordPosition and navigate on. A word-book request
 * sent from the add/remove button is handled in onResponseData, which only reacts to the reply
 * whose id it stored.
 */
package com.brineria.xgntbkt.columns.danci;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavController;

import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;
import app.common.text.AudioConverter;
import com.brineria.xgntbkt.utilitis.MathTools;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Extends TaskExecutors, from which it gets the activity, TAG and layoutId fields and the
 * onResponseData callback it overrides.
 */
public class WordWrite extends TaskExecutors {
	/**
	 * Holds the answer in the same two-characters-per-slot form as blankPattern, so slot i sits at
	 * offset 2*i; showResult and the touch listeners rely on that layout.
	 */
	public TextView answerText;
	public String blankPattern;                    // 与单词等长的下划线占位串
	public Button prevButton;                      // 上一个按钮
	public Button nextButton;                      // 下一个按钮
	public LinearLayout shieldLayout;              // 信誉度盾牌容器
	public LinearLayout scoreLayout;               // 分数显示容器
	public LinearLayout scoreHistoryLayout;        // 历史最高分容器
	public ImageView shield1View;                  // 盾牌1
	public ImageView shield2View;                  // 盾牌2
	public ImageView shield3View;                  // 盾牌3
	public ImageView shield4View;                  // 盾牌4
	public ImageView shield5View;                  // 盾牌5
	public TextView scoreText;
	public TextView commentText;
	public TextView historyScoreText;
	public WordsFragment.WordItem currentWord;     // 当前正在学习的单词
	public MediaPlayer mediaPlayer;                // 播放音频
	/**
	 * Set by AudioClickListener to the tapped icon's view id so that the completion listener
	 * resets that same icon.
	 */
	public int audioIconId;                        // 当前正在播放音频的图标ID
	public TextView peekView;                      // 偷看单词的文本框
	/**
	 * A single 3-second countdown that hides the peeked word again.
	 */
	public PeekTimer peekTimer;
	/**
	 * Drives the score: with zero hints the score is 0, and with at least as many hints as letters
	 * the score is scaled down.
	 */
	public int hintCount;                          // 用户点字母、删除和偷看的次数
	/**
	 * When true, showResult has nothing new to score; every letter tap, clear or delete sets it
	 * back to false.
	 */
	public boolean answered;                       // 已经提交了拼写答案
	/**
	 * Compared with the reply's id in onResponseData, so only the latest request's reply produces
	 * a toast.
	 */
	public String pendingRequestId;                // 点击了加入单词本按钮，发起请求的ID
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// TAG and layoutId are inherited fields, set before the same layout is inflated here.
		TAG = "WordWrite";
		layoutId = R.layout.fragment_wordwrite;
		return inflater.inflate(R.layout.fragment_wordwrite, container, false);
	}
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A position left over from a longer list would make the get below fail, so it falls back
		// to the first word.
		if (activity.wordPosition >= activity.wordEntries.size()) {
			// 索引越界时回到第一个单词
			activity.wordPosition = 0;
		}
		// A new player is created for each view; onDestroyView stops, releases and clears it.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				ImageView audioIcon = getView().findViewById(audioIconId);
				audioIcon.setImageLevel(0);
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Playback can finish after the view is gone, so a missing view or icon is
				// skipped.
				if (getView() == null) return;
				ImageView audioIcon = getView().findViewById(audioIconId);
				if (audioIcon == null) return;
				resetPlayIcon(audioIcon);
			}
		});
		TextView titleText = getView().findViewById(R.id.tvTitle);
		answerText = getView().findViewById(R.id.tvWorden);
		TextView wordcnText = getView().findViewById(R.id.tvWordcn);
		TextView phoneticText = getView().findViewById(R.id.tvPhonetic);
		ImageView ivAudio0View = getView().findViewById(R.id.ivAudio0);
		ImageView ivAudio1View = getView().findViewById(R.id.ivAudio1);
		prevButton = getView().findViewById(R.id.btPre);
		nextButton = getView().findViewById(R.id.btNxt);
		shieldLayout = getView().findViewById(R.id.llShield);
		scoreLayout = getView().findViewById(R.id.llScore);
		scoreText = getView().findViewById(R.id.tvScore);
		commentText = getView().findViewById(R.id.tvComment);
		shield1View = getView().findViewById(R.id.ivShield1);
		shield2View = getView().findViewById(R.id.ivShield2);
		shield3View = getView().findViewById(R.id.ivShield3);
		shield4View = getView().findViewById(R.id.ivShield4);
		shield5View = getView().findViewById(R.id.ivShield5);
		scoreHistoryLayout = getView().findViewById(R.id.llHisScore);
		historyScoreText = getView().findViewById(R.id.tvHisScore);
		LinearLayout llLetters = getView().findViewById(R.id.llLetters);
		ImageView scoreImageView = getView().findViewById(R.id.ivIfdo);
		hintCount = 0;
		// Starting as answered means a word that is never touched gets no scoring pass. The first
		// letter, clear or delete sets it to false.
		answered = true;  // 初始化时，假定已经评过分
		currentWord = activity.wordEntries.get(activity.wordPosition);
		// 绑定音频按钮的统一点击事件处理器
		AudioClickListener audioClickListener = new AudioClickListener();
		// 启动页面跳转的按钮的统一点击事件处理器
		NavClickListener navClickListener = new NavClickListener();
		View backView = getView().findViewById(R.id.ivBack);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.playClickSound();
				activity.navController.navigate(R.id.id_wordread, null, null);
			}
		});
		View menuView = getView().findViewById(R.id.ivMenu);
		menuView.setOnClickListener(new MenuClickListener());
		String titleFormat;
		int wordCount = activity.wordEntries.size();
		// unitCursor -100 selects the word-book variant throughout: a different title, remove
		// instead of add, no history score, and the end goes to the word-book screen.
		if (activity.unitCursor == -100) {
			titleFormat = "单词本-拼写（%d/%d）";
		} else {
			titleFormat = "拼写 %d/%d";
		}
		// The position is shown 1-based, e.g. wordPosition 2 of 10 reads 3/10.
		titleText.setText(String.format(Locale.CHINESE, titleFormat, activity.wordPosition + 1, wordCount));
		if (activity.wordPosition == 0) {
			prevButton.setVisibility(View.INVISIBLE);
		} else {
			prevButton.setVisibility(View.VISIBLE);
		}
		// NavClickListener switches on the next button's text, so these three strings must match
		// its cases exactly. When questions is null no text is set here, and any text other than
		// the three makes the button do nothing.
		ArrayList<HashMap<String, Object>> questions = currentWord.questions;
		if (questions != null) {
			// "继续" leads on to the word's exercises. It is chosen only outside word-book mode,
			// when loadState is not 2 and the word has questions.
			if (activity.loadState != 2 && activity.unitCursor != -100 && questions.size() > 0) {
				nextButton.setText("继续");
			} else {
				// 本单元的最后一个单词
				if (activity.wordPosition == wordCount - 1) {
					nextButton.setText("结束");
				} else {
					nextButton.setText("下一个");
				}
			}
		}
		prevButton.setOnClickListener(navClickListener);
		nextButton.setOnClickListener(navClickListener);
		// 生成下划线占位和打乱顺序的字母按钮
		blankPattern = "";
		// Each character adds one "_ " slot, and is added to the button list only once, so a
		// repeated letter gets one button. For "apple" this gives the slots "_ _ _ _ _ " and the
		// buttons a, p, l, e.
		int answerLength = currentWord.word.length();
		if (answerLength > 0) {
			StringBuilder sb = new StringBuilder();
			List<String> buttons = new ArrayList<>();
			for (int i = 0; i < answerLength; i++) {
				sb.append("_ ");
				String oneLetter = currentWord.word.substring(i, i + 1);
				if (!buttons.contains(oneLetter)) {
					buttons.add(oneLetter);
				}
			}
			blankPattern = sb.toString();
			// Extra decoy letters come from the settings. Below the limit, random distinct
			// lowercase letters are drawn until the list holds unique letters plus extras, e.g. 4
			// + 3 = 7 buttons for "apple" with 3 extras. At or above the limit, every remaining
			// letter a–z is added instead.
			int extraCount = MainApp.settings.addLetter;
			int buttonCount = buttons.size() + extraCount;
			if (buttonCount < 26 - extraCount) {
				while (buttons.size() < buttonCount) {
					// Math.random()*26 + 97, cast to char, gives a letter from 'a' to 'z'.
					String randomLetter = String.valueOf((char)(Math.random() * 26 + 97));
					if (!buttons.contains(randomLetter)) {
						buttons.add(randomLetter);
					}
				}
			} else {
				for (int letterCode = 0; letterCode < 26; letterCode++) {
					String oneLetter = String.valueOf((char)(letterCode + 97));
					if (!buttons.contains(oneLetter)) {
						buttons.add(oneLetter);
					}
				}
			}
			// The shuffle keeps the button order from giving the spelling away.
			Collections.shuffle(buttons);
			int buttonSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
			int buttonSpace = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
			int odd = getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2;
			int rowWidth = buttonSize + buttonSpace * 2;
			// maxCount is how many cells of 44dp plus a 1dp margin on each side fit in the screen
			// width minus 24dp. The rows are then evened out: 7 buttons with room for 6 per row
			// give rowCount 2 and btnCount 4, so rows of 4 and 3 instead of 6 and 1.
			int maxCount = (MainApp.screenWidth - odd) / rowWidth;
			int rowCount = (int)Math.ceil(buttons.size() / (double)maxCount);
			int btnCount = (int)Math.ceil(buttons.size() / (double)rowCount);
			LinearLayout ll = null;
			LetterTouchListener touchListener = new LetterTouchListener();
			for (int i = 0; i < buttons.size(); i++) {
				// A new row starts every btnCount buttons; at i = 0 it always does, so ll is set
				// before the first addView.
				if (i % btnCount == 0) {
					ll = new LinearLayout(activity);
					LinearLayout.LayoutParams params = AudioConverter.createLayoutParams(ll,
						0, Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					ll.setLayoutParams(params);
					llLetters.addView(ll);
				}
				TextView tv = new TextView(activity);
				tv.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
				params.gravity = Gravity.CENTER;
				params.setMargins(
					getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
				tv.setLayoutParams(params);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				String oneLetter = buttons.get(i);
				tv.setText(oneLetter);
				tv.setTextColor(getResources().getColor(R.color.colorLightBlack));
				tv.setBackgroundResource(R.drawable.gradual_blue);
				// One shared listener serves every letter button and reads the letter back from
				// the button's text.
				tv.setOnTouchListener(touchListener);
				ll.addView(tv);
			}
		}
		answerText.setText(blankPattern);
		// Meanings separate their lines with "|", which is turned into HTML line breaks.
		wordcnText.setText(Html.fromHtml(currentWord.meaning.replace("|", "<br>")));
		phoneticText.setText(currentWord.phonetic);
		Button btAddword = getView().findViewById(R.id.btAddword);
		Drawable addWordDrawable;
		if (activity.unitCursor == -100) {
			btAddword.setText("移出单词本");
			addWordDrawable = getResources().getDrawable(R.drawable.ic_remove_word);
		} else {
			btAddword.setText("加入单词本");
			addWordDrawable = getResources().getDrawable(R.drawable.ic_add_word);
		}
		addWordDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
			getResources().getDimensionPixelSize(R.dimen.App_size_dp24));  // 图标大小调整
		btAddword.setCompoundDrawables(null, addWordDrawable, null, null);
		btAddword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only words with a positive id are sent. The request id is kept so onResponseData
				// can match the reply.
				if (currentWord.wordId > 0) {
					activity.isFirstLaunch = true;
					HashMap<String, String> params = new HashMap<>();
					params.put("wordid", String.valueOf(currentWord.wordId));
					params.put("unitid", String.valueOf(activity.unitCursor));
					// Request tag 72 is the value onResponseData checks before handling the reply.
					HttpRequestTask task = new HttpRequestTask("https://app.example/v3/wordbook/addword", 72, params, activity);
					pendingRequestId = task.requestTag;
					task.executeOnExecutor(TaskExecutors.taskExecutor, new String[0]);
				}
			}
		});
		int historyIfVisible;
		if (activity.unitCursor == -100) {
			// 单词本模式，隐藏分数栏
			historyIfVisible = View.INVISIBLE;
			scoreImageView.setVisibility(View.INVISIBLE);
		} else {
			historyIfVisible = View.VISIBLE;
			scoreImageView.setVisibility(View.VISIBLE);
			// score2 below 0 means the word was never attempted; a score2 of 3 or more shows the
			// passed icon level.
			if (currentWord.score2 < 0) {
				// 未做过
				scoreImageView.setImageLevel(2);
				historyIfVisible = View.INVISIBLE;  // 未做，隐藏分数栏
			} else {
				if (currentWord.score2 >= 3) {
					// 通过
					scoreImageView.setImageLevel(1);
				} else {
					// 未通过
					scoreImageView.setImageLevel(0);
				}
				String hisScoreStr = String.format(Locale.CHINESE, "本人最高得分：%s", currentWord.scoreText2);
				historyScoreText.setText(hisScoreStr);
			}
		}
		scoreHistoryLayout.setVisibility(historyIfVisible);
		boolean audio1Exist;
		boolean audio2Exist;
		// The audio sits under the files directory, in a per-book folder chosen by
		// selectedGroupId. The path is kept as the icon's tag for AudioClickListener to read.
		String audioPath = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/audio/" + currentWord.audioName;
		File audioFile = new File(audioPath);
		// 音频文件存在且非空时才启用播放按钮
		if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
			audio1Exist = true;
			ivAudio0View.setTag(audioPath);
			ivAudio0View.setImageLevel(1);
			ivAudio0View.setOnClickListener(audioClickListener);
		} else {
			audio1Exist = false;
			ivAudio0View.setImageLevel(0);
		}
		// An icon with no non-empty file is disabled and gets no click listener.
		ivAudio0View.setEnabled(audio1Exist);
		audioPath = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/audio/" + currentWord.audioName2;
		audioFile = new File(audioPath);
		if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
			audio2Exist = true;
			ivAudio1View.setTag(audioPath);
			ivAudio1View.setImageLevel(1);
			ivAudio1View.setOnClickListener(audioClickListener);
		} else {
			audio2Exist = false;
			ivAudio1View.setImageLevel(0);
		}
		ivAudio1View.setEnabled(audio2Exist);
		// 信誉度图标和得分默认隐藏
		shieldLayout.setVisibility(View.INVISIBLE);
		scoreLayout.setVisibility(View.INVISIBLE);
		// Clear, delete and OK share one listener that switches on the button text, so the labels
		// set here must match its cases.
		ActionTouchListener actionTouchListener = new ActionTouchListener();
		Button btClear = getView().findViewById(R.id.btClear);
		Button btDel = getView().findViewById(R.id.btDel);
		Button btOK = getView().findViewById(R.id.btOK);
		btClear.setText("清空");
		btOK.setText("确定");
		btDel.setText("删除");
		btClear.setOnTouchListener(actionTouchListener);
		btDel.setOnTouchListener(actionTouchListener);
		btOK.setOnTouchListener(actionTouchListener);
		peekView = getView().findViewById(R.id.tvSpy);
		peekView.setOnClickListener(new PeekClickListener());
		// The interval equals the total time, so the only thing that acts is onFinish.
		peekTimer = new PeekTimer(3000, 3000);
	}
	@Override
	public void onDestroyView() {
		// Releasing the player and setting it to null makes AudioClickListener ignore later taps.
		// Cancelling the timer keeps onFinish from reaching the old view.
		super.onDestroyView();
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (peekTimer != null) {
			peekTimer.cancel();
		}
	}
	public class AudioClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Taps while audio is playing are ignored. prepare is synchronous, so start follows at
			// once; an IOException returns before start, with the player already reset.
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) return;
				String audioPath = (String)v.getTag();
				if (audioPath == null) return;
				if (!AudioConverter.fileExists(audioPath)) return;
				mediaPlayer.reset();
				try {
					mediaPlayer.setDataSource(audioPath);
					mediaPlayer.prepare();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				mediaPlayer.start();
				// The id is remembered so the completion listener resets this icon.
				audioIconId = v.getId();
			}
		}
	}
	public class MenuClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (activity.wordEntries == null) return;
			activity.playClickSound();
			PopupMenu popup = new PopupMenu(activity, v);
			Menu menu = popup.getMenu();
			int wordCount = activity.wordEntries.size();
			// Each menu item id is its index + 1; onMenuItemClick subtracts 1 again to get the
			// word position.
			for (int i = 0; i < wordCount; i++) {
				WordsFragment.WordItem tmpWord = activity.wordEntries.get(i);
				menu.add(0, i + 1, i, tmpWord.word);
			}
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					activity.playClickSound();
					activity.wordPosition = menuItem.getItemId() - 1;
					int fragmentId;
					// With loadState 2 this spelling screen reopens at the chosen word; otherwise
					// the word main screen opens.
					if (activity.loadState == 2) {
						fragmentId = R.id.id_wordwrite;
					} else {
						fragmentId = R.id.id_wordmain;
					}
					activity.navController.navigate(fragmentId, null, null);
					return true;
				}
			});
			popup.show();
		}
	}
	public class NavClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			NavController navController;
			int fragmentId;
			if (v == prevButton) {
				activity.playClickSound();
				// The guard keeps the position from going below 0.
				if (activity.wordPosition > 0) {
					activity.wordPosition -= 1;
				}
				if (activity.loadState != 2) {
					fragmentId = R.id.id_wordmain;
				} else {
					fragmentId = R.id.id_wordwrite;
				}
				navController = activity.navController;
			} else if (v == nextButton) {
				activity.playClickSound();
				// An untouched word is recorded as 0 before scoring, so showResult's history
				// branch has "0" to compare against.
				if (currentWord.score2 < 0) {
					currentWord.scoreText2 = "0";
					currentWord.score2 = 0;
				}
				String nextButtonText = nextButton.getText().toString();
				// Each branch calls showResult first, so an unscored attempt is scored before
				// leaving; if answered is already true, that call does nothing.
				switch (nextButtonText) {
					case "继续":
						showResult(WordWrite.this);
						// The first question's QType picks the exercise screen, 1 or 2. Any other
						// type, or an empty question list, stays on this screen.
						if (currentWord.questions.size() > 0) {
							currentWord.unusedValue = 0;
							int QType = (int) currentWord.questions.get(0).get("QType");
							if (QType == 1) {
								fragmentId = R.id.id_wordexercise1;
							} else if (QType == 2) {
								fragmentId = R.id.id_wordexercise2;
							} else {
								return;
							}
						} else {
							return;
						}
						navController = activity.navController;
						break;
					case "结束":
						showResult(WordWrite.this);
						// Progress is saved before leaving; in the "下一个" branch the position is
						// advanced only after the save.
						activity.saveWordProgress();
						if (activity.unitCursor == -100) {
							fragmentId = R.id.id_wordbook;
						} else {
							fragmentId = R.id.id_wordfinish;
						}
						navController = activity.navController;
						break;
					case "下一个":
						showResult(WordWrite.this);
						activity.saveWordProgress();
						activity.wordPosition += 1;
						if (activity.loadState == 2) {
							fragmentId = R.id.id_wordwrite;
						} else {
							fragmentId = R.id.id_wordmain;
						}
						navController = activity.navController;
						break;
					default:
						return;
				}
			} else {
				return;
			}
			navController.navigate(fragmentId, null, null);
		}
	}
	public class LetterTouchListener implements View.OnTouchListener {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Down shows the pressed background. Up or cancel restores it and enters the letter,
			// so a cancelled touch still enters a letter.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.gradual_blue_d);
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				answered = false;
				v.setBackgroundResource(R.drawable.gradual_blue);
				String answerStr = answerText.getText().toString();
				// The letter replaces the underscore of the first empty slot and keeps its space,
				// so "c _ _ " plus a tap on "a" gives "c a _ ". With no empty slot the wrong sound
				// plays and nothing changes. Each entered letter counts as a hint.
				int index = answerStr.indexOf("_ ");
				if (index > -1) {
					activity.playClickSound();
					String letter = ((TextView)v).getText().toString();
					hintCount++;
					answerStr = answerStr.substring(0, index) + letter + answerStr.substring(index + 1);
					answerText.setText(answerStr);
				} else {
					activity.playWrongSound();
				}
			}
			return true;
		}
	}
	public class ActionTouchListener implements View.OnTouchListener {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.gradual_yellow_d);
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setBackgroundResource(R.drawable.gradual_yellow);
				String action = ((Button)v).getText().toString();
				String answerStr;
				switch (action) {
					case "清空":
						activity.playClickSound();
						// Clear resets hintCount as well as the text, so a fresh attempt starts
						// without hints.
						answered = false;
						hintCount = 0;
						answerText.setText(blankPattern);
						break;
					case "删除":
						activity.playClickSound();
						answered = false;
						hintCount++;
						answerStr = answerText.getText().toString();
						// Delete empties the slot before the first blank: "a b _ _ " (index 4)
						// becomes "a _ _ _ ". With every slot filled (index -1), the last letter
						// and its space are replaced, emptying the last slot. With the first slot
						// blank (index 0), the text is unchanged, but the hint is still counted.
						int index = answerStr.indexOf("_ ");
						if (index >= 2) {
							answerStr = answerStr.substring(0, index - 2) + "_ " + answerStr.substring(index);
						} else {
							answerStr = answerStr.substring(0, answerStr.length() - 2) + "_ ";
						}
						answerText.setText(answerStr);
						break;
					case "确定":
						activity.playClickSound();
						// OK scores at once; showResult returns early if the attempt was already
						// scored.
						showResult(WordWrite.this);
						break;
					default:
						break;
				}
			}
			return true;
		}
	}
	public class PeekClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The click acts only while the prompt is showing, so each reveal counts once.
			// Cancelling before starting gives a full 3 seconds each time.
			if (peekView.getText().equals("点此偷看")) {
				hintCount++;
				peekView.setText(currentWord.word);
				peekTimer.cancel();
				peekTimer.start();
			}
		}
	}
	public class PeekTimer extends CountDownTimer {
		public PeekTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onTick(long millisUntilFinished) {
		}
		@Override
		public void onFinish() {
			// The timer can finish after the fragment is detached or the view is gone, so nothing
			// is set then.
			if (getActivity() != null && peekView != null) {
				peekView.setText("点此偷看");
			}
		}
	}
	@Override
	public void onResponseData(int requestTag, String reqId, JSONArray additional, String content, byte[] tags) {
		if (requestTag == 72) {  // 加入/移出单词本的请求结果
			// Replies to other requests with the same tag are ignored.
			if (!reqId.equals(pendingRequestId)) {
				return;
			}
			String action;
			if (activity.unitCursor == -100) {
				action = "移出";
			} else {
				action = "添加";
			}
			String word = currentWord.word;
			String msg;
			// The body "OK" is the only reply treated as success.
			if (content.equals("OK")) {
				msg = action + "单词“" + word + "”成功。";
			} else {
				msg = "未能正确" + action + "单词“" + word + "，请稍后再试。";
			}
			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
		}
	}
	// 给拼写结果逐字母着色并计算得分
	public static void showResult(WordWrite fragment) {
		// The answered flag makes repeated calls, such as OK followed by next, score only once.
		if (!fragment.answered) {
			fragment.answered = true;
			String answerStr = fragment.currentWord.word;
			String answerPattern = fragment.answerText.getText().toString();
			int correctCount = 0;
			StringBuilder modifiedPattern = new StringBuilder();
			SpannableString sp = new SpannableString(answerPattern);
			// Slot i's letter is at offset st = 2*i, and the comparison ignores case. Each span
			// covers the letter and its following space: green for a match, red otherwise. An
			// unfilled "_" counts as wrong.
			for (int i = 0, st = 0; i < answerStr.length(); i++, st += 2) {
				String keyLetter = answerStr.substring(i,i+1);
				String userLetter = answerPattern.substring(st,st+1);
				modifiedPattern.append(userLetter);
				ForegroundColorSpan colorSpan;
				if (keyLetter.toLowerCase().equals(userLetter.toLowerCase())) {
					correctCount++;
					colorSpan = new ForegroundColorSpan(Color.GREEN);
				} else {
					colorSpan = new ForegroundColorSpan(Color.RED);
				}
				sp.setSpan(colorSpan, st, st + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			fragment.answerText.setText(sp);
			// The score stays 0 when hintCount is 0. With fewer hints than letters it is the
			// percentage correct. Otherwise it is scaled by length/hints: 4 of 5 correct with 8
			// hints gives 80*5/8 = 50, while a clean 5-letter entry with exactly 5 hints keeps
			// 100.
			double right_100 = 0;
			if (answerStr.length() > 0) {
				right_100 = correctCount / (double) answerStr.length();
			}
			double rightScore = 0;
			if (fragment.hintCount > 0) {
				if (fragment.hintCount < fragment.currentWord.word.length()) {
					rightScore = right_100 * 100;
				} else {
					// 操作次数不少于单词长度时按比例扣分
					rightScore = right_100 * 100 * fragment.currentWord.word.length() / fragment.hintCount;
				}
			}
			int userScoreImageLevel = MathTools.get5Score(rightScore);
			String comment = MathTools.getScoreComment(rightScore);
			// Formatted with one decimal, e.g. 50.0; this text form is what gets stored and
			// compared.
			DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.CHINESE));
			String userScoreStr = df.format(rightScore);
			String showScoreStr = String.format(Locale.CHINESE, "得分：%s", userScoreStr);
			fragment.scoreText.setText(showScoreStr);
			fragment.commentText.setText(comment);
			// The stored best is replaced only when the new score, parsed from its text, is
			// higher; the first attempt always stores. score2 takes the level returned by
			// MathTools.get5Score.
			if (fragment.currentWord.score2 >= 0) {
				// 本单词曾经评过分了
				if (Double.parseDouble(userScoreStr) > Double.parseDouble(fragment.currentWord.scoreText2)) {
					// 本次得分大于历史最高得分
					fragment.currentWord.scoreText2 = userScoreStr;
					fragment.currentWord.score2 = userScoreImageLevel;
				}
			} else {
				fragment.currentWord.scoreText2 = userScoreStr;
				fragment.currentWord.score2 = userScoreImageLevel;
			}
			String hisScoreStr = String.format(Locale.CHINESE, "本人最高得分：%s", fragment.currentWord.scoreText2);
			fragment.historyScoreText.setText(hisScoreStr);
			fragment.scoreHistoryLayout.setVisibility(View.VISIBLE);  // 有新得分了，显示分数栏
			// Shield k shows the _d image when the level is at least k and the _u image otherwise;
			// at level 3, shields 1–3 show _d and shields 4–5 show _u.
			if (userScoreImageLevel >= 1) {
				fragment.shield1View.setImageResource(R.drawable.ic_shield_full_d);
			} else {
				fragment.shield1View.setImageResource(R.drawable.ic_shield_full_u);
			}
			if (userScoreImageLevel >= 2) {
				fragment.shield2View.setImageResource(R.drawable.ic_shield_full_d);
			} else {
				fragment.shield2View.setImageResource(R.drawable.ic_shield_full_u);
			}
			if (userScoreImageLevel >= 3) {
				fragment.shield3View.setImageResource(R.drawable.ic_shield_full_d);
			} else {
				fragment.shield3View.setImageResource(R.drawable.ic_shield_full_u);
			}
			if (userScoreImageLevel >= 4) {
				fragment.shield4View.setImageResource(R.drawable.ic_shield_full_d);
			} else {
				fragment.shield4View.setImageResource(R.drawable.ic_shield_full_u);
			}
			if (userScoreImageLevel >= 5) {
				fragment.shield5View.setImageResource(R.drawable.ic_shield_full_d);
			} else {
				fragment.shield5View.setImageResource(R.drawable.ic_shield_full_u);
			}
			fragment.scoreLayout.setVisibility(View.VISIBLE);
			fragment.shieldLayout.setVisibility(View.VISIBLE);
		}
	}
}
