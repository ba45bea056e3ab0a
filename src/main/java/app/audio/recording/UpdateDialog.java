/*
 * Shows an update notice built from HTML detail text and reports the user's choice through
 * SplashActivity.UpdateCallback: true from the OK button, false from cancel. A third button opens
 * the app's store page without closing the dialog. When action is 2 the cancel button is hidden,
 * so the only choice left to report is true. The constructor wires the views and listeners; show()
 * attaches them, sizes the window and blocks back-key dismissal.
 */
package app.audio.recording;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.SplashActivity;

public class UpdateDialog {
    public Context context;
    public Dialog dialog;
    public View view;
    public SplashActivity.UpdateCallback callback;

    @SuppressLint("InflateParams")
    public UpdateDialog(Context context, String detail, int action, SplashActivity.UpdateCallback callback) {
        this.callback = callback;
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);
        dialog = new Dialog(context, R.style.DialogTools);
        TextView tvDetail = view.findViewById(R.id.tvDetail);
        tvDetail.setText(Html.fromHtml(detail));
        tvDetail.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call, so the height cap is
                        // applied once after the first layout and the setHeight call does not run
                        // it again.
                        tvDetail.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int textHeight, maxHeight;
                        textHeight = tvDetail.getMeasuredHeight();
                        // The text height is capped at 0.6 of MainApp.screenHeight, e.g. 2000 gives
                        // 1200 px, and longer text scrolls.
                        maxHeight = (int) (MainApp.screenHeight * 0.6);
                        if (textHeight > maxHeight) {
                            tvDetail.setHeight(maxHeight);
                            // LinkMovementMethod is what lets the capped text scroll, and it also
                            // makes links in the HTML clickable.
                            tvDetail.setMovementMethod(LinkMovementMethod.getInstance());
                        }

                    }
                });
        Button OKBt = view.findViewById(R.id.btOK);
        Button cancelBt = view.findViewById(R.id.btCancel);
        Button marketBt = view.findViewById(R.id.btMarket);
        if (action == 2) {
            cancelBt.setVisibility(View.GONE);
        }
        cancelBt.setText("取消");
        OKBt.setVisibility(View.VISIBLE);
        OKBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The isShowing check means a second tap after dismissal does not call the
                // callback again; the dialog closes before the callback runs.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    UpdateDialog.this.callback.onUpdateChoice(true);
                }
            }
        });
        marketBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appPackageName = UpdateDialog.this.context.getPackageName();
                try {
                    // The URI names this app's own package, so the store opens on this app's page.
                    Uri uri = Uri.parse("market://details?id=" + appPackageName);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK lets startActivity work when context is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    UpdateDialog.this.context.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(UpdateDialog.this.context, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    UpdateDialog.this.callback.onUpdateChoice(false);
                }
            }
        });

        TextView tvCompany = view.findViewById(R.id.tvCompany);
        tvCompany.setText(context.getString(R.string.app_name));
        TextView tvCopyright = view.findViewById(R.id.tvCopyright);
        tvCopyright.setText("");
    }

    public void show() {
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        dialog.getWindow().setContentView(view);
        // Width is 0.9 of MainApp.screenWidth, e.g. 972 px for 1080, with height following the
        // content.
        dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the buttons close it, so the caller always hears the choice.
        dialog.setCancelable(false);
        dialog.show();
    }
}
