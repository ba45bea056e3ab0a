/*
 * Lists the units of the current book for the phonics section. On first display it sends request
 * 120 through ApiRequest. onResponseData turns each JSON row into a UnitInfo, drops the last unit
 * and binds the rest to the ListView with an ItemClickHandler. When the fragment still holds a
 * unitList from before, onViewCreated rebinds it directly without a new request.
 */
package com.brineria.xgntbkt.columns.pindu;

import models.UnitInfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.MainApp;
import adapters.ItemAdapter;
import com.brineria.xgntbkt.columns.tingxie.ItemClickHandler;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import java.util.ArrayList;

import org.json.JSONArray;

public class PDHome extends BaseFragment {
    public ListView listView;
    public ArrayList<UnitInfo> unitList;

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitles(MainApp.settings.bookName, "自然拼读");
        listView = rootView.findViewById(R.id.lvPindu);

        // A null or empty list means no data has arrived yet, so the server is asked, and the
        // result comes back through onResponseData.
        if (unitList == null || unitList.size() <= 0) {
            new ApiRequest(activity).request(String.valueOf(120), "511");
        } else {
            if (unitList != null && unitList.size() > 0) {
                ItemAdapter adapter = new ItemAdapter(getActivity(), unitList);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new ItemClickHandler(23, this));
            } else {
                Toast.makeText(getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "PDHome";
        View view = inflater.inflate(R.layout.fragment_pinduhome, container, false);
        return view;
    }


    @Override
    public final void onResponseData(int requestType, String filename, JSONArray response, String version, byte[] raw) {
        // Responses of any other request type, or with a null array, are ignored and leave the
        // previous list in place.
        if (requestType == 120 && response != null) {
            unitList = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
                int id;
                String name;
                String subtitle;
                String rotateWordImage;
                int state;

                {
                    // Each row is a positional array of id, name, subtitle, image and state.
                    // Missing cells default to 0 or an empty string.
                    JSONArray row = response.optJSONArray(i);
                    id = row.optInt(0, 0);
                    name = row.optString(1, "");
                    subtitle = row.optString(2, "");
                    rotateWordImage = row.optString(3, "");
                    state = row.optInt(4, 0);
                }

                {
                    UnitInfo unit = new UnitInfo();
                    unit.id = id;
                    unit.name = name;
                    unit.subtitle = subtitle;
                    unit.rotateWordImage = rotateWordImage;
                    // Settings override the server state: disabled gives 102 and listed gives 101.
                    // Otherwise a server state of 0 becomes 2 and a state of 1 stays 1.
                    if (MainApp.settings.disabled) {
                        unit.state = 102;
                    } else if (MainApp.settings.isListed()) {
                        unit.state = 101;
                    } else {
                        unit.state = (2 - state);
                    }

                    unitList.size();
                    unitList.add(unit);
                }
            }

            // The last unit is removed before display, so five rows show four units. With one row
            // or none, the toast is shown instead.
            if (unitList.size() > 1) {
                unitList.remove(unitList.size() - 1);

                ItemAdapter adapter = new ItemAdapter(getActivity(), unitList);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new ItemClickHandler(23, this));
            } else {
                Toast.makeText(getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show();
            }
        }
    }
}
