/*
 * Builds a playback-settings dialog from dialog_textsettings and loads its seek bars, radio groups
 * and check boxes from the constructor's values. As the user edits, it keeps six public fields in
 * step with the controls. Nothing is stored until OK: onClick then writes all six to the
 * YYTXGNShareFiles preferences and passes them to the listener with mark 1. Any button click that
 * finds the dialog still showing then sends mark 0 with all-zero values and closes it. The
 * listener must also be a SpeedChangeHandler, because onClick casts it to that type.
 */
package app.word.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.common.text.AudioConverter;

import com.brineria.xgntbkt.R;

import java.util.Locale;

public class SpeedDialog implements View.OnClickListener{

    /**
     * Held only so onClick can cast it to SpeedChangeHandler; SettingsListener itself declares no
     * methods.
     */
    public final SettingsListener listener;
    public final Dialog dialog;
    public final View view;
    public final Context context;

    /**
     * These are working copies of the settings. Each control's listener below overwrites one of
     * them as soon as it changes, so they hold unsaved edits until OK writes them out.
     */
    public int speed;
    /**
     * Seconds reserved for reading along, always the seek bar progress plus 1, so progress 0 gives
     * 1 second.
     */
    public int readTime;
    /**
     * 1 selects rbEn, 2 selects rbZh, and 0 stands for rbENZH.
     */
    public int showTextMode;
    public boolean originalSound;
    public boolean showTextDetail;
    public boolean readTextContinue;

    public interface SettingsListener {
    }
    public SpeedDialog(
        Context context, SettingsListener listener,
        int speed, int readTime,
        int showTextMode, boolean originalSound,
        boolean showTextDetail, boolean readTextContinue
    ) {
        this.context = context;
        this.listener = listener;
        // The layout is inflated with no parent, and every findViewById below expects these ids in
        // it; a missing id leaves a null view that fails at its first use.
        view= View.inflate(context, R.layout.dialog_textsettings,null);
        dialog = new Dialog(context, R.style.DialogTools);

        Button btOk = view.findViewById(R.id.btOK);
        Button btCancel = view.findViewById(R.id.btCancel);

        final SeekBar sbSpeed = view.findViewById(R.id.sbSpeed);
        final TextView tvSpeed = view.findViewById(R.id.tvSpeed);
        final SeekBar sbReadTime = view.findViewById(R.id.sbReadTime);
        final TextView tvReadTime = view.findViewById(R.id.tvReadTime);
        final RadioGroup rgText = view.findViewById(R.id.rgText);
        final RadioGroup rgVoice = view.findViewById(R.id.rgVoice);
        final CheckBox cbDetail = view.findViewById(R.id.cbDetail);
        final CheckBox cbContinue = view.findViewById(R.id.cbContinue);

        this.speed = speed;
        this.readTime = readTime;
        this.showTextMode = showTextMode;
        this.originalSound = originalSound;
        this.showTextDetail = showTextDetail;
        this.readTextContinue = readTextContinue;

        // speed is kept in tenths; the seek bar starts at 0.3
        sbSpeed.setProgress(speed - 3);
        // The label is set by hand here because sbSpeed's listener is attached only further down,
        // so the setProgress call above does not update it. The bands are below 6, 6 to 7, 8 to 9,
        // exactly 10, 11 to 12, 13 to 15, and 16 up, each adding its own suffix to the one-decimal
        // value.
        tvSpeed.setText(this.speed < 6 ?
            AudioConverter.newBuilder(String.format(
                Locale.CHINESE, "语速：%.1f",
                ((double) this.speed / 10.0)
            )).append(" 很慢").toString() :
        this.speed < 8 ?
            AudioConverter.newBuilder(String.format(
                Locale.CHINESE, "语速：%.1f",
                ((double) this.speed / 10.0)
            )).append(" 较慢").toString() :
        this.speed < 10 ?
            AudioConverter.newBuilder(String.format(
                Locale.CHINESE, "语速：%.1f",
                ((double) this.speed / 10.0)
            )).append(" 稍慢").toString() :
        this.speed == 10 ?
            AudioConverter.newBuilder(String.format(
                Locale.CHINESE, "语速：%.1f",
                ((double) this.speed / 10.0)
            )).append(" 正常").toString() :
        this.speed < 13 ?
            AudioConverter.newBuilder(String.format(
                Locale.CHINESE, "语速：%.1f",
                ((double) this.speed / 10.0)
            )).append(" 稍快").toString() :
        this.speed < 16 ?
            AudioConverter.newBuilder(String.format(
                Locale.CHINESE, "语速：%.1f",
                ((double) this.speed / 10.0)
            )).append(" 较快").toString() :
            AudioConverter.newBuilder(String.format(
                Locale.CHINESE, "语速：%.1f",
                ((double) this.speed / 10.0)
            )).append(" 很快").toString()
        );

        // Inverse of the listener's progress + 1, so a stored readTime of 5 puts the bar at 4.
        sbReadTime.setProgress(this.readTime - 1);
        tvReadTime.setText(String.format(
            Locale.CHINESE, "跟读预留时长：%d秒", this.readTime
        ));

        // Any value other than 1 or 2 checks rbENZH. The showTextMode field keeps that value until
        // the user picks another button.
        rgText.check(
            this.showTextMode == 1 ?
                R.id.rbEn :
                this.showTextMode == 2 ?
                    R.id.rbZh :
                    R.id.rbENZH
        );
        // Two buttons cover the boolean: true checks rbOrigin, false checks rbRecord.
        rgVoice.check(this.originalSound ? R.id.rbOrigin : R.id.rbRecord);

        cbDetail.setChecked(showTextDetail);
        cbContinue.setChecked(readTextContinue);

        sbSpeed.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener(){
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Turns bar position back into tenths. For example, progress 9 gives speed 12,
                    // shown as 1.2 with the band for values above 10 and below 13.
                    SpeedDialog.this.speed = progress + 3;
                    // This chain repeats the constructor's label chain. A change to a band
                    // boundary or suffix must be made in both places, or the label will differ
                    // between opening the dialog and dragging the bar.
                    tvSpeed.setText(SpeedDialog.this.speed < 6 ?
                        AudioConverter.newBuilder(String.format(
                            Locale.CHINESE, "语速：%.1f",
                            ((double) SpeedDialog.this.speed / 10.0)
                        )).append(" 很慢").toString() :
                    SpeedDialog.this.speed < 8 ?
                        AudioConverter.newBuilder(String.format(
                            Locale.CHINESE, "语速：%.1f",
                            ((double) SpeedDialog.this.speed / 10.0)
                        )).append(" 较慢").toString() :
                    SpeedDialog.this.speed < 10 ?
                        AudioConverter.newBuilder(String.format(
                            Locale.CHINESE, "语速：%.1f",
                            ((double) SpeedDialog.this.speed / 10.0)
                        )).append(" 稍慢").toString() :
                    SpeedDialog.this.speed == 10 ?
                        AudioConverter.newBuilder(String.format(
                            Locale.CHINESE, "语速：%.1f",
                            ((double) SpeedDialog.this.speed / 10.0)
                        )).append(" 正常").toString() :
                    SpeedDialog.this.speed < 13 ?
                        AudioConverter.newBuilder(String.format(
                            Locale.CHINESE, "语速：%.1f",
                            ((double) SpeedDialog.this.speed / 10.0)
                        )).append(" 稍快").toString() :
                    SpeedDialog.this.speed < 16 ?
                        AudioConverter.newBuilder(String.format(
                            Locale.CHINESE, "语速：%.1f",
                            ((double) SpeedDialog.this.speed / 10.0)
                        )).append(" 较快").toString() :
                        AudioConverter.newBuilder(String.format(
                            Locale.CHINESE, "语速：%.1f",
                            ((double) SpeedDialog.this.speed / 10.0)
                        )).append(" 很快").toString()
                    );
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            }
        );

