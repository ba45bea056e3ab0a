/*
 * Speech synthesis listener. On a result it builds a voice system message (content type 3) from
 * the stored text and file path, adds it to the page's messages and plays it. It then gives the
 * logo a random animation.
 */
package app.dictionary.listener;

import app.audio.recording.IconIdTable;
import app.audio.recording.SpeechSynthesisTask;

import com.brineria.xgntbkt.columns.fanyi;

import java.util.Random;

public class ResponseCallback implements SpeechSynthesisTask.SpeechListener {
    public final fanyi page;
    public final String text;
    public final String filePath;

    public ResponseCallback(fanyi page, String text, String filePath) {
        this.page = page;
        this.text = text;
        this.filePath = filePath;
    }

    @Override
    public void onProgress(Integer... values) {

    }

    @Override
    public void onResult(String voice) {
        fanyi.ChatMessage voiceMsg = new fanyi.ChatMessage();
        voiceMsg.isSystem = 1;
        voiceMsg.contentType = 3; // 语音
        voiceMsg.text = text;
        voiceMsg.filePath = filePath;
        // 把消息数据给消息列表
        page.messages.add(voiceMsg);
        page.playAudio(voiceMsg);
        Random random = new Random();
        int size = IconIdTable.iconIdsA.length;
        // nextInt(size) returns 0 to size-1, so any entry of iconIdsA can be chosen; with 3 ids
        // the index is 0, 1 or 2. An empty table would make nextInt throw.
        int typeId = random.nextInt(size);
        page.logoView.setMovieResource(IconIdTable.iconIdsA[typeId]);
    }
}
