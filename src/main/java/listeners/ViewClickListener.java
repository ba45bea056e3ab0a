package listeners;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.phonetic.PhoneticHome;
import com.brineria.xgntbkt.utilitis.ApiRequest;

/**
 * PhoneticHome's buttons: the vowel and consonant tabs show their symbols, the intro tab asks for
 * the intro video (138), and a symbol tv_<id> asks for that symbol (137 with its id).
 */
public class ViewClickListener implements View.OnClickListener {
    private final PhoneticHome page;

    public ViewClickListener(PhoneticHome page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.yuanyin_bt || id == R.id.fuyin_bt) {
            boolean vowels = id == R.id.yuanyin_bt;
            page.vowelLayout.setVisibility(vowels ? View.VISIBLE : View.GONE);
            page.consonantLayout.setVisibility(vowels ? View.GONE : View.VISIBLE);
            page.vowelButton.setSelected(vowels);
            page.consonantButton.setSelected(!vowels);
        } else if (id == R.id.jieshao_bt) {
            new ApiRequest(page.activity).request(String.valueOf(138));
        } else {
            page.typeId = page.getResources().getResourceEntryName(id).substring(3);
            new ApiRequest(page.activity).request(String.valueOf(137), page.typeId);
        }
    }
}
