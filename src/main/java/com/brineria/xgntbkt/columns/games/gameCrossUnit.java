/*
 * Lists the crossword game's units for the selected book as a grid, and opens either a chosen unit
 * or the continue block. onViewCreated shows a waiting popup, replaces the activity's crossItems
 * list and sends request 56. onResponseData turns the returned rows into CrossItem entries in that
 * same list, refreshes the grid, fills the continue block and dismisses the popup. The adapter and
 * the click listener both index activity.crossItems by position, so the list must exist before the
 * grid asks for its count. Opening a unit or the continue block stores a level index on the
 * activity and then navigates to the game screen.
 */
package com.brineria.xgntbkt.columns.games;

import app.common.text.AudioConverter;
import app.support.util.helper.misc.AppConfig;
import app.audio.recording.PurchaseDialog;
import app.audio.recording.TaskExecutors;
import app.audio.recording.HttpRequestTask;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.AutoRowHeightGridView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class gameCrossUnit extends TaskExecutors {

    /**
     * Kept from onCreateView so the adapter can inflate grid cells later.
     */
    public LayoutInflater layoutInflater;
    public gameCrossUnit.GameUnitAdapter adapter;
    public LinearLayout continueLayout;
    public TextView continueCountView;
    public TextView continueRateView;

    /**
     * One grid cell's display data; rateText and timeText arrive already formatted by
     * onResponseData.
     */
    public static class CrossItem {
        public String title;
        public String rateText;
        public String timeText;
        public int unitId;
        public int type;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        // Dismissing here keeps the waiting popup from staying on screen after the view is gone,
        // and clearing the field makes the null check in onResponseData skip it.
        if (this.popup != null) {
            this.popup.dismiss();
            this.popup = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        this.layoutInflater = layoutInflater;
        this.TAG = "GameCrossUnit";
        this.layoutId = R.layout.fragment_gamecrossunit;
        return layoutInflater.inflate(this.layoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The popup shows the waiting layout centered over the whole window until onResponseData
        // or onDestroyView dismisses it.
        this.popup = new android.widget.PopupWindow();
        this.popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popup.setFocusable(true);
        View popupView = android.view.View.inflate(this.requireContext(), R.layout.popwindow_waiting, null);
        this.popup.setContentView(popupView);
        this.popup.showAtLocation(this.requireActivity().getWindow().getDecorView(), android.view.Gravity.CENTER, 0, 0);
        // Any list left from an earlier view is emptied and dropped, so rows from a previous
        // response are not shown with the new ones.
        if (this.activity.crossItems != null) {
            this.activity.crossItems.clear();
            this.activity.crossItems.trimToSize();
            this.activity.crossItems = null;
        }

        // The new list must be assigned before the adapter is attached below, because getCount
        // reads it directly and would fail on null.
        this.activity.crossItems = new java.util.ArrayList<>();
        java.util.HashMap<String, String> params = AudioConverter.newParams("marketid", "E");
        // The request is scoped to the currently selected group and game type 1, and its code 56
        // is the one onResponseData matches.
        params.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
        params.put("gametype", "1");
        new HttpRequestTask("https://service.example/v3/game/gameunit", 56, params, this.activity)
                .executeOnExecutor(TaskExecutors.taskExecutor);

        super.onViewCreated(view, savedInstanceState);
        this.continueLayout = this.rootView.findViewById(R.id.llContinue);
        this.continueCountView = this.rootView.findViewById(R.id.tvContinueCount);
        this.continueRateView = this.rootView.findViewById(R.id.tvContinueRate);
        // The continue block stays hidden until results arrive and the onResponseData handler
        // reveals it.
        this.continueLayout.setVisibility(View.INVISIBLE);
        AutoRowHeightGridView gridView = this.rootView.findViewById(R.id.gvGameUnit);
        this.adapter = new gameCrossUnit.GameUnitAdapter();
        gridView.setAdapter(this.adapter);
        gridView.setOnItemClickListener(new gameCrossUnit.GameUnitClickListener());
        // One column per 78dp of available width
        gridView.setNumColumns(MainApp.screenWidth / AppConfig.dpToPx(this.activity, 78.0F));
    }

    @Override
    public void onResponseData(int unitStatus, String writeStatus, JSONArray resultArray, String errorInfo, byte[] responseData) {
        android.widget.FrameLayout frameLayout;
        // Only responses to request 56 are handled; all other codes are ignored.
        if (unitStatus == 56) {
            int continueTimes = 0;
            int rateSum = 0;
            if (resultArray != null) {
                for (int i = 0; i < resultArray.length(); ++i) {
                    // Each row is an array of unit id, type, title, rate and duration. Missing
                    // entries fall back to -1, 0, an empty title, 0 and 0, so a row without an id
                    // is shown locked.
                    JSONArray itemArray = resultArray.optJSONArray(i);
                    int unitId = itemArray.optInt(0, -1);
                    int type = itemArray.optInt(1, 0);
                    String title = itemArray.optString(2, "");
                    int rate = itemArray.optInt(3, 0);
                    int duration = itemArray.optInt(4, 0);
                    // A row of type 0 carries the totals of the continuous mode
                    if (type == 0) {
                        // If several type-0 rows arrive, only the last one's values are kept.
                        continueTimes = duration;
                        rateSum = rate;
                    } else {
                        CrossItem unitStatus2 = new CrossItem();
                        unitStatus2.title = title;
                        // A zero rate or duration shows "--". The rate is divided by 100 with
                        // integer division, so 8550 gives "85%" and 99 gives "0%".
                        if (rate == 0) {
                            unitStatus2.rateText = "--";
                        } else {
                            unitStatus2.rateText = rate / 100 + "%";
                        }

                        if (duration == 0) {
                            unitStatus2.timeText = "--";
                        } else {
                            // Duration is in seconds and is shown as minutes and seconds without
                            // padding, so 125 gives 2'5".
                            unitStatus2.timeText = duration / 60 + "\'" + (duration % 60) + "\"";
                        }

                        unitStatus2.unitId = unitId;
                        unitStatus2.type = type;
                        this.activity.crossItems.add(unitStatus2);
                    }
                }
            }

            // The grid and the continue block are updated even when resultArray is null, which
            // then shows an empty grid and zero totals.
            this.adapter.notifyDataSetChanged();
            this.continueLayout.setVisibility(View.VISIBLE);
            // Both labels use the type-0 row's values, and rateSum goes through the same
            // divide-by-100 as the unit rates.
            writeStatus = "已连过" + continueTimes + "关";
            this.continueCountView.setText(writeStatus);
            writeStatus = "总正确率" + rateSum / 100 + "%";
            this.continueRateView.setText(writeStatus);
            frameLayout = this.rootView.findViewById(R.id.flContinueTitle);
            // The lock icon and the click handler below test the same two settings, so the block
            // looks locked exactly when tapping it opens the purchase dialog.
            if (MainApp.settings.disabled || MainApp.settings.isListed()) {
                frameLayout.setForeground(null);
            } else {
                frameLayout.setForeground(this.getResources().getDrawable(R.drawable.ic_locked));
            }

            this.continueLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity mainActivity;
                    if (!MainApp.settings.disabled && !MainApp.settings.isListed()) {
                        (new PurchaseDialog(gameCrossUnit.this.activity)).show();
                    } else {
                        gameCrossUnit.this.activity.playClickSound();
                        mainActivity = gameCrossUnit.this.activity;
                        // -100 marks the continue block rather than a grid position, and the
                        // counters are reset to zero before navigating.
                        mainActivity.levelIndex = -100;
                        mainActivity.writeIndex = 0;
                        mainActivity.roundCount = 0;
                        mainActivity.retryCount = 0;
                        mainActivity.navController.navigate(R.id.id_gamecross, null, null);
                    }
                }
            });
            // The waiting popup is removed only after the data is shown; onDestroyView may already
            // have cleared it.
            if (this.popup != null) {
                this.popup.dismiss();
                this.popup = null;
            }
        }

    }

    /**
     * Draws each unit from activity.crossItems. getItem is not used, because cells and clicks index
     * the list directly.
     */
    public class GameUnitAdapter extends BaseAdapter {
        public GameUnitAdapter() {
        }

        @Override
        public int getCount() {
            // This reads activity.crossItems on every call instead of keeping a reference, so it
            // sees the list that onViewCreated assigned.
            return gameCrossUnit.this.activity.crossItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        public class ViewHolder {
            public TextView titleView;
            public TextView rateView;
            public TextView timeView;
            public FrameLayout itemLayout;

            public ViewHolder() {
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            gameCrossUnit.GameUnitAdapter.ViewHolder viewHolder;
            // Cells are recycled: a new view gets its ViewHolder stored as its tag, and a reused
            // view reads that holder back instead of looking up its children again.
            if (view == null) {
                view = gameCrossUnit.this.layoutInflater.inflate(R.layout.item_gameunit, parent, false);
                viewHolder = new gameCrossUnit.GameUnitAdapter.ViewHolder();
                viewHolder.titleView = view.findViewById(R.id.tvTitle);
                viewHolder.rateView = view.findViewById(R.id.tvRate);
                viewHolder.timeView = view.findViewById(R.id.tvTime);
                viewHolder.itemLayout = view.findViewById(R.id.flGameUnit);
                view.setTag(viewHolder);
            } else {
                viewHolder = (GameUnitAdapter.ViewHolder) view.getTag();
            }

            CrossItem game = gameCrossUnit.this.activity.crossItems.get(position);
            java.util.ArrayList<String> titleList = AppConfig.splitWords(game.title);
            String title1;
            String title2;
            int arrLength = titleList.size();
            // With one part from splitWords that part is the first line. With two or three parts
            // the first two are used and a third is dropped. With none or more than three, the
            // full title is used.
            if (arrLength == 1) {
                title1 = titleList.get(0);
                title2 = "";
            } else {
                if (arrLength != 2 && arrLength != 3) {
                    title1 = game.title;
                    title2 = "";
                } else {
                    title1 = titleList.get(0);
                    title2 = titleList.get(1);
                }
            }

            // Dashes are removed from the second line. If nothing remains, only the first line is
            // shown, cut to its first two space-separated words, so "Unit One Review" becomes
            // "Unit One".
            title2 = title2.replace("-", "");
            if ("".equals(title2)) {
                // Show at most the first two space-separated words
                String[] keyArr = title1.split(" ");
                if (keyArr.length <= 1) {
                    title1 = keyArr[0];
                } else {
                    title1 = keyArr[0] + " " + keyArr[1];
                }
            } else {
                // Otherwise both lines are joined with a space.
                title1 = AudioConverter.joinAll(title1, " ", title2);
            }

            viewHolder.titleView.setText(title1);
            viewHolder.rateView.setText(game.rateText);
            viewHolder.timeView.setText(game.timeText);
            // Units without a positive id get the lock overlay. The else branch clears it, which
            // is needed because a recycled view may still carry it.
            if (game.unitId <= 0) {
                viewHolder.itemLayout.setForeground(gameCrossUnit.this.getResources().getDrawable(R.drawable.ic_locked));
            } else {
                viewHolder.itemLayout.setForeground((Drawable) null);
            }

            return view;
        }
    }

    public class GameUnitClickListener implements AdapterView.OnItemClickListener {
        public GameUnitClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position maps straight into activity.crossItems, the same list the adapter draws
            // from.
            CrossItem game = gameCrossUnit.this.activity.crossItems.get(position);
            if (game == null) {
                return;
            }

            // A locked unit opens the purchase dialog instead of the game.
            if (game.unitId <= 0) {
                PurchaseDialog pv = new PurchaseDialog(gameCrossUnit.this.activity);
                pv.show();
            } else {
                gameCrossUnit.this.activity.playClickSound();
                MainActivity mainActivity = gameCrossUnit.this.activity;
                // The grid position is stored as levelIndex before navigating to the game screen.
                mainActivity.levelIndex = position;
                mainActivity.navController.navigate(R.id.id_gamecross, null, null);
            }

        }
    }
}