        sbReadTime.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener(){
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Keeps readTime at 1 or more whatever the bar reports, and the label shows
                    // the new value straight away.
                    SpeedDialog.this.readTime = progress + 1;
                    tvReadTime.setText(String.format(
                        Locale.CHINESE, "跟读预留时长：%d秒", SpeedDialog.this.readTime
                    ));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            }
        );

        // Inverse of the constructor's mapping: rbEn gives 1, rbZh gives 2, and any other checked
        // id, including rbENZH, gives 0.
        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbEn) {
                    SpeedDialog.this.showTextMode = 1;
                } else if (checkedId == R.id.rbZh) {
                    SpeedDialog.this.showTextMode = 2;
                } else {
                    SpeedDialog.this.showTextMode = 0;
                }

            }

        }
                                     );
        // originalSound is true only while rbOrigin is checked; any other id in the group clears
        // it.
        rgVoice.setOnCheckedChangeListener(
            (group, checkedId) -> SpeedDialog.this.originalSound = checkedId == R.id.rbOrigin
        );
        cbDetail.setOnCheckedChangeListener(
            (buttonView, isChecked) -> SpeedDialog.this.showTextDetail = isChecked
        );
        cbContinue.setOnCheckedChangeListener(
            (buttonView, isChecked) -> SpeedDialog.this.readTextContinue = isChecked
        );

        btOk.setOnClickListener(this);
        btCancel.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        if(id==R.id.btOK){
            // The six key names must match whatever code reads these preferences back. apply()
            // writes asynchronously, so the values are held in memory at once but may not yet be
            // on disk.
            SharedPreferences.Editor registEditor =
                context.getApplicationContext().getSharedPreferences(
                    "YYTXGNShareFiles", Context.MODE_PRIVATE
                ).edit();
            registEditor.putInt("TextSpeed", speed);
            registEditor.putInt("ReadTime", readTime);
            registEditor.putInt("ShowTextMode", showTextMode);
            registEditor.putBoolean("OriginalSound", originalSound);
            registEditor.putBoolean("ShowTextDetail", showTextDetail);
            registEditor.putBoolean("ReadTextContinue", readTextContinue);
            registEditor.apply();

            // mark 1: settings were saved
            SpeedChangeHandler changeHandler = (SpeedChangeHandler) listener;
            // Sends the same six values just written to the preferences, so the caller can apply
            // them without reading the preferences back.
            changeHandler.applySettings(
                1, speed, readTime, showTextMode,
                originalSound, showTextDetail, readTextContinue
            );
            dialog.dismiss();
        }
        // Runs for both buttons. After OK it reports mark 0 only if the dialog is still showing at
        // this point; Cancel reaches only this branch, which sends zeros and false in place of the
        // edited values.
        if(dialog!=null){
            if(dialog.isShowing()){
                // mark 0: dialog closed without saving
                ((SpeedChangeHandler) listener).applySettings(0, 0, 0, 0, false, false, false);
                dialog.dismiss();
            }
        }
    }
}
