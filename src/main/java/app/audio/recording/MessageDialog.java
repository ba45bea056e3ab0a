/*
 * Builds one dialog whose layout changes with an integer mode and reports which button was pressed
 * through ResultCallback. Mode 3 shows a text input instead of the detail text, and mode 11 shows
 * an icon with photo and album buttons. Mode 12 is scrolling read-only text with a single back
 * button, and other modes show detail text with confirm and cancel. The constructor prepares the
 * views, show() attaches them and sizes the window, and onClick() reports the choice and then
 * dismisses.
 */
package app.audio.recording;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

public class MessageDialog implements View.OnClickListener {
    public Dialog dialog;
    public View contentView;
    public TextView detailView;
    public EditText inputView;
    public ResultCallback callback;
    public int mode;

    @SuppressLint("InflateParams")
    public MessageDialog(Context context, String detail, String title, Bitmap result, int mode, ResultCallback callback) {
        this.callback = callback;
        this.mode = mode;
        dialog = new Dialog(context, R.style.DialogTools);
        //创建并绑定视图
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_infor, null);
        detailView = contentView.findViewById(R.id.tvDetail);
        TextView captionText = contentView.findViewById(R.id.tvTitle);
        inputView = contentView.findViewById(R.id.edText);
        Button okBt = contentView.findViewById(R.id.btOK);
        Button cancelBt = contentView.findViewById(R.id.btCancel);
        Button closeBt = contentView.findViewById(R.id.btClose);
        okBt.setOnClickListener(this);
        cancelBt.setOnClickListener(this);
        closeBt.setOnClickListener(this);
        closeBt.setText("关闭");
        // detail is parsed as HTML, so tags in it are rendered rather than shown as text.
        detailView.setText(Html.fromHtml(detail));
        captionText.setText(title);
        // Only mode 3 keeps the input visible; in every other mode, any input string passed to the
        // callback comes from a hidden field.
        if (mode == 3) {
            detailView.setVisibility(View.GONE);
            inputView.setHint("请填写文本");
        } else {
            inputView.setVisibility(View.GONE);
        }
        String str;
        if (mode == 11) {
            Drawable icon = context.getResources().getDrawable(R.drawable.ic_text);
            // The icon is drawn 300 by 400 px above the title, in raw pixels regardless of screen
            // density.
            icon.setBounds(0, 0, 300, 400);
            captionText.setCompoundDrawables(null, icon, null, null);
            detailView.setVisibility(View.GONE);
            okBt.setText("拍照");
            str = "相册";
        } else {
            if (mode == 12) {
                closeBt.setVisibility(View.GONE);
                okBt.setVisibility(View.INVISIBLE);
                cancelBt.setText("返回");
                // Links in the HTML detail become clickable.
                detailView.setMovementMethod(LinkMovementMethod.getInstance());
                detailView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself on its first call, so the height
                                // check runs once after the first layout and setHeight does not
                                // trigger it again.
                                detailView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                int textHeight, maxHeight;
                                textHeight = detailView.getMeasuredHeight();
                                // The text height is capped at 0.8 of MainApp.screenHeight, e.g. 2000
                                // gives 1600 px, and taller text scrolls.
                                maxHeight = (int) (MainApp.screenHeight * 0.8);
                                if (textHeight > maxHeight) {
                                    detailView.setHeight(maxHeight);
                                    detailView.setMovementMethod(LinkMovementMethod.getInstance());
                                }
                            }
                        });
                // Returning here skips the cancel text assignment below, so in mode 12 that button
                // keeps its back label.
                return;
            }
            okBt.setText("确认");
            str = "取消";
        }
        cancelBt.setText(str);
    }

    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(contentView);
            if (mode == 12) {
                // Mode 12 gets a wider window: with MainApp.screenWidth at 1080, 1026 px versus
                // 950 px for the other modes.
                dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.95), WindowManager.LayoutParams.WRAP_CONTENT);
            } else {
                dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), WindowManager.LayoutParams.WRAP_CONTENT);
            }
            // Cancelable means the back key can close the dialog without going through onClick, so
            // the callback is not called in that case.
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        int result;
        int id = view.getId();
        if (id == R.id.btOK) {
            // Results: 1 for OK, 0 for cancel, and 2 for close or any other view using this
            // listener.
            result = 1;
        } else if (id == R.id.btCancel) {
            result = 0;
        } else {
            result = 2;
        }
        if (callback != null) {
            // The callback runs before dismissal, while the dialog is still showing.
            callback.onResult(result, mode, inputView.getText().toString());
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    public interface ResultCallback {
        void onResult(int result, int mode, String input);
    }
}
