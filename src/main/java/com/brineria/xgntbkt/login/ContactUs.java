/*
 * Shows a contact screen with three collapsible sections: a WeChat contact QR code, a numeric
 * service code and an HTML report. A click on a collapsed section sends an HttpRequestTask with a
 * numeric queue tag (102, 68 or 109), and onResponseData uses that tag to fill the section and
 * expand it. A click on an expanded section collapses it locally without any request. Whether a
 * section is open is read from view visibility, except for the service code, which uses
 * tvService's tag (0 hidden, 1 shown). The QR image is cached as a JPEG under MainApp.filesDir,
 * and tapping it sends a WeChat webpage share.
 */
package com.brineria.xgntbkt.login;

import app.audio.recording.TaskExecutors;
import app.audio.recording.HttpRequestTask;
import com.brineria.xgntbkt.utilitis.MathTools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

/**
 * rootView, activity, taskExecutor, TAG and layoutId are not declared here, so they come from
 * TaskExecutors.
 */
public class ContactUs extends TaskExecutors {

    public LinearLayout llWX;
    public ImageView ivContactArrow, ivWXCode, ivServiceArrow, ivReportArrow;
    public TextView tvWXCode, tvService, tvReport;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These inherited fields are assigned before the layout is inflated.
        TAG = "ContactUs";
        layoutId = R.layout.fragment_contactus;
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contactus, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The lookups below read the inherited rootView rather than the view parameter.
        super.onViewCreated(view, savedInstanceState);

        LinearLayout llContactus = rootView.findViewById(R.id.llContactus);
        ivContactArrow = rootView.findViewById(R.id.ivContactArrow);
        llWX = rootView.findViewById(R.id.llWX);
        ivWXCode = rootView.findViewById(R.id.ivWXCode);
        tvWXCode = rootView.findViewById(R.id.tvWXCode);

        LinearLayout llService = rootView.findViewById(R.id.llService);
        ivServiceArrow = rootView.findViewById(R.id.ivServiceArrow);
        tvService = rootView.findViewById(R.id.tvService);

        LinearLayout llReport = rootView.findViewById(R.id.llReport);
        ivReportArrow = rootView.findViewById(R.id.ivReportArrow);
        tvReport = rootView.findViewById(R.id.tvReport);

        TextView tvCustomerService = rootView.findViewById(R.id.tvCustomerService);
        tvReport.setMovementMethod(ScrollingMovementMethod.getInstance());

        // All sections start collapsed. The service tag must be set here, because the click
        // listener casts getTag() to int and unboxing a missing tag would throw
        // NullPointerException.
        tvReport.setVisibility(View.GONE);
        llWX.setVisibility(View.GONE);
        tvService.setTag(0);

