package TextbookSentences;

/** A word of a unit's word-video list (request 117): the word, its text, its picture and its video (audio at URL sound). */
public class PreparedListener {
    public String wordId = "";
    public String wordText = "";
    public String phonetic = "";
    public String meaning = "";
    public String audio = "";
    public String image = "";
    public String sound = "";
}
