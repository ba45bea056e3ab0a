/*
 * Shows a book's purchase page with two tabs, one with the price, contents and payment buttons and
 * one with the user's past orders, and starts WeChat, Alipay or QR-code payment. Each server call
 * is an HttpRequestTask on taskExecutor tagged with an event code, and replies come back to
 * onResponseData, which branches on that code: 5 fills details and prices, 7 builds the order list
 * for OrderListAdapter, 6 or 8 opens WeChat pay, and 10 or 11 runs Alipay. The Alipay result then
 * reaches PayResultHandler, which opens Alipayresult. Whether the book is already bought comes
 * from MainApp.settings.isListed() and decides whether the buttons pay or only offer rating. The
 * salePrice sent by every payment button is read from the event 5 reply and stays 0 until that
 * reply arrives.
 */
package com.brineria.xgntbkt.columns;

import app.support.util.helper.misc.AppConfig;
import app.audio.recording.PurchaseDialog;
import com.brineria.xgntbkt.utilitis.ImageDownloadTask;
import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.android.material.tabs.TabLayout;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.aliapi.Alipayresult;
import com.brineria.xgntbkt.qcode.Qcodepay;
import com.brineria.xgntbkt.utilitis.MathTools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class goBuy extends TaskExecutors {
    /**
     * One row of the order history, filled from one entry of the event 7 reply; payType holds the
     * display label already mapped from the numeric code, not the code itself.
     */
    public static class OrderItem {
        public int bookId;
        public String faceFileName;
        public String coverUrl;
        public String title;
        public String payDate;
        public String validDate;
        public String tradeNo;
        public String payType;
    }

    /**
     * Binds OrderItem rows to item_orderlist views, reusing recycled views through the
     * ListItemView holder kept in each view's tag, and loads each cover from a local file or, when
     * that file is missing, by a download on the shared taskExecutor.
     */
    public static class OrderListAdapter extends BaseAdapter {
        public ArrayList<OrderItem> listItems;
        public LayoutInflater listContainer;//视图容器

        /**
         * Holds the looked-up child views of one row so a recycled row skips findViewById.
         */
        public static class ListItemView {//自定义控件集合
            public ImageView pic;
            public TextView title;
            public TextView paydate;
            public TextView validdate;
            public TextView tradeNo;
            public TextView userType;
        }

        /**
         * The list is kept by reference, not copied, so the adapter shows whatever the caller's
         * list holds.
         */
        public OrderListAdapter(Context context, ArrayList<OrderItem> data) {
            listItems = data;
            listContainer = LayoutInflater.from(context);//创建视图容器并设置上下文
        }

        @Override
        public int getCount() {
            return listItems.size();//返回数组大小
        }

        @Override
        public Object getItem(int i) {
            // No item objects are exposed through the adapter; code needing a row's data reads
            // listItems directly.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        } //返回数组下标

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemView listItemView;
            // Only a fresh row is inflated and indexed; a recycled convertView already carries its
            // holder in its tag.
            if (convertView == null) {
                //获取list_item布局文件的视图
                convertView = listContainer.inflate(R.layout.item_orderlist, parent, false);
                listItemView = new ListItemView();//获得控件对象
                listItemView.pic = convertView.findViewById(R.id.imgBook);//根据控件ID获得控件
                listItemView.title = convertView.findViewById(R.id.tvBookname);//根据控件ID获得控件
                listItemView.paydate = convertView.findViewById(R.id.tvPaydate);//根据控件ID获得控件
                listItemView.validdate = convertView.findViewById(R.id.tvValiddate);//根据控件ID获得控件
                listItemView.tradeNo = convertView.findViewById(R.id.tvTradeno);//根据控件ID获得控件
                listItemView.userType = convertView.findViewById(R.id.tvUsertype);//根据控件ID获得控件
                convertView.setTag(listItemView);//设置控件集合
            } else {
                listItemView = (ListItemView)convertView.getTag();
            }
            final OrderItem item = listItems.get(position);//获取数据
            // The cover path comes from the item's bookId and file name, e.g. bookId 12 and a.jpg
            // give filesDir/book12/face/a.jpg; the event 7 branch created this face directory
            // before adding the item.
            final String svPath = MainApp.filesDir + "/book" + item.bookId + "/face/" + item.faceFileName;
            // The path is stored on the ImageView under key R.id.imgBook so the download callback
            // can tell whether this view has since been reused for another row.
            listItemView.pic.setTag(R.id.imgBook, svPath);
            File svFile =new File(svPath);
            // A missing, non-regular or zero-length file counts as absent and triggers a download
            // of coverUrl into svPath.
            if (!svFile.exists() || !svFile.isFile()  || svFile.length() <= 0 ) {
                final ListItemView holder = listItemView;
                new ImageDownloadTask(new ImageDownloadTask.OnPostExecuteListener() {
                    @Override
                    public void onPostResult(Bitmap bitmap) {
                        // If the list has scrolled and this view now shows a different row, its
                        // tag holds another path and the late bitmap is dropped.
                        if (svPath.equals(holder.pic.getTag(R.id.imgBook))) holder.pic.setImageBitmap(bitmap);//设置图片
                    }
                }, true).executeOnExecutor(taskExecutor, item.coverUrl, svPath);
            } else {
                // decodeFile returns null for a file it cannot decode, which leaves the image view
                // empty.
                Bitmap b = BitmapFactory.decodeFile(svPath);
                listItemView.pic.setImageBitmap(b);//设置图片
            }
            listItemView.title.setText(item.title);//设置文字
            // Each label is a fixed prefix followed by the raw string from the reply, with no date
            // formatting.
            listItemView.paydate.setText(new StringBuilder("付款时间：").append(item.payDate).toString());//设置文字
            listItemView.validdate.setText(new StringBuilder("有效期：").append(item.validDate).toString());//设置文字
            listItemView.tradeNo.setText(new StringBuilder("单号：").append(item.tradeNo).toString());
            listItemView.userType.setText(new StringBuilder("支付方式：").append(item.payType).toString());
            return convertView;
        }
    }

    /**
     * Sale price from index 2 of the event 5 reply, an integer whose last two digits are shown as
     * decimals; it is 0 until that reply and is sent by all three payment buttons.
     */
    public int salePrice;
    /**
     * Formatted original price such as "原价：19.90"; it starts empty in onViewCreated and is shown
     * by updateBuyState for a book not yet bought.
     */
    public String priceText;
    public TableLayout contentTable;
    public TextView bookDetailView;
    public TextView oldPriceView;
    public ListView orderListView;
    public ScrollView buyScrollView;
    public Button wxPayButton;
    public Button aliPayButton;
    public Button codePayButton;
    /**
     * Replaced by a new PayResultHandler on each Alipay reply; the payment thread sends its result
     * through whichever instance the field holds when payV2 returns.
     */
    public Handler payHandler;
    /**
     * Set to true by updateBuyState and refreshPage.
     */
    public boolean dataLoaded;

    /**
     * Receives Alipay's result map on the thread whose Looper was current when the handler was
     * built, and opens Alipayresult with the resultStatus value, which is null when the map is
     * null or lacks that key.
     */
    @SuppressLint("HandlerLeak")
    public class PayResultHandler extends Handler {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Only what == 1, the code the payment thread sends, is handled; other messages are
            // ignored.
            if (msg.what == 1) {
                // The unchecked cast matches the Map<String, String> that payV2 returns and the
                // payment thread puts in msg.obj.
                Map<String, String> map = (Map<String, String>) msg.obj;
                String resultStatus = null;
                if (map != null) {
                    Set<String> keySet = map.keySet();
                    for (String key : keySet) {
                        if (TextUtils.equals(key, "resultStatus")) {
                            resultStatus = map.get(key);
                        } else if (TextUtils.equals(key, "result") || TextUtils.equals(key, "memo")) {
                            String memo = map.get(key);
                        }
                    }
                }
                Intent intent = new Intent(activity, Alipayresult.class);
                intent.putExtra("RESULT", resultStatus);
                startActivity(intent);
            }
        }
    }

    public class WxPayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The duplicate-purchase check runs before any order request. Event code 6 routes the
            // reply to the WeChat branch of onResponseData.
            if (MainApp.settings.isListed()) {
                Toast.makeText(activity, "本用户已经购买此书，请勿重复购买。", Toast.LENGTH_SHORT).show();
            } else {
                // The request body carries the selected book id, the salePrice from the latest
                // event 5 reply and device details from MainApp and MathTools.
                HashMap<String, String> params = new HashMap<>();
                params.put("marketid", "E");
                params.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
                params.put("saleprice", String.valueOf(salePrice));
                params.put("deviceid", MainApp.deviceId);
                params.put("mobileinfo", MathTools.getMobileInfo());
                new HttpRequestTask("https://app.service.example/v3/WXpay/wxreqpay", 6, params, activity).executeOnExecutor(taskExecutor);
            }
        }
    }

    public class AliPayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // This is the same guard as WeChat. Event code 10 routes the reply to the Alipay
            // branch of onResponseData.
            if (MainApp.settings.isListed()) {
                Toast.makeText(activity, "本用户已经购买此书，请勿重复购买。", Toast.LENGTH_SHORT).show();
            } else {
                // The body is the same as in the WeChat listener; only the endpoint and event code
                // differ.
                HashMap<String, String> params = new HashMap<>();
                params.put("marketid", "E");
                params.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
                params.put("saleprice", String.valueOf(salePrice));
                params.put("deviceid", MainApp.deviceId);
                params.put("mobileinfo", MathTools.getMobileInfo());
                new HttpRequestTask("https://app.service.example/v3/ALIpay/alireqpay", 10, params, activity).executeOnExecutor(taskExecutor);
            }
        }
    }

    /**
     * The action depends on the button label: updateBuyState sets "打分支持" for a bought book, so the
     * click opens the app-store page instead of the QR payment screen.
     */
    public class QrPayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if ("扫码支付".equals(codePayButton.getText().toString())) {
                Intent intent = new Intent(activity, Qcodepay.class);
                intent.putExtra("saleprice", String.valueOf(salePrice));
                startActivity(intent);
            } else {
                // 跳转到软件下载页
                try {
                    // A market: URI needs an installed app store; without one startActivity throws
                    // ActivityNotFoundException and the catch shows a toast instead.
                    Uri uri = Uri.parse("market://details?id=com.brineria.xgntbkt");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(goToMarket);
                } catch (Exception e) {
                    Toast.makeText(activity, "您的手机没有安装Android应用市场",
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Switches the buy panel between the bought and not-bought layouts according to isListed();
     * onResponseData calls it after event 5 only when the reply is null or its status is 0.
     */
    public void updateBuyState() {
        dataLoaded = true;
        if (MainApp.settings.isListed()) {
            // Bought: the strike-through is cleared, the price line becomes a notice, the two
            // payment buttons are hidden but keep their space, and the third button becomes a
            // rating link.
            oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            oldPriceView.setText("本书您已购买");
            wxPayButton.setVisibility(View.INVISIBLE);
            aliPayButton.setVisibility(View.INVISIBLE);
            codePayButton.setVisibility(View.VISIBLE);
            codePayButton.setText("打分支持");
            // One chained assignment resets all these activity position fields to -1.
            activity.unitIndex = activity.dictIndex = activity.exerciseIndex = activity.readIndex =
                activity.unitCursor = activity.speakIndex = activity.cachedUnitIndex = -1;
        } else {
            // Not bought: the original price is struck through and shows priceText, which is still
            // the empty string from onViewCreated unless an event 5 reply has formatted it.
            oldPriceView.getPaint().setFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            oldPriceView.setText(priceText);
            wxPayButton.setVisibility(View.VISIBLE);
            aliPayButton.setVisibility(View.VISIBLE);
            codePayButton.setVisibility(View.VISIBLE);
            codePayButton.setText("扫码支付");
        }
        // Posting defers each animation to the button's next message-queue turn, after the
        // visibility and text changes above have been applied.
        wxPayButton.post(new Runnable() { @Override public void run() { AppConfig.animateIn(wxPayButton, 0); } });
        aliPayButton.post(new Runnable() { @Override public void run() { AppConfig.animateIn(aliPayButton, 0); } });
        codePayButton.post(new Runnable() { @Override public void run() { AppConfig.animateIn(codePayButton, 0); } });
    }

    /**
     * Closes any waiting popup left open by the order tab and, for a bought book, asks for updated
     * book info under event code 55.
     */
    public void refreshPage() {
        dataLoaded = true;
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        if (MainApp.settings.isListed()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
            params.put("marketid", "E");
            new HttpRequestTask("https://app.service.example/v3/bookdata/bookinfo2", 55, params, activity).executeOnExecutor(taskExecutor);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TAG and layoutId are base-class fields, and layoutId names the same layout that is
        // inflated here.
        TAG = "GoBuy";
        layoutId = R.layout.fragment_gobuy;
        return inflater.inflate(R.layout.fragment_gobuy, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The book detail request goes out before super.onViewCreated and before the views below
        // are found; the event 5 branch uses contentTable, bookDetailView and oldPriceView, so it
        // relies on the reply arriving after this method has returned.
        HashMap<String, String> params = new HashMap<>();
        params.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
        new HttpRequestTask("https://app.service.example/v3/bookdata/bookdetail", 5, params, activity).executeOnExecutor(taskExecutor);
        super.onViewCreated(view, savedInstanceState);
        contentTable = rootView.findViewById(R.id.tbContentlist);
        bookDetailView = rootView.findViewById(R.id.tvBookDetail);
        buyScrollView = rootView.findViewById(R.id.svBuy);
        orderListView = rootView.findViewById(R.id.lvOrderlist);
        // The order list starts hidden so that the buy panel shows even if selecting the first tab
        // below does not fire onTabSelected.
        orderListView.setVisibility(View.GONE);
        TabLayout tbLayout = rootView.findViewById(R.id.tbLayout);
        TabLayout.Tab tabPay = tbLayout.getTabAt(0);
        TabLayout.Tab tabOrder = tbLayout.getTabAt(1);
        // The tab texts are set here because onTabSelected picks the panel by comparing the text
        // with "付费购买"; any other text, or a null text, is treated as the order tab.
        if (tabPay != null) tabPay.setText("付费购买");
        if (tabOrder != null) tabOrder.setText("历史订单");
        tbLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // unused
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                //unused
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                CharSequence cs = tab.getText();
                String tabName = cs != null ? cs.toString() : "";
                if (tabName.equals("付费购买")) {
                    buyScrollView.setVisibility(View.VISIBLE);
                    orderListView.setVisibility(View.GONE);
                } else {
                    // Every switch to the order tab opens a waiting popup and requests the list
                    // again. The popup is cleared in onResponseData event 7 or in refreshPage.
                    popup = new PopupWindow();
                    popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popup.setFocusable(true);
                    View view = View.inflate(getContext(), R.layout.popwindow_waiting, null);
                    popup.setContentView(view);
                    popup.showAtLocation(getActivity().getWindow()
                            .getDecorView(), Gravity.CENTER, 0, 0);
                    HashMap<String, String> params = new HashMap<>();
                    new HttpRequestTask("https://app.service.example/v3/userdata/getpays", 7, params, activity).executeOnExecutor(taskExecutor);
                    buyScrollView.setVisibility(View.GONE);
                    orderListView.setVisibility(View.VISIBLE);
                }
            }
        });
        TabLayout.Tab firstTab = tbLayout.getTabAt(0);
        if (firstTab != null) {
            firstTab.select();
        }
        // The cover is drawn only when a photo name is set; a file that fails to decode gives null
        // and leaves the view empty.
        if (MainApp.settings.bookPhotoName.length() > 0) {
            String path = MainApp.filesDir + "/app/" + MainApp.settings.bookPhotoName;
            Bitmap b = BitmapFactory.decodeFile(path);
            ((ImageView)rootView.findViewById(R.id.ivBookface)).setImageBitmap(b);
        }
        ((TextView)rootView.findViewById(R.id.tvBuybook)).setText(MainApp.settings.bookName);
        ((TextView)rootView.findViewById(R.id.tvBuybooksub)).setText(MainApp.settings.gradeSem);
        // priceText starts empty and gets a value only from a successful event 5 reply.
        priceText = "";
        oldPriceView = rootView.findViewById(R.id.tvOldprice);
        // Strike-through is on from the start, matching the not-bought layout.
        oldPriceView.getPaint().setFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        wxPayButton = rootView.findViewById(R.id.btWXBuy);
        aliPayButton = rootView.findViewById(R.id.btAliBuy);
        codePayButton = rootView.findViewById(R.id.btCodePay);
        wxPayButton.setText("微信支付");
        wxPayButton.setOnClickListener(new WxPayClickListener());
        aliPayButton.setText("支付宝支付");
        aliPayButton.setOnClickListener(new AliPayClickListener());
        codePayButton.setText("扫码支付");
        codePayButton.setOnClickListener(new QrPayClickListener());
    }

    /**
     * Handles the replies to the requests this class starts, choosing the branch by evtCode; each
     * branch reads jsonData by fixed array positions.
     */
    @SuppressLint("RtlHardcoded")
    @Override
    public void onResponseData(int evtCode, String resultCode, JSONArray jsonData, String message, byte[] binData) {
        JSONArray jaData;
        // Event 7, order history: jsonData is an array of arrays, one per order, read at positions
        // 0 to 10 with a default for each missing entry.
        if (evtCode == 7) {
            try {
                jaData = jsonData;
                final ArrayList<OrderItem> items = new ArrayList<>();
                if (jaData != null) {
                    for (int i = 0;i < jaData.length(); i++) {
                        JSONArray jaItem = jaData.getJSONArray(i);
                        String title = jaItem.optString(0, "");
                        String subtitles = jaItem.optString(1, "");
                        String faceFileName = jaItem.optString(2, "");
                        String tradeNo = jaItem.optString(3, "");
                        String payDate = jaItem.optString(4, "");
                        String validDate = jaItem.optString(5, "");
                        int salePrice = jaItem.optInt(6, -1);
                        int userId = jaItem.optInt(7, 0);
                        int payType = jaItem.optInt(8, 0);
                        int bookId = jaItem.optInt(9, 0);
                        String faceUrl = jaItem.optString(10, "");
                        // Each order's face directory is made up front so the adapter's download
                        // has a place to write; an order whose directory cannot be created is left
                        // out of the list.
                        String filesDir = MainApp.filesDir + "/book" + bookId + "/face/";
                        File dirFile = new File(filesDir);
                        if (dirFile.exists() || dirFile.mkdirs()) {
                            OrderItem item = new OrderItem();
                            item.title = title + " " + subtitles;
                            item.faceFileName = faceFileName;
                            item.tradeNo = tradeNo;
                            item.payDate = payDate;
                            item.validDate = validDate;
                            // Payment codes map to labels, e.g. 1 gives "支付宝支付" and 99 an order
                            // entered by customer service; any unlisted code shows "未知".
                            String strPayType = "未知";
                            if (payType == 0) strPayType = "微信支付";
                            else if (payType == 1) strPayType = "支付宝支付";
                            else if (payType == 2) strPayType = "微信扫码";
                            else if (payType == 3) strPayType = "支付宝扫码";
                            else if (payType == 99) strPayType = "客服手动生成";
                            else if (payType == 101) strPayType = "验证码";
                            item.payType = strPayType;
                            item.bookId = bookId;
                            item.coverUrl = faceUrl;
                            items.add(item);
                        }
                    }
                }
                // An empty result keeps whatever adapter the list already had and only shows a
                // toast.
                if (items.size() > 0)
                    orderListView.setAdapter(new OrderListAdapter(getContext(), items));
                else
                    Toast.makeText(activity, "您没有任何历史订单。", Toast.LENGTH_LONG).show();
            } catch (Exception e) { e.printStackTrace();  }
            // The waiting popup closes after parsing, even when parsing threw an exception, so a
            // bad reply does not leave it on screen.
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        } else if (evtCode == 5) {
            // Event 5, book detail: index 0 is a status, where 0 shows the purchase dialog;
            // otherwise 1 is the list price, 2 the sale price, 3 HTML detail, 4 CRLF-separated
            // contents, and 5 to 7 the paid amount and dates of a bought book.
            if (jsonData == null) {
                Toast.makeText(this.activity.getApplicationContext(), "获取书本信息出错。", Toast.LENGTH_LONG).show();
            } else {
                jaData = jsonData;
                int r = jaData.optInt(0, 0);
                if (r == 0) {
                    PurchaseDialog dlg = new PurchaseDialog(activity);
                    dlg.show();
                } else {
                    int price = jaData.optInt(1, 9999);
                    salePrice = jaData.optInt(2, 9999);
                    String detail = jaData.optString(3, "");
                    String content = jaData.optString(4, "");
                    int saleprice = jaData.optInt(5, -1);
                    String paydate = jaData.optString(6, "");
                    String validdate = jaData.optString(7, "");
                    bookDetailView.setText(Html.fromHtml(detail));
                    // Integer prices are shown with their last two digits as decimals: 1990 splits
                    // into "19" and "90", giving "原价：19.90". Below 100, adding 100 pads the value
                    // to three digits, so 5 becomes 105 and shows "原价：0.05"; the default 9999
                    // shows 99.99.
                    if (price >= 100) {
                        priceText = String.valueOf(price);
                        priceText = new StringBuilder("原价：").append(priceText.substring(0, priceText.length() - 2)).append(".").append(priceText.substring(priceText.length() - 2)).toString();
                    } else {
                        priceText = String.valueOf(price + 100);
                        priceText = new StringBuilder("原价：0.").append(priceText.substring(priceText.length() - 2)).toString();
                    }
                    TextView tvPrice = rootView.findViewById(R.id.tvNewprice);
                    String[] items;
                    // A bought book lists what was paid in place of the contents, and the new
                    // price is hidden.
                    if (MainApp.settings.isListed()) {
                        oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                        oldPriceView.setText("本书您已购买");
                        tvPrice.setVisibility(View.INVISIBLE);
                        String spString = "￥0.00";
                        // The paid amount uses the same formatting; a missing index 5 gives -1,
                        // which skips both branches and leaves "￥0.00".
                        if (saleprice >= 100) {
                            spString = String.valueOf(saleprice);
                            spString = new StringBuilder("￥").append(spString.substring(0, spString.length() - 2)).append(".").append(spString.substring(spString.length() - 2)).toString();
                        } else if (saleprice >= 0) {
                            spString = String.valueOf(saleprice + 100);
                            spString = new StringBuilder("￥0.").append(spString.substring(spString.length() - 2)).toString();
                        }
                        items = new String[3];
                        items[0] = "支付金额：" + spString;
                        items[1] = "支付时间：" + paydate;
                        items[2] = "有效日期：" + validdate;
                    } else {
                        // The struck original price shows only when it exceeds the sale price by
                        // more than 50: price 1990 with sale price 1900 shows it, but with sale
                        // price 1950 it is hidden, since 1990 is not above 2000.
                        if (price > (salePrice + 50)) {
                            oldPriceView.getPaint().setFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            oldPriceView.setText(priceText);
                            oldPriceView.setVisibility(View.VISIBLE);
                        } else {
                            oldPriceView.setVisibility(View.GONE);
                        }
                        tvPrice.setVisibility(View.VISIBLE);
                        String salePrice2;
                        if (salePrice >= 100) {
                            salePrice2 = String.valueOf(salePrice);
                            salePrice2 = new StringBuilder("￥").append(salePrice2.substring(0, salePrice2.length() - 2)).append(".").append(salePrice2.substring(salePrice2.length() - 2)).toString();
                        } else {
                            // this.salePrice is the same field as salePrice, so 99 becomes 199 and
                            // shows "￥0.99".
                            salePrice2 = String.valueOf(this.salePrice + 100);
                            salePrice2 = new StringBuilder("￥0.").append(salePrice2.substring(salePrice2.length() - 2)).toString();
                        }
                        tvPrice.setText(salePrice2);
                        // The split is on CRLF only; empty pieces, such as the one after a
                        // trailing separator, are skipped by the loop below.
                        items = content.split("\r\n");
                    }

                    // Each non-empty line becomes a one-cell row with an indicator icon, appended
                    // after any rows already in contentTable.
                    for (String titemName : items) {
                        if (titemName.length() > 0) {
                            TableRow row = new TableRow(activity);
                            TextView itemName = new TextView(activity);
                            itemName.setLineSpacing(0F, 1.2F);
                            itemName.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                            itemName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            itemName.setText(titemName);
                            itemName.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            Drawable draw = getResources().getDrawable(R.drawable.ic_icon_indicator);
                            // setCompoundDrawables draws only within explicit bounds, unlike
                            // setCompoundDrawablesWithIntrinsicBounds, so the icon is sized to
                            // 28dp before it is attached.
                            draw.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp28), getResources().getDimensionPixelSize(R.dimen.App_size_dp28));
                            itemName.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                            itemName.setCompoundDrawables(draw, null, null, null);
                            row.addView(itemName);
                            contentTable.addView(row);
                        }
                    }
                    // A successful detail response returns here, so updateBuyState below runs
                    // only on a null response or when index 0 is 0.
                    return;
                }
            }
            updateBuyState();
        } else if (evtCode == 6 || evtCode == 8) {
            // Events 6 and 8, WeChat order: index 0 must be 0 and index 1 "success"; index 2 is
            // stored as the current order number before the payment app opens, and index 3 holds
            // the signed fields for PayReq.
            int r = jsonData.optInt(0, -1);
            String msg = jsonData.optString(1, "");
            if (r == 0 && msg.equals("success")) {
                MainApp.settings.orderNo = jsonData.optString(2, "");
                JSONObject weixinData = jsonData.optJSONObject(3);
                if (weixinData != null) {
                    // A missing return_code or result_code counts as SUCCESS; an explicit failure
                    // in either shows the server's description, or a fixed fallback, in a toast.
                    String code = weixinData.optString("return_code", "SUCCESS");
                    if (code.equals("SUCCESS")) {
                        code = weixinData.optString("result_code", "SUCCESS");
                        if (code.equals("SUCCESS")) {
                            String appId = weixinData.optString("appid");
                            String noncestr = weixinData.optString("noncestr");
                            String pgk = weixinData.optString("package");
                            String partid = weixinData.optString("partnerid");
                            String prepayid = weixinData.optString("prepayid");
                            String timestamp = weixinData.optString("timestamp");
                            String sign = weixinData.optString("sign");
                            // The API is built and registered with the appid from the reply; when
                            // MathTools reports WeChat as missing or unsupported, the method
                            // returns without sending a request.
                            IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
                            api.registerApp(appId);
                            if (!MathTools.isWXAppInstalledAndSupported(api))
                                return;
                            PayReq req = new PayReq();
                            req.appId = appId;
                            req.nonceStr = noncestr;
                            req.packageValue = pgk;
                            req.partnerId = partid;
                            req.prepayId = prepayid;
                            req.timeStamp = timestamp;
                            req.sign = sign;
                            //发送调起微信APP的请求
                            api.sendReq(req);
                        } else {
                            msg = weixinData.optString("err_code_des", "微信支付失败。");
                            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        msg = weixinData.optString("return_msg", "微信支付调用返回错误。");
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if(evtCode == 10 || evtCode == 11) {//支付宝下单返回
            // Events 10 and 11, Alipay order: a new handler is made on this thread so the payment
            // thread can hand its result back to it.
            payHandler = new PayResultHandler();
            // Index 0 is stored as the order number and index 1 is the string passed to payV2; a
            // missing index 1 reads as "FAIL", and then no payment starts.
            String orderString = jsonData.optString(0, "");
            String orderStatus = jsonData.optString(1, "FAIL");
            if (!orderStatus.equals("FAIL")) {
                MainApp.settings.orderNo = orderString;
                // payV2 blocks until the Alipay flow ends, so it runs on a new thread; its true
                // argument asks the SDK to show its loading indicator.
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        PayTask alipay = new PayTask(activity);
                        Map<String, String> result = alipay.payV2(orderStatus, true);
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = result;
                        // Sending the map through the handler moves the result back to the
                        // handler's thread, where PayResultHandler opens Alipayresult.
                        payHandler.sendMessage(msg);
                    }
                };
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            }
        }
    }
}
