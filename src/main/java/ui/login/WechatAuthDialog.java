/*
 * Shows a dialog with a WeChat QR code for sign-in from another device and reports the outcome
 * through AuthCallback. The constructor starts the OAuth request at once with the given noncestr,
 * timestamp and signature. QrAuthListener receives the QR image, overlays a logo and displays it;
 * on finish it stores errCode and authCode and dismisses the dialog. Every dismissal, whether from
 * the finish event or the close button, passes through the dismiss listener, which tears down the
 * OAuth session and then calls the callback with the stored values.
 */
package ui.login;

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

public class WechatAuthDialog {
    public Context context;
    public IDiffDevOAuth iDiffDevOAuth;
    public Dialog dialog;
    public View contextView;
    public ImageView ivQRCode;
    public WebView wvCode;
    public ProgressBar pbCode;
    public TextView tvTitle;
    public OAuthErrCode errCode;
    public String authCode;
    public AuthCallback callback;

    public interface AuthCallback {
        void onLoginResult(OAuthErrCode errCode, String authCode);
    }

    @SuppressLint("InflateParams")
    public WechatAuthDialog(Context activity, String noncestr,
                            String timestamp, String signature, AuthCallback callback) {

        // This has to run before any WebView is created, which is why it comes ahead of inflating
        // the layout that contains wvCode.
        WebView.enableSlowWholeDocumentDraw();
        this.context = activity;
        this.callback = callback;
        this.dialog = new Dialog(activity, R.style.DialogTools);
        LayoutInflater inflaterDl = LayoutInflater.from(activity);
        this.contextView = inflaterDl.inflate(R.layout.dialog_code, null);
        pbCode = (ProgressBar) contextView.findViewById(R.id.pbCode);
        tvTitle = (TextView) contextView.findViewById(R.id.tvTitle);
        ivQRCode = (ImageView) contextView.findViewById(R.id.ivQRCode);
        wvCode = (WebView) contextView.findViewById(R.id.wvCode);
        // wvCode stays hidden; the QR image is shown in ivQRCode instead.
        wvCode.setVisibility(View.INVISIBLE);
        // authCode starts empty and errCode starts null, so closing before the finish event
        // reports null and "".
        authCode = "";
        iDiffDevOAuth = DiffDevOAuthFactory.getDiffDevOAuth();
        // Auth starts here, in the constructor only; all results arrive at QrAuthListener.
        iDiffDevOAuth.auth("YOUR_WECHAT_APP_ID", "snsapi_userinfo", noncestr, timestamp, signature, new  QrAuthListener());
        Button buCodeClose = (Button) contextView.findViewById(R.id.btClose);
        buCodeClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The spinner and this title stay until onAuthGotQrcode delivers an image.
        pbCode.setVisibility(View.VISIBLE);
        tvTitle.setText("正在生成二维码...");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Teardown runs on every dismissal, so showing this same dialog again would not
                // restart auth.
                iDiffDevOAuth.removeAllListeners();
                iDiffDevOAuth.stopAuth();
                iDiffDevOAuth.detach();
                if (WechatAuthDialog.this.callback != null) {
                    WechatAuthDialog.this.callback.onLoginResult(errCode, authCode);
                }
            }
        });
    }

    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(contextView);
            // The width is 0.9 of MainApp.screenWidth, for example 1000 gives 900. The height
            // follows the content.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Non-cancelable, so only the close button or the finish event dismisses the dialog.
            dialog.setCancelable(false);
            dialog.getWindow().setDimAmount(0.7f);
            dialog.show();
        }
    }

    public class QrAuthListener implements OAuthListener {
        public void onAuthFinish(OAuthErrCode errCode2, String authCode2) {
            // Both values are stored before dismiss() because the dismiss listener reads these
            // fields to build the callback.
            errCode = errCode2;
            authCode = authCode2;
            dialog.dismiss();
        }

        public void onAuthGotQrcode(String s, byte[] imgBuf) {
            // A null image buffer leaves the spinner and the loading title in place.
            if (imgBuf != null) {
                Bitmap originalBitmap = BitmapFactory.decodeByteArray(imgBuf,0,imgBuf.length);
                Bitmap logoBitmap = MathTools.getBitmapFromVectorDrawable(
                        context, R.drawable.ic_wechatg, 400, 400, true);
                float logoProportion = 0.2f;
                Bitmap finalBitmap = MathTools.addQRCodeLogo(originalBitmap, logoBitmap, logoProportion);
                // Both source bitmaps are recycled once addQRCodeLogo returns. Only finalBitmap may
                // be used after this point.
                originalBitmap.recycle();
                logoBitmap.recycle();
                ivQRCode.setImageBitmap(finalBitmap);
                pbCode.setVisibility(View.GONE);
                tvTitle.setText("扫码完成前请勿退出此页面");
            }
        }

        public void onQrcodeScanned() {
            // Scanning alone does not finish auth; the user still has to confirm in WeChat, so
            // this only shows a hint.
            Toast.makeText(context, "请同意微信授权。", Toast.LENGTH_SHORT).show();
        }
    }
}
