/*
 * Plain holder for the fields of one pattern record: id, index, media type, file names, URLs,
 * pattern texts and notes.
 */
package com.brineria.xgntbkt.columns.pattern;

public class PatternData {
    public int _id;
    public int index;
    public int mediatype;
    public String media;
    public String audio;
    public String audiourl;
    public String photo;
    public String photoUrl;
    public String mediaUrl;
    public String pattern;
    public String patterncn;
    public String mediazh;
    public String mediaen;
    public String notes;
}
