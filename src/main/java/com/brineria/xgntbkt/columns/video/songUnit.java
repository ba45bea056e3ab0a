/*
 * Keeps a per-book directory for unit thumbnails. It reuses activity.cardList when
 * activity.exerciseIndex already names the selected book; otherwise it shows a waiting popup and
 * requests the unit list with tag 97. onResponseData refills cardList in place, marks the book as
 * loaded and removes the popup. SongUnitViewBinder fills each row's thumbnail from a cached file
 * or a download, hides the done markers and overlays a lock when the user type is zero or less.
 * Tapping an unlocked unit stores its id in activity.pendingIndex and opens the song list; a
 * locked one opens a PurchaseDialog.
 */
package com.brineria.xgntbkt.columns.video;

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

import app.common.text.AudioConverter;
import app.support.util.helper.misc.AppConfig;
import app.audio.recording.PurchaseDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Lists the units of the current book. The list in activity.cardList is reused while
 * exerciseIndex equals the book id, and fetched again otherwise.
 */
public class songUnit extends TaskExecutors {

    /**
     * Built over activity.cardList in onViewCreated. It is refreshed either by onResponseData or
     * directly when the list is reused.
     */
    public SimpleAdapter adapter;
    /**
     * Directory for the selected book's thumbnails. The binder joins it with each row's image name
     * to form the cache file path.
     */
    public String unitDir;
    /**
     * Maps a thumbnail file path to the ImageView that should receive it once downloaded. A path
     * already present has a download running, so another bind for the same file only replaces the
     * target view.
     */
    private final HashMap<String, ImageView> pendingDownloads = new HashMap<>();

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Dismissing here keeps the waiting popup from outliving the fragment when it is destroyed
        // before the reply arrives.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TAG = "VideoUnit";
        layoutId = R.layout.fragment_videounit;

