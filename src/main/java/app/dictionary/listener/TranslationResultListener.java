/*
 * Hands a translation result to the outer page's speech engine with an empty first argument. A
 * blank result is replaced by the default not-understood prompt, so something is always spoken.
 */
package app.dictionary.listener;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.brineria.xgntbkt.columns.fanyi;

/**
 * 成功回调，将结果文本交给语音引擎朗读，结果为空时朗读默认提示
 */
public final class TranslationResultListener implements OnSuccessListener<String> {
	public final fanyi.SendClickListener context;
	@Override
    public final void onSuccess(String result) {
        String text = result;
        if (result.trim().length() <= 0) {
            text = "没理解你说的意思。";
        }
        context.outer.ttsEngine.speak("", text, context.outer.cacheDir);
    }

	public TranslationResultListener(fanyi.SendClickListener cxt) { this.context = cxt; }
}
