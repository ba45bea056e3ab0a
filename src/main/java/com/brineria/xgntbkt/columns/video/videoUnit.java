/*
 * Lists the video units of the selected book and opens a unit's video list when it is tapped. When
 * activity.dictIndex differs from the selected group id, onViewCreated shows a waiting popup and
 * starts a request. onResponseData then refills activity.patternItems in place, notifies the
 * adapter, stores the group id in dictIndex and closes the popup; otherwise the cached list is
 * shown again. UnitImageBinder draws each cover from a per-book cache directory, downloading it
 * when absent, and setUnitImage adds a lock overlay for units with userType 0 or below.
 * UnitClickListener uses the same threshold to choose between a purchase dialog and navigation.
 */
package com.brineria.xgntbkt.columns.video;

import app.support.util.helper.misc.AppConfig;
import app.audio.recording.PurchaseDialog;
import app.audio.recording.TaskExecutors;
import com.brineria.xgntbkt.utilitis.ImageDownloadTask;
import app.audio.recording.HttpRequestTask;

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

public class videoUnit extends TaskExecutors {
    /**
     * Directory ending in a separator, built in onViewCreated; the binder appends cover file names
     * to it, and isInUnitDir tests paths against it.
     */
    public String unitPath;
    /**
     * Bound to activity.patternItems; onResponseData notifies it after refilling that list in
     * place.
     */
    public SimpleAdapter adapter;

