package app.audio.recording;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

/**
 * After start, polls until the last frame is the current one, then calls finishAnimation once.
 */
public class OneShotAnimationDrawable extends AnimationDrawable {

	/**
	 * Notified when the animation has reached its last frame.
	 */
	public static interface AnimationEndListener {
		void onAnimationEnd();
	}

	public final AnimationEndListener endListener;

	public final Handler handler;

	public int frameDelay;

	public final Runnable frameChecker;

	@Override
	public void start() {
		super.start();
		// The first check waits frameDelay, which is 0 unless set beforehand. Later checks wait
		// 100 ms.
		handler.postDelayed(frameChecker, frameDelay);
	}
	@Override
	public void stop() {
		super.stop();
		handler.removeCallbacks(frameChecker);
	}
	
	/**
	 * The listener is told and the animation stopped only when endListener is set. The pending
	 * check is always removed, so polling ends either way.
	 */
	public static void finishAnimation(OneShotAnimationDrawable animation) {
		if (animation.endListener != null) {
			animation.endListener.onAnimationEnd();
			animation.stop();
		}
		animation.handler.removeCallbacks(animation.frameChecker);
	}

	/**
	 * Construct a one-shot animation that polls until its last frame is shown.
	 * @param endListener notified once the last frame has been reached.
	 */
	public OneShotAnimationDrawable(AnimationEndListener endListener) {
		super();
		this.endListener = endListener;
		this.setOneShot(true);
		this.handler = new Handler();
		this.frameChecker = new Runnable() {
			@Override
			public void run() {
				// Compares drawables by reference against the last frame.
				if(OneShotAnimationDrawable.this.getFrame(OneShotAnimationDrawable.this.getNumberOfFrames() - 1) != OneShotAnimationDrawable.this.getCurrent()) {
					OneShotAnimationDrawable.this.frameDelay = 100;
					OneShotAnimationDrawable.this.handler.postDelayed(OneShotAnimationDrawable.this.frameChecker, OneShotAnimationDrawable.this.frameDelay);
				}
				else {
					finishAnimation(OneShotAnimationDrawable.this);
				}
			}
		};
	}
}
