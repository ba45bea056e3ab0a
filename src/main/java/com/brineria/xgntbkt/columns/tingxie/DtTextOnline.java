/*
 * Loads a unit's text sentences, downloads any missing audio clips into a local mp3 folder, lists
 * the sentences, and plays each one's slice of audio while showing a masked word and a shuffled
 * letter keyboard for spelling it. onViewCreated reads the saved dictation settings, then either
 * shows the cached sentence list or opens a loading popup and sends request 114, whose reply
 * arrives in onResponseData. That method rebuilds the unit's sentence cache, starts downloads and
 * calls setupTextList. The static helpers playItem and pausePlayback work on the fragment's shared
 * mediaPlayer, wordTimer, handler and currentItem. The player exists only between onViewCreated
 * and onDestroyView, so both helpers return early while it is null.
 */
package com.brineria.xgntbkt.columns.tingxie;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.columns.ErrorListener;
import com.brineria.xgntbkt.columns.wordunit.CountdownTask;
import com.brineria.xgntbkt.columns.exercise.DownloadCallback;
import com.brineria.xgntbkt.columns.pattern.UnitInfo;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import com.brineria.xgntbkt.utilitis.BaseFragment;
import app.support.util.helper.misc.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

import adapters.GridItemClickListener;
import adapters.ItemAdapter;
import helpers.AppUtils;
import TextbookSentences.SentenceItem;
import playback.CompletionListener;

public class DtTextOnline extends BaseFragment {
	   /**
	    * Message code handed to each CountdownTask that playItem starts to time the end of a
	    * sentence's audio window.
	    */
	   static final int handler_msg_word = 13;
	
	   /**
	    * Read once when the fragment is constructed. Its m_dttextlist acts as a cache, so a
	    * recreated view can skip the network request; onViewCreated does nothing if this is null.
	    */
	   public final UnitInfo unitInfo = MainApp.settings.currentUnit;
	   
	   public ListView textListView;

	   public ProgressBar loadingBar;
	   public TextView 	wordDisplay;
	   public LinearLayout letterLayout;
	   
	
	   public TextView intervalLabel,speedLabel,repeatLabel;
	   public SeekBar intervalBar,speedBar,repeatBar;
	   public Switch orderSwitch,loopSwitch;


	   /**
	    * pendingLoads counts the audio downloads started by onResponseData, and answeredCount is
	    * compared against it to decide when to close the loading popup. Both are reset on every
	    * reply.
	    */
	   public int pendingLoads,answeredCount;
	   public boolean loopEnabled;
	   /**
	    * playbackSpeed is in tenths of normal speed (10 means 1.0x); playItem uses it both for the
	    * player rate and to stretch or shrink the word timer.
	    */
	   public int intervalSeconds,repeatCount,playbackSpeed;
	   public boolean randomOrder;

	
	   /**
	    * audioBaseUrl is the local mp3 folder. currentAudioUrl is the file already prepared in
	    * mediaPlayer, which lets playItem skip reset and prepare when the next sentence uses the
	    * same file.
	    */
	   public String audioBaseUrl,currentAudioUrl;
	  
	   public CountdownTask wordTimer;
	   
	   public ItemAdapter adapter;
	   public Button actionButton;
	   public Handler handler;
	   public MediaPlayer mediaPlayer;

	   public String maskedText;// 问题单词
	   public int playIndex;
	   public SentenceItem currentItem;//当前Sentence
	  
