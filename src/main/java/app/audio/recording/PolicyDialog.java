/*
 * Shows an HTML policy text in a scrollable dialog with agree and reject buttons. Agreeing only
 * closes the dialog; rejecting closes it and then exits the app through MainApp.exitApp(). The
 * constructor builds the views, and show() attaches them and sizes the window.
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
import android.widget.Button;
import android.widget.TextView;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

public class PolicyDialog {
    public View contentView;
    public Dialog dialog;

    @SuppressLint("InflateParams")
    public PolicyDialog(Context context, String policy) {
        dialog = new Dialog(context, R.style.DialogTools);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_policy, null);
        TextView titleText = contentView.findViewById(R.id.tvTitle);
        Drawable icon = context.getResources().getDrawable(R.drawable.hechi_logo);
        // The logo is a square sized by the App_size_dp28 dimension, already converted to pixels.
        int imgSize = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp28);
        // A drawable set with setCompoundDrawables is not drawn without bounds; if the logo is
        // null, null is passed and the title has no icon.
        if (icon != null) {
            icon.setBounds(0, 0, imgSize, imgSize);
        }
        titleText.setCompoundDrawables(icon, null, null, null);
        TextView policyText = contentView.findViewById(R.id.tvPolicy);
        // ScrollingMovementMethod lets the policy text scroll inside the view instead of being cut
        // off.
        policyText.setMovementMethod(ScrollingMovementMethod.getInstance());
        policyText.setText(Html.fromHtml(policy));
        Button agree = contentView.findViewById(R.id.btAgree);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        Button reject = contentView.findViewById(R.id.btReject);
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                MainApp.exitApp();
            }
        });
    }

    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(contentView);
            // Both sides use 0.88: width from MainApp.screenWidth and height from
            // MainApp.screenHeight, e.g. 1080 x 2000 gives 950 x 1760 px.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), (int) (MainApp.screenHeight * 0.88));
            // The back key closes the dialog as neither agree nor reject, so in that case the app
            // keeps running.
            dialog.setCancelable(true);
            dialog.show();
        }
    }
}
