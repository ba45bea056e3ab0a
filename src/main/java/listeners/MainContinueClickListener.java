/*
 * Leaves the symbol page for the read-with-me page by navigating to its destination; sounds or
 * video playing here are not stopped by this listener.
 */
package listeners;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.phonetic.PhoneticMain;

/** PhoneticMain "继续": on to "跟我读". */
public class MainContinueClickListener implements View.OnClickListener {
    private final PhoneticMain page;

    public MainContinueClickListener(PhoneticMain page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        page.activity.navController.navigate(R.id.id_phoneticread);
    }
}
