/*
 * Builds a tile-matching board from text pairs fetched from a server, times the player, and
 * reports the result. onViewCreated shows a waiting popup and sends request 57. onResponseData
 * turns each returned pair into two shuffled tiles laid out four per row, then dismisses the
 * popup. GameTouchListener moves tiles through their states, starts the timer on the first press
 * and updates the counters that updateStats renders, while refreshTile maps each state to a look.
 * When every pair is matched or the level countdown ends, finishLevel sends request 58 and opens
 * the finish dialog; activity.lastTab picks level or unit mode throughout.
 */
package com.brineria.xgntbkt.columns.games;

import app.audio.recording.HttpRequestTask;
import app.audio.recording.IconIdTable;
import app.audio.recording.OneShotAnimationDrawable;
import app.audio.recording.TaskExecutors;
import app.game.dialog.GameFinishDialog;
import app.game.dialog.GameLinkResultHandler;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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

/**
 * Pair-matching game. Each pair from the server becomes two tiles: one shows the left text and one
 * shows the right text. The player clears the board by tapping matching tiles in turn. A
 * lastTab of -100 selects the level mode, which uses a countdown; any other index selects a
 * unit, which uses a count-up timer.
 */
public class gameLink extends TaskExecutors {
    /**
     * Null until the first tile press creates it in onTouch; finishLevel and onDestroy cancel it
     * and set it back to null.
     */
    private CountDownTimer timer;
    /**
     * In level mode this holds the milliseconds left, in unit mode the milliseconds elapsed; 0 is
     * shown as "--" by updateStats.
     */
    private long elapsedTime;
    private LinearLayout tileContainer;
    private TextView timeView, rateView;
    /**
     * Two tiles per server pair, filled only when response 57 arrives.
     */
    private ArrayList<GameTile> tiles;
    /**
     * The tile waiting for a partner, or null when nothing is selected.
     */
    private GameTile firstSelected;

