/*
 * Counts finished downloads for the market page; once the count reaches the total, it closes the
 * loading popup and refreshes the list.
 */
package app.dictionary.listener;

import android.widget.PopupWindow;

import com.brineria.xgntbkt.utilitis.FileDownloadTask;

import com.brineria.xgntbkt.columns.AppMarket;

/**
 * 市场下载任务的进度监听器
 */
public class MarketProgressListener implements FileDownloadTask.OnPostExecuteListener {
    public final AppMarket market;
	@Override
    public void onPostResult(String path) {
        // The pre-increment counts this download before comparing, so with totalCount 3 the third
        // result closes the popup; >= also catches later calls.
        if (++market.completedCount >= market.totalCount) {
            PopupWindow window = market.loadingPopup;
            // Checking for null and then clearing the field means a later call past the total
            // skips dismissing a closed popup.
            if (window != null) {
                window.dismiss();
                market.loadingPopup = null;
            }
            market.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPostProgress(Integer... values) {
        // 不处理进度更新
    }

    public MarketProgressListener(AppMarket market) {
		this.market = market;
	}
}
