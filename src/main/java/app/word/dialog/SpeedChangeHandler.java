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
public final class SpeedChangeHandler implements TextSettingsDialog.SettingsListener {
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
     * Runs on every close of the settings dialog; it restores the gray icon that replaced the
     * disabled one shown while the dialog was open.
     */
    @Override
    public void applySettings(int result, int speed, int mode, int mood, boolean autoPlay, boolean recordMode, boolean followRead) {
        speedButton.setCompoundDrawablesWithIntrinsicBounds(null, textbook.requireContext().getDrawable(R.drawable.ic_settings_gray), null, null);
        // A result of 0 keeps every setting unchanged; only the icon is reset.
        if (result != 0) {
            textbook.autoPlay = autoPlay;
            if (speed != textbook.speedLevel) {
                // Returning here also skips the mode, record, level and follow-read updates below,
                // but autoPlay has already been stored.
                if (null == textbook.recorder) {
                    return;
                }
                // Below API 23 the speed is fixed at 10 whatever was chosen, and the user is told
                // it cannot be set.
                if (Build.VERSION.SDK_INT >= 23) {
                    textbook.speedLevel = speed;
                } else {
                    textbook.speedLevel = 10;
                    Toast.makeText(textbook.activity, "您的安卓版本过低，无法设置语速。", Toast.LENGTH_SHORT).show();
                }
            }
            if (mode != textbook.mode) textbook.mode = mode;
            if (recordMode != textbook.recordMode) {
                textbook.recordMode = recordMode;
                if (textbook.recordMode) {
                    // readButton's tag must hold a Boolean, or the cast throws. When the tag is
                    // true, turning record mode on returns the button to its "跟读" state and hides
                    // the tip.
                    if ((Boolean) textbook.readButton.getTag()) {
                        textbook.readButton.setTag(false);
                        textbook.tipView.setVisibility(View.GONE);
                        textbook.readButton.setCompoundDrawablesWithIntrinsicBounds(null, textbook.requireContext().getDrawable(R.drawable.ic_bottom_record), null, null);
                        textbook.readButton.setText("跟读");
                    }
                }
                // Every sentence gets the new flag before the list is redrawn.
                for (int i = 0; i < textbook.activity.sentences.size(); i++)
                    textbook.activity.sentences.get(i).recordEnabled = textbook.recordMode;
                textbook.adapter.notifyDataSetChanged();
            }
            if (mood != textbook.level) {
                textbook.level = mood;
                for (int i = 0; i < textbook.activity.sentences.size(); i++)
                    textbook.activity.sentences.get(i).level = textbook.level;
                textbook.adapter.notifyDataSetChanged();
            }
            if (followRead != textbook.readAlong) {
                textbook.readAlong = followRead;
                if (textbook.readAlong) {
                    // Turning follow-read on applies the same read button reset as record mode.
                    if ((Boolean) textbook.readButton.getTag()) {
                        textbook.readButton.setTag(false);
                        textbook.tipView.setVisibility(View.GONE);
                        textbook.readButton.setCompoundDrawablesWithIntrinsicBounds(null, textbook.requireContext().getDrawable(R.drawable.ic_bottom_record), null, null);
                        textbook.readButton.setText("跟读");
                    }
                }
            }
        }

    }
}
