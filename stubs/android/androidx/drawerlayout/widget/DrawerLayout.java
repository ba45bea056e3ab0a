// Stand-in for androidx.drawerlayout.widget.DrawerLayout: children with horizontal layout_gravity are drawers, hidden until opened.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Opening and closing are instant visibility flips with no slide, scrim or edge-swipe gesture,
 * unlike androidx's DrawerLayout, which animates drawers in from off screen.
 */
public class DrawerLayout extends FrameLayout {
    private static final int STATE_IDLE = 0;
    private static final int STATE_SETTLING = 2;

    private final List<DrawerListener> listeners = new ArrayList<>();

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawerView(child)) {
            // Closed drawers are GONE here rather than laid out off screen as in androidx.
            child.setVisibility(GONE);
        }
    }

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    public void openDrawer(int gravity) {
        openDrawer(findDrawer(gravity));
    }

    public void openDrawer(View drawerView) {
        checkDrawer(drawerView);
        if (drawerView.getVisibility() != VISIBLE) {
            drawerView.setVisibility(VISIBLE);
            drawerView.bringToFront();
            dispatch(drawerView, true);
        }
    }

    public void closeDrawer(int gravity) {
        closeDrawer(findDrawer(gravity));
    }

    public void closeDrawer(View drawerView) {
        checkDrawer(drawerView);
        if (drawerView.getVisibility() == VISIBLE) {
            drawerView.setVisibility(GONE);
            dispatch(drawerView, false);
        }
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child)) {
                closeDrawer(child);
            }
        }
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = drawerWithGravity(gravity);
        return drawer != null && isDrawerOpen(drawer);
    }

    public boolean isDrawerOpen(View drawerView) {
        checkDrawer(drawerView);
        return drawerView.getVisibility() == VISIBLE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every drawer closes on the first touch-down outside an open drawer, and that whole
        // gesture is swallowed, whereas androidx closes on the tap's release.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Rect bounds = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (isDrawerView(child) && child.getVisibility() == VISIBLE) {
                    child.getHitRect(bounds);
                    if (!bounds.contains((int) ev.getX(), (int) ev.getY())) {
                        closeDrawers();
                        return true;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Each listener gets the whole sequence at once (settling, a single slide offset of 1 or 0,
     * opened or closed, idle), where androidx reports many offsets while the drawer moves.
     */
    private void dispatch(View drawerView, boolean opened) {
        for (DrawerListener listener : new ArrayList<>(listeners)) {
            listener.onDrawerStateChanged(STATE_SETTLING);
            listener.onDrawerSlide(drawerView, opened ? 1f : 0f);
            if (opened) {
                listener.onDrawerOpened(drawerView);
            } else {
                listener.onDrawerClosed(drawerView);
            }
            listener.onDrawerStateChanged(STATE_IDLE);
        }
    }

    private int absoluteGravity(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int gravity = lp instanceof FrameLayout.LayoutParams ? ((FrameLayout.LayoutParams) lp).gravity : Gravity.NO_GRAVITY;
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean isDrawerView(View child) {
        int gravity = absoluteGravity(child);
        return gravity == Gravity.LEFT || gravity == Gravity.RIGHT;
    }

    private View drawerWithGravity(int gravity) {
        int wanted = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child) && absoluteGravity(child) == wanted) {
                return child;
            }
        }
        return null;
    }

    private View findDrawer(int gravity) {
        View drawer = drawerWithGravity(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + Gravity.toString(gravity));
        }
        return drawer;
    }

    private void checkDrawer(View view) {
        if (!isDrawerView(view)) {
            throw new IllegalArgumentException("View " + view + " is not a sliding drawer");
        }
    }

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }
}