	   /**
	    * File names already present in the mp3 folder or already queued for download, so each name
	    * is fetched at most once.
	    */
	   public ArrayList audioKeys;//已加载音频文件记录
	   public boolean unusedFlag = false;

	   
		/**
		 * Cancels the timer and drops queued handler messages before pausing, so a pending timed
		 * callback cannot act on the sentence after the pause. Does nothing if the activity is
		 * finishing, the fragment is stopped or the player has been released.
		 */
		public static void pausePlayback(DtTextOnline _f) {
			if (_f.activity.isFinishing() || _f.m_isStop)return; 
			if (_f.mediaPlayer==null) {
	 			return;
	 		}
			if(_f.wordTimer != null) {
				_f.wordTimer.cancel();
				_f.wordTimer = null;
			}
			if (_f.handler != null) {
				_f.handler.removeCallbacksAndMessages(null);
			}
			if (_f.currentItem != null) {
				_f.currentItem.playing = false;
				// Only rows on screen have a view, so the play icon is hidden only when the row is
				// visible.
				View hv = _f.getListItemView(_f.textListView, _f.currentItem.position);
				if (hv != null) {
					View iv = hv.findViewById(R.id.ivclickplay);
					iv.setVisibility(View.GONE);
				}
			}
			if (_f.mediaPlayer.isPlaying()) {
				_f.mediaPlayer.pause();//暂停
			}
			_f.actionButton.setText("播放");
			
		}

