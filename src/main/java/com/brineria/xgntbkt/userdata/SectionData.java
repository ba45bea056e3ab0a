package com.brineria.xgntbkt.userdata;

import java.util.ArrayList;

/** A section of a point-reading unit, read with Gson from /v3/diandu2/getddsection; it keeps its dialog once played. */
public class SectionData {
    public int _id;
    public String sectionname = "";
    public String sectioncn = "";
    public int page_start;
    public int page_end;
    public String photo = "";
    public String photourl = "";
    public ArrayList dialogdatalist;
}
