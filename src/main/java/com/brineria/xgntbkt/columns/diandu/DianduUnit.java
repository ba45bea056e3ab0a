/*
 * Shows the book's units that have read-along content as a list, and marks each unit as locked or
 * free according to the user's access. If the host activity already holds unit data, the list is
 * built at once. Otherwise a centred waiting popup appears and a request with call id 100 is sent.
 * onResponseData parses the answer with Gson into the activity's shared unitInfos list and then
 * builds the list. buildUnitList filters and annotates the units for ItemAdapter, and the static
 * applyLockState decorates each row's icon and free label from the userType that buildUnitList
 * set.
 */
package com.brineria.xgntbkt.columns.diandu;

import android.graphics.Bitmap;
import android.os.Bundle;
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

import adapters.GridItemClickListener;
import adapters.ItemAdapter;
import helpers.AppUtils;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class DianduUnit extends BaseFragment {
    public ListView listView;
    public String unitDir;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "DianDu";
        return inflater.inflate(R.layout.fragment_dianduunit, container, false);
    }

    @Override
    public final void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        setTitles(MainApp.settings.bookName, "课本点读");
        this.listView = this.rootView.findViewById(R.id.lvUnitlist);
        // Per-group unit folder: the app files dir plus /book, the selected group id and /unit/.
        // It is created below if absent.
        this.unitDir = AppUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.settings.selectedGroupId, "/unit/");
        File unitDirFile = new File(this.unitDir);
        if (!unitDirFile.exists()) {
            boolean flag = unitDirFile.mkdirs();
            // If the folder cannot be created the fragment stops here, so no list is built and no
            // request is sent.
            if (!flag) return;
        }
        // Unit data lives on the host activity, so it is fetched once and reused when this
        // fragment's view is created again.
        if (activity.unitInfos != null && activity.unitInfos.size() > 0) {
            buildUnitList();
        } else {
            // Show a waiting popup while the unit list is requested
            this.popup = new PopupWindow();
            this.popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.popup.setFocusable(true);
            View view = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            this.popup.setContentView(view);
            // 17 is Gravity.CENTER, so the popup sits in the middle of the window.
            this.popup.showAtLocation(requireActivity().getWindow().getDecorView(), 17, 0, 0);

            ApiRequest apiRequest = new ApiRequest(this.activity);
            // The request uses call id 100, which is the id onResponseData matches.
            apiRequest.request(String.valueOf(100));
        }
    }

    @Override
    public final void onResponseData(int callId, String message, JSONArray units, String errorGuide, byte[] raw) {
        if (callId == 100) {
            // A null unit array leaves the list empty and shows no toast, but the popup is still
            // dismissed below.
            if (units != null) {
                Gson gson = new Gson();
                // Replaces the activity's shared list, so the next onViewCreated takes the cached
                // branch.
                activity.unitInfos = gson.fromJson(units.toString(), new TypeToken<ArrayList<UnitInfo>>() {
                }.getType());

                buildUnitList();
            }
            if (this.popup != null) {
                this.popup.dismiss();
                this.popup = null;
            }
        }
    }

    public final void buildUnitList() {
        if (activity.unitInfos.size() > 0) {

            ArrayList<UnitInfo> unitInfos = new ArrayList<>();
            for (int i = 0; i < activity.unitInfos.size(); i++) {
                UnitInfo unitInfo = (UnitInfo) activity.unitInfos.get(i);
                // _index is the position in the full list and is set for every unit before
                // filtering. It can therefore differ from the row's position in the adapter.
                unitInfo._index = i;
                if (unitInfo.is_diandu > 0) {
                    if (!unitInfo.unittitle.equals(unitInfo.unitname)) {
                        unitInfo.fullName = unitInfo.unitname + " " + unitInfo.unittitle;
                    } else {
                        unitInfo.fullName = unitInfo.unitname;
                    }
                    // userType encodes access for applyLockState. It is 102 when disabled and 101
                    // when listed; otherwise it is 2 minus is_diandu. So is_diandu 1 gives 1,
                    // which shows the free label, and 2 gives 0, which draws the lock. Values of
                    // 100 or more get neither.
                    if (MainApp.settings.disabled) {
                        unitInfo.userType = 102;
                    } else if (MainApp.settings.isListed()) {
                        unitInfo.userType = 101;
                    } else {
                        unitInfo.userType = 2 - unitInfo.is_diandu;
                    }
                    unitInfos.add(unitInfo);
                }
            }

            ItemAdapter classAdapter = new ItemAdapter(this, this.getActivity(), unitInfos);
            this.listView.setAdapter(classAdapter);
            this.listView.setOnItemClickListener(new GridItemClickListener(this, 10));
        } else {
            // Reached when the activity holds an empty unit list.
            Toast.makeText(this.getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps a popup that is still waiting for the response from outliving the
        // view.
        if (this.popup != null) {
            this.popup.dismiss();
            this.popup = null;
        }
    }

    // Overlays a lock icon on units the user cannot open and shows the "free" label for free units
    public static void applyLockState(DianduUnit unitFragment, Bitmap originalIcon, int userType, ImageView imageView, LinearLayout linearLayout) {
        int iconSize = unitFragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        // Icons are scaled to the App_size_dp60 dimension. A userType of 0 or below gets the lock
        // drawn over the icon, and the label shows only for 1 to 99.
        if (userType <= 0) {
            Bitmap ic_locked = AppConfig.loadScaledBitmap(unitFragment.activity, R.drawable.ic_locked, iconSize, iconSize, false);
            AppConfig.loadScaledBitmap(unitFragment.activity, R.drawable.ic_square, iconSize, iconSize, false);
            originalIcon = AppConfig.overlayBitmap(originalIcon, ic_locked, 90, 0.5f);
        }
        imageView.setImageBitmap(originalIcon);

        TextView tvFree = linearLayout.findViewById(R.id.tvFree);
        if (tvFree != null) {
            if (userType > 0 && userType < 100) {
                tvFree.setVisibility(View.VISIBLE);
            } else {
                tvFree.setVisibility(View.INVISIBLE);
            }
        }
    }
}
