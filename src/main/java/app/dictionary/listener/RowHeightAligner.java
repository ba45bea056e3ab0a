/*
 * Evens out cell heights in the book's table. For each row of tabContent it finds the tallest
 * TextView child, then raises every shorter TextView in that row to that height. Heights come from
 * getHeight, which is 0 before layout, so this has to run after the table has been laid out.
 */
package app.dictionary.listener;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineria.xgntbkt.columns.selectBook;

public class RowHeightAligner implements Runnable {
    public final selectBook book;

    public RowHeightAligner(selectBook book) {
        this.book = book;
    }

    @Override
    public void run() {
        // 获得表格行数
        int rows = book.tabContent.getChildCount();
        for (int i = 0; i < rows; i++) {
            // 获得行对象
            LinearLayout row = (LinearLayout) book.tabContent.getChildAt(i);
            int height = 0;
            // 获得列数
            int columns = row.getChildCount();
            // 获得各列 TextView 中最高的高度
            for (int j = 0; j < columns; j++) {
                // 是 TextView 对象
                if (row.getChildAt(j) instanceof TextView) {
                    // 获得 TextView 对象
                    TextView txt = (TextView) row.getChildAt(j);
                    // 获得当前高度
                    int tempH = txt.getHeight();
                    if (tempH > height) {
                        height = tempH;
                    }
                }
            }
            // 设置各列的高度
            for (int j = 0; j < columns; j++) {
                if (row.getChildAt(j) instanceof TextView) {
                    TextView txt = (TextView) row.getChildAt(j);
                    // The cast to LinearLayout.LayoutParams holds because the cell's parent is the
                    // LinearLayout row.
                    final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) txt.getLayoutParams();
                    // Only shorter cells change. For heights 40, 60 and 50 the maximum is 60, so
                    // the 40 and 50 cells become 60 and the 60 cell is left as is.
                    if (height > txt.getHeight()) {
                        final int finalHeight = height;
                        //修改LayoutParams对象的高度
                        params.height = finalHeight;
                        //将修改后的LayoutParams对象设置回View对象。
                        txt.setLayoutParams(params);
                        // setHeight also fixes the TextView's minimum and maximum height to this
                        // value, so the cell keeps it even if its text is shorter.
                        txt.setHeight(finalHeight);
                    }
                }
            }
            // 取消基线对齐
            row.setBaselineAligned(false);
        }
    }
}
