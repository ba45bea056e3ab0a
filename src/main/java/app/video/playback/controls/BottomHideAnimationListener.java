/*
 * Listens to an animation in FilmPlayOnActivity and, when it finishes, removes the activity's
 * bottom layout from view.
 */
package app.video.playback.controls;

import android.view.View;
import android.view.animation.Animation;

import com.brineria.xgntbkt.columns.video.FilmPlayOnActivity;

public class BottomHideAnimationListener extends FilmPlayOnActivity.EmptyAnimationListener {

    public final FilmPlayOnActivity activity;

    public BottomHideAnimationListener(FilmPlayOnActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so the layout also gives up its space once the animation is
        // over.
        activity.bottomLayout.setVisibility(View.GONE);
    }
}
