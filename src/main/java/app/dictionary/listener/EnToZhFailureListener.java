/*
 * When a task fails, it retries the stored text as English-to-Chinese through fanyi.translateText
 * and ignores the exception.
 */
package app.dictionary.listener;

import com.huawei.hmf.tasks.OnFailureListener;
import com.brineria.xgntbkt.columns.fanyi;

/**
 * 失败时改用英译中翻译的回调
 */
public final class EnToZhFailureListener implements OnFailureListener {
	public final fanyi.AsrCallback context;
	public final String text;
	@Override
    public final void onFailure(Exception e) {
        // The final true differs from the Chinese-to-English retries, which pass false.
        fanyi.translateText(context.outer, "en", "zh", text, true);
    }

	public EnToZhFailureListener(fanyi.AsrCallback cxt, String t) { this.context = cxt; this.text = t; }
}
