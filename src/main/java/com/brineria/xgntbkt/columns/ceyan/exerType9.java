/*
 * Shows one fill-in-the-blank exercise, taken from the host activity's listeningItems at
 * exerciseIndex, and lets the user spell each blank by tapping letter tiles. onViewCreated splits
 * the Question text into word views and blank views, wraps them into rows by measured width, and
 * builds one AnswerBlank per blank from the Answer text. showLetterTiles then fills the keyboard
 * for the selected blank, and the touch listeners edit that blank's text. submitAnswers grades
 * every blank, writes the score and the joined answer back into the shared exercise map, and may
 * post them to the server; that map is what restores a saved answer when the page is shown again.
 */
package com.brineria.xgntbkt.columns.ceyan;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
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
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavController;

import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;
import app.common.text.AudioConverter;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Fields such as activity, rootView, TAG, layoutId and destroyed are used here without being
 * declared, so they come from the parent class; onResponseData overrides the parent's response
 * hook.
 */
public class exerType9 extends TaskExecutors
{
	/**
	 * One entry per "___" that received an answer, in reading order; each entry's index equals its
	 * position in the list, which currentBlankIndex and showLetterTiles rely on.
	 */
	public ArrayList<AnswerBlank> blanks;
	/**
	 * The map taken from activity.listeningItems; submitAnswers writes ExerciseScore5,
	 * ExerciseAnswer and Submited into it, so the same map shows the saved result when this
	 * exercise is opened again.
	 */
	public HashMap<String, Object> exerData;
	
	public TextView tipView;
	public ImageView scoreIcon;
	public LinearLayout letterContainer;
	public LetterKeyTouchListener letterTouchListener;
	/**
	 * Created only when the item has a Prompt and left null otherwise, so every use checks it for
	 * null first.
	 */
	public HintCountDownTimer hintTimer;
	
	/**
	 * Index into blanks of the blank that the letter and action keys edit; showLetterTiles sets
	 * it.
	 */
	public int currentBlankIndex;
	public static final int zeroIndex = 0;
	public Button nextButton, prevButton;
	/**
	 * Tag of the last add/remove request; onResponseData compares it so that responses to other
	 * requests are ignored.
	 */
	public String requestTag;
	
