package app.dictionary.listener;

import android.widget.PopupWindow;

import app.audio.recording.DownloadTask;

import com.brineria.xgntbkt.columns.AppMarket;

/**
 * 市场下载任务的进度监听器
 */
public class MarketProgressListener implements DownloadTask.DownloadListener {
    public final AppMarket market;
	@Override
    public void onProgress(String path) {
        // completedCount goes up on every call. When it reaches totalCount, the popup closes and
        // the list refreshes. Later calls find the popup already null and only refresh.
        if (++market.completedCount >= market.totalCount) {
            PopupWindow window = market.popupWindow;
            if (window != null) {
                window.dismiss();
                market.popupWindow = null;
            }
            market.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onUpdate(Integer... values) {
        // 不处理进度更新
    }

    public MarketProgressListener(AppMarket market) {
		this.market = market;
	}
}
