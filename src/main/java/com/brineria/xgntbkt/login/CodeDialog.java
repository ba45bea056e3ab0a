/*
 * Runs a WeChat QR-code login for another device. The constructor starts the SDK's OAuth flow, and
 * its listener displays the returned QR code with a logo overlaid and reacts to the scan. When
 * authorization finishes the dialog dismisses itself, and the dismiss listener stops and detaches
 * the OAuth session, then hands the error code and auth code to the caller. The Close button takes
 * the same dismiss path, so the caller is notified on each dismissal.
 */
package com.brineria.xgntbkt.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.MathTools;

public class CodeDialog {

     public interface OnCodedlgListener {
        void onResult(OAuthErrCode errcode,String strcode);
    }

    public Context m_context;
    private OnCodedlgListener m_listener;
    private Dialog m_Dialog;
    private View m_View;
    private ProgressBar m_pbCode;
    private TextView m_tvTitle;
    private ImageView m_ivQRCode;
    private WebView m_webView;

    /**
     * These stay null and empty until onAuthFinish runs, and that is what the caller receives if
     * the user closes the dialog first.
     */
    private OAuthErrCode m_errcode;
    private String m_WXCode;
    private IDiffDevOAuth m_oauth;

    @SuppressLint("InflateParams")
    public CodeDialog(Context context,String noncestr,String timestamp,String signature,OnCodedlgListener listener) {
        m_context=context;
        m_listener=listener;
        // WebView requires this call before any WebView is created, so it comes before inflating
        // the layout that contains wvCode.
        WebView.enableSlowWholeDocumentDraw();

        m_Dialog = new Dialog(context, R.style.DialogTools);
        m_View = LayoutInflater.from(context).inflate(R.layout.dialog_code, null);
        m_pbCode = m_View.findViewById(R.id.pbCode);
        m_tvTitle = m_View.findViewById(R.id.tvTitle);
        m_ivQRCode = m_View.findViewById(R.id.ivQRCode);
        m_webView = m_View.findViewById(R.id.wvCode);
        m_webView.setVisibility(View.INVISIBLE);
        m_WXCode = "";
        m_oauth= DiffDevOAuthFactory.getDiffDevOAuth();
        // Auth begins at construction, before Show, using the caller's noncestr, timestamp and
        // signature with the snsapi_userinfo scope.
        m_oauth.auth("YOUR_WECHAT_APP_ID", "snsapi_userinfo", noncestr, timestamp, signature, new WXCodeListener());

        Button btClose = m_View.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_Dialog.dismiss();
            }
        });
        m_pbCode.setVisibility(View.VISIBLE);
        m_tvTitle.setText("正在生成二维码...");
        m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Releases the OAuth session on every dismissal, whether it comes from Close or
                // from onAuthFinish.
                m_oauth.removeAllListeners();
                m_oauth.stopAuth();
                m_oauth.detach();
                if (m_listener!=null) {
                   m_listener.onResult(m_errcode,m_WXCode);
                }
            }
        });
    }

    public void Show() {
        if (m_Dialog != null && m_Dialog.getWindow() != null) {
            m_Dialog.getWindow().setContentView(m_View);
            m_Dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
            m_Dialog.setCancelable(false);
            m_Dialog.getWindow().setDimAmount(0.7f);
            m_Dialog.show();
        }
    }

    public class WXCodeListener implements OAuthListener {
        private WXCodeListener() {}

        @Override
        public void onAuthFinish(OAuthErrCode wechatAuthErrCode, String s) {
            m_errcode=wechatAuthErrCode;
            m_WXCode=s;
            // Dismissing runs the dismiss listener, which delivers these values to the caller.
            m_Dialog.dismiss();
        }

        @Override
        public void onAuthGotQrcode(String s, byte[] bytes) {
            // If no image bytes arrive, the progress bar and the generating message stay visible.
            if (bytes!=null) {
                Bitmap codeBmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                Bitmap logoBmp = MathTools.getBitmapFromVectorDrawable(m_context,R.drawable.ic_wechatg,400,400,true);
                Bitmap bitmap = MathTools.addQRCodeLogo(codeBmp, logoBmp,0.2f);
                // Only the combined bitmap is displayed, so both source bitmaps are recycled once
                // it has been built.
                codeBmp.recycle();
                logoBmp.recycle();
                m_ivQRCode.setImageBitmap(bitmap);
                m_pbCode.setVisibility(View.GONE);
                m_tvTitle.setText("扫码完成前请勿退出此页面");
            }
        }

        @Override
        public void onQrcodeScanned() {
            // Scanning alone does not return a code, so this toast asks the user to approve the
            // request in WeChat.
            Toast.makeText(m_context, "请同意微信授权。", Toast.LENGTH_SHORT).show();
        }

    }

}
