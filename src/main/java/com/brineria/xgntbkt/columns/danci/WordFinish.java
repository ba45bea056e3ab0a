/*
 * Shows the completion screen for one word unit: it reads the current unit's map from the
 * activity's question list, then fills in the title, correct rate and wrong count, and sets up the
 * bottom buttons. A CountDownTimer then lights one group of read/write/use/total stars per tick,
 * playing a success sound. When it finishes, it redraws all five groups silently. unitInfo and the
 * star ImageViews are state shared by onViewCreated, the static showScoreGroup methods and the
 * timer, so the timer starts last and is cancelled in onDestroyView. The listeners navigate by
 * changing activity fields (questionIndex, wordPosition, unitCursor, lastTitle) before calling
 * navController.
 */
package com.brineria.xgntbkt.columns.danci;

import app.audio.recording.TaskExecutors;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.GifView;

import java.util.HashMap;

/**
 * 单元完成页。
 * 显示正确率、错题数，并逐组点亮朗读/书写/运用/总分星级。
 */
public class WordFinish extends TaskExecutors {
    /**
     * Map for the unit at activity.questionIndex, which every showScoreGroup method reads; it is
     * assigned in onViewCreated before the timer starts, so no tick can see it unset.
     */
    public HashMap<String, Object> unitInfo;

    /**
     * NavClickListener tells these apart by reference and decides what to do from their current
     * text, so the texts set in onViewCreated control navigation.
     */
    public Button prevButton, nextButton;
    /**
     * Five stars per row, indexed by score group; the first star of each row is the readiness
     * check in the timer callbacks.
     */
    public ImageView readStar1, readStar2, readStar3, readStar4, readStar5;
    public ImageView writeStar1, writeStar2, writeStar3, writeStar4, writeStar5;
    public ImageView useStar1, useStar2, useStar3, useStar4, useStar5;
    public ImageView totalStar1, totalStar2, totalStar3, totalStar4, totalStar5;

