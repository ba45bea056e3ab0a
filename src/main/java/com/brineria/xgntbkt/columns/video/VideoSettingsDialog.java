/*
 * Shows a modal dialog for video playback settings (subtitle text mode, original or recorded
 * voice, continuous reading, and the action taken when playback completes), preset from the
 * constructor's arguments. Each radio group and the checkbox copy the user's choice into a field
 * as it changes, so the fields track the current selection. Pressing OK writes the four fields to
 * shared preferences and passes them to the listener with result 1, while Cancel reports result 0
 * with zeroed values. Callers construct the dialog and then call Show.
 */
package com.brineria.xgntbkt.columns.video;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

public class VideoSettingsDialog implements View.OnClickListener {

    /**
     * Implemented by the caller to receive the outcome; on result 0 the other arguments are zero
     * or false and carry no settings.
     */
    public interface OnSettingdlgListener {
        void onResult(int result,int showtextmode,boolean originalsound,boolean iscontinue,int completemode);      //result：1确定，0取消
    }

    private final OnSettingdlgListener m_listener;
    private final Context m_context;
    private final View m_View;
    private final Dialog m_Dialog;
    /**
     * Encoded as 1 for rbEn, 2 for rbZh and 0 for rbENZH; another initial value is kept until the
     * user picks a text option.
     */
    private int m_ShowTextMode;
    /**
     * Encoded as 1 for rbRecycle, 2 for rbPlayNext and 0 for rbStop.
     */
    private int m_CompleteMode;
    private boolean m_Originalsound;
    private boolean m_Continue;

    public VideoSettingsDialog(Context context, OnSettingdlgListener listener, int showtextmode,boolean originalsound,boolean iscontinue,int completemode) {
        m_context = context;
        m_listener=listener;
        m_View = View.inflate(context, R.layout.dialog_videosettings, null);
        m_Dialog = new Dialog(context, R.style.DialogTools);
        Button btOK = m_View.findViewById(R.id.btOK);
        Button btCancel = m_View.findViewById(R.id.btCancel);
        RadioGroup rgOnText = m_View.findViewById(R.id.rgText);
        RadioGroup rgOnVoice = m_View.findViewById(R.id.rgVoice);
        RadioGroup rgOnComplete = m_View.findViewById(R.id.rgOnComplete);
        CheckBox cbContinue = m_View.findViewById(R.id.cbContinue);
        m_ShowTextMode=showtextmode;
        m_CompleteMode=completemode;
        m_Originalsound=originalsound;
        m_Continue=iscontinue;
        // Values other than 1 and 2 check rbENZH. For example, a mode of 5 checks rbENZH, but
        // m_ShowTextMode stays 5 because the change listener is attached only below.
        rgOnText.check(m_ShowTextMode==1?R.id.rbEn:(m_ShowTextMode==2?R.id.rbZh:R.id.rbENZH));
        rgOnComplete.check(m_CompleteMode==1?R.id.rbRecycle:(m_CompleteMode==2?R.id.rbPlayNext:R.id.rbStop));
        rgOnVoice.check(m_Originalsound?R.id.rbOrigin:R.id.rbRecord);
        cbContinue.setChecked(m_Continue);
        rgOnText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int radioid) {
                m_ShowTextMode=radioid==R.id.rbEn?1:(radioid==R.id.rbZh?2:0);
            }
        });
        rgOnComplete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int radioid) {
                m_CompleteMode=radioid==R.id.rbRecycle?1:(radioid==R.id.rbPlayNext?2:0);
            }
        });
        rgOnVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int radioid) {
                m_Originalsound=radioid==R.id.rbOrigin;
            }
        });
        cbContinue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean ischeck) {
                m_Continue=ischeck;
            }
        });
        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    public void Show() {
        if (m_Dialog != null && m_Dialog.getWindow() != null) {
            m_Dialog.getWindow().setContentView(m_View);
            // Width is 88% of MainApp.screenWidth truncated to an int, so 1080 gives 950; height
            // wraps the content.
            m_Dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Back presses and outside touches cannot close the dialog, so OK and Cancel are the
            // only ways out.
            m_Dialog.setCancelable(false);
            m_Dialog.show();
        }

    }

    @Override
    public void onClick(View view) {
        if (view.getId()==R.id.btOK) {
            // Saves through the application context into the shared preferences file, so other
            // readers of these keys see the new values; apply() writes asynchronously.
            SharedPreferences settingsfile = m_context.getApplicationContext().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settingsfile.edit();
            editor.putInt("VideoShowTextMode",m_ShowTextMode);
            editor.putInt("OnCompleteMode",m_CompleteMode);
            editor.putBoolean("VideoOriginalSound",m_Originalsound);
            editor.putBoolean("VideoReadTextContinue",m_Continue);
            editor.apply();
            m_listener.onResult(1,m_ShowTextMode,m_Originalsound,m_Continue,m_CompleteMode);
            m_Dialog.dismiss();
        }
        // Handles Cancel. After OK the dialog was just dismissed on the UI thread, so isShowing is
        // false here and no second result is sent.
        if (m_Dialog!=null && m_Dialog.isShowing()) {
            m_listener.onResult(0,0,false,false,0);
            m_Dialog.dismiss();
        }
    }
}
