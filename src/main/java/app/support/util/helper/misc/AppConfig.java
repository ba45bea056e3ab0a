package app.support.util.helper.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brineria.xgntbkt.utilitis.AudioTools;
import com.brineria.xgntbkt.utilitis.MathTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Static helpers the pages share: folder listings, bitmaps for unit covers, and turning a
 * recorded PCM file into a WAV file. (The settings object of the same name is
 * app.audio.recording.AppConfig.)
 */
public final class AppConfig {
    /** The lesson rows of the open lesson list and the row playing, handed from lessonMain to its full-screen player. */
    public static ArrayList<java.util.HashMap<String, Object>> lessonItems;
    public static int lessonIndex;

    private AppConfig() {
    }

    /**
     * Bare names of the entries in a folder, as a list the caller may add to. A missing folder is
     * created and gives an empty list, as MathTools.getFilelist does.
     */
    public static ArrayList<String> listFiles(String dir) {
        return MathTools.getFilelist(dir);
    }

    /** dp to whole pixels on this screen, as MathTools.dip2px. */
    public static int dpToPx(Context context, float dp) {
        return MathTools.dip2px(context, dp);
    }

    /**
     * A unit name split into its prefix and its trailing number, the way the unit lists show
     * them: "Unit 12" gives ["Unit", "12"], "Unit 1 - 3" gives ["Unit 1", "- 3"], and a name
     * without a trailing number gives [name].
     */
    public static ArrayList<String> splitWords(String name) {
        ArrayList<String> parts = new ArrayList<>();
        Matcher m = Pattern.compile("\\s*-\\s*\\d+$").matcher(name);
        if (!m.find()) {
            m = Pattern.compile("\\s*\\d+$").matcher(name);
            if (!m.find()) {
                parts.add(name);
                return parts;
            }
        }
        parts.add(name.substring(0, m.start()).trim());
        parts.add(m.group().trim());
        return parts;
    }

    /** A drawable resource decoded and scaled to width x height; null if it cannot be decoded. */
    public static Bitmap loadScaledBitmap(Context context, int resId, int width, int height, boolean filter) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    /**
     * The picture faded to alpha (0-255) with the icon drawn opaque over its centre at scale times
     * its size, as MathTools.lockBitmap does; a locked unit's cover gets the lock this way. A null
     * picture gives null.
     */
    public static Bitmap overlayBitmap(Bitmap picture, Bitmap icon, int alpha, float scale) {
        if (picture == null || icon == null) {
            return picture;
        }
        return MathTools.lockBitmap(picture, icon, null, alpha, scale);
    }

    /**
     * Puts the 44-byte WAV header (16 kHz, mono, 16-bit, as AudioRecorder records) in front of
     * the PCM samples, by AudioTools.makePCMFileToWAVFile. An older WAV of that name is replaced;
     * with deletePcm the PCM file is removed afterwards. Returns false when the PCM file is missing
     * or a step fails.
     */
    public static boolean convertPcmToWav(String pcmPath, String wavPath, boolean deletePcm) {
        return AudioTools.makePCMFileToWAVFile(pcmPath, wavPath, deletePcm);
    }


    /**
     * The whole stream read as UTF-8 text, unzipped first when contentEncoding is "gzip". A null
     * stream gives "".
     */
    public static String readStream(InputStream in, String contentEncoding) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = "gzip".equalsIgnoreCase(contentEncoding) ? new GZIPInputStream(in) : in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The view grows from its centre to full size over 300 ms, after delay ms. */
    public static void animateIn(android.view.View view, int delay) {
        android.view.animation.ScaleAnimation anim = new android.view.animation.ScaleAnimation(0f, 1f, 0f, 1f,
                android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(300);
        anim.setStartOffset(delay);
        view.startAnimation(anim);
    }

    /**
     * Sets this window's brightness from a 0-255 level, as the system setting counts it; a level
     * below 0 hands the window back to the system brightness, and one above 255 counts as 255.
     */
    public static void setScreenBrightness(android.app.Activity activity, int level) {
        android.view.WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = level < 0 ? android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                : Math.max(1, Math.min(255, level)) / 255f;
        activity.getWindow().setAttributes(lp);
    }

    /** Makes the folder (and its parents) when it is missing; false when it cannot be made. */
    public static boolean ensureDirectory(String dir) {
        File folder = new File(dir);
        return folder.isDirectory() || folder.mkdirs();
    }

    /** A random name of length digits and lowercase letters, for a temporary file. */
    public static String randomString(int length) {
        return MathTools.getNumSmallLetter(length);
    }
}
