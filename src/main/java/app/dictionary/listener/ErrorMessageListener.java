/*
 * Failure callback that turns any task failure into a system message holding the text given at
 * construction, appends it to the page's message list and refreshes the chat.
 */
package app.dictionary.listener;

import com.huawei.hmf.tasks.OnFailureListener;
import com.brineria.xgntbkt.columns.fanyi;

public final class ErrorMessageListener implements OnFailureListener {
    public final fanyi page;
    public final String text;
    public ErrorMessageListener(fanyi page, String text){
        this.page = page;
        this.text = text;
    }
    @Override
    public final void onFailure(Exception e) {
        // The exception is ignored; only the stored text reaches the user.
        fanyi.ChatMessage msg = new fanyi.ChatMessage();
        msg.isSystem = 1;
        msg.contentType = 0;
        msg.text = text;
        page.messages.add(msg);
        page.chatAdapter.notifyDataSetChanged();
    }
}
