/*
 * Opens the settings dialog. It marks the settings button with a disabled icon, builds the dialog
 * from the page's current speed, read time, text mode and flags, and passes it a
 * SpeedChangeHandler that restores the icon and applies the choices.
 */
package app.word.dialog;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.textbook.textbookMain;

//设置弹窗点击事件监听器
public final class SpeedDialogClickListener implements View.OnClickListener {
    public final textbookMain activity;
    public final Button button;

    public SpeedDialogClickListener(textbookMain textbookMain, Button secondaryButton) {
        this.activity = textbookMain;
        this.button = secondaryButton;
    }

    @Override
    public void onClick(View v) {

        button.setCompoundDrawablesWithIntrinsicBounds(null, activity.requireContext().getDrawable(R.drawable.ic_settings_dis), null, null);
        SpeedDialog dialog = new SpeedDialog(activity.activity, new SpeedChangeHandler(activity, button), activity.textSpeed, activity.readTime, activity.showTextMode, activity.originalSound, activity.showTextDetail, activity.readTextContinue);
        // The dialog is shown only when it and its window both exist; otherwise the button keeps
        // the disabled icon.
        if (dialog.dialog != null && dialog.dialog.getWindow() != null) {
            dialog.dialog.getWindow().setContentView(dialog.view);
            // Width is 88% of the screen, e.g. 950 px on a 1080 px screen, and height wraps the
            // content.
            dialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), LayoutParams.WRAP_CONTENT);
            // Not cancelable, so the back key does not close it.
            dialog.dialog.setCancelable(false);
            dialog.dialog.show();
        }

    }
}
