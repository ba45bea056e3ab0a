package models;

import java.util.ArrayList;

/**
 * A phonetic symbol (request 137) or a word of a letter (request 110). For a symbol, item 0 has
 * the symbol, its tips (description), its "follow me" video (videoName at URL pageIndex), its
 * "read with me" video (hintTimer at recordPlayer), its example lines (autoPlayTimer) and, once
 * loaded, its practice items (recorder); items 1..3 are sub-symbols with their explanation
 * (meaning) and two sounds (audioFile/audioUrl, ttsFileName/ttsUrl).
 */
public class WordItem2 {
    public int id;
    public int position;
    public int index;
    public int type;
    public String symbol = "";
    public String meaning = "";
    public String phonetic = "";
    public String ipaCode = "";
    public String description = "";
    public String videoName = "";
    public String pageIndex = "";
    public String hintTimer = "";
    public String recordPlayer = "";
    public String ttsFileName = "";
    public String ttsUrl = "";
    public String usage = "";
    public String usageUrl = "";
    public String sound = "";
    public String soundUrl = "";
    public String audioFile = "";
    public String audioUrl = "";
    public ArrayList<PhoneticSubItem> autoPlayTimer = new ArrayList<>();
    public ArrayList recorder;
    public String word = "";
    public String explanation = "";
    public String imageName = "";
    public String imageUrl = "";
    public String videoFile1 = "";
    public String videoUrl1 = "";
    public String videoFile2 = "";
    public String videoUrl2 = "";
    public String audioFile0 = "";
    public String audioFile1 = "";
    public String desc = "";
    public String audioId = "";
    public String external = "";
}
