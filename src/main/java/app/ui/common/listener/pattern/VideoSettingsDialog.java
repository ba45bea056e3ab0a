/*
 * Builds a playback settings dialog whose radio groups and checkbox edit four fields: text display
 * mode, what happens on completion, original versus recorded sound, and continuous reading. The
 * constructor copies the starting values into those fields and into the widgets. Listeners then
 * keep the fields in step with each change. OK stores the fields in SharedPreferences and reports
 * them through the callback, while Cancel reports zeros.
 */
package app.ui.common.listener.pattern;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.pattern.patternFollow;

public class VideoSettingsDialog implements View.OnClickListener {
    public final Context context;
    public final Callback callback;
    public final Dialog dialog;
    public final View dialogView;

    public int showTextMode; // 0:显示中英文  1:显示英文  2:显示中文
    public int completeMode; // 0:停止播放  1:重新播放  2:播放下一个
    public boolean originalSound, continueReading; // 是否为原声，是否连续读

    public VideoSettingsDialog(Context context, Callback callback, int showTextMode, boolean originalSound, boolean continueReading, int completeMode) {
        this.context = context;
        this.callback = callback;
        dialogView = View.inflate(context, R.layout.dialog_videosettings, null);
        dialog = new Dialog(context, R.style.DialogTools);

        Button buttonOk = (Button) dialogView.findViewById(R.id.btOK);
        Button buttonCancel = (Button) dialogView.findViewById(R.id.btCancel);
        RadioGroup rgText = (RadioGroup) dialogView.findViewById(R.id.rgText);
        RadioGroup rgVoice = (RadioGroup) dialogView.findViewById(R.id.rgVoice);
        RadioGroup rgOnComplete = (RadioGroup) dialogView.findViewById(R.id.rgOnComplete);
        CheckBox cbContinue = (CheckBox) dialogView.findViewById(R.id.cbContinue);

        // The play-next option is hidden, yet a completeMode of 2 still checks it, leaving no
        // visible choice selected.
        RadioButton rbPlayNext = (RadioButton) dialogView.findViewById(R.id.rbPlayNext);
        rbPlayNext.setVisibility(View.GONE);
        this.showTextMode = showTextMode;
        this.completeMode = completeMode;
        this.originalSound = originalSound;
        this.continueReading = continueReading;
        // Values other than 1 or 2 select both languages, e.g. 5 checks rbENZH, and the listener
        // below then maps that back to 0.
        rgText.check(showTextMode == 1 ? R.id.rbEn : (showTextMode == 2 ? R.id.rbZh : R.id.rbENZH));
        if (completeMode == 1) rgOnComplete.check(R.id.rbRecycle);
        else if (completeMode == 2) rgOnComplete.check(R.id.rbPlayNext);
        else rgOnComplete.check(R.id.rbStop);
        rgVoice.check(originalSound ? R.id.rbOrigin : R.id.rbRecord);
        cbContinue.setChecked(continueReading);
        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                VideoSettingsDialog.this.showTextMode = checkedId == R.id.rbEn ? 1 : (checkedId == R.id.rbZh ? 2 : 0);
            }
        });
        rgOnComplete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Unknown ids fall back to 0, the same value the stop choice maps to.
                VideoSettingsDialog.this.completeMode = checkedId == R.id.rbRecycle ? 1 : (checkedId == R.id.rbPlayNext ? 2 : 0);
            }
        });
        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                VideoSettingsDialog.this.originalSound = checkedId == R.id.rbOrigin;
            }
        });
        cbContinue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VideoSettingsDialog.this.continueReading = isChecked;
            }
        });
        buttonOk.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btOK) {
            // Values go to the private YYTXGNShareFiles preferences; apply writes asynchronously,
            // so the callback can run before the disk write finishes.
            SharedPreferences cfg = context.getApplicationContext().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = cfg.edit();
            editor.putInt("PatternShowTextMode", showTextMode);
            editor.putInt("PatternCompleteMode", completeMode);
            editor.putBoolean("PatternOriginalSound", originalSound);
            editor.putBoolean("PatternReadTextContinue", continueReading);
            editor.apply();
            ((patternFollow.SettingsClickListener.SettingsCallback) callback).onSettingsChanged(1, showTextMode, originalSound, continueReading, completeMode);
            // OK passes 1 as the callback's first argument, along with the edited values.
            dialog.dismiss();
        }
        // Also reached after OK, but OK's dismiss on the UI thread clears isShowing, so normally
        // only Cancel reports 0 with zeroed values.
        if (dialog != null && dialog.isShowing()) {
            ((patternFollow.SettingsClickListener.SettingsCallback) callback).onSettingsChanged(0, 0, false, false, 0);
            dialog.dismiss();
        }
    }

    /**
     * Declares no methods; onClick casts the callback to
     * patternFollow.SettingsClickListener.SettingsCallback, so a callback of any other type throws
     * ClassCastException on click.
     */
    public interface Callback {}
}