	@Override
    public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState)
    {
		TAG = "ExerType9";
		layoutId = R.layout.fragment_exertype9;
		return inflater.inflate(layoutId, container, false);
    }
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		destroyed = true;
		// Cancelling stops a pending onFinish from rewriting tipView after the views are gone.
		if (hintTimer != null)
			hintTimer.cancel();
	}
	
	@SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		boolean exit = false;
		if (activity.exerciseIndex >= activity.listeningItems.size())
			exit = true;
		else
		{
			exerData = activity.listeningItems.get(activity.exerciseIndex);
			if (exerData == null)
				exit = true;
		}
		
		if (exit)
		{
			// When exerciseIndex is past the list or the entry is null, the page navigates away and
			// returns before super.onViewCreated, so nothing below runs.
			int jumpDest = activity.exerciseBookId == -200 ?
				R.id.id_exerbook : R.id.id_exerstart;
			activity.navController.navigate(jumpDest, null, null);
			return;
		}
		
		super.onViewCreated(view, savedInstanceState);
		
		TextView tvTitle =
			rootView.findViewById(R.id.tvTitle); //题目标题
		prevButton =
			rootView.findViewById(R.id.btPre); //上一题
		nextButton =
			rootView.findViewById(R.id.btNxt); //下一题
		Button backButton =
			rootView.findViewById(R.id.btGoback); //跳到结束页面
		scoreIcon =
			rootView.findViewById(R.id.ivIfdo); //成绩打勾图标
		LinearLayout questionsLayout =
			rootView.findViewById(R.id.llQuestions); //题目和答案布局
		tipView =
			rootView.findViewById(R.id.tvTips);
		letterContainer =
			rootView.findViewById(R.id.llLetters);
		
		View btBack =
			rootView.findViewById(R.id.ivBack);
        btBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
            public void onClick(View v)
			{
				activity.playClickSound();
				NavController nc;
				int jumpDest;
				// When dialogIndex is 0, back goes to the list (error book when exerciseBookId is -200);
				// otherwise it goes to the finish page.
				if (activity.dialogIndex == 0)
				{
					nc = activity.navController;
					int unitId = activity.exerciseBookId;
					jumpDest = unitId == -200 ? 
						R.id.id_exerbook : R.id.id_ceyan;
				}
				else
				{
					nc = activity.navController;
					jumpDest = R.id.id_exerfinish;
				}
				nc.navigate(jumpDest, null, null);
            }
        });
		
		View ibMenu =
			rootView.findViewById(R.id.ivMenu);
        ibMenu.setOnClickListener(new BlankMenuClickListener());
		
		int qCnt = activity.listeningItems.size();
		// The title shows a one-based position, so index 2 in a list of 5 items reads 3/5.
		tvTitle.setText(String.format(Locale.CHINESE,
									  "同步测验（提示填空） %d/%d",
									  activity.exerciseIndex + 1, qCnt));
		prevButton.setText("上一题");
		if (activity.exerciseIndex == 0)
			prevButton.setVisibility(View.INVISIBLE);
		else
			prevButton.setVisibility(View.VISIBLE);
		// The label doubles as state: NavClickListener compares it with these same strings to
		// choose between advancing and finishing, so the two must stay in step.
		nextButton.setText(activity.exerciseIndex == qCnt -1 ? "结束" : "继续");
		Space sp = rootView.findViewById(R.id.spGoback);
		// The finish shortcut and its spacer are shown only when dialogIndex is non-zero, matching
		// the back button's target.
		if (activity.dialogIndex == 0)
		{
			backButton.setVisibility(View.GONE);
			sp.setVisibility(View.GONE);
		}
		else
		{
			backButton.setVisibility(View.VISIBLE);
			sp.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					activity.navController
						  .navigate(R.id.id_exerfinish, null, null);
				}
			});
        }
		
		final TextView tvInfo =
			rootView.findViewById(R.id.tvExerciseInfo);
		String exzInfo = (String)exerData.get("Instruction") + "点击对应空格后填写，完成后点击确认按钮。";
		tvInfo.setText(exzInfo);
		
		NavClickListener navClick = new NavClickListener();
        prevButton.setOnClickListener(navClick);
        nextButton.setOnClickListener(navClick);
		
		ActionKeyTouchListener actionKeyTouch =
			new ActionKeyTouchListener();
		letterTouchListener = new LetterKeyTouchListener();
		Button btClear =
			rootView.findViewById(R.id.btClear);
		Button btDel =
			rootView.findViewById(R.id.btDel);
		Button btSubmit =
			rootView.findViewById(R.id.btOK);
		btClear.setText("清空");
		btSubmit.setText("确定");
		btDel.setText("删除");
		// The three action keys share one touch listener that dispatches on the button label, so
		// the texts set just above must match the case strings in ActionKeyTouchListener.
		btClear.setOnTouchListener(actionKeyTouch);
		btDel.setOnTouchListener(actionKeyTouch);
		btSubmit.setOnTouchListener(actionKeyTouch);
		
		//移出/添加错题本
		final int exerId = (Integer)exerData.get("ID");
		Button btAddToErrBook =
			rootView.findViewById(R.id.btAddexercise);
		String btTxt =
			activity.exerciseBookId == -200 ? "移出错题本" : "加入错题本";
		btAddToErrBook.setText(btTxt);
		
		Drawable btImg =
			activity.exerciseBookId == -200 ? 
			getResources().getDrawable(R.drawable.ic_remove_word) :
			getResources().getDrawable(R.drawable.ic_add_word);
		int btSz = getResources()
						.getDimensionPixelSize(R.dimen.App_size_dp24);
		btImg.setBounds(0, 0, btSz, btSz);
		btAddToErrBook.setCompoundDrawables(null, btImg, null, null);
		btAddToErrBook.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Only positive IDs send the request; its reply arrives as message 77 and is
				// matched through requestTag.
				if (exerId > 0)
				{
					activity.m_Loading = true;
					HashMap<String, String> params = new HashMap<>();
					params.put("exerid", String.valueOf(exerId));
					params.put("unitid",
							   String.valueOf(activity.exerciseBookId));
					HttpRequestTask ht = new HttpRequestTask(
						"https://api.example/v3/exerdata/addexercise",
						77, params, activity);
					
					requestTag = ht.requestTag;
					ht.executeOnExecutor(TaskExecutors.taskExecutor);
				}
			}
		});
		
		String prompt = (String)exerData.get("Prompt");
		if (!TextUtils.isEmpty(prompt))
		{
			// Any '^' in the prompt is shown as '/'; the text is kept in the view's tag so that
			// HintClickListener can reveal it later.
			String realPrompt = prompt.replace("^", "/");
			tipView.setVisibility(View.VISIBLE);
			tipView.setText("点击提示");
			tipView.setTag(realPrompt);
			tipView.setOnClickListener(new HintClickListener());
			// The interval equals the total, so no tick runs before onFinish, which fires 3 s
			// after start and restores the placeholder.
			hintTimer = new HintCountDownTimer(3000, 3000);
		}
		else
			tipView.setVisibility(View.GONE);
		
		blanks = new ArrayList<>();
		
		// Question: sentences split by '^', words by ' ', "___" marks a blank.
		// Answer: one entry per blank split by '^', alternatives split by '/'.
		String answers = (String)exerData.get("Answer");
		String exz = (String)exerData.get("Question");
		
		// With no answer or no question, no blanks are built and the method returns before the
		// tiles and the score icon are set.
		if (TextUtils.isEmpty(answers) ||
			TextUtils.isEmpty(exz))
			return;
		
		String[] answerList = answers.split("\\^");
		String[] arrExz = exz.split("\\^");
		for (String s: arrExz)
		{
			float f = MainApp.density * 64f + 0.5f;
			// Width budget for a question row: screenWidth less density * 64, rounded. For
			// example, with density 1.5 the budget shrinks by 96 px.
			int maxLineWidth = MainApp.screenWidth - (int)f;
			int lineWidth = 0;
			String[] words = s.split(" ");
			LinearLayout line = null;
			for (String w: words)
			{
				View view0;
				if (w.equals("___"))
				{
					int ansCount = blanks.size();
					// A "___" beyond the number of answers is skipped and gets no view, so blanks
					// never outnumbers answerList; with two blanks and the answer "a", only the
					// first blank appears.
					if (ansCount >= answerList.length)
						continue;
					final AnswerBlank ab = new AnswerBlank();
					ab.fullAnswer = answerList[ansCount];
					String[] chapterAnswers =
						ab.fullAnswer.split("/");
					ab.answers = chapterAnswers;
					ab.maxPartLength = 0;
					ab.longestPart = "";
					// Keeps the longest alternative, ties going to the first: "cat/cats" gives
					// longestPart "cats" and maxPartLength 4.
					for (String a: chapterAnswers)
					{
						if (a.length() > ab.maxPartLength)
						{
							ab.maxPartLength = a.length();
							ab.longestPart = a;
						}
					}
					ab.index = blanks.size();
					blanks.add(ab);
					ab.view = new TextView(activity);
					ab.view.setTypeface(Typeface.MONOSPACE);
					ab.view.setTextSize(2, 16f);
					ab.view.setTextColor(getResources()
						.getColor(R.color.colorLightBlack));
					
					ab.view.setPadding(
						this.getResources().getDimensionPixelSize(R.dimen.App_size_dp1), 
						this.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
						this.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
						this.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
					ab.view.setGravity(Gravity.CENTER);
					// Width is the monospace measure of the longest alternative plus four
					// characters, which leaves room for the two characters beyond maxPartLength
					// that LetterKeyTouchListener allows.
					float viewWidth =
						ab.view.getPaint()
						.measureText(ab.longestPart + "XXXX");
					LinearLayout.LayoutParams lParams =
						new LinearLayout.LayoutParams((int)viewWidth,
											   LinearLayout.LayoutParams.WRAP_CONTENT);
					lParams.setMargins(
						getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0,
						this.getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
						this.getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
					lParams.gravity = Gravity.CENTER;
					ab.view.setLayoutParams(lParams);
					// For row wrapping, each blank counts its measured width plus twice dp4.
					int wView = (int)(viewWidth +
						this.getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2);
					
					// A new row starts when none exists yet or when this item would push the row
					// past maxLineWidth; an item wider than the whole budget still gets its own
					// row and is not split.
					if (line == null ||
						lineWidth + wView > maxLineWidth)
					{
						lineWidth = wView;
						line = new LinearLayout(activity);
						LinearLayout.LayoutParams lParams3 = AudioConverter.createLayoutParams(line, 0,
						Gravity.LEFT, ViewGroup.LayoutParams.MATCH_PARENT,
																	 ViewGroup.LayoutParams.WRAP_CONTENT);
						lParams3.gravity = Gravity.LEFT;
						line.setLayoutParams(lParams3);
						questionsLayout.addView(line);
					}
					else
					{
						lineWidth = lineWidth + wView;
					}
					line.addView(ab.view);
					ab.view.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							showLetterTiles(ab.index);
						}
					});
				}
				else
				{
					view0 = new TextView(activity);
					((TextView)view0).setGravity(Gravity.CENTER);
					
					((TextView)view0).setPadding(0, 0, 0, 0);
					LinearLayout.LayoutParams lParams =
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
											   LinearLayout.LayoutParams.WRAP_CONTENT);
					lParams.setMargins(
						getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0,
						this.getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0);
					lParams.gravity = Gravity.BOTTOM;
					((TextView)view0).setLayoutParams(lParams);
					((TextView)view0).setTextSize(2, 16f);
					((TextView)view0).setText(w);
					((TextView)view0).setGravity(Gravity.BOTTOM);
					((TextView)view0).setTextColor(
					this.getResources()
					.getColor(R.color.colorAndroidText));
					float viewWidth = ((TextView)view0)
						.getPaint()
						.measureText(w);
					// Words follow the same wrapping rule as blanks, with their own padding added
					// to the measured text width.
					int wView = (int)(
						viewWidth +
						(float)((TextView)view0)
							.getPaddingLeft() +
						(float)((TextView)view0)
							.getPaddingRight() +
						getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2);
					if (line == null ||
						lineWidth + wView > maxLineWidth)
					{
						lineWidth = wView;
						line = new LinearLayout(activity);
						LinearLayout.LayoutParams lParams2 = AudioConverter.createLayoutParams(line, 0,
							Gravity.LEFT, ViewGroup.LayoutParams.MATCH_PARENT,
																ViewGroup.LayoutParams.WRAP_CONTENT);
						lParams2.gravity = Gravity.LEFT;
						line.setLayoutParams(lParams2);
						questionsLayout.addView(line);
					}
					else
					{
						lineWidth = lineWidth + wView;
					}
					line.addView(view0);
				}
				
			}
			// A 1 px rule closes each '^'-separated sentence, and because line is reset per
			// sentence, the next sentence always starts a fresh row.
			View splitLine = new View(activity);
			LinearLayout.LayoutParams splitParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
			splitParams.setMargins(0,
				getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
				0,
				getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
			splitLine.setLayoutParams(splitParams);
			splitLine.setBackgroundColor(
				getResources().getColor(R.color.colorSplitGray));
			questionsLayout.addView(splitLine);
		}
		
		// Selects the first blank; when there are none, showLetterTiles returns before touching
		// the tile area.
		showLetterTiles(0);
		
		// A stored non-negative ExerciseScore5 marks an earlier submission: the icon uses level 1
		// for a score of 3 or more and level 0 below that, and level 2 when no score is stored.
		if (exerData.containsKey("ExerciseScore5") &&
			(int)exerData.get("ExerciseScore5") >= 0)
		{
			int score5 = (int)exerData.get("ExerciseScore5");
			if (score5 >= 0)
			{
				if (score5 >= 3)
					scoreIcon.setImageLevel(1);
				else
					scoreIcon.setImageLevel(0);
			}
			else
				scoreIcon.setImageLevel(2);
			
			if (blanks != null)
			{
				String ansSaved = (String)exerData.get("ExerciseAnswer");
				if (ansSaved != null)
				{
					String[] ansArray = ansSaved.split("\\^", -1);
					// Saved answers are restored only when their count equals the number of
					// blanks. The -1 limit keeps trailing empty strings, so "a^" yields two entries.
					// A saved answer whose last blank was empty is therefore still restored.
					if (blanks.size() == ansArray.length)
					{
						for (int i = 0; i < blanks.size(); i++)
						{
							AnswerBlank ab = blanks.get(i);
							String ans0 = ansArray[i];
							ab.view.setText(Html.fromHtml("<b>" + ans0 + "</b>"));
							boolean good = ab.matchesAnswer(ans0);
							ab.view.setTextColor(good ?
								getResources().getColor(R.color.colorRight) :
								getResources().getColor(R.color.colorWrong));
						}
					}
				}
				
				// Lists every blank's full answer in brackets, so "cat/cats^dog" becomes
				// 【cat/cats】【dog】.
				String report = "【" +
								answers.replace("^", "】【") +
								"】";
				String html =
					String.format(Locale.CHINESE,
								  "%s" + "正确答案：" + "%s",
								  "", report);
				// This replaces the "点击提示" placeholder, and HintClickListener acts only while the
				// placeholder is shown.
				tipView.setText(html);
			}
		}
		else
			scoreIcon.setImageLevel(2);
	}
	
	@Override
	public void onResponseData(final int messageID,
							 final String mtag,
							 final JSONArray data,
							 final String result,
							 final byte[] binary)
	{
		switch (messageID)
		{
			case 77:
				// Only a reply whose tag matches the last add/remove request is reported.
				if (!mtag.equals(requestTag))
					return;
				
				String action = activity.exerciseBookId == -200 ? "移出" : "添加";
				
				// Only the exact result "OK" counts as success; any other result shows the failure
				// toast.
				String msg = result.equals("OK") ?
					action + "错题本成功。" :
					"未能正确" + action + "错题本，请稍后再试。";
				
				Toast t = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
				t.show();
			break;
		}
	}
	
	public final void showLetterTiles(int blankIndex)
	{
		// blanks is null until onViewCreated builds it, and the click handlers that call this
		// method may run before that.
		if (blanks == null ||
			letterContainer == null)
			return;
		
		// Set even when the index matches no blank; the key listeners then find it out of range
		// and ignore touches.
		currentBlankIndex = blankIndex;
		AnswerBlank blank = null;
		for (int i = 0; i < blanks.size(); i++)
		{
			AnswerBlank ab = blanks.get(i);
			if (i == blankIndex)
			{
				blank = ab;
				ab.view.setBackgroundResource(R.drawable.layer_editing);
			}
			else
			{
				ab.view.setBackgroundResource(R.drawable.layer_edit);
			}
		}
		
		if (blank == null)
			return;
		
		letterContainer.removeAllViews();
		// Tiles come from the whole answer string with '/' removed, so letters from every
		// alternative are offered; "cat/cats" yields c, a, t and s once duplicates are dropped.
		String ans0 = blank.fullAnswer.trim().replace("/", "");
		int ansCnt = ans0.length();
		if (ansCnt > 0)
		{
			ArrayList<String> letterList = new ArrayList<String>();
			for (int i = 0; i < ansCnt; i++)
			{
				String letter = ans0.substring(i, i + 1);
				if (!letterList.contains(letter))
					letterList.add(letter);
			}
			
			// With 4 distinct letters and addLetter 3, maxTileCount is 7, which is below 23, so 3
			// random letters are added; at larger counts the else branch adds the whole alphabet
			// instead.
			int maxTileCount =
				letterList.size() + MainApp.settings.addLetter;
			if (maxTileCount < 26 - MainApp.settings.addLetter)
			{
				// pad with random distinct letters
				while (letterList.size() < maxTileCount)
				{
					// Code 97 is 'a', so this picks a lowercase letter from a to z, and only
					// letters not already listed are added.
					int lt = (int)(Math.random() * 26 + 97);
					String letterTemp = String.valueOf((char)lt);
					if (!letterList.contains(letterTemp))
						letterList.add(letterTemp);
				}
				
			}
			else
			{
				for (int i = 0; i < 26; i++)
				{
					String letterTemp = String.valueOf((char)(i + 97));
					if (!letterList.contains(letterTemp))
						letterList.add(letterTemp);
				}
			}
			
			// Shuffling keeps the tile order from following the spelling of the answer.
			Collections.shuffle(letterList);
			int ltSz = this.getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
			int ltWidth = ltSz + this.getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
			// Here screenWidth serves as the row width in pixels, less 12dp of side padding on
			// each side, divided by one tile plus its 1dp margins.
			int maxLetterLineWidth =
				(MainApp.screenWidth - this.getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2) / ltWidth;
			// Balances the rows: 26 tiles with room for 8 per row need 4 rows, so each row takes
			// ceil(26/4) = 7, giving rows of 7, 7, 7 and 5.
			int lineCount = (int)Math.ceil((double)letterList.size() / (double)maxLetterLineWidth);
			maxLetterLineWidth = (int)Math.ceil((double)letterList.size() / (double)lineCount);
			LinearLayout llLine = null;
			for (int i = 0; i < letterList.size(); i++)
			{
				// Starts a new centered row every maxLetterLineWidth tiles, beginning with the
				// first tile.
				if (i % maxLetterLineWidth == 0)
				{
					llLine = new LinearLayout(activity);
					LinearLayout.LayoutParams lp = AudioConverter.createLayoutParams(llLine, 0,
									  Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT,
																			 ViewGroup.LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER;
					llLine.setLayoutParams(lp);
					letterContainer.addView(llLine);
				}
				TextView tvLetter = new TextView(activity);
				tvLetter.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
				lp.gravity = Gravity.CENTER;
				lp.setMargins(
					getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
				tvLetter.setLayoutParams(lp);
				tvLetter.setTextSize(2, 18);
				tvLetter.setTypeface(Typeface.MONOSPACE);
				tvLetter.setText(letterList.get(i));
				tvLetter.setTextColor(Color.WHITE);
				tvLetter.setBackgroundResource(R.drawable.gradual_blue);
				// Every tile shares one listener, which reads the letter from the tile's own text.
				tvLetter.setOnTouchListener(letterTouchListener);
				llLine.addView(tvLetter);
			}
		}
	}
	
	public static class AnswerBlank
	{
		/**
		 * index is the blank's position in blanks; maxPartLength is the length of the longest
		 * alternative in answers.
		 */
		public int index, maxPartLength;
		public String[] answers;
		public String fullAnswer, longestPart;
		public TextView view;
		/**
		 * Comparison is exact and case-sensitive against each '/'-separated alternative, and the
		 * input is not trimmed.
		 */
		public boolean matchesAnswer(String ans)
		{
			for (String s: answers)
			{
				if (s.equals(ans))
					return true;
			}
			return false;
		}
	}
	
	public class HintCountDownTimer extends CountDownTimer
	{
        public HintCountDownTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
        }

        @Override
        public void onFinish()
        {
			// Checked because the timer can finish after the fragment has left its activity.
			if (getActivity() != null &&
				tipView != null)
				tipView.setText("点击提示");
        }
    }
	
	public class HintClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			// Acts only while the placeholder is shown; cancelling before starting again makes
			// each reveal last a full 3 s.
			if (tipView.getText().equals("点击提示"))
			{
				String tipText = (String)view.getTag();
				tipView.setText(tipText);
				if (hintTimer != null)
				{
					hintTimer.cancel();
					hintTimer.start();
				}
			}
		}
	}
	
	public class BlankMenuClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			if (activity.listeningItems == null)
				return;
			
			activity.playClickSound();
			PopupMenu popBlank = new PopupMenu(activity, view);
			Menu menuItems = popBlank.getMenu();
			for (int i = 0; i < activity.listeningItems.size(); i++)
			{
				String itemText =
					(String)activity.listeningItems.get(i).get("Title");
				// Item IDs are one-based while the order follows list position; findMenuIndex is
				// called with 1, the same offset added to the IDs here.
				menuItems.add(0, i + 1, i, itemText);
			}
			PopupMenu.OnMenuItemClickListener itemClick =
				new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem menu)
				{
					int navTo = AudioConverter.findMenuIndex(activity, menu, 1);
					// exerciseIndex is set before navigating because the destination page reads it
					// in onViewCreated.
					activity.exerciseIndex = navTo;
					
					navigateToExercise(exerType9.this, navTo);
					return true;
				}
			};
			popBlank.setOnMenuItemClickListener(itemClick);
			popBlank.show();
		}
	}
	
	/**
	 * Maps the QType of the item at exerIndex to its page; types 11 and 13 share one page, and any
	 * type not listed returns without navigating. The cast unboxes, so a missing QType throws.
	 */
	public static void navigateToExercise(exerType9 et, int exerIndex)
	{
		int qTypeID = (int)et
			.activity
			.listeningItems
			.get(exerIndex)
			.get("QType");
		int navId;
		switch (qTypeID)
		{
			case 1:
				navId = R.id.id_exertype1;
			break;
			case 2:
				navId = R.id.id_exertype2;
			break;
			case 3:
				navId = R.id.id_exertype3;
			break;
			case 4:
				navId = R.id.id_exertype4;
			break;
			case 5:
				navId = R.id.id_exertype5;
			break;
			case 6:
				navId = R.id.id_exertype6;
			break;
			case 7:
				navId = R.id.id_exertype7;
			break;
			case 8:
				navId = R.id.id_exertype8;
			break;
			case 9:
				navId = R.id.id_exertype9;
			break;
			case 11:
			case 13:
				navId = R.id.id_exertype11;
			break;
			case 14:
				navId = R.id.id_exertype14;
			break;
			case 15:
				navId = R.id.id_exertype15;
			break;
			case 16:
				navId = R.id.id_exertype16;
			break;
			default:
				return;
		}
		et.activity.navController.navigate(navId, null, null);
	}
	
	public class NavClickListener implements View.OnClickListener
	{
        @Override
        public void onClick(View v)
		{
            if (v == prevButton)
			{
				activity.playClickSound();
				// At index 0 the index stays put and the same exercise is reloaded, although the
				// button is hidden there.
				if (activity.exerciseIndex > 0)
					activity.exerciseIndex--;
				navigateToExercise(exerType9.this, activity.exerciseIndex);
			}
			else if (v == nextButton)
			{
				// Grading runs silently before leaving, so what was typed is saved even when the
				// confirm key was never pressed.
				submitAnswers(exerType9.this, false);
				if (nextButton.getText().equals("继续"))
				{
					// The "继续" label appears only when a later item exists, so the incremented
					// index is always in range.
					activity.exerciseIndex++;
					navigateToExercise(exerType9.this, activity.exerciseIndex);
				}
				else if (nextButton.getText().equals("结束"))
				{
					activity.navController
						.navigate(R.id.id_exerfinish, null, null);
				}
			}
		}
    }
	
	public class LetterKeyTouchListener implements View.OnTouchListener
	{
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent me)
		{
			// Returning true consumes every event, the early exits included, so a tile that saw
			// DOWN also receives the following UP.
			if (blanks == null)
				return true;
			if (currentBlankIndex < 0 ||
				currentBlankIndex >= blanks.size())
				return true;
			AnswerBlank ab = blanks.get(currentBlankIndex);
			
			// DOWN only shows the pressed background; UP and CANCEL both restore it and both
			// append the letter.
			if (me.getAction() == MotionEvent.ACTION_DOWN)
			{
				v.setBackgroundResource(R.drawable.gradual_blue_d);
			}
			else if (me.getAction() == MotionEvent.ACTION_UP ||
				me.getAction() == MotionEvent.ACTION_CANCEL)
			{
				v.setBackgroundResource(R.drawable.gradual_blue);
				TextView tv = (TextView)v;
				String letter = tv.getText().toString();
				String ansOption = ab.view.getText().toString();
				// Input stops two characters past the longest alternative: for "cats" a blank
				// takes up to 6 letters, after which a wrong sound plays instead.
				if (ansOption.length() >= ab.maxPartLength + 2)
				{
					activity.playWrongSound();
				}
				else
				{
					activity.playClickSound();
					ansOption += letter;
					// The text is set as bold HTML, and getText().toString() drops that styling,
					// so the length checks count only the letters.
					ab.view.setText(Html.fromHtml("<b>" + ansOption + "</b>"));
				}
			}
			
			return true;
		}
    }
	
	public class ActionKeyTouchListener implements View.OnTouchListener
	{
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent me)
		{
			if (blanks == null)
				return true;
			if (currentBlankIndex < 0 ||
				currentBlankIndex >= blanks.size())
				return true;
			AnswerBlank ab = blanks.get(currentBlankIndex);
			
			if (me.getAction() == MotionEvent.ACTION_DOWN)
			{
				v.setBackgroundResource(R.drawable.gradual_yellow_d);
			}
			else if (me.getAction() == MotionEvent.ACTION_UP ||
					 me.getAction() == MotionEvent.ACTION_CANCEL)
			{
				v.setBackgroundResource(R.drawable.gradual_yellow);
				Button btn = (Button)v;
				String text = btn.getText().toString();
				// Dispatch is by label, so these strings must match the texts set in
				// onViewCreated.
				switch (text)
				{
					case "清空":
						activity.playClickSound();
						// Clearing also resets the color, since an earlier submit may have colored
						// the blank right or wrong.
						ab.view.setText("");
						ab.view.setTextColor(getResources()
							.getColor(R.color.colorLightBlack));
					break;
					case "删除":
						activity.playClickSound();
						// Deleting removes one character and keeps the current color.
						String ansOption = ab.view.getText().toString();
						if (ansOption.length() > 0)
						{
							ansOption =
								ansOption.substring(0, ansOption.length() - 1);
							ab.view.setText(Html.fromHtml("<b>" + ansOption + "</b>"));
						}
					break;
					case "确定":
						// The confirm key grades with sounds, unlike the silent grading done by
						// the next button.
						submitAnswers(exerType9.this, true);
					break;
				}
				
			}
			
			return true;
		}
    }
	
	public static void submitAnswers(exerType9 et, boolean tip)
	{
		// With no blanks, nothing is graded or saved.
		if (et.blanks == null ||
			et.blanks.size() <= 0)
			return;
		
		StringBuilder userAnswers =
			new StringBuilder();
		int rightChapterCount = 0;
		for (AnswerBlank ab: et.blanks)
		{
			String input =
				ab.view.getText().toString();
			// Every blank is followed by '^' and the trailing one is then cut, so "cat" and an
			// empty blank give "cat^", which the restore split with limit -1 reads back as two
			// entries.
			userAnswers.append(input).append("^");
			boolean isRight = ab.matchesAnswer(input);
			if (isRight)
			{
				ab.view.setTextColor(et.getResources().getColor(R.color.colorRight));
				rightChapterCount++;
			}
			else
				ab.view.setTextColor(et.getResources().getColor(R.color.colorWrong));
		}
		String ansString =
			userAnswers.substring(0, userAnswers.length() - 1);
		
		// The arithmetic is integer: 3 right of 4 gives 303 / 4 = 75 and score5 3; all right gives
		// 101 and score5 5; 1 of 2 gives 50 and score5 2.
		int score100 =
		   Math.round((rightChapterCount * 101) / et.blanks.size());
		int score5 = score100 / 20;
		
		// Written into the shared exercise map, so onViewCreated can show this score and answer on
		// a later visit.
		et.exerData.put("ExerciseScore5", score5);
		et.exerData.put("ExerciseAnswer", ansString);
		
		String answers = (String)et.exerData.get("Answer");
		if (answers != null)
		{
			String ansString2 = "【" +
							answers.replace("^", "】【") +
							"】";
			String html =
				String.format(Locale.CHINESE,
							  "正确答案：" + "%s",
							  ansString2);
			et.tipView.setText(html);
		}
		
		if (score5 >= 3)
		{
			et.scoreIcon.setImageLevel(1);
			if (tip)
				et.activity.playRightSound();
		}
		else if (score5 >= 0)
		{
			et.scoreIcon.setImageLevel(0);
			if (tip)
				et.activity.playWrongSound();
		}
		else
		{
			et.scoreIcon.setImageLevel(2);
		}
		
		// Flags the current unit's game item with DataUpdate only for a positive exerciseBookId
		// and a non-negative unit index.
		if (et.activity.gameItems != null &&
			et.activity.exerciseUnitIndex >= 0 &&
			et.activity.exerciseBookId > 0)
			et.activity.gameItems.get(et.activity.exerciseUnitIndex)
			.put("DataUpdate", 1);
		
		// The result is posted as message 29 only for a positive exerciseBookId; otherwise it is
		// kept only in the map.
		if (et.activity.exerciseBookId > 0)
		{
			int exerciseId = (int)et.exerData.get("ID");
			
			HashMap<String, String> params =
				new HashMap<String, String>();
			params.put("unitid", String.valueOf(et.activity.exerciseBookId));
			params.put("exerindex", String.valueOf(et.activity.exerciseIndex));
			params.put("exerid", String.valueOf(exerciseId));
			params.put("score5", String.valueOf(score5));
			params.put("score100", String.valueOf(score100));
			params.put("answer", ansString);
			HttpRequestTask ht = new HttpRequestTask(
				"https://api.example/v3/exerdata/submitexer",
				29,
				params,
				et.activity);
			ht.executeOnExecutor(TaskExecutors.taskExecutor);
		}
		
		// Marked as submitted whether or not the result was posted.
		et.exerData.put("Submited", 1);
	}
}
