/*
 * Runs the launch screen: it checks connectivity, registers the device with the server, and uses
 * the JSON reply to choose between a login prompt, an APK update, or caching advert images before
 * moving on. onCreate starts either the appinfo request for new users or SendServerInfo. onFinish
 * parses whichever reply arrives, so most later steps start from that callback. An update goes
 * through DownLoadApkFile, a DownloadManager download polled by m_DLRefresh, then installApk;
 * onActivityResult handles the return from the unknown-sources settings screen. Advert entries are
 * written into the shared MainApp user and settings objects, and finishLoading opens the next
 * activity no sooner than three seconds after onCreate.
 */
package com.brineria.xgntbkt;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.brineria.xgntbkt.login.CodeDialog;
import com.brineria.xgntbkt.login.LoginDialog;
import com.brineria.xgntbkt.utilitis.AndroidDownloadManager;
import com.brineria.xgntbkt.utilitis.BaseActivity;
import com.brineria.xgntbkt.utilitis.BaseFragment;
import com.brineria.xgntbkt.utilitis.DialogTools;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import com.brineria.xgntbkt.utilitis.HttpAsyncTask;
import com.brineria.xgntbkt.utilitis.HttpRequest;
import com.brineria.xgntbkt.utilitis.ImageDownloadTask;
import com.brineria.xgntbkt.utilitis.MathTools;
import com.brineria.xgntbkt.utilitis.TipsDialog;
import com.brineria.xgntbkt.utilitis.UserInfo;

import app.audio.recording.AppConfig;
import app.audio.recording.UpdateDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the listener for its own HttpAsyncTask requests; onFinish receives both the appinfo and
 * userlogin2 replies and tells them apart only by the return code inside the JSON.
 */
public class SplashActivity extends BaseActivity implements HttpAsyncTask.OnListenerEvent {

    /**
     * Static so the id outlives a recreated activity; the download listener compares each finished
     * download's id with it, and installApk's API 23 branch queries DownloadManager by it.
     */
    private static long m_DLidApk;

    /**
     * Created only once storage permission is granted in DownLoadApkFile; m_DLRefresh and
     * installApk's pre-23 branch dereference it, so they must not run before then.
     */
    private AndroidDownloadManager apkDownloadManager;
    /**
     * Created by startProgess and null until an update download starts, which is why onStop and
     * onFailed check it before removing m_DLRefresh.
     */
    private Handler m_DLHandler;
    /**
     * Path reported by the finished download, kept in a field so the permission callback and the
     * return from the settings screen can still install it.
     */
    private String m_ApkPath;
    /**
     * m_advCount is the number of advert files that had to be downloaded and m_loadadvCount the
     * number whose task has reported back; finishLoading runs when the second catches up with the
     * first.
     */
    private int m_advCount, m_loadadvCount;
    /**
     * Text from a retcode 91 or 94 reply; the QR dialog of retcode 95 reuses it when it reopens
     * the login dialog after a failed scan.
     */
    private String m_AppInfo;
    /**
     * Set at the top of onCreate; finishLoading measures the three-second minimum splash time from
     * it.
     */
    private long m_starttime;

    private ProgressBar m_DownloadBar;
    private TextView m_ProgrssText;
    private ServerInfo m_serinfo;
    /**
     * Advert array of the last retcode 1 reply, kept so a failed update download can still go on
     * to cache the adverts.
     */
    private JSONArray m_AdvList;
    /**
     * Kept in a field so the dialog's own button handlers can dismiss it.
     */
    private AlertDialog m_PermissionInstallDialog;

    /**
     * Polls the DownloadManager cursor every 200 ms on m_DLHandler to drive the progress bar and
     * label, and stops rescheduling itself once a row reports 100 percent.
     */
    private final Runnable m_DLRefresh = new Runnable() {
        @Override
        public void run() {
            Cursor cursor = apkDownloadManager.getCursor();
            boolean isComplete = false;
            if (cursor.moveToFirst()) {
                do {
                    // Each row's values overwrite the same bar and label, so when the cursor holds
                    // several rows the last one read is what stays on screen.
                    int totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int bytes_downloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    long bytesTotal = cursor.getLong(totalIndex);
                    // Bytes loaded are multiplied by 100 before dividing so integer arithmetic
                    // keeps the fraction: 512 of 2048 bytes gives 51200 / 2048 = 25 percent.
                    long bytesLoaded = cursor.getLong(bytes_downloadedIndex);
                    int percent = bytesTotal > 0 ? (int) (bytesLoaded * 100 / bytesTotal) : 0; // total is -1 until the size is known
                    m_DownloadBar.setProgress(percent);
                    String stemp = String.format(Locale.CHINESE, "进度：%d%%", percent);
                    m_ProgrssText.setText(stemp);
                    if (percent == 100) {
                        isComplete = true;
                    }
                } while (!cursor.isLast() && cursor.moveToNext());
            }
            cursor.close();

            // Without a 100 percent row the runnable reposts itself; onStop and onFailed are the
            // only places that remove it before completion.
            if (!isComplete) m_DLHandler.postDelayed(this, 200);
        }
    };