        return inflater.inflate(R.layout.fragment_videounit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Stays true only when a fetch is started; false means the existing rows are shown at
        // once.
        boolean needWaiting = true;
        // 创建目录
        unitDir = AudioConverter.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.settings.selectedGroupId, "/unit/");
        // If the directory is missing and cannot be created, the method returns before the super
        // call. In that case no list, adapter or click listener is set up.
        File unitDirectory = new File(unitDir);
        if (!unitDirectory.exists() && !unitDirectory.mkdirs())
            return;
// 如果当前单元列表与书籍不符，则从伺服器端更新单元列表
        if (activity.exerciseIndex != MainApp.settings.selectedGroupId) {
            // exerciseIndex holds the book id whose units are in cardList, and it is set in
            // onResponseData. A mismatch means the list belongs to another book, so a popup is
            // shown and a fresh request started.
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popup.setContentView(contentView);
            popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            if (activity.cardList != null) {
                activity.cardList.clear();
                activity.cardList.trimToSize();
                activity.cardList = null;
            }
            activity.cardList = new ArrayList<>();
            // Sends marketid "E" and the book id. 97 is the tag onResponseData matches to
            // recognise this reply.
            HashMap<String, String> params = AudioConverter.newParams("marketid", "E");
            params.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
            HttpRequestTask task = new HttpRequestTask("https://api.service.example/v3/Lesson/lessonunit", 97, params, activity);
            task.executeOnExecutor(taskExecutor);
        } else {
            needWaiting = false;
        }
        super.onViewCreated(view, savedInstanceState);
        ListView lvCardList = rootView.findViewById(R.id.lvUnitlist);
        // Five keys map to five views: the image map to the thumbnail, the two texts to the
        // labels, and the two -1 markers to the done image and text, which the binder hides.
        adapter = new SimpleAdapter(activity, activity.cardList, R.layout.item_unit,
                new String[]{"UnitFace", "ENText", "CNText", "ImgDone", "TvDone"},
                new int[]{R.id.imgUnitface, R.id.tven, R.id.tvcn, R.id.imgdone, R.id.tvdone});
        adapter.setViewBinder(new SongUnitViewBinder());
        lvCardList.setAdapter(adapter);
        lvCardList.setOnItemClickListener(new SongUnitItemClickListener());
        // A reused list gets no reply to trigger notifyDataSetChanged, so it is called here.
        if (!needWaiting)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onResponseData(int responseCode, String responseMessage, JSONArray jsonArray, String encFlag, byte[] bytes) {
        // 获取视频单元列表
        if (responseCode == 97) {
            // Clearing in place keeps the adapter's list reference valid; a null jsonArray leaves
            // the list empty.
            activity.cardList.clear();
            activity.cardList.trimToSize();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Positions are 0 unit id, 1 and 2 English parts, 3 Chinese text, 4 user type,
                    // 5 image name and 6 image URL. For example, [3, "Unit", "3", "c", 0,
                    // "u3.png", "u"] passes "Unit" and "3" with a space between them to buildPath
                    // for ENText. Its UserType of 0 later locks the row.
                    JSONArray idArray = jsonArray.optJSONArray(i);
                    int unitId = idArray.optInt(0, 0);
                    String enText1 = idArray.optString(1, "");
                    String enText2 = idArray.optString(2, "");
                    String cnText = idArray.optString(3, "");
                    int userType = idArray.optInt(4, 0);
                    String url_name = idArray.optString(5, "");
                    String url_url = idArray.optString(6, "");
                    HashMap<String, Object> listItem = new HashMap<>();
                    // Name, URL and UserType are grouped in one map so the binder receives all
                    // three through the single UnitFace key.
                    HashMap<String, Object> imageUrl = new HashMap<>();
                    imageUrl.put("Name", url_name);
                    imageUrl.put("URL", url_url);
                    imageUrl.put("UserType", userType);
                    listItem.put("UnitFace", imageUrl);
                    listItem.put("ENText", AudioConverter.buildPath(new StringBuilder(), enText1, " ", enText2));
                    listItem.put("CNText", cnText);
                    // -1 is an Integer, which routes the done image and text to the binder
                    // branches that hide them.
                    listItem.put("ImgDone", -1);
                    listItem.put("TvDone", -1);
                    listItem.put("UnitID", unitId);
                    // Also stored at the top level because the click listener reads UserType from
                    // the row map.
                    listItem.put("UserType", userType);
                    activity.cardList.add(listItem);
                }
            }
            adapter.notifyDataSetChanged();
            // Marks cardList as belonging to this book, so the next onViewCreated reuses it
            // instead of fetching.
            activity.exerciseIndex = MainApp.settings.selectedGroupId;
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }
    }

    public class SongUnitViewBinder implements SimpleAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // Handles three cases and returns false otherwise. String values such as ENText and
            // CNText therefore fall through to SimpleAdapter's default text binding.
            boolean result = false;
            if ((view instanceof ImageView) && (data instanceof HashMap<?, ?>)) {
                final ImageView imageView = (ImageView) view;
                @SuppressWarnings("unchecked")
                HashMap<String, Object> imageCell = (HashMap<String, Object>) data;
                String expansion = (String) (imageCell.get("Name"));
                String url = (String) (imageCell.get("URL"));
                int userType = (int) (imageCell.get("UserType"));
                final int ut = userType;
                final LinearLayout parentLayout = (LinearLayout) imageView.getParent();
                final String filename = AudioConverter.appendPath(new StringBuilder(), unitDir, expansion);
                // Tagging the view with its file path lets a finished download check that the list
                // has not reused the view for another row.
                imageView.setTag(filename);
                File productFile = new File(filename);
                // A path that is missing, is not a file or has zero length counts as not cached.
                boolean needDown = !(productFile.exists() && productFile.isFile() && (productFile.length() > 0));
                if (needDown) {
                    // put returns the view previously stored for this path. Only null, meaning no
                    // download is running, starts a task; otherwise the newer view just becomes
                    // the target.
                    if (pendingDownloads.put(filename, imageView) == null) {
                        ImageDownloadTask task = new ImageDownloadTask(new ImageDownloadTask.OnPostExecuteListener() {
                            @Override
                            public void onPostResult(final Bitmap result) {
                                // The entry is removed in every case, and the bitmap is shown only
                                // if the target still carries this path as its tag. Example: view
                                // V is bound to u1.png, then rebound to u2.png before u1 arrives.
                                // V's tag is now the u2 path, so the u1 result is dropped.
                                ImageView target = pendingDownloads.remove(filename);
                                if (target != null && filename.equals(target.getTag()))
                                    showUnitThumbnail(songUnit.this, result, ut, target, (LinearLayout) target.getParent());
                            }
                        }, true);
                        // Passes the download URL and the cache file path that the cached branch
                        // later decodes.
                        task.executeOnExecutor(taskExecutor, new String[]{url, filename});
                    }
                } else {
                    // 作成并显示位图
                    Bitmap bitmap = BitmapFactory.decodeFile(filename);
                    // A cached file is decoded on the calling thread and shown directly.
                    showUnitThumbnail(songUnit.this, bitmap, userType, imageView, parentLayout);
                }
                result = true;
            } else if ((view instanceof ImageView) && (data instanceof Integer)) {
                // The -1 ImgDone and TvDone markers reach this branch and the next one.
                view.setVisibility(View.GONE);
                result = true;
            } else if ((view instanceof TextView) && (data instanceof Integer)) {
                view.setVisibility(View.GONE);
                result = true;
            }
            return result;
        }
    }

    /**
     * 单元列表的单项点击事件侦听器
     */
    public class SongUnitItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
            // A user type of zero or less means locked: the purchase dialog opens and nothing
            // navigates. Otherwise pendingIndex gets the unit id, which songList sends as unitid.
            int userType = (int) map.get("UserType");
            if (userType <= 0) {
                new PurchaseDialog(activity).show();
            } else {
                activity.playClickSound();
                activity.pendingIndex = (int) map.get("UnitID");
                activity.lastTitle = (String) map.get("ENText");
                activity.navController.navigate(R.id.id_songlist, null, null);
            }
        }
    }

    /**
     * Static, with the fragment passed in, so the download callback can call it. It returns early
     * when the fragment is not added, since getResources on a detached fragment throws.
     */
    public static void showUnitThumbnail(songUnit unit, Bitmap bitmap, int userType,
                                         ImageView imageView, LinearLayout parentLayout) {
        if (!unit.isAdded()) return;
        int lockSize = unit.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        // Locked units get the lock icon, scaled to the 60dp dimension in pixels, overlaid on the
        // thumbnail through AppConfig.overlayBitmap.
        if (userType <= 0) {
            Bitmap lockBitmap = AppConfig.loadScaledBitmap(unit.activity,
                    R.drawable.ic_locked, lockSize, lockSize, false);
            AppConfig.loadScaledBitmap(unit.activity,
                    R.drawable.ic_square, lockSize, lockSize, false);
            bitmap = AppConfig.overlayBitmap(bitmap, lockBitmap, 90, 0.5f);
        }
        imageView.setImageBitmap(bitmap);
        // tvFree is looked up in the row layout and, when present, made INVISIBLE so it keeps its
        // space.
        TextView freeView = parentLayout.findViewById(R.id.tvFree);
        if (freeView != null)
            freeView.setVisibility(View.INVISIBLE);
    }
}
