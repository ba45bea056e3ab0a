package app.audio.recording;

/**
 * Keeps the translator it serves. No click handling is written here.
 */
public class ItemClickAdapter implements SpeechTranslator.RecognizeTask.Owner {
    public final SpeechTranslator translator;

    public ItemClickAdapter(SpeechTranslator translator) {
        this.translator = translator;
    }
}