    /**
     * Passed to UpdateDialog; isOpen true means the user chose to download the update, false that
     * they declined it.
     */
    public interface UpdateCallback {
        void onUpdateChoice(boolean isOpen);
    }

    /**
     * Update fields from a retcode 1 reply; the private constructor limits creation to this
     * activity, which fills it in onFinish.
     */
    public static class ServerInfo {
        public int apkType;//0:无更新APK；1：有更新APK，2：需要强制更新APK
        public String apkFilename;
        public String apkDetail;

        private ServerInfo() {
        }
    }

    /**
     * Starts the update download: it deletes any earlier file with the same name in the app's
     * external downloads folder and builds the signed parameter set. Only after the permission
     * request with code 14 succeeds does it create the download and start progress polling.
     */
    private void DownLoadApkFile() {
        File apkFile = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), m_serinfo.apkFilename);
        // A file left from an earlier attempt is deleted so the new download is written under the
        // same name into an empty slot.
        if (apkFile.exists()) apkFile.delete();

        //生成下载请求签名
        String signal = "";

        // Six-character nonce sent with the signed parameters, so two requests for the same file
        // still differ in what gets signed.
        String nonce =  MathTools.getNumSmallLetter(6);
        HashMap<String, String> mapPara = new HashMap<>();
        mapPara.put("appid", MainApp.packageName);
        mapPara.put("userid", String.valueOf(MainApp.settings.selectedLessonId));
        mapPara.put("filename", m_serinfo.apkFilename);
        mapPara.put("nonce", nonce);
        mapPara.put("appversion", MainApp.m_AppVersion);
        // funcid 101 and the parameters above are all fed to MathTools.Signal, whose output is
        // appended directly to the download URL in the permission callback.
        mapPara.put("funcid", String.valueOf(101));
        try {
            // If signing throws, signal stays the empty string and the URL is sent without it.
            signal = MathTools.Signal(mapPara, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String finalSignal = signal;

        //先获取下载文件权限
        askPermissions(14, new PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode, @NonNull int[] grantResults) {
                // The callback checks the request code itself, so only the answer to the code 14
                // request starts a download.
                if(requestCode == 14) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        String url = "https://app.service.example/v3/Ufiles/download" + finalSignal;
                        apkDownloadManager = new AndroidDownloadManager(SplashActivity.this, url, m_serinfo.apkFilename);
                        apkDownloadManager.setListener(new resDownloadListener());
                        // The returned id is stored before polling starts so onSuccess can match
                        // the completed download against it.
                        m_DLidApk = apkDownloadManager.download();
                        startProgess();//开始执行进度条
                    } else Toast.makeText(SplashActivity.this, "您拒绝了权限申请，无法下载更新。", Toast.LENGTH_SHORT).show();
                }
            }
        }, "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION");
    }

    /**
     * Receives the AndroidDownloadManager events for the update download; only success and failure
     * do any work.
     */
    public class resDownloadListener implements AndroidDownloadManager.AndroidDownloadManagerListener {

        private resDownloadListener() {
        }

        @Override
        public void onPrepare() {
        }

        @Override
        public void onSuccess(String path, long id) {
            // The path is stored before the id check so a later return from the settings screen
            // installs the same file.
            m_ApkPath = path;
            // Completed downloads with any other id are ignored.
            if (id == m_DLidApk) {
                //API 26至29且未允许安装未知应用时，先申请安装权限，再安装APP
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.R  && !getPackageManager().canRequestPackageInstalls()) {
                    // Request code 2: a grant installs at once, and a refusal shows the dialog
                    // that sends the user to the unknown-sources settings.
                    askPermissions(2, new PermissionCallback() {
                        @Override
                        public void onPermissionResult(int requestCode, @NonNull int[] grantResults) {
                            if (requestCode == 2) {
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                                    installApk(m_ApkPath);
                                else showDialog();
                            }
                        }
                    }, Manifest.permission.REQUEST_INSTALL_PACKAGES);
                } else installApk(m_ApkPath);
            }
        }

        @Override
        public void onFailed(Throwable e) {
            // Polling stops first so m_DLRefresh does not keep rescheduling against a failed
            // download.
            if (m_DLHandler != null) m_DLHandler.removeCallbacks(m_DLRefresh);
            m_DownloadBar.setVisibility(View.INVISIBLE);
            m_ProgrssText.setVisibility(View.INVISIBLE);
            Toast.makeText(SplashActivity.this, "下载更新失败，请稍后再试。", Toast.LENGTH_LONG).show();
            // apkType 2 is the forced update, so without it the activity closes; otherwise the
            // launch continues with the advert list saved from onFinish.
            if (m_serinfo != null && m_serinfo.apkType == 2) finish();
            else DownLoadAdvFile(m_AdvList);
        }
    }

    /**
     * Registers this device with userlogin2; the reply comes back to onFinish under task id 1.
     */
    private void SendServerInfo() {
        // The device id is stored on MainApp before the request, so it is set whatever the reply
        // turns out to be.
        MainApp.deviceId = MathTools.getDeviceID(getApplicationContext());
        HashMap<String, String> mapPara = new HashMap<>();
        mapPara.put("marketid", "A");
        mapPara.put("mobileinfo", MathTools.getMobileInfo());
        mapPara.put("deviceid", MainApp.deviceId);

        mapPara.put("advs", "1");

        String url = "https://app.service.example/v3/Serve/userlogin2";
        new HttpAsyncTask(url, 1, mapPara, this).executeOnExecutor(BaseFragment.SINGLE_TASK_EXECUTOR);
    }

    /**
     * Turns each advert entry into a UserInfo.advInfo and a banner LessonItem on the shared
     * MainApp objects, and starts a download for each advert image not yet cached. It calls
     * finishLoading once all those downloads have reported back, or at once if none was needed.
     */
    private void DownLoadAdvFile(JSONArray advList) {
        boolean isfinish = true;
        // A null or empty list goes straight to finishLoading because isfinish starts true.
        if (advList != null && advList.length() > 0) {
            // Counters are reset on each call; the download callbacks increment m_loadadvCount and
            // the last one to arrive calls finishLoading.
            m_advCount = 0;
            m_loadadvCount = 0;
            if (MainApp.m_User.advList == null) {
                MainApp.m_User.advList = new ArrayList<>();
            }
            if (MainApp.settings.lessonItems == null) MainApp.settings.lessonItems = new ArrayList<>();

            for (int ia = 0; ia < advList.length(); ia++) {
                // Each entry is a positional array: image file name, link, advert type, open type,
                // image URL.
                JSONArray advObj = advList.optJSONArray(ia);
                String advertimg = advObj.optString(0, "");
                String advertlink = advObj.optString(1, "");
                int advtype = advObj.optInt(2, 0);
                int opentype = advObj.optInt(3, 0);
                String advimgurl = advObj.optString(4, "");

                if (opentype == 0) {
                    // Only links with open type 0 that contain wxlink? get the source parameter
                    // appended.
                    if (advertlink.contains("wxlink?")) {
                        advertlink = advertlink + "&source=" + "com.brineria.xgntbkt";
                    }
                }

                UserInfo.advInfo nodeInfo = new UserInfo.advInfo();
                nodeInfo.advertimg = advertimg;
                nodeInfo.advertlink = advertlink;
                nodeInfo.advtype = advtype;
                nodeInfo.opentype = opentype;
                nodeInfo.advimgurl = advimgurl;

                MainApp.m_User.advList.add(nodeInfo);

                // HomeFragment shows the ads as banners from settings.lessonItems: count is the stored image's size (>100 shows it)
                final AppConfig.LessonItem bannerItem = new AppConfig.LessonItem();
                bannerItem.path = advertimg;
                bannerItem.title = advertlink;
                bannerItem.type = opentype;
                File bannerFile = new File(MainApp.filesDir + "/advs/" + advertimg);
                // The stored size is recorded only for names that resolve inside the advs folder;
                // a name such as ../x.png leaves count at 0.
                if (isInsideFolder(new File(MainApp.filesDir + "/advs"), bannerFile)) bannerItem.count = (int) bannerFile.length();
                MainApp.settings.lessonItems.add(bannerItem);

                // Image URLs of two characters or fewer are treated as absent, so no download
                // starts and the entry does not count toward m_advCount.
                if (advimgurl.length() > 2) {
                    //发起广告下载
                    String advdpath = MainApp.filesDir + "/advs/" + advertimg;
                    File advfile = new File(advdpath);
                    // A file name that resolves outside the advs folder is skipped without a
                    // download.
                    if (!isInsideFolder(new File(MainApp.filesDir + "/advs"), advfile)) continue;
                    // A download is needed when the file is missing, is not a regular file, or is
                    // empty; a cached non-empty file is reused as is.
                    isfinish = !advfile.exists() || !advfile.isFile() || advfile.length() <= 0;
                    if(isfinish) {
                        m_advCount ++;
                        // Advert type 2 is fetched as a raw file with FileDownloadTask; every
                        // other type goes through ImageDownloadTask.
                        if(nodeInfo.advtype == 2)
                            new FileDownloadTask(new FileDownloadTask.OnPostExecuteListener() {
                                @Override
                                public void onPostResult(String filePath) {
                                    // After the download, count is read again from the written
                                    // file so the banner test uses the new size.
                                    bannerItem.count = (int) advfile.length();
                                    // The pre-increment counts this task as done: with m_advCount
                                    // 2, the first callback makes it 1 and waits, and the second
                                    // makes it 2 and calls finishLoading.
                                    if (++m_loadadvCount >= m_advCount) finishLoading();
                                }

                                @Override
                                public void onPostProgress(Integer... values) {
                                }

                            }).executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR, advimgurl, advdpath);
                        else
                            new ImageDownloadTask(new ImageDownloadTask.OnPostExecuteListener() {
                                @Override
                                public void onPostResult(Bitmap bitmap) {
                                    bannerItem.count = (int) advfile.length();
                                    if (++m_loadadvCount >= m_advCount) finishLoading();
                                }
                            },false).executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR, advimgurl, advdpath);
                    }
                }

            }

            // The in-loop isfinish values are overwritten here: with no download started both
            // counters are 0 and loading finishes now; otherwise the callbacks finish it later.
            isfinish = m_loadadvCount >=  m_advCount;
        }

        if(isfinish) finishLoading();
    }

    /**
     * Resolves both paths canonically, so .. segments and symbolic links are followed, then
     * requires the file path to start with the folder path plus a separator. The folder itself
     * returns false, and an IOException while resolving counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Recursively copies an asset path into dir: a path whose listing is non-empty is treated as a
     * folder and created, and anything else is opened as a single asset file. It returns true when
     * at least one file was copied; existing targets are left untouched and count as not copied,
     * and an exception is printed and the result reached so far is returned.
     */
    public boolean copyFilesFassets(final String assetDir, final String dir) {
        boolean isfinish = false;
        String[] files;
        try {
            files = getResources().getAssets().list(assetDir);
            if(files != null && files.length > 0) {
                File mWorkingPath = new File(dir);
                if (!mWorkingPath.exists()) {
                    // If the folder cannot be created, nothing under it is attempted.
                    if (!mWorkingPath.mkdirs()) {
                        return false;
                    }
                }

                for (String file : files) {
                    // isfinish is only ever set to true here, so one successful child is enough
                    // for the folder to report success.
                    if (copyFilesFassets(assetDir +"/"+ file, dir +"/"+ file)) isfinish = true;
                }
            } else {
                File outFile = new File(dir);
                // Existing files are never overwritten, so data already present keeps its contents
                // on later calls.
                if (outFile.exists()) return false;
                try (InputStream is = getResources().getAssets().open(assetDir);
                     FileOutputStream fos = new FileOutputStream(outFile)) {
                    // Copies in 1 KB chunks and writes only byteCount bytes of each read, so a
                    // partial last buffer adds no stale bytes.
                    byte[] buffer = new byte[1024];
                    int byteCount;
                    while ((byteCount = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, byteCount);
                    }
                    fos.flush();
                }
                isfinish = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isfinish;
    }

    /**
     * Opens the next screen after the splash has shown for at least three seconds, but only when
     * the last login type is 0 and a positive user id is stored; otherwise it shows a busy message
     * and stays on the splash.
     */
    private void finishLoading() {
        UserInfo user = MainApp.m_User;
        if(user.m_loginType != 0 || MainApp.settings.selectedLessonId <= 0) {
            Toast.makeText(this, "服务器正忙，请您稍后再试。", Toast.LENGTH_LONG).show();
            return;
        }

        long curT = System.currentTimeMillis();
        // Remaining splash time: with 1200 ms elapsed since onCreate spacet is 1800, and with 5000
        // ms it is -2000 and becomes 0.
        long spacet = 3000 - (curT - m_starttime);
        // A value above 3000 only arises if the clock moved back since m_starttime, and it is also
        // treated as no delay.
        if(spacet <= 0 || spacet > 3000) spacet = 0;
        new Handler().postDelayed(new Runnable(){
            public void run() {
                Intent intent;
                //执行
                int logtime = 0;
                // LogTimes comes from the server's parameter list in onFinish (default 50) and
                // must parse as an integer.
                if(MainApp.settings.stringSettings.containsKey("LogTimes")) {
                    String logtimes = MainApp.settings.stringSettings.get("LogTimes");
                    if(logtimes != null) {
                        logtime = Integer.parseInt(logtimes);
                    }
                }
                // Goes straight to MainActivity, clearing the task, when the account is disabled,
                // the user is new, the stored login count is below the LogTimes threshold, or
                // there are no adverts; otherwise the advert screen comes first. Example: logTimes
                // 12 with LogTimes 50 skips the adverts.
                if(MainApp.settings.disabled || MainApp.m_User.m_newuser || MainApp.settings.logTimes < logtime ||  MainApp.m_User.advList == null || MainApp.m_User.advList.size() <= 0)
                    intent = new Intent(SplashActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                else intent = new Intent(SplashActivity.this, Advert.class);
                startActivity(intent);
                // The splash finishes in both cases, so back navigation does not return to it.
                finish();
            } }, spacet);
    }

    /**
     * Hides the progress views and hands the APK to the system installer, choosing the URI form by
     * API level: DownloadManager's own URI below 23, a file URI from queryDownloadedApk on 23, and
     * a FileProvider URI with read and write grants from 24 on.
     */
    private void installApk(String apkpath) {
        m_DownloadBar.setVisibility(View.INVISIBLE);
        m_ProgrssText.setVisibility(View.INVISIBLE);

        Intent install = new Intent();
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.setAction(Intent.ACTION_VIEW);
        //设置数据和类型
        Uri apkuri;
        if (Build.VERSION.SDK_INT < 23) {
            apkuri = apkDownloadManager.getUri();
        } else if (Build.VERSION.SDK_INT < 24) {
            apkuri = Uri.fromFile(queryDownloadedApk(m_DLidApk));
        } else {
            File ff = new File(apkpath);
            if (ff.exists()) {
                // The authority string must match the FileProvider declared for this package, or
                // getUriForFile throws.
                apkuri = FileProvider.getUriForFile(this, "com.brineria.xgntbkt.fileProvider", ff);
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                install.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                install.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            } else {
                // A missing file leaves apkuri null, so nothing is launched and the app stays open
                // with the progress views hidden.
                apkuri = null;
            }
        }

        if (apkuri != null) {
            install.setDataAndType(apkuri, "application/vnd.android.package-archive");
            startActivity(install);

            //延时关闭
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                } }, 1000);
        }
    }

    //提示用户在设置中允许安装未知来源应用
    private void showDialog() {
        // A new dialog is built on each call; the settings button opens the unknown-sources page
        // for this package with request code 3, handled in onActivityResult, and the cancel button
        // exits the app.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage("为了正常升级APP，请点击设置按钮，允许安装未知来源应用，本功能仅限用于本APP版本更新。");

        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 3);
                m_PermissionInstallDialog.dismiss();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Toast.makeText(SplashActivity.this, "您拒绝了权限申请，无法使用应用。", Toast.LENGTH_SHORT).show();
                m_PermissionInstallDialog.dismiss();
                MainApp.exitApp();
            }
        });
        m_PermissionInstallDialog = builder.create();
        m_PermissionInstallDialog.show();
    }

    /**
     * Records the start time and makes sure the advs folder exists before any advert download. It
     * then sends the first request: appinfo with task id 91 for a new user, otherwise
     * SendServerInfo. When offline, only a message is shown and no request is sent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        m_starttime = System.currentTimeMillis();

        String advdpath = MainApp.filesDir + "/advs";
        File advfile = new File(advdpath);
        if (!advfile.exists()) advfile.mkdirs();

        if(networkConnected(getApplicationContext())) {
            MainApp.m_isConnected = true;
            int postway = 0;
            // postway stays 0 for a returning user, which selects SendServerInfo below.
            if(MainApp.m_User.m_newuser) postway = 91;
            if(postway > 0) {
                HashMap<String, String> mapPara = new HashMap<>();
                // The appinfo request carries no parameters.
                new HttpAsyncTask("https://app.service.example/v3/Serve/appinfo", postway, mapPara, this).executeOnExecutor(BaseFragment.SINGLE_TASK_EXECUTOR);
            }  else SendServerInfo();
        } else {
            MainApp.m_isConnected = false;
            DialogTools.ShowMsg(this, "提示", "请连接网络。", 0, true, null);
        }

        //获取屏幕宽度和高度
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
            MainApp.screenWidth = dm.widthPixels;          //屏幕宽度(像素)
            MainApp.screenHeight = dm.heightPixels;        //屏幕高度
            MainApp.density = dm.density;            //屏幕密度
        } else {
            // Fallback size when no window manager is available; density is left unchanged in that
            // case.
            MainApp.screenWidth = 720;       //屏幕宽度(像素)
            MainApp.screenHeight = 1280;      //屏幕高度
        }

        m_DownloadBar = findViewById(R.id.dlProgress);
        m_ProgrssText = findViewById(R.id.tvProgress);
        TextView tvCompany = findViewById(R.id.tvCompany);
        tvCompany.setText("");
        TextView tvCopyright = findViewById(R.id.tvCopyright);
        tvCopyright.setText("");

        if(MainApp.m_User.m_newuser) {
            //文件拷贝
            String path = "data";
            // A new user gets the bundled data assets copied into MainApp.filesDir; files already
            // there are kept, since copyFilesFassets never overwrites.
            copyFilesFassets(path, MainApp.filesDir);
        }
    }

    /**
     * Code 3, from the unknown-sources settings screen, retries the install or shows the dialog
     * again. Codes 12 and 13 with RESULT_OK record the login and resend server info. Every other
     * result, including 12 or 13 without RESULT_OK, exits the app.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) {
            // canRequestPackageInstalls exists only from API 26, hence the version check; a
            // refusal loops back to showDialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().canRequestPackageInstalls())
                installApk(m_ApkPath);
            else showDialog();
            return;
        }
        if (requestCode == 12 || requestCode == 13) {
            if (resultCode == RESULT_OK) {
                //保存数据
                SharedPreferences sp = getApplicationContext().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();//获取编辑器
                editor.putInt("AlreadyLogin", 1);
                editor.apply();
                Toast.makeText(this, "授权登录成功。", Toast.LENGTH_LONG).show();
                SendServerInfo();
                return;
            }
        }
        MainApp.exitApp();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops progress polling while the activity is not visible; only startProgess posts
        // m_DLRefresh in this class, so the bar is not refreshed after returning.
        if(m_DLHandler != null ) m_DLHandler.removeCallbacks(m_DLRefresh);
    }

    @Override
    public void onBegin(String miu) {
    }

    @Override
    public void onUpdate(String miu, int taskCount, int totalCount) {
    }

    @Override
    public void onCancel(String miu) {
        Toast.makeText(this, "服务器通信已取消", Toast.LENGTH_LONG).show();
    }

    /**
     * Parses the server reply as a JSON array: index 0 is the login type, index 1 a message shown
     * when that type is not 0, index 2 the return code and index 4 its payload. Code 1 carries
     * user, update and advert data, 91 a notice to confirm, 94 the text for the login dialog and
     * 95 the QR login data; any other code shows a failure message.
     */
    @Override
    public void onFinish(HttpAsyncTask task, HttpRequest.HttpRetData retdata) {
        if(TextUtils.isEmpty(retdata.content)) {
            Toast.makeText(SplashActivity.this, "服务器数据为空。", Toast.LENGTH_LONG).show();
        } else {
            JSONArray rjobj;
            try {
                rjobj = new JSONArray(retdata.content);
            } catch (JSONException e) {
                Toast.makeText(SplashActivity.this, "解析数据错误。", Toast.LENGTH_LONG).show();
                e.printStackTrace();
                return;
            }

            // Stored on the shared user even when nonzero, so a later finishLoading also refuses
            // to proceed.
            MainApp.m_User.m_loginType = rjobj.optInt(0, -1);
            if(MainApp.m_User.m_loginType != 0) {
                Toast.makeText(SplashActivity.this, rjobj.optString(1, ""), Toast.LENGTH_LONG).show();
                return;
            }

            int retcode = rjobj.optInt(2, 0);
            if(retcode == 1) {
                // Payload positions: 0 user id, 1 login count, 2 APK type, 3 APK file name, 4
                // update text, 5 disabled flag, 6 advert list, 7 parameter list.
                JSONArray info = rjobj.optJSONArray(4);
                int U_ID = info.optInt(0, 0);
                int Login_Times = info.optInt(1, 0);
                int apkType = info.optInt(2, 0);
                String apkFilename = info.optString(3, "");
                String apkDetail = info.optString(4, "");
                int ifcheck = info.optInt(5, 0);
                JSONArray advList = info.optJSONArray(6);
                m_AdvList = advList;
                JSONArray paraList = info.optJSONArray(7);

                if(U_ID <= 0) {
                    Toast.makeText(SplashActivity.this, "用户ID出错，请退出后重试。", Toast.LENGTH_LONG).show();
                    return;
                }

                // A stored id of 0 accepts and saves the server's id, and a different positive
                // stored id is rejected. Example: stored 0 with U_ID 512 saves 512; stored 512
                // with U_ID 600 shows the error and stops.
                if(U_ID != MainApp.settings.selectedLessonId) {
                    if(MainApp.settings.selectedLessonId > 0) {
                        Toast.makeText(SplashActivity.this, "用户ID出错，请退出后重试。", Toast.LENGTH_LONG).show();
                        return;
                    }
                    MainApp.settings.saveUserId(this, U_ID);
                }

                // Checked again after saveUserId, so loading continues only if that call left a
                // nonzero id in selectedLessonId.
                if(MainApp.settings.selectedLessonId == 0) {
                    Toast.makeText(SplashActivity.this, "服务器忙，请退出后重试。", Toast.LENGTH_LONG).show();
                    return;
                }

                MainApp.settings.logTimes = Login_Times;

                m_serinfo = new ServerInfo();
                m_serinfo.apkType = apkType;
                m_serinfo.apkFilename = apkFilename;
                m_serinfo.apkDetail = apkDetail;

                // Any positive ifcheck disables the account, which finishLoading turns into a
                // direct jump to MainActivity.
                MainApp.settings.disabled = ifcheck > 0;
                if(paraList != null) {
                    // Parameter positions 0, 2 and 3 are read with defaults 3, 50 and 10; position
                    // 1 is not read here.
                    MainApp.settings.stringSettings.put("AdvTime", paraList.optString(0, "3"));
                    MainApp.settings.stringSettings.put("LogTimes", paraList.optString(2, "50"));
                    MainApp.settings.stringSettings.put("FreeCount", paraList.optString(3, "10"));
                }

                if(MainApp.m_User.m_loginType == 0) {
                    // Any positive apkType shows the update dialog; declining a type 2 update
                    // closes the activity, and declining type 1 continues with the adverts.
                    if (m_serinfo.apkType > 0) {//检查APK版本升级
                        UpdateDialog mUpdateDialog = new UpdateDialog(this, m_serinfo.apkDetail, m_serinfo.apkType, new UpdateCallback() {
                            @Override
                            public void onUpdateChoice(boolean isOpen) {
                                if (isOpen) DownLoadApkFile();
                                else {
                                    if (m_serinfo.apkType == 2) finish();
                                    else DownLoadAdvFile(advList);
                                }
                            }
                        });
                        mUpdateDialog.show();
                    } else DownLoadAdvFile(advList);//下载广告
                } else finishLoading();
            } else if(retcode == 91){//显示提示信息，确认后登录
                JSONArray info = rjobj.optJSONArray(4);
                // The notice text is the first string of the first inner array of the payload.
                m_AppInfo = info.optJSONArray(0).optString(0);
                new TipsDialog(this, m_AppInfo, new TipsDialog.OnTipsdlgListener() {
                    @Override
                    public void onResult(int code) {
                        // Confirming with code 1 sends userlogin2; any other result exits the app.
                        if(code == 1) SendServerInfo();
                        else MainApp.exitApp();
                    }
                }).Show();
            } else if(retcode == 94){
                //WeChat登录
                JSONArray info = rjobj.optJSONArray(4);
                // Kept in m_AppInfo so the QR dialog of a later code 95 reply can reopen this
                // login dialog after a failed scan.
                m_AppInfo = info.optJSONArray(0).optString(0);
                LoginDialog mLoginDialog = new LoginDialog(this, m_AppInfo, false);
                mLoginDialog.Show();
            } else if (retcode == 95) {
                //WeChat登录
                JSONArray info = rjobj.optJSONArray(4);
                // Payload positions 0 to 2 hold the QR dialog's title, image URL and link.
                String wx_title = info.optString(0);
                String wx_imgurl = info.optString(1);
                String wx_link = info.optString(2);
                // asked by userlogin2 itself (no login dialog set the state): this too is a first login
                if (MainApp.settings.userToken == null) MainApp.settings.userToken = "FakeLogin" + MathTools.getNumSmallLetter(8);

                new CodeDialog(this, wx_title, wx_imgurl, wx_link, new CodeDialog.OnCodedlgListener() {
                    @Override
                    public void onResult(OAuthErrCode retf, String code) {
                        // On success the flow continues only while userToken holds the FakeLogin
                        // prefix set above; then the login flag is saved and userlogin2 is sent
                        // again.
                        if(retf == OAuthErrCode.WechatAuth_Err_OK) {
                            if(MainApp.settings.userToken != null && MainApp.settings.userToken.contains("FakeLogin")) {
                                //保存数据
                                SharedPreferences sp = getApplicationContext().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();//获取编辑器
                                editor.putInt("AlreadyLogin", 1);
                                editor.apply();
                                Toast.makeText(SplashActivity.this, "授权登录成功。", Toast.LENGTH_LONG).show();
                                SendServerInfo();
                            }
                        } else {
                            // Any other error code reopens the login dialog with the text kept
                            // from an earlier code 91 or 94 reply.
                            LoginDialog mLoginDialog = new LoginDialog(SplashActivity.this, m_AppInfo, false);
                            mLoginDialog.Show();
                            Toast.makeText(SplashActivity.this, "未正常扫码授权，请重试。", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).Show();
            } else {
                Toast.makeText(SplashActivity.this, "获取服务器状态失败。", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Creates the polling handler on the calling thread's looper, schedules the first refresh 200
     * ms out and shows the progress views.
     */
    private void startProgess() {
        m_DLHandler = new Handler();
        m_DLHandler.postDelayed(m_DLRefresh, 200);
        m_DownloadBar.setVisibility(View.VISIBLE);
        m_ProgrssText.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up the local file of a successful download by id; it returns null when there is no
     * download service, the id is -1, no successful row matches, or the row has no local URI.
     */
    public File queryDownloadedApk(long id) {
        File targetApkFile = null;
        DownloadManager downloader = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (downloader != null && id != -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor cur = downloader.query(query);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    int uriIndex = cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    if (uriIndex >= 0) {
                        String uriString = cur.getString(uriIndex);
                        if (!TextUtils.isEmpty(uriString)) {
                            String filePath = Uri.parse(uriString).getPath();
                            // A URI string without a path throws here instead of producing a File
                            // with a null path.
                            Objects.requireNonNull(filePath);
                            targetApkFile = new File(filePath);
                        }
                    }
                }
                cur.close();
            }
        }
        return targetApkFile;
    }

    /**
     * Below API 23 the legacy NetworkInfo state must be CONNECTED; from 23 on the active network
     * must have internet capability and be validated, so a network whose connectivity check has
     * not passed counts as offline.
     */
    public static boolean networkConnected(Context context) {
        boolean isok = false;
        ConnectivityManager mConnMan = ( ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(mConnMan != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo info = mConnMan.getActiveNetworkInfo();
                if(info != null && info.isConnected()) {
                    if (info.getState() == NetworkInfo.State.CONNECTED)
                        isok = true;
                }
            } else {
                Network network = mConnMan.getActiveNetwork();
                if(network != null) {
                    NetworkCapabilities nc = mConnMan.getNetworkCapabilities(network);
                    if (nc != null) {
                        if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                            isok = true;
                    }
                }
            }
        }
        return isok;
    }

    /**
     * Builds a little-endian int from the first four bytes, so src must hold at least four. Each
     * shifted byte is masked because Java bytes sign-extend: {0x01, 0x02, 0x00, 0x00} gives
     * 0x0201, which is 513, and a byte 0xFF at index 1 adds 0xFF00 rather than 0xFFFFFF00.
     */
    public static int bytesToInt(byte[] src) {
        int ios = 0;
        ios |= src[0] & 0xFF;
        ios |= (src[1]<<8) & 0xFF00;
        ios |= (src[2]<<16) & 0xFF0000;
        ios |= (src[3]<<24) & 0xFF000000;
        return ios;
    }

}
