/*
 * Plays a GIF from a raw resource, or shows it as a plain drawable when it won't decode as one.
 * setMovieResource decodes the resource and picks one of the two, onMeasure sizes the view to that
 * content, and onDraw draws it. For a movie, onDraw picks the frame from the time since the first
 * draw, scales it evenly to fit, centres it and asks for another frame. Nothing is drawn until
 * setMovieResource has been called.
 */
package com.brineria.xgntbkt.utilitis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF resource in a loop, scaled to fit the view; a resource that is no GIF is
 * shown as a still image.
 */
public class GifView extends View {
    /**
     * Null when no usable movie was decoded; only then may still be set.
     */
    private Movie movie;
    private Drawable still;
    /**
     * Uptime of the first draw after a resource was set; 0 means the next draw restarts the loop
     * from frame 0.
     */
    private long movieStart;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie draws only in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieResource(int resId) {
        // Clearing both fields and the clock makes a new resource start clean, with no trace of
        // the old one.
        movie = null;
        still = null;
        movieStart = 0;
        try (InputStream in = getResources().openRawResource(resId)) {
            movie = Movie.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A stream that gives no movie, or one with no width or height, is loaded with getDrawable
        // and drawn stretched to the view.
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            movie = null;
            still = getContext().getDrawable(resId);
        }
        // The size of the content has changed, so the view is measured again as well as redrawn.
        requestLayout();
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for the content's own size, or 0 with nothing set; resolveSize then fits it to the
        // parent's spec.
        int w = movie != null ? movie.width() : still != null ? still.getIntrinsicWidth() : 0;
        int h = movie != null ? movie.height() : still != null ? still.getIntrinsicHeight() : 0;
        setMeasuredDimension(resolveSize(Math.max(w, 0), widthMeasureSpec), resolveSize(Math.max(h, 0), heightMeasureSpec));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie != null) {
            long now = SystemClock.uptimeMillis();
            if (movieStart == 0) movieStart = now;
            int duration = movie.duration();
            // Example: a 1200 ms movie 2500 ms after the first draw shows time 100. A duration of
            // 0 stays on frame 0.
            movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
            // Example: a 300x200 view and a 100x100 movie give scale min(3, 2) = 2, so the movie
            // is shifted by (300-200)/2 = 50 across and 0 down.
            float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
            canvas.save();
            canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
            canvas.scale(scale, scale);
            movie.draw(canvas, 0, 0);
            canvas.restore();
            // Only timed movies schedule the next frame, so a single-frame movie draws once.
            if (duration > 0) postInvalidateOnAnimation();
        } else if (still != null) {
            still.setBounds(0, 0, getWidth(), getHeight());
            still.draw(canvas);
        }
    }
}
