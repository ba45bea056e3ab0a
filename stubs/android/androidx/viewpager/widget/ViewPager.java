// Stand-in for androidx.viewpager.widget.ViewPager: shows only the adapter's current page; a horizontal swipe turns one page.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private PagerAdapter adapter;
    private int curItem;
    private Object curObject;
    private int curObjectPosition;
    private float downX, downY;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.viewPager = null;
            destroyCurrent();
        }
        this.adapter = adapter;
        curItem = 0;
        if (adapter != null) {
            adapter.viewPager = this;
            populate();
        }
        requestLayout();
    }

    public int getCurrentItem() {
        return curItem;
    }

    public void setCurrentItem(int item) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != curItem;
        curItem = item;
        populate();
        if (changed) {
            dispatchSelected(item);
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void clearOnPageChangeListeners() {
        listeners.clear();
    }

    void dataSetChanged() {
        int count = adapter.getCount();
        int newItem = curItem;
        if (curObject != null) {
            int position = adapter.getItemPosition(curObject);
            if (position == PagerAdapter.POSITION_NONE) {
                destroyCurrent();
            } else if (position >= 0) {
                curObjectPosition = position;
                newItem = position;
            }
        }
        newItem = Math.max(0, Math.min(newItem, count - 1));
        boolean changed = newItem != curItem;
        curItem = newItem;
        if (count > 0) {
            populate();
        }
        if (changed) {
            dispatchSelected(newItem);
        }
        requestLayout();
    }

    private void populate() {
        if (curObject != null && curObjectPosition == curItem) {
            return;
        }
        destroyCurrent();
        if (adapter.getCount() > 0) {
            // Only the current page is ever instantiated, and startUpdate, setPrimaryItem and
            // finishUpdate are never called; the library keeps one page on each side by default
            // and wraps these calls in those hooks.
            curObject = adapter.instantiateItem(this, curItem);
            curObjectPosition = curItem;
        }
    }

    private void destroyCurrent() {
        if (curObject != null) {
            Object object = curObject;
            curObject = null;
            adapter.destroyItem(this, curObjectPosition, object);
        }
    }

    private void dispatchSelected(int position) {
        for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPageSelected(position);
            // onPageScrollStateChanged is never called here, while the library reports dragging
            // and settling states as a swipe moves the pages.
            listener.onPageScrolled(position, 0f, 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int childWidth = MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child is placed at the same padded origin with no scrolling, while the library
            // lays pages side by side horizontally and scrolls between them.
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackSwipe(ev, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        trackSwipe(ev, true);
        return true;
    }

    // True once a drag is clearly horizontal; on release (turnPage) a drag past the slop moves to the next or previous page.
    private boolean trackSwipe(MotionEvent ev, boolean turnPage) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                return Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY);
            case MotionEvent.ACTION_UP:
                float distance = ev.getX() - downX;
                if (turnPage && Math.abs(distance) > touchSlop) {
                    setCurrentItem(curItem + (distance < 0 ? 1 : -1));
                }
                return false;
            default:
                return false;
        }
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }
}