    /**
     * 为Unit设置图片，无权限时在图片上叠加锁图标
     *
     * @param imageBitmap Unit图片
     * @param imageView   ImageView
     */
    public static void setUnitImage(
            videoUnit unit, Bitmap imageBitmap, int userType,
            ImageView imageView, LinearLayout parentView) {

        // Nothing is drawn when isAdded reports false, so a download result that arrives after the
        // screen has left is dropped before getResources or activity is used.
        if (!unit.isAdded()) return;
        int px1 = unit.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        // A userType of 0 or below marks a locked unit; UnitClickListener applies the same test to
        // open the purchase dialog.
        if (userType <= 0) {
            Bitmap p31 = AppConfig.loadScaledBitmap(unit.activity, R.drawable.ic_locked, px1, px1, false);
            AppConfig.loadScaledBitmap(unit.activity, R.drawable.ic_square, px1, px1, false);
            // The composed bitmap replaces the plain cover, so a locked unit shows the cover with
            // the lock icon on top.
            imageBitmap = AppConfig.overlayBitmap(imageBitmap, p31, 90, 0.5f);
        }
        // 设置到ImageView中
        imageView.setImageBitmap(imageBitmap);

        //隐藏免费标记
        TextView tvFree = parentView.findViewById(R.id.tvFree);
        // The lookup may return null when the row layout has no free marker, so the hide step is
        // skipped then.
        if (tvFree != null) {
            tvFree.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both paths are made canonical before the prefix test, so ".." segments in a file name are
     * resolved first. With unitPath "/f/book3/unit/", "../x.png" resolves to "/f/book3/x.png" and
     * is rejected. The appended separator keeps a sibling such as "/f/book3/unit2" from matching,
     * and an IOException also counts as outside.
     */
    private boolean isInUnitDir(File file) {
        try {
            String base = new File(unitPath).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public void dismissWaitingPopup() {
        // Sets destroyed before closing the popup. popup is cleared so a later result does
        // not dismiss it twice.
        destroyed = true;
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // TAG and layoutId are fields of the base class and are set before inflating.
        TAG = "VideoUnit";
        layoutId = R.layout.fragment_videounit;
        return inflater.inflate(R.layout.fragment_videounit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        boolean noReq = false;
        // One cache directory per book; for example, selectedGroupId 12 gives filesDir +
        // "/book12/unit/".
        unitPath = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/unit/";
        File p = new File(unitPath);
        if (!p.exists()) {
            // If the directory can't be created, the method returns before super.onViewCreated and
            // before any adapter is set, so the list stays unbound.
            if (!p.mkdirs()) {
                return;
            }
        }

        // 不是同一个词库就重新网络请求
        if (activity.dictIndex != MainApp.settings.selectedGroupId) {

            // 显示 旋转框
            popup = new PopupWindow();
            // The waiting popup stays up until onResponseData or dismissWaitingPopup closes it and
            // sets popup to null.
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            View conentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popup.setContentView(conentView);
            /// 居中显示弹窗
            popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // 清空老数据
            if (activity.patternItems != null) {
                // The old list is emptied and dropped before a fresh one replaces it, so the
                // adapter created below binds to the new instance.
                activity.patternItems.clear();
                activity.patternItems.trimToSize();
                activity.patternItems = null;
            }
            // 清空列表
            activity.patternItems = new ArrayList<>();
            //网络请求参数：储存的库ID及市场ID
            HashMap<String, String> map = new HashMap<>();
            map.put("marketid", "E");
            // The same group id is copied into activity.dictIndex only after a reply is processed,
            // so a failed request leaves the next visit fetching again.
            map.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));

            // Request code 79 is the value onResponseData matches to pick out this reply; activity
            // is passed as the fourth argument.
            HttpRequestTask request = new HttpRequestTask(
                    "https://api.example/v3/bookdata/videounit",  // 请求URL
                    79,                       // 请求代码
                    map,
                    activity
            );
            request.executeOnExecutor(TaskExecutors.taskExecutor, new String[0]);
        } else {
            // The same book is still loaded, so the cached patternItems are reused and only the
            // adapter is refreshed below.
            noReq = true;
        }
        super.onViewCreated(view, savedInstanceState);

        ListView lvUnitlist = rootView.findViewById(R.id.lvUnitlist);
        // Keys bind to view IDs by position, for example UnitFace to imgUnitface and TvDone to
        // tvdone. Keys missing from a row map are not bound.
        adapter = new SimpleAdapter(
                activity,
                activity.patternItems,
                R.layout.item_unit,
                new String[]{"UnitFace", "ENText", "CNText", "ImgDone", "TvDone"},
                new int[]{R.id.imgUnitface, R.id.tven, R.id.tvcn, R.id.imgdone, R.id.tvdone}
        );

        // UnitFace holds a map rather than text or a resource, so the default binding can't draw
        // it; the binder also hides the -1 markers.
        adapter.setViewBinder(new UnitImageBinder());
        lvUnitlist.setAdapter(adapter);
        lvUnitlist.setOnItemClickListener(new UnitClickListener());
        // Without a request no reply will call notifyDataSetChanged, so the cached rows are
        // announced here.
        if (noReq) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResponseData(int requestCode, String headers, JSONArray jsonData, String jsonText, byte[] fileData) {
        // Replies to other request codes are ignored.
        if (requestCode != 79) {
            return;
        }

        //保险起见要清掉老数据
        activity.patternItems.clear();
        // The list is cleared in place rather than replaced, because the adapter keeps a reference
        // to this exact instance.
        activity.patternItems.trimToSize();

        // A null jsonData leaves the list empty, but the adapter is still notified and dictIndex
        // still updated.
        for (int ix = 0; jsonData != null && ix < jsonData.length(); ix++) {

            // Each row is a positional array: unit id, two English parts, Chinese text, user type,
            // cover file name, cover URL. Missing entries default to 0 or "". For example,
            // [5,"Unit","One",…,1,"u5.jpg",…] gives ENText "Unit One" and UserType 1.
            JSONArray jUnit = jsonData.optJSONArray(ix);

            int nPos = 0;

            //单元编号
            int unitid = jUnit.optInt(nPos++, 0);
            //英文
            String enTxt1 = jUnit.optString(nPos++, "");
            String enTxt2 = jUnit.optString(nPos++, "");
            //中文
            String cnTxt = jUnit.optString(nPos++, "");
            //用户权限
            int userType = jUnit.optInt(nPos++, 0);
            //封面图片
            String fileName = jUnit.optString(nPos++, "");
            String fileURL = jUnit.optString(nPos++, "");

            // face holds only what the binder needs to load and lock the cover. UserType is stored
            // in both maps: in face for the overlay and in item for the click test.
            HashMap<String, Object> item = new HashMap<>();
            HashMap<String, Object> face = new HashMap<>();

            face.put("Name", fileName);
            face.put("URL", fileURL);
            face.put("UserType", userType);
            item.put("UnitFace", face);
            item.put("ENText", enTxt1 + " " + enTxt2);
            item.put("CNText", cnTxt);
            // The -1 markers make the binder hide the done icon and text for every row.
            item.put("ImgDone", -1);
            item.put("TvDone", -1);
            item.put("UnitID", unitid);
            item.put("UserType", userType);
            activity.patternItems.add(item);
        }

        //更新一下适配器，这样才能正常显示出来。
        adapter.notifyDataSetChanged();
        //设置成功后再把dictIndex设置一下。
        activity.dictIndex = MainApp.settings.selectedGroupId;

        // 关闭 旋转框
        if (popup != null) {
            // popup is set to null so that dismissWaitingPopup later finds nothing left to
            // dismiss.
            popup.dismiss();
            popup = null;
        }
    }


    //==========================内部类==================================================

    public class UnitClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item is one of the maps built in onResponseData, so UserType, UnitID and ENText
            // are present.
            HashMap<String, Object> pattern = (HashMap<String, Object>) parent.getItemAtPosition(position);

            Integer nUserType = (Integer) pattern.get("UserType");
            // Locked units get only the purchase dialog and no navigation.
            if (nUserType <= 0) {
                // 没有权限，弹出提示
                PurchaseDialog dialog = new PurchaseDialog(activity);
                dialog.show();
            } else {
                // 播放一个声音，提醒用户
                activity.playClickSound();

                //将取得当前项的课程ID赋于供列表使用
                activity.pendingIndex = (Integer) pattern.get("UnitID");
                // pendingIndex and lastTitle are set before navigating to the video list
                // destination.
                activity.lastTitle = (String) pattern.get("ENText");
                //跳到列表组件去
                activity.navController.navigate(R.id.id_videolist, null, null);
            }
        }
    }

    /**
     * 列表项绑定：加载并显示Unit封面图
     */
    public class UnitImageBinder implements SimpleAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Object value, String textRepresentation) {
            // Maps go to the cover branch, and Integer values on an ImageView or TextView are
            // hidden. Anything else returns false, so SimpleAdapter's default binding sets the
            // ENText and CNText strings.
            if (view instanceof ImageView && value instanceof HashMap) {
                final ImageView imageView = (ImageView) view;
                @SuppressWarnings("unchecked")
                HashMap<String, Object> map = (HashMap<String, Object>) value;
                String fileName = (String) map.get("Name");     // 文件名称
                String fileUrl = (String) map.get("URL");       // 网络地址
                final int userType = (Integer) map.get("UserType");
                // The row's direct parent is cast to LinearLayout and passed on, so setUnitImage
                // can hide the free marker in the same row.
                final LinearLayout parentView = (LinearLayout) imageView.getParent();

                final String filePath = unitPath + fileName;    // 缓存地址
                // The tag marks which file this view is waiting for. When the list reuses the view
                // for another unit, the tag changes and the older download result is discarded at
                // the check inside onPostResult.
                imageView.setTag(filePath);
                File file = new File(filePath);
                // A name that resolves outside unitPath is neither read nor downloaded. Returning
                // true still stops the default binding.
                if (!isInUnitDir(file)) {
                    return true;
                }
                // A zero-length file counts as missing and is downloaded again.
                boolean noExist = !(file.exists() && file.isFile() && file.length() > 0);
                if (noExist) {
                    // 文件不存在，下载图像返回更新
                    ImageDownloadTask loadTask = new ImageDownloadTask(new ImageDownloadTask.OnPostExecuteListener() {
                        @Override
                        public void onPostResult(Bitmap imageBitmap) {
                            if (!filePath.equals(imageView.getTag())) return;
                            videoUnit.setUnitImage(videoUnit.this, imageBitmap, userType, imageView, parentView);
                        }
                    }, true);
                    // 开启异步任务
                    loadTask.executeOnExecutor(TaskExecutors.taskExecutor, fileUrl, filePath);
                } else {
                    // 已经存在图像，直接显示
                    Bitmap imageBitmap = BitmapFactory.decodeFile(filePath);
                    // A cached cover is decoded on the calling thread and then locked the same way
                    // as a downloaded one.
                    setUnitImage(videoUnit.this, imageBitmap, userType, imageView, parentView);
                }
                return true;
            } else if (view instanceof ImageView && value instanceof Integer) {
                // The Integer is the -1 marker set in onResponseData.
                view.setVisibility(View.GONE);
                return true;
            } else if (view instanceof TextView && value instanceof Integer) {
                view.setVisibility(View.GONE);
                return true;
            }
            return false;
        }
    }
}
