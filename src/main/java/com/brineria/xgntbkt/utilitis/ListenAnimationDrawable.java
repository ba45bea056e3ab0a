/*
 * Plays a frame animation once and reports its start and end through OnAnimationListener, finding
 * the end by polling because AnimationDrawable gives no completion callback. start posts a check
 * after totalDuration. The check repeats every 100 ms until the last frame is current, then stops
 * the animation and notifies the listener.
 */
package com.brineria.xgntbkt.utilitis;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

/**
 * Listen Animation Drawable.
 * 播报语音动画类
 * */


public class ListenAnimationDrawable extends AnimationDrawable {
    /**
     * Delay before the first end check; it is 0 until setDuration is called, and then the first
     * check runs immediately.
     */
    private int totalDuration;
    private final Handler handler;
    private final Runnable runnable;
    private final OnAnimationListener animateListener;

    public  ListenAnimationDrawable(OnAnimationListener listener) {
        super();
        animateListener = listener;
        setOneShot(true);
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // When the last frame is not yet current, the check runs again in 100 ms; this
                // also overwrites totalDuration, so a later start waits only 100 ms before its
                // first check.
                if (getFrame(getNumberOfFrames() - 1) != getCurrent()){
                    totalDuration = 100;
                    handler.postDelayed(runnable, totalDuration);
                } else {
                    unRunning();
                }
            }
        };
    }

    private void unRunning(){
        if (animateListener != null){
            animateListener.onEnd();
            stop();
        }
        handler.removeCallbacks(runnable);
    }

    public void setDuration(int duration) {
        // A non-positive duration means the sum of the frame durations, e.g. frames of 100, 150
        // and 250 ms give 500 ms; only frames added before this call are counted.
        if (duration > 0) {
            totalDuration = duration;
        } else {
            totalDuration = 0;
            for (int i = 0; i < getNumberOfFrames(); i++) {
                totalDuration += getDuration(i);
            }
        }
    }

    @Override
    public void start() {
        super.start();
        handler.postDelayed(runnable, totalDuration);
        if(animateListener != null){
            animateListener.onStart();
        }
    }

    @Override
    public void stop() {
        super.stop();
        handler.removeCallbacks(runnable);
    }

    public interface OnAnimationListener {
        void onStart();
        void onEnd();
    }
}
