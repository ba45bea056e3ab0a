/*
 * Lets the user pick one paid record from a server JSON array and open its book in the main
 * activity. The constructor parses the array into PayBookData rows and keeps only the valid ones.
 * It then either shows a no-records title or fills the list through PayDataAdapter under a header
 * row that cannot be clicked. OnPayItemClickListener marks one row as selected, and the login
 * button hands that row to MainActivity.openBook. Show must be called after construction to put
 * the inflated view into the dialog window.
 */
package com.brineria.xgntbkt.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class SelectUserDialog {
    //声明变量
    private Context m_context;
    private Dialog m_Dialog;
    private View m_View;
    private LayoutInflater m_thisInflater;

    /**
     * True only when at least one valid record was parsed; without it the login button opens
     * nothing.
     */
    private boolean m_hasPay;
    /**
     * The adapter receives this same list object, so selection flags changed here appear after
     * notifyDataSetChanged.
     */
    public ArrayList<PayBookData> m_paybooklist;
    /**
     * Stays null until a row is clicked and accepted, so login cannot open a book before a choice
     * is made.
     */
    private PayBookData m_selectedData;
    private PayDataAdapter m_PayDataAdapter;

    //构造函数 即 对话框对象
    @SuppressLint("InflateParams")
    public SelectUserDialog(final Context context, JSONArray jsonArray) {
        m_context = context;
        m_Dialog = new Dialog(context, R.style.DialogTools);
        m_thisInflater = LayoutInflater.from(context);
        m_View = m_thisInflater.inflate(R.layout.dialog_selectuser, null);
        m_selectedData = null;

        //绑定事件响应
        Button btn = m_View.findViewById(R.id.btLogin);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断是否有付费记录
                if(m_hasPay && m_selectedData!=null){
                    // The main activity is looked up by class name in MainApp.activities; if it is
                    // absent, nothing is opened but the dialog still closes.
                    MainActivity act = (MainActivity) MainApp.activities.get("com.brineria.xgntbkt.MainActivity");
                    if(act!=null) {
                        boolean hasTimesLimit = false;
                        //解析日期
                        Date thisday = null;
                        // The date-only pattern is tried first. SimpleDateFormat.parse reads from
                        // the start of the text, so this pattern also accepts a value that carries
                        // a time. The full pattern is a fallback for text the first one rejects.
                        SimpleDateFormat mDateFormat_ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        try {
                            thisday = mDateFormat_ymd.parse(m_selectedData.szdayofvalid);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if(thisday == null) {
                            SimpleDateFormat mDateFormat_ymdhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            try {
                                thisday = mDateFormat_ymdhms.parse(m_selectedData.szdayofvalid);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        if (thisday != null) {
                            Date today = new Date();
                            // The flag is true only while the validity moment lies in the future.
                            // A date-only value parses to midnight at its start, so on that day
                            // itself the flag is already false. If neither pattern parses, the
                            // flag stays false.
                            hasTimesLimit = (thisday.getTime() > today.getTime());
                        }
                        act.openBook(m_selectedData.iuserid, m_selectedData.ibookid, m_selectedData.szbookname, m_selectedData.szgradesem, hasTimesLimit);
                    }
                }else{
                    Toast.makeText(context, "您没有选择付费记录，登录失败。", Toast.LENGTH_LONG).show();
                }
                if (m_Dialog != null && m_Dialog.isShowing()) {
                    m_Dialog.dismiss();
                }
            }
        });
        //绑定事件响应
        btn = m_View.findViewById(R.id.btCancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_Dialog != null && m_Dialog.isShowing()) {
                    m_Dialog.dismiss();
                }
            }
        });

        //装入数据
        m_paybooklist = new ArrayList<>();
        // A null array leaves the list empty, which leads to the no-records title below.
        if(jsonArray!=null) {
            for (int idx = 0; idx < jsonArray.length(); idx++) {
                // Each entry is itself an array: 0 valid flag, 1 user id, 2 book id, 3 book name,
                // 4 szgradesem, 5 validity time, 6 device id, 7 device count. Missing numbers
                // default to 0 and missing strings to empty.
                JSONArray payAry = jsonArray.optJSONArray(idx);
                int ifvalid = payAry.optInt(0, 0);
                int iuserid = payAry.optInt(1, 0);
                int ibookid = payAry.optInt(2, 0);
                String sbookname = payAry.optString(3, "");
                String sgradesem = payAry.optString(4, "");
                String szdayofvalid = payAry.optString(5, "");
                String deviceid = payAry.optString(6, "");
                int dvcount = payAry.optInt(7, 0);

                // Entries with a non-positive valid flag or user id are dropped, so they never
                // appear or count toward m_hasPay.
                if (ifvalid>0 && iuserid>0) {
                    String szday = "";
                    // A "yyyy-MM-dd HH:mm:ss" value is cut to its date part for display. If it
                    // fails to parse, szday stays empty and the raw text is kept below.
                    SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    try {
                        Date d = mDateFormat.parse(szdayofvalid);
                        if (d != null) {
                            mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            szday = mDateFormat.format(d);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    PayBookData data = new PayBookData();
                    data.iuserid = iuserid;
                    data.ibookid = ibookid;
                    data.szbookname = sbookname;
                    data.szgradesem = sgradesem;

                    if(TextUtils.isEmpty(szday))
                        data.szdayofvalid = szdayofvalid;
                    else
                        data.szdayofvalid = szday;

                    data.dvcount = dvcount;
                    data.deviceid = deviceid;

                    m_paybooklist.add(data);
                }
            }
        }

        m_hasPay = (m_paybooklist.size() > 0);
        if(!m_hasPay){
            TextView tv = m_View.findViewById(R.id.tvTitle);
            tv.setText("您没有付费记录，无需重新登录。");
        }else{
            ListView lv = m_View.findViewById(R.id.lvPayBook);
            View v1 = LayoutInflater.from(context).inflate(R.layout.item_paydata_head, null, false);
            // The header is not selectable, and it shifts every data row down by one position in
            // click callbacks.
            lv.addHeaderView(v1,null,false);
            //建立适配器
            m_PayDataAdapter = new PayDataAdapter(m_paybooklist);
            lv.setAdapter(m_PayDataAdapter);
            lv.setOnItemClickListener(new OnPayItemClickListener());
        }
    }

    //利用setContentView方法显示 dialog
    public void Show () {
        if (m_Dialog == null || m_Dialog.getWindow() == null)
            return;
        //传入布局文件
        m_Dialog.getWindow().setContentView(m_View);

        //窗口大小按屏幕宽度和高度的比例设置
        m_Dialog.getWindow().setLayout((int)(MainApp.screenWidth*0.90), (int)(MainApp.screenHeight*0.60));

        // With cancel disabled, back presses and outside taps don't close the dialog; only the two
        // buttons dismiss it.
        m_Dialog.setCancelable(false);
        m_Dialog.getWindow().setDimAmount(0.7f);
        //显示 dialog
        m_Dialog.show();
    }

    //item点击事件
    public class OnPayItemClickListener implements AdapterView.OnItemClickListener{
        private OnPayItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //获取点击index（第0行是表头）
            int index = position - 1;
            if(index<m_paybooklist.size() && index>=0){
                PayBookData data = m_paybooklist.get(index);
                // A record already used on two or more devices can only be chosen from the device
                // stored with it. For example, dvcount 2 with a different MainApp.deviceId is
                // refused, while dvcount 1 or a matching id is accepted.
                if (data.dvcount >= 2 && !MainApp.deviceId.equals(data.deviceid)) {
                    Toast.makeText(m_context, "本应用按设备授权，您已经在太多设备上重新登录此账号，请使用您购买本应用的设备登录。", Toast.LENGTH_LONG).show();
                }else {
                    // Clearing every flag first keeps exactly one row selected, like a radio
                    // group.
                    for(int idx=0; idx<m_paybooklist.size(); idx++){
                        m_paybooklist.get(idx).bSelected = false;
                    }
                    data.bSelected = true;
                    m_selectedData = data;
                    m_PayDataAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    //布局适配器配置
    public class PayDataAdapter extends BaseAdapter {

        /**
         * This list is shared with the dialog, so selection flags set by the click listener are
         * read here.
         */
        private final ArrayList<PayBookData> lstData;
        //设置选中的position
        private int selectedPosition = -1;
        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        private PayDataAdapter(ArrayList<PayBookData> payBookData) {
            lstData = payBookData;
        }

        @Override
        public int getCount() {
            return lstData.size();
        }

        @Override
        public Object getItem(int position) {
            // No row object is returned; getView reads lstData directly instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PayDataViewHolder pdvh;
            // New row views are inflated with their child views cached in a holder tag. Recycled
            // views reuse that holder instead of searching again.
            if(convertView==null) {
                convertView = m_thisInflater.inflate(R.layout.item_paydata, parent, false);
                pdvh = new PayDataViewHolder();
                pdvh.rbSelect = convertView.findViewById(R.id.rbSelect);
                pdvh.tvBookName = convertView.findViewById(R.id.tvBookName);
                pdvh.tvDay = convertView.findViewById(R.id.tvDay);
                pdvh.tvGrade = convertView.findViewById(R.id.tvGrade);
                pdvh.tvUserID = convertView.findViewById(R.id.tvUserID);
                //设置标记
                convertView.setTag(pdvh);
            }else{
                pdvh = (PayDataViewHolder)convertView.getTag();
            }

            // A row is highlighted when its position equals selectedPosition. That value starts at
            // -1 and so matches no row until setSelectedPosition sets it.
            if (selectedPosition == position) {
                //设置点击item背景变色
                convertView.setBackgroundResource(R.drawable.shape_wordquestion);
            }else {
                convertView.setBackgroundResource(0);
            }

            PayBookData data = lstData.get(position);
            pdvh.rbSelect.setChecked(data.bSelected);
            // Rows locked to another device show a disabled radio button, matching the rule the
            // click listener applies.
            if (data.dvcount >= 2 && !MainApp.deviceId.equals(data.deviceid)) {
                pdvh.rbSelect.setEnabled(false);
            }
            pdvh.tvUserID.setText(String.valueOf(data.iuserid));
            pdvh.tvGrade.setText(data.szgradesem);
            pdvh.tvDay.setText(data.szdayofvalid);
            pdvh.tvBookName.setText(data.szbookname);

            return convertView;
        }

        //声明控件变量，数量很多 为了提升效率 使用viewHolder
        public class PayDataViewHolder {
            public RadioButton rbSelect;
            public TextView tvBookName;
            public TextView tvDay;
            public TextView tvGrade;
            public TextView tvUserID;
        }
    }

    //付费记录类
    public static class PayBookData{
        /**
         * bSelected is written by the click listener and read by getView; the other fields are
         * copied from one JSON entry.
         */
        private boolean bSelected;
        private int iuserid;
        private int ibookid;
        private String szbookname;
        private String szgradesem;
        private String szdayofvalid;
        private String deviceid;
        private int dvcount;

        private PayBookData() {
            bSelected = false;
            iuserid = 0;
            ibookid = 0;
            szbookname = "";
            szgradesem = "";
            szdayofvalid = "";
            deviceid = "";
            dvcount = 0;
        }
    }
}
