package com.brineria.xgntbkt;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import app.audio.recording.AppConfig;

import com.brineria.xgntbkt.utilitis.UserInfo;

import java.util.HashMap;

/**
 * The application: holds the shared state of the pages and loads the saved settings from the prefs
 * file YYTXGNShareFiles at start.
 */
public class MainApp extends Application {
    public static MainApp instance;
    public static AppConfig settings = new AppConfig();
    public static UserInfo m_User = new UserInfo();
    public static HashMap<String, Activity> activities = new HashMap<>();
    public static String filesDir = "";
    public static String packageName = BuildConfig.APPLICATION_ID;
    public static String m_AppVersion = "1.1.10";
    /** Key that signs download requests (MathTools.Signal); a placeholder the backend stand-in shares. */
    public static String m_Appkey = "YOUR_APP_KEY";
    public static String deviceId = "";
    public static boolean m_isConnected;
    public static boolean hmsAvailable;
    public static int screenWidth = 720;
    public static int screenHeight = 1280;
    public static float density = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        settings = new AppConfig();
        m_User = new UserInfo();
        filesDir = getFilesDir().getAbsolutePath();
        packageName = getPackageName();
        // The device has Huawei Mobile Services when its HMS Core package is installed.
        try {
            hmsAvailable = getPackageManager().getPackageInfo("com.huawei.hwid", 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            hmsAvailable = false;
        }

        SharedPreferences sp = getSharedPreferences("YYTXGNShareFiles", MODE_PRIVATE);
        settings.selectedLessonId = sp.getInt("UserID", 0);
        m_User.m_newuser = settings.selectedLessonId == 0;
        settings.selectedGroupId = sp.getInt("CurBook", 0);
        settings.bookName = sp.getString("BookName", "");
        settings.gradeSem = sp.getString("GradeSem", "");
        settings.bookPhotoName = sp.getString("BookPhotoName", "");
        settings.openAudio = sp.getBoolean("OpenAudio", true);
        settings.letterAudio = sp.getBoolean("LetterSound", settings.letterAudio);
        settings.autoPlay = sp.getBoolean("AutoNext", settings.autoPlay);
        settings.intervalSeconds = sp.getInt("AutoNextInterval", settings.intervalSeconds);
        settings.maxPlayCount = sp.getInt("AutoNextRepeat", settings.maxPlayCount);
    }

    public static MainApp getInstance() {
        return instance;
    }

    /**
     * Points a backend URL at the server that the system property app.server names (scheme and
     * host, e.g. http://127.0.0.1:8080); unset, URLs stay as written.
     */
    public static String mapUrl(String url) {
        String serverBase = System.getProperty("app.server");
        if (serverBase == null || url == null) return url;
        int start = url.indexOf("://");
        if (start < 0) return url;
        int path = url.indexOf('/', start + 3);
        return serverBase + (path < 0 ? "" : url.substring(path));
    }

    /**
     * A playable address for a media URL that names its file in a "filename" query parameter: the
     * copy in filesDir/videocache when it is there and not empty, else the URL, pointed at the
     * backend by mapUrl.
     */
    public static String getProxyUrl(String url) {
        if (url == null) return null;
        int at = url.indexOf("&filename=");
        if (at < 0) at = url.indexOf("?filename=");
        if (at >= 0) {
            String name = url.substring(at + 10);
            int end = name.indexOf('&');
            if (end >= 0) name = name.substring(0, end);
            java.io.File file = new java.io.File(filesDir + "/videocache/" + name);
            if (!name.isEmpty() && file.isFile() && file.length() > 0) return file.getAbsolutePath();
        }
        return mapUrl(url);
    }

    /** Finishes every open activity. */
    public static void exitApp() {
        for (Activity activity : new HashMap<>(activities).values()) {
            activity.finish();
        }
        activities.clear();
    }
}
