package TextbookSentences;

/** One sentence of a point-reading dialog as the server sends it (/v3/diandu2/getdialog). */
public class DialogEntry {
    public int sentenceId;
    public String speaker = "";
    public String text = "";
    public String mp3Key = "";
    public String startTime = "0";
    public String endTime = "0";
    public int hasAnalysis;
    public String roleType = "";
    public String roleKey = "";
}
