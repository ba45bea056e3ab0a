package app.audio.recording;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

/**
 * The lock dialog: with no book chosen it leads to the book selector, otherwise it offers to buy
 * the current book. In review mode (settings.disabled) a chosen book shows nothing.
 */
public class PurchaseDialog implements View.OnClickListener {
    private final Context context;
    private final View view;
    private Dialog dialog;

    public PurchaseDialog(Context context) {
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.dialog_beforemain, null);
        Button btSelect = view.findViewById(R.id.btSelect);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvSelectBook = view.findViewById(R.id.tvSelectBook);
        btSelect.setOnClickListener(this);
        view.findViewById(R.id.btClose).setOnClickListener(this);
        if (MainApp.settings.selectedGroupId == 0) {
            btSelect.setText("确认");
            tvTitle.setText("请选择年级和课本");
            tvSelectBook.setText("您还没有选择您的年级和课本。\r\n\r\n为了向您提供与课堂一致的同步学习内容，您需要选择准确的年级课本版本。\r\n");
        } else {
            if (MainApp.settings.disabled) return;
            btSelect.setText("购买");
            tvTitle.setText("当前课本：" + MainApp.settings.bookName + "\r\n" + MainApp.settings.gradeSem);
            tvSelectBook.setText("您尚未购买相应的学习内容。购买后，即可解锁本册所有内容。");
        }
        dialog = new Dialog(context, R.style.DialogTools);
    }

    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(view);
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btSelect) {
            MainActivity activity = (MainActivity) context;
            if (MainApp.settings.selectedGroupId == 0) activity.navController.navigate(R.id.id_selectBook);
            else activity.navController.navigate(R.id.id_goBuy);
        }
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
