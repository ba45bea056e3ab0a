/*
 * When a translation task fails, retries the same query through fanyi.translateText on the
 * listener's outer page, with English as the source, Chinese as the target and false as the last
 * flag.
 */
package app.dictionary.listener;

import com.huawei.hmf.tasks.OnFailureListener;
import com.brineria.xgntbkt.columns.fanyi;

public final class TranslateFallbackListener implements OnFailureListener {
    public final fanyi.SendClickListener sendClickListener;
    public final String query;
    public TranslateFallbackListener(fanyi.SendClickListener sendClickListener,String query) {
            this.sendClickListener = sendClickListener;
            this.query = query;
        }
    @Override
    public final void onFailure(Exception e) {
        fanyi.translateText(sendClickListener.outer, "en", "zh", query,false);

    }
}
