/*
 * Takes a translated string, wraps it as an app-side text message in the outer page's chat list,
 * refreshes the adapter and switches the logo to a random animation.
 */
package app.dictionary.listener;

import app.audio.recording.IconIdTable;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.brineria.xgntbkt.columns.fanyi;

import java.util.Random;

/**
 * 成功回调，将结果文本作为聊天消息展示并随机切换动画
 */
public final class ChatTranslationSuccessListener implements OnSuccessListener<String> {
	public final fanyi.AsrCallback context;

	@Override
    public final void onSuccess(String translatedText) {
        String text = translatedText;
        // A blank or whitespace-only result, such as "  ", becomes the default not-understood
        // prompt instead of an empty bubble.
        if (translatedText.trim().length() <= 0) {
            text = "没理解你说的意思。";
        }
        fanyi.ChatMessage message = new fanyi.ChatMessage();
        // isSystem 1 with contentType 0 marks a text reply, while RecordingSaveTask uses 0 and 1
        // for the user's voice message.
        message.isSystem = 1;
        message.contentType = 0;
        message.text = text;
        context.outer.messages.add(message);
		context.outer.chatAdapter.notifyDataSetChanged();
// nextInt(length) gives an index from 0 to length-1, so the pick always lands inside iconIdsA.
context.outer.logoView.setMovieResource(IconIdTable.iconIdsA[new Random().nextInt(IconIdTable.iconIdsA.length)]);
    }
	public ChatTranslationSuccessListener(fanyi.AsrCallback cxt) { this.context = cxt; }
}
