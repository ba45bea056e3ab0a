/*
 * Shows the user's saved word list for the selected group and keeps that group's word images and
 * audio cached on disk. When the view is created for the first time, or for a different unit, it
 * shows a loading popup and sends request 75. onResponseData then rebuilds activity.wordEntries,
 * reads cached images from disk, and starts image and audio downloads for files that are missing.
 * Two counter pairs and two done flags decide when the popup closes, which happens only after both
 * the image side and the audio side report finished. The rows share one MediaPlayer for playback,
 * and list clicks or the three buttons navigate with activity.wordPosition set first.
 */
package com.brineria.xgntbkt.columns.danci;

import app.audio.recording.TaskExecutors;
import com.brineria.xgntbkt.utilitis.ImageDownloadTask;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import app.audio.recording.HttpRequestTask;
import app.support.util.helper.misc.AppConfig;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class WordBook extends TaskExecutors {
	public static final int NO_POSITION=0;
	public List<String> cachedImages,cachedAudios;public WordAdapter accountRecordAdapter;
	public LayoutInflater inflater;
	public MediaPlayer mediaPlayer;
	public String MP3_AUDIO_DIR,IMG_DIR;
	public AudioClickListener lostfocuslinster;
	public ImageView imageViewRecording;
	public TextView titleView;
	/**
	 * alreadyOneImgTaskResponse marks the image side finished and alreadyOneAudioDlResponse marks
	 * the audio side finished; whichever side finishes second dismisses the popup.
	 */
	public boolean alreadyOneImgTaskResponse,alreadyOneAudioDlResponse;
	/**
	 * expectedImageCount counts only image downloads started, while loadedImageCount counts both
	 * cache decodes and finished downloads; audioReqNum counts audio downloads started and also
	 * serves as the progress bar maximum, and currentAudioDlNum counts finished audio callbacks.
	 */
	public int expectedImageCount,loadedImageCount,audioReqNum,currentAudioDlNum;
	public ProgressBar pbLoading;
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		destroyed = true;
		// The popup is dismissed here so it does not outlive the view, and the player is nulled
		// after release so AudioClickListener's null check stops playback on a destroyed view.
		if(popup!=null){
			popup.dismiss();popup=null;
		}
		if(mediaPlayer!=null){
			mediaPlayer.release();mediaPlayer=null;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater1, ViewGroup container, Bundle savedInstanceState){
		inflater=inflater1;
		TAG="WordBook";layoutId=R.layout.fragment_wordbook;
		return inflater1.inflate(R.layout.fragment_wordbook, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		// dlState is both the starting progress value and a marker: 0 means no request was sent,
		// so this method refreshes the list itself, and 1 means onResponseData will do it.
		int dlState = 0;
		activity.loadState=dlState;
		// Each group gets its own cache folders; for example, selectedGroupId 3 gives filesDir +
		// "/book3/img/", and the trailing slash matters because file names are appended to it
		// directly.
		IMG_DIR = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/img/";
		MP3_AUDIO_DIR= MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/audio/";
		// These listings act as cache-hit sets; the audio list also grows as downloads start, so a
		// file name repeated within one response is downloaded only once.
		cachedImages= AppConfig.listFiles(IMG_DIR);
		cachedAudios= AppConfig.listFiles(MP3_AUDIO_DIR);
		if (activity.isFirstLaunch || activity.lessonIndex!=activity.unitCursor){
			activity.isFirstLaunch=false;
			popup = new PopupWindow();
			popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			// The popup takes no focus or touches and only shows progress; list taps are blocked
			// instead by ItemClickListener while popup is non-null.
			popup.setFocusable(false);
			popup.setOutsideTouchable(false);
			popup.setTouchable(false);
			View popupView = View.inflate(requireContext(), R.layout.popwindow_loading, null);
			pbLoading=popupView.findViewById(R.id.pbLoading);
			pbLoading.setProgress(dlState);
			popup.setContentView(popupView);
			popup.showAtLocation(requireActivity().getWindow().getDecorView(),
					Gravity.CENTER, 0, 0);
			// A fresh empty list replaces the old one before the request, so the adapter and the
			// buttons see zero words rather than stale ones until the response arrives.
			if(activity.wordEntries!= null){
				activity.wordEntries.clear();
				activity.wordEntries.trimToSize();
				activity.wordEntries=null;
			}
			activity.wordEntries =new ArrayList<>();
			HashMap<String, String> reqParams = new HashMap<>();
			reqParams.put("pageindex", ""+1);
			reqParams.put("pagesize", ""+10000);//一次性打开去
			new HttpRequestTask("https://app.wordservice.example/v3/wordbook/getwordbook",75, reqParams, activity).executeOnExecutor(
					TaskExecutors.taskExecutor, new String[] {});
			// A request is now in flight, so the title and list refresh are left to onResponseData
			// instead of the dlState==0 branch below.
			dlState=1;
		}
		super.onViewCreated(view, savedInstanceState);
		lostfocuslinster=new AudioClickListener();
		// A new player is made on each view creation and released in onDestroyView.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (imageViewRecording != null){imageViewRecording.setImageLevel(0);}}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp){
				if(imageViewRecording!=null){
					// On completion, the icon of the most recently tapped play button is reset.
					resetPlayIcon(imageViewRecording);
				}
			}
		});
		final ListView listView = rootView.findViewById(R.id.lvWords);
		// The adapter is kept in a field so the response and the image download callbacks can
		// refresh the list.
		listView.setAdapter(accountRecordAdapter =new WordAdapter());
		listView.setOnItemClickListener(new ItemClickListener());
		titleView=rootView.findViewById(R.id.tvTitle);
		// With no request sent, the list loaded earlier is still current, so the title and rows
		// are refreshed here.
		if(dlState==0){
			titleView.setText(activity.wordEntries.size()==0?"您尚未添加单词到单词本。":"单词本");
			accountRecordAdapter.notifyDataSetChanged();
		}
		rootView.findViewById(R.id.btStudy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button does nothing on an empty list and starts from the first word;
				// btFollow sets loadState 1, btDictation sets 2, and btStudy leaves loadState
				// unchanged.
				if(activity.wordEntries.size()<=0)return;
				activity.playClickSound();
				activity.wordPosition=0;
				activity.navController.navigate(R.id.id_wordmain,null,null);
			}
		});
		rootView.findViewById(R.id.btFollow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(activity.wordEntries.size()<=0)return;
				activity.loadState=1;
				activity.playClickSound();
				activity.wordPosition=0;
				activity.navController.navigate(R.id.id_wordread,null,null);
			}
		});
		rootView.findViewById(R.id.btDictation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(activity.wordEntries.size()<=0)return;
				activity.loadState=2;
				activity.playClickSound();
				activity.wordPosition=0;
				activity.navController.navigate(R.id.id_wordwrite,null,null);
			}
		});
	}

	@Override
	public void onResponseData(int requestID, String errorCode, JSONArray datas, String s2,byte[] rawdata){
		// Only request 75 is handled; other IDs are ignored.
		if(requestID==75){
			activity.wordEntries.clear();
			activity.wordEntries.trimToSize();
			// Counters and flags are reset before parsing so counts left from an earlier response
			// cannot satisfy the done checks early.
			loadedImageCount=expectedImageCount=audioReqNum=currentAudioDlNum=0;
			pbLoading.setProgress(0);
			alreadyOneImgTaskResponse=alreadyOneAudioDlResponse=false;//都未收到响应
			if(datas!=null){
				// Entries 0–3 of datas are header numbers, and entry 4 holds the rows; each row is
				// a positional array of up to 41 fields, with defaults used for missing ones, and
				// only some fields are copied into the WordItem.
				int pagenum=datas.optInt(0,0);
				int currentCount=datas.optInt(1,20);
				int totalitemcount=datas.optInt(2,0);
				int currentitemcount=datas.optInt(3,0);
				JSONArray jsonArray=datas.optJSONArray(4);
				if(jsonArray!=null){
					for(int i=0;i<jsonArray.length();i++){
						final JSONArray innerjsonArray= jsonArray.optJSONArray(i);
						int wordId=innerjsonArray.optInt(0,0);
						int bookId=innerjsonArray.optInt(1,0);
						String word=innerjsonArray.optString(2,"");
						String wordCn=innerjsonArray.optString(3,"");
						String phonetic=innerjsonArray.optString(4,"");
						String mp3WordUS=innerjsonArray.optString(5,"");
						String mp3WordUSUrl=innerjsonArray.optString(6,"");
						String mp3WordUK=innerjsonArray.optString(7,"");
						String mp3WordUKUrl=innerjsonArray.optString(8,"");
						String mp3WordLeft=innerjsonArray.optString(9,"");
						String mp3WordRight=innerjsonArray.optString(10,"");
						final String logo=innerjsonArray.optString(11,"");
						String wordLogoUrl=innerjsonArray.optString(12,"");
						String wordLogoTime=innerjsonArray.optString(13,"");
						String logo2=innerjsonArray.optString(14,"");
						String example=innerjsonArray.optString(15,"");
						String exampleCn=innerjsonArray.optString(16,"");
						String mp3Example=innerjsonArray.optString(17,"");
						String sentence=innerjsonArray.optString(18,"");
						String sentenceCn=innerjsonArray.optString(19,"");
						String note=innerjsonArray.optString(20,"");
						String noteCn=innerjsonArray.optString(21,"");
						String tip=innerjsonArray.optString(22,"");
						String mp3SentenceLeft=innerjsonArray.optString(23,"");
						String mp3SentenceRight=innerjsonArray.optString(24,"");
						String mp3NoteLeft1=innerjsonArray.optString(25,"");
						String mediaTitle=innerjsonArray.optString(26,"");
						String remark=innerjsonArray.optString(27,"");
						String remark2=innerjsonArray.optString(28,"");
						String remark3=innerjsonArray.optString(29,"");
						int sortOrder=innerjsonArray.optInt(30,0);
						int sortOrder2=innerjsonArray.optInt(31,0);
						String createTime=innerjsonArray.optString(32,"");
						int state1=innerjsonArray.optInt(33,0);
						int stateQuestion=innerjsonArray.optInt(34,0);
						int state2=innerjsonArray.optInt(35,0);
						String unUsed1=innerjsonArray.optString(36,"");
						String aiUrl=innerjsonArray.optString(37,"");
						String origialVideo=innerjsonArray.optString(38,"");
						String unUsed2=innerjsonArray.optString(39,"");
						final String unUsed3=innerjsonArray.optString(40,"");

						// Every item is marked studyState 1 with the label "已学", which the adapter
						// shows through the done icon level and label.
						final WordsFragment.WordItem wordItem=new WordsFragment.WordItem();
						wordItem.wordId =wordId;
						wordItem.word = word;
						wordItem.meaning = wordCn;
						wordItem.phonetic = phonetic;
						wordItem.studyState=1;
						wordItem.statusText="已学";
						wordItem.example=example;
						wordItem.exampleTranslation=exampleCn;
						wordItem.sentence=sentence;
						wordItem.sentenceTranslation=sentenceCn;
						wordItem.note=note;
						wordItem.tip =tip;
						wordItem.mediaTitle=mediaTitle;
						wordItem.remark=remark;
						wordItem.remark2=remark2;
						wordItem.remark3=remark3;
						wordItem.sortOrder=sortOrder;
						wordItem.sortOrder2=sortOrder2;
						wordItem.unusedText=unUsed1;
						final String logoImgPhysicalPath = IMG_DIR + logo;
						// A logo is used only if its name is longer than two characters and
						// resolves inside IMG_DIR; otherwise the item gets no image.
						if(logo.length()>2&&isInsideDir(IMG_DIR,logo)){
							// A cached image is decoded right away; loadedImageCount rises only if
							// no IOException occurs, and it still rises if decodeStream yields
							// null.
							if(cachedImages.contains(logo)){//此前有缓存
								Bitmap wordAttachBimap=null;
								try {
									FileInputStream imgStream = new FileInputStream(logoImgPhysicalPath);
									try {
										wordAttachBimap = BitmapFactory.decodeStream(imgStream);
									} finally {
										imgStream.close();
									}
									loadedImageCount++;
								} catch (IOException e) {
									e.printStackTrace();
								}
								wordItem.image=wordAttachBimap;
							}else{//无缓存 去拉logo 根据响应的图更新
								// A download raises expectedImageCount before it starts. For
								// example, with two downloads and no cached images, the check
								// after the loop sees 0 < 2; the second callback brings
								// loadedImageCount to 2, marks the image side done, and closes the
								// popup if audio is also done.
								expectedImageCount++;
								new ImageDownloadTask(new ImageDownloadTask.OnPostExecuteListener() {
									@Override
									public void onPostResult(Bitmap bitmap) {
										wordItem.image=bitmap;
										if(++loadedImageCount>=expectedImageCount){
											alreadyOneImgTaskResponse=true;
											if(alreadyOneAudioDlResponse&&popup!=null){
												popup.dismiss();
												popup=null;
											}
										}
										accountRecordAdapter.notifyDataSetChanged();
									}
								},true).executeOnExecutor(TaskExecutors.taskExecutor,new String[]{wordLogoUrl,
										logoImgPhysicalPath});
							}
						}
						// All four audio names are stored, but the adapter's play button uses only
						// audioName.
						wordItem.audioName=mp3WordUS;
						wordItem.audioName2=mp3WordUK;
						wordItem.audioName3=mp3WordLeft;
						wordItem.audioName4=mp3WordRight;
						// A US or UK file is downloaded only when its URL is longer than two
						// characters, the name is not already cached or queued, and the name
						// resolves inside MP3_AUDIO_DIR.
						if(mp3WordUSUrl.length()>2&&!cachedAudios.contains(mp3WordUS)&&isInsideDir(MP3_AUDIO_DIR,mp3WordUS)){
							downloadAudio(mp3WordUSUrl,MP3_AUDIO_DIR+mp3WordUS);
							cachedAudios.add(mp3WordUS);
						}
						if(mp3WordUKUrl.length()>2&&!cachedAudios.contains(mp3WordUK)&&isInsideDir(MP3_AUDIO_DIR,mp3WordUK)){
							downloadAudio(mp3WordUKUrl,MP3_AUDIO_DIR+mp3WordUK);
							cachedAudios.add(mp3WordUK);
						}
						// note and noteCn are split on "##" and paired by index, with note pieces
						// as file names and noteCn pieces as URLs; for example, "a.mp3##b.mp3"
						// with "u1##u2" saves u1 as a.mp3 and u2 as b.mp3.
						if(note!=null&&note.trim().length()>0
								&&noteCn!=null&&noteCn.trim().length()>0){
							String[] array1=note.split("##");
							String[] array2=noteCn.split("##");
							for(int i1=0;i1<array2.length;i1++){
								if(array2[i1].length()>2&&!cachedAudios.contains(array1[i1])&&isInsideDir(MP3_AUDIO_DIR,array1[i1])){
									downloadAudio(array2[i1],MP3_AUDIO_DIR+array1[i1]);
									cachedAudios.add(array1[i1]);
								}
							}
							}
						wordItem.questions=new ArrayList<>();
						activity.wordEntries.add(wordItem);
					}
				}
			}
			// The title is refreshed only after the loop, once the list size is final.
			titleView.setText(activity.wordEntries.size()==0?"您尚未添加单词到单词本。":"单词本");
			pbLoading.setMax(audioReqNum);
			// Recording the loaded unit makes the condition in onViewCreated skip the request when
			// the same unit is reopened.
			activity.lessonIndex=activity.unitCursor;
			// If no image downloads are pending here, the image side counts as finished now. If no
			// audio downloads were started, the audio side counts as finished now. When both are
			// finished, the popup closes immediately, because no callback would ever close it.
			if(loadedImageCount>=expectedImageCount){
				accountRecordAdapter.notifyDataSetChanged();
				alreadyOneImgTaskResponse=true;
			}
			if(currentAudioDlNum>=audioReqNum){//音频完毕了
				alreadyOneAudioDlResponse=true;
				if(alreadyOneImgTaskResponse&&popup!=null){
					popup.dismiss();popup=null;
				}
			}
		}
	}
	/**
	 * Both paths are made canonical, and the target must begin with the base plus a separator; so
	 * "../x.png" or a sibling folder such as "img2" returns false, the folder itself returns
	 * false, and an IOException also gives false.
	 */
	private static boolean isInsideDir(String dir, String name) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(dir, name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public final void downloadAudio(final String urlstr, final String fileName) {
    	// The count rises when each download starts; since every call happens inside the response
    	// loop, the total is final before the check that follows it.
    	++audioReqNum;
		new FileDownloadTask(new FileDownloadTask.OnPostExecuteListener() {
			@Override
			public void onPostResult(String result){
				// Every callback advances progress whatever the result, so a failed download still
				// counts toward finishing the audio side.
				pbLoading.setProgress(++currentAudioDlNum);
				if(currentAudioDlNum>=audioReqNum){
					alreadyOneAudioDlResponse=true;
					if(alreadyOneImgTaskResponse&&popup!=null){
						popup.dismiss();popup=null;
					}
				}
			}
			@Override
			public void onPostProgress(Integer... values){}
		}).executeOnExecutor(TaskExecutors.taskExecutor,
				new String[] { urlstr, fileName});
	}
	
	/**
	 * The play button's tag holds the full audio path; taps on files that are missing or empty are
	 * ignored.
	 */
	public class AudioClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (mediaPlayer == null)return;
			String path = (String) v.getTag();
			File file = new File(path);
			if (!file.exists() || file.length() == 0)return;
			// A player that is still playing has its previous button's icon reset before the new
			// clip replaces it.
			if(mediaPlayer.isPlaying()){
				resetPlayIcon(imageViewRecording);
				mediaPlayer.pause();
			}
			imageViewRecording=(ImageView) v;
			// reset returns the shared player to its idle state so a new data source can be set;
			// prepare then runs synchronously before start.
			mediaPlayer.reset();
			try {
				mediaPlayer.setDataSource(path);
				mediaPlayer.prepare();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mediaPlayer.start();
		}
	}
	
	public class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// ignore clicks while the loading popup is showing
			if(popup!=null)return;
			activity.playClickSound();
			// The position indexes wordEntries directly, because the adapter shows that list in
			// order.
			activity.wordPosition=position;
			activity.navController.navigate(R.id.id_wordmain,null,null);
		}
	}
	
	public class WordAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The adapter reads the activity's list live, so any change needs notifyDataSetChanged
			// to show.
			return activity.wordEntries.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflated rows keep their child lookups in a ViewHolder stored as the tag, and
            // recycled rows reuse it.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_words, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.playButton = convertView.findViewById(R.id.ivclickplay);
                viewHolder.wordText = convertView.findViewById(R.id.tvWord);
                viewHolder.meaningText = convertView.findViewById(R.id.tvWordcn);
                viewHolder.doneIcon = convertView.findViewById(R.id.ivDone);
                viewHolder.doneLabel = convertView.findViewById(R.id.tvDone);
                viewHolder.wordImage = convertView.findViewById(R.id.ivWord);
                convertView.setTag(viewHolder);
            } else {// 回收 view 对象
                viewHolder = (ViewHolder) convertView.getTag();
            }
            WordsFragment.WordItem wordItem= activity.wordEntries.get(position);
            // The phonetic and the meaning are joined with no separator; for example, "[a]" and
            // "b" give "[a]b".
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(wordItem.phonetic);
            stringBuilder.append(wordItem.meaning);
            String item = stringBuilder.toString();
            viewHolder.wordText.setText(wordItem.word);
            viewHolder.meaningText.setText(item);
            // The image may still be null here until a download callback sets it and refreshes the
            // list.
            viewHolder.wordImage.setImageBitmap(wordItem.image);
            viewHolder.doneIcon.setImageLevel(wordItem.studyState);
            viewHolder.doneLabel.setText(wordItem.statusText);
            // Every row shares one listener, and the tag gives it the path of that word's
            // audioName file.
            viewHolder.playButton.setOnClickListener(lostfocuslinster);
            viewHolder.playButton.setTag(MP3_AUDIO_DIR+wordItem.audioName);
            // Each bound button goes through resetPlayIcon, because a recycled row may have shown
            // another word.
            resetPlayIcon(viewHolder.playButton);
			return convertView;
		}
        public class ViewHolder {
			public TextView meaningText,wordText,doneLabel;
            public ImageView wordImage,playButton,doneIcon;
        }
    }
}
