package app.audio.recording;

import android.content.Context;

import com.brineria.xgntbkt.BeforeMain;

/** The name the current pages give the lock dialog: the first commit's BeforeMain, shown by show(). */
public class PurchaseDialog extends BeforeMain {
    public PurchaseDialog(Context context) {
        super(context);
    }

    public void show() {
        Show();
    }
}