		/**
		 * Out-of-range indexes, a missing adapter or a released player make this a no-op. _newpost
		 * true rebuilds the masked word and letter keyboard for a new question; false replays the
		 * sentence and leaves the learner's input alone.
		 */
		public static void playItem(DtTextOnline _f, int _index, boolean _newpost) {
			if (_index < 0 || _f.adapter==null || _f.adapter.items==null)return;
			if (_index>_f.adapter.items.size()-1)return;
			
			SentenceItem snt = (SentenceItem)_f.adapter.items.get(_index);
			if (null==snt || _f.mediaPlayer==null) return;

			// Stopping the previous sentence's timer and messages first keeps its end-of-segment
			// event from firing during the new sentence.
			if (_f.wordTimer!=null) {
				_f.wordTimer.cancel();
				_f.wordTimer = null;
			}
			if (_f.handler!=null) {
				_f.handler.removeCallbacksAndMessages(null);
			}
			if (null!=_f.currentItem) {
				View hv = _f.getListItemView(_f.textListView, _f.currentItem.position);
		  		if (hv!=null) {
					hv.setBackgroundResource(R.drawable.shape_textview);
					View iv =hv.findViewById(R.id.ivclickplay);
					iv.setVisibility(View.GONE);
				}
				_f.currentItem.playing = false;
	            
			}
			_f.currentItem = snt;
			if (_newpost) {
				_f.letterLayout.removeAllViews();
		
				// Cleared first, so an empty sentence text leaves the word display blank with no
				// keys.
				_f.maskedText = "";
				int len = _f.currentItem.text.length();
					if (len > 0) {
						StringBuilder maskedWord = new StringBuilder();
						ArrayList letters = new ArrayList<String>();

						// 收集单词中的字母并去重
						for (int i = 0; i < len; i++) {
							maskedWord.append("_");
							String letter = _f.currentItem.text.substring(i, i + 1);
							if (!letters.contains(letter)) {
								letters.add(letter);
							}
						}
						_f.maskedText = maskedWord.toString();
						// 补充随机干扰字母，数量不够时补全26个字母
						int targetSize = MainApp.settings.addLetter+ letters.size();
						if (targetSize < 26 - MainApp.settings.addLetter) {
							while (letters.size() < targetSize) {
								char randomLetter = (char) ('a' + (int) (Math.random() * 26));
								String letterStr = String.valueOf(randomLetter);
								if (!letters.contains(letterStr)) {
									letters.add(letterStr);
								}
							}
						} else {
							for (int i = 0; i < 26; i++) {
								char letterChar = (char) ('a' + i);
								String letterStr = String.valueOf(letterChar);
								if (!letters.contains(letterStr)) {
									letters.add(letterStr);
								}
							}
						}
						
						// Shuffled so the correct letters do not appear in word order.
						Collections.shuffle(letters);

						//计算行数
						LinearLayout itemLayout = null;
						// Each key is 44dp plus 1dp margin per side, and the row width is the
						// screen less 12dp per side. rowCount rounds up, and rowSize then spreads
						// keys evenly. Example: 10 keys and 7 per row give 2 rows of 5 rather than
						// 7 and 3.
						int charSize = _f.getResources().getDimensionPixelSize(R.dimen.App_size_dp44)+2*_f.getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
			            int itemCount = (MainApp.screenWidth- 2*_f.getResources().getDimensionPixelSize(R.dimen.App_size_dp12))/charSize;
			            int rowCount = (int) Math.ceil((double) letters.size() / itemCount);
			            int rowSize = (int) Math.ceil((double) letters.size() / rowCount);

			            // One listener in mode 1 serves every letter key.
			            TouchListener clickcharlistener = new TouchListener(_f,1);
			            for (int i = 0; i < letters.size(); i++) {
			                // A new row starts every rowSize keys; i = 0 always starts one, so
			                // itemLayout is set before the first key is added.
			                if (i % rowSize == 0) {
			                	itemLayout = new LinearLayout(_f.activity);
								LinearLayout.LayoutParams lp = AppUtils.rowParams(itemLayout,0,Gravity.CENTER,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
								lp.gravity = Gravity.CENTER;
								itemLayout.setLayoutParams(lp);
			                    _f.letterLayout.addView(itemLayout);
			                }

			                TextView view = new TextView(_f.activity);
			                view.setGravity(Gravity.CENTER);
							LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
									_f.getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
									_f.getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
							para.gravity = Gravity.CENTER;
							para.setMargins(_f.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
				            	_f.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
				            	_f.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
				            	_f.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
				            view.setLayoutParams(para);
								// 设置字体大小（单位：SP）
				            
				            view.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
					            Typeface typeface = Typeface.DEFAULT;
					            // 设置加粗
					            view.setTypeface(typeface, Typeface.BOLD);

					            view.setText(String.valueOf(letters.get(i)));
					            view.setTextColor(_f.getResources().getColor(R.color.colorLightBlack));
							view.setBackgroundResource(R.drawable.gradual_blue);
					            view.setOnTouchListener(clickcharlistener);
							
			                itemLayout.addView(view);
			            }
				
					}
			
				_f.wordDisplay.setText(_f.maskedText);	
			}
			// Highlights the new current row and shows its play icon when it is on screen.
			View hv = _f.getListItemView(_f.textListView, _f.currentItem.position);
	  		if (hv!=null) {
				hv.setBackgroundResource(R.drawable.shape_textview_p);
				View iv =hv.findViewById(R.id.ivclickplay);
				iv.setVisibility(View.VISIBLE);
			}
			_f.currentItem.playing = true;
            
			// The labelled block lets a missing file or a failed prepare skip seek and start,
			// while the timer, scrolling and button label below still run.
			String filepath = _f.audioBaseUrl + snt.fileName;
			playback: {
			// Reset and prepare happen only when the file changes; sentences sharing a file just
			// seek within the prepared player. On IOException currentAudioUrl is cleared so the
			// next call tries again.
			if (!filepath.equals(_f.currentAudioUrl)) {
				if (AppUtils.fileExists(filepath) == false) {
					break playback;
				}
				_f.mediaPlayer.reset();
				try {
					_f.currentAudioUrl = filepath; 
					_f.mediaPlayer.setDataSource(filepath);
					_f.mediaPlayer.prepare();
				} catch (IOException e) {
					e.printStackTrace();
					_f.currentAudioUrl = null;
					break playback;
				}
			}
				// 设置播放速率（仅在支持的设备上）
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				    // Player rate is only changed on API 23 and above, and only when it differs
				    // from the target by more than 0.01. Example: playbackSpeed 8 gives 0.8.
				    float currentSpeed = _f.mediaPlayer.getPlaybackParams().getSpeed();
				    float targetSpeed = _f.playbackSpeed / 10.0f;
				    
				    if (Math.abs(currentSpeed - targetSpeed) > 0.01) {
				        _f.mediaPlayer.setPlaybackParams(_f.mediaPlayer.getPlaybackParams().setSpeed(targetSpeed));
				    }
				}
			
			
	        // startTime is in seconds; the player seeks in milliseconds.
	        _f.mediaPlayer.seekTo((int) (snt.startTime * 1000)); // 定位到指定时间
			_f.mediaPlayer.start();
			}
			
			long leavetime;
			// An endTime above 0.001 s marks an explicit segment, for example 2.5 to 5.0 giving
			// 2500 ms. Otherwise the segment runs from startTime to the end of the file.
			if (snt.endTime>0.001) {
				leavetime = (int)((snt.endTime - snt.startTime) * 1000);
				
			} else {
				leavetime = _f.mediaPlayer.getDuration() - (int) (snt.startTime * 1000); 
			}
			
				// Timer length is scaled by speed: 2500 ms at speed 8 gives 25000/8 = 3125 ms, and
				// at speed 20 gives 1250 ms.
				_f.wordTimer = new CountdownTask(_f, (10 * leavetime)/_f.playbackSpeed, handler_msg_word);
				_f.wordTimer.start();
			
			
			// Scrolls the list only when the current row is outside the visible range.
			if ((_f.currentItem.position < _f.textListView.getFirstVisiblePosition()) ||
					(_f.currentItem.position > _f.textListView.getLastVisiblePosition())){
		       	_f.textListView.requestFocusFromTouch();  
		       	_f.textListView.setSelection(_f.currentItem.position);             
			}
			
			_f.actionButton.setText("暂停");
			
			
	}
	
	
	
	@Override
	public final void onResponseData(int ftype, String result, JSONArray context, String tip, byte[] raw) {
		if (ftype == 114) {
			pendingLoads = 0;
			answeredCount = 0;
    		loadingBar.setProgress(0);
	        if(null!=context){
	        	JSONArray jSONArray = null;
	            // Replaces the unit's cached list, so a recreated view later reuses it without a
	            // new request.
	            unitInfo.m_dttextlist = new ArrayList<SentenceItem>();
	            for (int i = 0; i < context.length(); i++) {
                    
                    jSONArray=context.optJSONArray(i);
                    jSONArray.optInt(0, 0);
                    String text = jSONArray.optString(1, "");
                    String hint = jSONArray.optString(2, "");
                    String mp3 = jSONArray.optString(3, "");
                	String url = jSONArray.optString(4, "");
                    String startTime = jSONArray.optString(5, "0");
                    String endTime = jSONArray.optString(6, "0");
					SentenceItem sent = new SentenceItem();
					// 换行和多余空格替换为单个空格
					sent.text = text.trim()
							.replace("\r\n", " ")
							.replace("\n", " ")
								.replace("   ", " ")
								.replace("   ", " ")
								.replace("  ", " ");
					sent.phonetic = hint;
					sent.fileName = mp3;
					// Double.parseDouble throws NumberFormatException for a non-numeric value; an
					// absent field falls back to "0".
					sent.startTime = Double.parseDouble(startTime);
					sent.endTime = Double.parseDouble(endTime);
					unitInfo.m_dttextlist.add(sent);
					/* 更新至本地缓存 */
					if ((url.length() > 2)) {
						//// 构建文件路径
						if (audioKeys.contains(mp3) == false) {
							String filePath = AppUtils.concatPath(new StringBuilder(), audioBaseUrl, mp3);
							// The joined path is resolved and must fall inside the mp3 folder; a
							// name whose resolved path leaves the folder is not downloaded.
							if (isInsideFolder(audioBaseUrl, filePath)) {
								// 本地不存在此文件，下载
								final String key = url ;// url 作为下载参数
								String value = filePath;
								int pos = 16;
								String[] str = new String[2];
								str[0] = key; /* 约定必须为url */
								str[1] = value;
								// Counted before the task starts. The name is recorded afterwards,
								// so a later row with the same file does not queue a second
								// download.
								pendingLoads++;
								DownloadCallback cb = new DownloadCallback(pos, this);
								FileDownloadTask aURL = new FileDownloadTask(cb);

								aURL.executeOnExecutor(taskExecutor, str);
								audioKeys.add(mp3);
							}
						}
					}

				
	            }
	            
	            
	            // The list is shown right away, even while downloads are still running.
	            setupTextList();
	        }
	        // With no downloads started, 0 >= 0 closes the popup at once; otherwise it stays open
	        // here.
	        loadingBar.setMax(pendingLoads);
	        if (answeredCount >= pendingLoads) {
	        	
	        	if (this.popup != null) {
			   			this.popup.dismiss();
			   			this.popup = null;
			   		}
	        }
		}
	}	

	/**
	 * Canonical paths resolve ".." and symbolic links. The trailing separator keeps "/x/mp3x/a"
	 * from matching base "/x/mp3". An IOException counts as outside.
	 */
	private static boolean isInsideFolder(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String filePath = new File(path).getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

			/**
	     * 获取ListView的position项的子元素
	     * @param listView
	     * @param position
	     * @return
	     */
	    public final View getListItemView(ListView listView, int position) {
	        if (listView == null) return null;
	        // 可见的第一个项的位置
	        int firstVisiblePosition = listView.getFirstVisiblePosition();
	        // 可见的最后一个项的位置
	        int lastVisiblePosition = listView.getLastVisiblePosition();
	        // 若position位置的项可以 返回对其子元素引用
	        if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
	            // ListView keeps children only for visible rows, indexed from the first visible
	            // one. Example: first visible 5 and position 7 give child 2.
	            return listView.getChildAt(position - firstVisiblePosition);
	        }
	        return null;
	    }
 
	    
    @Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	TAG = "Dictation";
		View view =  inflater.inflate(R.layout.fragment_dttextonline, container,false);
		
		return view;
	}

