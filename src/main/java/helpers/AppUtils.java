package helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import app.common.text.AudioConverter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the older pages hand each other (the picked letter words, the phonics sheet, the intro
 * video), and their path, preference and parameter builders, which hand on to AudioConverter.
 */
public final class AppUtils {
    /** The phonetic intro video: a local copy or a playable URL. */
    public static String videoPath;
    /** The words LetterMain steps through, and the one it starts at. */
    public static ArrayList letterWords;
    public static int letterIndex;
    /** The phonics sheet PDMain shows, and its name. */
    public static int sheetId;
    public static String pageTitle;

    private AppUtils() {
    }

    /** Appends a value and a suffix: (sb "/x/book", 3, "/unit/") gives "/x/book3/unit/". */
    public static String buildPath(StringBuilder builder, Object value, String suffix) {
        return AudioConverter.appendPath(builder, String.valueOf(value), suffix);
    }

    public static String appendIdAndSuffix(StringBuilder builder, Object value, String suffix) {
        return buildPath(builder, value, suffix);
    }

    public static String joinPath(StringBuilder builder, Object value, String suffix) {
        return buildPath(builder, value, suffix);
    }

    public static String concat(StringBuilder builder, Object value, String suffix) {
        return buildPath(builder, value, suffix);
    }

    public static String joinStrings(StringBuilder builder, String first, String second) {
        return AudioConverter.appendPath(builder, first, second);
    }

    public static String concatPath(StringBuilder builder, String first, String second) {
        return AudioConverter.appendPath(builder, first, second);
    }

    /** Appends a value and two strings: (sb "/x/", 101, "_", "a.mp4") gives "/x/101_a.mp4". */
    public static String joinPath(StringBuilder builder, Object value, String second, String third) {
        return AudioConverter.buildPath(builder, String.valueOf(value), second, third);
    }

    public static boolean fileExists(String path) {
        return AudioConverter.fileExists(path);
    }

    public static HashMap<String, String> makeMap(String key, String value) {
        return AudioConverter.newParams(key, value);
    }

    public static HashMap<String, String> newParams(String key, String value) {
        return AudioConverter.newParams(key, value);
    }

    public static LinearLayout.LayoutParams rowParams(LinearLayout row, int orientation, int gravity, int width, int height) {
        return AudioConverter.createLayoutParams(row, orientation, gravity, width, height);
    }

    /** An editor of the named preferences file. */
    public static SharedPreferences.Editor editPrefs(Context context, String name, int mode) {
        return context.getApplicationContext().getSharedPreferences(name, mode).edit();
    }

    public static SharedPreferences.Editor openEditor(Context context, String name, int mode) {
        return editPrefs(context, name, mode);
    }

    public static SharedPreferences.Editor getPrefsEditor(Context context, String name, int mode) {
        return editPrefs(context, name, mode);
    }

    public static SharedPreferences.Editor getSharedPrefs(Context context, String name, int mode) {
        return editPrefs(context, name, mode);
    }
}
