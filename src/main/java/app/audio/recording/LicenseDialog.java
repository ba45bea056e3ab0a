/*
 * Shows HTML license text in a scrollable dialog with a logo beside the title, and its agree
 * button closes it. The constructor only inflates and wires the view; show() attaches it to the
 * dialog window and sizes the window to 88% of the screen.
 */
package app.audio.recording;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

public class LicenseDialog {
    public Dialog dialog;
    public View contentView;

    @SuppressLint("InflateParams")
    public LicenseDialog(final Context context, final String htmlText) {
        dialog = new Dialog(context, R.style.DialogTools);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_license,null,false);
        TextView tvTitle = contentView.findViewById(R.id.tvTitle);
        Drawable logo = context.getResources().getDrawable(R.drawable.hechi_logo);
        int size = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp28);
        if (logo != null) {
            // setCompoundDrawables draws nothing for a drawable without bounds, so the logo is
            // given a square of the dimension size first.
            logo.setBounds(0, 0, size, size);
        }
        // 将 logo 设置在 TextView 的左侧
        tvTitle.setCompoundDrawables(logo, null, null, null);
        TextView tvLicense = contentView.findViewById(R.id.tvLicense);
        // This lets a long license scroll inside the TextView itself.
        tvLicense.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvLicense.setText(Html.fromHtml(htmlText));
        contentView.findViewById(R.id.btAgree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard makes a repeated click harmless once the dialog is already closed.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    public void show() {
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        dialog.getWindow().setContentView(contentView);
        Window window = dialog.getWindow();
        // For example, a 1080-pixel screen width gives 950 pixels, since 950.4 is truncated by the
        // int cast.
        window.setLayout((int) (MainApp.screenWidth * 0.88), (int) (MainApp.screenHeight * 0.88));
        dialog.setCancelable(true);
        dialog.show();
    }
}
