/*
 * Receives the values chosen in the settings dialog and copies the changed ones onto the textbook
 * page. Along the way it restores the settings button icon, updates each unit's expanded and
 * display flags, and resets the follow-read button. Each setting is compared with the page's
 * current value, and its side effects run only when it differs.
 */
package app.word.dialog;

import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.textbook.textbookMain;

/**
 * 设置变更回调处理器
 */
public final class SpeedChangeHandler implements SpeedDialog.SettingsListener {
    /**
     * 所属页面
     */
    public final textbookMain textbook;
    /**
     * 设置按钮
     */
    public final Button speedButton;

    /**
     * 构造函数
     *
     * @param textbookMain 所属页面
     * @param speedButton  设置按钮
     */
    public SpeedChangeHandler(textbookMain textbookMain, Button speedButton) {
        this.textbook = textbookMain;
        this.speedButton = speedButton;
    }

    /**
     * When result is 0, only the button icon is restored and no setting changes.
     */
    public void applySettings(int result, int speed, int readTime, int showTextMode, boolean originalSound, boolean showTextDetail, boolean readTextContinue) {
        // The icon returns to the gray drawable whatever the result, replacing the disabled icon
        // that the opening click set.
        speedButton.setCompoundDrawablesWithIntrinsicBounds(null, textbook.requireContext().getDrawable(R.drawable.ic_settings_gray), null, null);
        if (result != 0) {
            textbook.originalSound = originalSound;
            if (speed != textbook.textSpeed) {
                // Returning here (the page's player is gone) also skips the updates below, but
                // originalSound has already been stored.
                if (null == textbook.mediaPlayer) {
                    return;
                }
                // Speed is stored only on API 23 and up. Older devices get a fixed 10 and a toast
                // saying the Android version is too low to set speech speed.
                if (Build.VERSION.SDK_INT >= 23) {
                    textbook.textSpeed = speed;
                } else {
                    textbook.textSpeed = 10;
                    Toast.makeText(textbook.activity, "您的安卓版本过低，无法设置语速。", Toast.LENGTH_SHORT).show();
                }
            }
            if (readTime != textbook.readTime) textbook.readTime = readTime;
            if (showTextDetail != textbook.showTextDetail) {
                textbook.showTextDetail = showTextDetail;
                if (textbook.showTextDetail) {
                    // pronunButton's tag must hold a Boolean, or the cast throws. When the tag is
                    // true, turning details on returns the button to its "跟读" state and hides
                    // the follow-read panel.
                    if ((Boolean) textbook.pronunButton.getTag()) {
                        textbook.pronunButton.setTag(false);
                        textbook.pronunLayout.setVisibility(View.GONE);
                        textbook.pronunButton.setCompoundDrawablesWithIntrinsicBounds(null, textbook.requireContext().getDrawable(R.drawable.ic_bottom_record), null, null);
                        textbook.pronunButton.setText("跟读");
                    }
                }
                // Every unit's expanded flag follows the new detail setting, so turning details on
                // expands all rows at once. notifyDataSetChanged then redraws the list.
                for (int i = 0; i < textbook.activity.textbookUnits.size(); i++)
                    textbook.activity.textbookUnits.get(i).expanded = textbook.showTextDetail;
                textbook.adapter.notifyDataSetChanged();
            }
            if (showTextMode != textbook.showTextMode) {
                textbook.showTextMode = showTextMode;
                // Same pattern for display mode: each unit takes the new mode before the list
                // refreshes.
                for (int i = 0; i < textbook.activity.textbookUnits.size(); i++)
                    textbook.activity.textbookUnits.get(i).displayMode = textbook.showTextMode;
                textbook.adapter.notifyDataSetChanged();
            }
            if (readTextContinue != textbook.readTextContinue) {
                // Turning continuous reading off changes only the flag; the button reset runs only
                // when it turns on.
                textbook.readTextContinue = readTextContinue;
                if (textbook.readTextContinue) {
                    // Turning continuous reading on applies the same button reset as details.
                    if ((Boolean) textbook.pronunButton.getTag()) {
                        textbook.pronunButton.setTag(false);
                        textbook.pronunLayout.setVisibility(View.GONE);
                        textbook.pronunButton.setCompoundDrawablesWithIntrinsicBounds(null, textbook.requireContext().getDrawable(R.drawable.ic_bottom_record), null, null);
                        textbook.pronunButton.setText("跟读");
                    }
                }
            }
        }

    }
}
