/*
 * Lists the units of the selected book, each with a cover image, and opens a unit's lesson list or
 * a purchase dialog on tap. onViewCreated builds the per-book unit directory. It sends a request
 * tagged 97 only when activity.readIndex shows that activity.lessonItems does not already hold
 * this book's units. onResponseData refills lessonItems in place and sets readIndex, so coming
 * back for the same book reuses the rows. UnitViewBinder reads each cover from the unit directory,
 * or downloads it, after checking that the path stays inside that directory. It passes the bitmap
 * to setUnitThumbnail, which adds the lock overlay and sets tvFree from UserType.
 */
package com.brineria.xgntbkt.columns.gh;

import com.brineria.xgntbkt.utilitis.ImageDownloadTask;
import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;
import app.common.text.AudioConverter;
import app.support.util.helper.misc.AppConfig;
import app.audio.recording.PurchaseDialog;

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

public class lessonUnit extends TaskExecutors {
    /**
     * Directory for this book's cover files; it is set in onViewCreated and read by the binder and
     * isInUnitDir, so it must be set before any row binds.
     */
    public String unitDir;
    public SimpleAdapter listAdapter;

    // shows the unit cover, with a lock drawn over it for locked units
    public static void setUnitThumbnail(lessonUnit this_, Bitmap mTargetBitmap, int UserType,
                                        ImageView imageView, LinearLayout linearLayout) {
        // A download callback can arrive after the fragment is detached, when getResources would
        // throw; such late results are dropped.
        if (!this_.isAdded()) return;
        // The lock icon is scaled to a square whose side is the App_size_dp60 dimension.
        int framesize = this_.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        if (UserType <= 0) {
            Bitmap ivLock = AppConfig.loadScaledBitmap(this_.activity,
                    R.drawable.ic_locked, framesize, framesize, false);
            Bitmap ivSquare = AppConfig.loadScaledBitmap(this_.activity,
                    R.drawable.ic_square, framesize, framesize, false);
            // Rows with UserType 0 or below get the lock drawn over the cover; the others show the
            // cover unchanged.
            mTargetBitmap = AppConfig.overlayBitmap(mTargetBitmap,
                    ivLock, 90, 0.5f);
        }
        imageView.setImageBitmap(mTargetBitmap);
        TextView tvFree = linearLayout.findViewById(R.id.tvFree);
        if (tvFree != null) {
            // tvFree becomes INVISIBLE rather than GONE outside 1 to 99, so the row keeps its
            // layout; for example, 50 shows it, while 0 or 100 hides it.
            if (UserType > 0 && UserType < 100)
                tvFree.setVisibility(View.VISIBLE);
            else
                tvFree.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resolves both paths canonically so that ".." segments cannot reach outside unitDir;
     * appending the separator stops a sibling such as a directory named unit2 from matching the
     * prefix unit. Any IOException counts as outside.
     */
    private boolean isInUnitDir(File file) {
        try {
            String base = new File(unitDir).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "LessonUnit";
        layoutId = R.layout.fragment_lessonunit;
        return inflater.inflate(R.layout.fragment_lessonunit, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        unitDir = AudioConverter.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.settings.selectedGroupId, "/unit/");
        File file = new File(unitDir);
        // If the directory can't be created, the method returns before the adapter and click
        // listener are set up, leaving the list empty.
        if (!(file.exists() || file.mkdirs())) return;
        // request the units only when they were loaded for another book
        boolean neednotify = true;
        // readIndex holds the bookid whose units are already in lessonItems. When it matches, the
        // cached rows are reused and no request is sent.
        if (activity.readIndex != MainApp.settings.selectedGroupId || activity.lessonItems == null) {
            // A request will be sent on this path, so onResponseData notifies the adapter instead
            // of the end of this method.
            neednotify = false;
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            final View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popup.setContentView(contentView);
            popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // start with an empty unit list
            if (activity.lessonItems != null) {
                activity.lessonItems.clear();
                activity.lessonItems.trimToSize();
                activity.lessonItems = null;
            }
            // The fresh list must exist before the adapter below binds to it.
            activity.lessonItems = new ArrayList<>();
            // get book unit list data
            HashMap<String, String> param = AudioConverter.newParams("marketid", "E");
            param.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
            HttpRequestTask mTask = new HttpRequestTask("https://app.courseware.example/v3/Lesson/lessonunit",
                    97, param, activity);
            mTask.executeOnExecutor(taskExecutor);
        }
        super.onViewCreated(view, savedInstanceState);
        // listAdapter
        ListView listView = rootView.findViewById(R.id.lvUnitlist);
        // UnitFace goes to the cover ImageView, ENText and CNText go to text views, and ImgDone
        // and TvDone go to the done image and text.
        listAdapter = new SimpleAdapter(activity, activity.lessonItems, R.layout.item_unit,
                new String[]{"UnitFace", "ENText", "CNText", "ImgDone", "TvDone"},
                new int[]{R.id.imgUnitface, R.id.tven, R.id.tvcn, R.id.imgdone, R.id.tvdone});
        listAdapter.setViewBinder(new UnitViewBinder());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new UnitItemClickListener());
        // With cached rows no response will come, so the adapter is refreshed here.
        if (neednotify) listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResponseData(int cmd, String msg, JSONArray data, String id, byte[] ext) {
        if (cmd == 97) {
            // Cleared and refilled in place because listAdapter holds this list; null data leaves
            // it empty.
            activity.lessonItems.clear();
            activity.lessonItems.trimToSize();
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONArray item = data.optJSONArray(i);
                    // Positional fields: 0 UnitID, 1 and 2 the two English text parts, 3 CNText, 4
                    // UserType, 5 the cover file name, 6 its URL.
                    int UnitID = item.optInt(0, 0);
                    String ENText1 = item.optString(1, "");
                    String ENText2 = item.optString(2, "");
                    String CNText = item.optString(3, "");
                    int UserType = item.optInt(4, 0);
                    String UnitName = item.optString(5, "");
                    String UnitURL = item.optString(6, "");
                    HashMap<String, Object> map = new HashMap<>();
                    // The cover's name, URL and UserType are nested in one map so that the binder
                    // receives all three as the single UnitFace value.
                    HashMap<String, Object> thumb = new HashMap<>();
                    thumb.put("Name", UnitName);
                    thumb.put("URL", UnitURL);
                    thumb.put("UserType", UserType);
                    map.put("UnitFace", thumb);
                    // ENText is built from the two English parts with a space between them.
                    map.put("ENText", AudioConverter.buildPath(new StringBuilder(), ENText1, " ", ENText2));
                    map.put("CNText", CNText);
                    // ImgDone and TvDone hold Integer -1, which the binder turns into hidden
                    // views.
                    map.put("ImgDone", -1);
                    map.put("TvDone", -1);
                    map.put("UnitID", UnitID);
                    map.put("UserType", UserType);
                    activity.lessonItems.add(map);
                }
            }
            listAdapter.notifyDataSetChanged();
            // Setting readIndex only after the list is filled marks these rows as belonging to the
            // selected book, so onViewCreated skips the request next time.
            activity.readIndex = MainApp.settings.selectedGroupId;
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }
    }

    public class UnitItemClickListener implements AdapterView.OnItemClickListener {
        @SuppressWarnings("unchecked")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
            int UserType = (Integer) item.get("UserType");
            // check avail
            if (UserType <= 0) {
                PurchaseDialog dlg = new PurchaseDialog(activity);
                dlg.show();
            } else {
                activity.playClickSound();
                // UnitID becomes lessonUnitIndex, which lessonList sends as unitid.
                activity.lessonUnitIndex = (Integer) item.get("UnitID");
                activity.lastTitle = (String) item.get("ENText");
                activity.navController.navigate(R.id.id_lessonlist, null, null);
            }
        }
    }

