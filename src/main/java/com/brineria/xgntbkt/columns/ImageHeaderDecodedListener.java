/*
 * Asks ImageDecoder for a mutable bitmap as soon as the image header is decoded, before any pixels
 * are decoded.
 */
package com.brineria.xgntbkt.columns;

import android.graphics.ImageDecoder;

public class ImageHeaderDecodedListener implements ImageDecoder.OnHeaderDecodedListener {

    public ImageHeaderDecodedListener(fanyi owner) {}

    @Override
    public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        decoder.setMutableRequired(true);
    }
}
