/*
 * Gives the same Chinese-to-English fallback as ZhToEnFailureListener, but bound to an
 * AsrCallback's outer page rather than a SendClickListener's. The exception is ignored.
 */
package app.dictionary.listener;

import com.huawei.hmf.tasks.OnFailureListener;
import com.brineria.xgntbkt.columns.fanyi;

/**
 * 失败时改用中译英翻译的回调
 */
public final class ZhToEnRetryFailureListener implements OnFailureListener {
	public final fanyi.AsrCallback context;
	public final String text;

@Override
    public final void onFailure(Exception e) {
        fanyi.translateText(context.outer, "zh", "en", text, false);
    }
public ZhToEnRetryFailureListener(fanyi.AsrCallback cxt, String t) { this.context = cxt; this.text = t; }
}
