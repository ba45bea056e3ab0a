/*
 * Runs one picture-choice exercise: onViewCreated reads the current entry of
 * activity.listeningItems, builds the image options two per row under QnPath, wires the prompt
 * audio, hint label, menu, wrong-question-book button and navigation buttons, and redraws the
 * stored choice with markers when the entry already holds a non-negative ExerciseScore5.
 * AnswerTouchListener and TipClickListener update the shared counters contn, wrong and selOpt.
 * NavClickListener turns these counters into a score when the user leaves by the next button,
 * stores it in the entry, and submits it when exerciseBookId is positive. Moving to another
 * exercise sets activity.exerciseIndex first and then calls navigateToQuestion, which picks the
 * screen from QType. onResponseData reacts only to the add/remove request whose tag was saved in
 * addRequestTag.
 */
package com.brineria.xgntbkt.columns.ceyan;

import app.audio.recording.TaskExecutors;
import app.audio.recording.HttpRequestTask;

import app.common.text.AudioConverter;
import app.support.util.helper.misc.AppConfig;
import com.brineria.xgntbkt.utilitis.MathTools;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Picture-choice exercise screen. Options are image files laid out two per row, and the rows are
 * rebuilt on every visit from activity.listeningItems[activity.exerciseIndex].
 */
public class exerType2 extends TaskExecutors {
	/**
	 * The entry shown on this screen. It is read for Media, Question, Items, Answer, ID,
	 * ExerciseScore5 and ExerciseAnswer, and the next button writes ExerciseScore5, ExerciseAnswer
	 * and Submited back into the same map.
	 */
	public HashMap<String,Object> curExercise;
	public TextView	tips;		//答案提示
	/**
	 * Created at the end of onViewCreated and restarted by TipClickListener, so the hint text
	 * reverts three seconds after the last hint tap.
	 */
	public HintTimer	hintTimer;
	public ImageView aud;
	public ImageView result;
	public Button pre;
	public Button nxt;
	/**
	 * Created in onViewCreated and released and nulled in onDestroyView; AudioClickListener
	 * returns when it is null.
	 */
	public MediaPlayer audPlayer;
	/**
	 * requestTag of the latest add/remove request; onResponseData drops task 77 replies whose tag
	 * differs.
	 */
	public String addRequestTag;

	public LinearLayout qstLayout = null;//题目选项容器
	/**
	 * Option file names from Items split on CRLF; index i is also the tag of the i-th ImageView.
	 */
	public String[] qstData;		//题目选项数组
	public String QnPath;			//题目图片路径
	/**
	 * -1 until an option is released; on a revisit it is restored from ExerciseAnswer.
	 */
	public int selOpt;				//已选的图片序号
	/**
	 * contn rises on every option release and every hint use; wrong rises on every wrong release
	 * and every hint use, so a hint counts as a failed attempt.
	 */
	public int contn;				//已试次数和失败次数
	public int wrong;

