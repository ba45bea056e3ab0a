/*
 * Video view that scales itself to keep the video's aspect ratio within the space offered, using a
 * width and height set from outside through its setters. Until both are positive it measures like
 * a plain view of the default size.
 */
package com.brineria.xgntbkt.columns.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class FullScreenVideoView extends VideoView {
    public int videoWidth;
    public int videoHeight;
    public int getVideoHeight() {
        return this.videoHeight;
    }
    public int getVideoWidth() {
        return this.videoWidth;
    }
    public FullScreenVideoView(Context context) {
        super(context);
    }
    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public FullScreenVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthPixel = getDefaultSize(this.videoWidth, widthMeasureSpec);
        int heightPixel = getDefaultSize(this.videoHeight, heightMeasureSpec);
        if ((this.videoWidth > 0) && (this.videoHeight > 0)) {
            // Shrinks whichever side would otherwise stretch the picture: a 1920×1080 video
            // offered 1080×1920 keeps width 1080 and takes height 1080 × 1080 / 1920 = 607.
            if (this.videoWidth * heightPixel > widthPixel * this.videoHeight) {
                heightPixel = this.videoHeight * widthPixel / this.videoWidth;
            } else if (this.videoWidth * heightPixel < widthPixel * this.videoHeight) {
                widthPixel = this.videoWidth * heightPixel / this.videoHeight;
            }
        }
        setMeasuredDimension(widthPixel, heightPixel);
    }

    public void setVideoHeight(int height) {
        this.videoHeight = height;
    }

    public void setVideoWidth(int width) {
        this.videoWidth = width;
    }
}
