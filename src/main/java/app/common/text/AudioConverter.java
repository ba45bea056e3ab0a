package app.common.text;

import android.view.MenuItem;
import android.widget.LinearLayout;

import com.brineria.xgntbkt.utilitis.BaseActivity;

import java.io.File;
import java.util.HashMap;

/**
 * Small static builders for strings, paths and request parameters, shared by the pages.
 */
public final class AudioConverter {
    private AudioConverter() {
    }

    /** Appends a number and a suffix: ("/x/book", 3, "/audio/") gives "/x/book3/audio/". */
    public static String buildPath(StringBuilder builder, int number, String suffix) {
        return builder.append(number).append(suffix).toString();
    }

    /** Appends two strings: (sb, "/x/audio/", "a.mp3") gives "/x/audio/a.mp3". */
    public static String appendPath(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    /** A folder ending in "/" and a file name joined. */
    public static String combinePath(String dir, String name) {
        return dir + name;
    }

    /** True for an existing, non-empty regular file. */
    public static boolean fileExists(String path) {
        File file = new File(path);
        return file.exists() && file.isFile() && file.length() > 0;
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    /** A request parameter map holding one pair, for example ("marketid", "E"). */
    public static HashMap<String, String> newParams(String key, String value) {
        HashMap<String, String> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    /** ("Section ", 2) gives "Section 2". */
    public static String formatSection(String prefix, int number) {
        return prefix + number;
    }

    public static String joinAll(String first, String second, String third) {
        return first + second + third;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    /** A builder holding both strings, for more to be appended. */
    public static StringBuilder join(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    /**
     * A popup-menu pick: plays the click sound and gives the list position, the menus adding
     * each row with item id position + offset.
     */
    public static int findMenuIndex(BaseActivity activity, MenuItem item, int offset) {
        activity.playClickSound();
        return item.getItemId() - offset;
    }

    /** Appends three strings: (sb, "/x/usertemp/", "ab12", ".wav") gives "/x/usertemp/ab12.wav". */
    public static String buildPath(StringBuilder builder, String dir, String name, String suffix) {
        return builder.append(dir).append(name).append(suffix).toString();
    }

    /** The value, or fallback when the value is null or empty. */
    public static String valueOrDefault(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** Sets the row's orientation and gravity and gives new LinearLayout params of width x height. */
    public static LinearLayout.LayoutParams createLayoutParams(LinearLayout row, int orientation, int gravity, int width, int height) {
        row.setOrientation(orientation);
        row.setGravity(gravity);
        return new LinearLayout.LayoutParams(width, height);
    }

    /** A builder holding a string, a number and a string: ("Pos:", 1200, "Want:") gives "Pos:1200Want:". */
    public static StringBuilder builderOf(String first, int number, String second) {
        return new StringBuilder(first).append(number).append(second);
    }

}