	@Override
	public void onDestroyView() {
		// Setting destroyed and freeing the player here stops audio that would otherwise outlive
		// the view; nulling audPlayer makes late clicks return early.
		super.onDestroyView();
		destroyed = true;
		if(audPlayer!=null){
			if(audPlayer.isPlaying()){audPlayer.stop();}
			audPlayer.release();
			audPlayer=null;
		}
		if(hintTimer!=null){
			hintTimer.cancel();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		// TAG and layoutId are handed to the superclass before the layout is inflated.
		super.TAG = "ExerType2";
		super.layoutId = R.layout.fragment_exertype2;
		View view = inflater.inflate(R.layout.fragment_exertype2,container, false);
		return view;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onViewCreated(View view, Bundle savedInstanceState) {
		boolean fromViewCreated = true;
		// Leave before super.onViewCreated when exerciseIndex is past the list or the entry is null.
		// The destination depends on whether exerciseBookId is -200.
		if(activity.exerciseIndex<activity.listeningItems.size()){
			curExercise = activity.listeningItems.get(activity.exerciseIndex);
			if(curExercise==null){fromViewCreated=false;}
		}else{fromViewCreated=false;}
		if(!fromViewCreated) {
			int dstnId = R.id.id_exerbook;
			// -200 marks the wrong-question-book mode, which returns to the book list instead of
			// the start screen.
			if (activity.exerciseBookId != -200) {dstnId = R.id.id_exerstart;}
			activity.navController.navigate(dstnId,null,null);
			return;
		}
		super.onViewCreated(view,savedInstanceState);
		//01-声音按钮
		audPlayer = new MediaPlayer();
		aud = rootView.findViewById(R.id.ivAudio);
		audPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {aud.setImageLevel(0);}
		});
		audPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// Completion restores the play icon; the null check guards against a callback
				// arriving without the icon view.
				if(aud != null) resetPlayIcon(aud);
			}
		});
		TextView	title = rootView.findViewById(R.id.tvTitle);
		pre = rootView.findViewById(R.id.btPre);
		nxt = rootView.findViewById(R.id.btNxt);
		Button back = rootView.findViewById(R.id.btGoback);
		result = rootView.findViewById(R.id.ivIfdo);
		// The counters start fresh on each visit, so attempts from an earlier visit never count
		// toward the score computed on leaving.
		contn = 0;
		wrong = 0;
		selOpt = -1;
		QnPath = AudioConverter.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
				MainApp.settings.selectedGroupId, "/img/");
		ImageView baon = rootView.findViewById(R.id.ivBack);
		baon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.playClickSound();
				// The initial value is always replaced: with dialogIndex 0 the target is the book
				// list in -200 mode and the unit screen otherwise; any other dialogIndex goes to
				// the finish screen.
				int dstnId = R.id.id_ceyan;
				if(activity.dialogIndex == 0) {
					dstnId = R.id.id_exerbook;
					if (activity.exerciseBookId != -200) {dstnId = R.id.id_ceyan;}
				}else{dstnId = R.id.id_exerfinish;}
				activity.navController.navigate(dstnId, null, null);
			}
		});
		ImageView imageView = rootView.findViewById(R.id.ivMenu);
		imageView.setOnClickListener(new MenuClickListener());
		//02-习题数量
		String qCount = String.format(Locale.CHINESE,"同步测验（图片选择题） %d/%d",activity.exerciseIndex + 1,activity.listeningItems.size());
		title.setText(qCount);
		pre.setText("上一题");
		if(activity.exerciseIndex==0){pre.setVisibility(View.INVISIBLE);}//判断是否第一题
		else{pre.setVisibility(View.VISIBLE);}
		// The button text doubles as state: NavClickListener compares it to decide between the
		// next exercise and the finish screen, so both strings must stay in step.
		nxt.setText(activity.exerciseIndex==activity.listeningItems.size()-1 ? "结束" : "继续");//判断是否最后一题
		final Space space = rootView.findViewById(R.id.spGoback);
		if(activity.dialogIndex == 0) {back.setVisibility(View.GONE);space.setVisibility(View.GONE);}
		else{
			back.setVisibility(View.VISIBLE);space.setVisibility(View.VISIBLE);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {activity.navController.navigate(
						R.id.id_exerfinish, null, null);}
			});
		}
		//03-音频判断
		String fullPath;
		String audioName = (String)curExercise.get("Media");
		AudioClickListener ACL = new AudioClickListener();
		// The audio path is built by plain concatenation; only an existing non-empty regular file
		// gets the path as a tag and the active icon level.
		fullPath = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/audio/" + audioName;
		File audioFile = new File(fullPath);
		if (audioFile.exists() && audioFile.isFile() && audioFile.length()>0)
		{aud.setTag(fullPath);aud.setImageLevel(1);aud.setOnClickListener(ACL);}
		else{aud.setImageLevel(0);}
		//04-考题认读
		TextView qstnDes = rootView.findViewById(R.id.tvQuestion);
		String question =(String)curExercise.get("Question");
		if(!TextUtils.isEmpty(question)) {
			// The text before '^' is the prompt, and the text after it is the hint that
			// TipClickListener shows; without '^' the whole text is the prompt.
			int hintPos = question.indexOf("^");
			if (hintPos >= 0) question = question.substring(0, hintPos);
			qstnDes.setText(question);
			// The prompt text gets the same path as its tag even when no audio file exists;
			// AudioClickListener then stops at its fileExists check.
			qstnDes.setTag(fullPath);
			qstnDes.setOnClickListener(ACL);
		}
		//05-题型介绍
		TextView exer = rootView.findViewById(R.id.tvExerciseInfo);
		String eInfo = "    请根据题干，选出正确的图片。";
		exer.setText(eInfo);
		//06-提示
		tips = rootView.findViewById(R.id.tvTips);
		tips.setOnClickListener(new TipClickListener());
		//07-习题选项
		qstLayout = rootView.findViewById(R.id.llQuestions);
		String QItems = (String) curExercise.get("Items");
		if (QItems != null && QItems.trim().length() > 0) {
			// Each line of Items is an image file name under QnPath.
			qstData = QItems.split("\r\n");
			AnswerTouchListener answerTouch = new AnswerTouchListener();
			LinearLayout child = null;
			for(int i=0;i<qstData.length;i++){
				// A new row starts at every even index and odd options join the previous row, so
				// five options give rows of 2, 2 and 1, and option i sits at row i/2, column i%2.
				if(i%2 == 0) {//双数
					child = new LinearLayout(activity);
					LinearLayout.LayoutParams lParams = AudioConverter.createLayoutParams(child,LinearLayout.HORIZONTAL,Gravity.CENTER,
							LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					lParams.gravity = Gravity.CENTER;
					child.setLayoutParams(lParams);
					qstLayout.addView(child);
				}
				ImageView imgvw =new ImageView(activity);
				LinearLayout.LayoutParams imgPara = new LinearLayout.LayoutParams(
						getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
						getResources().getDimensionPixelSize(R.dimen.App_size_dp96));
				imgPara.gravity = Gravity.CENTER;
				//设定边界宽度(左,上,右,下)
				imgPara.setMargins(
						getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
						getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
						getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
						getResources().getDimensionPixelSize(R.dimen.App_size_dp8));//左上右下
				imgvw.setLayoutParams(imgPara);
				imgvw.setBackgroundResource(R.drawable.gradual_bluefull);//for border
				File imgFile = new File(QnPath + qstData[i]);
				// A missing file shows a failure image at the same size, so the grid keeps its
				// shape.
				if(imgFile.exists()){
					Uri uri = Uri.fromFile(imgFile);
					imgvw.setImageURI(uri);
				}else{//Image is missing
					imgvw.setImageBitmap(AppConfig.loadScaledBitmap(activity,R.drawable.img_load_failure,
							getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
							getResources().getDimensionPixelSize(R.dimen.App_size_dp96),false));
				}
				imgvw.setScaleType(ImageView.ScaleType.FIT_XY);
				imgvw.setOnTouchListener(answerTouch);
				// The tag carries the option index that AnswerTouchListener reads back as selOpt.
				imgvw.setTag(i);
				child.addView(imgvw);
			}
		}
		//08-答案显示
		if(!curExercise.containsKey("ExerciseScore5")||(Integer) curExercise.get("ExerciseScore5") < 0) {
			result.setImageLevel(2);ACL.onClick(aud);	//运行题干音频
		}else{
			int score = (Integer)curExercise.get("ExerciseScore5");
			if(score>=0){
				// Scores 0 to 2 show the wrong indicator and 3 or more the right one.
				if(score<3){result.setImageLevel(0);} else {result.setImageLevel(1);}
			}else{result.setImageLevel(2);}
			// ExerciseAnswer holds the chosen index as text, as written by NavClickListener.
			selOpt = Integer.parseInt((String)curExercise.get("ExerciseAnswer"));//ImageId
			Bitmap bm = null;	int id1=0,id2=0;	double ratio = 1.0;
			int width1 = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
			int height1 = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
			int count = qstLayout.getChildCount();
			for (int i=0; i < count; i++){
				LinearLayout child1 = (LinearLayout) qstLayout.getChildAt(i);
				int count1 = child1.getChildCount();
				for (int j=0; j < count1; j++){
					String Opt = (String) curExercise.get("Answer");
					// The key answer is the integer before '^' in Answer, e.g. "3^…" gives option
					// 3; a null Answer gives -1, which matches no option.
					if(Opt!=null) {id2 = Integer.parseInt(Opt.substring(0, Opt.indexOf("^")));}
					else{id2=-1;}
					// Rebuilds the option index from row and column, the reverse of the layout
					// loop's i/2 and i%2.
					id1 = i*2+j;//取得ImageView的tag
					//判断该选项是否提交选择或作为答案
					ImageView imv;
					if(id1 == selOpt) {
						imv = (ImageView) child1.getChildAt(j);
						bm = ((BitmapDrawable) imv.getDrawable()).getBitmap();
						int img_width = bm.getWidth();
						int img_height = bm.getHeight();
						// width1 cancels, so the marker width is a sixth of the bitmap width; its
						// height is img_height*width1/(6*height1). With width1 120 and height1 88,
						// a 600x480 bitmap gets a 100x109 marker.
						ratio = 1.0*img_width/width1*(width1/6.0);
						img_width = (int) ratio;
						ratio = 1.0*img_height/height1*(width1/6.0);
						img_height = (int) ratio;
						Bitmap bitmap;
						if(id2==selOpt) {
							bitmap = AppConfig.loadScaledBitmap(activity,R.drawable.ic_right, img_width, img_height,false);
						}else{
							bitmap = AppConfig.loadScaledBitmap(activity,R.drawable.ic_wrong, img_width, img_height,false);
						}
						if(bitmap!=null) {
							// Canvas needs a mutable bitmap, so an immutable one is copied first
							// and the copy is what gets displayed.
							if(!bm.isMutable()) bm = bm.copy(Bitmap.Config.ARGB_8888, true);
							Canvas m = new Canvas(bm);
							m.save();
							m.drawBitmap(bitmap, 4, 4, new Paint());
						}
						imv.setImageBitmap(bm);
					}else if(id1 == id2){
						imv = (ImageView) child1.getChildAt(j);
						bm = ((BitmapDrawable) imv.getDrawable()).getBitmap();
						int img_width = bm.getWidth();
						int img_height = bm.getHeight();
						// Same scaling as above but with a quarter instead of a sixth, giving a
						// larger key marker drawn at the corner (0,0) rather than at (4,4).
						ratio = 1.0*img_width/width1*(width1/4.0);
						img_width = (int) ratio;
						ratio = 1.0*img_height/height1*(width1/4.0);
						img_height = (int) ratio;
						Bitmap bitmap = AppConfig.loadScaledBitmap(activity,R.drawable.ic_key_answer, img_width, img_height,false);
						if(bitmap!=null) {
							if(!bm.isMutable()) bm = bm.copy(Bitmap.Config.ARGB_8888, true);
							Canvas m = new Canvas(bm);
							m.save();
							m.drawBitmap(bitmap, 0, 0, new Paint());
						}
						imv.setImageBitmap(bm);
					}
				}
			}
		}
		//09-添加错题本
		final int exerciseId =  (int)curExercise.get("ID");
		Button add = rootView.findViewById(R.id.btAddexercise);
		Drawable drawable;
		// In -200 mode the button removes the exercise from the wrong-question book; otherwise it
		// adds it. onResponseData picks its message by the same test.
		if(activity.exerciseBookId == -200){
			add.setText("移出错题本");
			drawable = getResources().getDrawable(R.drawable.ic_remove_word);
		}else{
			add.setText("加入错题本");
			drawable = getResources().getDrawable(R.drawable.ic_add_word);
		}
		drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
				getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
		add.setCompoundDrawables(null, drawable, null, null);//只放上面
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Non-positive IDs send nothing.
				if (exerciseId > 0) {
					activity.m_Loading = true;
					String url = "https://app.example/v3/exerdata/addexercise";
					HashMap<String,String> map = new HashMap<>();
					map.put("exerid", String.valueOf(exerciseId));
					map.put("unitid", String.valueOf(activity.exerciseBookId));
					HttpRequestTask httpRequestTask = new HttpRequestTask(url, 77, map, activity);
					// Saving the tag lets onResponseData ignore replies to any other task 77
					// request.
					addRequestTag = httpRequestTask.requestTag;
					httpRequestTask.executeOnExecutor(TaskExecutors.taskExecutor);
				}
			}
		});
		//上一题和下一题共用同一监听器，提交服务器保存记录
		NavClickListener navClickListener = new NavClickListener();
		pre.setOnClickListener(navClickListener);
		nxt.setOnClickListener(navClickListener);
		hintTimer = new HintTimer(3000,3000);
	}
	@Override
	public void onResponseData(int taskCode, String Tag, JSONArray data,
								String result, byte[] dataBuffer) {
		if(taskCode == 77) {
			// Replies to other requests with the same task code are dropped by tag.
			if(!Tag.equals(addRequestTag)) {return;}
			String optName = "添加";
			if(activity.exerciseBookId == -200) optName = "移出";
			String notice="";
			// Only the exact result "OK" counts as success; anything else shows the retry message.
			if(result.equals("OK")){notice=AudioConverter.newBuilder(optName)+"错题本成功。";}
			else{notice=AudioConverter.join("未能正确",optName)+"错题本，请稍后再试。";}
			Toast.makeText(activity, notice, Toast.LENGTH_SHORT).show();
		}
	}
	public class MenuClickListener implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			if(activity.listeningItems==null) {return;}
			activity.playClickSound();
			PopupMenu popup = new PopupMenu(activity, view);
			Menu menu = popup.getMenu();
			String eacTitle;
			for (int i=0,len=activity.listeningItems.size();i<len;i++) {
				eacTitle = (String)activity.listeningItems.get(i).get("Title");
				// Item ids are index+1 and order is the index; findMenuIndex gets 1 as the offset
				// matching those ids.
				menu.add(0, i+1, i, eacTitle);
			}
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					int navIndex = AudioConverter.findMenuIndex(activity,menuItem,1);
					// exerciseIndex is set before navigating because the destination screen reads
					// it in onViewCreated.
					activity.exerciseIndex = navIndex;
					navigateToQuestion(exerType2.this,navIndex);
					return true;
				}
			});popup.show();
		}
	}
	// 音频播放
	public class AudioClickListener implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			// The clicked view's tag holds the audio path set in onViewCreated; views without one
			// do nothing.
			String audioPath = (String)view.getTag();
			if(audioPath==null){return;}
			if(!AudioConverter.fileExists(audioPath)){return;}
			if(audPlayer!=null){
				// A tap while audio plays is ignored rather than restarting it; otherwise reset
				// returns the player to the idle state that setDataSource requires.
				if(audPlayer.isPlaying()) return;
				audPlayer.reset();
			}else{return;}
			try{
				audPlayer.setDataSource(audioPath);
				audPlayer.prepare();
			}catch(IOException e)
			{e.printStackTrace();}
			audPlayer.start();
		}
	}
	
