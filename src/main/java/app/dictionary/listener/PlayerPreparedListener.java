package app.dictionary.listener;

import android.media.MediaPlayer;

import com.brineria.xgntbkt.columns.Dictionary;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
	public final Dictionary context;
/**
 * Setup runs only while the page is not paused: looping off, scale to fit, and a buffering info
 * listener.
 */
@Override public final void onPrepared(MediaPlayer mp) { if (!context.paused) { mp.setLooping(false); mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT); mp.setOnInfoListener(new BufferingInfoListener(context)); } }
public PlayerPreparedListener(Dictionary cxt) { this.context = cxt; }
}
