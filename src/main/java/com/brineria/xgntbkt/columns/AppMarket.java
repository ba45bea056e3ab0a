/*
 * Shows a list of apps fetched from a remote market endpoint, each row with a swipeable screenshot
 * pager, three link buttons and a signed download QR code. onViewCreated shows a waiting popup and
 * starts the HTTP request, and onResponseData rebuilds the shared apps list from the returned JSON
 * rows. For each screenshot not yet known it starts a background download into appDir. It
 * dismisses the popup and refreshes the adapter only when completedCount has reached totalCount.
 * AppAdapter reads that same list and decodes screenshots from appDir by file name, so a file that
 * is not there yet decodes to no bitmap.
 */
package com.brineria.xgntbkt.columns;

import app.common.text.AudioConverter;
import app.support.util.helper.misc.AppConfig;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import app.audio.recording.HttpRequestTask;
import app.audio.recording.IconIdTable;
import app.audio.recording.TaskExecutors;
import app.dictionary.listener.MarketProgressListener;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.GifView;
import com.brineria.xgntbkt.utilitis.MathTools;
import com.brineria.xgntbkt.utilitis.PagerIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;

public class AppMarket extends TaskExecutors {
    /**
     * The same list instance is handed to AppAdapter, so onResponseData refills it in place
     * instead of replacing it.
     */
    public ArrayList<AppInfo> apps;
    public AppAdapter adapter;
    public LayoutInflater inflater;
    /**
     * Taken from the "packagename" argument; when it is longer than 3 characters only the row
     * whose appid equals it is kept.
     */
    public String filterPackage;
    /**
     * Ends with a slash so that appDir + name forms a file path directly.
     */
    public String appDir;
    /**
     * Starts as what AppConfig.listFiles returns for appDir; onResponseData adds each name it
     * queues so the same screenshot is not queued twice while this view lives.
     */
    public ArrayList<String> downloadedFiles;
    /**
     * Number of downloads queued by the latest response, compared with completedCount to decide
     * whether the popup can close yet.
     */
    public int totalCount;
    public int completedCount;
    public PopupWindow loadingPopup;
    /**
     * Set true in onDestroyView and never reset.
     */
    public boolean destroyed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept because AppAdapter.getView inflates each row with it.
        this.inflater = inflater;
        this.TAG = "AppMarket";
        this.layoutId = R.layout.fragment_market;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without arguments filterPackage stays null and no row is filtered out.
        if(this.getArguments() != null) {
            this.filterPackage = this.getArguments().getString("packagename", "");
        }
        // The popup is built and shown before the request is sent, so it covers both the network
        // wait and the screenshot downloads.
        loadingPopup = new PopupWindow();
        loadingPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        loadingPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        loadingPopup.setFocusable(true);

        View waitingView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        loadingPopup.setContentView(waitingView);
        loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        HashMap<String, String> params = new HashMap<>();
        // Request code 34 is the one onResponseData handles. The popup is already showing so it covers
        // the wait.
        new HttpRequestTask("https://app.market.example/v3/Ufiles/marketapp", 34, params, activity).executeOnExecutor(TaskExecutors.taskExecutor, new String[0]);
        // rootView is read only after this call.
        super.onViewCreated(view, savedInstanceState);

