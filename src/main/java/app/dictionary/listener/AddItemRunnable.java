/*
 * Runnable that, when run, has the runner's page play the audio of the stored chat message and
 * then tells the page's chat adapter to redraw its list.
 */
package app.dictionary.listener;

import com.brineria.xgntbkt.columns.fanyi;

public final class AddItemRunnable implements Runnable {
    public final ItemActionRunner runner;
    public final fanyi.ChatMessage message;
    public AddItemRunnable(ItemActionRunner runner,fanyi.ChatMessage message){
        this.runner = runner;
        this.message = message;
    }
    @Override
    public final void run() {
    fanyi page = runner.page;
    int defaultIndex = fanyi.DEFAULT_INDEX;
    page.playAudio(message);
    runner.page.chatAdapter.notifyDataSetChanged();

    }
}
