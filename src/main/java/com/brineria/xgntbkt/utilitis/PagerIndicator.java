package com.brineria.xgntbkt.utilitis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of count dots under a pager; the dot of the current page, moved on by the swipe offset, is
 * drawn in the accent colour.
 */
public class PagerIndicator extends View {
    public int count;
    public int position;
    public float positionOffset;
    public int dotSize = 20;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 0) return;
        float gap = dotSize * 1.5f;
        float left = (getWidth() - gap * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        paint.setColor(0x80FFFFFF);
        for (int i = 0; i < count; i++) canvas.drawCircle(left + gap * i, y, dotSize / 3f, paint);
        paint.setColor(0xFFFB8C00);
        canvas.drawCircle(left + gap * (position + positionOffset), y, dotSize / 2f, paint);
    }
}
