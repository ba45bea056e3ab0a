package com.brineria.xgntbkt.columns.diandu;

/**
 * A sentence of the point-reading dialog as DianduMain plays it: where it is in the shared mp3
 * (startTime..endTime, seconds) and the part played this time (playStart..playEnd), its speaker's
 * side (0 the learner, 1 the book) and its row state.
 */
public class DialogItem {
    public double startTime;
    public double endTime;
    public double playStart;
    public double playEnd;
    public int sentenceId;
    public int position;
    public int speakerSide;
    public String speaker = "";
    public String text = "";
    public String mp3Key = "";
    public String roleKey = "";
    public String roleType = "";
    public boolean speaking;
    public int active;
    public boolean hasAnalysis;
    public int analysisFlag;
}
