// Stand-in for androidx.cardview.widget.CardView: a FrameLayout on a rounded (2dp) card background, white by default.
package androidx.cardview.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Card attributes such as cardCornerRadius and cardElevation are ignored and no shadow is drawn,
 * unlike androidx's CardView, which reads them.
 */
public class CardView extends FrameLayout {

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getBackground() == null) {
            setCardBackgroundColor(0xFFFFFFFF);
        }
    }

    public void setCardBackgroundColor(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(2 * getResources().getDisplayMetrics().density);
        background.setColor(color);
        setBackground(background);
    }
}
