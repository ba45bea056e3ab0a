/*
 * Builds and shows a modal login dialog in which the user picks a WeChat or Alipay login route.
 * The constructor inflates the layout and wires every listener around the finduser flag. That flag
 * decides whether the agreement checkbox is shown and required, and whether cancelling exits the
 * app. Each login action writes a prefixed random token to MainApp.settings.userToken, starts the
 * chosen route and dismisses the dialog. The bold words in the policy line are TextPartClickable
 * spans that fetch the license or policy text over HTTP and show it in its own dialog, and Show
 * must be called after construction to size and display the window.
 */
package com.brineria.xgntbkt.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.aliapi.Alifind;
import com.brineria.xgntbkt.utilitis.BaseFragment;
import com.brineria.xgntbkt.utilitis.HttpAsyncTask;
import com.brineria.xgntbkt.utilitis.HttpRequest;
import com.brineria.xgntbkt.utilitis.LicenseDialog;
import com.brineria.xgntbkt.utilitis.MathTools;
import com.brineria.xgntbkt.utilitis.PolicyDialog;
import com.brineria.xgntbkt.wxapi.WXEntryActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class LoginDialog
{
	/**
	 * Both login buttons cast this to Activity, and the WeChat code link casts it to
	 * HttpAsyncTask.OnListenerEvent, so the caller must be an Activity implementing that listener
	 * for those paths.
	 */
	public Context	m_context;

	private Dialog	m_Dialog;
	private View	m_View;	//对应的视图
	/**
	 * Stays hidden except while the WeChat radio button is checked; the RadioGroup listener below
	 * toggles it.
	 */
	private TextView m_tvCodeLogin;
	private RadioGroup m_rgLogintype;
	/**
	 * str_info is shown as given in tvInfo. With finduser true the checkbox is hidden and not
	 * required, the cancel button reads 取消 and does not exit; with false the box must be ticked
	 * and cancelling exits the app.
	 */
	@SuppressLint("InflateParams")
	public LoginDialog(Context context, String str_info, final boolean finduser)
	{
		m_context = context;
		m_Dialog = new Dialog(context, R.style.DialogTools);	
		LayoutInflater inflater = LayoutInflater.from(context);
		m_View = inflater.inflate(R.layout.dialog_login, null);

		m_rgLogintype=m_View.findViewById(R.id.rgLogintype);
		
		final CheckBox cbAgree=m_View.findViewById(R.id.cbAgree);
		
		TextView tvWelcome = m_View.findViewById(R.id.tvWelcome);
		// With an app_name of "X" this gives 欢迎使用X。
		tvWelcome.setText(new StringBuilder("欢迎使用").append(context.getString(R.string.app_name)).append("。").toString());

		TextView tvPolicy = m_View.findViewById(R.id.tvPolicy);
		TextPaint tp = tvPolicy.getPaint();
		tp.setAntiAlias(true);

		// The text is 17 characters: 8 to 12 covers 用户协议 and 13 to 17 covers 隐私政策, with 和 at 12
		// left plain, so the offsets must change with the text.
		SpannableString ss = new SpannableString("您可以阅读完整版用户协议和隐私政策");
	    ss.setSpan(new StyleSpan(Typeface.BOLD),8,12,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    ss.setSpan(new StyleSpan(Typeface.BOLD),13,17,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    // Type 1 fetches the license file and type 2 the policy file.
	    ss.setSpan(new TextPartClickable(1),8,12,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    ss.setSpan(new TextPartClickable(2),13,17,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

	    tvPolicy.setText(ss);
	    // Without LinkMovementMethod the ClickableSpan onClick calls never fire.
	    tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());//开始响应点击
	    // Transparent highlight removes the colored flash on the tapped span.
	    tvPolicy.setHighlightColor(context.getResources().getColor(android.R.color.transparent));
	    
		Button btLogin = m_View.findViewById(R.id.btLogin);
		btLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1)
			{
				// The agreement check applies only on first login; finduser skips it.
				if(finduser || cbAgree.isChecked()){
					// The token becomes "ReLogin" or "FakeLogin" followed by
					// MathTools.getNumSmallLetter(8), and it is written before the route is
					// checked.
					if(finduser)
						MainApp.settings.userToken="ReLogin" + MathTools.getNumSmallLetter(8);
					else
						MainApp.settings.userToken="FakeLogin" + MathTools.getNumSmallLetter(8);
					
					// Request codes 12 (WeChat) and 13 (Alipay) come back to the host activity's
					// onActivityResult, not to this dialog.
					if(m_rgLogintype.getCheckedRadioButtonId()==R.id.rbWX){
						Intent wxIntent = new Intent(context, WXEntryActivity.class);
						((Activity)context).startActivityForResult(wxIntent, 12);
					}
					//支付宝登录
					else if(m_rgLogintype.getCheckedRadioButtonId()==R.id.rbALI){
						Intent pwIntent = new Intent(context, Alifind.class);
						((Activity)context).startActivityForResult(pwIntent, 13);	
					}
					else{
						// Returning here keeps the dialog open so a route can still be picked,
						// although the token was already overwritten.
						Toast.makeText(context,"请选择登录方式。",Toast.LENGTH_SHORT).show();
						return;
					}
					
					if (m_Dialog != null && m_Dialog.isShowing()) 
						m_Dialog.dismiss();
				}
				else
					Toast.makeText(m_context, "请先阅读《隐私政策》和《许可协议》，并勾选“同意”。", Toast.LENGTH_SHORT).show();
			}
		});
		
		Button btCancel = m_View.findViewById(R.id.btCancel);
		// Cancel only exits the app in the first-login case.
		btCancel.setText(finduser?"取消":"拒绝并退出");
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1)
			{
				if (m_Dialog != null && m_Dialog.isShowing()) 
					m_Dialog.dismiss();
					
				if(!finduser)
					MainApp.exitApp();
			}
		});
		
		TextView tvInfo = m_View.findViewById(R.id.tvInfo);
		tvInfo.setText(str_info);
		
		m_tvCodeLogin = m_View.findViewById(R.id.tvCodeLogin);
		// INVISIBLE rather than GONE keeps its space, so the dialog does not resize when the radio
		// choice changes.
		m_tvCodeLogin.setVisibility(View.INVISIBLE);
		m_tvCodeLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1)
			{
				if(finduser || cbAgree.isChecked()){
					if(finduser)
						MainApp.settings.userToken="ReLogin" + MathTools.getNumSmallLetter(8);
					else
						MainApp.settings.userToken="FakeLogin" + MathTools.getNumSmallLetter(8);
				
					//微信登录
					if(m_rgLogintype.getCheckedRadioButtonId()==R.id.rbWX){
						HashMap<String, String> map = new HashMap<String, String>();

						// Tag 95 with an empty parameter map; the response is delivered to the
						// host context as listener, not handled here.
						HttpAsyncTask getCode = new HttpAsyncTask("https://api.example/v3/WXpay/qrcode", 95, map, (HttpAsyncTask.OnListenerEvent)m_context);
						getCode.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
					}
					else if(m_rgLogintype.getCheckedRadioButtonId()==R.id.rbALI){
						// The Alipay branch opens CodeDialog with all four extra arguments null.
						CodeDialog codeDialog=new CodeDialog(context,null,null,null,null);
						codeDialog.Show();
					}
					else{
						Toast.makeText(context,"请选择登录方式。",Toast.LENGTH_SHORT).show();
						return;
					}

					if (m_Dialog != null && m_Dialog.isShowing()) 
						m_Dialog.dismiss();
				}
				else
					Toast.makeText(m_context, "请先阅读《隐私政策》和《许可协议》，并勾选“同意”。", Toast.LENGTH_SHORT).show();
			}
		});
			
		m_rgLogintype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup p1, int p2)
			{
				if (p2 == R.id.rbWX){
					m_tvCodeLogin.setVisibility(View.VISIBLE);					
				}
				else{
					m_tvCodeLogin.setVisibility(View.INVISIBLE);	
				}
			}
		});	
			
		if(finduser){
			cbAgree.setVisibility(View.GONE);
		}
		else{
			cbAgree.setVisibility(View.VISIBLE);
		}
	}

	public void Show()
	{
		// Nothing is shown if the dialog or its window is missing.
		if (m_Dialog == null || m_Dialog.getWindow() == null) return;
		m_Dialog.getWindow().setContentView(m_View);
		// Width is 90% of the screen, e.g. a screenWidth of 1080 gives 972 pixels, and height
		// wraps the content.
		m_Dialog.getWindow().setLayout((int)(MainApp.screenWidth * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
		// Not cancelable, so back and outside taps do nothing and only the two buttons close the
		// dialog.
		m_Dialog.setCancelable(false);
		m_Dialog.getWindow().setDimAmount(0.7f);
		m_Dialog.show();
	}

    /**
     * An inner class so it can reach m_context for strings, colors and toasts.
     */
    public class TextPartClickable extends ClickableSpan {
		/**
		 * 1 means license, 2 means policy; any other value makes a click do nothing.
		 */
		private  final int f_type;
		public TextPartClickable(int _type)
		{
			f_type = _type;
		}
		@Override
		public void onClick(@Nullable View widget)
		{
			if (f_type == 1)
			{
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("filename", m_context.getString(R.string.license_file));
				// Tag 105; the response is read as a JSON array of result code, message, task id,
				// an unused slot and a payload array at index 4.
				HttpAsyncTask getFile = new HttpAsyncTask("https://api.example/v3/Ufiles/gethtml", 105, map, new HttpAsyncTask.OnListenerEvent() {
					@Override
					public void onBegin(String tag)
					{
					}

					@Override
					public void onFinish(final HttpAsyncTask task, final HttpRequest.HttpRetData data)
					{
						// An empty body stops here with a toast and no dialog.
						if (TextUtils.isEmpty(data.content))
						{
							Toast.makeText(m_context, "服务器数据为空。", Toast.LENGTH_LONG).show();
							return;
						}
						JSONArray jsonArray = null;
						try
						{
							jsonArray = new JSONArray(data.content);
						}
						catch (JSONException e)
						{
							Toast.makeText(m_context, "解析数据错误。", Toast.LENGTH_LONG).show();
							e.printStackTrace();
							return;
						}
						// A missing code defaults to -1, so a malformed array is reported with its
						// message rather than shown.
						int nRet = jsonArray.optInt(0, -1);
						String msg = jsonArray.optString(1, "");
						if (nRet != 0)
						{
							Toast.makeText(m_context, msg, Toast.LENGTH_LONG).show();
							return;
						}
						// A missing task id defaults to 0, which fails the 105 check below and
						// shows nothing.
						int taskid = jsonArray.optInt(2, 0);
						// Fills err_msg with the server message only when it is empty.
						if (data.err_msg.equals("")) data.err_msg = msg;
						doAPIResult(taskid, jsonArray.optJSONArray(4));
					}

					@Override
					public void onCancel(String tag)
					{
					}

					private void doAPIResult(int flag, JSONArray object)
					{
						// The license dialog appears only when the server echoes tag 105 and sends
						// a payload, whose first element is the text.
						if (flag == 105 && object != null)
						{
							String licenseCon = object.optString(0, "");
							new LicenseDialog(m_context, licenseCon).Show();
						}
					}

					@Override
					public void onUpdate(String tag, int count, int current)
					{
					}
				});
				getFile.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
			}
			else if (f_type == 2)
			{
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("filename", m_context.getString(R.string.policy_file));
				// Same flow as the license request, but with tag 104 and the policy file name.
				HttpAsyncTask getFile = new HttpAsyncTask("https://api.example/v3/Ufiles/gethtml", 104, map, new HttpAsyncTask.OnListenerEvent() {
					@Override
					public void onBegin(String tag)
					{
					}

					@Override
					public void onFinish(final HttpAsyncTask task, final HttpRequest.HttpRetData data)
					{
						if (TextUtils.isEmpty(data.content))
						{
							Toast.makeText(m_context, "服务器数据为空。", Toast.LENGTH_LONG).show();
							return;
						}
						JSONArray jsonArray = null;
						try
						{
							jsonArray = new JSONArray(data.content);
						}
						catch (JSONException e)
						{
							Toast.makeText(m_context, "解析数据错误。", Toast.LENGTH_LONG).show();
							e.printStackTrace();
							return;
						}
						int nRet = jsonArray.optInt(0, -1);
						String msg = jsonArray.optString(1, "");
						if (nRet != 0)
						{
							Toast.makeText(m_context, msg, Toast.LENGTH_LONG).show();
							return;
						}
						int taskid = jsonArray.optInt(2, 0);
						if (data.err_msg.equals("")) data.err_msg = msg;
						doAPIResult(taskid, jsonArray.optJSONArray(4));
					}

					@Override
					public void onCancel(String tag)
					{
					}

					private void doAPIResult(int flag, JSONArray object)
					{
						// The policy dialog appears only for tag 104 with a payload, whose first
						// element is the text.
						if (flag == 104 && object != null)
						{
							String policyCon = object.optString(0, "");
							new PolicyDialog(m_context, policyCon).Show();
						}
					}

					@Override
					public void onUpdate(String tag, int count, int current)
					{
					}
				});
				getFile.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
			}
		}

		@Override
		public void updateDrawState(@NonNull TextPaint ds)
		{
			super.updateDrawState(ds);
			// Overrides the default link color with colorLink and keeps the underline.
			ds.setColor(m_context.getResources().getColor(R.color.colorLink));
			ds.setUnderlineText(true);
		}
	}
}
