/*
 * Shows a list of exercise units for the selected book, fetched from the server when the book has
 * changed since the last load and reused from the activity's cached list otherwise. onViewCreated
 * starts request 27 and shows a waiting popup. onResponseData fills the shared activity.gameItems
 * list from the reply, refreshes unitAdapter, records the cached book id and dismisses the popup.
 * UnitViewBinder turns the integer fields into lock, score and free-tag visuals.
 * UnitItemClickListener either opens the purchase dialog or stores the chosen unit on the activity
 * and navigates to the exercise start screen.
 */
package com.brineria.xgntbkt.columns.ceyan;

import app.audio.recording.PurchaseDialog;
import app.audio.recording.TaskExecutors;
import app.audio.recording.HttpRequestTask;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class ceyanFragment extends TaskExecutors {

    public SimpleAdapter unitAdapter;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets the inherited destroyed flag and closes the waiting popup so it is not left on
        // screen after the view is gone; nulling it stops onResponseData from dismissing it again.
        destroyed = true;
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // TAG and layoutId are inherited fields, assigned here before the view is inflated.
        TAG = "CeYan";
        layoutId = R.layout.fragment_ceyan;
        return inflater.inflate(R.layout.fragment_ceyan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // A reload is needed only when the cached list belongs to another book id than the one now
        // selected.
        boolean isDataChanged = (activity.cachedUnitIndex != MainApp.settings.selectedGroupId);
        if (isDataChanged) {
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            // 设置显示根节点
            View popView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popup.setContentView(popView);
            // 显示位置
            popup.showAtLocation(getActivity().getWindow().getDecorView(),
                    Gravity.CENTER, 0, 0);

            if (activity.gameItems != null) {
                activity.gameItems.clear();
                activity.gameItems.trimToSize();
                activity.gameItems = null;
            }
            // The list must be replaced before the adapter below is built, because the adapter is
            // given this list object and later refreshes read from it.
            activity.gameItems = new ArrayList<>();

            final String mLic = "marketid", mUrl = "https://app.5mice.cn/v3/exerdata/exerunit";
            HashMap<String, String> map = new HashMap<>(1);
            map.put(mLic, "E");
            // The request carries the fixed market code and the selected book id; its reply comes
            // back through onResponseData with id 27.
            map.put("bookid", String.valueOf(MainApp.settings.selectedGroupId));

            new HttpRequestTask(mUrl, 27, map, activity).executeOnExecutor(taskExecutor);
        }

        super.onViewCreated(view, savedInstanceState);
        ListView lvList = rootView.findViewById(R.id.lvUnitlist);

        // The keys pair by position with the view ids below. LastScore drives both the done image
        // and the score text, and UserType drives both the unit frame and the free tag.
        String[] unitName = new String[]{"UnitNamePre", "UnitIndex", "UnitTitle", "UserType", "NameCN", "LastScore", "LastScore", "UserType"};
        int[] unitItemId = new int[]{R.id.tvUnitName, R.id.tvUnitIndex, R.id.tvTitle, R.id.flUnit, R.id.tvNamecn, R.id.imgdone, R.id.tvdone, R.id.tvFree};
        unitAdapter = new SimpleAdapter(activity, activity.gameItems, R.layout.item_exerunit, unitName, unitItemId);
        unitAdapter.setViewBinder(new UnitViewBinder());
        lvList.setAdapter(unitAdapter);
        lvList.setOnItemClickListener(new UnitItemClickListener());
        // With the cached list still valid, no request is sent, so the adapter is refreshed at
        // once from the existing items.
        if (!isDataChanged) {
            // 如果gameItems仍然有效
            unitAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResponseData(int id, String result, JSONArray array, String json, byte[] bytes) {
        // Replies to other requests from the shared task machinery are ignored.
        if (id != 27) {
            return;
        }
        // The old items are cleared first, so a null array leaves an empty list, and the book id
        // is still recorded as cached.
        activity.gameItems.clear();
        activity.gameItems.trimToSize();

        if ((array != null)) {
            for (int i = 0; i < array.length(); i++) {
                JSONArray unit = array.optJSONArray(i);
                int userType = unit.optInt(0, -1);
                int unitID = unit.optInt(1, 0);
                String unitName = unit.optString(2, "");
                String unitTitle = unit.optString(3, "");
                String nameCN = unit.optString(4, "");
                int lastScore = unit.optInt(5, 0);
                String rightRate = unit.optString(6, "0.0%");

                // Splits a trailing number off the unit name. "Unit - 3" gives index "  3" (dashes
                // removed, spaces kept) and prefix "Unit". "Unit5" fails the first pattern and
                // gives index "5" and prefix "Unit". "Starter" gives an empty index and the whole
                // name as prefix.
                String unitIndex = "", unitNamePre;
                Pattern p = Pattern.compile("\\s*-\\s*\\d+$");
                Matcher m = p.matcher(unitName);
                if (m.find()) {
                    unitIndex = m.group().replaceAll("-", "");
                    unitNamePre = m.replaceAll("").trim();
                } else {
                    p = Pattern.compile("\\s*\\d+$");
                    m = p.matcher(unitName);
                    if (m.find()) {
                        unitIndex = m.group();
                        unitNamePre = m.replaceAll("").trim();
                    } else {
                        unitNamePre = unitName;
                    }
                }
                // A blank title falls back to the full unit name, so the click handler then finds
                // the two equal and does not repeat the name.
                if (unitTitle.trim().length() == 0) {
                    unitTitle = unitName;
                }
                HashMap<String, Object> item = new HashMap<>();
                item.put("UnitName", unitName);
                item.put("UnitNamePre", unitNamePre);
                item.put("UnitIndex", unitIndex);
                item.put("UnitTitle", unitTitle);
                item.put("NameCN", nameCN);
                item.put("LastScore", lastScore);
                item.put("RightRate", rightRate);
                item.put("UserType", userType);
                item.put("UnitID", unitID);
                activity.gameItems.add(item);
            }
        }
        unitAdapter.notifyDataSetChanged();
        // Recording the book id here means a later onViewCreated for the same book reuses these
        // items instead of fetching again.
        activity.cachedUnitIndex = MainApp.settings.selectedGroupId;
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    public class UnitItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> viewParent, View child, int position, long id) {
            // 第一个参数是ListView，第二个参数是进行项，第三个参数是该项的排序号，第四个参数是该项对应的数据id
            HashMap<String, Object> item = (HashMap<String, Object>) viewParent.getItemAtPosition(position);
            int itemType = (int) item.get("UserType");

            // A UserType of zero or below marks a locked unit and offers a purchase instead of
            // opening it.
            if (itemType <= 0) {
                PurchaseDialog ad = new PurchaseDialog(activity);
                ad.show();
            } else {
                activity.playClickSound();

                activity.exerciseUnitIndex = position;
                activity.exerciseBookId = (int) item.get("UnitID");
                String unitName = (String) item.get("UnitName");
                String unitTitle = (String) item.get("UnitTitle");
                // Name and title are joined with a space when they differ, e.g. "Unit 3" and
                // "Greetings" give "Unit 3 Greetings", and the result becomes the next screen's
                // title.
                if (unitName != null) {
                    if (!unitName.equals(unitTitle)) {
                        unitName = unitName + " " + unitTitle;
                    }
                } else {
                    unitName = unitTitle;
                }
                activity.lastTitle = unitName;

                activity.navController.navigate(R.id.id_exerstart, null, null);
            }
        }
    }

    public class UnitViewBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // Only Integer values are handled here. String values return false so the adapter's
            // default text binding applies.
            if ((view instanceof ImageView) && (data instanceof Integer)) {
                int level = (int) data;
                ImageView imageView = (ImageView) view;
                // A negative LastScore shows image level 0, and any other value shows level 1.
                imageView.setImageLevel(level < 0 ? 0 : 1);
                return true;
            } else if ((view instanceof FrameLayout) && (data instanceof Integer)) {
                int level = (int) data;
                FrameLayout frameLayout = (FrameLayout) view;
                // A UserType of zero or below draws the lock icon over the whole unit row.
                frameLayout.setForeground(level <= 0 ? getResources().getDrawable(R.drawable.ic_locked3) : null);
                return true;
            } else if ((view instanceof TextView) && (data instanceof Integer)) {
                int level = (int) data;
                TextView textView = (TextView) view;
                if (view.getId() == R.id.tvdone) {
                    if (level < 0) {
                        textView.setText("未测");
                    } else if (level <= 9) {
                        textView.setText(level == 0 ? "得分：0" : "得分：0." + level);
                    } else {
                        String s = String.valueOf(level);
                        s = "得分：" + s.substring(0, s.length() - 1) + "." + s.substring(s.length() - 1);
                        textView.setText(s);
                    }
                } else if (view.getId() == R.id.tvFree) {
                    // The free tag is shown only for UserType from 1 to 99.
                    if ((level <= 0) || (level >= 100)) {
                        textView.setVisibility(View.INVISIBLE);
                    } else {
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }
            return false;
        }
    }
}
