/*
 * Shows the sound and playback settings and keeps them in step with MainApp.settings and the
 * "YYTXGNShareFiles" shared preferences. The switches and bars are first set from the current
 * settings, and only then are listeners attached. Each listener writes the new value both to the
 * in-memory settings and to its preference key. The repeat bar is zero-based, so it maps to a
 * count one higher than its position.
 */
package com.brineria.xgntbkt.columns.settings;

import app.audio.recording.TaskExecutors;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.util.Locale;

public class SoundSetting extends TaskExecutors {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "SoundSetting";
        layoutId = R.layout.fragment_soundsetting;

        return inflater.inflate(R.layout.fragment_soundsetting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SwitchCompat soundSwitch = rootView.findViewById(R.id.swSound);
        SwitchCompat soundLetter = rootView.findViewById(R.id.swLetterSound);
        SwitchCompat autoNext = rootView.findViewById(R.id.swAutonext);
        SeekBar seekInterval = rootView.findViewById(R.id.sbInterval);
        SeekBar seekRepeat = rootView.findViewById(R.id.sbRepeat);
        final TextView tvInterval = rootView.findViewById(R.id.tvInterval);
        final TextView tvRepeat = rootView.findViewById(R.id.tvRepeat);

        // These initial values are set before any listener is attached, so filling in the screen
        // does not write preferences or stop playback.
        soundSwitch.setChecked(MainApp.settings.openAudio);

        soundLetter.setChecked(MainApp.settings.letterAudio);

        autoNext.setChecked(MainApp.settings.autoPlay);

        // The interval bar covers 0 to 8 seconds. The repeat bar covers positions 0 to 4, which
        // are counts 1 to 5.
        seekInterval.setMax(8);
        seekRepeat.setMax(4);

        seekInterval.setProgress(MainApp.settings.intervalSeconds);
        tvInterval.setText(String.format(Locale.CHINESE, "读音间隔：%d秒", MainApp.settings.intervalSeconds));

        // The stored repeat count starts at 1, while the bar starts at 0. For example, maxPlayCount 3
        // puts the bar at 2.
        seekRepeat.setProgress(MainApp.settings.maxPlayCount - 1);
        tvRepeat.setText(String.format(Locale.CHINESE, "重复次数：%d次", MainApp.settings.maxPlayCount));

        //设置伴随音乐
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                MainApp.settings.openAudio = b;
                SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean("OpenAudio", b);
                // apply writes to disk in the background, while the in-memory setting above takes
                // effect at once.
                edit.apply();

                //开启时停止当前播放
                if (b) activity.stopPlayback();
            }
        });

        //设置发音
        soundLetter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Playback stops before the setting changes, whichever way the switch is turned.
                activity.stopPlayback();
                MainApp.settings.letterAudio = b;
                SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean("LetterSound", b);
                edit.apply();
            }
        });

        //自动翻页
        autoNext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Stops playback before autoPlay changes, so the new value applies from the next
                // playback.
                activity.stopPlayback();
                MainApp.settings.autoPlay = b;
                SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean("AutoNext", b);
                edit.apply();
            }
        });

        //读音间隔
        seekInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser flag is not checked, so every progress change updates the label and
                // saves the value. A progress of 0 is saved as a zero-second interval.
                tvInterval.setText(String.format(Locale.CHINESE, "读音间隔：%d秒", progress));
                MainApp.settings.intervalSeconds = progress;
                SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putInt("AutoNextInterval", progress);
                edit.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        //播放次数
        seekRepeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts the zero-based bar position to a count. For example, position 4 stores
                // and shows 5 repeats under "AutoNextRepeat".
                int rep = progress + 1;
                tvRepeat.setText(String.format(Locale.CHINESE, "重复次数：%d次", rep));

                MainApp.settings.maxPlayCount = rep;
                SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putInt("AutoNextRepeat", rep);
                edit.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

}
