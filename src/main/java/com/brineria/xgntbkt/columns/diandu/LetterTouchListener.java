/*
 * Tracks one gesture per touch in FilmPlayPortrait's fields. DOWN records the start point and
 * marks the gesture as default; each MOVE beyond dpOffset seeks or changes the volume and moves
 * the start point. UP toggles the controls only if no such move happened.
 */
package com.brineria.xgntbkt.columns.diandu;

import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;

import com.brineria.xgntbkt.columns.wordvideo.FilmPlayPortrait;

/**
 * FilmPlayPortrait's video surface: a tap shows or hides the controls, a sideways drag moves the
 * video, an upward or downward drag turns the volume up or down.
 */
public class LetterTouchListener implements View.OnTouchListener {
    private final int id;
    private final FilmPlayPortrait owner;

    public LetterTouchListener(int id, FilmPlayPortrait owner) {
        this.id = id;
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                owner.touchStartX = x;
                owner.touchStartY = y;
                owner.gestureType = FilmPlayPortrait.defaultFlag;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - owner.touchStartX, dy = y - owner.touchStartY;
                // Moves smaller than dpOffset on both axes are ignored, so a slightly shaky tap
                // still counts as a tap.
                if (Math.abs(dx) < owner.dpOffset && Math.abs(dy) < owner.dpOffset) break;
                // The larger axis decides, and horizontal wins ties: dx 30 with dy 30 seeks.
                if (Math.abs(dx) >= Math.abs(dy)) {
                    int duration = owner.videoView.getDuration();
                    // A drag across the full screen width spans the whole duration: dx 72 on a 720
                    // px screen with 100000 ms seeks 10000 ms forward, clamped to 0..duration.
                    int target = Math.max(0, Math.min(duration, owner.videoView.getCurrentPosition() + (int) (dx / owner.screenWidth * duration)));
                    owner.videoView.seekTo(target);
                    owner.playTimeView.setText(FilmPlayPortrait.formatTime(target));
                } else {
                    int max = owner.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Upward drags have a negative dy, so subtracting raises the volume. A full
                    // screen height spans three times the maximum: dy -128 on 1280 px with max 15
                    // gives -4.5, cast to -4, adding 4.
                    int volume = owner.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - (int) (dy / owner.screenHeight * max * 3);
                    volume = Math.max(0, Math.min(max, volume));
                    owner.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    // The volume is shown as a percentage, and max 0 gives 0 to avoid dividing by
                    // zero.
                    owner.soundOn.show(max == 0 ? 0 : volume * 100f / max);
                }
                owner.gestureType = 1;
                // Resetting the start point makes each step relative to the last move, so seeks
                // and volume changes add up along the drag.
                owner.touchStartX = x;
                owner.touchStartY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (owner.gestureType == FilmPlayPortrait.defaultFlag) {
                    FilmPlayPortrait.toggleControls(owner);
                }
                break;
            default:
                break;
        }
        // Consuming every event keeps MOVE and UP coming to this listener.
        return true;
    }
}
