package app.game.dialog;

import app.ui.common.PurchaseDialog;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.games.gameLink;
import com.brineria.xgntbkt.columns.games.GameLinkItem;

/**
 * Next (true) moves on to another link game. Back (false) returns to the link unit screen.
 */
public class GameLinkResultHandler implements GameFinishDialog.ResultListener {
    public final gameLink link;

    public GameLinkResultHandler(gameLink link){
        this.link = link;
    }


    @Override
    public void onResult(boolean b) {
        if(b){
            link.mainActivity.playClickSound();
            // A lastTabIndex of -100 takes a separate path that advances writeIndex. Moving on
            // needs a paid or unlocked app, otherwise the purchase dialog opens.
            if(link.mainActivity.lastTabIndex==-100){
                if(MainApp.settings.isPaid() || MainApp.settings.unlocked) {
                    link.mainActivity.writeIndex = link.mainActivity.writeIndex + 1;
                    link.mainActivity.navController.navigate(
                            R.id.id_gamelink, null, null);
                }else {
                    PurchaseDialog purchaseDialog = new PurchaseDialog(link.mainActivity);
                    purchaseDialog.show();
                }
            }else{
                // The next item is at lastTabIndex + 1. A null item sends the user back to the
                // unit screen.
                GameLinkItem gameLinkItem = link.mainActivity.gameLinkItems.get(link.mainActivity.lastTabIndex + 1);
                if (gameLinkItem == null) {
                    link.mainActivity.navController.navigate(
                            R.id.id_gamelinkunit, null, null);
                } else {
                    // At access level zero or below, return to the unit screen and open purchase
                    // over it. Otherwise advance lastTabIndex before reopening id_gamelink.
                    if (gameLinkItem.accessLevel <= 0) {
                        link.mainActivity.navController.navigate(
                                R.id.id_gamelinkunit, null, null);
                        PurchaseDialog purchaseDialog = new PurchaseDialog(link.mainActivity);
                        purchaseDialog.show();
                    } else {
                        link.mainActivity.lastTabIndex = link.mainActivity.lastTabIndex + 1;
                        link.mainActivity.navController.navigate(
                                R.id.id_gamelink, null, null);
                    }
                }
            }

        }else{
            link.mainActivity.playClickSound();
            link.mainActivity.navController.navigate(
                    R.id.id_gamelinkunit, null, null);
        }
    }
}
