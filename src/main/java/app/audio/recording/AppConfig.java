/*
 * Holds app-wide settings and screen state as public mutable fields, alongside a static instance
 * field. saveUserId keeps a chosen id both in memory and in shared preferences. maybeShowPrompt
 * first asks isListed whether the selected group is exempt and checks the disabled flag. Otherwise
 * it shows a PurchaseDialog about once every five calls, paced by promptCounter.
 */
package app.audio.recording;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AppConfig {
    public String userName;
    public String userToken;
    public int playCount = 1;
    public int offset;
    public boolean disabled;
    public String remark = "";
    public boolean loaded;
    public boolean autoUpdate = true;
    public int gradeId;
    public int speedLevel = 1;
    public int sortOrder = 0;
    public int pageIndex = 0;
    public int scrollPosition = 0;
    public int retryCount = 0;
    public int errorCount = 0;
    public int totalCount = 0;
    public static AppConfig instance;
    public ArrayList<LessonItem> lessonItems;
    public int mode = 0;
    public int repeatTimes = 1;
    public int selectedLessonId = 0;
    public int selectedUnitId = 0;
    public int selectedGroupId = 0;
    public String selectPrompt = "请选择您的课本";
    public String noBookSelectedText = "您尚未选择课本";
    public int lastVersion = 0;
    public ArrayList<Integer> listedIds = new ArrayList<>();
    public Map<String, String> stringSettings = new HashMap<>();
    public int maxPrompts = 3;
    public boolean debugMode;
    public boolean promptEnabled = true;
    /**
     * Starts at a random value from 0 to 4, so the first prompt comes sooner or later. For
     * example, a start of 3 skips the first two calls (3, 4) and shows the dialog on the third
     * call (5).
     */
    public int promptCounter = new Random().nextInt(5);
    public boolean openAudio = true;
    public boolean activated;
    public int logTimes;
    public String bookName = "";
    public String gradeSem = "";
    public String bookPhotoName = "";
    public int hasText, hasNotes, hasDrycargo, hasKewenjj, hasPattern, hasSongs, hasDialog, hasWord, hasExercise, hasDictation, hasGame, addLetter;
    public String orderNo = "";
    public boolean hideRecommend;
    public boolean letterAudio;
    public boolean autoPlay;
    public int intervalSeconds;
    public int maxPlayCount = 1;
    public com.brineria.xgntbkt.columns.pattern.UnitInfo currentUnit;
    // members added for callers



    public void saveUserId(Context context, int action) {
        // Zero means no selection, so the method returns without touching selectedLessonId or the
        // stored preference.
        if (action == 0) {
            return;
        }
        // The in-memory field is updated before the write, so it already reflects the new id while
        // the preference is still being saved.
        selectedLessonId = action;
        Context appContext = context.getApplicationContext();
        SharedPreferences sharedPref = appContext.getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("UserID", action);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a failed disk write is not reported here.
        editor.apply();
    }

    @Override
    public void finalize() {
    }

    public static class LessonItem {
        public int id;
        public String title;
        public String path;
        public int count;
        public int type;
    }

    public boolean isListed() {
        // An empty list exempts no group.
        if (listedIds.size() == 0) {
            return false;
        }
        // A list holding only 0 is treated like an empty list, so selectedGroupId 0 never counts
        // as listed through it.
        if (listedIds.size() == 1 && listedIds.get(0) == 0) {
            return false;
        }
        // The int is boxed to an Integer and matched by equals against the stored ids.
        return listedIds.contains(selectedGroupId);
    }

    public void maybeShowPrompt(Context context) {
        if (isListed()) {
            return;
        }
        if (disabled) {
            return;
        }
        // The dialog shows when the counter is a multiple of 5, for example at 0, 5 and 10.
        if (promptCounter % 5 == 0) {
            new app.audio.recording.PurchaseDialog(context).show();
        }
        // The counter advances on every call that gets past the two early returns, whether or not
        // the dialog was shown.
        promptCounter++;
    }
}
