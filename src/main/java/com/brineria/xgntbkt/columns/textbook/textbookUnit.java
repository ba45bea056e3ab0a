/*
 * Lists the units of the selected textbook and opens a chosen unit. On view creation it makes the
 * book's unit directory. If activity.textbookIndex differs from the selected book, it shows a
 * waiting popup, puts a new empty list in activity.spokenItems and requests the unit list with
 * code 18. onResponseData refills that list in place, loading each unit image from the unit
 * directory or downloading it, and dismisses the popup once the list is built and every started
 * download has returned. ItemViewBinder draws rows, overlaying a lock where the user type is at or
 * below baseIndex, and ItemClickListener either shows a purchase dialog for those units or stores
 * the unit on the activity and navigates.
 */
package com.brineria.xgntbkt.columns.textbook;

import app.audio.recording.TaskExecutors;
import com.brineria.xgntbkt.utilitis.ImageDownloadTask;
import app.audio.recording.HttpRequestTask;
import app.audio.recording.PurchaseDialog;
import app.common.text.AudioConverter;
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
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

// 选择单元，定单元

public class textbookUnit extends TaskExecutors {

    /**
     * Bound to activity.spokenItems. That list is filled in place, so replacing the list object
     * later would leave the adapter showing the old one.
     */
    public SimpleAdapter adapter;

    /**
     * Built in onViewCreated from the selected group id; onResponseData resolves each unit's image
     * file name against it.
     */
    public String unitDir; // (filesDir)/book(bookid)/unit/

    /**
     * User types at or below this value count as locked, both in the row binder and in the click
     * handler.
     */
    public static final int baseIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "TextBook";
        layoutId = R.layout.fragment_textbookunit;
        return inflater.inflate(R.layout.fragment_textbookunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // True when a fresh unit list was requested. The list refresh then waits for onResponseData.
        boolean pop = false;

        // If the directory neither exists nor can be created, the method returns before
        // super.onViewCreated, so no list or adapter is set up.
        unitDir = AudioConverter.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.settings.selectedGroupId, "/unit/");
        File file = new File(unitDir);
        if ((!file.exists()) && (!file.mkdirs())) {
            return;
        }

        // textbookIndex holds the bookId whose units are in spokenItems (set in onResponseData). A
        // refetch happens only after the book changes.
        int i1 = activity.textbookIndex;
        int i2 = MainApp.settings.selectedGroupId;
        if (i1 != i2) {
            pop = true;
            // The popup is focusable and centred over the decor view; it is dismissed by
            // onResponseData, by the last image callback or by onDestroyView.
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            View view1 = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popup.setContentView(view1);
            popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // Clearing the old list also empties it for any adapter from an earlier view still
            // holding it; the fresh list is what the adapter below binds to.
            if (activity.spokenItems != null) {
                activity.spokenItems.clear();
                activity.spokenItems.trimToSize();
                activity.spokenItems = null;
            }

            activity.spokenItems = new ArrayList<HashMap<String, Object>>();

            // bookid is sent as decimal text, and code 18 routes the reply to the matching branch
            // of onResponseData.
            HashMap param = AudioConverter.newParams("marketid", "E");
            param.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
            HttpRequestTask httpRequestTask = new HttpRequestTask("https://api.lesson-app.example/v3/bookdata/textbookunit", 18, param, activity);
            httpRequestTask.executeOnExecutor(TaskExecutors.taskExecutor);
        }

        // rootView is read only after this call.
        super.onViewCreated(view, savedInstanceState);

        ListView listView = (ListView) rootView.findViewById(R.id.lvUnitlist);

