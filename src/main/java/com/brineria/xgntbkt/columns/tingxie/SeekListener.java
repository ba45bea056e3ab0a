/*
 * Applies a slider change on one of the four dictation pages. The page field for the slider's kind
 * takes the mapped value, the matching label shows it, and the value is saved under the page
 * prefix plus Interval, Repeat or Speed. speedText turns a speed given in tenths into the label
 * text.
 */
package com.brineria.xgntbkt.columns.tingxie;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The dictation pages' sliders (0 interval, 1 repeats, 2 speed): the page takes the new value, its
 * label shows it and it is kept in the page's preferences.
 */
public class SeekListener implements SeekBar.OnSeekBarChangeListener {
    private final Object page;
    private final int kind;

    public SeekListener(Object page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes not made by the user are ignored, so setting a slider's progress in code neither
        // updates the page nor writes preferences.
        if (!fromUser) return;
        String prefix;
        TextView label;
        int value;
        if (page instanceof DtWordOnline) {
            DtWordOnline f = (DtWordOnline) page;
            prefix = "DTWordOnline";
            label = kind == 0 ? f.intervalLabel : kind == 1 ? f.repeatLabel : f.speedLabel;
            // Each assignment is both stored and used as the value: progress 0 gives an interval
            // of 0 s, a repeat count of 1 and a speed of 3, so repeats start at one and speed at
            // 0.3 of normal.
            value = kind == 0 ? (f.interval = progress) : kind == 1 ? (f.repeatCount = progress + 1) : (f.speed = progress + 3);
        } else if (page instanceof DtWordPaper) {
            DtWordPaper f = (DtWordPaper) page;
            prefix = "DTWord";
            label = kind == 0 ? f.tv_interval : kind == 1 ? f.tv_repeat : f.tv_speed;
            value = kind == 0 ? (f.interval_num = progress) : kind == 1 ? (f.repetition = progress + 1) : (f.speedlevel = progress + 3);
        } else if (page instanceof DtTextOnline) {
            DtTextOnline f = (DtTextOnline) page;
            prefix = "DTTextOnline";
            label = kind == 0 ? f.intervalLabel : kind == 1 ? f.repeatLabel : f.speedLabel;
            // The online text page offsets its interval by two, so progress 0 means 2 seconds
            // here, where the other pages give 0.
            value = kind == 0 ? (f.intervalSeconds = progress + 2) : kind == 1 ? (f.repeatCount = progress + 1) : (f.playbackSpeed = progress + 3);
        } else {
            DtTextPaper f = (DtTextPaper) page;
            prefix = "DTText";
            label = kind == 0 ? f.intervalText : kind == 1 ? f.repeatText : f.speedText;
            value = kind == 0 ? (f.interval = progress) : kind == 1 ? (f.repeatCount = progress + 1) : (f.speed = progress + 3);
        }
        String key;
        if (kind == 0) {
            key = "Interval";
            label.setText(String.format(Locale.getDefault(), "读音间隔：%d秒", value));
        } else if (kind == 1) {
            key = "Repeat";
            label.setText(String.format(Locale.getDefault(), "重复次数：%d次", value));
        } else {
            key = "Speed";
            label.setText(speedText(value));
        }
        // All four pages share one private preferences file, and the prefix keeps their keys
        // apart, for example DTWordOnlineSpeed; apply writes the change in the background.
        SharedPreferences.Editor editor = seekBar.getContext().getApplicationContext()
                .getSharedPreferences("WSXGNYYQSBTBKTFiles", Context.MODE_PRIVATE).edit();
        editor.putInt(prefix + key, value);
        editor.apply();
    }

    /** "语速：1.0 正常" for speed 10 (tenths of normal), as the pages label it. */
    static String speedText(int speed) {
        // Locale.CHINESE keeps a point as the decimal mark. For example, 7 gives 语速：0.7 较慢, 12
        // gives 1.2 稍快, 13 gives 1.3 较快, and 16 or more gives 很快.
        String text = String.format(Locale.CHINESE, "语速：%.1f", speed / 10.0);
        if (speed < 6) return text + " 很慢";
        if (speed < 8) return text + " 较慢";
        if (speed < 10) return text + " 稍慢";
        if (speed == 10) return text + " 正常";
        if (speed < 13) return text + " 稍快";
        if (speed < 16) return text + " 较快";
        return text + " 很快";
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
