/*
 * Tells the outer page's chat adapter that its data changed, so the message list redraws;
 * RecordingSaveTask posts it to the UI thread after adding a message.
 */
package app.dictionary.listener;

import com.brineria.xgntbkt.columns.fanyi;

/**
 * 刷新聊天消息列表的任务
 */
public final class ChatRefreshTask implements Runnable {
	public final fanyi.RecordPermissionCallback context;
@Override
    public final void run() {
        context.outer.chatAdapter.notifyDataSetChanged();
    }
public ChatRefreshTask(fanyi.RecordPermissionCallback cxt) { this.context = cxt; }
}