    /**
     * Counts the timer's ticks; each tick picks the group with the same number, so it is reset to
     * 0 just before the timer starts.
     */
    public int tickCount;
    public StarAnimTimer timer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TAG and layoutId are inherited fields, set here before the view is inflated.
        this.TAG = "WordFinish";
        this.layoutId = R.layout.fragment_wordfinish;
        return inflater.inflate(R.layout.fragment_wordfinish, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs before any use of rootView or activity below.
        super.onViewCreated(view, savedInstanceState);

        // Pulls a stale word position back into range, for example position 10 with 10 entries
        // becomes 0, so the popup menu and later screens start from a valid index.
        if (this.activity.wordPosition >= this.activity.wordEntries.size()) {
            this.activity.wordPosition = 0;
        }

        TextView titleView = (TextView) rootView.findViewById(R.id.tvTitle);
        TextView bodyView = (TextView) rootView.findViewById(R.id.tvWorden);
        prevButton = (Button) rootView.findViewById(R.id.btPre);
        nextButton = (Button) rootView.findViewById(R.id.btNxt);
        TextView rateView = (TextView) rootView.findViewById(R.id.tvRightrate);
        TextView wrongView = (TextView) rootView.findViewById(R.id.tvWrongCount);

        readStar1 = (ImageView) rootView.findViewById(R.id.ivRead1);
        readStar2 = (ImageView) rootView.findViewById(R.id.ivRead2);
        readStar3 = (ImageView) rootView.findViewById(R.id.ivRead3);
        readStar4 = (ImageView) rootView.findViewById(R.id.ivRead4);
        readStar5 = (ImageView) rootView.findViewById(R.id.ivRead5);

        writeStar1 = (ImageView) rootView.findViewById(R.id.ivWrite1);
        writeStar2 = (ImageView) rootView.findViewById(R.id.ivWrite2);
        writeStar3 = (ImageView) rootView.findViewById(R.id.ivWrite3);
        writeStar4 = (ImageView) rootView.findViewById(R.id.ivWrite4);
        writeStar5 = (ImageView) rootView.findViewById(R.id.ivWrite5);

        useStar1 = (ImageView) rootView.findViewById(R.id.ivUse1);
        useStar2 = (ImageView) rootView.findViewById(R.id.ivUse2);
        useStar3 = (ImageView) rootView.findViewById(R.id.ivUse3);
        useStar4 = (ImageView) rootView.findViewById(R.id.ivUse4);
        useStar5 = (ImageView) rootView.findViewById(R.id.ivUse5);

        totalStar1 = (ImageView) rootView.findViewById(R.id.ivTotal1);
        totalStar2 = (ImageView) rootView.findViewById(R.id.ivTotal2);
        totalStar3 = (ImageView) rootView.findViewById(R.id.ivTotal3);
        totalStar4 = (ImageView) rootView.findViewById(R.id.ivTotal4);
        totalStar5 = (ImageView) rootView.findViewById(R.id.ivTotal5);

        GifView gifView = (GifView) rootView.findViewById(R.id.ivPass);
        gifView.setMovieResource(R.drawable.animate_pass);

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_words, null, null);
            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new UnitMenuListener());
        // Key values in this map are cast without type checks: UnitName, UnitTitle and Rightrate
        // as String, and every score and WrongCount as Integer.
        unitInfo = activity.questionList.get(activity.questionIndex);
        String folder = (String) unitInfo.get("UnitName");
        // Both parts are trimmed and null becomes empty before comparing, so the title is never
        // the string "null".
        folder = (folder == null) ? "" : folder.trim();
        String name = (String) unitInfo.get("UnitTitle");
        name = (name == null) ? "" : name.trim();

        // Equal parts show once. For example, "Unit 1" with title "Unit 1" gives "Unit 1", while
        // "Unit 1" with "Hello" gives "Unit 1 Hello". An empty folder with title "Hello" gives "
        // Hello" with a leading space.
        if (!name.equals(folder)) {
            name = folder + " " + name;
        }
        titleView.setText(name);
        bodyView.setText("恭喜完成本单元！");

        String rightRate = (String) unitInfo.get("Rightrate");
        rateView.setText((rightRate == null ? "" : rightRate).trim());
        wrongView.setText(String.valueOf(((Integer) unitInfo.get("WrongCount")).intValue()));

        // The "下一单元" text only appears while a later unit exists, which keeps the questionIndex +
        // 1 lookup in NavClickListener within the list.
        if (activity.questionIndex < activity.questionList.size() - 1) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText("下一单元");
        } else {
            nextButton.setText("返回首页");
        }
        prevButton.setVisibility(View.VISIBLE);
        prevButton.setText("选择单元");

        NavClickListener listener = new NavClickListener();
        prevButton.setOnClickListener(listener);
        nextButton.setOnClickListener(listener);

        tickCount = 0;
        // 4200 ms total with an 800 ms interval leaves room for about five ticks before onFinish.
        timer = new StarAnimTimer(4200L, 800L);
        timer.start();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the timer stops its callbacks from reaching the star views after the view is
        // gone.
        destroyed = true;
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Each showScoreGroup method reads the four scores with its own number as suffix. Any score
     * above 0 sets that star's drawable level to 1; a score of 0 or less leaves the star as it is,
     * since no level is ever reset here. For example, ReadScore1 = 2 with the rest 0 lights only
     * readStar1. With playSuccess set, it plays the sound once.
     */
    public static void showScoreGroup1(WordFinish goodjob, boolean playSuccess) {
        boolean read = ((Integer) goodjob.unitInfo.get("ReadScore1")) > 0;
        boolean write = ((Integer) goodjob.unitInfo.get("WriteScore1")) > 0;
        boolean use = ((Integer) goodjob.unitInfo.get("UseScore1")) > 0;
        boolean total = ((Integer) goodjob.unitInfo.get("TotalScore1")) > 0;

        if (read) goodjob.readStar1.setImageLevel(1);
        if (write) goodjob.writeStar1.setImageLevel(1);
        if (use) goodjob.useStar1.setImageLevel(1);
        if (total) goodjob.totalStar1.setImageLevel(1);

        // One sound per group at most, and none when the group has no positive score.
        if (playSuccess && (read || write || use || total)) {
            goodjob.activity.playSuccessSound();
        }
    }

    /**
     * Same as group 1, using the keys ending in 2 and the second star of each row.
     */
    public static void showScoreGroup2(WordFinish goodjob, boolean playSuccess) {
        boolean read = ((Integer) goodjob.unitInfo.get("ReadScore2")) > 0;
        boolean write = ((Integer) goodjob.unitInfo.get("WriteScore2")) > 0;
        boolean use = ((Integer) goodjob.unitInfo.get("UseScore2")) > 0;
        boolean total = ((Integer) goodjob.unitInfo.get("TotalScore2")) > 0;

        if (read) goodjob.readStar2.setImageLevel(1);
        if (write) goodjob.writeStar2.setImageLevel(1);
        if (use) goodjob.useStar2.setImageLevel(1);
        if (total) goodjob.totalStar2.setImageLevel(1);

        if (playSuccess && (read || write || use || total)) {
            goodjob.activity.playSuccessSound();
        }
    }

    /**
     * Same as group 1, using the keys ending in 3 and the third star of each row.
     */
    public static void showScoreGroup3(WordFinish goodjob, boolean playSuccess) {
        boolean read = ((Integer) goodjob.unitInfo.get("ReadScore3")) > 0;
        boolean write = ((Integer) goodjob.unitInfo.get("WriteScore3")) > 0;
        boolean use = ((Integer) goodjob.unitInfo.get("UseScore3")) > 0;
        boolean total = ((Integer) goodjob.unitInfo.get("TotalScore3")) > 0;

        if (read) goodjob.readStar3.setImageLevel(1);
        if (write) goodjob.writeStar3.setImageLevel(1);
        if (use) goodjob.useStar3.setImageLevel(1);
        if (total) goodjob.totalStar3.setImageLevel(1);

        if (playSuccess && (read || write || use || total)) {
            goodjob.activity.playSuccessSound();
        }
    }

    /**
     * Same as group 1, using the keys ending in 4 and the fourth star of each row.
     */
    public static void showScoreGroup4(WordFinish goodjob, boolean playSuccess) {
        boolean read = ((Integer) goodjob.unitInfo.get("ReadScore4")) > 0;
        boolean write = ((Integer) goodjob.unitInfo.get("WriteScore4")) > 0;
        boolean use = ((Integer) goodjob.unitInfo.get("UseScore4")) > 0;
        boolean total = ((Integer) goodjob.unitInfo.get("TotalScore4")) > 0;

        if (read) goodjob.readStar4.setImageLevel(1);
        if (write) goodjob.writeStar4.setImageLevel(1);
        if (use) goodjob.useStar4.setImageLevel(1);
        if (total) goodjob.totalStar4.setImageLevel(1);

        if (playSuccess && (read || write || use || total)) {
            goodjob.activity.playSuccessSound();
        }
    }

    /**
     * Same as group 1, using the keys ending in 5 and the fifth star of each row.
     */
    public static void showScoreGroup5(WordFinish goodjob, boolean playSuccess) {
        boolean read = ((Integer) goodjob.unitInfo.get("ReadScore5")) > 0;
        boolean write = ((Integer) goodjob.unitInfo.get("WriteScore5")) > 0;
        boolean use = ((Integer) goodjob.unitInfo.get("UseScore5")) > 0;
        boolean total = ((Integer) goodjob.unitInfo.get("TotalScore5")) > 0;

        if (read) goodjob.readStar5.setImageLevel(1);
        if (write) goodjob.writeStar5.setImageLevel(1);
        if (use) goodjob.useStar5.setImageLevel(1);
        if (total) goodjob.totalStar5.setImageLevel(1);

        if (playSuccess && (read || write || use || total)) {
            goodjob.activity.playSuccessSound();
        }
    }

    /** 星级动画计时器：每次 tick 依次点亮一组星级，结束时补齐全部 */
    public class StarAnimTimer extends CountDownTimer {
        /**
         * Both values are in milliseconds and are passed straight to CountDownTimer.
         */
        public StarAnimTimer(long total, long interval) {
            super(total, interval);
        }

        @Override
        public void onTick(long millis) {
            // Skips the tick when the activity is finishing or the first star of any row is not
            // bound. The skipped tick is not counted, so the group order stays the same.
            if (activity.isFinishing() || readStar1 == null
                    || writeStar1 == null
                    || useStar1 == null
                    || totalStar1 == null) return;

            tickCount++;

            // Ticks past the fifth match no case and do nothing, so extra timer calls are
            // harmless.
            switch (tickCount) {
                case 1:
                    WordFinish.showScoreGroup1(WordFinish.this, true);
                    break;
                case 2:
                    WordFinish.showScoreGroup2(WordFinish.this, true);
                    break;
                case 3:
                    WordFinish.showScoreGroup3(WordFinish.this, true);
                    break;
                case 4:
                    WordFinish.showScoreGroup4(WordFinish.this, true);
                    break;
                case 5:
                    WordFinish.showScoreGroup5(WordFinish.this, true);
                    break;
            }
        }

        @Override
        public void onFinish() {
            // Redraws every group without sound, so a group missed by a skipped tick still ends up
            // shown. Stars that are already lit just get level 1 again.
            if (activity.isFinishing() || readStar1 == null
                    || writeStar1 == null
                    || useStar1 == null
                    || totalStar1 == null) return;

            WordFinish.showScoreGroup1(WordFinish.this, false);
            WordFinish.showScoreGroup2(WordFinish.this, false);
            WordFinish.showScoreGroup3(WordFinish.this, false);
            WordFinish.showScoreGroup4(WordFinish.this, false);
            WordFinish.showScoreGroup5(WordFinish.this, false);
        }
    }

    /** 快捷菜单：列出全部单词条目，点击后跳转到所选条目 */
    public class UnitMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View anchor) {
            // With no entry list there is nothing to offer, so the click does nothing, not even
            // the click sound.
            if (activity.wordEntries == null) return;

            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, anchor);
            Menu menu = popupMenu.getMenu();
            int count = activity.wordEntries.size();

            for (int i = 0; i < count; i = i + 1) {
                WordsFragment.WordItem item = activity.wordEntries.get(i);
                // Item ids start at 1 rather than at Menu.NONE; the order argument i keeps the
                // menu in list order.
                menu.add(Menu.NONE, i + 1, i, item.word);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    // Turns the id back into a list index, for example the third entry has id 3
                    // and becomes wordPosition 2.
                    activity.wordPosition = item.getItemId() - 1;
                    activity.navController.navigate(R.id.id_wordmain, null, null);
                    return true;
                }
            });

            popupMenu.show();
        }
    }

    /** 底部按钮：选择单元、进入下一单元或返回首页 */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only this page sets prevButton's text, to "选择单元", so it goes to the unit chooser.
            if (v == prevButton) {
                activity.playClickSound();
                if (prevButton.getText().equals("返回首页")) {
                    goHome();
                } else {
                    activity.navController.navigate(R.id.id_danci, null, null);
                }
            } else if (v == nextButton) {
                // Any text other than the two checked ones makes the click do nothing.
                if (nextButton.getText().equals("下一单元")) {
                    activity.playClickSound();
                    // questionIndex moves forward before the lookup, so the title and UnitID come
                    // from the next unit.
                    activity.questionIndex = activity.questionIndex + 1;
                    HashMap<String, Object> nextInfo = activity.questionList.get(activity.questionIndex);

                    String folder = (String) nextInfo.get("UnitName");
                    String name = (String) nextInfo.get("UnitTitle");
                    // Unlike onViewCreated, this title is built without trimming, so spaces in the
                    // stored names are kept in lastTitle.
                    folder = (folder == null) ? "" : folder;
                    name = (name == null) ? "" : name;
                    String nextTitle = folder;

                    if (!folder.equals(name)) {
                        nextTitle = folder + " " + name;
                    }

                    // unitCursor and lastTitle are set before navigating so the words screen opens
                    // on the next unit with its title.
                    activity.unitCursor = (Integer) nextInfo.get("UnitID");
                    activity.lastTitle = nextTitle;
                    activity.navController.navigate(R.id.id_words, null, null);
                } else if (nextButton.getText().equals("返回首页")) {
                    // Unlike the other branches, this one plays no click sound before goHome.
                    goHome();
                }
            }
        }
    }
}
