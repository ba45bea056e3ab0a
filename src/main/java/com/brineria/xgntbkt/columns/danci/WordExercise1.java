/*
 * Shows one multiple-choice question for the current word and grades each option tap against the
 * question's "Answer" index. On advance it scores the question, updates the word's stored result
 * and navigates on. The question is picked from activity.wordEntries at activity.wordPosition, and
 * from that word's questions at unusedValue. The touch and hint listeners update attemptCount,
 * wrongCount and selectedIndex, and NavClickListener reads them to compute the score. The add-word
 * button sends an HTTP request, and onResponseData matches its reply by request code and
 * pendingRequest.
 */
package com.brineria.xgntbkt.columns.danci;

import app.audio.recording.TaskExecutors;
import app.audio.recording.HttpRequestTask;
import app.support.util.helper.misc.AppConfig;
import com.brineria.xgntbkt.utilitis.MathTools;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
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

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

//单词运用练习-选择题
public class WordExercise1 extends TaskExecutors {
	/**
	 * Set once in onViewCreated and read by the keys "Media", "Question", "Items", "Answer" and,
	 * for the next question, "QType".
	 */
	public HashMap<String, Object> currentQuestion;                     //当前练习题目
	public WordsFragment.WordItem currentWord;                          //当前练习单词
	public LinearLayout optionsLayout;                                  //题目选项列表
	public Button prevButton, nextButton;                               //“上一个”“下一个”按钮
	/**
	 * Its text doubles as state: "点击提示" means the hint is idle and may be requested; any other
	 * text means a hint is on screen until hintTimer restores it.
	 */
	public TextView tipsView;                                           //提示按钮
	public TipTimer hintTimer;                                          //提示按钮倒计时
	public int attemptCount;                                            //题目作答次数
	public int wrongCount;                                              //错误次数
	/**
	 * -1 means nothing has been chosen yet, which blocks the next button; otherwise it is the
	 * zero-based index stored in the tapped option's tag.
	 */
	public int selectedIndex;                                           //已选答案索引
	/**
	 * Tag of the latest add-word request; replies carrying any other tag are ignored in
	 * onResponseData.
	 */
	public String pendingRequest;                                       //添加单词请求号

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		destroyed = true;
		// Stops a pending hint reset once the view is gone.
		if (hintTimer != null) hintTimer.cancel();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG = "WordExercise1";
		layoutId = R.layout.fragment_wordexercise1;
		return inflater.inflate(R.layout.fragment_wordexercise1, container, false);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Short-circuit order matters: the list is indexed only after the bounds check, and the
		// assignment to currentWord happens inside the test. On failure it returns before
		// super.onViewCreated, so no views or listeners are set up.
		if (activity.wordPosition >= activity.wordEntries.size() || (currentWord = activity.wordEntries.get(activity.wordPosition)) == null || currentWord.questions == null) {
			activity.navController.navigate(R.id.id_wordmain, null, null);
			return;
		}
		super.onViewCreated(view, savedInstanceState);
		TextView tvTitle = rootView.findViewById(R.id.tvTitle);
		prevButton = rootView.findViewById(R.id.btPre);
		nextButton = rootView.findViewById(R.id.btNxt);
		OnTouchListener mOnTouchListener;
		String sItems;
		String[] arrItems;

		ImageView ivIfdo = rootView.findViewById(R.id.ivIfdo);
		//初始化数据

		attemptCount = 0;
		wrongCount = 0;
		selectedIndex = -1;

		rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.playClickSound();
				activity.navController.navigate(R.id.id_wordwrite, null, null);
			}
		});

		rootView.findViewById(R.id.ivMenu).setOnClickListener(new WordListMenuListener());

		int exerciseCount = activity.wordEntries.size();
		// For example, wordPosition 0 with 5 entries shows "运用练习 1/5".
		tvTitle.setText(String.format(Locale.CHINESE, "运用练习 %d/%d", activity.wordPosition + 1, exerciseCount)); //显示练习的序号

		if (activity.wordPosition == 0) {
			prevButton.setVisibility(View.INVISIBLE);
		} else {
			prevButton.setVisibility(View.VISIBLE);
		}
		// The label chosen here selects the branch in NavClickListener. With 3 questions,
		// unusedValue 0 or 1 gives "继续"; at unusedValue 2 it is "结束" on the last word and "下一个"
		// otherwise.
		if (currentWord.unusedValue < currentWord.questions.size() - 1) {
			nextButton.setText("继续");
		} else if (activity.wordPosition == exerciseCount - 1) {
			nextButton.setText("结束");
		} else {
			nextButton.setText("下一个");
		}

		// unusedValue is this word's question cursor and must be a valid index into questions.
		currentQuestion = currentWord.questions.get(currentWord.unusedValue);           //当前题目
		String mediaPath = (String) currentQuestion.get("Media");                       //媒体名称
		if (mediaPath == null) mediaPath = "";
		TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
		ImageView ivExercise = rootView.findViewById(R.id.ivExercise);
		//根据媒体类型设置标题和图片显示
		if (mediaPath.length() > 2) {                                                   //如果要显示图片
			tvExerciseInfo.setText("请根据题干和图片，选出正确的选项。");
			// The box width is the screen width minus 152dp, rounded, with height at 3/4. For
			// example, 1080px at density 3 gives 1080 - 456 = 624 wide and 468 high.
			int ivWidth = MainApp.screenWidth - (int) (MainApp.density * 152 + 0.5F);
			int ivHeight = (int) (ivWidth * 0.75);
			LinearLayout.LayoutParams ip = (LinearLayout.LayoutParams) ivExercise.getLayoutParams();
			ip.height = ivHeight;
			ivExercise.setLayoutParams(ip);
			// When the file is missing, a failure image scaled to the same box is shown instead.
			File imgFile = new File(MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/img/" + mediaPath);
			if (imgFile.exists()) {
				ivExercise.setImageURI(Uri.fromFile(imgFile));
			} else {
				ivExercise.setImageBitmap(AppConfig.loadScaledBitmap(activity, R.drawable.img_load_failure, ivWidth, ivHeight, false));
			}
		} else {                                                                        //如果没有显示图片
			tvExerciseInfo.setText("请根据题干，选出正确的选项。");
			ivExercise.setVisibility(View.GONE);
		}

		TextView tvQuestion = rootView.findViewById(R.id.tvQuestion);                   //题干
		String sQuestion = (String) currentQuestion.get("Question");                    //试题的题干
		if (!TextUtils.isEmpty(sQuestion)) {
			// The Question text is expected as "stem^hint"; without "^" the whole text is the stem. Only the part
			// before the first "^" is shown as the stem; the hint listener shows the rest.
			int hintPos = sQuestion.indexOf("^");
			String sHtml = hintPos >= 0 ? sQuestion.substring(0, hintPos) : sQuestion;  //去掉题干的提示性文字
			// Every "___" blank becomes five underscores in a highlighted span, which
			// Html.fromHtml then renders.
			sHtml = sHtml.replace("___", "<span style=\"background-color: #BDFD60;\">" + "_____" + "</span>");
			tvQuestion.setText(Html.fromHtml(sHtml));                                   //显示【题干】
		} else {
			tvQuestion.setText("");
		}

		Button btAddword = rootView.findViewById(R.id.btAddword);
		btAddword.setText("加入单词本");
		Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
		drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
		btAddword.setCompoundDrawables(null, drawable, null, null);
		btAddword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ids of 0 or below send nothing, so the click does nothing.
				if (currentWord.wordId > 0) {
					activity.isFirstLaunch = true;
					HashMap<String, String> map = new HashMap<>();
					map.put("wordid", String.valueOf(currentWord.wordId));
					map.put("unitid", String.valueOf(activity.unitCursor));

					// Request code 72 must match the check in onResponseData.
					HttpRequestTask task = new HttpRequestTask("https://api.example/v3/wordbook/addword", 72, map, activity);
					// The tag is stored before execution so that the reply can be matched to this
					// request.
					pendingRequest = task.requestTag;
					task.executeOnExecutor(TaskExecutors.taskExecutor, new String[0]);
				}
			}
		});

		mOnTouchListener = new OnTouchListener();
		optionsLayout = rootView.findViewById(R.id.llItems);

		sItems = (String) currentQuestion.get("Items");                         //得到试题选项字符串数据
		if (sItems == null) sItems = "";
		// Options are separated by CRLF. An empty Items string still yields one empty element, so
		// one row reading "A. " is shown.
		arrItems = sItems.split("\r\n");                                        //将选项字符串分解成数组

		for (int i = 0; i < arrItems.length; i++) {                             //遍历所有选项
			TextView option = new TextView(activity);                           //创建新的【选项】控件
			option.setGravity(Gravity.START);
			option.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.START;                                         //居左
			lp.setMargins(  //设置文本框中各元素之间的间距
					getResources().getDimensionPixelSize(R.dimen.App_size_dp1),     //左
					getResources().getDimensionPixelSize(R.dimen.App_size_dp4),           //上
					getResources().getDimensionPixelSize(R.dimen.App_size_dp1),     //右
					getResources().getDimensionPixelSize(R.dimen.App_size_dp4));          //下
			option.setLayoutParams(lp);                                         //设置选项的布局对象

			option.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			option.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
			//设置选项的字号
			String tip = (char) (65 + i) + ". ";
			option.setText(tip + arrItems[i]);
			option.setTextColor(Color.WHITE);

			option.setBackgroundResource(R.drawable.gradual_blue);
			// A blank icon reserves the left slot so the text does not shift when grading later
			// puts the answer icons there.
			drawable = activity.getDrawable(R.drawable.shape_none);

			//左侧先放置空白图标
			if (drawable != null)
				drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
			option.setCompoundDrawablePadding(0);
			option.setCompoundDrawables(drawable, null, null, null);
			option.setOnTouchListener(mOnTouchListener);
			// The tag holds the zero-based option index that the touch listener compares with
			// "Answer".
			option.setTag(i);
			optionsLayout.addView(option);
		}

		// extraValue1 picks the image level: negative gives level 2, 0 to 2 gives level 0, and 3
		// or more gives level 1.
		if (currentWord.extraValue1 >= 0) {
			if (currentWord.extraValue1 >= 3) {
				ivIfdo.setImageLevel(1);
			} else {
				ivIfdo.setImageLevel(0);
			}
		} else {
			ivIfdo.setImageLevel(2);
		}

		NavClickListener navClickListener = new NavClickListener();
		prevButton.setOnClickListener(navClickListener);
		nextButton.setOnClickListener(navClickListener);
		tipsView = rootView.findViewById(R.id.tvTips);
		tipsView.setOnClickListener(new WordExercise1.TipClickListener());
		// Single 3-second interval; only onFinish does anything, and the timer is started by the
		// hint click.
		hintTimer = new WordExercise1.TipTimer(3000, 3000);
	}

	/**
	 * Grades on release. Returning true consumes every event, so the options rely on this listener
	 * rather than on click handling.
	 */
	public class OnTouchListener implements View.OnTouchListener {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Drawable drawable1;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.gradual_blue_d);
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				// A cancelled press restores the light background if this option is the current
				// choice, and the plain one otherwise.
				v.setBackgroundResource((int) v.getTag() == selectedIndex ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Every release, including tapping the same option again,
				// counts as an attempt; wrong ones also raise wrongCount and lower the 40-point
				// part of the score.
				attemptCount += 1;                                                  //作答次数+1
				TextView selOption = (TextView) v;
				selectedIndex = (int) v.getTag();                                   //获取所点选项的索引
				String answer = (String) currentQuestion.get("Answer");
				if (answer == null) answer = "";

				// Resets every other option to plain and marks the correct one with the key icon,
				// so the answer is revealed after any tap, wrong or right.
				for (int i = 0; i < optionsLayout.getChildCount(); i++) {           //遍历选择题的所有选项
					if (i != selectedIndex) {
						TextView option = (TextView) optionsLayout.getChildAt(i);
						option.setBackgroundResource(R.drawable.gradual_blue);
						// Answer is the zero-based index as a string; for example, "2" matches the
						// option labelled "C.".
						if (answer.equals(String.valueOf(i))) {
							drawable1 = activity.getDrawable(R.drawable.ic_key_answer);
						} else {
							drawable1 = activity.getDrawable(R.drawable.shape_none);
						}
						if (drawable1 != null)
							drawable1.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
						option.setCompoundDrawablePadding(0);
						option.setCompoundDrawables(drawable1, null, null, null);
					}
				}
				//最后显示所点的选项图标和背景（判断是对还是错）
				if (answer.equals(String.valueOf(selectedIndex))) {                                     //如果选择了正确答案
					activity.playRightSound();
					drawable1 = activity.getDrawable(R.drawable.ic_right);                  //使用【对】的图标
				} else {
					activity.playWrongSound();
					drawable1 = activity.getDrawable(R.drawable.ic_wrong);                  //使用【错】的图标
					wrongCount += 1;                                                        //错误次数+1
				}

				if (drawable1 != null) {
					int l = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
					int t = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
					// Left is dp4 and right is dp16 plus dp4, so the icon is a dp16 square shifted
					// dp4 to the right.
					drawable1.setBounds(l, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + t, getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
				}
				selOption.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
				selOption.setCompoundDrawables(drawable1, null, null, null);
				selOption.setBackgroundResource(R.drawable.gradual_lblue);
			}
			return true;
		}
	}

	//“上一个”“下一个”按钮事件监听器
	public class NavClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			double score;
			// Previous moves back a whole word, never below 0, and returns to the word main screen
			// rather than to an earlier question of this word.
			if (view == prevButton) {
				activity.playClickSound();
				if (activity.wordPosition > 0) {
					activity.wordPosition -= 1;
				}
				activity.navController.navigate(R.id.id_wordmain, null, null);

			} else if (view == nextButton) {
				// No option tapped yet, so nothing is scored or saved.
				if (selectedIndex == -1) {
					activity.playWrongSound();
					Toast.makeText(activity, "请选择正确选项。", Toast.LENGTH_LONG).show();

				} else {
					// A never-scored word is first set to 0 with extraValue2 -1, so the check
					// below replaces the result only when the new star count is higher.
					if (currentWord.extraValue1 < 0) {
						currentWord.extraValue1 = 0;
						currentWord.extraValue2 = -1;
					}
					activity.playClickSound();
					score = 0;
					String answer = (String) currentQuestion.get("Answer");
					// The 60 points depend only on the final selection being correct.
					if (!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(selectedIndex))) {
						score = 60;
					}

					//============================================================================================
					//给分（满分100分）：（作答次数 - 错误次数）÷ 作答次数 x 40 + （选对题目 ？ 60 : 0）
					score += (double) 40 * (attemptCount - wrongCount) / attemptCount;
					int starCount = MathTools.get5Score(score);
					// The score is kept only when its star count beats the stored one; for
					// example, 86.67 is stored as 87.
					if (currentWord.extraValue1 < 0 || starCount > currentWord.extraValue1) {
						currentWord.extraValue1 = starCount;
						currentWord.extraValue2 = (int) Math.round(score);
					}
					//============================================================================================
					if (nextButton.getText().equals("下一个")) {
						// Progress is saved only when leaving the word or finishing; the "继续"
						// branch moves on without saving.
						activity.saveWordProgress();
						activity.wordPosition += 1;
						activity.navController.navigate(R.id.id_wordmain, null, null);

					} else if (nextButton.getText().equals("继续")) {
						// Advances to the word's next question. A QType of 1 re-creates this
						// screen, 2 opens the other exercise, and any other value stays here.
						currentWord.unusedValue += 1;
						int questionType = (int) currentWord.questions.get(currentWord.unusedValue).get("QType");
						if (questionType == 1) {
							activity.navController.navigate(R.id.id_wordexercise1, null, null);

						} else if (questionType == 2) {
							activity.navController.navigate(R.id.id_wordexercise2, null, null);
						}

					} else if (nextButton.getText().equals("结束")) {
						activity.saveWordProgress();
						activity.navController.navigate(R.id.id_wordfinish, null, null);
					}
				}
			}
		}
	}

	//页面切换为词汇列表菜单事件监听器
	public class WordListMenuListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (activity.wordEntries == null) return;
			activity.playClickSound();
			PopupMenu menu = new PopupMenu(activity, v);
			Menu menuItems;
			int exerciseCount;
			WordsFragment.WordItem word;

			menuItems = menu.getMenu();
			exerciseCount = activity.wordEntries.size();
			for (int i = 0; i < exerciseCount; i++) {
				word = activity.wordEntries.get(i);
				// Item ids are i + 1, and the click handler subtracts 1 to get the position back;
				// for example, the third word has id 3 and sets wordPosition 2.
				menuItems.add(Menu.NONE, i + 1, i, word.word);
			}
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					activity.playClickSound();
					activity.wordPosition = item.getItemId() - 1;
					activity.navController.navigate(R.id.id_wordmain, null, null);
					return true;
				}
			});
			menu.show();
		}
	}

	//提示按钮单击事件监听器类
	public class TipClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Clicks while a hint is shown are ignored. Each hint costs one attempt and one wrong
			// answer, so a hint followed by a correct first tap scores 60 + 40 × 0 / 2 = 60.
			if (tipsView.getText().equals("点击提示")) {
				attemptCount += 1;
				wrongCount += 1;
				String sQuestion = (String) currentQuestion.get("Question");
				if (sQuestion == null) sQuestion = "";
				// Takes the text after the first "^". Without one, indexOf returns -1 and
				// substring(0) shows the whole question.
				sQuestion = sQuestion.substring(sQuestion.indexOf("^") + 1);       //获取题目的备注信息
				tipsView.setText(sQuestion);
				hintTimer.cancel();                                                      //停止计时器
				hintTimer.start();                                                       //启动计时器
			}
		}
	}

	//提示信息计时器
	public class TipTimer extends CountDownTimer {
		public TipTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			// Restores the idle label after 3 seconds, but only while the view still exists.
			if (getView() != null && tipsView != null) tipsView.setText("点击提示");
		}
	}

	@Override
	public void onResponseData(int requestCode, String requestKey, JSONArray jsonArray, String result, byte[] data) {
		// 72 is the add-word request code. The key check drops replies to any request other than
		// the latest one, and a result of "OK" means success.
		if (requestCode == 72) {
			if (!requestKey.equals(pendingRequest)) return;
			String tip, word = currentWord.word;
			if (result.equals("OK")) {
				tip = "添加" + "单词“" + word + "”成功。";
			} else {
				tip = "未能正确" + "添加" + "单词“" + word + "”，请稍后再试。";
			}
			Toast.makeText(activity, tip, Toast.LENGTH_SHORT).show();
		}
	}

}
