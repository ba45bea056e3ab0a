package app.game.dialog;

import app.audio.recording.PurchaseDialog;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.games.gameLink;
import com.brineria.xgntbkt.columns.games.gameLinkUnit;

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
            link.activity.playClickSound();
            // A lastTab of -100 takes a separate path that advances writeIndex. Moving on
            // needs a paid or unlocked app, otherwise the purchase dialog opens.
            if(link.activity.lastTab==-100){
                if(MainApp.settings.isListed() || MainApp.settings.disabled) {
                    link.activity.writeIndex = link.activity.writeIndex + 1;
                    link.activity.navController.navigate(
                            R.id.id_gamelink, null, null);
                }else {
                    PurchaseDialog purchaseDialog = new PurchaseDialog(link.activity);
                    purchaseDialog.show();
                }
            }else{
                // The next item is at lastTab + 1. A null item sends the user back to the
                // unit screen.
                gameLinkUnit.LinkItem gameLinkItem = link.activity.linkItems.get(link.activity.lastTab + 1);
                if (gameLinkItem == null) {
                    link.activity.navController.navigate(
                            R.id.id_gamelinkunit, null, null);
                } else {
                    // At a unit id of zero or below (locked), return to the unit screen and open purchase
                    // over it. Otherwise advance lastTab before reopening id_gamelink.
                    if (gameLinkItem.id <= 0) {
                        link.activity.navController.navigate(
                                R.id.id_gamelinkunit, null, null);
                        PurchaseDialog purchaseDialog = new PurchaseDialog(link.activity);
                        purchaseDialog.show();
                    } else {
                        link.activity.lastTab = link.activity.lastTab + 1;
                        link.activity.navController.navigate(
                                R.id.id_gamelink, null, null);
                    }
                }
            }

        }else{
            link.activity.playClickSound();
            link.activity.navController.navigate(
                    R.id.id_gamelinkunit, null, null);
        }
    }
}
