/*
 * Advances an AutoSwitchImageView to its next image when the current animation ends, then fades
 * the new image in. It schedules the view's switch callback 5.5 seconds after the fade finishes,
 * so each pass leads to the next. The index state lives on the view (currentIndex, random, loop),
 * and this listener reads and updates it.
 */
package app.audio.recording;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.brineria.xgntbkt.utilitis.AutoSwitchImageView;

import java.util.Random;

public class ImageSwitchListener implements Animation.AnimationListener {
    public final AutoSwitchImageView imageView;
    public final AutoSwitchImageView.SwitchCallback callback;

    public ImageSwitchListener(AutoSwitchImageView imageView, AutoSwitchImageView.SwitchCallback callback) {
        this.imageView = imageView;
        this.callback = callback;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        int index;
        // imageResIds must not be empty: nextInt(0) throws, and the sequential branch would index
        // -1.
        if (imageView.random) {
            index = new Random().nextInt(imageView.imageResIds.length);
            imageView.currentIndex = index;
        } else {
            if (imageView.currentIndex == imageView.imageResIds.length - 1 && imageView.loop) {
                index = 0;
                imageView.currentIndex = index;
            } else {
                // Without loop the index stops at the last image: with three ids and currentIndex
                // 2, min(3, 2) keeps 2.
                index = Math.min(imageView.currentIndex + 1, imageView.imageResIds.length - 1);
                imageView.currentIndex = index;
            }
        }
        imageView.setImageResource(imageView.imageResIds[imageView.currentIndex]);
        AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
        animation1.setDuration(830L);
        // Fill after keeps the image fully opaque once the 830 ms fade ends.
        animation1.setFillAfter(true);
        imageView.startAnimation(animation1);
        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.postDelayed(callback, 5500L);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
