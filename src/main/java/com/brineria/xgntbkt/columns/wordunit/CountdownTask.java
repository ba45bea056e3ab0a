package com.brineria.xgntbkt.columns.wordunit;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.brineria.xgntbkt.columns.diandu.DianduMain;
import com.brineria.xgntbkt.columns.tingxie.DtTextOnline;
import com.brineria.xgntbkt.columns.tingxie.DtTextPaper;
import com.brineria.xgntbkt.columns.tingxie.DtWordOnline;
import com.brineria.xgntbkt.columns.tingxie.DtWordPaper;

/**
 * Runs for as long as a page's current clip plays, then moves the page on. Dictation pages (13
 * text online, 14 text paper, 15 word online, 16 word paper) replay the item after the interval
 * until it has played its repeat count; the paper pages then go on to the next item, the online
 * pages wait for the answer. Point-reading (1) goes on to the next sentence, except in mode 2 (one
 * sentence at a time); mode 3 starts again after the last one.
 */
public class CountdownTask extends CountDownTimer {
    private final Object page;
    private final int id;

    public CountdownTask(Object page, long millis, int id) {
        super(Math.max(1, millis), Math.max(1, millis));
        this.page = page;
        this.id = id;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        if (page instanceof DianduMain) {
            DianduMain f = (DianduMain) page;
            if (f.currentItem == null || f.mediaPlayer == null) return;
            int next = f.currentItem.position + 1;
            if (f.playMode != 2 && next < f.dialogEntries.size()) {
                f.playDialog(next, false);
            } else if (f.playMode == 3) {
                f.playDialog(0, true);
            } else {
                DianduMain.resetToPlay(f);
            }
        } else if (page instanceof DtWordOnline) {
            DtWordOnline f = (DtWordOnline) page;
            if (f.currentItem == null) return;
            if (++f.playMode < f.repeatCount) {
                later(f.handler == null ? (f.handler = new Handler(Looper.getMainLooper())) : f.handler, f.interval,
                        () -> DtWordOnline.playWord(f, f.currentItem.position, false));
            } else {
                DtWordOnline.pausePlayback(f);
            }
        } else if (page instanceof DtTextOnline) {
            DtTextOnline f = (DtTextOnline) page;
            if (f.currentItem == null) return;
            if (++f.playIndex < f.repeatCount) {
                later(f.handler == null ? (f.handler = new Handler(Looper.getMainLooper())) : f.handler, f.intervalSeconds,
                        () -> DtTextOnline.playItem(f, f.currentItem.position, false));
            } else {
                DtTextOnline.pausePlayback(f);
            }
        } else if (page instanceof DtWordPaper) {
            DtWordPaper f = (DtWordPaper) page;
            if (f.currentWord == null) return;
            int position = f.currentWord.position;
            if (++f.repeatCycle >= f.repetition) {
                f.repeatCycle = 0;
                position = position + 1 < f.mAdapter.items.size() ? position + 1 : f.is_looping ? 0 : -1;
            }
            if (position < 0) {
                DtWordPaper.pausePlayback(f);
                return;
            }
            final int at = position;
            later(f.mHandler = new Handler(Looper.getMainLooper()), f.interval_num, () -> DtWordPaper.playWord(f, at));
        } else if (page instanceof DtTextPaper) {
            DtTextPaper f = (DtTextPaper) page;
            if (f.currentItem == null) return;
            int position = f.currentItem.position;
            if (++f.playIndex >= f.repeatCount) {
                f.playIndex = 0;
                position = position + 1 < f.adapter.items.size() ? position + 1 : f.loop ? 0 : -1;
            }
            if (position < 0) {
                DtTextPaper.pausePlayback(f);
                return;
            }
            final int at = position;
            later(f.handler == null ? (f.handler = new Handler(Looper.getMainLooper())) : f.handler, f.interval, () -> DtTextPaper.PlayItem(f, at));
        }
    }

    private static void later(Handler handler, int seconds, Runnable step) {
        handler.postDelayed(step, seconds * 1000L);
    }

    /**
     * An online dictation item was answered right: the next one plays with a new blank answer
     * line; after the last one the list starts again when looping, else the dictation is done.
     */
    public static void nextItem(Object page) {
        if (page instanceof DtWordOnline) {
            DtWordOnline f = (DtWordOnline) page;
            int next = f.currentItem.position + 1;
            if (next >= f.wordAdapter.items.size()) {
                if (!f.loop) {
                    DtWordOnline.pausePlayback(f);
                    Toast.makeText(f.activity, "听写完成！", Toast.LENGTH_SHORT).show();
                    return;
                }
                next = 0;
            }
            f.playMode = 0;
            DtWordOnline.playWord(f, next, true);
        } else {
            DtTextOnline f = (DtTextOnline) page;
            int next = f.currentItem.position + 1;
            if (next >= f.adapter.items.size()) {
                if (!f.loopEnabled) {
                    DtTextOnline.pausePlayback(f);
                    Toast.makeText(f.activity, "听写完成！", Toast.LENGTH_SHORT).show();
                    return;
                }
                next = 0;
            }
            f.playIndex = 0;
            DtTextOnline.playItem(f, next, true);
        }
    }
}
