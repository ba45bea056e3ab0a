package model;

/** One option of a choice item and its state. */
public class OptionItem {
    public boolean correct;
    public boolean selected;
    public String text = "";
    public String answer = "";
}