	@Override
	public final void onDestroyView() {
		// Popup, timer and handler messages are cleared before the player is stopped and released.
		// Nulling the player makes the static helpers return early from then on.
		super.onDestroyView();
		if (this.popup != null) {
			this.popup.dismiss();
			this.popup = null;
    	}
		if(wordTimer != null) {
			wordTimer.cancel();
			wordTimer = null;
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
        if (mediaPlayer != null) {
        	if(mediaPlayer.isPlaying()) {
        		mediaPlayer.stop();
        	}
        	mediaPlayer.release();
            mediaPlayer = null;
        }
        
       
	}
	
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		// With no current unit, nothing is set up, including the base class's onViewCreated.
		if (unitInfo == null)return;
		super.onViewCreated(view, savedInstanceState);
		setTitles("听写助手","课文在线听写");
	    
		// Records a studied-unit message under a key built from the activity's selected index.
		SharedPreferences.Editor shareconfig = AppUtils.editPrefs(activity, "WSXGNYYQSBTBKTFiles", Context.MODE_PRIVATE); 
		shareconfig.putString("ItemStudied" + activity.selectedIndex, "您听写了 "+ unitInfo.unitname+"的课文。");
		shareconfig.apply();
		
		// audioBaseUrl is assigned inside the call as files dir + "/book" + group id + "/mp3/",
		// and its existing files seed audioKeys. onResponseData relies on both.
		audioKeys = AppConfig.listFiles(audioBaseUrl = AppUtils.buildPath(new StringBuilder().
		        append(MainApp.filesDir).
		        append("/book"),
		        MainApp.settings.selectedGroupId,
		        "/mp3/"));
		
		TextView 	title = rootView.findViewById(R.id.tvTitle);
		
		intervalLabel = rootView.findViewById(R.id.tvInterval);
		intervalBar = rootView.findViewById(R.id.sbInterval);
		repeatLabel = rootView.findViewById(R.id.tvRepeat);
		repeatBar = rootView.findViewById(R.id.sbRepeat);
		orderSwitch = rootView.findViewById(R.id.swOrder);
		loopSwitch = rootView.findViewById(R.id.swLoop);

		speedBar = rootView.findViewById(R.id.sbSpeed);
		speedLabel = rootView.findViewById(R.id.tvSpeed);
		
		textListView = rootView.findViewById(R.id.lvTextlist);

		actionButton = rootView.findViewById(R.id.btAction);
		Button spyButton = rootView.findViewById(R.id.btSpy);

		wordDisplay = rootView.findViewById(R.id.tvWorden);
		letterLayout = rootView.findViewById(R.id.llLetters);// 始终显示26键盘
		Button clearButton = rootView.findViewById(R.id.btClear);
		Button deleteButton = rootView.findViewById(R.id.btDel);
		Button okButton = rootView.findViewById(R.id.btOK);
		clearButton.setText("清空");
		okButton.setText("确定");
		deleteButton.setText("删除");
		SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("WSXGNYYQSBTBKTFiles", Context.MODE_PRIVATE);
		
		intervalSeconds = sharedPreferences.getInt("DTTextOnlineInterval", 8);// 默认8秒
		repeatCount = sharedPreferences.getInt("DTTextOnlineRepeat", 3);// 默认3次
		randomOrder = sharedPreferences.getBoolean("DTTextOnlineDisturb", false);
		loopEnabled = sharedPreferences.getBoolean("DTTextOnlineLoop", false);
		playbackSpeed = sharedPreferences.getInt("DTTextOnlineSpeed", 10);// 默认10
		
		// Bars start at zero, so offsets map them to settings: interval progress 0–10 is 2–12
		// seconds, and repeat progress 0–4 is 1–5 times.
		intervalBar.setMax(10);// 最大 12秒
		intervalBar.setProgress(intervalSeconds - 2);
		intervalLabel.setText(String.format(Locale.getDefault(), "读音间隔：%d秒", intervalSeconds));
		
		repeatBar.setMax(4);// 最大 5次
		repeatBar.setProgress(repeatCount - 1);
		repeatLabel.setText(String.format(Locale.getDefault(), "重复次数：%d次", repeatCount));

		orderSwitch.setChecked(randomOrder);  
		loopSwitch.setChecked(loopEnabled);
		
		// Speed progress is speed minus 3, so the default 10 shows at progress 7.
		speedBar.setProgress(playbackSpeed - 3);  // 设置初始播放速率
		String speedText = String.format(Locale.CHINESE, "语速：%.1f", (double) (playbackSpeed / 10.0));
		
			   // Label buckets: below 6, below 8, below 9 and 10, exactly 10, 11–12, 13–15, and 16
			   // and up. Example: 8 shows "0.8" with the third bucket's word. The Chinese locale
			   // keeps "." as the decimal mark.
			   if (playbackSpeed < 6) {
		            speedText += " 很慢";
		        } else if (playbackSpeed < 8) {
		            speedText += " 较慢";
		        } else if (playbackSpeed < 10) {
		            speedText += " 稍慢";
		        } else if (playbackSpeed == 10) {
		            speedText += " 正常";
		        } else if (playbackSpeed < 13) {
		            speedText += " 稍快";
		        } else if (playbackSpeed < 16) {
		            speedText += " 较快";
		        } else {
		            speedText += " 很快";
		        }
		speedLabel.setText(speedText);
		
		// A cached list is shown directly; otherwise a loading popup appears and the unit's
		// sentences are requested by id.
		if (null != unitInfo.m_dttextlist && unitInfo.m_dttextlist.size() > 0) {
			 setupTextList();
		}else {
			this.popup = new PopupWindow();
	      	this.popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	      	this.popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
	      	this.popup.setFocusable(true);
			  // 获取xml中的布局
			  View waitview=View.inflate(getActivity(), R.layout.popwindow_loading, null);
			  loadingBar = waitview.findViewById(R.id.pbLoading);
			  loadingBar.setProgress(0);
			  this.popup.setContentView(waitview);
			  // 跟随当前activity
			  this.popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER,
				0, 0);
					// 加载数据
			  ApiRequest api =new ApiRequest(activity);
			  
	            api.request(String.valueOf(114), String.valueOf(unitInfo._id));
	            
		}
		