        TextView TvTitle = this.rootView.findViewById(R.id.tvTitle);
        ListView listView = this.rootView.findViewById(R.id.lvApps);
        GifView ivLogo = (GifView) this.rootView.findViewById(R.id.ivLogo);
        Random random = new Random(); // Create an instance of Random
        // Uniform index in [0, length); with 5 icons it is 0 to 4.
        int index = random.nextInt(IconIdTable.iconIdsA.length);
        ivLogo.setMovieResource(IconIdTable.iconIdsA[index]);
        TvTitle.setText("示例应用市场");
        this.appDir = MainApp.filesDir + "/app/";
        this.downloadedFiles = AppConfig.listFiles(this.appDir);
        this.apps = new ArrayList<AppInfo>();
        // The adapter starts on the empty list and shows rows only after onResponseData fills it
        // and calls notifyDataSetChanged.
        adapter = new AppAdapter(apps, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new NoOpItemClickListener());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling loadingPopup makes a response that arrives after this skip the dismiss, because
        // onResponseData checks for null first.
        destroyed = true;
        if(loadingPopup != null){
            loadingPopup.dismiss();
            loadingPopup = null;
        }
    }

    @Override
    public void onResponseData(int code, String tag, JSONArray data, String message, byte[] orgData) {
        if (code == 34) {
            this.totalCount = 0;
            this.completedCount = 0;
            // Each response rebuilds the list from scratch; both counters were reset just above so
            // the completion check below covers this response alone.
            apps.clear();
            apps.trimToSize();
            // With null data the list stays empty, both counts are 0, so the popup closes and an
            // empty list is shown.
            if (data != null) {
                for (int j = 0; j < data.length(); j++) {
                    // Each row is itself a JSON array whose fields are read by position, as listed
                    // below.
                    JSONArray appObject = data.optJSONArray(j);
                    // 0:appid,  1:标题,  4:文件名,  5:下载地址,  6:图片文件名列表, 7:图片下载地址列表
                    String appid = appObject.optString(0, "");
                    // The length check lets the default "" (or any name of 3 characters or fewer)
                    // disable filtering, so every row is kept.
                    if(filterPackage != null && filterPackage.length() > 3){
                        if(!filterPackage.equals(appid)) continue;
                    }
                    AppInfo oneApp = new AppInfo();
                    oneApp.appId = appid;
                    oneApp.name = appObject.optString(1, "");
                    oneApp.browserUrl = "https://app.market.example/v3/Ufiles/wxlink?appid=" + appid + "&source=" + MainApp.packageName;
                    oneApp.fileName = appObject.optString(4, "");
                    oneApp.downloadUrl = appObject.optString(5, "");
                    // Names are split on "##": "a.png##b.png" gives two names, while an empty
                    // field gives one empty name, so the pager still gets one page.
                    oneApp.imageNames = appObject.optString(6, "").split("##");
                    String imageUrls = appObject.optString(7, "");
                    // A blank URL field queues no downloads for this row.
                    if(imageUrls.trim().length() > 0){
                        String[] urlArray = imageUrls.split("##");
                        for (int i = 0; i < urlArray.length; i++) {
                            // URL i is paired with imageNames[i] by position; a download is queued
                            // only when the URL is longer than 2 characters, the name is not
                            // already known and the name resolves inside appDir.
                            if(urlArray[i].length() > 2 && this.downloadedFiles.contains(oneApp.imageNames[i]) == false && isInsideAppDir(oneApp.imageNames[i])){
                                String sourceUrl = urlArray[i];
                                String saveFile = this.appDir + oneApp.imageNames[i];
                                // Counted before the task starts so the completion check below
                                // sees every queued download.
                                this.totalCount++;
                                new FileDownloadTask(new MarketProgressListener(this)).executeOnExecutor(TaskExecutors.taskExecutor, sourceUrl, saveFile);
                                // Recording the name now keeps a later row that shares it from
                                // queuing a second download.
                                this.downloadedFiles.add(oneApp.imageNames[i]);
                            }
                        }
                    }
                    apps.add(oneApp);
                }
            }
            // With nothing queued, 0 >= 0 holds and the list is shown at once; with 3 queued and
            // none finished, 0 >= 3 fails and both the popup and the refresh are left for later.
            if(this.completedCount >= this.totalCount){
                if(loadingPopup != null){
                    loadingPopup.dismiss();
                    loadingPopup = null;
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Draws rows from the shared apps list; getItem returns null, so the row data is always taken
     * from apps by position.
     */
    public class AppAdapter extends BaseAdapter{
        public ArrayList<AppInfo> apps;

        public AppAdapter(ArrayList<AppInfo> apps, MarketProgressListener listener) {
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row keeps its ViewHolder in the view tag, so the findViewById lookups run
            // only when a row is first inflated.
            final ViewHolder holder;
            final View convertView;
            if (view == null) {
                convertView = inflater.inflate(R.layout.item_marketapp, viewGroup, false);
                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.tvAppTitle);
                holder.pager = convertView.findViewById(R.id.vpAppImg);
                holder.indicator = convertView.findViewById(R.id.piAppImg);
                holder.browserButton = convertView.findViewById(R.id.btBrowser);
                holder.localButton = convertView.findViewById(R.id.btLocal);
                holder.marketButton = convertView.findViewById(R.id.btMarket);
                holder.qrText = convertView.findViewById(R.id.tvQcode);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
                convertView = view;
            }

            // Screenshot views are rebuilt on every bind, and each file is decoded from appDir; a
            // name outside appDir, or a file not yet on disk, leaves the page without a bitmap.
            AppInfo appObject = apps.get(i);
            ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
            for (String  file: appObject.imageNames) {
                ImageView view1 = new ImageView(activity);
                view1.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                view1.setScaleType(ImageView.ScaleType.FIT_XY);
                view1.setImageBitmap(isInsideAppDir(file) ? BitmapFactory.decodeFile(appDir+file) : null);
                imageViews.add(view1);
            }
            holder.pager.setAdapter(new ImagePagerAdapter(imageViews));
            // A recycled row would otherwise keep the previous row's listener and update an
            // indicator it no longer owns.
            holder.pager.clearOnPageChangeListeners();
            holder.pager.addOnPageChangeListener(new PageChangeListener(holder.indicator));
            holder.pager.setCurrentItem(0);
            // One dot per image name, matching the number of pager pages built above.
            holder.indicator.count = appObject.imageNames.length;
            holder.indicator.dotSize = 30;
            holder.indicator.invalidate();

            holder.titleView.setText(appObject.name);

            // One listener serves both link buttons; it reads the URL from whichever button's tag
            // was clicked.
            View.OnClickListener clickListener = new OpenLinkListener();

            holder.browserButton.setTag(appObject.browserUrl);
            holder.browserButton.setOnClickListener(clickListener);

            holder.localButton.setTag(appObject.downloadUrl);
            holder.localButton.setOnClickListener(clickListener);

            holder.marketButton.setTag(appObject.appId);
            holder.marketButton.setOnClickListener(new MarketClickListener());

            holder.qrText.setText("扫码下载（点击放大）");
            // These parameters are signed together into the query of the download URL that the QR
            // code encodes.
            final String nonce = MathTools.getNumSmallLetter(6);
            HashMap<String, String> params = new HashMap<>();
            params.put("appid", MainApp.packageName);
            params.put("userid", String.valueOf(MainApp.settings.selectedLessonId));
            params.put("filename", appObject.fileName);
            params.put("nonce", nonce);
            params.put("api", "3");
            // Seconds since the epoch, truncated; 12,345 ms gives 12.
            params.put("time", String.valueOf((int)(System.currentTimeMillis()/1000)));
            params.put("appversion", MainApp.m_AppVersion);
            params.put("funcid", String.valueOf(101));
            // If signing throws, signString stays empty and the QR code is still built from the
            // base URL joined with it.
            String signString = "";
            try {
                signString = MathTools.Signal(params, 1);
            }catch (Exception e){
                e.printStackTrace();
            }
            Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_boy);
            Bitmap qrBitmap = MathTools.createQRCodewithLogo(AudioConverter.join("https://app.market.example/v3/Ufiles/download", signString).toString(), 400, 400, "UTF-8",
                "H", "1", getResources().getColor(R.color.colorPrimaryDark), getResources().getColor(android.R.color.transparent), logoBitmap, 0.2f);
            final Drawable qrDrawable = new BitmapDrawable(getResources(), qrBitmap);
            // setCompoundDrawables draws with the bounds already set on the drawable, so they are
            // set to 72dp first.
            qrDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp72), getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
            holder.qrText.setCompoundDrawables(null, null, null, qrDrawable);
            // Tapping the text shows the same QR drawable enlarged in a square popup.
            holder.qrText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    // 显示提示窗口
                    activity.hideLoading();
                    PopupWindow popupWindow = new PopupWindow();
                    // 70% of the shorter screen side; on 1080 by 1920 that is 756 px.
                    int diameter = (int) (Math.min(MainApp.screenWidth, MainApp.screenHeight) * 0.7);
                    popupWindow.setHeight(diameter);
                    popupWindow.setWidth(diameter);
                    popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorWhite)));
                    popupWindow.setFocusable(true);

                    View popupView = View.inflate(activity, R.layout.popwindow_bigimg, null);
                    ImageView ivLogo = popupView.findViewById(R.id.ivBigimg);
                    // The drawable is shared with the row's TextView, and showing it in the
                    // ImageView changes its bounds.
                    ivLogo.setImageDrawable(qrDrawable);
                    popupWindow.setContentView(popupView);
                    popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Restores the 72dp bounds so the row's small QR code is drawn at its
                            // own size again.
                            qrDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp72), getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
                        }
                    });

                }
            });

            return convertView;
        }

        /**
         * Pages are the prebuilt ImageViews: instantiateItem adds a view and returns that view as
         * its key, so isViewFromObject compares identity and destroyItem removes the same view.
         */
        public class ImagePagerAdapter extends PagerAdapter {
            public List<ImageView> images;

            public ImagePagerAdapter(ArrayList<ImageView> images){
                this.images = images;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                return view == o;
            }

            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView(images.get(position));
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                container.addView(images.get(position));
                return images.get(position);
            }
        }

        /**
         * Feeds the pager's position and fractional offset to the indicator so it can draw between
         * dots while swiping; a settled selection resets the offset to 0.
         */
        public class PageChangeListener implements ViewPager.OnPageChangeListener {
            public PagerIndicator indicator;

            public PageChangeListener(PagerIndicator indicator){
                this.indicator = indicator;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Halfway from page 1 to page 2 gives position 1 and offset 0.5.
                this.indicator.position = position;
                this.indicator.positionOffset = positionOffset;
                indicator.invalidate();
            }
            @Override
            public void onPageSelected(int i) {
                this.indicator.position = i;
                this.indicator.positionOffset = 0;
                indicator.invalidate();
            }
            @Override
            public void onPageScrollStateChanged(int i) {

            }
        }

        public class ViewHolder{
            public TextView titleView;
            public ViewPager pager;
            public PagerIndicator indicator;
            public Button browserButton;
            public Button localButton;
            public Button marketButton;
            public TextView qrText;
        }

        public class OpenLinkListener implements  View.OnClickListener{

            @Override
            public void onClick(View view) {
                // The tag must be the String URL set in getView; if no app can open it the
                // exception is only logged.
                Uri uri = Uri.parse((String) view.getTag());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        public class MarketClickListener implements  View.OnClickListener{

            @Override
            public void onClick(View view) {
                String appid = (String) view.getTag();
                // Opens the store details page for the app id stored in the button's tag; any
                // failure to start it shows a toast instead.
                Uri myUri = Uri.parse("market://details?id="+appid);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, myUri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(activity, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One market entry built from a response row; onResponseData sets imageNames for every entry it
     * adds.
     */
    public static class AppInfo {
        public String appId = "";
        public String name = "";
        public String browserUrl = "";
        public String fileName = "";
        public String downloadUrl = "";
        public String[] imageNames;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, and the name must fall strictly under
     * appDir: "../x.png" resolves outside and an empty name resolves to appDir itself, so both
     * return false, as does any IOException.
     */
    private boolean isInsideAppDir(String name) {
        try {
            File base = new File(this.appDir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Row taps are ignored; interaction happens only through the buttons, pager and QR text inside
     * each row.
     */
    public class NoOpItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Do nothing
        }
    }
}
