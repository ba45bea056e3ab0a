/*
 * Holds one textbook unit's data as public mutable fields: text, counts, feature flags, scores,
 * study position and content lists that are filled later. The constructor sets most strings to
 * empty and most numbers to zero, leaves the lists null, and gives a few fields other start
 * values. Fields it does not set, such as _index or m_sectionlist, keep Java's defaults of 0 or
 * null.
 */
package com.brineria.xgntbkt.columns.pattern;

import app.ui.common.listener.pattern.RecordParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class UnitInfo {
    /**
     * patternList sends this value as the unitid parameter of its request.
     */
    public int _id;
    public int _index;
    public String unitname;
    public String unittitle;
    public String namecn;
    public String unittext;
    public String photo;
    public String photourl;
    public int wordcount;
    public int videocount;
    public String firstclassname;
    public int freecount;
    public int page_start;
    public int page_end;
    public int hassection;
    public int is_word;
    public int is_word2;
    public int is_text;
    public int is_exercise;
    public int is_diandu;
    public int is_diandu2;
    public int is_pz;
    public int is_notes;
    public int is_lesson;
    public int is_video;
    public int is_hb;
    public int is_song;
    public int is_pattern;
    public int donecount;
    public int readscore;
    public int writescore;
    public int usescore;
    public int level1word;
    public int level2word;
    public int level3word;

    public String fullName;
    public int userType;
    /**
     * StudyingPage starts at 1 and StudyingIndex at -1; patternList overwrites StudyingIndex with
     * the tapped row's position, so tapping the third row stores 2.
     */
    public int StudyingPage;
    public int StudyingIndex;
    public boolean ischecked;

    public ArrayList<HashMap<String, Object>> m_noteslist;
    public ArrayList<HashMap<String, Object>> m_videolist;
    public ArrayList<HashMap<String, Object>> m_songlist;
    public ArrayList<HashMap<String, Object>> m_classlist;
    /**
     * patternList treats null or empty as not yet loaded and then requests rows; once filled, the
     * list is reused on later views without a new request.
     */
    public ArrayList<RecordParams> m_patternlist;
    public int m_wordtype;
    public Date m_ExerStarttime;
    public int m_Exerstate;
    public int m_questionCount;
    public int m_exerCount;
    /**
     * Rates are kept as display text in the form "0.0%", not as numbers.
     */
    public String wordrightrate;
    public int wordwrongcount;
    /**
     * Starts at -1 rather than 0, so it differs from a stored score of zero.
     */
    public int exerlastscore;
    public String exerrightrate;

    public boolean dataupdated;
    public ArrayList<com.brineria.xgntbkt.userdata.SectionData> m_sectionlist;
    public com.brineria.xgntbkt.userdata.SectionData m_cursection;
    public ArrayList<TextbookSentences.WordItem> m_dtwordlist;
    public ArrayList<TextbookSentences.SentenceItem> m_dttextlist;

    public UnitInfo() {
        _id = 0;
        unitname = "";
        unittitle = "";
        namecn = "";
        unittext = "";
        photo = "";
        photourl = "";
        wordcount = 0;
        videocount = 0;
        firstclassname = "";
        freecount = 0;
        is_word = is_word2 = is_exercise = is_text = 0;
        is_diandu = is_diandu2 = is_pz = 0;
        is_notes = is_lesson = is_video = 0;
        is_hb = is_song = is_pattern = 0;
        is_word2 = 0;
        donecount = 0;
        readscore = writescore = usescore = 0;
        level1word = level2word = level3word = 0;
        fullName = "";
        userType = 0;
        StudyingPage = 1;
        StudyingIndex = -1;
        ischecked = false;
        m_noteslist = null;
        m_videolist = null;
        m_songlist = null;
        m_classlist = null;
        m_patternlist = null;
        m_wordtype = 0;
        m_Exerstate = 0;
        m_questionCount = m_exerCount = 0;
        wordrightrate = "0.0%";
        wordwrongcount = 0;
        exerlastscore = -1;
        exerrightrate = "0.0%";
        dataupdated = false;
        // Both page bounds start at -1 rather than 0.
        page_start = -1;
        page_end = -1;
        hassection = 0;
    }
}