		playIndex = 0;
		
		
		Locale.getDefault();
		title.setText("听写 " + unitInfo.unitname);
		actionButton.setText("播放");
		
		
		// Repeats the speed setup above, producing the same progress and label.
		speedBar.setProgress(playbackSpeed - 3);  // 设置初始播放速率
		speedText = String.format(Locale.CHINESE, "语速：%.1f", (double) (playbackSpeed / 10.0));
		
			   if (playbackSpeed < 6) {
		            speedText += " 很慢";
		        } else if (playbackSpeed < 8) {
		            speedText += " 较慢";
		        } else if (playbackSpeed < 10) {
		            speedText += " 稍慢";
		        } else if (playbackSpeed == 10) {
		            speedText += " 正常";
		        } else if (playbackSpeed < 13) {
		            speedText += " 稍快";
		        } else if (playbackSpeed < 16) {
		            speedText += " 较快";
		        } else {
		            speedText += " 很快";
		        }
		speedLabel.setText(speedText);
		
        // The player is created only here, so playItem and pausePlayback do nothing until
        // onViewCreated has reached this point.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new CompletionListener(16,this));
		mediaPlayer.setOnErrorListener(new ErrorListener(5,this));
        
		
		actionButton.setOnClickListener(new ActionClickListener(this));

