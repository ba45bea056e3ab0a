/*
 * Wraps its children into lines the way text wraps words. onMeasure and onLayout run the same
 * wrapping rule in turn: the first adds up line heights and the widest line, the second places
 * each child. The two must break lines at the same children, or the children will be placed
 * outside the measured size.
 */
package com.brineria.xgntbkt.utilitis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A container that lays its children out left to right and starts a new line when the next child
 * would pass the right edge, like words in a paragraph. Lines are as tall as their tallest child.
 */
public class WordWrapView extends ViewGroup {
    public WordWrapView(Context context) {
        super(context);
    }

    public WordWrapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit, nothing wraps and everything sits on one line; otherwise the limit
        // is the width inside the padding.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, lineHeight = 0, height = 0, widest = 0;
        for (int i = 0, n = getChildCount(); i < n; i++) {
            View child = getChildAt(i);
            // Children that are GONE take no room in either pass.
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // The x > 0 test puts a child wider than the line on its own line and never leaves an
            // empty one. Example: width 100 with children 60, 50 and 30 gives the lines [60] and
            // [50, 30], and the height is h1 + max(h2, h3).
            if (x > 0 && x + w > maxWidth) {
                height += lineHeight;
                x = 0;
                lineHeight = 0;
            }
            x += w;
            // widest keeps the longest line for the wrap-content width.
            widest = Math.max(widest, x);
            lineHeight = Math.max(lineHeight, h);
        }
        // The loop adds a line's height only when it wraps, so the last line is added here; with
        // no visible children, only the padding is left.
        height += lineHeight + getPaddingTop() + getPaddingBottom();
        // An exact spec keeps the given width; otherwise the width is the widest line plus
        // padding, capped by resolveSize under AT_MOST.
        int width = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec)
                : widest + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right edge in the view's own coordinates, inside the padding.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0, n = getChildCount(); i < n; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // The same test as onMeasure, shifted by paddingLeft. maxRight minus paddingLeft
            // equals maxWidth when the view got the width it was measured with.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
