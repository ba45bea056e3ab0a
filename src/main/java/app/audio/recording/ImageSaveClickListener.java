/*
 * Saves the bitmap on the preview pager's current page as a PNG in the shared Pictures collection.
 * Below Android 10 it passes the bitmap to the activity's permission request inside a SaveCallback
 * from the preview page and returns, so any save on those versions happens in that callback. On
 * Android 10 and above it inserts a pending MediaStore row, streams the PNG bytes into it, and
 * then either publishes or deletes the row. A snackbar is shown only when the MediaStore path
 * succeeds.
 */
package app.audio.recording;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import app.common.text.AudioConverter;

import com.google.android.material.snackbar.Snackbar;
import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.utilitis.MathTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 保存当前预览图片的点击事件处理器
 */
public class ImageSaveClickListener implements View.OnClickListener {
    public final DialogHost previewPage;

    public ImageSaveClickListener(DialogHost previewPage) {
        this.previewPage = previewPage;
    }

    @Override
    public void onClick(View v) {
        // The page index from the pager selects the bitmap, so bitmaps must hold one entry for
        // every page the pager can show.
        final Bitmap bitmap = previewPage.bitmaps.get(previewPage.pager.getCurrentItem());

        int build = Build.VERSION.SDK_INT;
        if (build < Build.VERSION_CODES.Q) { //Android 10
            MainActivity activity = (MainActivity)previewPage.activity;
            // Request code 10 and the callback travel together to askPermissions; returning right
            // after means nothing below runs on these versions.
            activity.askPermissions(10, previewPage.new SaveCallback(
                    bitmap), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            return;
        }

        boolean result = false;
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        // The name is IMG_ followed by a yyyyMMdd_HHmmss timestamp, then the four characters from
        // MathTools.getNumSmallLetter(4), then .png.
        final String filename = AudioConverter.join("IMG_", simpleDateFormat.format(new Date()))
                .append(MathTools.getNumSmallLetter(4))
                .append(".png").toString();

        final Context mContext = previewPage.activity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "translate picture");
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
            // IS_PENDING set to 1 keeps the new row hidden from other apps until it is cleared
            // after the write.
            values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            final ContentResolver resolver = mContext.getContentResolver();
            // insert returns null when the row cannot be created; result then stays false, and
            // neither the update nor the delete nor the snackbar runs.
            uri = resolver.insert(uri, values);

            if (uri != null) {
                // Set before the write so the catch block is the only place that turns the outcome
                // into a failure.
                result = true;
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The whole image is compressed into memory first; PNG is lossless, so the
                    // quality value 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    InputStream input = new ByteArrayInputStream(baos.toByteArray());

                    try (OutputStream output = resolver.openOutputStream(uri)) {
                    if (output != null) {
                        byte[] buffer = new byte[4096];
                        int read;
                        // Copies the in-memory PNG to the MediaStore stream in 4096-byte chunks
                        // until read returns -1.
                        while ((read = input.read(buffer)) != -1)
                            output.write(buffer, 0, read);

                        output.flush();
                        output.close();
                        input.close();
                    }
                    }
                } catch (IOException ignore) {
                    result = false;
                }
                // The pending flag is cleared only after a successful write, which makes the entry
                // visible; a failed entry is deleted. Video's IS_PENDING is the same column name as the image one.
                if (result) {
                    values.clear();
                    values.put(MediaStore.Video.Media.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                } else {
                    resolver.delete(uri, null, null);
                }
            }
        }
        // On the MediaStore path, a failed write, or an insert that returns null, leaves result
        // false, so the user sees no message.
        if (result) {
            Snackbar.make(previewPage.pager, "图片保存成功", Snackbar.LENGTH_SHORT).show();
        }

    }
}
