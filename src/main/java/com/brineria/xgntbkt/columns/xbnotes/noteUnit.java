/*
 * Shows the unit list of the selected book and opens the note list for a tapped unit.
 * onViewCreated checks whether activity.dialogItems already holds this book's units, which
 * activity.unitIndex records. If not, it shows a waiting popup, replaces the list and starts
 * request 87. onResponseData then refills that same list from the JSON rows and refreshes the
 * adapter. UnitImageBinder loads each cover from the book's unit folder, downloading it there when
 * it is absent. applyThumbnail draws a lock over units whose UserType is zero or less.
 */
package com.brineria.xgntbkt.columns.xbnotes;

import app.audio.recording.PurchaseDialog;
import app.audio.recording.TaskExecutors;
import com.brineria.xgntbkt.utilitis.ImageDownloadTask;
import app.audio.recording.HttpRequestTask;
import app.support.util.helper.misc.AppConfig;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class noteUnit extends TaskExecutors {
	/**
	 * Rows with UserType zero or less open the purchase dialog. Other rows store the position and
	 * title in the activity for the note list page and then navigate to it.
	 */
	public class UnitClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row is the map built in onResponseData, so UserType holds an Integer and ENText
			// holds the unit name and English text joined by a space.
			final HashMap<String, Object> unit=(HashMap<String, Object>)parent.getItemAtPosition(position);
			final int userType=(int)unit.get("UserType");
			if(userType<=0) {
				new PurchaseDialog(activity).show();
			} else {
				activity.playClickSound();
				//记录单元状态和标题
				activity.noteUnitIndex=position;//当前单元编号
				activity.lastTitle=(String)unit.get("ENText");//当前标题
		        //显示笔记列表
	        	activity.navController.navigate(R.id.id_notelist,null,null);
	        }
		}
	}
	public class UnitImageBinder implements SimpleAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, final Object data, String textRepresentation) {
			// Only the UnitFace column carries a nested map, holding the image file name, its URL
			// and UserType.
			if((view instanceof ImageView)&&(data instanceof HashMap<?,?>)) {
				final ImageView imageView=(ImageView)view;
				@SuppressWarnings("unchecked")
				final HashMap<String,Object>
					unitface=(HashMap<String,Object>)data;
				final String name=(String)unitface.get("Name");
				final String URL=(String)unitface.get("URL");
				final int userType=(int)unitface.get("UserType");
				final LinearLayout parent=(LinearLayout)imageView.getParent();
                final String path=noteFolder+name;
				final File file=new File(path);
				// The tag is set before any download starts. When a recycled view gets a new row's
				// map, a late result for the old row fails the identity check in onPostResult and
				// is dropped.
				imageView.setTag(unitface);
				// The file name comes from the server, so a path that resolves outside noteFolder
				// is not read or written. Returning true still stops the default binder from
				// handling the map.
				if(!isInsideNoteFolder(file)) {
					return true;
				}
				// A zero-length file counts as missing, so an empty leftover file is downloaded
				// again.
				final boolean exists=file.exists()&&file.isFile()&&(file.length()>0L);
				if(!exists) {
					//本地无图片时下载并保存到path
					new ImageDownloadTask(
						new ImageDownloadTask.OnPostExecuteListener() {
							@Override
							public void onPostResult(Bitmap result) {
								if(imageView.getTag()==unitface) {
									applyThumbnail(result,userType,imageView,parent);
								}
							}
						},true).executeOnExecutor(taskExecutor,new String[]{URL,path});
                } else {
                    final Bitmap bmp=BitmapFactory.decodeFile(path);
    				applyThumbnail(bmp,userType,imageView,parent);
                }
				return true;
			} else if((view instanceof ImageView)&&(data instanceof Integer)) {
				ImageView imgDone=(ImageView) view;
				imgDone.setVisibility(View.GONE);
				return true;
			} else if((view instanceof TextView)&&(data instanceof Integer)) {
				TextView tvDone=(TextView)view;
				tvDone.setVisibility(View.GONE);
				return true;
			} else {
				// Returning false lets SimpleAdapter bind the ENText and CNText strings itself.
				return false;
			}
		}
		
	}
	/**
	 * The adapter is built over activity.dialogItems, so onResponseData only has to refill that
	 * list and notify.
	 */
	public SimpleAdapter adapter;//ListView动态元素
    public String noteFolder;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	// These fields are inherited from TaskExecutors and are set before the layout is inflated.
    	TAG="NoteUnit";
    	layoutId=R.layout.fragment_noteunit;
        return inflater.inflate(R.layout.fragment_noteunit, container,
            false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //记录单元目录:
        noteFolder=MainApp.filesDir+"/book"
	        +MainApp.settings.selectedGroupId
	        +"/unit/";
        final File menuPath=new File(noteFolder);
        if(!menuPath.exists()) {
        	// If the folder can't be created, the method returns before super.onViewCreated, so no
        	// adapter or listener is set up.
        	if(!menuPath.mkdirs()) {
        		return;
        	}
        }
    	boolean isUpdate;
    	// unitIndex holds the book id whose units are in dialogItems. A mismatch means the cached
    	// rows belong to another book.
    	if(activity.unitIndex!=MainApp.settings.selectedGroupId) {
    		//显示等待PopupWindow:
    		popup=new PopupWindow();
    		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    		popup.setFocusable(true);
    		View waitView=View.inflate(getContext(),R.layout.popwindow_waiting,null);
    		popup.setContentView(waitView);
    		popup.showAtLocation(getActivity().getWindow().getDecorView(),Gravity.CENTER,0,0);
    		//清空组件与数据:
    		if(activity.dialogItems!=null) {
    			activity.dialogItems.clear();
    			activity.dialogItems.trimToSize();
    			activity.dialogItems=null;
    		}
	        // The new list must exist before the adapter below is built on it, because the
	        // response fills this same instance.
	        activity.dialogItems=new ArrayList<HashMap<String,Object>>();
	        //更新数据:
	        final HashMap<String, String> param=new HashMap<String, String>();
	        param.put("marketid","E");
	        param.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
	        // Request code 87 routes the reply to the matching case in onResponseData.
	        new HttpRequestTask(
				"https://api.example/v3/bookdata/noteunit",
				87,param,activity)
				.executeOnExecutor(taskExecutor,new String[]{});
	        isUpdate=false;
    	} else {
    		isUpdate=true;
    	}
    	//启动ListView:
        super.onViewCreated(view, savedInstanceState);
        final ListView lvList=(ListView)rootView.findViewById(R.id.lvUnitlist);
        // The from-keys and to-ids pair up by position, so UnitFace binds to imgUnitface, ENText
        // to tven, and so on.
        adapter=new SimpleAdapter(activity,
	        activity.dialogItems,
	        R.layout.item_unit,
	        new String[]{"UnitFace","ENText","CNText","ImgDone","TvDone"},
	        new int[]{R.id.imgUnitface,R.id.tven,R.id.tvcn,R.id.imgdone,R.id.tvdone});
        adapter.setViewBinder(new UnitImageBinder());
        lvList.setAdapter(adapter);
        final AdapterView.OnItemClickListener listener=new UnitClickListener();
        lvList.setOnItemClickListener(listener);
        if(isUpdate) {//如果本地数据仍然有效则立即刷新
        	adapter.notifyDataSetChanged();
        }
    }
	@Override
	public void onResponseData(int requestCode,String err,JSONArray data,
		String file,byte[] bytes) {
		switch(requestCode) {
			case 87: {//笔记书单元目录
				// The list is cleared even when data is null. unitIndex is then left unchanged, so
				// the next onViewCreated sends the request again.
				activity.dialogItems.clear();
		        activity.dialogItems.trimToSize();
		        if(data!=null) {
			        for(int i=0;i<data.length();i++) {
			        	// Each row is a positional array: id, name, English text, Chinese text,
			        	// UserType, image name and image URL. Missing entries take the defaults
			        	// shown.
			        	final JSONArray unit=data.optJSONArray(i);
			        	final int unitId=unit.optInt(0,0);
			        	final String unitName=unit.optString(1,"");
			        	final String enText=unit.optString(2,"");
			        	final String cnText=unit.optString(3,"");
			        	final int userType=unit.optInt(4, 0);
			        	final String imgName=unit.optString(5,"");
			        	final String imgUrl=unit.optString(6,"");
			        	final HashMap<String,Object> item=new HashMap<String,Object>();
			        	final HashMap<String,Object> unitFace=new HashMap<String,Object>();
			        	unitFace.put("Name",imgName);
			        	unitFace.put("URL",imgUrl);
			        	unitFace.put("UserType",userType);
			        	item.put("UnitFace",unitFace);
			        	// For example, name "Unit 1" and text "Hello" give "Unit 1 Hello", which
			        	// the click listener later stores as lastTitle.
			        	item.put("ENText",unitName+" "+enText);
			        	item.put("CNText",cnText);
			        	item.put("ImgDone",-1);
			        	item.put("TvDone",-1);
			        	item.put("UnitID",unitId);
			        	item.put("UserType",userType);
			        	activity.dialogItems.add(item);
			        }
		        }
				adapter.notifyDataSetChanged();
				// The list is marked as loaded for this book only after data arrives. This
				// is the value checked when the view is next created.
				if(data!=null) {
					activity.unitIndex=MainApp.settings.selectedGroupId;
				}
				// The popup is closed whether or not data arrived. Setting it to null keeps
				// onPause from dismissing it twice.
				if(popup!=null) {
					popup.dismiss();
					popup=null;
				}
				break;
			}
		}
	}
    
    @Override
    public void onPause() {
    	super.onPause();
		// A reply that comes after the pause finds popup null and skips the dismiss.
		if(popup!=null) {
			popup.dismiss();
			popup=null;
		}
    }

    private boolean isInsideNoteFolder(File file) {
    	try {
    		// The separator is appended so that a sibling folder such as ".../unitX" does not pass
    		// the prefix test against ".../unit". An IOException counts as outside the folder.
    		final String base=new File(noteFolder).getCanonicalPath()+File.separator;
    		return file.getCanonicalPath().startsWith(base);
    	} catch(IOException e) {
    		return false;
    	}
    }

    private void applyThumbnail(Bitmap bitmap,int type,ImageView imageView,LinearLayout parent) {
    	// isAdded is checked first because getResources below needs an attached fragment.
    	if(!isAdded()) return;// a cover that arrives after the page was left has no page to show on
    	final int unitSize=getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
    	// Locked units, with type zero or less, get the lock icon overlaid on the cover, both
    	// scaled to the 60dp unit size.
    	if(type<=0) {//未解锁单元叠加锁图标
			final Bitmap paywall=AppConfig.loadScaledBitmap(
				activity,R.drawable.ic_locked,unitSize,unitSize,false);
			final Bitmap white=AppConfig.loadScaledBitmap(
				activity,R.drawable.ic_square,unitSize,unitSize,false);
			bitmap=AppConfig.overlayBitmap(
				bitmap,paywall,90,0.5f);
    	}
    	imageView.setImageBitmap(bitmap);
        final TextView freeText=(TextView)parent.findViewById(R.id.tvFree);
        if(freeText!=null) {
        	// Only types 1 to 99 show tvFree. INVISIBLE rather than GONE keeps the row layout the
        	// same size.
        	if(type>0&&type<100) {
            	freeText.setVisibility(View.VISIBLE);
        	} else {
            	freeText.setVisibility(View.INVISIBLE);
        	}
    	}
	}
}
