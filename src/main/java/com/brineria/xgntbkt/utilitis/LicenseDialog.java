/*
 * Shows an HTML license text that scrolls, under a title with a logo, in a dialog filling 88% of
 * the screen in both directions. The single agree button only closes the dialog and reports
 * nothing back. The constructor builds the view; Show attaches it and displays it.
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

public class LicenseDialog {

    private Dialog  m_Dialog;
    private View    m_View;

    @SuppressLint("InflateParams")
    public LicenseDialog(Context context, String string) {
        m_Dialog = new Dialog(context, R.style.DialogTools);

        m_View = LayoutInflater.from(context).inflate(R.layout.dialog_license, null);

        TextView m_tvTitle = m_View.findViewById(R.id.tvTitle);
        Drawable drawable = context.getResources().getDrawable(R.drawable.hechi_logo);
        // The logo is drawn as a square sized by a dimension resource; its bounds must be set or
        // setCompoundDrawables draws nothing.
        int mSize = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp28);
        if (drawable != null) {
            drawable.setBounds(0, 0, mSize, mSize);
        }
        m_tvTitle.setCompoundDrawables(drawable, null, null, null);


        TextView tvLicense = m_View.findViewById(R.id.tvLicense);
        // Scrolling movement lets long text scroll inside the fixed-height window.
        tvLicense.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvLicense.setText(Html.fromHtml(string));

        Button btAgree = m_View.findViewById(R.id.btAgree);
        btAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_Dialog != null && m_Dialog.isShowing())
                    m_Dialog.dismiss();
            }
        });
    }

    public void Show() {
        if (m_Dialog != null && m_Dialog.getWindow() != null) {
            m_Dialog.getWindow().setContentView(m_View);
            // Both sides are fixed fractions of the screen, e.g. a 1080 by 2400 screen gives a 950
            // by 2112 pixel window.
            m_Dialog.getWindow().setLayout(
                    (int) (MainApp.screenWidth * 0.88),
                    (int) (MainApp.screenHeight * 0.88)
            );
            m_Dialog.setCancelable(true);
            m_Dialog.show();
        }
    }
}