		// Each SeekListener gets the index of the bar it watches: 0 interval, 1 repeat, 2 speed.
		intervalBar.setOnSeekBarChangeListener(new SeekListener(this,0));
	
		repeatBar.setOnSeekBarChangeListener(new SeekListener(this,1));
		
		loopSwitch.setOnCheckedChangeListener(new SwitchListener(this,0));
		
		orderSwitch.setOnCheckedChangeListener(new SwitchListener(this,1));

		speedBar.setOnSeekBarChangeListener(new SeekListener(this,2));
	
		spyButton.setOnClickListener( new SpyClickListener(this,spyButton));
		// Mode 0 is shared by the OK, clear and delete buttons, while mode 1 is used for the
		// letter keys.
		TouchListener 
		 clickwordlistener = new TouchListener(this,0);
		okButton.setOnTouchListener(clickwordlistener);
		clearButton.setOnTouchListener(clickwordlistener);
		deleteButton.setOnTouchListener(clickwordlistener);

	}
	
	 /**
	  * Clears the current item, copies the cached list so shuffling leaves the cache order
	  * unchanged, and numbers positions after any shuffle so each matches its list row. The copy
	  * holds the same SentenceItem objects, so the cached items get these positions too. An empty
	  * list shows a toast instead.
	  */
	 public final void setupTextList() {
			
		if (unitInfo.m_dttextlist.size() > 0) {
			if(currentItem != null) {
				currentItem.playing = false;
				currentItem = null;
			}

			ArrayList listitems = new ArrayList(unitInfo.m_dttextlist);
			if(randomOrder) {// 乱序
				Collections.shuffle(listitems);
			}
			int length = listitems.size();
			for( int i = 0; i < length; i++) {
				((SentenceItem)listitems.get(i)).position = i;
				((SentenceItem)listitems.get(i)).playing = false;
			}
			adapter =  new ItemAdapter(this,getActivity(), listitems);
	            textListView.setAdapter(adapter);
	            textListView.setOnItemClickListener(new GridItemClickListener(this,28));
				
		} else {
				
				Toast.makeText(this.getActivity(), "没有课文信息。", Toast.LENGTH_LONG).show();
		}

	}

}