        // The five keys match the five view ids in order. UnitFace holds a HashMap and ImgDone and
        // TvDone hold integers, which ItemViewBinder handles; ENText and CNText fall through to
        // SimpleAdapter's default text binding.
        adapter = new SimpleAdapter(activity, activity.spokenItems, R.layout.item_unit, new String[]{"UnitFace", "ENText", "CNText", "ImgDone", "TvDone"}, new int[]{R.id.imgUnitface, R.id.tven, R.id.tvcn, R.id.imgdone, R.id.tvdone});
        adapter.setViewBinder(new ItemViewBinder());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener());

        // While a fetch is pending the refresh is left to onResponseData; otherwise the list kept
        // from an earlier fetch is shown at once.
        if (!pop) {
            adapter.notifyDataSetChanged();
        }

    } // onViewCreated()

    /**
     * pendingCount counts downloads started for the current response and loadedCount counts those
     * finished; both are reset at the start of each code 18 response.
     */
    public int loadedCount, pendingCount;  // 用于判断当前单元图片是否全部下载完成

    @Override
    public void onResponseData(int status, String message, JSONArray data, String action, byte[] binaryData) {
        if (status == 18) {
            pendingCount = 0;
            loadedCount = 0;
            // Clearing in place drops rows from a previous response before the new rows are
            // appended.
            activity.spokenItems.clear();
            activity.spokenItems.trimToSize();
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONArray obj = data.optJSONArray(i);
                    HashMap map = new HashMap();

                    // Each entry is a positional array: 0 unit id, 1 and 2 English text parts, 3
                    // Chinese text, 4 user type, 5 local file name, 6 image URL. Missing fields
                    // fall back to 0 or an empty string.
                    int unitid = obj.optInt(0, 0);
                    String en1 = obj.optString(1, "");
                    String en2 = obj.optString(2, "");
                    String cn = obj.optString(3, "");
                    int usertype = obj.optInt(4, 0);
                    String filename = obj.optString(5, "");
                    String unitimgurl = obj.optString(6, "");

                    HashMap bitmapMap = new HashMap();
                    bitmapMap.put("UserType", usertype);

                    // A URL of two characters or fewer means no image; UnitImg is then never put,
                    // and the binder reads null.
                    if (unitimgurl.length() > 2) {
                        String imagefullpath = AudioConverter.appendPath(new StringBuilder(), unitDir, filename);
                        File img = new File(imagefullpath);
                        // A file name that resolves outside unitDir, for example through .., gets
                        // no image and no download.
                        if (!isInsideDir(new File(unitDir), img)) {
                            bitmapMap.put("UnitImg", null);
                        } else if (img.exists() && img.isFile()) {
                            Bitmap bmp = null;
                            FileInputStream fin = null;
                            try {
                                fin = new FileInputStream(imagefullpath);
                                bmp = BitmapFactory.decodeStream(fin);
                            } catch (IOException e) {

                            } finally {
                                if (fin != null) {
                                    try {
                                        fin.close();
                                    } catch (IOException e) {

                                    }
                                }
                            }
                            bitmapMap.put("UnitImg", bmp);
                        } else {
                            // Otherwise the URL and the target path go to a download task whose
                            // callback stores the bitmap in this row's map and refreshes the list.
                            pendingCount++;
                            ImageDownloadTask bitmapLoadTask = new ImageDownloadTask(new ImageDownloadTask.OnPostExecuteListener() {
                                @Override
                                public void onPostResult(Bitmap bitmap) {
                                    bitmapMap.put("UnitImg", bitmap);
                                    adapter.notifyDataSetChanged();

                                    loadedCount++;
                                    // Example: with three downloads pending, the popup closes on
                                    // the callback that brings loadedCount to 3.
                                    if (loadedCount >= pendingCount) {
                                        if (popup != null) {
                                            popup.dismiss();
                                            popup = null;
                                        }
                                    }
                                }
                            }, true);
                            bitmapLoadTask.executeOnExecutor(TaskExecutors.taskExecutor, unitimgurl, imagefullpath);
                        }
                    }

                    map.put("UnitFace", bitmapMap);
                    map.put("ENText", en1 + " " + en2);
                    map.put("CNText", cn);
                    map.put("ImgDone", -1);
                    map.put("TvDone", -1);
                    map.put("UnitID", unitid);
                    map.put("UserType", usertype);

                    activity.spokenItems.add(map);
                }
            }

            // Recording the book id here makes a later onViewCreated for the same book skip the
            // fetch.
            activity.textbookIndex = MainApp.settings.selectedGroupId;

            // With no downloads started, 0 >= 0 holds and the popup closes here; with downloads
            // pending, the last image callback closes it instead.
            if (loadedCount >= pendingCount) {
                adapter.notifyDataSetChanged();
                if (popup != null) {
                    popup.dismiss();
                    popup = null;
                }
            }
        }
    }


    private static boolean isInsideDir(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // Canonical paths resolve .. and symbolic links before comparing. The added separator
            // stops a sibling such as unit2 from passing as inside unit, and the base directory
            // itself also fails. An IOException counts as outside.
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        // Dismissing here keeps the waiting popup from outliving the view when it is left before
        // loading ends.
        super.onDestroyView();
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    /**
     * 绑定自定义类型
     */
    public class ItemViewBinder implements SimpleAdapter.ViewBinder {
        public ItemViewBinder() {

        }

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // A HashMap value is a row's UnitFace entry holding UserType and UnitImg.
            if ((view instanceof ImageView) && (data instanceof HashMap)) {
                ImageView iv = (ImageView) view;
                HashMap bmpMap = (HashMap) data;
                int vType = (Integer) bmpMap.get("UserType");
                Bitmap b = (Bitmap) bmpMap.get("UnitImg");
                LinearLayout ll = (LinearLayout) iv.getParent();
                // Without a parent layout the image is not set, but returning true still stops
                // default binding.
                if (ll == null) {
                    return true;
                }
                // For locked units, the ic_locked drawable scaled to the 60dp size is laid over
                // the unit image by overlayBitmap with arguments 90 and 0.5f.
                if (vType <= baseIndex) {
                    Bitmap bm1;
                    int size = textbookUnit.this.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
                    bm1 = AppConfig.loadScaledBitmap(activity, R.drawable.ic_locked, size, size, false);
                    AppConfig.loadScaledBitmap(activity, R.drawable.ic_square, size, size, false);
                    b = AppConfig.overlayBitmap(b, bm1, 90, 0.5f);
                }
                iv.setImageBitmap(b);

                TextView tv = (TextView) ll.findViewById(R.id.tvFree);
                if (tv != null) {
                    // The free label shows only for user types 1 through 99; 0 or below and 100 or
                    // above make it invisible while keeping its space.
                    if (vType<=0 || vType>=100) {
                        tv.setVisibility(View.INVISIBLE);
                    } else {
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                return true;
            } else if ((view instanceof ImageView) && (data instanceof Integer)) {
                ImageView iv = (ImageView) view;
                int i1 = (Integer) data;
                if (i1 >= 0) {
                    iv.setImageLevel(i1);
                } else {
                    iv.setVisibility(View.GONE);
                }
                return true;
            } else if ((view instanceof TextView) && (data instanceof Integer)) {
                TextView tv = (TextView) view;
                int i2 = (Integer) data;
                if (i2 >= 0) {
                    tv.setText("已完成");
                } else {
                    tv.setVisibility(View.GONE);
                }
                return true;
            } else {
                return false;
            }
        }
    }


    public class ItemClickListener implements AdapterView.OnItemClickListener {

        public ItemClickListener() {
        }

        /**
         * 设置单元id，跳转到单元页面；未开放的单元弹出购买提示
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The clicked item is the row map that onResponseData put into spokenItems.
            HashMap unitData = (HashMap) parent.getItemAtPosition(position);
            // Locked rows open the purchase dialog and return before the click sound and
            // navigation.
            if ((Integer)unitData.get("UserType") <= baseIndex) {
                PurchaseDialog purchaseDialog = new PurchaseDialog(activity);
                purchaseDialog.show();
                return;
            }

            activity.playClickSound();
            // The unit id and the joined English title reach the next page through activity fields
            // set before navigating.
            activity.sessionCount = (Integer) unitData.get("UnitID");
            activity.lastTitle = (String) unitData.get("ENText");
            activity.navController.navigate(R.id.id_textbook, null, null);
        }

    }

}
