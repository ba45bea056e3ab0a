/*
 * Shows a grid of game units for the selected group, loaded over HTTP. onViewCreated shows a
 * centred waiting popup, replaces activity.linkItems with an empty list, sends a request tagged 56
 * and binds UnitAdapter and UnitClickListener to the grid. onResponseData then fills linkItems
 * from the reply rows, refreshes the adapter, fills and shows the continue row, and dismisses the
 * popup. The adapter and the click listener both index the shared activity.linkItems by grid
 * position; tapping an unlocked unit or an allowed continue row sets fields on the activity and
 * navigates to the game screen, while locked ones open a PurchaseDialog.
 */
package com.brineria.xgntbkt.columns.games;

import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;
import app.audio.recording.PurchaseDialog;
import app.common.text.AudioConverter;
import app.support.util.helper.misc.AppConfig;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.AutoRowHeightGridView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class gameLinkUnit extends TaskExecutors {

    public UnitAdapter adapter;

    /**
     * One unit already formatted for display: rate and time are text ("--" when the server sent
     * 0), and an id above 0 is what both the adapter and the click listener treat as unlocked.
     */
    public static class LinkItem {
        public int id;
        public int type;
        public String title;
        public String rate;
        public String time;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        // The popup is cleared here as well as in onResponseData, so a view torn down before the
        // reply does not leave the waiting window on screen; the null check covers the case where
        // the reply already dismissed it.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so UnitAdapter.getView can inflate grid cells later.
        layoutInflater = inflater;
        TAG = "GameLinkUnit";
        layoutId = R.layout.fragment_gamelinkunit;
        return inflater.inflate(R.layout.fragment_gamelinkunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // 显示一个等待窗口到当前画面的中间 display a wait window in the center of the current scene
        popup = new PopupWindow();
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        @SuppressLint("InflateParams")
        View root = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        popup.setContentView(root);
        View decorView = getActivity().getWindow().getDecorView();
        popup.showAtLocation(decorView, Gravity.CENTER, 0, 0);

        // The list is replaced before the adapter is built and the request is sent, because
        // getCount and onResponseData both read it and would fail on null.
        if (activity.linkItems != null) {
            activity.linkItems.clear();
            activity.linkItems.trimToSize();
            activity.linkItems = null;
        }
        activity.linkItems = new ArrayList<>();

        HashMap<String, String> postParams = AudioConverter.newParams("marketid", "E");
        postParams.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));
        postParams.put("gametype", "0");
        // 56 identifies this request when the response arrives in onResponseData
        HttpRequestTask task = new HttpRequestTask("https://app.service.example/v3/game/gameunit", 56, postParams, activity);
        task.executeOnExecutor(TaskExecutors.taskExecutor);

        // rootView is only read after this call, so the view lookups below must stay after it.
        super.onViewCreated(view, savedInstanceState);

        continueLayout = rootView.findViewById(R.id.llContinue);
        continueCountText = rootView.findViewById(R.id.tvContinueCount);
        continueRateText = rootView.findViewById(R.id.tvContinueRate);
        // Stays hidden until onResponseData has filled its texts and click handler.
        continueLayout.setVisibility(View.INVISIBLE);

        AutoRowHeightGridView gvGameUnit = rootView.findViewById(R.id.gvGameUnit);
        adapter = new UnitAdapter();
        gvGameUnit.setAdapter(adapter);
        gvGameUnit.setOnItemClickListener(new UnitClickListener());
        int item_count = MainApp.screenWidth;
        // Integer division floors the column count: with a 1080 px screen and 78 dp converting to
        // 214 px, 1080 / 214 gives 5 columns.
        gvGameUnit.setNumColumns(item_count / AppConfig.dpToPx(activity, 78));
    }

    @Override
    public void onResponseData(int request, String msg, JSONArray games, String groups, byte[] file) {
        if (request == 56) {
            // 返回的是游戏单元列表，现在显示出来 returned game unit list to display

            int unit_count = 0;
            int correct_rate = 0;
            if (games != null) {
                for (int i = 0; i < games.length(); i++) {
                    // Each row is read as [id, type, name, rate, seconds], with defaults used for
                    // missing cells.
                    JSONArray row = games.optJSONArray(i);
                    int game_id = row.optInt(0, -1);
                    int game_type = row.optInt(1, 0);
                    String game_name = row.optString(2, "");
                    int game_rate = row.optInt(3, 0);
                    int game_seconds = row.optInt(4, 0);
                    // A type-0 row is a summary, not a unit: its seconds cell carries the count of
                    // units passed and its rate cell the overall rate, and it is never added to
                    // the list; if several arrive, the last one wins.
                    if (game_type == 0) {
                        unit_count = game_seconds;
                        correct_rate = game_rate;
                        continue;
                    }

                    LinkItem item = new LinkItem();
                    item.title = game_name;
                    if (game_rate == 0) item.rate = "--";
                    else {
                        // Rates arrive in hundredths of a percent and are truncated: 8750 becomes
                        // "87%", and 99 becomes "0%" while 0 itself shows "--".
                        int rate = game_rate / 100;
                        item.rate = rate + "%";
                    }
                    if (game_seconds == 0) item.time = "--";
                    else {
                        // No zero padding: 125 seconds becomes 2'5".
                        int mins = game_seconds / 60;
                        int secs = game_seconds % 60;
                        item.time = mins + "'" + secs + "\"";
                    }
                    item.id = game_id;
                    item.type = game_type;
                    activity.linkItems.add(item);
                }
            }

            // Makes the grid call getCount again, which now sees the filled list.
            adapter.notifyDataSetChanged();

            continueLayout.setVisibility(View.VISIBLE);
            continueCountText.setText("已连过" + unit_count + "关");
            // Uses the same hundredths scaling as the per-unit rates.
            continueRateText.setText("总正确率" + (correct_rate / 100) + "%");

            FrameLayout f_layout = rootView.findViewById(R.id.flContinueTitle);
            // This condition matches the one in the click handler below, so the lock overlay
            // appears exactly when a tap would open the purchase dialog.
            if (MainApp.settings.disabled || MainApp.settings.isListed())
                f_layout.setForeground(null);
            else
                f_layout.setForeground(requireContext().getDrawable(R.drawable.ic_locked));
            continueLayout.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NonConstantResourceId")
                @Override
                public void onClick(View v) {
                    if (!MainApp.settings.disabled && !MainApp.settings.isListed()) {
                        PurchaseDialog pay = new PurchaseDialog(activity);
                        pay.show();
                    } else {
                        activity.playClickSound();

                        // The continue path stores -100 in lastTab, whereas a unit tap stores its
                        // grid position, so the two entry points leave different values on the
                        // activity before navigating to the same destination; the three counters
                        // are reset to 0 only on this path.
                        activity.lastTab = -100;
                        activity.writeIndex = 0;
                        activity.roundCount = 0;
                        activity.retryCount = 0;
                        activity.navController.navigate(R.id.id_gamelink, null, null);
                    }
                }
            });

            // The popup is dismissed only after the grid and the continue row are filled in.
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }
    }

    public TextView continueCountText;
    public TextView continueRateText;
    public LinearLayout continueLayout;

    public LayoutInflater layoutInflater;
    /**
     * getItem returns null, so getView and the click listener read activity.linkItems directly,
     * and getItemId is simply the position.
     */
    public class UnitAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return activity.linkItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled cells reuse the ViewHolder stored in their tag and skip the inflate and
            // findViewById calls.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_gameunit, parent, false);
                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.tvTitle);
                holder.rateView = convertView.findViewById(R.id.tvRate);
                holder.timeView = convertView.findViewById(R.id.tvTime);
                holder.lockLayout = convertView.findViewById(R.id.flGameUnit);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LinkItem item = activity.linkItems.get(position);
            String title = item.title;
            ArrayList<String> words = AppConfig.splitWords(title);
            String chinese, english;
            // One part is used alone; with two or three parts only the first two are kept; any
            // other count, including zero, falls back to the whole title.
            if (words.size() == 1) {
                chinese = words.get(0);
                english = "";
            } else if (words.size() == 2 || words.size() == 3) {
                chinese = words.get(0);
                english = words.get(1);
            } else {
                chinese = title;
                english = "";
            }
            // Dashes are stripped from the second part before it is tested for emptiness, so a
            // part made only of dashes counts as empty.
            english = english.replace("-", "");
            if ("".equals(english)) {
                // without a second part, show at most the first two words
                String[] words2 = chinese.split(" ");
                if (words2.length <= 1)
                    title = words2[0];
                else title = words2[0] + " " + words2[1];
            } else {
                // Joins both parts with a single space between them.
                title = AudioConverter.joinAll(chinese, " ", english);
            }
            holder.titleView.setText(title);
            holder.rateView.setText(item.rate);

            holder.timeView.setText(item.time);

            // Both branches set the foreground because recycled cells keep whatever overlay their
            // previous item left.
            if (item.id > 0)
                holder.lockLayout.setForeground(null);
            else holder.lockLayout.setForeground(requireContext().getDrawable(R.drawable.ic_locked));

            return convertView;
        }

        public class ViewHolder {
            public TextView titleView;
            public TextView rateView;
            public TextView timeView;
            public FrameLayout lockLayout;
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The grid position indexes linkItems directly; the null check only covers a null
            // entry in the list.
            LinkItem item = activity.linkItems.get(position);
            if (item == null) return;

            if (item.id > 0) {
                activity.playClickSound();

                // The position is stored on the activity before navigating, in the same field that
                // the continue row sets to -100.
                activity.lastTab = position;

                activity.navController.navigate(R.id.id_gamelink, null, null);
            } else {
                PurchaseDialog pay = new PurchaseDialog(activity);
                pay.show();
            }
        }
    }
}
