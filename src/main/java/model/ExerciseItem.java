package model;

/**
 * A phonetic practice item (request 139): type 1 listen and repeat, 3 say it fast, 4 choose. For
 * type 4, word is the question, translation the options (CRLF), phonetic their notes and
 * audioIcon0 the right option's index.
 */
public class ExerciseItem {
    public int itemId;
    public int type;
    public String word = "";
    public String translation = "";
    public String phonetic = "";
    /** Audio file name and URL. */
    public String prevButton = "";
    public String nextButton = "";
    public String audioIcon0 = "";
}
