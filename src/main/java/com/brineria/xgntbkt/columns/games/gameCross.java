/*
 * Runs a crossword-style letter game: onViewCreated shows a waiting popup and requests a puzzle,
 * then onResponseData lays up to six answers into the crossItemLayout grid by layout type, and
 * buildAnswerCells turns some cells into blanks, each with a matching chip in answerLayout.
 * DragTouchListener carries an overlay in dragLayout from a chip, or out of a filled blank, onto a
 * blank, grades it against that cell's CellTag text and refreshes the stats. When every blank is
 * filled, finishGame reports the score and opens a result dialog. levelIndex -100 selects a level
 * run, with a shrinking countdown and counts kept on activity.
 */
package com.brineria.xgntbkt.columns.games;

import app.audio.recording.PurchaseDialog;
import app.audio.recording.HttpRequestTask;
import app.audio.recording.IconIdTable;
import app.audio.recording.TaskExecutors;
import app.game.dialog.GameFinishDialog;
import app.game.dialog.GameTipsDialog;
import app.support.util.helper.misc.AppConfig;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

public class gameCross extends TaskExecutors {

    /**
     * Counts every drop onto a blank, including a letter dropped again after being lifted back
     * out; only the retry button outside level mode resets it, and outside level mode it is the
     * rate's denominator.
     */
    public int attemptCount;//做题次数
    /**
     * Not a running total: each drop recomputes it as the number of blanks currently holding the
     * right letter, so lifting a right letter back out lowers it on the next drop.
     */
    public int correctCount;//答对次数
    /**
     * Snapshot of activity.retryCount taken when the view is created; in level mode each drop sets
     * retryCount to this plus correctCount, so earlier levels' total is kept and this board's
     * share is replaced rather than added again.
     */
    public int baseScore;//基础分数
    /**
     * In level mode the time left on the countdown, otherwise the elapsed time of the count-up; 0
     * is shown as "--" and reported as 0 seconds.
     */
    public long timeMs;//用时 ms

    /**
     * Number of blanks created by buildAnswerCells; a drop ends the game once the number of filled
     * blanks reaches it. The local variable with the same name in onResponseData holds a different
     * value.
     */
    public int cellCount;//待填答的格子数
    /**
     * Reset to 0 in onViewCreated and raised before each resend on a 0x3c response, so the resend
     * limit applies per view creation.
     */
    public int reloadCount;//最多重试次数，2次

    /**
     * Overlay layer that holds the draggable copies and receives every touch; its measured size
     * bounds the overlay during ACTION_MOVE.
     */
    public RelativeLayout dragLayout;
    /**
     * Grid of row LinearLayouts whose children are cell LinearLayouts; fillCell uses the first
     * child of a cell, a TextView, as the playable grid cell.
     */
    public LinearLayout crossItemLayout;
    /**
     * Rows of up to 12 chips, one chip per blank, appended by buildAnswerCells.
     */
    public LinearLayout answerLayout;

    /**
     * Overlay currently following the finger, or null; ACTION_MOVE, ACTION_UP and ACTION_CANCEL do
     * nothing and return false while it is null.
     */
    public TextView draggingView;

    /**
     * Raw screen position of the previous touch event; each ACTION_MOVE shifts the overlay by the
     * difference and then stores the new position.
     */
    public float lastRawX;
    public float lastRawY;

    /**
     * Created and started on the first chip press rather than on load; retry, finishGame and
     * onDestroyView cancel and null it, and a null value means the next chip press starts a fresh
     * timer.
     */
    public CountDownTimer countDownTimer;

    /**
     * Size of dragLayout, read in a posted runnable after layout; both stay 0 until that runnable
     * has run.
     */
    public int dragHeight;
    public int dragWidth;

    /**
     * Every grid TextView that fillCell tagged with its correct character; shuffled in
     * buildAnswerCells, then scanned in that order for hit tests and counting.
     */
    public ArrayList<TextView> cellViews;
    /**
     * Chips in answerLayout, one per blank; the overlay for each is reached through the chip's
     * CellTag.
     */
    public ArrayList<TextView> sourceViews;

    /**
     * Filled from the response; answer1 to answer3 are laid along grid rows and answer4 to answer6
     * down grid columns, and an empty answer gives an empty line in the tips dialog.
     */
    public String answer1;
    public String tip1;
    public String answer2;
    public String tip2;
    public String answer3;
    public String tip3;
    public String answer4;
    public String tip4;
    public String answer5;
    public String tip5;
    public String answer6;
    public String tip6;

    public TextView timeView;
    public TextView rateView;

    /**
     * Pixel side of every grid cell, chip and overlay; fillCell and buildAnswerCells use it for
     * both width and height.
     */
    public int cellSize;

    /**
     * Sets the base class's TAG and layoutId fields before inflating the same layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        TAG = "GameCross";
        layoutId = R.layout.fragment_gamecross;
        return inflater.inflate(R.layout.fragment_gamecross, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The popup is released here and the timer in onDestroyView, so neither outlives the view.
        destroyed = true;

        // onResponseData already clears popup after building the board, so this only dismisses a
        // popup still waiting for a response.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Sends the puzzle request before super.onViewCreated and reads rootView only after it, then
     * wires the back, retry and tips buttons and the drag layer. Time and counts start at zero for
     * each view creation, apart from what activity holds.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // For other negative levelIndex values, nothing is set up and no request is sent.
        if (activity.levelIndex<0 && activity.levelIndex!=-100){
            return;
        }

        // The waiting popup stays up until the board is built in onResponseData, or until
        // onDestroy.
        popup = new PopupWindow();
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        View popView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        popup.setContentView(popView);
        popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // Empty strings before the response arrives let the tips button run early, since
        // TipsClickListener calls equals on each answer and leaves out empty ones.
        answer1 = "";
        tip1 = "";
        answer2 = "";
        tip2 = "";
        answer3 = "";
        tip3 = "";
        answer4 = "";
        tip4 = "";
        answer5 = "";
        tip5 = "";
        answer6 = "";
        tip6 = "";

        // A null timer makes the first chip press start it, so no play time is counted while the
        // board loads.
        countDownTimer = null;
        reloadCount = 0;
        // The same four parameters are rebuilt in the 0x3c branch of onResponseData, so a resend
        // asks for the same puzzle.
        HashMap<String, String> params = new HashMap<>();
        params.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
        // Level mode (-100) asks by level index with unitid 0. Otherwise it asks by the unit id at
        // levelIndex, with index -1.
        if (activity.levelIndex == -100){
            params.put("unitid", "0");
            params.put("index",String.valueOf(activity.writeIndex));
        }else {
            params.put("unitid", String.valueOf(activity.crossItems.get(activity.levelIndex).unitId));
            params.put("index","-1");
        }
        params.put("type", "-1");
        // The 0x3b tag is the one onResponseData matches to build the board.
        new HttpRequestTask("https://server.example/v3/game/gamecross", 0x3b, params, activity).
                executeOnExecutor(TaskExecutors.taskExecutor);
        super.onViewCreated(view, savedInstanceState);

        LinearLayout linearLayout = rootView.findViewById(R.id.llGameCross);
        Random r = new Random();
        // Chooses a background resource at random from the table on each view creation.
        linearLayout.setBackgroundResource(IconIdTable.iconIdsE[r.nextInt(IconIdTable.iconIdsE.length)]);
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // The back arrow returns to the unit list without reporting a score.
                activity.navController.navigate(R.id.id_gamecrossunit, null, null);
            }
        });

        timeView = rootView.findViewById(R.id.tvTimes);
        rateView = rootView.findViewById(R.id.tvRate);
        // Time and counts for this board start from zero on each view creation.
        timeMs = 0;
        attemptCount = 0;
        correctCount = 0;
        baseScore = activity.retryCount;
        // Time shows "--" because timeMs is 0; in level mode the rate comes from
        // activity.roundCount and retryCount, so it can already show a value from earlier levels.
        updateStatsText();

        dragLayout = rootView.findViewById(R.id.rlDrag);
        // Height and width are only known after layout, hence the post; until then the move clamp
        // uses 0 for both.
        dragLayout.post(new Runnable() {
            @Override
            public void run() {
                dragHeight = dragLayout.getHeight();
                dragWidth = dragLayout.getWidth();
            }
        });
        // Hit tests use raw screen coordinates against sourceViews and cellViews, so this one
        // listener serves both the chip rows and the grid.
        dragLayout.setOnTouchListener(new DragTouchListener());

        answerLayout = rootView.findViewById(R.id.llAnswer);
        crossItemLayout = rootView.findViewById(R.id.llCrossItem);

        Button retryButton = rootView.findViewById(R.id.btRetry);
        retryButton.setOnClickListener(new RetryClickListener());

        Button tipsButton = rootView.findViewById(R.id.btTips);
        tipsButton.setOnClickListener(new TipsClickListener());

        // One twelfth of the width left after 50 dp, matching the 12 chips per answer row. For
        // example, with screenWidth 1080 and 50 dp at 150 px, (1080 - 150) / 12 = 77.
        cellSize = (MainApp.screenWidth - AppConfig.dpToPx(activity, 50.0F)) / 12;
    }

    /**
     * Shows each answer with its clue, two spaces apart, in one dialog sized to the screen;
     * answers still empty give empty lines.
     */
    public class TipsClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            String t1 = "";
            if (!answer1.equals("")) {
                t1 = answer1 + "  " + tip1;
            }
            String t2 = "";
            if (!answer2.equals("")) {
                t2 = answer2 + "  " + tip2;
            }
            String t3 = "";
            if (!answer3.equals("")) {
                t3 = answer3 + "  " + tip3;
            }
            String t4 = "";
            if (!answer4.equals("")) {
                t4 = answer4 + "  " + tip4;
            }
            String t5 = "";
            if (!answer5.equals("")) {
                t5 = answer5 + "  " + tip5;
            }
            String t6 = "";
            if (!answer6.equals("")) {
                t6 = answer6 + "  " + tip6;
            }

