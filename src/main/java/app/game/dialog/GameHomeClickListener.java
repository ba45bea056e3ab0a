/*
 * On any click, uses the navigation controller of the given gameHome's activity to open the
 * id_gamelinkunit destination, passing no arguments or options.
 */
package app.game.dialog;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.games.gameHome;

public class GameHomeClickListener implements View.OnClickListener {
    public final gameHome home;

    public GameHomeClickListener(gameHome home){
        this.home = home;
    }

    @Override
    public void onClick(View view) {
        home.activity.navController.navigate(
                R.id.id_gamelinkunit, null, null);
    }
}
