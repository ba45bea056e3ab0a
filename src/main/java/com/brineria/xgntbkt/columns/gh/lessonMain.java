/*
 * Plays one lesson inside a fragment, either audio with timed slide images or a video, and stops
 * at timed exercises to show a dialog. loadLesson reads the selected lesson map from the host
 * activity and resets all playback state. It then requests the slide list (code 99) and the
 * exercise list (code 100), and starts either an intro clip or the lesson itself. onResponseData
 * fills both lists and queues downloads of their media into the lesson folder. A ProgressTicker
 * runs every 27 ms on a main-thread Handler: it advances slides, opens an exercise dialog once
 * playback passes the next exercise time, and refreshes the time display. Buttons, the seek bar
 * and the full-screen round trip move playback, then recompute slideIndex/nextSlideTime and
 * currentExerciseIndex/nextExerciseTime so the ticker carries on from the new position.
 */
package com.brineria.xgntbkt.columns.gh;

import app.support.util.helper.misc.AppConfig;
import app.audio.recording.PurchaseDialog;
import app.audio.recording.TaskExecutors;
import com.brineria.xgntbkt.utilitis.ImageDownloadTask;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import app.audio.recording.HttpRequestTask;
import app.exercise.dialog.LessonImageSetter;
import app.common.text.AudioConverter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class lessonMain extends TaskExecutors {
	//类型（0音频，大于0视频）
	public int lessonType;
	//课件文件名
	public String fileName;
	//课件播放文件
	public String videoPath;
	//远程视频链接
	public String remoteVideoUrl;
	//已下载的文件名
	public List<String> downloadedNames;
	
	//课件目录
	public String lessonPath;
	//课件是否处于播放状态
	public boolean isPlayable;
	
	//幻灯片列表
	public ArrayList<SlideItem> slides;
	//练习列表
	public ArrayList<ExerciseItem> exercises;
	
	//播放器
	public MediaPlayer audioPlayer;
	/**
	 * Used both for video lessons and for the intro clip; this code also reads its duration,
	 * buffering, preparing and mediaPlayer members.
	 */
	public CustomVideoView videoView;
	
	/**
	 * Lists the activity's exerciseItems, one row per lesson; tapping a row reloads this fragment
	 * with that lesson.
	 */
	public ListView lessonList;
	
	/**
	 * Shows the current slide in audio lessons; it gets the same layout params as the video view,
	 * so both fill the same box.
	 */
	public ImageView slideImage;
	/**
	 * Handed to videoView.setLoadingBar with 0 or 8, the values of View.VISIBLE and View.GONE.
	 */
	public ProgressBar loadingBar;
	public TextView infoText;
	public String lessonInfo;
	public String teacherInfo;
	
	//播放进度器需要的成员
	public int duration;
	public ImageButton playButton;
	public TextView progressText;
	public TextView endTimeText;
	public TextView startTimeText;
	public SeekBar seekBar;
	/**
	 * While true, the ticker only reschedules itself. It is set when the lesson video completes
	 * and cleared on play, seek and button jumps.
	 */
	public boolean isTransitioning;
	/**
	 * Position in ms at which the ticker shows slides[slideIndex]; it is 0 after loading, so the
	 * first slide appears on the first tick past 0.
	 */
	public int nextSlideTime;
	/**
	 * Position in ms that triggers the next exercise; it is -1 after loading.
	 */
	public int nextExerciseTime;
	/**
	 * Index of the slide to show next, so the slide on screen is usually slideIndex-1.
	 */
	public int slideIndex;
	/**
	 * It is -1 before any exercise is chosen and equals exercises.size() once none remain; neither
	 * value opens a dialog.
	 */
	public int currentExerciseIndex;
	/**
	 * Full path of the slide image on screen, compared before each load so the same image is not
	 * set again.
	 */
	public String currentImagePath;
	/**
	 * True while the user drags the seek bar; the ticker then stops reading the player position.
	 */
	public boolean isSeeking;
	/**
	 * The full-screen button is shown only once slidesLoaded, exercisesLoaded and isPlayable are
	 * all true, whichever becomes true last.
	 */
	public boolean slidesLoaded;
	public boolean exercisesLoaded;
	public Handler handler;
	/**
	 * Non-null while a ticker is scheduled; loadLesson and onDestroy remove it and reset it to
	 * null.
	 */
	public ProgressTicker progressTicker;
	/**
	 * Non-null while an exercise dialog is open, which stops the ticker from opening a second one.
	 */
	public TestDialog exercisePopup;
	public TextView fullScreenButton;
	//播放了片头
	public boolean playingStarter;
	//从哪个时间跳转，便于进入后续操作
	public int savedPosition;
	
	public static final int initialIndex=0;
	
	/**
	 * TAG and layoutId are set on the base class before the layout is inflated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG="LessonMain";
		layoutId=R.layout.fragment_lessonmain;
		return inflater.inflate(R.layout.fragment_lessonmain, container, false);
	}
	
	/**
	 * Binds views, sizes the player area and wires every listener, and only then calls loadLesson,
	 * which needs all of them in place.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		lessonList=getView().findViewById(R.id.lvLessonlist);
		playButton=getView().findViewById(R.id.ibtPalyAudio);
		progressText=getView().findViewById(R.id.tvProgress);
		endTimeText=getView().findViewById(R.id.tvEnd);
		seekBar=getView().findViewById(R.id.sbVideo);
		startTimeText=getView().findViewById(R.id.tvStart);
		ImageButton previousButton=getView().findViewById(R.id.ibtPrevious);
		ImageButton nextButton=getView().findViewById(R.id.ibtNext);
		videoView=getView().findViewById(R.id.vvVideo);
		slideImage=getView().findViewById(R.id.ivSlide);
		loadingBar=getView().findViewById(R.id.pbLoading);
		fullScreenButton=getView().findViewById(R.id.tvFullScreen);
		TabLayout tabLayout=getView().findViewById(R.id.tlTitle);
		infoText=getView().findViewById(R.id.tvInfo);
		
		// One folder per selected group holds slide images and exercise media; it ends with a
		// slash so file names can be appended directly.
		lessonPath=MainApp.filesDir+"/book"+MainApp.settings.selectedGroupId+"/lesson/";
		
		// The height is 0.67 of the screen width, e.g. 1080 px gives (int)723.6 = 723 px.
		FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)videoView.getLayoutParams();
		params.height=(int)(MainApp.screenWidth*0.67);
		videoView.setLayoutParams(params);
		videoView.videoWidth=params.width;
		videoView.videoHeight=params.height;
		slideImage.setLayoutParams(params);
		
		//视频播放结束：片头结束后播放课件
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer player){
				// Ignores completions that arrive after the fragment has been destroyed.
				if(destroyed){
					return;
				}
				// When the intro clip ends, playVideo loads the real lesson into the same view.
				if(playingStarter){
					playingStarter=false;
					playVideo();
				}
				else{
					// At the end of the lesson, isTransitioning stops the ticker and the display
					// is pinned at the full duration.
					isTransitioning=true;
					updateTimeDisplay(duration,duration);
				}
			}
		});
		// Deletes the cached file the view was playing, so the next playVideo call finds no local
		// file and uses the proxy URL.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener(){
			@Override
			public boolean onError(MediaPlayer player,int what,int extra){
				File tempFile=new File(videoView.videoPath);
				if(tempFile.isFile() && tempFile.exists()){
					tempFile.delete();
				}
				player.reset();
				return false;
			}
		});
		videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener(){
			@Override
			public void onPrepared(MediaPlayer player){
				// Only the lesson video, not the intro clip, sets the duration and hides the
				// loading bar (8 is GONE).
				if(!playingStarter && lessonType>0){
					duration=videoView.duration;
					updateTimeDisplay(duration,0);
					videoView.setLoadingBar(loadingBar,8);
				}
			}
		});
		playButton.setOnClickListener(new PlayPauseListener());
		seekBar.setOnSeekBarChangeListener(new SeekListener());
		previousButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// For audio, this goes back one slide. Because slideIndex-1 is on screen,
				// slideIndex-2 is the slide before it; e.g. slideIndex 3 seeks to slide 1's time
				// and leaves slideIndex 2, so slide 2 is next again.
				if(lessonType==0){
					if(slides!=null && slideIndex-2>=0){
						SlideItem slide=slides.get(slideIndex-2);
						playButton.setImageResource(R.drawable.ic_pause);
						playButton.setTag(0);
						audioPlayer.seekTo(slide.time);
						audioPlayer.start();
						// The image is loaded from disk if cached; otherwise it is downloaded to
						// that path, but only when the name stays inside lessonPath.
						if(currentImagePath==null || !currentImagePath.equals(lessonPath+slide.fileName)){
							currentImagePath=(lessonPath+slide.fileName);
							File file=new File(currentImagePath);
							if(file.exists()){
								slideImage.setImageURI(Uri.fromFile(file));
							} else if(isInsideLessonPath(slide.fileName)) {
								ImageDownloadTask task = new ImageDownloadTask(new ImageDownloadTask.OnPostExecuteListener() {
									@Override
									public void onPostResult(Bitmap bitmap) {
										slideImage.setImageBitmap(bitmap);
									}
								}, true);
								task.executeOnExecutor(TaskExecutors.taskExecutor, slide.imageUrl, currentImagePath);
							}
						}
						slideIndex--;
						SlideItem nextSlide=slides.get(slideIndex);
						nextSlideTime=nextSlide.time;
						// Moving backward, the search for the next exercise runs from 0 up to the
						// current index.
						findExerciseIndex(0,currentExerciseIndex,slide.time);
					}
				}
				else{
					// For video, this steps back a tenth of the duration; e.g. duration 600000 at
					// 300000 seeks to 240000.
					int time=videoView.getCurrentPosition();
					playButton.setImageResource(R.drawable.ic_pause);
					playButton.setTag(0);
					videoView.seekTo(time-duration/10);
					isTransitioning=false;
					findExerciseIndex(0,currentExerciseIndex,videoView.getCurrentPosition());
				}
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// For audio, this jumps to nextSlideTime and shows slides[slideIndex] at once,
				// then advances slideIndex unless it is already the last slide.
				if(lessonType==0){
					if(slides!=null && slideIndex<slides.size()){
						int time=nextSlideTime;
						playButton.setImageResource(R.drawable.ic_pause);
						playButton.setTag(0);
						audioPlayer.seekTo(time);
						audioPlayer.start();
						SlideItem slide = slides.get(slideIndex);
						if(slide!=null){
							if(currentImagePath==null || !currentImagePath.equals(lessonPath+slide.fileName)){
								currentImagePath=(lessonPath+slide.fileName);
								File file=new File(currentImagePath);
								if(file.exists()){
									slideImage.setImageURI(Uri.fromFile(file));
								} else if(isInsideLessonPath(slide.fileName)) {
									ImageDownloadTask task = new ImageDownloadTask(new ImageDownloadTask.OnPostExecuteListener() {
										@Override
										public void onPostResult(Bitmap bitmap) {
											slideImage.setImageBitmap(bitmap);
										}
									}, true);
									task.executeOnExecutor(TaskExecutors.taskExecutor, slide.imageUrl, currentImagePath);
								}
							}
						}
						if(slideIndex+1<slides.size()){
							slideIndex++;
							slide=slides.get(slideIndex);
							nextSlideTime=slide.time;
						}
						// The search runs forward from the current exercise to the last; the clamp
						// at 0 covers the -1 set by loadLesson.
						findExerciseIndex(Math.max(currentExerciseIndex,0),exercises==null?0:exercises.size()-1,time);
					}
				}
				else{
					int time=videoView.getCurrentPosition();
					playButton.setImageResource(R.drawable.ic_pause);
					playButton.setTag(0);
					// For video, this steps forward a tenth of the duration from the current
					// position.
					videoView.seekTo(duration/10+time);
					isTransitioning=false;
					findExerciseIndex(Math.max(currentExerciseIndex,0),exercises==null?0:exercises.size()-1,videoView.getCurrentPosition());
				}
			}
		});
		
		LessonAdapter lessonAdapter=new LessonAdapter(activity,activity.exerciseItems);
		lessonList.setAdapter(lessonAdapter);
		lessonList.setOnItemClickListener(new LessonClickListener());
		infoText.setMovementMethod(ScrollingMovementMethod.getInstance());
		TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Tab 0 shows the lesson list; tabs 1 and 2 share infoText for the lesson and
				// teacher texts.
				switch(tab.getPosition()){
					case 0:
						lessonList.setVisibility(View.VISIBLE);
						infoText.setVisibility(View.GONE);
						break;
					case 1:
						lessonList.setVisibility(View.GONE);
						infoText.setVisibility(View.VISIBLE);
						infoText.setText(lessonInfo);
						break;
					case 2:
						lessonList.setVisibility(View.GONE);
						infoText.setVisibility(View.VISIBLE);
						infoText.setText(teacherInfo);
						break;
				}
			}
		};
		tabLayout.addOnTabSelectedListener(onTabSelectedListener);
		fullScreenButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					// The lesson list and page go through AppConfig static fields, the slide and
					// exercise lists through the bundle; playback pauses first so the current time
					// can be handed over.
					AppConfig.lessonItems = activity.exerciseItems;
					AppConfig.lessonIndex = activity.pageIndex;
					Intent intent=new Intent(activity, FullScreenClass.class);
					Bundle bundle=new Bundle();
					int time;
					if(lessonType==0){
						audioPlayer.pause();
						time = audioPlayer.getCurrentPosition();
						bundle.putSerializable("slidlist", slides);
					}
					else{
						videoView.pause();
						time = videoView.getCurrentPosition();
					}
					bundle.putSerializable("exerlist",exercises);
					bundle.putString("url",videoPath);
					bundle.putInt("currenttime",time);
					intent.putExtras(bundle);
					// Request code 11 is matched in onActivityResult.
					startActivityForResult(intent,11);
				}
			});
		loadLesson();
	}
	
	/**
	 * The full-screen activity returns the play position in ms as its result code. The slide loop
	 * stops at the first slide later than that time, and the slide just before it goes on screen;
	 * e.g. slide times 0, 5000, 12000 and time 7000 give slideIndex 2, nextSlideTime 12000, and
	 * slide 1 shown.
	 */
	@Override
	public void onActivityResult(int requestCode,int responseCode,Intent intent){
		if(requestCode==11){
			//设置新位置
			int time=responseCode;
			savedPosition=time;
			updateTimeDisplay(duration, time);
			int end;
			if(lessonType==0){
				playButton.setImageResource(R.drawable.ic_pause);
				playButton.setTag(0);
				audioPlayer.seekTo(time);
				audioPlayer.start();
				if(slides!=null){
					SlideItem slide=null;
					for(int i=0;i<slides.size();i++){
						SlideItem item=slides.get(i);
						if(item.time>time){
							slideIndex=i;
							nextSlideTime=item.time;
							break;
						}
						slide=item;
					}
					// If the time comes before every slide, slide stays null and the image is left
					// unchanged.
					if(slide!=null){
						if(currentImagePath==null || !currentImagePath.equals(lessonPath+slide.fileName)){
							currentImagePath=(lessonPath+slide.fileName);
							File file=new File(currentImagePath);
							if(file.exists()){
								slideImage.setImageURI(Uri.fromFile(file));
							} else if(isInsideLessonPath(slide.fileName)) {
								LessonImageSetter setter = new LessonImageSetter(this);
								ImageDownloadTask task = new ImageDownloadTask(setter, true);
								task.executeOnExecutor(TaskExecutors.taskExecutor, slide.imageUrl, currentImagePath);
							}
						}
					}
				}
				end=exercises.size()-1;
			}
			else{
				playButton.setImageResource(R.drawable.ic_pause);
				playButton.setTag(0);
				videoView.seekTo(time);
				isTransitioning=false;
				end=exercises.size()-1;
				// For video, the position is read again after seekTo so the exercise search uses
				// where the player actually landed.
				time=videoView.getCurrentPosition();
			}
			findExerciseIndex(0,end,time);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Only video lessons return to the saved position; the -1 set at load, and 0, skip this.
		if(lessonType>0 && savedPosition>0){
			playButton.setImageResource(R.drawable.ic_pause);
			playButton.setTag(0);
			videoView.seekTo(savedPosition);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Only video is paused and its position saved; the audio player is not touched here.
		if(lessonType>0){
			savedPosition=videoView.getCurrentPosition();
			playButton.setImageResource(R.drawable.ic_bottom_play);
			playButton.setTag(1);
			videoView.pause();
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Stops the ticker and releases the audio player; the same cleanup starts loadLesson.
		if(handler!=null && progressTicker!=null){
			handler.removeCallbacks(progressTicker);
			progressTicker=null;
		}
		if(audioPlayer!=null){
			if(audioPlayer.isPlaying()){
				audioPlayer.stop();
			}
			audioPlayer.release();
			audioPlayer=null;
		}
	}

	
	//更新当前时间
	public final void updateTimeDisplay(int duration,int currentTime){
		// Formats both times as m:ss.d and uses ms for the seek bar scale. E.g. 125430 ms gives
		// totalSeconds 125, minute 2, seconds 5, and tenths 125430/100%10 = 4, so "2:05.4".
		startTimeText.setText("0:00.0");
		seekBar.setMax(duration);
		int totalSeconds=duration/1000;
		int minute=totalSeconds/60;
		int deci=duration/100%10;
		String timeText=String.format(Locale.CHINESE,"%d:%02d.%01d",minute,totalSeconds-minute*60,deci);
		endTimeText.setText(timeText);
		seekBar.setProgress(currentTime);
		totalSeconds=currentTime/1000;
		minute=totalSeconds/60;
		deci=currentTime/100%10;
		timeText=String.format(Locale.CHINESE,"%d:%02d.%01d",minute,totalSeconds-minute*60,deci);
		progressText.setText(timeText);
	}
	
	//播放课件（音频或视频）
	public final void playVideo(){
		// isPlayable is set even if preparing fails below.
		isPlayable=true;
		if(exercisesLoaded && slidesLoaded){
			fullScreenButton.setVisibility(View.VISIBLE);
		}
		isTransitioning=false;
		if(lessonType==0){
			videoView.setVisibility(View.GONE);
			slideImage.setVisibility(View.VISIBLE);
			try{
				// A file in videocache is used when present and non-empty; otherwise the remote
				// URL, with the file name appended, goes through the proxy.
				videoPath=MainApp.filesDir+"/videocache/"+fileName;
				File file=new File(videoPath);
				if(!file.exists() || file.length()<=0){
					videoPath=MainApp.getProxyUrl(remoteVideoUrl+"&filename="+fileName);
				}
				audioPlayer.setDataSource(videoPath);
				// The source loads off the main thread; onPrepared starts playback.
				audioPlayer.prepareAsync();
			} catch(IOException ex){
				ex.printStackTrace();
				return;
			}
		}
		else{
			// For video, playback starts straight away; the prepared listener then reads the
			// duration and hides the loading bar.
			videoView.setLoadingBar(loadingBar, 0);
			videoPath=MainApp.filesDir+"/videocache/"+fileName;
			File file=new File(videoPath);
			if(!file.exists() || file.length()<=0){
				videoPath=MainApp.getProxyUrl(remoteVideoUrl+"&filename="+fileName);
			}
			videoView.setVideoPath(videoPath);
			videoView.requestFocus();
			videoView.start();
		}
		// Tag 0 marks the player as playing; PlayPauseListener reads the tag to decide whether to
		// pause or resume.
		playButton.setImageResource(R.drawable.ic_pause);
		playButton.setTag(0);
		updateTimeDisplay(duration,0);
		//开启进度条更新
		if(progressTicker==null){
			progressTicker=new ProgressTicker();
			handler.postDelayed(progressTicker,0);
		}
	}
	
	//处理幻灯片（99）和练习（100）的请求结果
	@Override
	public void onResponseData(int requestCode,String message,JSONArray data,String extra,byte[] bytes){
		// Code 99 replaces the slide list. Each row is a JSON array: column 1 is the time, 2 the
		// file name and 3 the image URL. Null data leaves an empty list that still counts as
		// loaded.
		if(requestCode==99){
			if(slides!=null){
				slides.clear();
				slides.trimToSize();
				slides=null;
			}
			slides=new ArrayList<SlideItem>();
			if(data!=null){
				for(int i=0;i<data.length();i++){
					JSONArray array=data.optJSONArray(i);
					SlideItem slide=new SlideItem();
					// Column 1 is a time in seconds, converted to milliseconds with the fraction
					// kept: 12.8 becomes 12800 ms.
					slide.time=(int)Math.round(Double.parseDouble(array.optString(1,""))*1000);
					slide.fileName=array.optString(2, "");
					slide.imageUrl = array.optString(3, "");
					slides.add(slide);
					//确保文件名字和URL有效才下载
					if(slide.fileName.length() > 3 && slide.imageUrl.length() > 3 && isInsideLessonPath(slide.fileName)) {
						// Missing images are prefetched with an empty listener, so nothing changes
						// on screen when they arrive.
						String filePath = lessonPath + slide.fileName;
						//下载图片
						if(!AudioConverter.fileExists(filePath)){
							ImageDownloadTask task = new ImageDownloadTask(new ImageDownloadTask.OnPostExecuteListener() {
								@Override
								public void onPostResult(Bitmap bitmap) {
								}
							}, false);
							task.executeOnExecutor(TaskExecutors.taskExecutor, slide.imageUrl, filePath);
						}
					}
				}
			}
			slidesLoaded=true;
			if(isPlayable && exercisesLoaded){
				fullScreenButton.setVisibility(View.VISIBLE);
			}
		} else if(requestCode==100){
			// Code 100 replaces the exercise list, reading columns 1 to 8 and 10: time, type,
			// question, items, download URLs, answer, media name, audio URL and note.
			if(exercises!=null){
				exercises.clear();
				exercises.trimToSize();
				exercises=null;
			}
			exercises=new ArrayList<ExerciseItem>();
			if(data!=null){
				for(int i=0;i<data.length();i++){
					JSONArray array=data.optJSONArray(i);
					ExerciseItem exercise=new ExerciseItem();
					// Same conversion as for slides: seconds, stored in
					// milliseconds.
					exercise.time=(int)Math.round(Double.parseDouble(array.optString(1,""))*1000);
					exercise.type=array.optInt(2,0);		//类型
					exercise.question=array.optString(3, "");
					exercise.items=array.optString(4, "");
					String downloadUrls = array.optString(5, "");
					exercise.answer=array.optString(6, "");
					exercise.media=array.optString(7,"");
					String audioUrl = array.optString(8,"");
					exercise.note=array.optString(10,"");
					exercises.add(exercise);
					// Types 1, 15, 3, 4, 7, 8 and 11 fetch only the media file, type 6 only the
					// item files, type 2 both, and other types nothing. downloadedNames starts as
					// a listing of lessonPath; adding each name as its download starts stops two
					// exercises from fetching the same file.
					switch(exercise.type){
						case 1:
						case 15:
							if(audioUrl.length()>2 && !downloadedNames.contains(exercise.media)
							&& isInsideLessonPath(exercise.media)){
								new FileDownloadTask(null).executeOnExecutor(TaskExecutors.taskExecutor, audioUrl, lessonPath + exercise.media);
								downloadedNames.add(exercise.media);
							}
							break;
						case 2:
							if(exercise.items!=null && exercise.items.trim().length()>0
							&& downloadUrls!=null && downloadUrls.trim().length()>0){
								// Items and URLs are CRLF-separated lists paired by position; URLs
								// beyond the number of names are skipped, e.g. two names with
								// three URLs give two downloads.
								String[] fileNameList = exercise.items.split("\r\n");
								String[] urlList = downloadUrls.split("\r\n");
								for(int j=0;j<urlList.length;j++){
									if(j<fileNameList.length && urlList[j].length()>2
									&& !downloadedNames.contains(fileNameList[j])
									&& isInsideLessonPath(fileNameList[j])){
										new FileDownloadTask(null).executeOnExecutor(TaskExecutors.taskExecutor, urlList[j], lessonPath + fileNameList[j]);
										downloadedNames.add(fileNameList[j]);
									}
								}
							}
							if(audioUrl.length()>2 && !downloadedNames.contains(exercise.media)
							&& isInsideLessonPath(exercise.media)){
								new FileDownloadTask(null).executeOnExecutor(TaskExecutors.taskExecutor, audioUrl, lessonPath + exercise.media);
								downloadedNames.add(exercise.media);
							}
							break;
						case 3:
						case 4:
						case 7:
						case 8:
						case 11:
							if(audioUrl.length()>2 && !downloadedNames.contains(exercise.media)
							&& isInsideLessonPath(exercise.media)){
								new FileDownloadTask(null).executeOnExecutor(TaskExecutors.taskExecutor, audioUrl, lessonPath + exercise.media);
								downloadedNames.add(exercise.media);
							}
							break;
						case 6:
							if(exercise.items!=null && exercise.items.trim().length()>0
							&& downloadUrls!=null && downloadUrls.trim().length()>0){
								String[] fileNameList = exercise.items.split("\r\n");
								String[] urlList = downloadUrls.split("\r\n");
								for(int j=0;j<urlList.length;j++){
									if(j<fileNameList.length && urlList[j].length()>2
									&& !downloadedNames.contains(fileNameList[j])
									&& isInsideLessonPath(fileNameList[j])){
										new FileDownloadTask(null).executeOnExecutor(TaskExecutors.taskExecutor, urlList[j], lessonPath + fileNameList[j]);
										downloadedNames.add(fileNameList[j]);
									}
								}
							}
							break;
					}
				}
			}
			exercisesLoaded=true;
			if(isPlayable && slidesLoaded){
				fullScreenButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	//快速找第几个练习
	public final void findExerciseIndex(int start,int end,int time){
		// A linear scan over start..end, capped at the list size, finds the first exercise
		// strictly later than time. E.g. times 10000 and 30000 with time 15000 give index 1 and
		// nextExerciseTime 30000. With no match, the index becomes size and nextExerciseTime stays
		// as it was.
		if(exercises != null){
			for(int i=start;i<=end && i<exercises.size();i++){
				int exerciseTime=exercises.get(i).time;
				if(exerciseTime>time){
					currentExerciseIndex=i;
					nextExerciseTime=exerciseTime;
					return;
				}
			}
			currentExerciseIndex=exercises.size();
		}
	}
	
	//判断文件是否位于课件目录内
	private boolean isInsideLessonPath(String name){
		// Canonical paths resolve ".." and links, so a name is accepted only if it ends up below
		// lessonPath; a name that resolves to the folder itself, or any I/O failure, gives false.
		try{
			String base=new File(lessonPath).getCanonicalPath();
			String target=new File(lessonPath+name).getCanonicalPath();
			return target.startsWith(base+File.separator);
		} catch(IOException ex){
			return false;
		}
	}
	
	/**
	 * Serializable so the list can travel in the full-screen bundle; time is in ms.
	 */
	public static class SlideItem implements Serializable {
		public int time;
		public String fileName;
		public String imageUrl;
		{
			// Each field starts with a non-null default.
			time=0;
			fileName="";
			imageUrl="";
		}
	}
	
	//练习列表项
	public static class ExerciseItem implements Serializable {
		public int time;
		public int type;
		public String question;
		public String items;
		public String answer;
		public String media;
		public String note;
		{
			time=0;
			type=0;
			question="";
			items="";
			answer="";
			media="";
			note="";
		}
	}
	
	//计时器
	public class ProgressTicker implements Runnable {
		/**
		 * Runs every 27 ms, but only reschedules itself while transitioning, seeking or, for
		 * video, buffering or preparing. For audio, once the position passes nextSlideTime, it
		 * shows slides[slideIndex] and moves to the next slide's time.
		 */
		@Override
		public void run(){
			int currentTime;
			if(lessonType==0){
				if(isTransitioning || isSeeking){
					handler.postDelayed(this,27);
					return;
				}
				currentTime=audioPlayer.getCurrentPosition();
				if(currentTime>nextSlideTime){
					if(slides!=null && !slides.isEmpty()){
						SlideItem slide=slides.get(slideIndex);
						if(currentImagePath==null || !currentImagePath.equals(lessonPath+slide.fileName)){
							currentImagePath=(lessonPath+slide.fileName);
							File file=new File(currentImagePath);
							if(file.exists()){
								slideImage.setImageURI(Uri.fromFile(file));
							} else if(isInsideLessonPath(slide.fileName)) {
								ImageDownloadTask task = new ImageDownloadTask(new ImageDownloadTask.OnPostExecuteListener() {
									@Override
									public void onPostResult(Bitmap bitmap) {
										slideImage.setImageBitmap(bitmap);
									}
								}, true);
								task.executeOnExecutor(TaskExecutors.taskExecutor, slide.imageUrl,currentImagePath);
							}
							if(slideIndex+1<slides.size()){
								slideIndex++;
								slide=slides.get(slideIndex);
								nextSlideTime=slide.time;
							}
						}
					}
				}
			}
			else{
				if(videoView.buffering || isTransitioning || videoView.preparing || isSeeking){
					handler.postDelayed(this,27);
					return;
				}
				currentTime=videoView.getCurrentPosition();
			}
			// With index -1, passing the initial -1 time only moves to exercise 0 and its time.
			// Later passes pause playback, save the video position for ExerciseCallback, and open
			// the dialog for the current exercise.
			if(currentTime>nextExerciseTime){
				if(exercises != null){
					if(currentExerciseIndex>=0){
						if(exercisePopup==null && currentExerciseIndex<exercises.size()){
							if(lessonType==0){
								audioPlayer.pause();
							}
							else{
								savedPosition=videoView.getCurrentPosition();
								videoView.pause();
							}
							ExerciseItem exercise=exercises.get(currentExerciseIndex);
							exercisePopup=new TestDialog(activity,exercise,new ExerciseCallback(),0);
							exercisePopup.Show();
						}
					}
					else{
						currentExerciseIndex++;
						if(currentExerciseIndex<exercises.size() && currentExerciseIndex>=0){
							ExerciseItem exercise=exercises.get(currentExerciseIndex);
							nextExerciseTime=exercise.time;
						}
					}
				}
			}
			// The display is refreshed on every tick that gets this far.
			updateTimeDisplay(duration, currentTime);
			handler.postDelayed(this, 27);
		}
	}
	
	private static class ViewHolder{
		public RelativeLayout rootLayout;
		public ImageView lockIcon;
		public TextView nameText;
		public TextView subText;
		public TextView freeText;
	}
	
	/**
	 * Rows come from maps with LessonName, SubName and UserType.
	 */
	public class LessonAdapter extends BaseAdapter {
		public final ArrayList<HashMap<String,Object>> lessonItems;
		public LayoutInflater inflater;
		public LessonAdapter(Context context,ArrayList<HashMap<String,Object>> items){
			super();
			this.lessonItems=items;
			inflater=LayoutInflater.from(context);
		}
		
		@Override
		public int getCount(){
			return lessonItems.size();
		}
		
		@Override
		public long getItemId(int position){
			return position;
		}
		
		@Override
		public Object getItem(int position){
			return null;
		}
		
		@Override
		public View getView(int position,View view,ViewGroup parent){
			ViewHolder viewHolder;
			if(view==null){
				view=inflater.inflate(R.layout.item_videosection,parent,false);
				viewHolder=new ViewHolder();
				viewHolder.rootLayout=view.findViewById(R.id.rlSection);
				viewHolder.nameText=view.findViewById(R.id.tvSectionName);
				viewHolder.subText=view.findViewById(R.id.tvSubName);
				viewHolder.freeText=view.findViewById(R.id.tvFree);
				viewHolder.lockIcon=view.findViewById(R.id.ivLock);
				view.setTag(viewHolder);
			}
			else{
				viewHolder=(ViewHolder)view.getTag();
			}
			HashMap<String,Object> map=lessonItems.get(position);
			String name=(String)map.get("LessonName");
			String subName=(String)map.get("SubName");
			int userType=(Integer)map.get("UserType");
			viewHolder.nameText.setText(name);
			viewHolder.subText.setText(subName);
			// UserType 0 shows the lock on a dark background. Any other value below 100, negatives
			// included, shows the free label; 100 and above shows neither.
			if(userType==0){
				viewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
				viewHolder.lockIcon.setVisibility(View.VISIBLE);
				viewHolder.freeText.setVisibility(View.GONE);
			}
			else {
				viewHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
				viewHolder.lockIcon.setVisibility(View.GONE);
				if (userType < 100) {
					viewHolder.freeText.setVisibility(View.VISIBLE);
				} else {
					viewHolder.freeText.setVisibility(View.GONE);
				}
			}
			return view;
		}
	}
	//选择课堂内容
	public class LessonClickListener implements AdapterView.OnItemClickListener {
		/**
		 * UserType 0 or below opens the purchase dialog instead. Otherwise pageIndex is updated
		 * and loadLesson restarts playback for that row.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			//判断权限
			HashMap<String,Object> map=activity.exerciseItems.get(position);
			int userType=(Integer)map.get("UserType");
			if(userType<=0){
				PurchaseDialog dialog=new PurchaseDialog(activity);
				dialog.show();
				return;
			}
			activity.playClickSound();
			activity.pageIndex=position;
			int index=lessonMain.initialIndex;
			loadLesson();
		}
	}
	
	//-------------------------------播放进度栏监听---------------------
	//播放与暂停事件
	public class PlayPauseListener implements View.OnClickListener {
		/**
		 * Tag 0 means playing and 1 means paused. The -1 that loadLesson sets makes taps do
		 * nothing until playVideo sets 0.
		 */
		@Override
		public void onClick(View view){
			int status=(Integer)view.getTag();
			if(status==0){
				playButton.setImageResource(R.drawable.ic_bottom_play);
				playButton.setTag(1);
				if(lessonType==0){
					audioPlayer.pause();
				}
				else{
					videoView.pause();
				}
			}
			else if(status==1){
				playButton.setImageResource(R.drawable.ic_pause);
				playButton.setTag(0);
				if(lessonType==0){
					audioPlayer.start();
				}
				else{
					isTransitioning=false;
					videoView.start();
				}
			}
		}
	}
	
	//滚动条控制事件
	public class SeekListener implements SeekBar.OnSeekBarChangeListener{
		/**
		 * For video, seeking is marked only once a player exists and is not preparing, and
		 * onStopTrackingTouch acts only when it was marked.
		 */
		@Override
		public void onStartTrackingTouch(SeekBar bar){
			if(lessonType==0 || (videoView.mediaPlayer!=null&&!videoView.preparing))isSeeking=true;
		}
		@Override
		public void onProgressChanged(SeekBar bar,int progress,boolean fromUser){
			if(lessonType!=0){
				if(videoView.mediaPlayer==null || videoView.preparing){
					return;
				}
			}
			updateTimeDisplay(duration,progress);
		}
		@Override
		public void onStopTrackingTouch(SeekBar bar){
			// Audio recomputes the slide the same way as onActivityResult and then scans all
			// exercises from the dropped position.
			if(!isSeeking){
				return;
			}
			int time=bar.getProgress();
			if(lessonType==0){
				isSeeking=false;
				playButton.setImageResource(R.drawable.ic_pause);
				playButton.setTag(0);
				audioPlayer.seekTo(time);
				audioPlayer.start();
				if(slides!=null){
					SlideItem slide=null;
					for(int i=0;i<slides.size();i++){
						SlideItem item=slides.get(i);
						if(item.time>time){
							slideIndex=i;
							nextSlideTime=item.time;
							break;
						}
						slide=item;
					}
					if(slide!=null){
						if(currentImagePath==null || !currentImagePath.equals(lessonPath+slide.fileName)){
							currentImagePath=(lessonPath+slide.fileName);
							File file=new File(currentImagePath);
							if(file.exists()){
								slideImage.setImageURI(Uri.fromFile(file));
							} else if(isInsideLessonPath(slide.fileName)) {
								ImageDownloadTask task = new ImageDownloadTask(new ImageDownloadTask.OnPostExecuteListener() {
									@Override
									public void onPostResult(Bitmap bitmap) {
										slideImage.setImageBitmap(bitmap);
									}
								}, true);
								task.executeOnExecutor(TaskExecutors.taskExecutor, slide.imageUrl,currentImagePath);
							}
						}
					}
				}
				findExerciseIndex(0,exercises==null?0:exercises.size()-1,time);
			}
			else{
				// The video branch checks readiness again before seeking, because the player may
				// have changed during the drag.
				if(videoView.mediaPlayer==null || videoView.preparing){
					return;
				}
				isSeeking=false;
				playButton.setImageResource(R.drawable.ic_pause);
				playButton.setTag(0);
				videoView.seekTo(time);
				isTransitioning=false;
				findExerciseIndex(0,exercises==null?0:exercises.size()-1,videoView.getCurrentPosition());
			}
		}
	}
	
	/**
	 * When the dialog closes, audio resumes and video seeks back to the saved position. The index
	 * then moves to the next exercise; after the last one it equals size, so no further dialog
	 * opens.
	 */
	public class ExerciseCallback implements TestDialog.OnInfodlgListener{
		@Override
		public void onResult(int status){
			exercisePopup=null;
			if(lessonType==0){
				audioPlayer.start();
			}
			else{
				videoView.seekTo(savedPosition);
			}
			if(++currentExerciseIndex<exercises.size() && currentExerciseIndex>=0){
				ExerciseItem exercise=exercises.get(currentExerciseIndex);
				nextExerciseTime=exercise.time;
			}
		}
	}
	
	/**
	 * Stops the old ticker and player, reads the lesson at activity.pageIndex and resets every
	 * position marker before starting anything new. Audio lessons request slides; video lessons
	 * have none, so they count as loaded at once. Both request exercises.
	 */
	public final void loadLesson(){
		if(handler!=null && progressTicker!=null){
			handler.removeCallbacks(progressTicker);
			progressTicker=null;
		}
		if(audioPlayer!=null){
			if(audioPlayer.isPlaying()){
				audioPlayer.stop();
			}
			audioPlayer.release();
			audioPlayer=null;
		}
		lessonList.setVisibility(View.VISIBLE);
		infoText.setVisibility(View.GONE);
		videoView.setLoadingBar(loadingBar, 8);
		HashMap<String,Object> map=activity.exerciseItems.get(activity.pageIndex);
		// Snapshot of files already in lessonPath, so onResponseData can skip those downloads.
		downloadedNames=AppConfig.listFiles(lessonPath);
		fileName=(String)map.get("FileName");
		lessonType=(Integer)map.get("LessonType");
		String lessonName=(String)map.get("LessonName");
		remoteVideoUrl=(String)map.get("FileURL");
		slideIndex=0;
		nextSlideTime=0;
		currentExerciseIndex=-1;
		nextExerciseTime=-1;
		exercisePopup=null;
		savedPosition=-1;
		// Tag -1 makes the play button ignore taps until playVideo sets 0.
		playButton.setTag(-1);
		slideImage.setVisibility(View.GONE);
		videoView.setVisibility(View.VISIBLE);
		isPlayable=false;
		slidesLoaded=false;
		exercisesLoaded=false;
		fullScreenButton.setVisibility(View.GONE);
		int lessonId= (Integer) map.get("LessonID");
		if(lessonType==0){
			// Audio lessons count as playable right away; video lessons wait for playVideo.
			isPlayable=true;
			audioPlayer=new MediaPlayer();
			audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer player){
					isTransitioning=false;
				}
			});
			audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
				@Override
				public boolean onError(MediaPlayer player,int what,int extra){
					return false;
				}
			});
			audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
				@Override
				public void onPrepared(MediaPlayer player){
					// Playback starts only once the asynchronous prepare finishes, and the
					// duration comes from the player.
					duration=player.getDuration();
					player.start();
				}
			});
			//请求幻灯片
			HashMap<String, String> params = new HashMap<>();
			params.put("lessonid", String.valueOf(lessonId));
			HttpRequestTask httpRequestTask = new HttpRequestTask("https://service.courseware.example/v3/Lesson/slide", 99, params, activity);
			httpRequestTask.executeOnExecutor(TaskExecutors.taskExecutor);
		}
		else{
			slidesLoaded=true;
		}
		//请求练习
		HashMap<String, String> params = new HashMap<>();
		params.put("lessonid", String.valueOf(lessonId));
		HttpRequestTask httpRequestTask = new HttpRequestTask("https://service.courseware.example/v3/Lesson/slideexer", 100, params, activity);
		httpRequestTask.executeOnExecutor(TaskExecutors.taskExecutor);
		//初始化计时器
		handler=new Handler(Looper.getMainLooper());
		//播放课件或片头
		if(lessonType>0 && activity.pageIndex==0
		&&new File(MainApp.filesDir+"/starter.mp4").exists()){
			playingStarter=true;
			videoView.setVideoPath(MainApp.filesDir+"/starter.mp4");
			videoView.requestFocus();
			videoView.start();
		}
		else{
			playVideo();
		}
		//记录当前学习内容
		SharedPreferences preferences=activity.getApplicationContext().getSharedPreferences("YYTXGNShareFiles",0);
		SharedPreferences.Editor editor=preferences.edit();
		editor.putString("ItemStudied"+activity.selectedIndex,"您学习了课程 "+lessonName);
		editor.apply();
		//课程资料显示
		lessonInfo=(String)map.get("LessonInfo");
		teacherInfo=(String)map.get("TeacherInfo");
	}
}
