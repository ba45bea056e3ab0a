/*
 * Removes the activity's top layout from view when the animation this listener is attached to
 * ends; only the end callback is overridden here.
 */
package app.video.playback.controls;

import android.view.View;
import android.view.animation.Animation;

import com.brineria.xgntbkt.columns.video.FilmPlayOnActivity;

public class ControlsHideAnimationListener extends FilmPlayOnActivity.EmptyAnimationListener
{
    public final FilmPlayOnActivity activity;


    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE also frees the layout's space.
        activity.topLayout.setVisibility(View.GONE);
    }

    public ControlsHideAnimationListener(FilmPlayOnActivity activity)
    {
        super();
        this.activity = activity;
    }
}
