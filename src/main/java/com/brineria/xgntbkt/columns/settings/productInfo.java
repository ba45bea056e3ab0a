/*
 * Shows the product-information screen: a version line, the current textbook's cover, name and
 * term, and an ID built from the selected lesson and group. It then wires the menu rows to one
 * click listener. The policy and license rows start an HTTP task tagged 104 or 105, and when the
 * reply comes back through onResponseData, the first string of the returned array is shown in a
 * policy or license dialog. The product row navigates to book selection. The recommend row,
 * attached only when settings do not hide it, shares a web page link to a WeChat chat.
 */
package com.brineria.xgntbkt.columns.settings;

import app.audio.recording.TaskExecutors;
import app.audio.recording.HttpRequestTask;
import app.audio.recording.LicenseDialog;
import app.audio.recording.PolicyDialog;
import app.common.text.AudioConverter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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
import com.brineria.xgntbkt.utilitis.MathTools;

import java.util.HashMap;

import org.json.JSONArray;

// 产品信息页面
// 配置参数：（1）版本信息（2）当前课本；（3）用户ID；（4）服务政策；（5）开源许可；（6）更换课本

public class productInfo extends TaskExecutors {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TAG and layoutId are base-class fields set before the view is returned; onViewCreated
        // reads rootView only after its super call, so that order has to be kept.
        TAG = "ProductInfo";
        layoutId = R.layout.fragment_productinfo;
        return inflater.inflate(R.layout.fragment_productinfo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout llPolicy = (LinearLayout) rootView.findViewById(R.id.llPolicy);
        LinearLayout llLicense = (LinearLayout) rootView.findViewById(R.id.llLicense);
        LinearLayout llProduct = (LinearLayout) rootView.findViewById(R.id.llProduct);
        LinearLayout llRecommend = (LinearLayout) rootView.findViewById(R.id.llRecommend);

        TextView tvVersion = (TextView) rootView.findViewById(R.id.tvVersion);
        tvVersion.setText("版本：1.1.10(10101000)");

        // 显示课本图片

        Bitmap b = BitmapFactory .decodeFile(MainApp.filesDir + "/app/" + MainApp.settings.bookPhotoName);
        // decodeFile returns null when the file under filesDir/app/ is missing or unreadable, and
        // the ImageView then gets null.
        ImageView ivBook = (ImageView) rootView.findViewById(R.id.ivBook)
                ; ivBook.setImageBitmap(b);

        // Example: bookName X and gradeSem Y give 当前课本：X Y.
        StringBuilder sb = new StringBuilder("当前课本：");
        sb.append(MainApp.settings.bookName);
        sb.append(" ");
        sb.append(MainApp.settings.gradeSem);
        TextView tvBook = (TextView) rootView.findViewById(R.id.tvBook);
        tvBook.setText(sb.toString());

        // The ID joins E, the lesson id, a dash, B and the group id; lesson 3 and group 12 give
        // 用户ID：E3-B12.
        sb = new StringBuilder("用户ID：");
        sb.append("E");
        sb.append(MainApp.settings.selectedLessonId);
        sb.append("-");
        sb.append("B");
        sb.append(MainApp.settings.selectedGroupId);
        TextView tvUser = (TextView) rootView.findViewById(R.id.tvUser);
        tvUser.setText(sb.toString());

        // One listener instance serves every row and tells them apart by the clicked view's id.
        MenuClickListener menuClickListener = new MenuClickListener();
        llPolicy.setOnClickListener(menuClickListener);
        llLicense.setOnClickListener(menuClickListener);
        llProduct.setOnClickListener(menuClickListener);

        // A hidden recommend row is removed from the layout and never gets the listener.
        if (MainApp.settings.hideRecommend) {
            llRecommend.setVisibility(View.GONE);
        } else {
            llRecommend.setVisibility(View.VISIBLE);
            llRecommend.setOnClickListener(menuClickListener);
        }
    }

    @Override
    public void onResponseData(int status, String action, JSONArray data, String message, byte[] binaryData) {
        // The status is the request code given to HttpRequestTask in MenuClickListener; other
        // codes are ignored. A null array shows nothing, and a missing first entry puts an empty
        // string in the dialog.
        if (status == 105) {
            if (data != null) {
                String s = data.optString(0, "");
                // 显示【许可说明】
                LicenseDialog licenseDialog = new LicenseDialog(activity, s);
                licenseDialog.show();
            }

        }
        else if (status == 104){
            if (data != null) {
                String s = data.optString(0, "");
                PolicyDialog policyDialog = new PolicyDialog(activity, s);
                policyDialog.show();
            }

        }
    }


    /**
     * 菜单单击事件
     */
    public class MenuClickListener implements View.OnClickListener {
        public MenuClickListener() {

        }

        @Override
        public void onClick(View v) {
            // The click sound plays for every row before the id is checked.
            activity.playClickSound();
            int vid = v.getId();
            if (vid == R.id.llPolicy) {
                // 下载说明
                HashMap map = new HashMap();
                // The response is handled in onResponseData under status 104.
                map.put("filename", getString(R.string.policy_file));
                // 显示【服务政策】
                HttpRequestTask requestTask = new HttpRequestTask("https://api.lesson-app.example/v3/Ufiles/gethtml", 104, map, activity);
                // Both document requests go to the same endpoint and differ only in the filename
                // string resource and the request code.
                requestTask.executeOnExecutor(TaskExecutors.taskExecutor);
            } else if (vid == R.id.llLicense) {
                // 下载说明
                HashMap map = new HashMap();
                // The response is handled in onResponseData under status 105.
                map.put("filename", getString(R.string.license_file));
                // 显示【许可说明】
                HttpRequestTask requestTask = new HttpRequestTask("https://api.lesson-app.example/v3/Ufiles/gethtml", 105, map, activity);
                requestTask.executeOnExecutor(TaskExecutors.taskExecutor);
            } else if (vid == R.id.llProduct) {
                // 选择课本
                activity.navController.navigate(R.id.id_selectBook, null, null);
            } else if (vid == R.id.llRecommend) {
                // 给朋友推荐
                final String appId = "YOUR_WECHAT_APP_ID"; // 填应用AppId
                // The API object is created and registered on each tap, before the message is
                // built.
                IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, true);

                // 将该app注册到微信
                api.registerApp(appId);

                // The shared payload is a web page link whose title and description are both the
                // app name followed by App下载链接.
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = "https://mp.weixin.qq.com/s/ARTICLE_ID";
                WXMediaMessage msg = new WXMediaMessage(webpage);
                String s = getString(R.string.app_name) + "App下载链接";
                msg.title = s;
                msg.description = s;

                // The launcher icon is reduced to a 96 by 96 pixel bitmap whose bytes become the
                // message thumbnail.
                Bitmap bp1 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_playstore);
                bp1 = bp1.createScaledBitmap(bp1, 96, 96, true);
                msg.thumbData = MathTools.bmpToByteArray(bp1, true);

                // A new "Share" userToken is stored on every tap of the recommend row.
                MainApp.settings.userToken = AudioConverter.newBuilder("Share").append(MathTools.getNumSmallLetter(8)).toString();

                // WXSceneSession targets a chat session, and the transaction tag is derived from
                // the word webpage.
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = MathTools.buildTransaction("webpage");
                req.scene = SendMessageToWX.Req.WXSceneSession;
                req.message = msg;
                api.sendReq(req);

            }
        }
    }
}
