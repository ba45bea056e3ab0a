package TextbookSentences;

/** A word of a unit's dictation list (request 33), and its row state in the dictation pages. */
public class WordItem {
    public String id = "";
    public String word = "";
    public String phonetic = "";
    public String translation = "";
    public String audioFile = "";
    public String audioUrl = "";
    public String altAudioFile = "";
    public String altAudioUrl = "";
    public int wordType;
    public int position;
    public boolean highlighted;
}