//	答案判断
	public class AnswerTouchListener implements View.OnTouchListener{
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// DOWN only shows the pressed background. UP counts as an attempt and selects this
			// option; CANCEL only restores the background.
			if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {///点击时图片背景
				view.setBackgroundResource(R.drawable.gradual_bluefull_d);
			} else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
				view.setBackgroundResource(R.drawable.gradual_bluefull);
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				// Every release counts as an attempt, including releasing the same option again.
				contn++;
				selOpt = (int)view.getTag();
				//当前选项设定
				view.setBackgroundResource(R.drawable.gradual_bluefull);
				ImageView imv = (ImageView) view;//无论对错都需要添加图片
				int tgn = (int)imv.getTag();
				Bitmap bm=null;
				// The option is decoded fresh from its file, so earlier markers are not layered
				// onto it; on a failed decode the attempt stays counted but nothing else changes.
				if(tgn>=0 && tgn<qstData.length){bm = BitmapFactory.decodeFile(QnPath + qstData[tgn]);}
				if(bm == null) return true;
				int img_width = bm.getWidth();
				int img_height = bm.getHeight();
				double ratio = 0f;
				int width1 = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
				int height1 = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
				// Marker sizing matches the restore path in onViewCreated: a sixth of the width,
				// with the height scaled by width1/height1.
				ratio = 1.0*img_width/width1*(width1/6.0);
				img_width = (int) ratio;
				ratio = 1.0*img_height/height1*(width1/6.0);
				img_height = (int) ratio;
				int id1=0,id2=0;
				String Opt = (String) curExercise.get("Answer");
				if(Opt!=null) {id2 = Integer.parseInt(Opt.substring(0, Opt.indexOf("^")));}//ImageId
				else{id2=-1;}
				Bitmap bitmap;
				if(id2 == selOpt) {
					result.setImageLevel(1);activity.playRightSound();
					bitmap = AppConfig.loadScaledBitmap(activity,R.drawable.ic_right, img_width, img_height,false);
				} else {
					result.setImageLevel(0);activity.playWrongSound();
					bitmap = AppConfig.loadScaledBitmap(activity,R.drawable.ic_wrong, img_width, img_height,false);
					// Only a wrong final choice lowers the correct share used by the score.
					wrong++;
				}
				if(bitmap!=null) {
					if(!bm.isMutable()) bm = bm.copy(Bitmap.Config.ARGB_8888, true);
					Canvas m = new Canvas(bm);
					m.save();
					m.drawBitmap(bitmap, 4, 4, new Paint());
				}
				imv.setImageBitmap(bm);
				// Redraws every other option: the key answer is re-decoded with the key marker,
				// the rest are reloaded from file, which clears markers left by an earlier
				// release.
				int count = qstLayout.getChildCount();
				for (int i=0; i < count; i++){
					LinearLayout child = (LinearLayout) qstLayout.getChildAt(i);
					int count1 = child.getChildCount();
					for (int j=0; j < count1; j++){
						id1 = i*2+j;
						if(id1 != selOpt){//非当前选择时重新显示图片
							imv = (ImageView) child.getChildAt(j);
							if(id1 == id2)//ImageId
							{
								tgn = (int)imv.getTag();
								bm = null;
								if(tgn>=0 && tgn<qstData.length){bm = BitmapFactory.decodeFile(QnPath + qstData[tgn]);}
								if(bm == null) continue;
								img_width = bm.getWidth();
								img_height = bm.getHeight();
								ratio = 1.0*img_width/width1*(width1/4.0);
								img_width = (int) ratio;
								ratio = 1.0*img_height/height1*(width1/4.0);
								img_height = (int) ratio;
								bitmap = AppConfig.loadScaledBitmap(activity,R.drawable.ic_key_answer, img_width, img_height,false);
								if(bitmap!=null) {
									if(!bm.isMutable()) bm = bm.copy(Bitmap.Config.ARGB_8888, true);
									Canvas m = new Canvas(bm);
									m.save();
									m.drawBitmap(bitmap, 0, 0, new Paint());
								}
								imv.setImageBitmap(bm);
							}else {
								File imgFile = new File(QnPath + qstData[id1]);
								if(imgFile.exists()){
									Uri uri = Uri.fromFile(imgFile);
									imv.setImageURI(uri);
								}else{//Image is missing
									imv.setImageBitmap(AppConfig.loadScaledBitmap(activity,R.drawable.img_load_failure,
											getResources().getDimensionPixelSize(R.dimen.App_size_dp120),
											getResources().getDimensionPixelSize(R.dimen.App_size_dp88),false));
								}
							}
						}
					}
				}
			}return true;
		}
	}
	// 题干提示
	public class TipClickListener implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			// Acts only while the label shows the prompt text that HintTimer restores, so repeated
			// taps during the three seconds are not counted.
			if(tips.getText().equals("点击提示")){
				// Using the hint counts as one attempt and one failure.
				contn++;wrong++;
				String question = (String)curExercise.get("Question");
				if(!TextUtils.isEmpty(question)){
					// Shows the text after '^'; with no '^', indexOf gives -1 and the whole
					// question is shown.
					question = question.substring(question.indexOf("^")+1);
					tips.setText(question);}
				// Cancelling before starting makes the three seconds run from this tap.
				hintTimer.cancel();
				hintTimer.start();
			}
		}
	}
	// 题干提示 计时器
	public class HintTimer extends CountDownTimer {
		public HintTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override	//定时过程
		public void onTick(long millisUntilFinished) {}
		@Override	//定时完成
		public void onFinish() {
			// After the fragment is detached there is no label worth updating, so the tick is
			// ignored.
			if(getActivity() == null) return;
			tips.setText("点击提示");
		}
	}
	// 切换习题
	public class NavClickListener implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			if(view==pre) {
				activity.playClickSound();
				// At the first exercise the index stays at 0 and the current exercise is reopened.
				if(activity.exerciseIndex>0){	//有习题
					activity.exerciseIndex--;
				}
				navigateToQuestion(exerType2.this,activity.exerciseIndex);
			}else if(view==nxt) {	//统计答题正确比例并请求答案更新
				// -1 means nothing was chosen. Otherwise 60 points go to a correct final choice
				// and up to 40 to the share of correct attempts. For example, 3 attempts with 1
				// wrong and a correct final choice gives 60 + 40*2/3 = 86.67, which get5Score turns into 4.
				int score = -1;
				if(selOpt>=0){
					int id2=0;
					String Opt = (String) curExercise.get("Answer");
					if(Opt!=null){id2 = Integer.parseInt(Opt.substring(0, Opt.indexOf("^")));}
					else{id2 = -1;}
					double yr2 = 0f;//60
					yr2 = (id2==selOpt) ? 60 : 0;
					double yr1 = (contn-wrong);//40
					// contn is at least 1 here whenever the choice was made during this visit,
					// since each release increments it.
					yr1 = 40*yr1/contn;
					score = MathTools.get5Score(yr1+yr2);
				}
				activity.playClickSound();
				// Only the first exit stores and submits a result. A stored -1 reopens the screen
				// as unanswered, yet because the key now exists, later exits never store or submit
				// again.
				if(!curExercise.containsKey("ExerciseScore5")){
					curExercise.put("ExerciseScore5", score);
					curExercise.put("ExerciseAnswer", String.valueOf(selOpt));//把答案转化后传回去
					// The current game item is flagged as changed only when exerciseBookId is
					// positive.
					if(activity.gameItems!=null && activity.exerciseUnitIndex>=0){	//游戏列表中的数据
						if(activity.exerciseBookId>0) {
							HashMap<String, Object> data = activity.gameItems.get(activity.exerciseUnitIndex);
							data.put("DataUpdate", 1);//有改动
						}
					}
					// The result is submitted to the server only for positive exerciseBookId values.
					// Task code 29 is not handled in onRequestResult here.
					if(activity.exerciseBookId>0) {
						int exerciseId = (int)curExercise.get("ID");
						String url = "https://app.example/v3/exerdata/submitexer";
						HashMap<String, String> map = new HashMap<>();
						map.put("unitid", String.valueOf(activity.exerciseBookId));
						map.put("exerindex", String.valueOf(activity.exerciseIndex));
						map.put("exerid", String.valueOf(exerciseId));
						map.put("score5", String.valueOf(score));
						map.put("score100", "0");
						map.put("answer", String.valueOf(selOpt));
						HttpRequestTask httpRequestTask = new HttpRequestTask(url, 29, map, activity);
						httpRequestTask.executeOnExecutor(TaskExecutors.taskExecutor);
					}
					curExercise.put("Submited",1);//已提交
				}//mark submited
				// The label set in onViewCreated decides: the continue text moves to the next
				// index, and the end text goes to the finish screen.
				if(nxt.getText().equals("继续")) {	//下一个
					activity.exerciseIndex++;
					navigateToQuestion(exerType2.this,activity.exerciseIndex);
				} else if(nxt.getText().equals("结束")){
					activity.navController.navigate(R.id.id_exerfinish,null,null);
				}
			}
		}
	}
	/**
	 * Maps an exercise's QType to its screen, with 13 and 11 sharing one. An unknown type returns
	 * without navigating, and activity.exerciseIndex stays as the caller left it.
	 */
	public static void navigateToQuestion(exerType2 fragment, int index) {
		MainActivity activity = fragment.activity;
		ArrayList<HashMap<String, Object>> exerciseList = activity.listeningItems;
		HashMap<String, Object> exercise = exerciseList.get(index);
		// QType is unboxed directly, so every entry is expected to carry an integer QType.
		int questionType = (int)exercise.get("QType");
		int navId = 0;
		switch(questionType){
			case 2:
				navId = R.id.id_exertype2;
				break;
			case 5:
				navId=R.id.id_exertype5;
				break;
			case 9:
				navId=R.id.id_exertype9;
				break;
			case 1:
				navId=R.id.id_exertype1;
				break;
			case 16:
				navId=R.id.id_exertype16;
				break;
			case 15:
				navId = R.id.id_exertype15;
				break;
			case 14:
				navId=R.id.id_exertype14;
				break;
			case 13:
			case 11:
				navId=R.id.id_exertype11;
				break;
			case 8:
				navId = R.id.id_exertype8;
				break;
			case 6:
				navId = R.id.id_exertype6;
				break;
			case 7:
				navId=R.id.id_exertype7;
				break;
			case 4:
				navId = R.id.id_exertype4;
				break;
			case 3:
				navId = R.id.id_exertype3;
				break;
			default:
				return;
		}
		// A type-2 target reopens this same screen, which then reads the new
		// activity.exerciseIndex.
		activity.navController.navigate(navId,null,null);
	}
}
