/*
 * Bound to one chat message while its audio plays. When playback completes, it clears that
 * message's playing flag and refreshes the adapter so the row no longer shows playback.
 */
package app.dictionary.listener;

import android.media.MediaPlayer;

import com.brineria.xgntbkt.columns.fanyi;

/**
 * 播放完成后的回调，作用于指定的消息
 */
public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
	public final fanyi translator;
	public final fanyi.ChatMessage message;
/**
     * 播放完成处理，将消息标记为未在播放并刷新列表
     */
    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        message.playing = false;
        translator.chatAdapter.notifyDataSetChanged();
    }
public PlaybackCompletionListener(fanyi tpl,fanyi.ChatMessage msg) { this.translator = tpl; this.message = msg;}
}
