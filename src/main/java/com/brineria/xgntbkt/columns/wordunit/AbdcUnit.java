/*
 * Lets the user pick word-study units and word levels for the current book, showing how many words
 * the choice covers. It shares activity.unitInfos with Diandu2Unit: when the cache is empty it
 * shows a waiting popup and sends request 100, and onResponseData parses the reply into that cache
 * and calls populateUnits, which keeps units with is_word > 0, clears their checked flags and
 * builds unitAdapter. The four level boxes share one TouchListener and the all-units box gets
 * another, both attached even while units are still loading. updateSelectedCount reads unitAdapter
 * and the box states to total the chosen words and writes the sentence into selectedWordText.
 */
package com.brineria.xgntbkt.columns.wordunit;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.columns.pattern.UnitInfo;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import adapters.GridItemClickListener;
import adapters.ItemAdapter;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class AbdcUnit extends BaseFragment {

    public ListView unitList;
    public CheckBox allUnitBox;
    public TextView selectedWordText;
    public CheckBox level1Box;
    public CheckBox level2Box;
    public CheckBox level3Box;
    public CheckBox level4Box;
    /**
     * Set by populateUnits; null until the unit table has loaded, so anything reading it, such as
     * updateSelectedCount, must run after that.
     */
    public ItemAdapter unitAdapter;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TAG = "AbdcUnit";
        return inflater.inflate(R.layout.fragment_abdcunit, container, false);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitles(MainApp.settings.bookName,"爱背单词");
        unitList = rootView.findViewById(R.id.lvUnitlist);
        allUnitBox = rootView.findViewById(R.id.cbAllunit);

        selectedWordText = rootView.findViewById(R.id.tvSelectword);
        level1Box = rootView.findViewById(R.id.cbLevel1);
        level2Box = rootView.findViewById(R.id.cbLevel2);
        level3Box = rootView.findViewById(R.id.cbLevel3);
        level4Box = rootView.findViewById(R.id.cbLevel4);
        Button go2Study = rootView.findViewById(R.id.btStart);

        // A null or empty cache triggers the load; the listeners below are attached in either
        // case.
        if (activity.unitInfos == null || activity.unitInfos.size() <= 0) {
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            View contentView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            popup.setContentView(contentView);
            popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            ApiRequest apiRequest = new ApiRequest(activity);
            apiRequest.request(String.valueOf(100));
        } else {
            populateUnits();
        }

        // The level boxes share one listener built with code 1 and the all-units box uses code 0.
        TouchListener touchListener = new TouchListener(this, 1);
        level1Box.setOnCheckedChangeListener(touchListener);
        level2Box.setOnCheckedChangeListener(touchListener);
        level3Box.setOnCheckedChangeListener(touchListener);
        level4Box.setOnCheckedChangeListener(touchListener);
        TouchListener allUnitListener = new TouchListener(this, 0);
        allUnitBox.setOnCheckedChangeListener(allUnitListener);
        go2Study.setOnClickListener(new AnalysisClickListener(this));
    }

    /**
     * Filters activity.unitInfos to units with is_word > 0; taps go to GridItemClickListener with
     * code 6. An empty table only shows a toast, leaving unitList without an adapter and
     * unitAdapter unchanged.
     */
    public final void populateUnits() {
        if (activity.unitInfos.size() > 0) {
            ArrayList<UnitInfo> validUnits = new ArrayList<>();
            for (int i = 0; i < activity.unitInfos.size(); i++) {
                UnitInfo unit = activity.unitInfos.get(i);
                // _index is the position in the full table, not the row, and is set for skipped
                // units as well.
                unit._index = i;
                if (unit.is_word > 0) {
                    // unittitle must be non-null here since equals is called on it.
                    if (!unit.unittitle.equals(unit.unitname)) {
                        unit.fullName = unit.unitname + " " + unit.unittitle;
                    } else {
                        unit.fullName = unit.unitname;
                    }
                    // 102 and 101 open every unit; otherwise the unit's own flag decides
                    if (MainApp.settings.disabled) {
                        unit.userType = 102;
                    } else if (MainApp.settings.isListed()) {
                        unit.userType = 101;
                    } else {
                        // With is_word 1 the value is 1 and with is_word 2 it is 0.
                        unit.userType = 2 - unit.is_word;
                    }
                    // Each repopulation clears every kept unit's selection, so the selected count
                    // starts from zero.
                    unit.ischecked = false;
                    validUnits.add(unit);
                }
            }
            unitAdapter = new ItemAdapter(this, getActivity(), validUnits);
            unitList.setAdapter(unitAdapter);
            unitList.setOnItemClickListener(new GridItemClickListener(this, 6));
        } else {
            Toast.makeText(getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sums, over checked units, the word counts of the checked levels, then shows and returns the
     * total. level1Box counts the words outside the three level fields, while level2Box to
     * level4Box count level1word to level3word. For a unit with wordcount 50, level1word 10,
     * level2word 5 and level3word 3, level1Box adds 50 - 10 - 5 - 3 = 32, level2Box 10, level3Box
     * 5 and level4Box 3, so all four boxes give 50.
     */
    public static int updateSelectedCount(AbdcUnit unit) {
        int selectedCount = 0;
        for (int i = 0; i < unit.unitAdapter.items.size(); i++) {
            UnitInfo unitInfo = (UnitInfo) unit.unitAdapter.items.get(i);
            // Null items are skipped; every item is cast to UnitInfo, so the adapter must hold
            // only UnitInfo objects.
            if (unitInfo != null && unitInfo.ischecked) {
                if (unit.level1Box.isChecked()) {
                    selectedCount += unitInfo.wordcount - unitInfo.level1word - unitInfo.level2word - unitInfo.level3word;
                }
                if (unit.level2Box.isChecked()) {
                    selectedCount += unitInfo.level1word;
                }
                if (unit.level3Box.isChecked()) {
                    selectedCount += unitInfo.level2word;
                }
                if (unit.level4Box.isChecked()) {
                    selectedCount += unitInfo.level3word;
                }
            }
        }
        // The number is formatted with the device locale, which can change how its digits are
        // written.
        unit.selectedWordText.setText(String.format(Locale.getDefault(), "您已经选择了%d个单词。", selectedCount));
        return selectedCount;
    }

    /**
     * Handles only reply 100; the popup is cleared even when tipsArray is null, which leaves the
     * list empty.
     */
    @Override
    public final void onResponseData(int funcId, String responseData, JSONArray tipsArray, String errorMsg, byte[] raw) {
        if (funcId == 100) {
            if (tipsArray != null) {
                activity.unitInfos = new Gson().fromJson(tipsArray.toString(), new TypeToken<ArrayList<UnitInfo>>(){}.getType());
                populateUnits();
            }
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }
    }
}
