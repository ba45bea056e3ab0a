// Stand-in for com.google.android.material.navigation.NavigationView: app:headerLayout above the app:menu items as a list of rows.
package com.google.android.material.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

public class NavigationView extends FrameLayout {
    private final Menu menu;
    private final LinearLayout headers;
    private final LinearLayout rows;
    private OnNavigationItemSelectedListener listener;
    private MenuItem checkedItem;

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getBackground() == null) {
            TypedArray theme = context.obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
            setBackgroundColor(theme.getColor(0, 0xFFFFFFFF));
            theme.recycle();
        }
        ScrollView scroll = new ScrollView(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        headers = new LinearLayout(context);
        headers.setOrientation(LinearLayout.VERTICAL);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        list.addView(headers);
        list.addView(rows);
        scroll.addView(list);
        addView(scroll);

        // Read app:menu and app:headerLayout (attrs declared by the app); obtainStyledAttributes wants ids sorted.
        int menuAttr = context.getResources().getIdentifier("menu", "attr", context.getPackageName());
        int headerAttr = context.getResources().getIdentifier("headerLayout", "attr", context.getPackageName());
        boolean menuFirst = menuAttr < headerAttr;
        TypedArray a = context.obtainStyledAttributes(attrs,
                menuFirst ? new int[] {menuAttr, headerAttr} : new int[] {headerAttr, menuAttr});
        int menuRes = a.getResourceId(menuFirst ? 0 : 1, 0);
        int headerRes = a.getResourceId(menuFirst ? 1 : 0, 0);
        a.recycle();

        menu = new PopupMenu(context, this).getMenu();
        if (menuRes != 0) {
            new MenuInflater(context).inflate(menuRes, menu);
        }
        if (headerRes != 0) {
            headers.addView(LayoutInflater.from(context).inflate(headerRes, headers, false));
        }
        refreshRows();
    }

    public Menu getMenu() {
        return menu;
    }

    public View getHeaderView(int index) {
        return headers.getChildAt(index);
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setCheckedItem(MenuItem item) {
        if (menu.findItem(item.getItemId()) == null) {
            throw new IllegalArgumentException("Called setCheckedItem(MenuItem) with an item that is not in the current menu.");
        }
        if (item == checkedItem || !item.isCheckable()) {
            return;
        }
        if (checkedItem != null) {
            checkedItem.setChecked(false);
        }
        checkedItem = item;
        item.setChecked(true);
        refreshRows();
    }

    // Rows are rebuilt whenever the view is shown, so menu changes (setTitle, setVisible) appear.
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE && rows != null) {
            refreshRows();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshRows();
    }

    /**
     * Rows are snapshots of the menu, so later item changes show only on the next refresh, while
     * the library's menu presenter updates the list on each change.
     */
    private void refreshRows() {
        rows.removeAllViews();
        addRows(menu);
    }

    private void addRows(Menu items) {
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < items.size(); i++) {
            final MenuItem item = items.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setPadding(padding, padding / 2, padding, padding / 2);
            if (item.hasSubMenu()) {
                // A submenu title becomes a dimmed row with no click handler, followed by its
                // items; the library draws a subheader and a separator instead.
                row.setAlpha(0.6f);
                rows.addView(row);
                addRows(item.getSubMenu());
                continue;
            }
            row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setCompoundDrawablePadding(padding);
            StateListDrawable background = new StateListDrawable();
            // Checked rows get a fixed translucent black background and icons keep their own
            // colours, while the library styles rows from itemBackground, itemIconTint and
            // itemTextColor.
            background.addState(new int[] {android.R.attr.state_activated}, new ColorDrawable(0x1F000000));
            row.setBackground(background);
            row.setActivated(item.isChecked());
            row.setEnabled(item.isEnabled());
            row.setOnClickListener(v -> {
                if (listener != null && listener.onNavigationItemSelected(item)) {
                    setCheckedItem(item);
                }
            });
            rows.addView(row);
        }
    }

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }
}
