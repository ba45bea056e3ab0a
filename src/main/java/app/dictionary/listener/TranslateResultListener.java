/*
 * Success callback for a translation. A non-blank result goes to the page's TTS engine along with
 * the page cache directory. Otherwise the original query is posted back as a system message and
 * the chat is refreshed.
 */
package app.dictionary.listener;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.brineria.xgntbkt.columns.fanyi;

public final  class TranslateResultListener implements OnSuccessListener<String> {
    public final fanyi page;

    public final String query;
    public TranslateResultListener(fanyi outer, String query) {
        this.page = outer;
        this.query = query;
    }



    /**
     * Non-empty translations go to speak as both the first and second argument.
     */
    @Override
    public final void onSuccess(String trans) {
        // 成功返回翻译的内容
        if (trans.trim().length() > 0) {
            // 开始语音合成
            page.ttsEngine.speak(trans, trans, page.cacheDir);
        } else { // 如果不能进行翻译
            // This branch is reached for empty or whitespace-only results, because trim() strips
            // spaces before the length check.
            fanyi.ChatMessage msg = new fanyi.ChatMessage();
            msg.isSystem = 1;
            msg.contentType = 0;
            msg.text = query;
            page.messages.add(msg);
            page.chatAdapter.notifyDataSetChanged();
        }
    }
}
