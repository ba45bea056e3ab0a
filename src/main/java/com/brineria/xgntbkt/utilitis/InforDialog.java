/*
 * Builds a custom-styled dialog whose content depends on a request code. Code 3 shows a text entry
 * field, code 11 a photo-or-album choice under a header image, code 12 an enlarged bitmap with
 * scrollable text, and any other code an HTML message with confirm and cancel. The constructor
 * inflates and configures the views, and Show attaches them to the dialog window and sizes it.
 * Each of the three buttons reports to OnInfodlgListener with the request code and the typed text,
 * then dismisses the dialog.
 */
package com.brineria.xgntbkt.utilitis;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

public class InforDialog implements View.OnClickListener {
    /**
     * Request code, passed back unchanged in every callback; Show also reads it to pick the window
     * width.
     */
    private int m_Req;

    private Dialog  m_Dialog;
    private View    m_View;
    private TextView m_tvDetail;
    private EditText m_Edit;

    private OnInfodlgListener m_dlgListener;

    @SuppressLint("InflateParams")
    public InforDialog(Context context, String string, String title, Bitmap bitmap, int req, OnInfodlgListener listener) {
        m_dlgListener = listener;
        m_Req = req;
        m_Dialog = new Dialog(context, R.style.DialogTools);

        // Inflated without a parent, and only attached to the dialog window in Show, so the
        // constructor alone displays nothing.
        m_View = LayoutInflater.from(context).inflate(R.layout.dialog_infor, null);

        m_tvDetail = m_View.findViewById(R.id.tvDetail);
        Button btOK = m_View.findViewById(R.id.btOK);
        Button btCancel = m_View.findViewById(R.id.btCancel);
        Button btClose = m_View.findViewById(R.id.btClose);
        TextView tvTitle = m_View.findViewById(R.id.tvTitle);
        m_Edit = m_View.findViewById(R.id.edText);

        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
        btClose.setOnClickListener(this);
        btClose.setText("关闭");
        // The message is parsed as HTML, so tags in it format the text instead of appearing
        // literally.
        m_tvDetail.setText(Html.fromHtml(string));
        tvTitle.setText(title);

        // 3: text input
        if (req == 3) {
            // Code 3 swaps the message for the input field; every other code hides the field,
            // though onClick still reads its text.
            m_tvDetail.setVisibility(View.GONE);
            m_Edit.setHint("请填写文本");
        } else
            m_Edit.setVisibility(View.GONE);

        // 11: take picture or pick from album, 12: show enlarged image
        if (req == 11) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_text);
            // Fixed bounds of 300 by 400 pixels are needed because setCompoundDrawables draws
            // nothing for a drawable without bounds.
            drawable.setBounds(0, 0, 300, 400);
            tvTitle.setCompoundDrawables(null, drawable, null, null);
            m_tvDetail.setVisibility(View.GONE);
            btOK.setText("拍照");
            btCancel.setText("相册");
        } else if (req == 12) {
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                final int width = MainApp.screenWidth;
                // The image is sized to 90% by 70% of screen width, whatever the bitmap's own
                // aspect ratio; a 1080-pixel-wide screen gives 972 by 756 pixels.
                drawable.setBounds(0, 0,(int)(width * 0.9),(int)(width * 0.7));
                tvTitle.setCompoundDrawables(null, drawable, null, null);
            }
            btClose.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the OK button's space in the row, while Close is
            // removed entirely.
            btOK.setVisibility(View.INVISIBLE);
            btCancel.setText("返回");

            // 判断 text 的大小，
            m_tvDetail.setMovementMethod(LinkMovementMethod.getInstance());
            m_tvDetail.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removing the listener first makes the height check run once, on the
                            // first layout pass, when the measured height is known.
                            m_tvDetail.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int height = m_tvDetail.getMeasuredHeight();
                            // Text taller than 80% of screen height is capped, e.g. at 1920 pixels
                            // on a 2400-pixel screen, and the link movement method lets it scroll
                            // inside that height.
                            int maxheight = (int) (MainApp.screenHeight * 0.8);
                            if(height > maxheight){
                                m_tvDetail.setHeight(maxheight);
                                m_tvDetail.setMovementMethod(LinkMovementMethod.getInstance());
                            }
                        }
                    });
        } else {
            btOK.setText("确认");
            btCancel.setText("取消");
        }
    }

    public void Show() {
        // Does nothing if the dialog has no window.
        if (m_Dialog != null && m_Dialog.getWindow() != null) {
            m_Dialog.getWindow().setContentView(m_View);
            // Code 12 gets 95% of screen width (1026 pixels on a 1080-pixel screen), all other
            // codes 88% (950); the height always wraps the content.
            if (m_Req == 12)
                m_Dialog.getWindow().setLayout(
                        (int) (MainApp.screenWidth * 0.95),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            else
                m_Dialog.getWindow().setLayout(
                        (int) (MainApp.screenWidth * 0.88),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            m_Dialog.setCancelable(true);
            m_Dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        int code;
        // OK maps to 1, Cancel to 0, and any other view, which here can only be the Close button,
        // to 2.
        if (id == R.id.btOK)
            code = 1;
        else if (id == R.id.btCancel)
            code = 0;
        else
            code = 2;

        // The listener is notified before dismissal, and the edit text is sent for every code, not
        // only 3.
        if (m_dlgListener != null) {
            m_dlgListener.onResult(code, m_Req, m_Edit.getText().toString());
        }
        if (m_Dialog != null && m_Dialog.isShowing())
            m_Dialog.dismiss();
    }

    public interface OnInfodlgListener {
        void onResult(int code, int req, String text);
    }
}
