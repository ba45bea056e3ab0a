package TextbookSentences;

/** A sentence of a unit's dictation text (request 114): a start..end piece of a shared mp3. */
public class SentenceItem {
    public String text = "";
    public String phonetic = "";
    public String fileName = "";
    public double startTime;
    public double endTime;
    public int position;
    public boolean playing;
}
