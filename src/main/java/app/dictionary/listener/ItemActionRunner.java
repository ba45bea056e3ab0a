/*
 * Groups the page, chat message, query text, index and file path as a SpeechTranslator listener,
 * so runnables such as AddItemRunnable can reach the page and its message later.
 */
package app.dictionary.listener;

import app.audio.recording.SpeechTranslator;

import com.brineria.xgntbkt.columns.fanyi;

public class ItemActionRunner implements SpeechTranslator.Listener {
    public final fanyi page;
    public final fanyi.ChatMessage message;
    public final String query;
    public final int index;
    public final String filePath;

    public ItemActionRunner(fanyi page, fanyi.ChatMessage message, String query, int index, String filePath) {
        this.page = page;
        this.message = message;
        this.query = query;
        this.index = index;
        this.filePath = filePath;
    }
}
