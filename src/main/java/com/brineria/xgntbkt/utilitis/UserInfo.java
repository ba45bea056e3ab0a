package com.brineria.xgntbkt.utilitis;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the login reply gives that MainApp.settings has no place for: the login state, ads and
 * server parameters.
 */
public class UserInfo {
    public boolean m_newuser;
    public int m_loginType;
    public String m_WXstate = "";
    public ArrayList<advInfo> advList;
    public HashMap<String, String> paraList = new HashMap<>();

    public static class advInfo {
        public String advertimg;
        public String advertlink;
        public int advtype;
        public int opentype;
        public String advimgurl;
    }
}
