/*
 * Success callback for translating recognised speech. A non-blank translation is spoken by the
 * outer page's TTS engine with an empty first argument. Otherwise a fixed system message saying
 * the input was not understood is posted to the chat.
 */
package app.dictionary.listener;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.brineria.xgntbkt.columns.fanyi;

public final class TranslateSuccessListener implements OnSuccessListener<String> {
    public final fanyi.AsrCallback callback;

    public TranslateSuccessListener(fanyi.AsrCallback callback) {
        this.callback = callback;
    }
    @Override
    public final void onSuccess(String translated) {
        // 翻译成功，则进行合成
        if (translated.trim().length() > 0) {
            // Unlike TranslateResultListener, the first argument here is an empty string, not the
            // translated text.
            callback.outer.ttsEngine.speak("", translated, callback.outer.cacheDir);
        } else { // 如果不能进行翻译
            fanyi.ChatMessage msg = new fanyi.ChatMessage();
            msg.isSystem = 1;
            msg.contentType = 0;
            msg.text = "没理解你说的意思。";
            callback.outer.messages.add(msg);
            callback.outer.chatAdapter.notifyDataSetChanged();

        }
    }
}
