/*
 * Navigates from the say-it-fast page, which the exercise page opens after its last item, to the
 * symbol table destination.
 */
package listeners;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.phonetic.PhoneticSayfast;

/** PhoneticSayfast "回到主页": back to the symbol table. */
public class VideoClickListener implements View.OnClickListener {
    private final PhoneticSayfast page;

    public VideoClickListener(PhoneticSayfast page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        page.activity.navController.navigate(R.id.id_phonetichome);
    }
}
