package models;

/** An example line of a phonetic symbol ("title##subtitle"), with its audio and translation. */
public class PhoneticSubItem {
    public boolean highlighted;
    public String title = "";
    public String subtitle = "";
    public String audio = "";
    public String translation = "";
}
