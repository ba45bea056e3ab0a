/*
 * Moves from the follow-reading page to the exercise page by navigating to its destination;
 * nothing on the page is saved or stopped here first.
 */
package listener;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.phonetic.PhoneticFollow;

/** PhoneticFollow "继续": on to the choice items. */
public class FollowContinueListener implements View.OnClickListener {
    private final PhoneticFollow page;

    public FollowContinueListener(PhoneticFollow page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        page.activity.navController.navigate(R.id.id_phoneticexercise);
    }
}
