/*
 * Plays a message's audio through the outer page, refreshes the chat list, then swaps the logo to
 * a random animation.
 */
package app.dictionary.listener;

import app.audio.recording.IconIdTable;

import com.brineria.xgntbkt.columns.fanyi;

import java.util.Random;

/**
 * 播放消息语音，刷新列表并随机切换动画
 */
public final class RandomMovieUpdater implements Runnable {
	public final fanyi.TtsCallback itemContext;
	public final fanyi.ChatMessage message;
@Override
    public final void run() {
        itemContext.outer.playAudio(message);
        itemContext.outer.chatAdapter.notifyDataSetChanged();
        // nextInt(length) returns 0 to length-1, so the index always falls inside iconIdsA.
        itemContext.outer.logoView.setMovieResource(IconIdTable.iconIdsA[new Random().nextInt(IconIdTable.iconIdsA.length)]);
    }

public RandomMovieUpdater(fanyi.TtsCallback x, fanyi.ChatMessage msg) { this.itemContext = x; this.message = msg;}
}
