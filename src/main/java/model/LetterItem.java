package model;

/** A letter or letter group of a sheet (request 136) with its video. */
public class LetterItem {
    public String letter = "";
    public String title = "";
    public String fileName = "";
    public String url = "";
    public int index;
    public boolean selected;
}
