/*
 * Shows one word of the selected unit for pronunciation practice. onViewCreated takes the word at
 * studyUnit.StudyingIndex and fills in the text, title and navigation buttons. It tags each audio
 * view with the file path to play and hands it to listener objects that receive this fragment.
 * onWordBookResult reports the outcome of a word-book add or remove request, and updateStudyStats
 * recomputes the unit's aggregate scores and the current word's three stars. onDestroyView
 * releases the MediaPlayer and AudioHelper and cancels the auto-next timer.
 */
package com.brineria.xgntbkt.columns.word;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.application.MainApp;
import com.brineria.xgntbkt.columns.wordunit.AutoNextTimer;
import com.brineria.xgntbkt.userdata.BookInfo.UnitInfo;
import com.brineria.xgntbkt.utilitis.AudioHelper;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

import callbacks.PlaybackCompletionListener;
import model.WordItem2;

/*************************************************************************
 * 了解单词读音（Pronunciation）
 **************************************************************************/
public class WordRead extends BaseFragment {
	/**
	 * Captured from the global app state when the fragment is constructed; wordList is the same
	 * raw list as studyUnit.m_wordlist, and its elements are cast to WordItem2 where they are
	 * read.
	 */
	public final UnitInfo studyUnit=MainApp.appState.unitInfo;//选择的课程的某个单元
    public final ArrayList wordList=studyUnit.m_wordlist;//这个单元的单词列表
    public WordItem2 currentWord;
    public Button prevButton,nextButton;
    public ImageView audioView0,audioView1;//播放单词发音按钮
    public ImageView playRecordImage,recordImage;
    public ImageView shield1View,shield2View,shield3View,shield4View,shield5View;
    public ImageView star1View,star2View,star3View;
    public TextView scoreText,hisScoreText,commentText,recordText,wordText;
    public LinearLayout hisScoreLayout;
    public LinearLayout shieldLayout,scoreLayout;
	public MediaPlayer mediaPlayer;
	public AudioHelper audioHelper;
	/**
	 * Stays null until assigned outside this class; onDestroyView cancels it if set.
	 */
	public AutoNextTimer autoNextTimer=null;
	public int autoEndSeconds;
    /**
     * Only a word-book response whose url equals this tag is reported to the user.
     */
    public String requestTag;
    
