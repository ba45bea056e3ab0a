/*
 * Loads the unit list for the selected book group and shows it in a grid. On view creation it
 * makes sure a unit directory exists and then sends a request. onResponseData turns the rows of
 * the tag-120 response into UnitInfo objects, gives each a lock state from the app settings, and
 * binds them to the grid through ItemAdapter with a GridItemClickListener.
 */
package com.brineria.xgntbkt.columns.letter;

import helpers.AppUtils;

import models.UnitInfo;

import adapters.GridItemClickListener;
import adapters.ItemAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import com.brineria.xgntbkt.utilitis.AutoRowHeightGridView;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class LetterUnit extends BaseFragment {
    public AutoRowHeightGridView unitGrid;
    public String unitDir;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.TAG = "LetterUnit";
        return inflater.inflate(R.layout.fragment_letterunit, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitles(MainApp.settings.bookName, "趣学字母");
        this.unitGrid = (AutoRowHeightGridView) this.rootView.findViewById(R.id.gvUnitlist);
        this.unitDir = AppUtils.appendIdAndSuffix(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.settings.selectedGroupId, "/unit/");
        File unitDirFile = new File(this.unitDir);
        // If the directory is missing and cannot be created, the method returns before the request
        // is sent, so the grid stays empty.
        if (!unitDirFile.exists()) {
            if (!unitDirFile.mkdirs()) {
                return;
            }
        }
        new ApiRequest(this.activity).request(String.valueOf(120), "509");
    }

    @Override
    public final void onResponseData(int tag, String action, JSONArray data, String message, byte[] raw) {
        // Only responses tagged 120, the number passed first to the request, are handled; null
        // data is ignored without any message.
        if (tag == 120) {
            if (data != null) {
                ArrayList unitList = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONArray row = data.optJSONArray(i);
                    // Each row is read by position, with id, code, name, path and state at indexes
                    // 0 to 4, and 0 or an empty string stands in for a missing entry.
                    int id = row.optInt(0, 0);
                    String code = row.optString(1, "");
                    String name = row.optString(2, "");
                    String path = row.optString(3, "");
                    int state = row.optInt(4, 0);
                    // Rows whose state is zero or negative are left out of the list.
                    if (state > 0) {
                        UnitInfo unitInfo = new UnitInfo();
                        unitInfo.id = id;
                        unitInfo.code = code;
                        unitInfo.name = name;
                        unitInfo.path = path;
                        // Settings take precedence in order: disabled gives 102, otherwise listed
                        // gives 101, otherwise the lock state is 2 minus state, so state 1 gives 1
                        // and state 2 gives 0.
                        if (MainApp.settings.disabled) {
                            unitInfo.lockState = 102;
                        } else if (MainApp.settings.isListed()) {
                            unitInfo.lockState = 101;
                        } else {
                            unitInfo.lockState = 2 - state;
                        }
                        unitList.size();
                        unitList.add(unitInfo);
                    }
                }
                if (unitList.size() > 0) {
                    ItemAdapter adapter = new ItemAdapter(this, getActivity(), unitList);
                    this.unitGrid.setAdapter(adapter);
                    this.unitGrid.setOnItemClickListener(new GridItemClickListener(this, 3));
                    return;
                }
                // Reached only when data was present but no row had a positive state; the toast
                // uses the long duration.
                Toast.makeText(getActivity(), "没有单元信息。", 1).show();
            }
        }
    }
}
