/*
 * When a send-button task fails, it retries the stored text as Chinese-to-English through
 * fanyi.translateText with the final flag false and ignores the exception.
 */
package app.dictionary.listener;

import com.huawei.hmf.tasks.OnFailureListener;
import com.brineria.xgntbkt.columns.fanyi;

/**
 * 失败时改用中译英翻译的回调
 */
public final class ZhToEnFailureListener implements OnFailureListener {
	public final fanyi.SendClickListener context;
	public final String text;
	@Override
    public final void onFailure(Exception e) {
        fanyi.translateText(context.outer, "zh", "en", text, false);
    }
	public ZhToEnFailureListener(fanyi.SendClickListener cxt, String t) { this.context = cxt; this.text = t; }
}
