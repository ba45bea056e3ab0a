package app.audio.recording;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A titled message with OK and Cancel buttons. The listener hears which button was pressed (1 for
 * OK, 0 for Cancel), then that the dialog closed after it; closing it with Back reports onCancel
 * instead. The extra object is handed back unchanged to every call.
 */
public class ConfirmDialog {
    public enum ConfirmDialogType {
        OK_CANCEL
    }

    public interface ConfirmDialogListener {
        void onButtonClick(Dialog dialog, int buttonId, Object extra);

        void onDismiss(Dialog dialog, int buttonId, Object extra);

        void onCancel(Dialog dialog, Object extra);
    }

    public final AlertDialog dialog;

    public ConfirmDialog(Context context, String title, String message, ConfirmDialogType type,
                         final ConfirmDialogListener listener, boolean canceledOnTouchOutside, boolean cancelable,
                         final Object extra) {
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                int buttonId = which == DialogInterface.BUTTON_POSITIVE ? 1 : 0;
                if (listener != null) {
                    listener.onButtonClick(dialog, buttonId, extra);
                    listener.onDismiss(dialog, buttonId, extra);
                }
            }
        };
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", click)
                .setNegativeButton("取消", click)
                .setCancelable(cancelable)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (listener != null) listener.onCancel(dialog, extra);
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    public void show() {
        dialog.show();
    }
}