            // The close listener adds no behaviour of its own.
            GameTipsDialog tDialog = new GameTipsDialog(activity,
                    t1,
                    t2,
                    t3,
                    t4,
                    t5,
                    t6,
                    new GameTipsDialog.TipsCloseListener() {
                    });
            // Shows only when the dialog and its window exist, replacing the window content with
            // the dialog's tipsView.
            if (tDialog.dialog != null && tDialog.dialog.getWindow() != null) {
                tDialog.dialog.getWindow().setContentView(tDialog.tipsView);
                // The window width is 88% of screenWidth, truncated. For example, 1080 gives 950.
                tDialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                // Back presses and touches outside the window do not close it.
                tDialog.dialog.setCancelable(false);
                tDialog.dialog.show();
            }
        }
    }

    /**
     * Clears every filled blank back to an open blank and returns its letter to the chip rows,
     * restarts timing, and outside level mode restarts the counts; shown cells are untouched.
     */
    public class RetryClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // With the timer null again, the next chip press starts a new one, which in level mode
            // restores the full countdown.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            // Time restarts from 0 and shows "--" until the next chip press.
            timeMs = 0;
            // In level mode attemptCount, correctCount and activity's roundCount and retryCount
            // stay, so drops already made still count toward the run's rate.
            if (activity.levelIndex != -100) {
                attemptCount = 0;
                correctCount = 0;
            }
            updateStatsText();

            for (TextView cellView : cellViews){ // 已填答的项恢复缺字状态
                CellTag tag = (CellTag) cellView.getTag();
                if (tag == null){
                    continue;
                }
                // Skips shown cells (-1) and open blanks (1); filled blanks hold 2, 3 or 4.
                if (tag.state < 2){
                    continue;
                }
                tag.state = 1;
                cellView.setText("");
                cellView.setBackgroundResource(R.drawable.shape_gameitem_select);
                // For a filled blank, linkedView is the overlay dropped there, and the overlay's
                // own tag links back to its chip, which becomes visible again.
                TextView dragView = tag.linkedView;
                CellTag dragTag = (CellTag)dragView.getTag();
                dragTag.linkedView.setVisibility(View.VISIBLE);

                // Hiding the overlay leaves the chip as the letter's only visible copy.
                dragView.setVisibility(View.INVISIBLE);
                tag.linkedView = null;
                // Also ends any drag in progress.
                draggingView = null;
            }
        }
    }

    /**
     * ACTION_DOWN either lifts a chip, putting its overlay on top of it, or lifts the letter out
     * of a filled blank; ACTION_MOVE drags the overlay; ACTION_UP drops onto the blank under the
     * finger or sends the letter back to its chip; ACTION_CANCEL always sends it back.
     */
    public class DragTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x;
            float y;
            switch (event.getActionMasked()) {
                // Chips are checked before grid cells; a touch on a chip stops there even if that
                // chip is hidden.
                case MotionEvent.ACTION_DOWN:
                    x = event.getRawX();
                    y = event.getRawY();
                    int[] location = new int[2];
                    TextView dragView = null;
                    for (TextView view : sourceViews) {
                        view.getLocationOnScreen(location);
                        float x1 = location[0];
                        float y1 = location[1];
                        float x2 = x1 + view.getWidth();
                        float y2 = y1 + view.getHeight();
                        // Strict comparisons, so a touch exactly on an edge misses the view.
                        if (x <= x1 || x >= x2 || y <= y1 || y >= y2) {
                            continue;
                        }
                        dragView = view;
                        break;
                    }

                    if (dragView != null) { //点击在候选可拖放区域，进入拖放逻辑
                        // A hidden chip is already in use; the touch is consumed without a drag
                        // and the grid is not searched.
                        if (dragView.getVisibility() == View.INVISIBLE){
                            return true;
                        }

                        if (!(dragView.getTag() instanceof CellTag)) {
                            return true;
                        }

                        // Only a chip press starts the timer; lifting a letter out of the grid
                        // needs a filled blank, which needs an earlier chip drag.
                        if (countDownTimer == null) {
                            if (activity.levelIndex == -100){
                                double limit = 1000;
                                limit *= activity.goodMax;
                                // The time limit shrinks by a factor of greatMin / 100 per
                                // level. For example, goodMax 120, greatMin 90 and
                                // writeIndex 2 give 0.81 * 120000 = 97200 ms. Level 0 gets the
                                // full limit.
                                int duration = (int)(Math.pow(activity.greatMin / 100.0, activity.writeIndex) * limit);
                                // Counts down from duration, ticking every 77 ms, and timeMs takes
                                // the time left.
                                countDownTimer = new CountDownTimer(duration, 77) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        // Ticks arriving after the activity starts finishing leave
                                        // the display alone.
                                        if (!activity.isFinishing()) {
                                            //倒序
                                            timeMs = millisUntilFinished;
                                            if (timeMs<=0 || timeMs>duration){ //时间计算错误时清零
                                                timeMs = 0;
                                            }
                                            updateStatsText();
                                        }
                                    }

                                    @Override
                                    public void onFinish() {
                                        //时间用尽视为失败
                                        timeMs = 0;
                                        updateStatsText();
                                        // Running out of time counts as a failed board, however
                                        // many blanks are right.
                                        finishGame(true);
                                    }
                                };
                            }else {
                                // Outside level mode a 24-hour countdown serves as a count-up:
                                // elapsed time is the total minus what remains, so 86,395,000 ms
                                // remaining shows 5,000 ms used.
                                countDownTimer = new CountDownTimer(24*3600*1000, 77) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        if (!activity.isFinishing()) {
                                            //正序
                                            timeMs = 24*3600*1000 - millisUntilFinished;
                                            if (timeMs<=0 || timeMs>24*3600*1000){ //时间计算错误时清零
                                                timeMs = 0;
                                            }
                                            updateStatsText();
                                        }
                                    }

                                    // After 24 hours the display stops changing; the board is not
                                    // ended.
                                    @Override
                                    public void onFinish() {

                                    }
                                };
                            }
                            countDownTimer.start();
                        }

                        // The overlay in dragLayout that belongs to this chip; the chip is hidden
                        // next so its slot looks empty during the drag.
                        TextView view = ((CellTag) dragView.getTag()).linkedView;
                        dragView.setVisibility(View.INVISIBLE);
                        ViewGroup viewGroup = (ViewGroup) dragView.getParent();
                        ViewGroup viewGroup1 = (ViewGroup)viewGroup.getParent();

                        // Adds answerLayout's position to the row, cell and chip offsets inside
                        // it, giving the chip's position in answerLayout's parent; the overlay
                        // takes that position so it appears on top of the chip.
                        float x0 = answerLayout.getX();
                        float y0 = answerLayout.getY();
                        view.setX(x0 + viewGroup1.getX() + viewGroup.getX() + dragView.getX());
                        view.setY(y0 + viewGroup1.getY() + viewGroup.getY() + dragView.getY());

                        view.setVisibility(View.VISIBLE);

                        // Raw coordinates are recorded so the first ACTION_MOVE moves the overlay
                        // by the finger's offset from here.
                        draggingView = view;
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();

                        return true;//开始拖动
                    }

                    //点击在纵横图区域，检测是否命中已填答的格子，命中则取回答案重新拖动
                    TextView wrongView = null;
                    // Shown cells (-1) and untagged views are skipped; an open blank can be hit
                    // but has no linkedView, so the touch ends below without a drag.
                    for (int i = 0; i < cellViews.size(); i++) {
                        TextView view = cellViews.get(i);
                        if (!(view.getTag() instanceof CellTag)) {
                            continue;
                        }
                        CellTag tag = (CellTag) view.getTag();
                        if (tag==null || tag.state <= 0){//无效（不可点击）状态
                            continue;
                        }
                        view.getLocationOnScreen(location);
                        float x1 = location[0];
                        float y1 = location[1];
                        float x2 = x1 + view.getWidth();
                        float y2 = y1 + view.getHeight();
                        if (x <= x1 || x >= x2 || y <= y1 || y >= y2) {
                            continue;
                        }
                        wrongView = view;
                        break;
                    }

                    if (wrongView != null) { //点击在纵横图上有效区域
                        // A hit on a hidden grid cell is consumed without a drag.
                        if (wrongView.getVisibility() == View.INVISIBLE){
                            return true;
                        }

                        CellTag wrongTag = (CellTag) wrongView.getTag();
                        if (wrongTag == null) {
                            return true;
                        }

                        //取消上一次关联的答案
                        TextView drag = wrongTag.linkedView;
                        // An open blank has no letter to lift.
                        if (drag == null) {
                            return true;
                        }
                        // This tag belongs to the overlay; its linkedView is the chip the letter
                        // came from.
                        CellTag tag = (CellTag) drag.getTag();
                        if (tag == null || tag.linkedView == null){
                            return true; //非法
                        }

                        // The blank reopens at once; no count is lowered here, but correctCount is
                        // recomputed on the next drop.
                        wrongTag.state = 1;
                        wrongTag.linkedView = null;
                        wrongView.setText("");
                        wrongView.setBackgroundResource(R.drawable.shape_gameitem_select);

                        // Same offset sum as for a chip, this time from crossItemLayout through
                        // row and cell, so the overlay appears where the letter was.
                        ViewGroup viewGroup = (ViewGroup) wrongView.getParent();
                        ViewGroup viewGroup1 = (ViewGroup)viewGroup.getParent();

                        float x0 = crossItemLayout.getX();
                        float y0 = crossItemLayout.getY();
                        drag.setX(x0 + viewGroup1.getX() + viewGroup.getX() + wrongView.getX());
                        drag.setY(y0 + viewGroup1.getY() + viewGroup.getY() + wrongView.getY());

                        drag.setVisibility(View.VISIBLE);
                        // The chip stays hidden while its letter is carried.
                        tag.linkedView.setVisibility(View.INVISIBLE);

                        draggingView = drag;
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                    }

                    // Every ACTION_DOWN is consumed so the rest of the gesture arrives here; with
                    // no overlay picked, the later events return false.
                    return true;
                case MotionEvent.ACTION_MOVE:

                    if (draggingView == null){
                        return false;
                    }

                    // The offset is previous minus current, so subtracting it moves the overlay
                    // with the finger. For example, last x 300 and current x 310 give offset -10,
                    // moving the overlay 10 px right.
                    float offsetX = lastRawX - event.getRawX();
                    float offsetY = lastRawY - event.getRawY();

                    float targetY = draggingView.getY() - offsetY;
                    float targetX = draggingView.getX() - offsetX;

                    // Keeps the overlay inside dragLayout. For example, with dragWidth 1000 and an
                    // overlay 77 px wide, x is held between 0 and 923.
                    if (targetY < 0) {
                        targetY = 0;
                    }else if (targetY > dragHeight - draggingView.getHeight()){
                        targetY = dragHeight - draggingView.getHeight();
                    }

                    if (targetX < 0) {
                        targetX = 0;
                    }else if (targetX > dragWidth - draggingView.getWidth()){
                        targetX = dragWidth - draggingView.getWidth();
                    }

                    draggingView.setX(targetX);
                    draggingView.setY(targetY);

                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();

                    return true;
                // Finds the target by the finger's raw position, not the overlay's, among open and
                // filled blanks; a filled blank gets its letter replaced.
                case MotionEvent.ACTION_UP:

                    if (draggingView == null){
                        return false;
                    }

                    x = event.getRawX();
                    y = event.getRawY();
                    location = new int[2];
                    TextView nearestView = null;
                    for (int i = 0; i < cellViews.size(); i++) {
                        TextView view = cellViews.get(i);
                        if (!(view.getTag() instanceof CellTag)) {
                            continue;
                        }
                        CellTag tag = (CellTag) view.getTag();
                        if (tag==null || tag.state <= 0){//无效（不可点击）状态
                            continue;
                        }
                        view.getLocationOnScreen(location);
                        float x1 = location[0];
                        float y1 = location[1];
                        float x2 = x1 + view.getWidth();
                        float y2 = y1 + view.getHeight();
                        if (x <= x1 || x >= x2 || y <= y1 || y >= y2) {
                            continue;
                        }
                        nearestView = view;
                        break;
                    }
                    // Dropping off every blank returns the letter to its chip; if it came out of
                    // the grid, that blank was already reopened on ACTION_DOWN.
                    if (nearestView == null) {//拖动到不可放置位置，恢复候选项
                        if (draggingView != null) {
                            CellTag dragTag = (CellTag) draggingView.getTag();
                            dragTag.linkedView.setVisibility(View.VISIBLE);
                            draggingView.setVisibility(View.INVISIBLE);
                            draggingView = null;
                        }
                        return true;
                    }

                    CellTag nearestTag = (CellTag) nearestView.getTag();
                    if (nearestTag == null) {
                        return true;
                    }

                    //取消上一次关联的答案
                    TextView dragging = nearestTag.linkedView;
                    // Dropping onto a filled blank first sends its earlier letter back to that
                    // letter's chip.
                    if (dragging != null) {
                        ((CellTag) dragging.getTag()).linkedView.setVisibility(View.VISIBLE);
                        dragging.setVisibility(View.INVISIBLE);
                    }

                    //新关联
                    nearestTag.linkedView = draggingView;
                    // State 2 lasts only until the check below turns it into 3 or 4, which also
                    // replaces this background.
                    nearestTag.state = 2;
                    nearestView.setText(draggingView.getText());
                    nearestView.setBackgroundResource(R.drawable.shape_gameitem_select);
                    ((CellTag) draggingView.getTag()).linkedView.setVisibility(View.INVISIBLE);
                    // The letter now exists only as the blank's text; overlay and chip stay hidden
                    // until it is lifted again or retry clears it.
                    draggingView.setVisibility(View.INVISIBLE);
                    draggingView = null;

                    // 判断是否完成答题
                    CellTag tag = (CellTag) nearestView.getTag();
                    if (tag == null){
                        return true; //非法
                    }

                    // Every drop counts as an attempt, including dropping the same letter again
                    // after picking it up. In level mode roundCount adds up across levels.
                    attemptCount ++;
                    if (activity.levelIndex == -100){
                        activity.roundCount ++;
                    }
                    // Grading compares text, not which chip was used, so where a character
                    // repeats, any chip carrying it is right in any blank that expects it.
                    if (nearestView.getText().toString().equals(tag.text)){
                        activity.playRightSound();
                        // Only state 3 is counted as correct in the recount below.
                        tag.state = 3; //答对
                        nearestView.setBackgroundResource(R.drawable.shape_gameitem_right);
                    }else{
                        // A wrong letter stays in the blank as state 4 and can be lifted out and
                        // replaced.
                        activity.playWrongSound();
                        tag.state = 4; //答错
                        nearestView.setBackgroundResource(R.drawable.shape_gameitem_wrong);
                    }

                    // Recounts the whole board after each drop. For example, 10 blanks of which 6
                    // are filled and 5 right give 6 finished and 5 correct.
                    int currentCorrectCount = 0;
                    int currentFinishedCount = 0;
                    for (TextView textView:cellViews){
                        CellTag cellTag = (CellTag) textView.getTag();
                        if (cellTag == null){
                            continue;
                        }
                        if (cellTag.state < 2){
                            continue;
                        }
                        currentFinishedCount++;
                        if (cellTag.state == 3){
                            currentCorrectCount++;
                        }
                    }
                    // With attemptCount cumulative and correctCount the right blanks now on the
                    // board, 3 right after 4 drops shows 75.00%.
                    correctCount = currentCorrectCount; //替换
                    if (activity.levelIndex == -100){
                        // Level mode keeps a run total on activity: earlier levels' total plus
                        // this board's right blanks.
                        activity.retryCount = baseScore + correctCount; //总连对数
                    }
                    updateStatsText();

                    // Ends only when every blank is filled, and any wrong blank makes it a
                    // failure. For example, cellCount 10 with 9 right calls finishGame(true).
                    if (currentFinishedCount >= cellCount){
                        finishGame(currentCorrectCount<cellCount ? true:false);
                    }

                    return true;
                // The gesture was cancelled: the overlay is hidden and its chip shown again, as
                // for a drop off the grid.
                case MotionEvent.ACTION_CANCEL:

                    if (draggingView == null){
                        return false;
                    }

                    draggingView.setVisibility(View.INVISIBLE);
                    CellTag cancelTag = (CellTag) draggingView.getTag();
                    cancelTag.linkedView.setVisibility(View.VISIBLE);
                    draggingView = null;
                    return true;
            }
            // Other actions, such as a second finger, are not consumed.
            return false;
        }
    }

    /**
     * In level mode the rate uses retryCount over roundCount across levels; otherwise it covers
     * this board only. For example, 7 of 8 shows "87.50%".
     */
    public final void updateStatsText(){
        String completed;
        if (activity.levelIndex == -100){
            // No drops yet in this run, so no division is made.
            if (activity.roundCount == 0){
                completed = "正确率  --";
            } else{
                DecimalFormat format = new DecimalFormat("0.00%");
                completed = "正确率  " + format.format(activity.retryCount * 1.0 / activity.roundCount);
            }
        }else {
            if (attemptCount == 0) {
                completed = "正确率  --";
            } else {
                DecimalFormat format = new DecimalFormat("0.00%");
                completed = "正确率  " + format.format(correctCount * 1.0 / attemptCount);
            }
        }
        rateView.setText(completed);

        String ways = "用时";
        if (activity.levelIndex == -100){//跨关模式显示剩余时间
            // Levels are shown 1-based, so writeIndex 0 reads as level 1.
            ways = "第" + (activity.writeIndex+1) + "关" + "  剩下";
        }

        String usedTime = ways;
        // Zero covers both no time yet and a countdown that has run out.
        if (timeMs == 0){
            usedTime += "  --";
        }else {
            // Splits into whole minutes and the remaining ms. For example, 83456 ms gives 1 and
            // 23456, shown as "1:23.456"; 5200 ms gives "0:05.200".
            long tMinute = timeMs / (60 * 1000);
            long tMs = timeMs % (60 * 1000);
            DecimalFormat format = new DecimalFormat("00.000");
            usedTime += "  " + tMinute + ":" + format.format(tMs * 1.0 / 1000);
        }
        timeView.setText(usedTime);
    }

    /**
     * Tags two kinds of view: grid cells, whose linkedView is the overlay dropped into them, and
     * chip and overlay pairs, which point at each other and hold state 6. Grid cells shown from
     * the start hold -1.
     */
    public class CellTag{
        /**
         * For a grid cell the correct character; for a chip or overlay the character it carries.
         */
        public String text = "";
        public int state = 0; //0无效，1待填答，2已填答，3答对，4答错
        public TextView linkedView = null; //关联的视图，null时无关联
    }

    /**
     * Tag 0x3b builds the board from dataArray and closes the waiting popup; tag 0x3c resends the
     * request. Other tags are ignored.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onResponseData(int type, String result, JSONArray dataArray, String typeCode, byte[] bytes) {
        if (type == 0x3b) {

            // Fields sit at fixed indexes, and missing entries read as -1, empty strings or 0;
            // indexes 12, 16, 17 and 27 are not read.
            int gameType = dataArray.optInt(2, -1);
            answer1 = dataArray.optString(3, "");
            tip1 = dataArray.optString(4, "");
            // Position numbers are named by the word they are measured along: x along answer1, y1
            // and y2 along answer2, y3 along answer3, z along answer4, w along answer5 and v1
            // along answer6. Each is the 1-based letter where another word crosses.
            int x1 = dataArray.optInt(5, 0);
            int x2 = dataArray.optInt(6, 0);
            int x3 = dataArray.optInt(7, 0);

            answer2 = dataArray.optString(8, "");
            tip2 = dataArray.optString(9, "");
            int y1 = dataArray.optInt(10, 0);
            int y2 = dataArray.optInt(11, 0);

            answer3 = dataArray.optString(13, "");
            tip3 = dataArray.optString(14, "");
            int y3 = dataArray.optInt(15, 0);

            answer4 = dataArray.optString(18, "");
            tip4 = dataArray.optString(19, "");
            int z1 = dataArray.optInt(20, 0);
            int z2 = dataArray.optInt(21, 0);
            int z3 = dataArray.optInt(22, 0);

            answer5 = dataArray.optString(23, "");
            tip5 = dataArray.optString(24, "");
            int w1 = dataArray.optInt(25, 0);
            int w2 = dataArray.optInt(26, 0);

            answer6 = dataArray.optString(28, "");
            tip6 = dataArray.optString(29, "");
            int v1 = dataArray.optInt(30, 0);

            //生成纵横题

            int cellCount = crossItemLayout.getChildCount();
            // The local cellCount above holds the number of rows in crossItemLayout and rowCount
            // the number of cells in its first row, that is the column count; the field cellCount
            // is not touched here.
            LinearLayout lineView1 = (LinearLayout) crossItemLayout.getChildAt(0);
            int rowCount = lineView1.getChildCount();
            int rowIndex;
            int columnIndex;

            // Fresh lists for this board; fillCell appends grid cells and buildAnswerCells appends
            // chips.
            cellViews = new ArrayList<>();
            sourceViews = new ArrayList<>();

            // Each case works out the puzzle's height and width in cells, centres that box with
            // integer division and walks every cell of it. The first matching branch supplies a
            // cell's character, and since across words are checked first in every case, a crossing
            // cell takes the across word's character. A type outside 0 to 13 fills nothing,
            // leaving buildAnswerCells with no cells and no blanks.
            switch (gameType) {
                case 0: {
                    //一横一竖
                    int yLength = answer1.length();
                    // For example, answer1 of 5 letters, answer4 of 4, z1 2 and x1 3 put answer1
                    // on box row 1 and answer4 down box column 2, meeting at row 1, column 2.
                    int zLength = answer4.length();

                    //尝试居中处理
                    int extraY = (cellCount - zLength) / 2;
                    // In a grid of 10 rows and 10 columns that box of 4 rows and 5 columns is
                    // offset by (10 - 4) / 2 = 3 rows and (10 - 5) / 2 = 2 columns.
                    int extraZ = (rowCount - yLength) / 2;

                    String temp = "";
                    for (int z=0; z<zLength; z++){
                        for (int y=0; y<yLength; y++){
                            temp = "";

                            if ((z + 1)==z1){
                                temp = answer1.substring(y, y + 1);
                            }else if ((y + 1)==x1){
                                temp = answer4.substring(z, z + 1);
                            }

                            if (!temp.equals("")){
                                rowIndex = z + extraY;
                                columnIndex = y + extraZ;
                                LinearLayout cellLayout = (LinearLayout) ((LinearLayout) crossItemLayout.getChildAt(rowIndex)).getChildAt(columnIndex);
                                fillCell(cellLayout, temp);
                            }
                        }
                    }
                    break;
                }
                case 1: {
                    //一横两竖
                    int yLength = answer1.length();
                    int zLength = answer4.length();
                    int wLength = answer5.length();
                    // maxZ is the 1-based box row of answer1, deep enough for the down word that
                    // crosses furthest along; maxYZ adds the longest part hanging below. For
                    // example, answer4 of 4 letters crossing at z1 2 and answer5 of 5 crossing at
                    // w1 4 give maxZ 4 and maxYZ 4 + max(2, 1) = 6.
                    int maxZ = Math.max(z1, w1);
                    int maxYZ = Math.max(zLength - z1, wLength - w1) + maxZ;

                    //尝试居中处理
                    int extraY = (cellCount - maxYZ) / 2;
                    int extraZ = (rowCount - yLength) / 2;

                    String temp = "";
                    for (int z=0; z<maxYZ; z++){
                        for (int y=0; y<yLength; y++){
                            temp = "";

                            // Each down word starts on row maxZ minus its crossing letter, so in
                            // that example answer4 fills rows 2 to 5, its 2nd letter meeting
                            // answer1 on row 3, and answer5 fills rows 0 to 4.
                            if ((z + 1)==maxZ){
                                temp = answer1.substring(y, y + 1);
                            }else if ((y + 1)==x1 && z >= (maxZ - z1) && z < ((maxZ - z1) + zLength)){
                                temp = answer4.substring(z - maxZ + z1, z - maxZ + z1 + 1);
                            }else if ((y + 1)==x2 && z >= (maxZ - w1) && z < ((maxZ - w1) + wLength)){
                                temp = answer5.substring(z - maxZ + w1, z - maxZ + w1 + 1);
                            }

                            if (!temp.equals("")){
                                rowIndex = z + extraY;
                                columnIndex = y + extraZ;
                                LinearLayout cellLayout = (LinearLayout) ((LinearLayout) crossItemLayout.getChildAt(rowIndex)).getChildAt(columnIndex);
                                fillCell(cellLayout, temp);
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    //两横一竖
                    int yLength = answer1.length();
                    int zLength = answer2.length();
                    int wLength = answer4.length();

                    // Mirror of layout 1 with rows and columns swapped: maxZ is the 1-based column
                    // of answer4, and each across word starts at maxZ minus its own crossing
                    // letter.
                    int maxZ = Math.max(x1, y1);
                    int maxYZ = Math.max(yLength - x1, zLength - y1) + maxZ;

                    //尝试居中处理
                    int extraY = (cellCount - wLength) / 2;
                    int extraZ = (rowCount - maxYZ) / 2;

                    String temp = "";
                    for (int w=0; w<wLength; w++){
                        for (int y=0; y<maxYZ; y++){
                            temp = "";

                            if ((w + 1)==z1 && y >= (maxZ - x1) && y < ((maxZ - x1) + yLength)){
                                temp = answer1.substring(y - maxZ + x1, y - maxZ + x1 + 1);
                            }else if ((w + 1)==z2 && y >= (maxZ - y1) && y < ((maxZ - y1) + zLength)){
                                temp = answer2.substring(y - maxZ + y1, y - maxZ + y1 + 1);
                            }else if ((y + 1)==maxZ){
                                temp = answer4.substring(w, w + 1);
                            }

                            if (!temp.equals("")){
                                rowIndex = w + extraY;
                                columnIndex = y + extraZ;
                                LinearLayout cellLayout = (LinearLayout) ((LinearLayout) crossItemLayout.getChildAt(rowIndex)).getChildAt(columnIndex);
                                fillCell(cellLayout, temp);
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    //两横两竖
                    int yLength = answer1.length();
                    int zLength = answer2.length();
                    int wLength = answer4.length();
                    int vLength = answer5.length();
                    // maxZ and secondColumn are the 1-based columns of answer4 and answer5, spaced
                    // x2 - x1 apart as on answer1; maxW and secondRow are the 1-based rows of
                    // answer1 and answer2, spaced z2 - z1 apart as on answer4. Width and height
                    // add the longest tail past the second column or row.
                    int maxZ = Math.max(x1, y1);
                    int maxW = Math.max(z1, w1);
                    int tailYZ = Math.max(yLength - x2, zLength - y2);
                    int tailWV = Math.max(wLength - z2, vLength - w2);
                    int secondRow = maxW + (z2 - z1);
                    int maxWV = tailWV + secondRow;
                    int secondColumn = maxZ + (x2 - x1);
                    int maxYZ = tailYZ + secondColumn;

                    //尝试居中处理
                    int extraY = (cellCount - maxWV) / 2;
                    int extraZ = (rowCount - maxYZ) / 2;

                    String temp = "";
                    for (int w=0; w<maxWV; w++){
                        for (int y=0; y<maxYZ; y++){
                            temp = "";

                            if ((w + 1)==maxW && y >= (maxZ - x1) && y < ((maxZ - x1) + yLength)){
                                temp = answer1.substring(y - maxZ + x1, y - maxZ + x1 + 1);
                            }else if ((w + 1)==secondRow && y >= (maxZ - y1) && y < ((maxZ - y1) + zLength)){
                                temp = answer2.substring(y - maxZ + y1, y - maxZ + y1 + 1);
                            }else if ((y + 1)==maxZ && w >= (maxW - z1) && w < ((maxW - z1) + wLength)){
                                temp = answer4.substring(w - maxW + z1, w - maxW + z1 + 1);
                            }else if ((y + 1)==secondColumn && w >= (maxW - w1) && w < ((maxW - w1) + vLength)){
                                temp = answer5.substring(w - maxW + w1, w - maxW + w1 + 1);
                            }

                            if (!temp.equals("")){
                                rowIndex = w + extraY;
                                columnIndex = y + extraZ;
                                LinearLayout cellLayout = (LinearLayout) ((LinearLayout) crossItemLayout.getChildAt(rowIndex)).getChildAt(columnIndex);
                                fillCell(cellLayout, temp);
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    //两横两竖
                    int yLength = answer1.length();
                    int zLength = answer2.length();
                    int wLength = answer4.length();
                    int vLength = answer5.length();
                    // Rows are set from answer2: maxW is its 1-based row, crossed by answer4 at
                    // letter z2 and by answer5 at letter w1, and answer1 sits rowGap rows higher.
                    // answer5's column is columnGap right of answer4's, measured along answer2,
                    // and the width ends with answer2.
                    int maxZ = Math.max(x1, y1);
                    int maxW = Math.max(z2, w1);
                    int rowGap = z2 - z1;
                    int columnGap = y2 - y1;
                    int maxWV = Math.max(wLength - z2, vLength - w1) + maxW;
                    int maxYZ = maxZ + (zLength - y1);

                    //尝试居中处理
                    int extraY = (cellCount - maxWV) / 2;
                    int extraZ = (rowCount - maxYZ) / 2;

                    String temp = "";
                    for (int w=0; w<maxWV; w++){
                        for (int y=0; y<maxYZ; y++){
                            temp = "";

                            if ((w + 1)==(maxW - rowGap) && y >= (maxZ - x1) && y < ((maxZ - x1) + yLength)){
                                temp = answer1.substring(y - maxZ + x1, y - maxZ + x1 + 1);
                            }else if ((w + 1)==maxW && y >= (maxZ - y1) && y < ((maxZ - y1) + zLength)){
                                temp = answer2.substring(y - maxZ + y1, y - maxZ + y1 + 1);
                            }else if ((y + 1)==maxZ && w >= (maxW - z2) && w < ((maxW - z2) + wLength)){
                                temp = answer4.substring(w - maxW + z2, w - maxW + z2 + 1);
                            }else if ((y + 1)==(maxZ + columnGap) && w >= (maxW - w1) && w < ((maxW - w1) + vLength)){
                                temp = answer5.substring(w - maxW + w1, w - maxW + w1 + 1);
                            }

                            if (!temp.equals("")){
                                rowIndex = w + extraY;
                                columnIndex = y + extraZ;
                                LinearLayout cellLayout = (LinearLayout) ((LinearLayout) crossItemLayout.getChildAt(rowIndex)).getChildAt(columnIndex);
                                fillCell(cellLayout, temp);
                            }
                        }
                    }
                    break;
                }
                case 5: {
                    //两横两竖
                    int yLength = answer1.length();
                    int zLength = answer2.length();
                    int wLength = answer4.length();
                    int vLength = answer5.length();
                    // answer2 starts at column 0 on row maxW, so its crossing letters y1 and y2
                    // are directly the 1-based columns of answer4 and answer5. answer1 sits rowGap
                    // rows above, where answer5 reaches it, starting at column y2 - x1 so its
                    // letter x1 lies on answer5's column.
                    int maxW = Math.max(z1, w2);
                    int rowGap = w2 - w1;
                    int tailYZ = Math.max(yLength - x1, zLength - y2);
                    int maxWV = Math.max(wLength - z1, vLength - w2) + maxW;
                    int maxYZ = tailYZ + y2;

                    //尝试居中处理
                    int extraY = (cellCount - maxWV) / 2;
                    int extraZ = (rowCount - maxYZ) / 2;

                    String temp = "";
                    for (int w=0; w<maxWV; w++){
                        for (int y=0; y<maxYZ; y++){
                            temp = "";

                            if ((w + 1)==(maxW - rowGap) && y >= (y2 - x1) && y < ((y2 - x1) + yLength)){
                                temp = answer1.substring(y - y2 + x1, y - y2 + x1 + 1);
                            }else if ((w + 1)==maxW && y < zLength){
                                temp = answer2.substring(y, y + 1);
                            }else if ((y + 1)==y1 && w >= (maxW - z1) && w < ((maxW - z1) + wLength)){
                                temp = answer4.substring(w - maxW + z1, w - maxW + z1 + 1);
                            }else if ((y + 1)==y2 && w >= (maxW - w2) && w < ((maxW - w2) + vLength)){
                                temp = answer5.substring(w - maxW + w2, w - maxW + w2 + 1);
                            }

                            if (!temp.equals("")){
                                rowIndex = w + extraY;
                                columnIndex = y + extraZ;
                                LinearLayout cellLayout = (LinearLayout) ((LinearLayout) crossItemLayout.getChildAt(rowIndex)).getChildAt(columnIndex);
                                fillCell(cellLayout, temp);
                            }
                        }
                    }
                    break;
                }
                case 6: {
                    //两横两竖
                    int yLength = answer1.length();
                    int zLength = answer2.length();
                    int wLength = answer4.length();
                    int vLength = answer5.length();
                    // answer1 is on row maxW and answer2 rowGap below it, measured along answer4;
                    // answer4 is on column maxZ and answer5 columnGap to its right, measured along
                    // answer1. The width ends with answer1 and the height with the longer down
                    // tail.
                    int maxZ = Math.max(x1, y1);
                    int maxW = Math.max(z1, w1);
                    int rowGap = z2 - z1;
                    int columnGap = x2 - x1;
                    int maxWV = Math.max(wLength - z1, vLength - w1) + maxW;
                    int maxYZ = maxZ + (yLength - x1);

                    //尝试居中处理
                    int extraY = (cellCount - maxWV) / 2;
                    int extraZ = (rowCount - maxYZ) / 2;

                    String temp = "";
                    for (int w=0; w<maxWV; w++){
                        for (int y=0; y<maxYZ; y++){
                            temp = "";

                            if ((w + 1)==maxW && y >= (maxZ - x1) && y < ((maxZ - x1) + yLength)){
                                temp = answer1.substring(y - maxZ + x1, y - maxZ + x1 + 1);
                            }else if ((w + 1)==(maxW + rowGap) && y >= (maxZ - y1) && y < ((maxZ - y1) + zLength)){
                                temp = answer2.substring(y - maxZ + y1, y - maxZ + y1 + 1);
                            }else if ((y + 1)==maxZ && w >= (maxW - z1) && w < ((maxW - z1) + wLength)){
                                temp = answer4.substring(w - maxW + z1, w - maxW + z1 + 1);
                            }else if ((y + 1)==(maxZ + columnGap) && w >= (maxW - w1) && w < ((maxW - w1) + vLength)){
                                temp = answer5.substring(w - maxW + w1, w - maxW + w1 + 1);
                            }

                            if (!temp.equals("")){
                                rowIndex = w + extraY;
                                columnIndex = y + extraZ;
                                LinearLayout cellLayout = (LinearLayout) ((LinearLayout) crossItemLayout.getChildAt(rowIndex)).getChildAt(columnIndex);
                                fillCell(cellLayout, temp);
                            }
                        }
                    }
                    break;
                }
                case 7: {
                    //两横两竖
                    int yLength = answer1.length();
                    int zLength = answer2.length();
                    int wLength = answer4.length();
                    int vLength = answer5.length();
                    // answer1 starts at column 0 on row maxW, so x1 and x2 are directly the
                    // columns of answer4 and answer5. answer2 sits rowGap rows lower, measured
                    // along answer5, starting at column x2 - y1 so its letter y1 lies on answer5's
                    // column.
                    int maxW = Math.max(z1, w1);
                    int rowGap = w2 - w1;
                    int tailYZ = Math.max(yLength - x2, zLength - y1);
                    int maxWV = Math.max(wLength - z1, vLength - w1) + maxW;
                    int maxYZ = tailYZ + x2;

                    //尝试居中处理
                    int extraY = (cellCount - maxWV) / 2;
                    int extraZ = (rowCount - maxYZ) / 2;

                    String temp = "";
                    for (int w=0; w<maxWV; w++){
                        for (int y=0; y<maxYZ; y++){
                            temp = "";

                            if ((w + 1)==maxW && y < yLength){
                                temp = answer1.substring(y, y + 1);
                            }else if ((w + 1)==(maxW + rowGap) && y >= (x2 - y1) && y < ((x2 - y1) + zLength)){
                                temp = answer2.substring(y - x2 + y1, y - x2 + y1 + 1);
                            }else if ((y + 1)==x1 && w >= (maxW - z1) && w < ((maxW - z1) + wLength)){
                                temp = answer4.substring(w - maxW + z1, w - maxW + z1 + 1);
                            }else if ((y + 1)==x2 && w >= (maxW - w1) && w < ((maxW - w1) + vLength)){
                                temp = answer5.substring(w - maxW + w1, w - maxW + w1 + 1);
                            }

                            if (!temp.equals("")){
                                rowIndex = w + extraY;
                                columnIndex = y + extraZ;
                                LinearLayout cellLayout = (LinearLayout) ((LinearLayout) crossItemLayout.getChildAt(rowIndex)).getChildAt(columnIndex);
                                fillCell(cellLayout, temp);
                            }
                        }
                    }
                    break;
                }
                case 8: {
                    //两横两竖
                    int yLength = answer1.length();
                    int zLength = answer2.length();
                    int wLength = answer4.length();
                    int vLength = answer5.length();
                    // maxZ is the 1-based column of answer5, wide enough for answer1's letter x2
                    // and answer2's letter y1 to reach it; answer4 lies columnGap columns to its
                    // left. answer2 sits rowGap rows below answer1, measured along answer5, and
                    // the height ends with answer5.
                    int maxZ = Math.max(x2, y1);
                    int maxW = Math.max(z1, w1);
                    int columnGap = x2 - x1;
                    int rowGap = w2 - w1;
                    int tailYZ = Math.max(yLength - x2, zLength - y1);
                    int maxWV = vLength - w1 + maxW;
                    int maxYZ = tailYZ + maxZ;

                    //尝试居中处理
                    int extraY = (cellCount - maxWV) / 2;
                    int extraZ = (rowCount - maxYZ) / 2;

                    String temp = "";
                    for (int w=0; w<maxWV; w++){
                        for (int y=0; y<maxYZ; y++){
                            temp = "";

                            if ((w + 1)==maxW && y >= (maxZ - x2) && y < ((maxZ - x2) + yLength)){
                                temp = answer1.substring(y - maxZ + x2, y - maxZ + x2 + 1);
                            }else if ((w + 1)==(maxW + rowGap) && y >= (maxZ - y1) && y < ((maxZ - y1) + zLength)){
                                temp = answer2.substring(y - maxZ + y1, y - maxZ + y1 + 1);
                            }else if ((y + 1)==(maxZ - columnGap) && w >= (maxW - z1) && w < ((maxW - z1) + wLength)){
                                temp = answer4.substring(w - maxW + z1, w - maxW + z1 + 1);
                            }else if ((y + 1)==maxZ && w >= (maxW - w1) && w < ((maxW - w1) + vLength)){
                                temp = answer5.substring(w - maxW + w1, w - maxW + w1 + 1);
                            }

                            if (!temp.equals("")){
                                rowIndex = w + extraY;
                                columnIndex = y + extraZ;
                                LinearLayout cellLayout = (LinearLayout) ((LinearLayout) crossItemLayout.getChildAt(rowIndex)).getChildAt(columnIndex);
                                fillCell(cellLayout, temp);
                            }
                        }
                    }
                    break;
                }
                case 9: {
                    //两横两竖
                    int yLength = answer1.length();
                    int zLength = answer2.length();
                    int wLength = answer4.length();
                    int vLength = answer5.length();
                    // answer5 starts on row 0, so its crossing letters w1 and w2 are directly the
                    // rows of answer1 and answer2; maxZ is answer5's column and answer4 lies
                    // columnGap to the left, measured along answer2. answer4 starts on row w2 - z1
                    // so its letter z1 meets answer2.
                    int maxZ = Math.max(x1, y2);
                    int columnGap = y2 - y1;
                    int tailYZ = Math.max(yLength - x1, zLength - y2);
                    int maxWV = Math.max(wLength - z1, vLength - w2) + w2;
                    int maxYZ = tailYZ + maxZ;

                    //尝试居中处理
                    int extraY = (cellCount - maxWV) / 2;
                    int extraZ = (rowCount - maxYZ) / 2;

                    String temp = "";
                    for (int w=0; w<maxWV; w++){
                        for (int y=0; y<maxYZ; y++){
                            temp = "";

                            if ((w + 1)==w1 && y >= (maxZ - x1) && y < ((maxZ - x1) + yLength)){
                                temp = answer1.substring(y - maxZ + x1, y - maxZ + x1 + 1);
                            }else if ((w + 1)==w2 && y >= (maxZ - y2) && y < ((maxZ - y2) + zLength)){
                                temp = answer2.substring(y - maxZ + y2, y - maxZ + y2 + 1);
                            }else if ((y + 1)==(maxZ - columnGap) && w >= (w2 - z1) && w < ((w2 - z1) + wLength)){
                                temp = answer4.substring(w - w2 + z1, w - w2 + z1 + 1);
                            }else if ((y + 1)==maxZ && w < vLength){
                                temp = answer5.substring(w, w + 1);
                            }

                            if (!temp.equals("")){
                                rowIndex = w + extraY;
                                columnIndex = y + extraZ;
                                LinearLayout cellLayout = (LinearLayout) ((LinearLayout) crossItemLayout.getChildAt(rowIndex)).getChildAt(columnIndex);
                                fillCell(cellLayout, temp);
                            }
                        }
                    }
                    break;
                }
                case 10: {
                    //两横两竖
                    int yLength = answer1.length();
                    int zLength = answer2.length();
                    int wLength = answer4.length();
                    int vLength = answer5.length();
                    // Placed as in layout 6, but the height is set by answer4 alone and the width
                    // by the longer tail of answer1 and answer2 past their crossing letters x1 and
                    // y1.
                    int maxZ = Math.max(x1, y1);
                    int maxW = Math.max(z1, w1);
                    int columnGap = x2 - x1;
                    int rowGap = z2 - z1;
                    int tailYZ = Math.max(yLength - x1, zLength - y1);
                    int maxWV = wLength - z1 + maxW;
                    int maxYZ = tailYZ + maxZ;

                    //尝试居中处理
                    int extraY = (cellCount - maxWV) / 2;
                    int extraZ = (rowCount - maxYZ) / 2;

                    String temp = "";
                    for (int w=0; w<maxWV; w++){
                        for (int y=0; y<maxYZ; y++){
                            temp = "";

                            if ((w + 1)==maxW && y >= (maxZ - x1) && y < ((maxZ - x1) + yLength)){
                                temp = answer1.substring(y - maxZ + x1, y - maxZ + x1 + 1);
                            }else if ((w + 1)==(maxW + rowGap) && y >= (maxZ - y1) && y < ((maxZ - y1) + zLength)){
                                temp = answer2.substring(y - maxZ + y1, y - maxZ + y1 + 1);
                            }else if ((y + 1)==maxZ && w >= (maxW - z1) && w < ((maxW - z1) + wLength)){
                                temp = answer4.substring(w - maxW + z1, w - maxW + z1 + 1);
                            }else if ((y + 1)==(maxZ + columnGap) && w >= (maxW - w1) && w < ((maxW - w1) + vLength)){
                                temp = answer5.substring(w - maxW + w1, w - maxW + w1 + 1);
                            }

                            if (!temp.equals("")){
                                rowIndex = w + extraY;
                                columnIndex = y + extraZ;
                                LinearLayout cellLayout = (LinearLayout) ((LinearLayout) crossItemLayout.getChildAt(rowIndex)).getChildAt(columnIndex);
                                fillCell(cellLayout, temp);
                            }
                        }
                    }
                    break;
                }
                case 11: {
                    //两横两竖
                    int yLength = answer1.length();
                    int zLength = answer2.length();
                    int wLength = answer4.length();
                    int vLength = answer5.length();
                    // answer4 starts on row 0 at column maxZ, so z1 and z2 are directly the rows
                    // of answer1 and answer2. answer5 lies columnGap to the right, measured along
                    // answer2, and starts on row z2 - w1 so its letter w1 meets answer2.
                    int maxZ = Math.max(x1, y1);
                    int tailYZ = Math.max(yLength - x1, zLength - y1);
                    int columnGap = y2 - y1;
                    int maxWV = Math.max(wLength - z2, vLength - w1) + z2;
                    int maxYZ = tailYZ + maxZ;

                    //尝试居中处理
                    int extraY = (cellCount - maxWV) / 2;
                    int extraZ = (rowCount - maxYZ) / 2;

                    String temp = "";
                    for (int w=0; w<maxWV; w++){
                        for (int y=0; y<maxYZ; y++){
                            temp = "";

                            if ((w + 1)==z1 && y >= (maxZ - x1) && y < ((maxZ - x1) + yLength)){
                                temp = answer1.substring(y - maxZ + x1, y - maxZ + x1 + 1);
                            }else if ((w + 1)==z2 && y >= (maxZ - y1) && y < ((maxZ - y1) + zLength)){
                                temp = answer2.substring(y - maxZ + y1, y - maxZ + y1 + 1);
                            }else if ((y + 1)==maxZ && w < wLength){
                                temp = answer4.substring(w, w + 1);
                            }else if ((y + 1)==(maxZ + columnGap) && w >= (z2 - w1) && w < ((z2 - w1) + vLength)){
                                temp = answer5.substring(w - z2 + w1, w - z2 + w1 + 1);
                            }

                            if (!temp.equals("")){
                                rowIndex = w + extraY;
                                columnIndex = y + extraZ;
                                LinearLayout cellLayout = (LinearLayout) ((LinearLayout) crossItemLayout.getChildAt(rowIndex)).getChildAt(columnIndex);
                                fillCell(cellLayout, temp);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    //一横三竖
                    int zvLength = answer1.length();
                    int yLength = answer4.length();
                    int zLength = answer5.length();
                    int vLength = answer6.length();

                    // maxZ is answer1's 1-based row, deep enough for each of the three down words
                    // to cross it at its own letter z1, w1 or v1; x1, x2 and x3 are their columns
                    // along answer1. Here the loop's y runs over rows and z over columns.
                    int maxZ = Math.max(z1, w1);
                    maxZ = Math.max(maxZ, v1);
                    int maxYZ = Math.max(yLength - z1, zLength - w1);
                    maxYZ = Math.max(maxYZ, vLength - v1) + maxZ;

                    //尝试居中处理
                    int extraY = (cellCount - maxYZ) / 2;
                    int extraZ = (rowCount - zvLength) / 2;

                    String temp = "";
                    for (int y=0; y<maxYZ; y++){
                        for (int z=0; z<zvLength; z++){
                            temp = "";

                            if ((y + 1)==maxZ && z < zvLength){
                                temp = answer1.substring(z, z + 1);
                            }else if ((z + 1)==x1 && y >= (maxZ - z1) && y < ((maxZ - z1) + yLength)){
                                temp = answer4.substring(y - maxZ + z1, y - maxZ + z1 + 1);
                            }else if ((z + 1)==x2 && y >= (maxZ - w1) && y < ((maxZ - w1) + zLength)){
                                temp = answer5.substring(y - maxZ + w1, y - maxZ + w1 + 1);
                            }else if ((z + 1)==x3 && y >= (maxZ - v1) && y < ((maxZ - v1) + vLength)){
                                temp = answer6.substring(y - maxZ + v1, y - maxZ + v1 + 1);
                            }

                            if (!temp.equals("")){
                                rowIndex = y + extraY;
                                columnIndex = z + extraZ;
                                LinearLayout cellLayout = (LinearLayout) ((LinearLayout) crossItemLayout.getChildAt(rowIndex)).getChildAt(columnIndex);
                                fillCell(cellLayout, temp);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    //三横一竖
                    int yLength = answer1.length();
                    int zLength = answer2.length();
                    int wLength = answer3.length();
                    int vLength = answer4.length();

                    // Mirror of layout 12: maxY is answer4's 1-based column, each across word
                    // starts at maxY minus its crossing letter x1, y1 or y3, and z1, z2 and z3 are
                    // their rows along answer4.
                    int maxY = Math.max(x1, y1);
                    maxY = Math.max(maxY, y3);
                    int maxYZ = Math.max(yLength - x1, zLength - y1);
                    maxYZ = Math.max(maxYZ, wLength - y3) + maxY;

                    //尝试居中处理
                    int extraY = (cellCount - vLength) / 2;
                    int extraZ = (rowCount - maxYZ) / 2;

                    String temp = "";
                    for (int v=0; v<vLength; v++){
                        for (int y=0; y<maxYZ; y++){
                            temp = "";

                            if ((v + 1)==z1 && y >= (maxY - x1) && y < ((maxY - x1) + yLength)){
                                temp = answer1.substring(y - maxY + x1, y - maxY + x1 + 1);
                            } else if ((v + 1)==z2 && y >= (maxY - y1) && y < ((maxY - y1) + zLength)){
                                temp = answer2.substring(y - maxY + y1, y - maxY + y1 + 1);
                            } else if ((v + 1)==z3 && y >= (maxY - y3) && y < ((maxY - y3) + wLength)){
                                temp = answer3.substring(y - maxY + y3, y - maxY + y3 + 1);
                            }else if ((y + 1)==maxY && v < vLength){
                                temp = answer4.substring(v, v + 1);
                            }

                            if (!temp.equals("")){
                                rowIndex = v + extraY;
                                columnIndex = y + extraZ;
                                LinearLayout cellLayout = (LinearLayout) ((LinearLayout) crossItemLayout.getChildAt(rowIndex)).getChildAt(columnIndex);
                                fillCell(cellLayout, temp);
                            }
                        }
                    }
                    break;
                }
            }

            //生成答题区
            buildAnswerCells();

            // The waiting popup closes only once the board is built; a 0x3c response leaves it
            // showing.
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        } else if (type == 0x3c) {

            // Tag 0x3c re-sends the request at most twice, with the same parameters as
            // onViewCreated.
            if (reloadCount < 2){
                // Counted before sending, so the third and later 0x3c responses send nothing.
                reloadCount++;

                HashMap<String, String> params = new HashMap<>();
                params.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
                if (activity.levelIndex == -100){
                    params.put("unitid", "0");
                    params.put("index", String.valueOf(activity.writeIndex));
                }else {
                    params.put("unitid", String.valueOf(activity.crossItems.get(activity.levelIndex).unitId));
                    params.put("index", "-1");
                }
                params.put("type", "-1");
                // Sent with tag 0x3b, so a good reply builds the board through the branch above.
                new HttpRequestTask("https://server.example/v3/game/gamecross", 0x3b, params, activity).
                        executeOnExecutor(TaskExecutors.taskExecutor);

            }
        }
    }

    /**
     * Linear scan that stops at the first match; buildAnswerCells uses it on its small index
     * array.
     */
    public final boolean contains(int[] array, int key){
        for (int temp : array){
            if (temp == key){
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the grid cells into shown ones and blanks, builds a chip and a hidden overlay for
     * each blank, and sets cellCount to the number of blanks.
     */
    public final void buildAnswerCells(){
        // After the shuffle, the positions drawn below fall on cells in a random order; hit tests
        // and counts later scan this same order.
        Collections.shuffle(cellViews);//乱序列表
        int viewCount = cellViews.size();
        int vacantCount;
        // mediaMax is the percentage of cells shown already filled. For example, 40 with 20
        // cells gives 8 shown cells and 12 blanks. In level mode that share is further scaled by
        // (AwesomeMin / 100) to the power writeIndex. For example, AwesomeMin 90 at writeIndex
        // 2 gives 0.81 * 40 * 20 / 100 = 6.48, which becomes 6.
        if (activity.levelIndex == -100){
            //跨关模式，根据index改变难度
            double total = activity.mediaMax * viewCount;
            vacantCount = (int)(Math.pow(activity.AwesomeMin / 100.0, activity.writeIndex) * total / 100.0);
        }else {
            //普通vacantCount
            vacantCount = activity.mediaMax * viewCount / 100;
        }
        // vacantCount is the number of shown cells; if it reaches the cell count it drops to 70%,
        // truncated, so 20 cells give 14 shown and 6 blanks.
        if (vacantCount >= viewCount){//边界处理
            vacantCount = (int)(viewCount * 0.7); //超出时取七成
        }
        // Holds the positions in cellViews that will be shown; the loop draws random positions
        // until vacantCount are stored, and contains keeps out any position already present in the
        // array.
        int[] cellKeys = new int[vacantCount];
        int cellIndex = 0;
        while (true){
            if (cellIndex == vacantCount){
                break;
            }
            int index = new Random().nextInt(viewCount);
            if (!contains(cellKeys, index)){
                cellKeys[cellIndex] = index;
                cellIndex++;
            }
        }

        // Rebuilt from 0 here, counting blanks only.
        cellCount = 0;
        LinearLayout lineLayout = null;
        for (int i=0; i<cellViews.size(); i++){
            TextView cellView = cellViews.get(i);
            if (cellView==null){
                continue;
            }
            CellTag tag = (CellTag) cellView.getTag();
            if (tag == null){
                continue;
            }
            // i is a position in the shuffled list, so the shown cells are those at the drawn
            // positions.
            if (contains(cellKeys, i)) {//如果cellKeys包含i
                // -1 keeps shown cells out of every grid hit test, since those accept only states
                // above 0.
                tag.state = -1; //无效
                cellView.setBackgroundResource(R.drawable.shape_gameitem_default);
                cellView.setText(tag.text);
            }else {
                // An open blank: empty text and no linkedView until a letter is dropped.
                tag.state = 1; //待填答
                cellView.setText("");
                cellView.setBackgroundResource(R.drawable.shape_gameitem_select);

                // A new row starts at every 12th blank, so 14 blanks give one full row and one
                // with 2 chips.
                if (cellCount % (12)==0) { //创建行
                    lineLayout = new LinearLayout(activity);
                    lineLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    lineLayout.setLayoutParams(layoutParams);
                    answerLayout.addView(lineLayout); //添加行
                }

                // True from the first blank on, since that blank creates the first row.
                if (lineLayout != null) {
                    cellCount ++;//单元格计数
                    //创建单元格
                    int decorSpace = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                    LinearLayout cellLayout = new LinearLayout(activity);
                    cellLayout.setOrientation(LinearLayout.VERTICAL);
                    // Zero width with weight 1 splits each row into equal columns.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    params.setMargins(decorSpace, decorSpace, decorSpace, decorSpace);
                    params.gravity = Gravity.CENTER;
                    cellLayout.setGravity(Gravity.CENTER);
                    cellLayout.setPadding(decorSpace, decorSpace, decorSpace, decorSpace);
                    cellLayout.setLayoutParams(params);
                    lineLayout.addView(cellLayout); //添加单元格

                    //创建圆角文字
                    TextView drawableView = new TextView(activity);
                    // The chip that stays in answerLayout: cellSize square, white monospace 16 sp
                    // text showing the blank's correct character.
                    LinearLayout.LayoutParams drawableLayoutParams = new LinearLayout.LayoutParams(cellSize, cellSize);
                    drawableLayoutParams.gravity = Gravity.CENTER;
                    drawableView.setGravity(Gravity.CENTER);
                    drawableView.setLayoutParams(drawableLayoutParams);
                    drawableView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    drawableView.setTextColor(Color.WHITE);
                    drawableView.setTypeface(Typeface.MONOSPACE);
                    drawableView.setText(tag.text);
                    drawableView.setBackgroundResource(R.drawable.shape_gameitem_default);
                    cellLayout.addView(drawableView); //cellLayout子项添加文字
                    //创建圆角文字
                    TextView dragView = new TextView(activity);
                    // The overlay gets the same params object as the chip, so it has the same
                    // size; it lives in dragLayout, hidden until a drag.
                    drawableLayoutParams.gravity = Gravity.CENTER;
                    dragView.setGravity(Gravity.CENTER);
                    dragView.setLayoutParams(drawableLayoutParams);
                    dragView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    dragView.setTextColor(Color.WHITE);
                    dragView.setTypeface(Typeface.MONOSPACE);
                    dragView.setText(tag.text);
                    dragView.setBackgroundResource(R.drawable.shape_gameitem_press);
                    dragView.setVisibility(View.INVISIBLE);
                    dragLayout.addView(dragView); //dragLayout添加绑定文字

                    //互相绑定
                    CellTag cellTag = new CellTag();
                    // Chip and overlay point at each other, and state 6 marks them as a pair
                    // rather than grid cells. Nothing ties a chip to one blank, so any chip can be
                    // dropped into any blank.
                    cellTag.linkedView = dragView;
                    cellTag.state = 6; //候选项
                    cellTag.text = tag.text;
                    drawableView.setTag(cellTag);

                    cellTag = new CellTag();
                    cellTag.linkedView = drawableView;
                    cellTag.state = 6; //候选项
                    cellTag.text = tag.text;
                    dragView.setTag(cellTag);

                    // Only chips are hit-tested on ACTION_DOWN; overlays are reached through their
                    // tags.
                    sourceViews.add(drawableView);
                }
            }
        }

        // Pads the last row with Spaces up to 12 columns so its chips keep the width of a full
        // row; with 14 blanks the second row gets 10 Spaces.
        if (lineLayout != null) {
            int decorSpace = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
            for (int i=lineLayout.getChildCount(); i<12; i++) {
                //补齐空白单元格
                Space cellLayout = new Space(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                params.setMargins(decorSpace, decorSpace, decorSpace, decorSpace);
                cellLayout.setPadding(decorSpace, decorSpace, decorSpace, decorSpace);
                cellLayout.setLayoutParams(params);
                lineLayout.addView(cellLayout);
            }
        }
    }

    /**
     * Makes the first child of a grid cell layout a playable cell holding text and adds it to
     * cellViews; a null layout adds nothing.
     */
    public final void fillCell(LinearLayout layout, String text){

        if (layout==null){
            return;
        }

        TextView cell = (TextView)layout.getChildAt(0);

        // A new tag with state 0; buildAnswerCells later sets it to -1 or 1.
        CellTag tag = new CellTag();
        tag.text = text;

        cell.setTag(tag);
        cellViews.add(cell);

        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        cell.setTextColor(Color.WHITE);
        cell.setTypeface(Typeface.MONOSPACE);
        // Each cell is cellSize square, the same as the chips.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellSize, cellSize);
        params.gravity = Gravity.CENTER;
        cell.setGravity(Gravity.CENTER);
        cell.setLayoutParams(params);
    }

    /**
     * Plays the result sound, stops the timer, reports times and a rate to the server, and opens
     * the result dialog whose choice navigates on. isFailed is true for a wrong blank or a
     * countdown that ran out.
     */
    public final void finishGame(boolean isFailed){
        if (isFailed) {
            // The fail sound plays only when it exists and audio is on, restarted from the
            // beginning.
            if (activity.failSound != null && MainApp.settings.openAudio) {
                activity.failSound.seekTo(0);
                activity.failSound.start();
            }
        }else {
            activity.playSuccessSound();
        }

        // Cancelling keeps a level countdown from calling finishGame a second time once the board
        // has ended.
        if (countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }

        String score;
        String times;
        if (activity.levelIndex == -100){
            // The rate is sent as a fraction times 10000, rounded, so 7 of 8 gives 8750; in level
            // mode times is the 1-based level number reached.
            score = activity.roundCount == 0 ? "0" : String.valueOf(Math.round(activity.retryCount * 10000.0 / activity.roundCount));
            times = String.valueOf(activity.writeIndex+1);
        } else{
            score = attemptCount == 0 ? "0" : String.valueOf(Math.round(correctCount * 10000.0 / attemptCount));
            // Otherwise times is elapsed seconds, rounded: 83456 ms gives 83.
            times = timeMs == 0 ? "0" : String.valueOf(Math.round(timeMs / 1000.0));
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
        if (activity.levelIndex == -100){
            params.put("unitid", "0");
        }else {
            params.put("unitid", String.valueOf(activity.crossItems.get(activity.levelIndex).unitId));
        }
        params.put("times", times);
        params.put("rate", score);
        params.put("gametype", "1");
        new HttpRequestTask("https://server.example/v3/game/gamelinkfinish",
                0x3a, params, activity).executeOnExecutor(TaskExecutors.taskExecutor);

        String userTime;
        // In level mode -1 after a failure and 1 after a success; in normal mode 1 while a further
        // unit follows and 0 on the last one, whether or not this board failed.
        int nextMode = 0;
        if (activity.levelIndex == -100){//跨关模式
            nextMode = isFailed ? -1 : 1;
            userTime = "您一共连过了" + (activity.writeIndex+1) + "关!";
        }else {
            if (activity.levelIndex < activity.crossItems.size()-1){ //未完成所有练习
                nextMode = 1; //可进入下一个练习
            }
            // Normal mode passes the time label as displayed, such as "用时  1:23.456".
            userTime = timeView.getText().toString();
        }

        new GameFinishDialog(activity,
                userTime,
                rateView.getText().toString(),
                nextMode,
                new GameFinishDialog.ResultListener() {
                    @Override
                    public void onResult(boolean isNext) {

                        if (isNext) {
                            //按钮音效
                            activity.playClickSound();

                            // Advancing a level run needs isListed() or disabled on the settings;
                            // otherwise the purchase dialog opens and the screen stays.
                            if (activity.levelIndex == -100){ //跨关模式
                                //基础功能锁定
                                if (!MainApp.settings.isListed() && !MainApp.settings.disabled){
                                    PurchaseDialog dialog = new PurchaseDialog(activity);
                                    dialog.show();
                                    return;
                                }
                                // The next build reads the new writeIndex for its request, its
                                // countdown and its share of shown cells.
                                activity.writeIndex += 1; //进入下一关
                            }else {
                                //跳转下一个练习
                                gameCrossUnit.CrossItem item = activity.crossItems.get(activity.levelIndex + 1);
                                // A null entry sends the user back to the unit list instead.
                                if (item == null){
                                    activity.navController.navigate(R.id.id_gamecrossunit, null, null);
                                    return;
                                }
                                // A locked unit (id 0 or below) sends the user to the unit list
                                // and shows the purchase dialog.
                                if (item.unitId <= 0){ //达到基础锁定条件
                                    activity.navController.navigate(R.id.id_gamecrossunit, null, null);

                                    PurchaseDialog dialog = new PurchaseDialog(activity);
                                    dialog.show();
                                    return;
                                }
                                // levelIndex moves on only after the lock check passes.
                                activity.levelIndex += 1;
                            }
                            // Navigating to this same screen rebuilds it with the updated
                            // writeIndex or levelIndex.
                            activity.navController.navigate(R.id.id_gamecross, null, null);
                        }else{
                            //按钮音效
                            activity.playClickSound();

                            // Declining returns to the unit list in both modes.
                            activity.navController.navigate(R.id.id_gamecrossunit, null, null);
                        }
                    }
                }).show();
    }
}