    public class UnitViewBinder implements SimpleAdapter.ViewBinder {

        @SuppressWarnings("unchecked")
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // HashMap data is the UnitFace entry and Integer data is ImgDone or TvDone; the String
            // texts reach the final false, so SimpleAdapter sets them itself.
            if ((view instanceof ImageView) && (data instanceof HashMap)) {
                ImageView imageView = (ImageView) view;
                HashMap<String, Object> map = (HashMap<String, Object>) data;
                String name = (String) map.get("Name");
                String urlStr = (String) map.get("URL");
                int UserType = (Integer) map.get("UserType");
                // The cover's parent LinearLayout holds tvFree, which setUnitThumbnail updates.
                LinearLayout linearLayout = (LinearLayout) imageView.getParent();
                final String istr = AudioConverter.appendPath(new StringBuilder(), unitDir, name);
                // remembers which cover this recycled row now shows
                imageView.setTag(R.id.imgUnitface, istr);
                File file = new File(istr);
                // A name that resolves outside unitDir is neither read nor downloaded.
                if (!isInUnitDir(file)) return true;
                // flag is true when the file is missing, is not a regular file or has zero length;
                // only then is the cover fetched from its URL.
                boolean flag = !(file.exists() && file.isFile() && file.length() > 0);
                if (flag) {
                    // no usable local copy: load the cover from its URL
                    ImageDownloadTask loadTask = new ImageDownloadTask(
                            mTargetBitmap -> {
                                // The tag check drops a result for a row that has since been
                                // rebound to another cover.
                                if (istr.equals(imageView.getTag(R.id.imgUnitface)))
                                    setUnitThumbnail(lessonUnit.this, mTargetBitmap, UserType, imageView, linearLayout);
                            },
                            true);
                    // Runs on taskExecutor with the URL and the local path as arguments.
                    loadTask.executeOnExecutor(taskExecutor, urlStr, istr);
                } else {
                    // A usable local copy is decoded right away during binding.
                    Bitmap mTargetBitmap = BitmapFactory.decodeFile(istr);
                    setUnitThumbnail(lessonUnit.this, mTargetBitmap, UserType, imageView, linearLayout);
                }
                return true;
            } else if ((view instanceof ImageView) && (data instanceof Integer)) {
                ImageView imageView = (ImageView) view;
                imageView.setVisibility(View.GONE);
                return true;
            } else if ((view instanceof TextView) && (data instanceof Integer)) {
                TextView textView = (TextView) view;
                textView.setVisibility(View.GONE);
                return true;
            }
            return false;
        }
    }
}
