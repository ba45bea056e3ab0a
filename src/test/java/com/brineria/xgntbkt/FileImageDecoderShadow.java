package com.brineria.xgntbkt;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Host support: Robolectric's legacy image decoder lacks the file-descriptor entry that
 * ImageView.setImageURI uses on Android 15; it is handed to the one it has. A file that can't be
 * read (a picture still being written) fails as an IOException, as ImageDecoder does on a device.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class FileImageDecoderShadow extends ShadowImageDecoder {
    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
        try {
            return ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[16384], preferAnimation, src);
        } catch (RuntimeException e) {
            throw new IOException(e); // an unreadable file fails as a decode error, as on a device
        }
    }

    @Implementation(minSdk = 34)
    protected static Bitmap nDecodeBitmap(long nativePtr, ImageDecoder decoder, boolean doPostProcess, int width, int height,
            Rect cropRect, boolean mutable, int allocator, boolean unpremulRequired, boolean conserveMemory,
            boolean decodeAsAlphaMask, long desiredColorSpace, boolean extended) throws IOException {
        try {
            return ShadowImageDecoder.nDecodeBitmap(nativePtr, decoder, doPostProcess, width, height, cropRect, mutable,
                    allocator, unpremulRequired, conserveMemory, decodeAsAlphaMask, desiredColorSpace, extended);
        } catch (RuntimeException e) {
            throw new IOException(e); // a half-written file fails as a decode error, as on a device
        }
    }
}