        // When disabled, the row shows only an email and gets no click listener, so this fragment
        // never sends the 102 request.
        if (MainApp.settings.disabled) {
            tvCustomerService.setText(getString(R.string.contact_email));
            ivContactArrow.setVisibility(View.GONE);
        } else {
            tvCustomerService.setText("微信客服");
            ivContactArrow.setVisibility(View.VISIBLE);

            llContactus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Expanding is not done here; llWX only becomes visible once the 102 response
                    // arrives.
                    if (llWX.getVisibility() == View.VISIBLE) {
                        llWX.setVisibility(View.GONE);
                        ivContactArrow.setImageResource(R.drawable.ic_arrow_down);
                    } else {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("servtype", "1");
                        new HttpRequestTask("https://service.example/v3/Ufiles/getqcode", 102, map, activity).executeOnExecutor(taskExecutor);
                    }
                }
            });
        }

        llService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tag of 0 means no code is shown, so a request is sent; any other tag collapses
                // the section.
                if ((int) tvService.getTag() == 0) {
                    // 生成 mobileinfo 信息
                    String mobileinfo = MathTools.getMobileInfo();

                    // 生成服务码（6位随机数字）
                    int servcode = 100000 + new Random().nextInt(899999);

                    HashMap<String, String> map = new HashMap<>();
                    map.put("marketid", "E");
                    map.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
                    map.put("versdk", String.valueOf(Build.VERSION.SDK_INT));
                    map.put("mobileinfo", mobileinfo);
                    map.put("deviceid", MainApp.deviceId);
                    map.put("servcode", String.valueOf(servcode));
                    map.put("innerversion", "10101000");
                    new HttpRequestTask("https://service.example/v3/Serve/servicecode", 68, map, activity).executeOnExecutor(taskExecutor);
                } else {
                    // Masking the text and resetting the tag to 0 makes the next click request a
                    // new code.
                    tvService.setText("******");
                    tvService.setTag(0);
                    ivServiceArrow.setImageResource(R.drawable.ic_arrow_down);
                }
            }
        });

        llReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvReport.getVisibility() == View.VISIBLE) {
                    tvReport.setVisibility(View.GONE);
                    ivReportArrow.setImageResource(R.drawable.ic_arrow_down);
                } else {
                    // The report name comes from a string resource, and the reply is handled under
                    // queue tag 109.
                    HashMap<String, String> map = new HashMap<>();
                    map.put("filename", getString(R.string.report_file));
                    new HttpRequestTask("https://service.example/v3/Ufiles/gethtml", 109, map, activity).executeOnExecutor(taskExecutor);
                }
            }
        });
    }

    @Override
    public void onResponseData(int queueTag, String tag, JSONArray errCodes, String message, byte[] blobData) {
        // These queue tags (68, 102, 109) must match the tags passed to the HttpRequestTask calls
        // in onViewCreated.
        if (queueTag == 68) {
            // The first element of errCodes carries the code. A missing or non-positive value
            // leaves the section collapsed and the tag at 0.
            int result = errCodes.optInt(0, -1);

            if (result <= 0) {
                return;
            }
            tvService.setText(String.valueOf(result));
            tvService.setTag(1);
            ivServiceArrow.setImageResource(R.drawable.ic_arrow_up);

        } else if (queueTag == 102) {
            // Element 0 is the caption, 1 is a file name relative to filesDir and 2 is the QR
            // content; any missing element becomes "".
            String tip = errCodes.optString(0, "");
            String wxQRCodeFile = errCodes.optString(1, "");
            String wxQRCode = errCodes.optString(2, "");
            Bitmap bitmap = null;
            tvWXCode.setText(tip);

            File file = new File(MainApp.filesDir + "/" + wxQRCodeFile);
            // A name that resolves outside filesDir, or to filesDir itself, is rendered in memory
            // and not cached. With an empty name, for example, the path canonicalises to filesDir
            // and is not strictly inside it.
            if (!isInsideDir(new File(MainApp.filesDir + "/"), file)) {
                bitmap = MathTools.createQRCodewithLogo(wxQRCode, 240, 240, "UTF-8", "H", "1", Color.BLACK, Color.WHITE, BitmapFactory.decodeResource(getResources(), R.drawable.logo_bar), (float) 0.2);
            } else if (!file.exists()) {
                try {
                    if (file.createNewFile()) {
                        bitmap = MathTools.createQRCodewithLogo(wxQRCode, 240, 240, "UTF-8", "H", "1", Color.BLACK, Color.WHITE, BitmapFactory.decodeResource(getResources(), R.drawable.logo_bar), (float) 0.2);
                        if (bitmap != null) {
                            FileOutputStream foss = new FileOutputStream(file);
                            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, foss);
                            foss.flush();
                            foss.close();
                            if (!written) {
                                file.delete();
                            }
                        } else {
                            file.delete();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    file.delete();
                }
            } else {
                // On a cache hit the stored image is used and the QR content in element 2 is not
                // read.
                bitmap = BitmapFactory.decodeFile(MainApp.filesDir + "/" + wxQRCodeFile);
            }

            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            ivWXCode.setImageDrawable(drawable);

            // The share tap is enabled unless the app is disabled and also not listed.
            if (!MainApp.settings.disabled || MainApp.settings.isListed()) {
                ivWXCode.setOnClickListener(new ShareAppListener());
            }

            // The arrow and the section change only after the image is set, so the section opens
            // already filled.
            ivContactArrow.setImageResource(R.drawable.ic_arrow_up);
            llWX.setVisibility(View.VISIBLE);

        } else if (queueTag == 109) {
            // The report text is parsed as HTML and is shown only when errCodes is present.
            if (errCodes != null) {
                String buf = errCodes.optString(0, "");
                tvReport.setText(Html.fromHtml(buf));
                tvReport.setVisibility(View.VISIBLE);
                ivReportArrow.setImageResource(R.drawable.ic_arrow_up);
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator keeps a sibling like
     * "/data/files2" from matching base "/data/files". Any IOException returns false, which the
     * caller treats as outside.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String base = baseDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix) && path.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * An inner, non-static class, so each click reads the fragment's activity and resources.
     */
    public class ShareAppListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String APP_ID = "YOUR_WECHAT_APP_ID";
            // The API object is created and registered anew on every tap.
            IWXAPI api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
            api.registerApp(APP_ID);
            WXWebpageObject mediaWXWebpage = new WXWebpageObject();
            mediaWXWebpage.webpageUrl = "https://mp.weixin.qq.com/s/EXAMPLE_ARTICLE";
            WXMediaMessage mediaWXMsg = new WXMediaMessage(mediaWXWebpage);
            mediaWXMsg.title = "App推荐";
            mediaWXMsg.description = "推荐使用" + getString(R.string.app_name);
            // The launcher icon is scaled to 96x96 and turned into bytes for the share thumbnail.
            mediaWXMsg.thumbData = MathTools.bmpToByteArray(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_playstore), 96, 96, true), true);
            // Each tap overwrites MainApp.settings.userToken with "Share" plus eight characters
            // from getNumSmallLetter.
            String token = "Share" + MathTools.getNumSmallLetter(8);
            MainApp.settings.userToken = token;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = MathTools.buildTransaction("webpage");
            // WXSceneSession sends the webpage to a chat session.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.message = mediaWXMsg;
            api.sendReq(req);
        }
    }
}
