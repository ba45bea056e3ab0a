/*
 * Modal dialog for four video playback settings: text display mode, original sound or recording,
 * continuous reading, and the action on completion. The constructor inflates the layout, seeds the
 * controls from the given values and copies those values into fields, which the control listeners
 * update as the user changes choices. Nothing is stored until OK, which writes the fields to
 * shared preferences and reports them to the listener with code 1. show() must be called to
 * display the dialog, and it closes only through its buttons.
 */
package app.video.playback.controls;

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

public class SettingsDialog implements View.OnClickListener {

    public final SettingsListener listener;

    public final Dialog dialog;
    public final Context context;

    public interface SettingsListener {
        /**
         * resultCode is 1 with the chosen values after OK, and 0 with zero and false values when
         * Cancel closes the dialog.
         */
        void onSettingsSaved(int resultCode, int textType, boolean onlyVoice, boolean isContinue, int onComplete);
    }

    public final View contentView;
    /**
     * 1 checks rbEn, 2 checks rbZh, and any other value checks rbENZH.
     */
    public int textMode;
    public boolean originalSound;
    public boolean continueReading;
    /**
     * 1 checks rbRecycle, 2 checks rbPlayNext, and any other value checks rbStop.
     */
    public int onCompleteMode ;

    public SettingsDialog(Context context, SettingsListener listener, int textMode, boolean originalSound, boolean continueReading, int onCompleteMode) {

        this.context = context;
        this.listener = listener;

        contentView = View.inflate(context, R.layout.dialog_videosettings, null);
        dialog = new Dialog(context, R.style.DialogTools);

        // 使用findViewById进行初始化
        Button btOK = contentView.findViewById(R.id.btOK);
        Button btCancel = contentView.findViewById(R.id.btCancel);
        RadioGroup rgText = contentView.findViewById(R.id.rgText);
        RadioGroup rgVoice = contentView.findViewById(R.id.rgVoice);
        RadioGroup rgOnComplete = contentView.findViewById(R.id.rgOnComplete);
        CheckBox cbContinue = contentView.findViewById(R.id.cbContinue);

        // 设置成员变量
        this.textMode = textMode;
        this.onCompleteMode = onCompleteMode;
        this.originalSound = originalSound;
        this.continueReading = continueReading;

        // 初始化默认选择
        rgText.check(textMode == 1 ? R.id.rbEn : textMode == 2 ? R.id.rbZh : R.id.rbENZH);
        rgOnComplete.check(this.onCompleteMode == 1 ? R.id.rbRecycle : this.onCompleteMode == 2 ? R.id.rbPlayNext : R.id.rbStop);
        rgVoice.check(this.originalSound ? R.id.rbOrigin : R.id.rbRecord);
        cbContinue.setChecked(this.continueReading);

        // 设置监听器
        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reverse mapping: any id other than rbEn or rbZh yields 0, so choosing rbENZH
                // stores 0.
                SettingsDialog.this.textMode = checkedId == R.id.rbEn ? 1 : checkedId == R.id.rbZh ? 2 : 0;
            }
        });

        rgOnComplete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SettingsDialog.this.onCompleteMode = checkedId == R.id.rbRecycle ? 1 : checkedId == R.id.rbPlayNext ? 2 : 0;
            }
        });

        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any button other than rbOrigin sets false.
                SettingsDialog.this.originalSound = checkedId == R.id.rbOrigin;
            }
        });

        cbContinue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsDialog.this.continueReading = isChecked;
            }
        });

        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);

    }

    public void show() {
        // Without a window the call does nothing, and the dialog is never shown.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(contentView);
            // Width is 88% of MainApp.screenWidth, truncated: 1080 gives 950.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            // The back key and outside taps do not close the dialog, so only OK or Cancel ends it.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btOK) {
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            SharedPreferences pref = context.getApplicationContext().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("VideoShowTextMode", textMode);
            editor.putInt("OnCompleteMode", onCompleteMode);
            editor.putBoolean("VideoOriginalSound", originalSound);
            editor.putBoolean("VideoReadTextContinue", continueReading);
            editor.apply();
            listener.onSettingsSaved(1, textMode, originalSound, continueReading, onCompleteMode);
            dialog.dismiss();
        }

        // Cancel reaches only this block: the listener gets result code 0 with zeroed values, and
        // nothing is saved.
        if (dialog != null && dialog.isShowing()) {
            listener.onSettingsSaved(0, 0, false,false, 0);
            dialog.dismiss();
        }
    }
}
