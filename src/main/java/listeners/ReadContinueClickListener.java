/*
 * Shows a centred waiting popup, kept in the page's popup field, and sends request 139 with the
 * symbol's id to load its practice items.
 */
package listeners;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.phonetic.PhoneticRead;
import com.brineria.xgntbkt.utilitis.ApiRequest;

import models.WordItem2;

/** PhoneticRead "继续": loads the symbol's practice items (139) behind the waiting popup. */
public class ReadContinueClickListener implements View.OnClickListener {
    private final PhoneticRead page;

    public ReadContinueClickListener(PhoneticRead page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        // With no symbol loaded there is no id to send, so the tap does nothing and no popup
        // appears.
        if (page.dataList == null || page.dataList.isEmpty()) return;
        page.popup = new PopupWindow();
        page.popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        page.popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        page.popup.setFocusable(true);
        page.popup.setContentView(View.inflate(page.getActivity(), R.layout.popwindow_waiting, null));
        page.popup.showAtLocation(page.requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // The id sent is item 0's; for example, a first item with id 42 sends ("139", "42").
        new ApiRequest(page.activity).request(String.valueOf(139), String.valueOf(((WordItem2) page.dataList.get(0)).id));
    }
}
