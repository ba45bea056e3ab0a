/*
 * Navigates from the intro page to the symbol table destination; unlike the letter pages' back
 * buttons, it calls navigate rather than popping the back stack.
 */
package listeners;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.phonetic.PhoneticYulan;

/** PhoneticYulan "继续": back to the symbol table. */
public class PrevNextClickListener implements View.OnClickListener {
    private final PhoneticYulan page;

    public PrevNextClickListener(PhoneticYulan page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        page.activity.navController.navigate(R.id.id_phonetichome);
    }
}
