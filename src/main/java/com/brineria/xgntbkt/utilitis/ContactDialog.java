/*
 * Builds and shows a customer-support dialog with a highlighted contact number, a WeChat
 * public-account entry with a QR image, a close button and a button that requests a service code
 * from a server. Tapping the public-account text shares a help webpage to a WeChat friend through
 * the WeChat SDK. The service-code request runs as an HttpAsyncTask whose result returns through
 * onFinish, which checks the JSON array status and passes the payload to doAPIResult to fill the
 * code text view. The constructor prepares the view; Show must then be called to attach it to the
 * dialog window and display it.
 */
package com.brineria.xgntbkt.utilitis;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactDialog implements HttpAsyncTask.OnListenerEvent {
    @SuppressLint("InflateParams")
    public ContactDialog(Context context)
    {
        this.m_context = context;
        m_Dialog = new Dialog(context,R.style.DialogTools);
        m_View = LayoutInflater.from(context).inflate(R.layout.dialog_contactus, null);
        ((TextView)m_View.findViewById(R.id.tvTitle1)).setText("客服支持");
        ((TextView)m_View.findViewById(R.id.tvTitle2)).setText("微信搜索或扫码关注公众号");

        // The span range 11 to 21 covers the digits after the full-width colon: the colon sits at
        // index 10 and the string is 21 characters long, so only the number is enlarged 1.5 times
        // and tinted; editing the text means recomputing both indices.
        SpannableString ss1 = new SpannableString("请联系官方客服QQ号：1234567890");
        ss1.setSpan(new RelativeSizeSpan(1.5f), 11, 21, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ss1.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary)),
                11, 21, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ((TextView)m_View.findViewById(R.id.tvContent1)).setText(ss1);

        // Indices 5 to 10 cover the five characters after the colon at index 4, up to the end of
        // this ten-character string.
        SpannableString ss2 = new SpannableString("联系客服：示例公众号");
        ss2.setSpan(new RelativeSizeSpan(1.5f), 5, 10, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ss2.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary)),
                5, 10, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // The QR bitmap is read from the shared user object by key, so it must be loaded there
        // before this dialog is built.
        Bitmap bmp = MainApp.m_User.bmpList.get("QCODE_WX");
        Drawable d = new BitmapDrawable(context.getResources(), bmp);
        // Explicit bounds are required because setCompoundDrawables, unlike its intrinsic-bounds
        // variant, draws nothing for a drawable without bounds; here it is a 72dp square below the
        // text.
        d.setBounds(0, 0, context.getResources().getDimensionPixelSize(R.dimen.App_size_dp72),
                context.getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
        TextView tvContent2 = m_View.findViewById(R.id.tvContent2);
        tvContent2.setText(ss2);
        tvContent2.setCompoundDrawables(null,null,null,d);
        tvContent2.setOnClickListener(new ContactClick());

        Button btn = m_View.findViewById(R.id.btClose);
        btn.setText("关闭");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(m_Dialog!=null && m_Dialog.isShowing())
                    m_Dialog.dismiss();
            }
        });

        m_tvServCode = m_View.findViewById(R.id.tvServCode);
        btn = m_View.findViewById(R.id.btServCode);
        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String str = MathTools.getMobileInfo();
                // The random code is kept in a field and sent as servcode with the device and
                // version details below.
                m_servicecode = MathTools.getNum(100000, 999999);
                HashMap<String, String> params = new HashMap<>();
                params.put("marketid", "C");
                params.put("bookid", String.valueOf(MainApp.m_User.m_CurBookid));
                params.put("versdk", String.valueOf(Build.VERSION.SDK_INT));
                params.put("verres", String.valueOf(MainApp.m_User.m_verResource));
                params.put("verdata", String.valueOf(MainApp.m_User.m_verData));
                params.put("mobileinfo", str);
                params.put("deviceid", MainApp.deviceId);
                params.put("servcode", String.valueOf(m_servicecode));
                // The server reply is routed back to this object's onFinish on completion.
                HttpAsyncTask task = new HttpAsyncTask("https://app.example/Serve/servicecode", 68, params, ContactDialog.this);
                // Each click creates a new cached thread pool for its task.
                task.executeOnExecutor(Executors.newCachedThreadPool());

            }
        });
    }

    public void Show() {

        // Nothing is shown if the dialog has no window.
        if (m_Dialog != null && m_Dialog.getWindow()!= null ) {
            m_Dialog.getWindow().setContentView(m_View);//显示XML
            // The width is 88 percent of the screen width recorded in MainApp; the height wraps
            // the content.
            m_Dialog.getWindow().setLayout((int)(MainApp.screenWidth* 0.88), WindowManager.LayoutParams.WRAP_CONTENT);//窗口大小
            m_Dialog.setCancelable(true);//点击非对话框区域是否可以关闭对话框
            m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                }
            });
            m_Dialog.show();
        }
    }

    //发送内容到好友
    public class ContactClick implements View.OnClickListener {

        private ContactClick() {
        }

        @Override
        public void onClick(View view) {
            // The placeholder must be replaced with the registered WeChat app id, or the SDK
            // cannot send the request.
            final String appId =  "YOUR_WX_APP_ID"; // 填应用AppId
            IWXAPI api = WXAPIFactory.createWXAPI(m_context, appId, true);
            api.registerApp(appId);

            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "https://mp.weixin.qq.com/s/example";
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = "使用帮助 ";
            msg.description = "App购买和使用常见问题解答";
            Bitmap thumb = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.ic_launcher_playstore);
            // The launcher icon is scaled to 96 by 96 so the encoded thumbnail stays small.
            Bitmap bmp = Bitmap.createScaledBitmap(thumb, 96, 96, true);
            msg.thumbData = bmpToByteArray(bmp, true);

            // A fresh state string of Share plus eight generated letters is stored on the shared
            // user object before each send.
            MainApp.m_User.m_WXstate = "Share" + MathTools.getNumSmallLetter(8);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.scene = SendMessageToWX.Req.WXSceneSession;// 使用WXSceneSession标记当前的是分享给好友场景
            req.message = msg;
            api.sendReq(req);
        }
    }

    /**
     * Encodes the bitmap as PNG, where the quality argument of 100 has no effect, and optionally
     * recycles it; the bytes are already in the stream, so recycling before toByteArray is
     * harmless, but the caller must not use the bitmap afterwards.
     */
    private byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private String buildTransaction(final String type) {
        // Produces the type followed by the current time in milliseconds, for example webpage plus
        // the millisecond count, or just the milliseconds when type is null, so each share gets a
        // distinct transaction id.
        String classstr = (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
        return classstr;
    }

    @Override
    public void onBegin(String msg) {
    }

    @Override
    public void onUpdate(String msg, int hasComplete, int totalBytes) {
    }

    @Override
    public void onCancel(String msg) {
    }

    /**
     * Expects a JSON array of the form status, message, value, result message, result array; an
     * empty body, unparsable JSON or a nonzero status ends with a toast and no update.
     */
    @Override
    public void onFinish(HttpAsyncTask asyncTask, HttpRequest.HttpRetData httpRetData) {
        JSONArray jsarray;
        int status;
        int value;
        String msg;
        String retmsg;
        if (TextUtils.isEmpty(httpRetData.content) ) {
            Toast.makeText(m_context, "服务器数据为空。", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            jsarray = new JSONArray(httpRetData.content);
        } catch (JSONException e) {
            Toast.makeText(m_context, "解析数据错误。", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }
        // A missing or non-numeric status defaults to -1 and is treated as failure.
        status = jsarray.optInt(0, -1);
        msg = jsarray.optString(1, "");
        if (status != 0) {
            Toast.makeText(m_context, msg, Toast.LENGTH_LONG).show();
            return;
        }
        value = jsarray.optInt(2, 0);
        retmsg = jsarray.optString(3, "");
        // The server message replaces the error text only when no transport error message was set.
        if (httpRetData.err_msg.equals(""))
            httpRetData.err_msg = msg;
        doAPIResult(value, retmsg, jsarray.optJSONArray(4), httpRetData.err_msg, httpRetData.databuffer);
    }

    /**
     * Dispatches on the value field from the server, not on the id passed when the task was
     * created, so the server must return 68 for the code view to be updated.
     */
    public void doAPIResult(int retcode, String retmsg, JSONArray Result, String errmsg, byte[] buffer)
    {
        switch (retcode)
        {
            case 68:
            {
                // For a result array such as [123456], the view shows 123456; a missing or
                // non-positive entry leaves the text unchanged.
                int servcode = Result.optInt(0, -1);
                if(servcode>0) m_tvServCode.setText(String.valueOf(servcode));
            }
            break;
        }
    }

    /**
     * Context used for resources, toasts and the WeChat API.
     */
    private Context m_context;
    private Dialog m_Dialog;
    private View m_View;
    /**
     * Last code generated on the service-code button; it is sent to the server but not read back
     * here.
     */
    private int m_servicecode;
    /**
     * Shows the service code returned by the server.
     */
    private TextView m_tvServCode;
}
