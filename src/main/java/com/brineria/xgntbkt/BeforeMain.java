/*
 * Builds a modal dialog shown before the main screen, which either asks the user to pick a grade
 * and textbook when no group is selected, or asks them to buy the current book. The label set on
 * btSelect in the constructor later decides what onClick does. The context must be a MainActivity,
 * because onClick casts it to reach pageHolder and navController. When a group is selected but
 * settings are disabled, no dialog is created and Show does nothing.
 */
package com.brineria.xgntbkt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class BeforeMain implements View.OnClickListener{
    private Dialog m_Dialog;
    private View m_View;

    private Context m_context;

    @SuppressLint("InflateParams")
    public BeforeMain (Context context) {
        m_context=context;
        // Inflated with no parent; the window size is set later in Show.
        m_View = LayoutInflater.from(m_context).inflate(R.layout.dialog_beforemain, null);
        Button btSelect=(Button)m_View.findViewById(R.id.btSelect);
        Button btClose=(Button)m_View.findViewById(R.id.btClose);
        TextView tvSelectBook=(TextView)m_View.findViewById(R.id.tvSelectBook);
        TextView tvTitle=(TextView)m_View.findViewById(R.id.tvTitle);
        btSelect.setOnClickListener(this);
        btClose.setOnClickListener(this);
        // A group id of 0 means no grade or textbook has been chosen yet.
        if (MainApp.settings.selectedGroupId == 0) {
            btSelect.setText("确认");
            tvTitle.setText("请选择年级和课本");
            tvSelectBook.setText("您还没有选择您的年级和课本。\r\n\r\n为了向您提供与课堂一致的同步学习内容，您需要选择准确的年级课本版本。\r\n");
        } else {
            if(MainApp.settings.disabled){
                // Returns before m_Dialog is created, so it stays null and Show displays nothing.
                return;
            }
            btSelect.setText("购买");
            tvTitle.setText("当前课本："+MainApp.settings.bookName+"\r\n"+MainApp.settings.gradeSem);
            tvSelectBook.setText("您尚未购买相应的学习内容。购买后，即可解锁本册所有内容。");
        }
        m_Dialog = new Dialog(context,R.style.DialogTools);
    }

    public void Show() {
        if (m_Dialog!=null && m_Dialog.getWindow() != null) {
            m_Dialog.getWindow().setContentView(m_View);
            // The width is 88% of the screen, e.g. 1080 px gives (int) 950.4 = 950.
            m_Dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Not cancelable, so only the two buttons close it.
            m_Dialog.setCancelable(false);
            m_Dialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.btSelect) {
            String str = ((Button) view).getText().toString();
            // Compares against the exact label the constructor set, so the two texts must stay
            // identical.
            if(str.equals("确认"))
                ((MainActivity)m_context).pageHolder.showBookSelector();
            else
                ((MainActivity)m_context).navController.navigate(R.id.id_goBuy);
        }
            // Runs for both buttons; btClose only reaches this dismissal.
            if (m_Dialog!=null && m_Dialog.isShowing()) {
                m_Dialog.dismiss();
            }
    }
}
