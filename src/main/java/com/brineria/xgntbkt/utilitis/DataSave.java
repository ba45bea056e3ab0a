/*
 * Holds a lesson list and its current index in static, process-wide fields.
 */
package com.brineria.xgntbkt.utilitis;

import java.util.ArrayList;
import java.util.HashMap;

public class DataSave {
    public static ArrayList<HashMap<String, Object>> ganhuo_lesson_list;
    public static int ganhuo_lesson_index;
}
