/*
 * Starts as a normal FIT_CENTER image. On the first touch with a drawable, it copies that fitted
 * matrix and switches to MATRIX, so later pinches and drags build on it without a jump. A pinch
 * changes scale and the matrix together, and a drag moves the image only while zoomed in and not
 * in the middle of a pinch.
 */
package com.brineria.xgntbkt.utilitis;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that a pinch zooms (1x to 4x, around the fingers) and a drag moves.
 */
public class ZoomImageView extends ImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Total zoom relative to the fitted image, kept within 1 to 4.
     */
    private float scale = 1f;
    private float lastX, lastY;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Limits each step so the total stays in range. Example: at scale 3, a factor of
                // 1.5 becomes 4/3, giving 4; at scale 1, a factor of 0.8 becomes 1.
                float factor = Math.max(1f / scale, Math.min(4f / scale, detector.getScaleFactor()));
                scale *= factor;
                // Scaling about the focus point keeps the spot under the fingers in place.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress is up to date when MOVE is handled
        // below.
        scaleDetector.onTouchEvent(event);
        // Happens once: the copy of the fitted matrix keeps the image where FIT_CENTER put it.
        if (getScaleType() != ScaleType.MATRIX && getDrawable() != null) {
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(matrix);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && scale > 1f) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                // The last point is updated even when the image doesn't move, so a drag after a
                // pinch starts from the current finger position.
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        // Consuming every event keeps the MOVE and pinch events coming to this view.
        return true;
    }
}
