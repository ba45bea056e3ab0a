/*
 * Shows the current book's units that have the diandu2 flag as a list, loading the unit table from
 * the server when the activity has none cached. onViewCreated makes sure the per-book unit folder
 * exists, then either calls populateUnits directly or shows a waiting popup and sends request 100.
 * onResponseData stores the parsed reply in activity.unitInfos, the same cache AbdcUnit reads and
 * fills, and then calls populateUnits. The popup field is shared by the request path, the reply
 * handler and onDestroyView, each of which sets it to null after dismissing it. applyLockIcon is a
 * static helper that sets one row's picture and free label.
 */
package com.brineria.xgntbkt.columns.diandu;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import app.support.util.helper.misc.AppConfig;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import adapters.GridItemClickListener;
import adapters.ItemAdapter;
import helpers.AppUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class Diandu2Unit extends BaseFragment {

    /**
     * Absolute path of the per-book unit folder, ending in a slash; set in onViewCreated before
     * the folder is created.
     */
    public String unitDir;
    public ListView unitList;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TAG = "DianDu";
        return inflater.inflate(R.layout.fragment_diandu2unit, container, false);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (popup != null){
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitles(MainApp.settings.bookName,"课文点读");
        unitList = rootView.findViewById(R.id.lvUnitlist);
        // Per-book unit folder under MainApp.filesDir, built from the book id.
        unitDir = AppUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.settings.selectedGroupId, "/unit/");
        // If the folder is missing and cannot be created, setup stops here: no request is sent, no
        // popup is shown and the list stays without an adapter.
        File file = new File(unitDir);
        boolean exist = file.exists();
        if (!exist) {
            boolean mkdirs = file.mkdirs();
            if (!mkdirs) {
                return;
            }
        }
        // A null or empty cache counts as not loaded; otherwise the cached units are shown without
        // a network round trip.
        if (activity.unitInfos == null || activity.unitInfos.size() <= 0) {
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            View contentView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            popup.setContentView(contentView);
            // Anchored to the activity's decor view so the waiting window sits centred over the
            // screen until onResponseData or onDestroyView dismisses it.
            popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            ApiRequest apiRequest = new ApiRequest(activity);
            apiRequest.request(String.valueOf(100));
        } else {
            populateUnits();
        }
    }
    /**
     * Filters activity.unitInfos to units with is_diandu2 > 0 and fills each kept unit's display
     * fields before handing the list to ItemAdapter; row taps go to GridItemClickListener with
     * code 7. activity.unitInfos must be non-null when this runs.
     */
    public final void populateUnits() {
        // An empty table shows a toast and leaves the list without an adapter.
        if (activity.unitInfos.size() <= 0) {
            Toast.makeText(getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<UnitInfo> validUnits = new ArrayList<>();
        for (int i = 0; i < activity.unitInfos.size(); i++) {
            UnitInfo unit = activity.unitInfos.get(i);
            // _index is the position in the full activity.unitInfos table, set for filtered-out
            // units too, so it differs from the row position once any unit is skipped.
            unit._index = i;
            if (unit.is_diandu2 > 0) {
                // unittitle must be non-null since equals is called on it. For example unitname
                // "Unit 1" with unittitle "Hello" gives "Unit 1 Hello", while equal strings give
                // just "Unit 1".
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
                    // Only units with is_diandu2 > 0 reach this point, so is_diandu2 1 gives
                    // userType 1 and is_diandu2 2 gives 0.
                    unit.userType = 2 - unit.is_diandu2;
                }
                validUnits.add(unit);
            }
        }
        ItemAdapter adapter = new ItemAdapter(this, getActivity(), validUnits);
        unitList.setAdapter(adapter);
        unitList.setOnItemClickListener(new GridItemClickListener(this, 7));
    }
    /**
     * Handles only reply 100. A null tips array leaves the cache untouched, but the popup is
     * dismissed either way so a failed reply does not leave the waiting window up.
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
    /**
     * Shows pic in imgView, overlaying the lock icon when isFree <= 0, and makes tvFree in
     * root_list visible only for 0 < isFree < 100. For example isFree 0 gives a lock and a hidden
     * label, 1 gives a plain picture with the label, and 101 gives a plain picture with the label
     * hidden. The icons are scaled to the App_size_dp60 dimension in pixels on both sides.
     */
    public static void applyLockIcon(Diandu2Unit cvUnit, Bitmap pic, int isFree, ImageView imgView, LinearLayout root_list){
        int h =  cvUnit.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        // Locked units get a lock icon drawn over the picture
        if (isFree <= 0) {
            Bitmap icon1 = AppConfig.loadScaledBitmap(cvUnit.activity, R.drawable.ic_locked, h, h, false);
            Bitmap icon2 = AppConfig.loadScaledBitmap(cvUnit.activity, R.drawable.ic_square, h, h, false);
            pic = AppConfig.overlayBitmap(pic, icon1, 90, 0.5f);
        }
        imgView.setImageBitmap(pic);
        // A row layout without tvFree is allowed; only the picture is set then.
        TextView tvFree = (TextView) root_list.findViewById(R.id.tvFree);
        if (tvFree != null) {
            if (isFree > 0 && isFree < 100) {tvFree.setVisibility(View.VISIBLE);
            } else tvFree.setVisibility(View.INVISIBLE);
        }
    }
}
