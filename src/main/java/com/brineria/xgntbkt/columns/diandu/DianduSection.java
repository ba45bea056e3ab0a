/*
 * Shows the sections of one unit as a grid, fetching them with request 112 when the unit has none
 * cached. The unit is read from MainApp.settings.currentUnit once, when the fragment object is
 * built, and the fetched list is stored on that UnitInfo's m_sectionlist, so returning to the same
 * unit object reuses it without a request. onViewCreated ensures the per-book section folder
 * exists, then either calls populateSections or shows a waiting popup and sends the request;
 * onResponseData stores the parsed reply, calls populateSections and clears the popup.
 */
package com.brineria.xgntbkt.columns.diandu;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.columns.pattern.UnitInfo;
import com.brineria.xgntbkt.userdata.SectionData;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import com.brineria.xgntbkt.utilitis.AutoRowHeightGridView;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import adapters.GridItemClickListener;
import adapters.ItemAdapter;
import helpers.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class DianduSection extends BaseFragment {

    /**
     * Absolute path of the per-book section folder, ending in a slash.
     */
    public String sectionDir;
    public AutoRowHeightGridView sectionGrid;
    /**
     * Captured at construction, so currentUnit must be set before this fragment is created; later
     * changes to currentUnit do not affect it.
     */
    public final UnitInfo unitInfo = MainApp.settings.currentUnit;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TAG = "DianduSection";
        return inflater.inflate(R.layout.fragment_diandusection, container, false);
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
        setTitles("课文点读",unitInfo.unitname);
        sectionGrid = rootView.findViewById(R.id.gvSectionlist);
        // Built like the unit folder but ending in /section/; a failed mkdirs ends setup with no
        // grid and no request.
        sectionDir = AppUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.settings.selectedGroupId, "/section/");
        File file = new File(sectionDir);
        boolean exist = file.exists();
        if (!exist) {
            boolean mkdirs = file.mkdirs();
            if (!mkdirs) {
                return;
            }
        }
        // null means sections were never fetched for this unit; an empty list means they were
        // fetched and there are none, which populateSections reports with a toast.
        if (unitInfo.m_sectionlist == null) {
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            View contentView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            popup.setContentView(contentView);
            popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            ApiRequest apiRequest = new ApiRequest(activity);
            // Request 112 asks for the sections of this fragment's unit by its _id. The reply arrives
            // in onNetResult.
            HashMap<String, String> params = AppUtils.makeMap("funcid", String.valueOf(112));
            params.put("unitid", String.valueOf(unitInfo._id));
            apiRequest.setParams(params);
            // The params, method and url must all be set before executeOnExecutor starts the
            // request on taskExecutor.
            apiRequest.method = 1;
            apiRequest.url = "https://server.example/v3/diandu2/getddsection";
            apiRequest.executeOnExecutor(taskExecutor);
        } else {
            populateSections();
        }
    }

    /**
     * Binds unitInfo.m_sectionlist to the grid through ItemAdapter; taps go to
     * GridItemClickListener with code 9. Requires a non-null m_sectionlist.
     */
    public final void populateSections() {
        if (unitInfo.m_sectionlist.size() <= 0) {
            Toast.makeText(getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show();
            return;
        }
        ItemAdapter adapter = new ItemAdapter(this, getActivity(), unitInfo.m_sectionlist);
        sectionGrid.setAdapter(adapter);
        sectionGrid.setOnItemClickListener(new GridItemClickListener(this, 9));
    }

    /**
     * Handles only reply 112. The parsed list replaces the unit's m_sectionlist, so later visits
     * skip the request; a null tips array keeps it null and the next view creation asks again. The
     * popup is dismissed in both cases.
     */
    @Override
    public final void onResponseData(int funcId, String responseData, JSONArray tipsArray, String errorMsg, byte[] raw) {
        if (funcId == 112) {
            if (tipsArray != null) {
                ArrayList<SectionData> newSectionList = new Gson().fromJson(tipsArray.toString(), new TypeToken<ArrayList<SectionData>>(){}.getType());
                unitInfo.m_sectionlist = newSectionList;
                populateSections();
            }
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }
    }
}