    public boolean resultPending;
	public boolean playFinished;
	public int playbackRound;
	/**
	 * Reset to 0 on every onViewCreated, before any playback is started.
	 */
	public int pendingPlayIndex;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) 
	{
    	logTag="WordRead";
		return inflater.inflate(R.layout.fragment_wordread, container,false);
	}
    
    @Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Stop is called only while playing, and the player is always released; the field is
		// nulled so that no later code touches a released player.
		if (mediaPlayer!=null)
		{
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer=null;
		}
		if (audioHelper!=null)
		{
			audioHelper.release();
			audioHelper=null;
		}
		if (autoNextTimer!=null)
		{
			autoNextTimer.cancel();
			autoNextTimer=null;
		}
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mainActivity.setTitleBar(MainApp.appState.bookType,MainApp.appState.title);
		// Clamps an out-of-range index to the first word, so the wordList.get below gets a valid
		// position when the list has at least one entry.
		if (studyUnit.StudyingIndex>=wordList.size())
			studyUnit.StudyingIndex=0;
        mediaPlayer=new MediaPlayer();
		
		TextView titleText=(TextView)rootView.findViewById(R.id.tvTitle);		
		wordText=(TextView)rootView.findViewById(R.id.tvWorden);
		TextView wordcnText=(TextView)rootView.findViewById(R.id.tvWordcn);
		TextView phoneticText=(TextView)rootView.findViewById(R.id.tvPhonetic);
		audioView0=(ImageView)rootView.findViewById(R.id.ivAudio0);
		audioView1=(ImageView)rootView.findViewById(R.id.ivAudio1);
		prevButton=(Button)rootView.findViewById(R.id.btPre);		
		nextButton=(Button)rootView.findViewById(R.id.btNxt);		
        shieldLayout=(LinearLayout)rootView.findViewById(R.id.llShield);
        scoreLayout=(LinearLayout)rootView.findViewById(R.id.llScore);
        RelativeLayout playRecordLayout=(RelativeLayout)rootView.findViewById(R.id.rlPlayRecord);
        RelativeLayout recordLayout=(RelativeLayout)rootView.findViewById(R.id.rlRecord);
        TextView playRecordText=(TextView)rootView.findViewById(R.id.tvPlayrecordText);
		recordText=(TextView)rootView.findViewById(R.id.tvRecordText);
        playRecordImage=(ImageView)rootView.findViewById(R.id.ivPlayrecord);
        recordImage=(ImageView)rootView.findViewById(R.id.ivRecord);
        scoreText=(TextView)rootView.findViewById(R.id.tvScore);
        commentText=(TextView)rootView.findViewById(R.id.tvComment);
        shield1View=(ImageView)rootView.findViewById(R.id.ivShield1);
        shield2View=(ImageView)rootView.findViewById(R.id.ivShield2);
        shield3View=(ImageView)rootView.findViewById(R.id.ivShield3);
        shield4View=(ImageView)rootView.findViewById(R.id.ivShield4);
        shield5View=(ImageView)rootView.findViewById(R.id.ivShield5);
        hisScoreLayout=(LinearLayout)rootView.findViewById(R.id.llHisScore);
        hisScoreText=(TextView)rootView.findViewById(R.id.tvHisScore);
        TextView wordfromText=(TextView)rootView.findViewById(R.id.tvWordfrom);
        LinearLayout starLayout=(LinearLayout)rootView.findViewById(R.id.llStar);
        star1View=(ImageView)rootView.findViewById(R.id.ivStar1);
        star2View=(ImageView)rootView.findViewById(R.id.ivStar2);
        star3View=(ImageView)rootView.findViewById(R.id.ivStar3);

		currentWord=(WordItem2)wordList.get(studyUnit.StudyingIndex);
        mainActivity.setTitleBar(studyUnit.unitname,currentWord.word);
		
        PlayAudioListener readListener=new PlayAudioListener(this);
        PrevNextListener prevnextListener=new PrevNextListener(this);
		rootView.findViewById(R.id.ivBack).setOnClickListener(new BackListener(this));
		rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuListener(this));
		
		// The counter uses studyUnit.wordcount, not wordList.size(); for example, index 4 with
		// wordcount 20 shows "读音（第5/20个）". _id -100 selects the word-book variant of the title.
		int wcount=studyUnit.wordcount;
		String t="读音（第%d/%d个）";
		if (studyUnit._id==-100) t="单词本-读音（第%d/%d个）";
        titleText.setText(String.format(Locale.CHINESE,t, studyUnit.StudyingIndex+1,wcount));		
		// There is no previous word on the first entry, so the button is hidden, though it keeps
		// its space.
		if (studyUnit.StudyingIndex==0) prevButton.setVisibility(View.INVISIBLE);
		else prevButton.setVisibility(View.VISIBLE);
		// In play mode 1 the next button reads "结束" on the last word and "下一个" otherwise; every
		// other mode shows "继续".
		if (MainApp.settings.playMode==1)
		{
			if (studyUnit.StudyingIndex==wcount-1) nextButton.setText("结束");
			else nextButton.setText("下一个");			
		}
		else nextButton.setText("继续");			
        prevButton.setOnClickListener(prevnextListener);
		nextButton.setOnClickListener(prevnextListener);

		Button btAddword=(Button)rootView.findViewById(R.id.btAddword);
		Drawable d;
		// For the word-book unit (_id -100) the button removes the word; for any other unit it
		// adds it.
		if (studyUnit._id==-100) {
			btAddword.setText("移出单词本");
			d = getResources().getDrawable(R.drawable.ic_remove_word);
		} else {
			btAddword.setText("加入单词本");
			d = getResources().getDrawable(R.drawable.ic_add_word);
		}
		// setCompoundDrawables draws with the drawable's own bounds, so a 24dp square is set here
		// before the icon is placed above the text.
		d.setBounds(0,0,
				getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
				getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
		btAddword.setCompoundDrawables(null,d,null,null);
		btAddword.setOnClickListener(new WordBookToggleListener(this));

        wordText.setText(currentWord.word);
		// A '|' in the translation separates meanings; each one is turned into an HTML line break.
		wordcnText.setText(Html.fromHtml(currentWord.translation.replace("|","<br>")));
		phoneticText.setText(currentWord.phonetic);
        // Recording time grows by one second per 12 characters: "pronunciation" (13 chars) gives
        // 13/12+2 = 3 seconds, and any word under 12 chars gives 2.
        autoEndSeconds = currentWord.word.length() / 12 + 2;
       	String sentenceSamples=String.format(Locale.CHINESE,"点击录音，%d秒后自动结束",autoEndSeconds);

        recordText.setText(sentenceSamples);
        
        // The word-book unit hides the stars and the best-score line and never calls
        // updateStudyStats.
        if (studyUnit._id==-100)
        {
            starLayout.setVisibility(View.GONE);
            hisScoreLayout.setVisibility(View.GONE);
            wordfromText.setVisibility(View.INVISIBLE);
        }
        else
        {
            starLayout.setVisibility(View.VISIBLE);
            wordfromText.setVisibility(View.GONE);
            // Shown only when readScore is positive, but the value displayed is bestScore divided
            // by 10 with one decimal, e.g. 85 becomes "8.5".
            if (currentWord.readScore > 0) {
                String h = helpers.AppUtils.labelValue("本人最高得分：",new DecimalFormat("0.0").format((float)currentWord.bestScore / 10));
                hisScoreText.setText(h);
                hisScoreLayout.setVisibility(View.VISIBLE);
            } else hisScoreLayout.setVisibility(View.GONE);
			updateStudyStats();
        }

        pendingPlayIndex=0;
        // Only an existing, non-empty regular file enables the view; the tag carries the path for
        // the shared PlayAudioListener.
        String wavFile=MainApp.filesDir+"/book"+MainApp.appState.bookId+"/audio/"+currentWord.audioName;
        File f = new File(wavFile);
        if (f.exists() && f.isFile() && f.length() > 0)
        {
            audioView0.setTag(wavFile);
            audioView0.setImageLevel(1);
            audioView0.setOnClickListener(readListener);
            audioView0.setEnabled(true);
        }
        else
        {
            audioView0.setImageLevel(0);
            audioView0.setEnabled(false);
        }

        wavFile=MainApp.filesDir+"/book"+MainApp.appState.bookId+"/audio/"+currentWord.playRecordIcon;
        f = new File(wavFile);
        if (f.exists() && f.isFile() && f.length() > 0) {
            audioView1.setTag(wavFile);
            audioView1.setImageLevel(1);
            audioView1.setOnClickListener(readListener);
            audioView1.setEnabled(true);
        } else {
            audioView1.setImageLevel(0);
            audioView1.setEnabled(false);
        }

        // The path is built from the voiceId prefix plus wordAudio with a ".wav" ending. Image
        // level 1 marks that the file exists.
        wavFile=MainApp.filesDir+"/book"+MainApp.appState.bookId+"/audio/"+MainApp.settings.voiceId+"_";
        wavFile=helpers.AppUtils.resolvePath(new StringBuilder(wavFile),currentWord.wordAudio,".wav");
        f = new File(wavFile);
        if (f.exists() && f.isFile() && f.length() > 0)
        	playRecordImage.setImageLevel(1);
        else playRecordImage.setImageLevel(0);
        // The layout, text and image all carry the same path and listener, so a tap on any of them
        // plays the same file, even when the file is missing.
        playRecordLayout.setTag(wavFile);
        playRecordLayout.setOnClickListener(readListener);
        playRecordText.setTag(wavFile);
        playRecordText.setOnClickListener(readListener);
        playRecordImage.setOnClickListener(readListener);
        playRecordImage.setTag(wavFile);
		recordLayout.setOnClickListener(new RecordListener(this));

        // Completion handling receives this fragment, the recording prompt text and the constant
        // 4.
        mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this, sentenceSamples, 4));
		// Shield and score panels start hidden on each new word.
		shieldLayout.setVisibility(View.INVISIBLE);
		scoreLayout.setVisibility(View.INVISIBLE);
		// 连续播放模式下自动播放第一个可用的发音
		if (MainApp.settings.playMode==1)
		{
			if (audioView0.isEnabled()) readListener.onClick(audioView0);
			else if (audioView1.isEnabled()) readListener.onClick(audioView1);
		}
	}
    
	@Override
    public final void onWordBookResult(int id,String url, JSONArray jlist, String result){
		// Only request id 72 with a url matching requestTag is handled. A result of "OK" also sets
		// wordBookChanged, and the verb in the message follows the unit type.
		if (id==72){
			if ((url.equals(requestTag))) {
				String action=studyUnit._id==-100?"移出":"添加";
				String resultString;
				if (result.equals("OK")) {
					MainApp.appState.wordBookChanged=true;
					resultString=action + "单词“"+currentWord.word+"”成功。";
				}
				else resultString="未能正确"+action+"单词“"+currentWord.word+"，请稍后再试。";
				Toast toast = Toast.makeText(mainActivity, resultString, Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	public final void updateStudyStats() {
		// Units with a negative _id, the word book included, get no aggregate stats and no star
		// update.
		if (studyUnit._id<0) return;

		int donecount=0;
		int rightcount=0, wrongcount=0;
		double readscore=0,writescore=0,usescore=0;
		for (int i=0; i<studyUnit.m_wordlist.size(); i++) {
			WordItem2 word = (WordItem2) studyUnit.m_wordlist.get(i);
			// A word counts as done when both best read and best write scores exceed 2, and each
			// shield score is either -1 or above 2.
			if (word.bestScore>2 && word.bestWriteScore>2 &&
					(word.shieldScore2==-1 || word.shieldScore2>2) &&
					(word.shieldScore1==-1 || word.shieldScore1>2)) donecount++;
			// Only positive scores add to the sums, so a word with -1 adds nothing.
			if (word.bestScore>0) readscore+=word.bestScore;
			if (word.bestWriteScore>0) writescore+=word.bestWriteScore;
			if (word.shieldScore2>0) usescore+=word.shieldScore2;
			if (word.shieldScore1>0) usescore+=word.shieldScore1;
			// Right counts each of four current scores above 2. Wrong counts a pair whose best
			// score is 0 or more while the current score is below 3; e.g. bestScore 5 with
			// readScore 2 adds one wrong.
			if (word.readScore>2) rightcount++;
			if (word.writeScore>2) rightcount++;
			if (word.shieldScore3>2) rightcount++;
			if (word.shieldScore4>2) rightcount++;
			if (word.bestScore>=0 && word.readScore<3) wrongcount++;
			if (word.bestWriteScore>=0 && word.writeScore<3) wrongcount++;
			if (word.shieldScore2>=0 && word.shieldScore3<3) wrongcount++;
			if (word.shieldScore1>=0 && word.shieldScore4<3) wrongcount++;
		}
		studyUnit.donecount=donecount;
		
		if (studyUnit.wordcount>0)
		{
			// Average best score per word divided by 10 and truncated: a sum of 850 over 10 words
			// gives 85/10 = 8.5, stored as 8.
			studyUnit.readscore=(int)(readscore/studyUnit.wordcount/10);
			studyUnit.writescore=(int)(writescore/studyUnit.wordcount/10);
		}
		else studyUnit.readscore=studyUnit.writescore=0;
		
		// Use questions are the total minus two per word (read and write); 30 questions with 10
		// words leaves 10. With none left, usescore is 0.
		if (studyUnit.m_questionCount-studyUnit.wordcount*2>0)
			studyUnit.usescore=(int)(usescore/(studyUnit.m_questionCount-studyUnit.wordcount*2)/10);
		else studyUnit.usescore=0;
		
		studyUnit.wordwrongcount=wrongcount;
		// With 15 right out of 30 questions this stores "50.0%".
		double f=rightcount*100.0/studyUnit.m_questionCount;
		studyUnit.wordrightrate=new DecimalFormat("0.0").format(f)+"%";

		// Stars 1 and 2 reflect the current, not the best, read and write scores at 3 or more.
		if (currentWord.readScore>=3)
			star1View.setImageResource(R.drawable.ic_star_on);
		else star1View.setImageResource(R.drawable.ic_star_off);
		if (currentWord.writeScore>=3)
			star2View.setImageResource(R.drawable.ic_star_on);
		else star2View.setImageResource(R.drawable.ic_star_off);
		// When both shield3 and shield4 are -1, star 3 requires read and write both at 3 or more.
		// Otherwise each shield score must be negative or at least 3.
		if (currentWord.shieldScore3==-1 && currentWord.shieldScore4==-1)
		{
			if (currentWord.readScore>=3 && currentWord.writeScore>=3)
				star3View.setImageResource(R.drawable.ic_star_on);
			else star3View.setImageResource(R.drawable.ic_star_off);
		}
		else if ((currentWord.shieldScore3<0 || currentWord.shieldScore3>=3) &&
				(currentWord.shieldScore4<0 || currentWord.shieldScore4>=3))
			star3View.setImageResource(R.drawable.ic_star_on);
		else star3View.setImageResource(R.drawable.ic_star_off);

	}

}
