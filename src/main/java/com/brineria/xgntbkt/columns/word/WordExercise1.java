/*
 * Shows one multiple-choice usage exercise for the word at the unit's StudyingIndex, taken from
 * the shared app state. If the index or the word's exercises are missing, onViewCreated navigates
 * back to the word main screen; otherwise it builds the title, the navigation buttons, an optional
 * picture, a highlighted question and one lettered option view per line of option text. Option
 * touches, button clicks and the countdown go to helper objects that are handed this fragment.
 * updateStatistics recomputes unit-wide scores into unitInfo and redraws the three stars,
 * sendWordReport posts the current word's progress, and onDestroyView cancels the timer.
 */
package com.brineria.xgntbkt.columns.word;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.application.MainApp;
import com.brineria.xgntbkt.columns.wordunit.CountdownTask;
import com.brineria.xgntbkt.columns.diandu.TouchListener;
import com.brineria.xgntbkt.userdata.BookInfo;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import com.brineria.xgntbkt.utilitis.AudioUtils;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import compat.ResourceHelper;
import textutil.AppUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class WordExercise1 extends BaseFragment {
	/**
	 * Read once when the fragment is constructed, so the fragment keeps the unit that was current
	 * then; wordList is the same list object as unitInfo.m_wordlist.
	 */
	public final BookInfo.UnitInfo unitInfo = MainApp.appState.unitInfo;
	public final ArrayList<TextbookSentences.WordItem2> wordList = unitInfo.m_wordlist;
	public TextbookSentences.ExerciseItem currentExercise;
	public Button prevButton, nextButton;
	public ImageView star1Image, star2Image, star3Image;
	public LinearLayout optionsLayout;
	public TextView tipsView;
	/**
	 * onViewCreated resets these to 0 and selectedIndex to -1, which matches none of the option
	 * tags 0..n-1.
	 */
	public int readStars, answerState, selectedIndex;
	public TextbookSentences.WordItem2 currentWord;
	public String requestTag;
	public CountdownTask timer; //计时器

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentTag = "WordExercise1";
		return inflater.inflate(R.layout.fragment_wordexercise1, container, false);
	}

	@Override
	public final void onDestroyView()
	{
		super.onDestroyView();
		// The timer is created only at the end of onViewCreated, so it is still null when the view
		// left early through the navigate branch.
		if(timer!=null) timer.cancel();
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mainActivity.setPageTitle(MainApp.appState.menuId, MainApp.appState.title);

		// The size check guards get(); the second test repeats it because currentWord stays null
		// when the index is past the end.
		if(unitInfo.StudyingIndex < wordList.size())
			currentWord = wordList.get(unitInfo.StudyingIndex);
		if(unitInfo.StudyingIndex >= wordList.size() || currentWord==null || currentWord.exercises==null){
			mainActivity.navController.navigate(R.id.id_wordmain);
			return;
		}

		mainActivity.setPageTitle(unitInfo.unitname, currentWord.word);
		TextView tvTitle = (TextView) betRootView.findViewById(R.id.tvTitle);

		prevButton = (Button)betRootView.findViewById(R.id.btPre);
		nextButton = (Button)betRootView.findViewById(R.id.btNxt);
		star1Image = (ImageView)betRootView.findViewById(R.id.ivStar1);
		star2Image = (ImageView)betRootView.findViewById(R.id.ivStar2);
		star3Image = (ImageView)betRootView.findViewById(R.id.ivStar3);
		readStars = answerState = 0;
		selectedIndex = -1;

		betRootView.findViewById(R.id.ivBack).setOnClickListener(new BackClickListener(this));
		betRootView.findViewById(R.id.ivMenu).setVisibility(View.INVISIBLE);

		int wordcount = wordList.size();
		// Shows a 1-based position, e.g. StudyingIndex 2 in a 10-word list gives "运用练习 3/10".
		tvTitle.setText(String.format(Locale.CHINESE,"运用练习 %d/%d", unitInfo.StudyingIndex+1, wordcount));
		if(unitInfo.StudyingIndex==0)
			prevButton.setVisibility(View.INVISIBLE);
		else
			prevButton.setVisibility(View.VISIBLE);
		// With 3 exercises and exerciseIndex 1, 1 < 2 gives "继续"; on the last exercise the label
		// depends on whether this is the last word ("结束") or not ("下一个").
		if(currentWord.exerciseIndex<currentWord.exercises.size()-1)
			nextButton.setText("继续");
		else if(unitInfo.StudyingIndex==wordcount-1)
			nextButton.setText("结束");
		else
			nextButton.setText("下一个");

		// Requires exerciseIndex to lie within the word's exercise list.
		currentExercise = currentWord.exercises.get(currentWord.exerciseIndex);
		String image_name = currentExercise.imageName;
		if(image_name==null) image_name="";

		ImageView ivExercise = (ImageView)betRootView.findViewById(R.id.ivExercise);
		TextView tvExerciseInfo = (TextView)betRootView.findViewById(R.id.tvExerciseInfo);
		// A name longer than 2 characters counts as an image; null was mapped to "", so it hides
		// the picture. Width is the screen minus 152dp in pixels, height 3/4 of that: at 1080 px
		// and density 3, 1080 - 456 = 624 and height 468.
		if (image_name.length()>2) {
			tvExerciseInfo.setText("请根据题干和图片，选出正确的选项。");
			int wd = MainApp.screenWidth - (int)(152f*MainApp.density+0.5f);
			int hd = (int)(0.75*wd);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)ivExercise.getLayoutParams();
			lp.height = hd;
			ivExercise.setLayoutParams(lp);

			// Looks under filesDir + "/book" + bookCode + "/img/"; a missing file shows the
			// load-failure drawable scaled to the same size.
			File image_file = new File(AppUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.appState.bookCode, "/img/", image_name));
			if(image_file.exists())
				ivExercise.setImageURI(Uri.fromFile(image_file));
			else
				ivExercise.setImageBitmap(AudioUtils.loadImage(mainActivity, R.drawable.img_load_failure, wd, hd, false));
		} else {
			tvExerciseInfo.setText("请根据题干，选出正确的选项。");
			ivExercise.setVisibility(View.GONE);
		}

		TextView tvQuestion = (TextView) betRootView.findViewById(R.id.tvQuestion);
		String question = currentExercise.question;
		if(!TextUtils.isEmpty(question)) {
			//以Html显示题干，空格处高亮
			int hintPos = question.indexOf("^");
			// Text from the first "^" on is dropped, and each "___" becomes a five-underscore
			// blank on a green background, e.g. "I ___ it^x" shows "I _____ it".
			tvQuestion.setText(Html.fromHtml( (hintPos >= 0 ? question.substring(0, hintPos) : question)
					.replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>") ));
		} else
			tvQuestion.setText("");

		Button btSave = (Button)betRootView.findViewById(R.id.btAddword);
		btSave.setText("加入单词本");
		Drawable draw1 = getResources().getDrawable(R.drawable.ic_add_word);
		int ws = getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
		// setCompoundDrawables draws with the bounds already set, so the 24dp square must be set
		// first.
		draw1.setBounds(0, 0, ws, ws);
		btSave.setCompoundDrawables(null, draw1, null, null);
		btSave.setOnClickListener(new BackButtonListener(this));

		TouchListener tListener = new TouchListener(9, this);
		optionsLayout = (LinearLayout)betRootView.findViewById(R.id.llItems);
		String answer_choice = currentExercise.optionsText;
		if(answer_choice==null) answer_choice="";
		// Options are separated by CRLF; empty text splits into one empty string, giving a single
		// "A. " option.
		String[] options = answer_choice.split("\r\n");
		for(int i=0; i < options.length; i++)
		{
			// 65 is 'A', so index 0 becomes "A. ", 1 becomes "B. ".
			String abcd = (char) (65 + i)+". "+options[i];
			TextView tv = new TextView(mainActivity);
			tv.setGravity(Gravity.START);
			tv.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.START;
			lp.setMargins(
					getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
			tv.setLayoutParams(lp);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			tv.setPadding(0,
					getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
					getResources().getDimensionPixelSize(R.dimen.App_size_dp4));

			tv.setText(abcd);
			tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
			tv.setBackgroundResource(R.drawable.gradual_blue);

			// The icon may be null; bounds are set only when it loaded, and a null left drawable
			// just shows no icon.
			Drawable drawable = ResourceHelper.loadDrawable(mainActivity, R.drawable.shape_none); //选项左侧图标
			if (drawable != null) {
				int iconSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
				drawable.setBounds(0, 0, iconSize, iconSize);
			}
			tv.setCompoundDrawablePadding(0);
			tv.setCompoundDrawables(drawable, null, null, null);

			//设置ontouch事件
			tv.setOnTouchListener(tListener);
			// The zero-based index tag lets the one shared touch listener tell which option was
			// touched.
			tv.setTag(i);
			optionsLayout.addView(tv);
		}

		// Needs currentWord and the three star views, which is why it runs after they are set.
		updateStatistics(); //更新各项统计数据
		LetterAdapter letterAdapter = new LetterAdapter(this);
		// One adapter handles both buttons.
		prevButton.setOnClickListener(letterAdapter);
		nextButton.setOnClickListener(letterAdapter);

		tipsView = (TextView)betRootView.findViewById(R.id.tvTips);
		tipsView.setOnClickListener(new MembershipPrompt(this));

		//创建计时器
		timer = new CountdownTask(17, this);
	}

	@Override
	public final void onAddWordResult(int cmd, String bookCode, JSONArray resArr, String result)
	{
		// Only command 72 results whose bookCode equals requestTag are handled; others are
		// ignored.
		if(cmd==72 && bookCode.equals(requestTag)){
			String word = currentWord.word;
			String note;

			if(result.equals("OK")){
				MainApp.appState.wordAdded = true;
				note = AppUtils.joinText("添加单词“", word, "”成功。");
			} else
				note = AppUtils.joinText("未能正确添加单词“", word, "，请稍后再试。");
			Toast.makeText(mainActivity, note, Toast.LENGTH_SHORT).show();
		}
	}

	//统计单元内各单词的进度与星级，并刷新当前单词的三颗星
	public final void updateStatistics() {
		// A negative unit id skips both the statistics and the star refresh.
		if(unitInfo._id < 0) return;
		double readSocre = 0;
	    double writeSocre = 0;
		double useSocre = 0;
	    int wrongcount = 0, finished = 0, totalstars = 0;

		for(int i=0; i < unitInfo.m_wordlist.size(); i++)
		{
			TextbookSentences.WordItem2 eachword = unitInfo.m_wordlist.get(i);

			// A word is finished when read and write progress both exceed 2, and listen and speak
			// each exceed 2 or are -1.
			if(eachword.readProgress>2 && eachword.writeProgress>2
				&& (eachword.listenProgress==-1 || eachword.listenProgress>2)
				&& (eachword.speakProgress==-1 || eachword.speakProgress>2))
				finished ++;

			// Only positive progress is summed; listen and speak share the use sum.
			if(eachword.readProgress>0) readSocre += eachword.readProgress;
			if(eachword.writeProgress>0) writeSocre += eachword.writeProgress;
			if(eachword.listenProgress>0) useSocre += eachword.listenProgress;
			if(eachword.speakProgress>0) useSocre += eachword.speakProgress;

			if(eachword.readStars>2) totalstars ++;
			if(eachword.writeStars>2) totalstars ++;
			if(eachword.listenStars>2) totalstars ++;
			if(eachword.speakStars>2) totalstars ++;
			// Counts each skill with non-negative progress but fewer than 3 stars, so -1 skills
			// never count.
			if(eachword.readProgress>=0 && eachword.readStars<3) wrongcount ++;
			if(eachword.writeProgress>=0 && eachword.writeStars<3) wrongcount ++;
			if(eachword.listenProgress>=0 && eachword.listenStars<3) wrongcount ++;
			if(eachword.speakProgress>=0 && eachword.speakStars<3) wrongcount ++;
		}
		unitInfo.donecount = finished;
		if(unitInfo.wordcount > 0){
			// Average progress per word over 10, truncated: 250 over 5 words gives 50 / 10 = 5.
			// Divides by unitInfo.wordcount, not the list size.
			unitInfo.readscore = (int)(readSocre/unitInfo.wordcount/10);
			unitInfo.writescore = (int)(writeSocre/unitInfo.wordcount/10);
		} else {
			unitInfo.readscore = 0;
			unitInfo.writescore = 0;
		}
		// Two questions per word are taken as read and write; with 30 questions and 10 words, 10
		// remain, so a use sum of 200 gives 200 / 10 / 10 = 2.
		if(unitInfo.m_questionCount - unitInfo.wordcount*2 > 0)
			unitInfo.usescore = (int)(useSocre/(unitInfo.m_questionCount - unitInfo.wordcount*2)/10);
		else
			unitInfo.usescore = 0;
	    unitInfo.wordwrongcount = wrongcount;
		DecimalFormat f = new DecimalFormat("0.0");
		// Stars as a percentage of all questions to one decimal, e.g. 18 of 30 gives "60.0%".
		unitInfo.wordrightrate = f.format(totalstars*100.0/unitInfo.m_questionCount)+"%";

		//更新当前单词的星级
	    if(currentWord.readStars>=3) star1Image.setImageResource(R.drawable.ic_star_on);
	    else star1Image.setImageResource(R.drawable.ic_star_off);
		if(currentWord.writeStars>=3) star2Image.setImageResource(R.drawable.ic_star_on);
		else star2Image.setImageResource(R.drawable.ic_star_off);

		// With neither listen nor speak present, the third star needs 3+ read and write stars;
		// otherwise each of listen and speak must be absent (below 0) or at least 3.
		if(currentWord.listenStars==-1 && currentWord.speakStars==-1){ //无听说题时按读写星级判断
			if(currentWord.readStars>=3 && currentWord.writeStars>=3)
				star3Image.setImageResource(R.drawable.ic_star_on);
			else
				star3Image.setImageResource(R.drawable.ic_star_off);
		} else {
			if((currentWord.listenStars<0 || currentWord.listenStars>=3)
				&& (currentWord.speakStars<0 || currentWord.speakStars>=3))
				star3Image.setImageResource(R.drawable.ic_star_on);
			else
				star3Image.setImageResource(R.drawable.ic_star_off);
		}
	}

	//提交当前单词的进度
	public final void sendWordReport()
	{
		if(unitInfo._id < 0) return;

		// Sent in this order as strings under code 111: question count, word id, exercise count
		// plus 2, then read, write, listen and speak progress.
		String bookcode = String.valueOf(unitInfo.m_questionCount);
		String wordid = String.valueOf(currentWord.wordId);
		String weektype = String.valueOf(currentWord.exercises.size()+2);
		String readprogress = String.valueOf(currentWord.readProgress);
		String writeprogress = String.valueOf(currentWord.writeProgress);
		String listenprogress = String.valueOf(currentWord.listenProgress);
		String speakprogress = String.valueOf(currentWord.speakProgress);
		new ApiRequest(mainActivity).sendReport(String.valueOf(111),
				bookcode, wordid, weektype, readprogress, writeprogress, listenprogress, speakprogress);
	}
}
