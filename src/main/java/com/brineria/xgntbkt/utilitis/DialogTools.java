/*
 * Shows a titled message dialog with one confirm button whose click goes to the given listener.
 */
package com.brineria.xgntbkt.utilitis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogTools {

    private static final boolean isShown = false;
    //  显示消息对话框
    //  主要传入Context上下文
    //
    public static void ShowMsg(Context context,
                                  String title,
                                  String msg,
                                  int iconId,
                                  boolean NoMic,
                                  DialogInterface.OnClickListener positiveClick) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        //对话框显示的文本
        if (NoMic) {
            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton("确认", positiveClick);
            alertDialog.create().show();
        }
    }
}
