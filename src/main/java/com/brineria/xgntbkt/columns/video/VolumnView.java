/*
 * Draws a volume bar. setProgress clamps the value to 0–100 and requests a redraw; onDraw paints a
 * translucent black box, then a gray track over the middle 80% of the width and 10% of the height,
 * then a white fill over the track's share given by the progress.
 */
package com.brineria.xgntbkt.columns.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The volume indicator of the full-screen player's toast: a dark box with a bar filled to the
 * progress, a percentage from 0 to 100.
 */
public class VolumnView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public VolumnView(Context context) {
        super(context);
    }

    public VolumnView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VolumnView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // The clamp keeps the fill from running past either end of the track; for example, 130
        // becomes 100 and -5 becomes 0.
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        paint.setColor(Color.argb(160, 0, 0, 0));
        canvas.drawRect(0, 0, w, h, paint);
        float barLeft = w * 0.1f, barRight = w * 0.9f, barTop = h * 0.45f, barBottom = h * 0.55f;
        paint.setColor(Color.GRAY);
        canvas.drawRect(barLeft, barTop, barRight, barBottom, paint);
        paint.setColor(Color.WHITE);
        // For example, a width of 200 gives a track from 20 to 180, so progress 25 fills it up to
        // 60.
        canvas.drawRect(barLeft, barTop, barLeft + (barRight - barLeft) * progress / 100f, barBottom, paint);
    }
}