    /**
     * tryCount counts each comparison of a second tile with firstSelected, and matchCount counts
     * those that matched. The board is cleared once matchCount reaches totalPairs.
     */
    private int tryCount, matchCount, totalPairs;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onResponseData(int taskId, String result, JSONArray homeworks, String lastId, byte[] cover) {

        // Only task 57, the board request from onViewCreated, is handled; the finish request 58
        // falls to default.
        switch (taskId) {
            case 57:
                int i, j;
                // With a null array no tiles are built, yet the popup below is still dismissed.
                if (null != homeworks) {
                    for (i = 0; i < homeworks.length(); i++) {
                        // Each entry is read as a two-item array, and a missing item becomes an
                        // empty string.
                        JSONArray pair = homeworks.optJSONArray(i);
                        String left = pair.optString(0, "");
                        String right = pair.optString(1, "");

                        // Both tiles carry both texts so a match can compare them; showLeftText
                        // only chooses which text is displayed.
                        GameTile gt = new GameTile();
                        gt.leftText = left;
                        gt.rightText = right;
                        gt.state = GameTile.STATE_NONE;
                        gt.showLeftText = true;
                        tiles.add(gt);

                        gt = new GameTile();
                        gt.leftText = left;
                        gt.rightText = right;
                        gt.state = GameTile.STATE_NONE;
                        gt.showLeftText = false;
                        tiles.add(gt);

                        totalPairs++;
                    }
                }

                // Shuffling before layout means the board order differs from the response order.
                Collections.shuffle(tiles);

                GameTouchListener tl = new GameTouchListener();
                int margin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                LinearLayout.LayoutParams lp;
                LinearLayout ll = null;

                for (i = 0; i < tiles.size(); i++) {
                    GameTile gt = tiles.get(i);

                    // A new row starts every four tiles; for example, 5 pairs give 10 tiles in
                    // rows of 4, 4 and 2.
                    if (i % 4 == 0) {
                        ll = new LinearLayout(activity);
                        ll.setOrientation(LinearLayout.HORIZONTAL);
                        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        tileContainer.addView(ll);
                    }

                    // This wrapper, not the TextView, is the touch target, and a width of 0 with
                    // weight 1 splits the row evenly.
                    LinearLayout innerLL = new LinearLayout(activity);
                    innerLL.setOrientation(LinearLayout.HORIZONTAL);
                    lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    lp.setMargins(margin, margin, margin, margin);
                    lp.gravity = Gravity.CENTER;
                    innerLL.setGravity(Gravity.CENTER);
                    innerLL.setPadding(margin, margin, margin, margin);
                    innerLL.setLayoutParams(lp);

                    TextView tv = new TextView(activity);
                    lp = new LinearLayout.LayoutParams(
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp80), getResources().getDimensionPixelSize(R.dimen.App_size_dp80));
                    lp.gravity = Gravity.CENTER;
                    tv.setGravity(Gravity.CENTER);
                    tv.setBackgroundResource(R.drawable.shape_gameitem_default);
                    tv.setTextColor(0xffffffff);
                    tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    tv.setLayoutParams(lp);

                    innerLL.addView(tv);
                    ll.addView(innerLL);

                    // Tag and tileView link view and tile both ways: refreshTile and the listener
                    // read the tag, and a match uses tileView to refresh the partner tile.
                    innerLL.setTag(gt);
                    gt.tileView = innerLL;
                    innerLL.setOnTouchListener(tl);
                    refreshTile(innerLL);
                }
                // The last row is padded with weighted Spaces so its tiles keep the same width as
                // full rows; with 10 tiles, 2 Spaces are added. An empty board leaves ll null and
                // skips this.
                if (ll != null) {
                    int tail = 4 - ll.getChildCount();
                    for (j = 0; j < tail; j++) {
                        Space space = new Space(activity);
                        lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        lp.setMargins(margin, margin, margin, margin);
                        space.setLayoutParams(lp);
                        ll.addView(space);
                    }
                }

                // Removes the waiting popup shown by onViewCreated now that the board exists.
                if (null != popup) {
                    popup.dismiss();
                    popup = null;
                }

                break;
            default:
                break;
        }

    }

    /**
     * isContinue is true when the level countdown ran out (onFinish) and false when all pairs were
     * matched.
     */
    private void finishLevel(boolean isContinue) {
        if (isContinue) {
            if (activity.failSound != null && MainApp.settings.openAudio) {
                activity.failSound.seekTo(0);
                activity.failSound.start();
            }
        } else {
            activity.playSuccessSound();
        }
        // Cancelling here stops further ticks, and any later onFinish, from rewriting the labels
        // behind the dialog.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        String rate, times;
        // -100 is the level mode, which is not bound to a unit
        if (activity.lastTab == -100) {
            // Rate is sent in hundredths of a percent: 3 of 4 gives round(10000 × 3 / 4) = 7500.
            // In level mode both counters live on the activity and grow across levels, and times
            // is the 1-based level number.
            rate = 0 == activity.roundCount ? "0" : String.valueOf((long) Math.round(10000.0 * activity.retryCount / activity.roundCount));
            times = String.valueOf(activity.writeIndex + 1);
        } else {
            rate = 0 == tryCount ? "0" : String.valueOf((long) Math.round(10000.0 * matchCount / tryCount));
            // Elapsed milliseconds become rounded seconds, so 65400 ms is sent as 65.
            times = 0 == elapsedTime ? "0" : String.valueOf((long) Math.round(elapsedTime / 1000.0));
        }
        HashMap<String, String> body = new HashMap<>();
        body.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
        if (activity.lastTab == -100) {
            body.put("unitid", "0");
        } else {
            body.put("unitid", String.valueOf(activity.linkItems.get(activity.lastTab).id));
        }
        body.put("times", times);
        body.put("rate", rate);
        body.put("gametype", "0");
        // Posts the result as task 58 on the shared executor.
        new HttpRequestTask("https://server.example/v3/game/gamelinkfinish", 58, body, activity).executeOnExecutor(TaskExecutors.taskExecutor);

        // In level mode c is -1 on timeout and 1 on a clear. In unit mode it is 1 while another
        // unit follows in linkItems and 0 for the last one.
        int c;
        if (activity.lastTab == -100) {
            c = isContinue ? -1 : 1;
            times = "您一共连过了" + (activity.writeIndex + 1) + "关!";
        } else {
            c = activity.lastTab < activity.linkItems.size() - 1 ? 1 : 0;
            // Unit mode shows the time label text as it stands in the dialog.
            times = timeView.getText().toString();
        }
        GameLinkResultHandler gameResultHandler = new GameLinkResultHandler(this);
        GameFinishDialog dialog = new GameFinishDialog(activity, times, rateView.getText().toString(), c, gameResultHandler);
        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing the popup and cancelling the timer keep callbacks from touching this fragment
        // after it is destroyed.
        destroyed = true;
        if (null != popup) {
            popup.dismiss();
            popup = null;
        }
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        System.gc();
    }

    /**
     * The text is set before the state switch, so every state except CORRECT and HIDE shows the
     * tile's chosen text.
     */
    private void refreshTile(final View v) {
        final GameTile gt = (GameTile) v.getTag();
        final LinearLayout tile = (LinearLayout) v;
        final TextView tileTextView = (TextView) tile.getChildAt(0);
        tileTextView.setText(gt.showLeftText ? gt.leftText : gt.rightText);
        switch (gt.state) {
            case GameTile.STATE_NONE:
                tileTextView.setBackgroundResource(R.drawable.shape_gameitem_default);
                break;
            case GameTile.STATE_PRESSED:
                tileTextView.setBackgroundResource(R.drawable.shape_gameitem_press);
                break;
            case GameTile.STATE_SELECTED:
                tileTextView.setBackgroundResource(R.drawable.shape_gameitem_select);
                break;
            // The animation is built once per tile: the null check keeps repeated refreshes from
            // restarting it. When it ends, the tile moves to HIDE and is refreshed again.
            case GameTile.STATE_CORRECT:
                tileTextView.setText("");
                if (gt.animation == null) {
                    gt.animation = new OneShotAnimationDrawable(new OneShotAnimationDrawable.AnimationEndListener() {
                        @Override
                        public void onAnimationEnd() {
                            gt.animation = null;
                            gt.state = GameTile.STATE_HIDE;
                            refreshTile(tile);
                        }
                    });
                    // Every frame comes from the shared activity.tabIcons list at 80 ms each.
                    for (Drawable d : activity.tabIcons) {
                        gt.animation.addFrame(d, 80);
                    }
                    // The first end check waits the total duration: 80ms per frame, or the sum of the frame durations
                    int duration = activity.tabIcons.size() * 80;
                    // With six frames, frameDelay is 6 × 80 = 480 ms.
                    if (duration > 0) {
                        gt.animation.frameDelay = duration;
                    } else {
                        gt.animation.frameDelay = 0;
                        for (int k = 0; k < gt.animation.getNumberOfFrames(); k++) {
                            gt.animation.frameDelay += gt.animation.getDuration(k);
                        }
                    }
                    tileTextView.setBackground(gt.animation);
                    gt.animation.start();
                }
                break;
            // A wrong tile reverts to NONE after 500 ms, and isHideReseted keeps a second refresh
            // from scheduling a second reset.
            case GameTile.STATE_WRONG:
                tileTextView.setBackgroundResource(R.drawable.shape_gameitem_wrong);
                if (!gt.isHideReseted) {
                    gt.isHideReseted = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gt.state = GameTile.STATE_NONE;
                            gt.isHideReseted = false;
                            refreshTile(tile);
                        }
                    }, 500);
                }
                break;
            // Clearing the tag and tileView detaches the cleared tile, whose listener was already
            // removed when it matched.
            case GameTile.STATE_HIDE:
                tileTextView.setText("");
                tileTextView.setBackground(null);
                tileTextView.setBackgroundResource(R.drawable.shape_gameitem_disapear);
                v.setTag(null);
                gt.tileView = null;
                break;
        }
    }

    /**
     * The rate shows two decimals, so 3 of 4 becomes 75.00%, and "--" stays until one comparison
     * has been made.
     */
    private void updateStats() {
        String tryRate = "正确率  --";
        if (activity.lastTab == -100) {
            if (0 != activity.roundCount) {
                DecimalFormat fnum = new DecimalFormat("0.00%");
                tryRate = "正确率  " + fnum.format(1.0 * activity.retryCount / activity.roundCount);
            }
        } else {
            if (0 != tryCount) {
                DecimalFormat fnum = new DecimalFormat("0.00%");
                tryRate = "正确率  " + fnum.format(1.0 * matchCount / tryCount);
            }
        }
        rateView.setText(tryRate);

        String result;
        if (activity.lastTab == -100) {
            // Level mode adds the level number because elapsedTime is time left there, while unit
            // mode labels elapsed time.
            result = "第" + (activity.writeIndex + 1) + "关  剩下";
        } else {
            result = "用时";
        }
        if (0 == elapsedTime) {
            result += "  --";
        } else {
            // Minutes and seconds with milliseconds: 65432 ms gives 1 and 5432, shown as 1:05.432.
            long itime = elapsedTime / 60000;
            long datime = elapsedTime %  60000;
            DecimalFormat decFormat = new DecimalFormat("00.000");
            result += "  " + itime + ":" + decFormat.format(datime * 1.0 / 1000);
        }
        timeView.setText(result);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Any negative tab except -100 returns before anything is set up, so fields such as tiles
        // stay unset.
        if (activity.lastTab < 0 && activity.lastTab != -100) {
            return;
        }

        // The popup covers the screen centre until response 57 dismisses it.
        popup = new PopupWindow();
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        popup.setContentView(contentView);
        popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        timer = null;
        firstSelected = null;
        tiles = new ArrayList<>();
        // The six bomb frames are built once and kept on the activity, so later boards reuse them.
        if (activity.tabIcons == null) {
            activity.tabIcons = new ArrayList<>();
            activity.tabIcons.add(getResources().getDrawable(R.drawable.animate_bomb_1));
            activity.tabIcons.add(getResources().getDrawable(R.drawable.animate_bomb_2));
            activity.tabIcons.add(getResources().getDrawable(R.drawable.animate_bomb_3));
            activity.tabIcons.add(getResources().getDrawable(R.drawable.animate_bomb_4));
            activity.tabIcons.add(getResources().getDrawable(R.drawable.animate_bomb_5));
            activity.tabIcons.add(getResources().getDrawable(R.drawable.animate_bomb_6));
        }
        HashMap<String, String> body = new HashMap<>();
        body.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
        String index;
        // Level mode sends unitid 0 and the current writeIndex, and unit mode sends the selected
        // unit's id with index -1.
        if (activity.lastTab == -100) {
            body.put("unitid", "0");
            index = String.valueOf(activity.writeIndex);
        } else {
            body.put("unitid", String.valueOf(activity.linkItems.get(activity.lastTab).id));
            index = "-1";
        }
        body.put("index", index);
        new HttpRequestTask("https://server.example/v3/game/gamelink", 57, body, activity).executeOnExecutor(TaskExecutors.taskExecutor);

        super.onViewCreated(view, savedInstanceState);

        LinearLayout linearLayout = rootView.findViewById(R.id.llGameLink);
        Random random = new Random();
        // Picks a random background from IconIdTable.iconIdsE on each visit.
        int position = random.nextInt(IconIdTable.iconIdsE.length);
        linearLayout.setBackgroundResource(IconIdTable.iconIdsE[position]);

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // Back navigates to the R.id.id_gamelinkunit destination without reporting a
                // result.
                activity.navController.navigate(R.id.id_gamelinkunit, null, null);
            }
        });

        tileContainer = rootView.findViewById(R.id.llLinkItem);
        timeView = rootView.findViewById(R.id.tvTimes);
        rateView = rootView.findViewById(R.id.tvRate);

        // Counters are reset so updateStats shows "--" for both the rate and the time until play
        // starts.
        elapsedTime = 0;
        tryCount = 0;
        matchCount = 0;
        totalPairs = 0;
        updateStats();
    }

    private class GameTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The tag is the GameTile set in onResponseData; matched tiles lose this listener
            // before their tag is cleared.
            final GameTile gt = (GameTile) v.getTag();
            final LinearLayout tile = (LinearLayout) v;
            TextView tileTextView = (TextView) tile.getChildAt(0);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Only idle or selected tiles react, so pressing the selected tile again can
                // deselect it, while wrong or matched tiles ignore touches.
                if (GameTile.STATE_NONE == gt.state || GameTile.STATE_SELECTED == gt.state) {
                    // The first press on the board starts the single timer, which then runs until
                    // finishLevel or onDestroy.
                    if (null == timer) {
                        if (activity.lastTab == -100) {
                            // badMax is taken as seconds and badMin as a percentage per level.
                            double basetime = activity.badMax * 1000;
                            // The time limit shrinks by a fixed factor per level. For example,
                            // base 60, badMin 90 and writeIndex 2 give 60000 × 0.9² = 48600
                            // ms.
                            final int time = (int) (basetime * Math.pow(activity.badMin / 100.0,
                                    activity.writeIndex));
                            timer = new CountDownTimer(time, 77) {  //77ms刷新一次
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    if (!activity.isFinishing()) {
                                        elapsedTime = millisUntilFinished;
                                        // Values outside 0 to the limit are clamped to 0, which
                                        // updateStats shows as "--".
                                        if ((elapsedTime <= 0 || elapsedTime > time)) {
                                            elapsedTime = 0;
                                        }
                                        updateStats();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    elapsedTime = 0;
                                    updateStats();
                                    finishLevel(true);
                                }
                            };
                        } else {
                            // Unit mode counts up with a 24-hour countdown: the elapsed time is 24
                            // h minus the remaining time, so 86,390,000 ms left means 10,000 ms
                            // elapsed. Its onFinish does nothing.
                            timer = new CountDownTimer(24 * 60 * 60 * 1000, 77) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    if (!activity.isFinishing()) {
                                        final int time = 24 * 60 * 60 * 1000;
                                        elapsedTime = time - millisUntilFinished;
                                        if ((elapsedTime <= 0 || elapsedTime > time)) {
                                            elapsedTime = 0;
                                        }
                                        updateStats();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                }
                            };
                        }
                        timer.start();
                    }

                    // DOWN only marks the tile PRESSED; selection and comparison wait for UP or
                    // CANCEL, and returning true keeps this view receiving the gesture.
                    gt.isHideReseted = false;
                    gt.state = GameTile.STATE_PRESSED;
                    tileTextView.setBackgroundResource(R.drawable.shape_gameitem_press);
                }
                return true;
            } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && gt.state == GameTile.STATE_PRESSED) {
                // Three outcomes follow: no tile selected yet, the same tile tapped again, or a
                // second tile compared with the first.
                if (null == firstSelected) {
                    gt.state = GameTile.STATE_SELECTED;
                    firstSelected = gt;
                    refreshTile(v);
                } else if (firstSelected == gt) {
                    gt.state = GameTile.STATE_NONE;
                    firstSelected = null;
                    refreshTile(v);
                } else if (firstSelected.leftText.equals(gt.leftText) && firstSelected.rightText.equals(gt.rightText)) {
                    tryCount++;
                    matchCount++;
                    // Level mode also bumps the activity counters that finishLevel and updateStats
                    // read across levels.
                    if (activity.lastTab == -100) {
                        activity.roundCount++;
                        activity.retryCount++;
                    }
                    firstSelected.state = GameTile.STATE_CORRECT;
                    refreshTile(firstSelected.tileView);
                    // Removing both listeners makes matched tiles ignore touches while they
                    // animate and hide.
                    firstSelected.tileView.setOnTouchListener(null);
                    gt.state = GameTile.STATE_CORRECT;
                    refreshTile(v);
                    v.setOnTouchListener(null);
                    firstSelected = null;
                    updateStats();
                    // The last match ends the level with the success sound instead of the
                    // right-answer sound.
                    if (matchCount >= totalPairs) {
                        finishLevel(false);
                    } else {
                        activity.playRightSound();
                    }
                } else {
                    // A wrong pair counts as a try only; both tiles keep their listeners and
                    // return to NONE after the 500 ms reset in refreshTile.
                    tryCount++;
                    if (activity.lastTab == -100) {
                        activity.roundCount++;
                    }
                    firstSelected.state = GameTile.STATE_WRONG;
                    refreshTile(firstSelected.tileView);
                    gt.state = GameTile.STATE_WRONG;
                    refreshTile(v);
                    firstSelected = null;
                    updateStats();
                    activity.playWrongSound();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Holds one tile's texts, state and view. States go NONE, PRESSED, SELECTED, then CORRECT and
     * HIDE on a match or WRONG and back to NONE on a miss.
     */
    private static class GameTile {
        public static final int STATE_NONE = 0;
        public static final int STATE_PRESSED = 1;
        public static final int STATE_SELECTED = 2;
        public static final int STATE_CORRECT = 3;
        public static final int STATE_WRONG = 4;
        public static final int STATE_HIDE = 5;

        public boolean isHideReseted = false;
        public OneShotAnimationDrawable animation = null;
        public String leftText;
        public String rightText;
        public boolean showLeftText;
        public int state;
        public LinearLayout tileView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the TAG and layoutId fields inherited from the base class before inflating the same
        // layout.
        TAG = "GameLink";
        layoutId = R.layout.fragment_gamelink;
        return inflater.inflate(R.layout.fragment_gamelink, container, false);
    }
}
