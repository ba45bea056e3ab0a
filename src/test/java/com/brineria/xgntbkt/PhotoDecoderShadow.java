/*
 * Replaces ImageDecoder's static decodeBitmap under Robolectric. A ContentResolverSource has its
 * URI and ContentResolver read from private fields, and its stream is decoded by BitmapFactory.
 * Every other source is passed to ImageDecoder's own implementation through the DecoderReflector
 * interface.
 */
package com.brineria.xgntbkt;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.IOException;
import java.io.InputStream;

/**
 * Host support: Robolectric's legacy ImageDecoder gives blank bitmaps, while its BitmapFactory keeps an image's
 * pixels; a picture read from a content URI is handed to BitmapFactory, so the photo's pixels reach the page.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class PhotoDecoderShadow extends FileImageDecoderShadow {
    @Implementation
    protected static Bitmap decodeBitmap(ImageDecoder.Source src, ImageDecoder.OnHeaderDecodedListener listener) throws IOException {
        // The source class is matched by its simple name, not instanceof. Any other kind of source
        // gives a null URI here.
        Uri uri = src.getClass().getSimpleName().equals("ContentResolverSource") ? ReflectionHelpers.getField(src, "mUri") : null;
        if (uri == null) {
            // @Direct makes the reflector call ImageDecoder's real static method rather than this
            // shadow, so there is no recursion.
            return reflector(DecoderReflector.class).decodeBitmap(src, listener);
        }
        ContentResolver resolver = ReflectionHelpers.getField(src, "mResolver");
        // try-with-resources closes the resolver's stream after decoding, including when decoding
        // throws.
        try (InputStream in = resolver.openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // An undecodable stream becomes an IOException instead of a null bitmap.
            if (bitmap == null) throw new IOException("not an image: " + uri);
            return bitmap;
        }
    }

    @ForType(ImageDecoder.class)
    interface DecoderReflector {
        @Static
        @Direct
        Bitmap decodeBitmap(ImageDecoder.Source src, ImageDecoder.OnHeaderDecodedListener listener) throws IOException;
    }
}
