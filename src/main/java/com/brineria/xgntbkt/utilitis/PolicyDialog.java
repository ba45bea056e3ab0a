/*
 * Shows a privacy-policy text, given as HTML, in a scrollable dialog. The constructor builds the
 * view and wires both buttons. Show must be called afterwards to attach the view and display the
 * dialog. Agree only closes the dialog; reject closes it and calls MainApp.exitApp.
 */
package com.brineria.xgntbkt.utilitis;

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

//本App的隐私政策
public class PolicyDialog
{
    private Dialog m_Dialog;
    private View m_View;

    @SuppressLint("InflateParams")
    public PolicyDialog(Context context, String content)
    {
        m_Dialog = new Dialog(context, R.style.DialogTools);

        m_View = LayoutInflater.from(context).inflate(R.layout.dialog_policy, null);

        //控件赋值
        TextView tvTitle = m_View.findViewById(R.id.tvTitle);
        // setCompoundDrawables draws a drawable at its own bounds, so the logo is first given a
        // square size from the dimension resource; without bounds it would have zero size.
        Drawable itemIcon = context.getResources().getDrawable(R.drawable.hechi_logo);
        int dialog_top_ico_WH = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp28);
        if (itemIcon != null)
            itemIcon.setBounds(0, 0, dialog_top_ico_WH, dialog_top_ico_WH);
        tvTitle.setCompoundDrawables(itemIcon, null, null, null);

        TextView tvPolicy = m_View.findViewById(R.id.tvPolicy);
        // Lets long policy text scroll inside the TextView itself.
        tvPolicy.setMovementMethod(ScrollingMovementMethod.getInstance());

        // The content is parsed as HTML, so tags in the text become formatting rather than visible
        // markup.
        tvPolicy.setText(Html.fromHtml(content));

        //这个按钮同意本隐私政策，所以直接关闭就可以了。
        Button btAgree = m_View.findViewById(R.id.btAgree);//获取定义的隐私政策同意按钮
        btAgree.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The isShowing check keeps a tap from dismissing a dialog that is already closed.
                if (m_Dialog != null && m_Dialog.isShowing())
                    m_Dialog.dismiss();
            }
        });

        //这个按钮，本隐私政策，我们就不同意，直接退出应用就好了。
        Button btReject = m_View.findViewById(R.id.btReject);//获取PolicyDialog中的定义的不同意按钮
        btReject.setOnClickListener(new View.OnClickListener() //点击事件
        {
            @Override
            public void onClick(View v) //点击后的方法
            {
                if (m_Dialog != null && m_Dialog.isShowing())
                    m_Dialog.dismiss();

                MainApp.exitApp();  //退出应用并销毁
            }
        });
    }

    public void Show()
    {
        if (m_Dialog != null && m_Dialog.getWindow() != null)
        {
            m_Dialog.getWindow().setContentView(m_View);
            // Both sides are 88% of the screen size stored in MainApp, truncated to int; a screen
            // 1080 pixels wide gives 950.
            m_Dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), (int) (MainApp.screenHeight * 0.88));
            // Unlike TipsDialog, back or an outside touch may close this dialog.
            m_Dialog.setCancelable(true);
            m_Dialog.show();
        }
    }
}
