/*
 * Speaks a non-blank result through the outer page's speech engine, using the stored input text
 * and the cache directory. A blank result is not spoken; the default prompt is added as a system
 * chat message and the list is refreshed.
 */
package app.dictionary.listener;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.brineria.xgntbkt.columns.fanyi;

/**
 * 成功回调，朗读结果文本，结果为空时展示默认提示消息
 */
public final class DirectTranslationSuccessListener implements OnSuccessListener<String> {
	public final fanyi.SendClickListener context;
	public final String text;
	@Override
    public final void onSuccess(String result) {
        if (result.trim().length() > 0) {
            // The stored input text goes first and the result second, whereas
            // TranslationResultListener passes an empty first argument.
            context.outer.ttsEngine.speak(text, result, context.outer.cacheDir);
        } else {
            fanyi.ChatMessage message = new fanyi.ChatMessage();
            message.isSystem = 1;
            message.contentType = 0;
            message.text = "没理解你说的意思。";
            context.outer.messages.add(message);
			context.outer.chatAdapter.notifyDataSetChanged();
        }
    }
	public DirectTranslationSuccessListener(fanyi.SendClickListener cxt, String t) { this.context = cxt; this.text = t; }
}
