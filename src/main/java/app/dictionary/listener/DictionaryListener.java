package app.dictionary.listener;

import app.audio.recording.SpeechSynthesisTask;
import com.brineria.xgntbkt.columns.Dictionary;

public class DictionaryListener implements SpeechSynthesisTask.SpeechListener
{
    public final Dictionary dictionary;


    @Override
    public void onProgress(Integer... values) {
    }

    /**
     * The result argument is not used; the activity's stored result is shown instead, and only
     * when every example request of the search has answered.
     */
    @Override
    public void onResult(String result) {
        if (dictionary.completedRequests >= dictionary.pendingRequests) {
            dictionary.showResult(dictionary.activity.dictionaryEntry);
        }
    }

    public DictionaryListener(Dictionary dictionary)
    {
        this.dictionary = dictionary;
    }
}
