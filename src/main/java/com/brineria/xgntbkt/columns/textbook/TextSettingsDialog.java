/*
 * Shows a modal dialog for text reading settings: speech speed, read-time gap, text display mode,
 * voice source, and the detail and continue flags. The constructor copies the given values into
 * fields, puts them into the widgets, and only then attaches listeners that copy each widget
 * change back into a field. OK saves the fields to the YYTXGNShareFiles preferences and sends them
 * to the listener with result 1. Cancel sends result 0 with every value zeroed. Nothing appears
 * until Show is called.
 */
package com.brineria.xgntbkt.columns.textbook;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.util.Locale;

public class TextSettingsDialog implements View.OnClickListener{
    private final View m_View;
    private final Dialog m_Dialog;
    private final Context m_context;
    private final OnSettingdlgListener m_listener;

    /**
     * Speed in tenths, kept equal to the speed seek bar's progress plus 3.
     */
    private int m_speedScale;
    /**
     * Seconds, kept equal to the read-time seek bar's progress plus 1.
     */
    private int m_readTime;
    /**
     * 1 checks rbEn, 2 checks rbZh, and any other value checks rbENZH.
     */
    private int m_ShowTextMode;
    private boolean m_Originalsound;
    private boolean m_ShowDetail;
    private boolean m_Continue;

    /**
     * On result 1 the other arguments are the chosen settings; on result 0 they are all zero or
     * false.
     */
    public interface OnSettingdlgListener {
        void onResult(int result, int speedscale, int readTime,int showTextiMode, boolean origionalSound,boolean showDetail,boolean iscontinue);
    }

    public TextSettingsDialog(Context context, OnSettingdlgListener listener, int speedscale, int readTime,int showTextiMode, boolean origionalSound,boolean showDetail,boolean iscontinue) {
        m_context=context;
        m_listener = listener;

        m_View = View.inflate(m_context, R.layout.dialog_textsettings,null);
        m_Dialog = new Dialog(m_context,R.style.DialogTools);

        Button btOK =m_View.findViewById(R.id.btOK);
        Button btCancel =m_View.findViewById(R.id.btCancel);
        SeekBar sbSpeed = m_View.findViewById(R.id.sbSpeed);
        TextView tvSpeed =m_View.findViewById(R.id.tvSpeed);
        SeekBar sbReadTime = m_View.findViewById(R.id.sbReadTime);
        TextView tvReadTime =m_View.findViewById(R.id.tvReadTime);
        RadioGroup rgText = m_View.findViewById(R.id.rgText);
        RadioGroup rgVoice = m_View.findViewById(R.id.rgVoice);
        CheckBox cbDetail = m_View.findViewById(R.id.cbDetail);
        CheckBox cbContinue = m_View.findViewById(R.id.cbContinue);

        m_speedScale = speedscale;
        m_readTime = readTime;
        m_ShowTextMode = showTextiMode;
        m_Originalsound = origionalSound;
        m_ShowDetail = showDetail;
        m_Continue = iscontinue;

        // The offset of 3 is undone in the listener, e.g. speed 10 gives progress 7. No listener
        // is attached yet, so the label is built here.
        sbSpeed.setProgress(m_speedScale - 3);
        // The speed is shown as speed/10, e.g. 12 gives 1.2, and the tag chain puts 12 in the
        // under-13 band. The bands are below 6, 6–7, 8–9, exactly 10, 11–12, 13–15 and 16 up.
        String s = String.format(Locale.CHINESE,"语速：%.1f", (double) m_speedScale / 10);
        if (m_speedScale < 6)
            s += " 很慢";
        else if (m_speedScale < 8)
            s += " 较慢";
        else if (m_speedScale < 10)
            s += " 稍慢";
        else if (m_speedScale == 10)
            s += " 正常";
        else if (m_speedScale < 13)
            s += " 稍快";
        else if (m_speedScale < 16)
            s += " 较快";
        else
            s += " 很快";
        tvSpeed.setText(s);
        // For example, 5 seconds sets progress 4.
        sbReadTime.setProgress(m_readTime-1);
        tvReadTime.setText(String.format(Locale.CHINESE,"跟读预留时长：%d秒", m_readTime));

        // An input mode other than 1 or 2 checks rbENZH, which the listener later maps to 0.
        rgText.check(m_ShowTextMode==1?R.id.rbEn:(m_ShowTextMode==2?R.id.rbZh:R.id.rbENZH));
        rgVoice.check(m_Originalsound?R.id.rbOrigin:R.id.rbRecord);
        cbDetail.setChecked(m_ShowDetail);
        cbContinue.setChecked(m_Continue);

        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The inverse of the constructor offset, e.g. progress 9 gives speed 12.
                m_speedScale=progress+3;
                String s = String.format(Locale.CHINESE,"语速：%.1f", (double) m_speedScale / 10);
                if (m_speedScale < 6)
                    s+= " 很慢";
                else if (m_speedScale < 8)
                    s+= " 较慢";
                else if (m_speedScale < 10)
                    s+= " 稍慢";
                else if (m_speedScale == 10)
                    s+=  " 正常";
                else if (m_speedScale < 13)
                    s+=  " 稍快";
                else if (m_speedScale < 16)
                    s+= " 较快";
                else
                    s+=  " 很快";
                tvSpeed.setText(s);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbReadTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives 1 second, so the gap never goes below 1.
                m_readTime=progress+1;
                String s=String.format(Locale.CHINESE,"跟读预留时长：%d秒", m_readTime);
                tvReadTime.setText(s);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // rbENZH, or any other id, stores 0.
                m_ShowTextMode = (id==R.id.rbEn?1:(id==R.id.rbZh?2:0));
            }
        });

        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                m_Originalsound= id==R.id.rbOrigin;

            }
        });

        cbDetail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                m_ShowDetail = b;
            }
        });

        cbContinue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                m_Continue = b;
            }
        });

        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);

    }

    public void Show() {
        if (m_Dialog!=null && m_Dialog.getWindow() != null) {
            m_Dialog.getWindow().setContentView(m_View);
            m_Dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            m_Dialog.setCancelable(false);
            m_Dialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.btOK) {
            // The preference keys are fixed here, so the code that reads them must use the same
            // names.
            SharedPreferences sp = m_context.getApplicationContext().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("TextSpeed", m_speedScale);
            editor.putInt("ReadTime", m_readTime);
            editor.putInt("ShowTextMode", m_ShowTextMode);
            editor.putBoolean("OriginalSound",m_Originalsound);
            editor.putBoolean("ShowTextDetail",m_ShowDetail);
            editor.putBoolean("ReadTextContinue",m_Continue);
            // apply() writes in the background; the listener gets the same values right away.
            editor.apply();
            m_listener.onResult(1, m_speedScale,m_readTime, m_ShowTextMode,m_Originalsound,m_ShowDetail,m_Continue);
            m_Dialog.dismiss();
        }
        // OK has already dismissed the dialog on this thread, so only Cancel reaches this branch.
        if (m_Dialog!=null && m_Dialog.isShowing()) {
            m_listener.onResult(0, 0,0, 0,false,false,false);
            m_Dialog.dismiss();
        }
        }
}
