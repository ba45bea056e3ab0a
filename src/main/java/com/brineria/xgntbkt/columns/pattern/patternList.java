/*
 * Fragment listing the pattern rows of the unit selected in the host activity, fetching them once
 * from the server and caching them in that UnitInfo. onViewCreated either binds the cached
 * m_patternlist at once or shows a waiting popup and starts request 108. onResponseData turns each
 * response row into a RecordParams, appends it to the cache, binds the list and dismisses the
 * popup. Tapping a row stores its position in the unit's StudyingIndex and navigates to the
 * pattern main screen. onDestroyView dismisses any popup still shown.
 */
package com.brineria.xgntbkt.columns.pattern;

import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;
import app.ui.common.listener.pattern.RecordParams;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class patternList extends TaskExecutors {
    public UnitInfo unitInfo;
    public ListView listView;

    /**
     * Keeps a row's two text views, so a recycled row needs no findViewById lookups.
     */
    public static class ViewHolder {
        public TextView englishText;
        public TextView chineseText;
    }

    /**
     * Holds the list reference it is given, which populateList passes as unitInfo.m_patternlist
     * itself.
     */
    public static class PatternAdapter extends BaseAdapter {
        public final ArrayList<RecordParams> items;
        public LayoutInflater inflater;

        public PatternAdapter(Context context, ArrayList<RecordParams> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list yields zero rows instead of failing.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids are unique only within the current list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view; otherwise the holder
            // stored in the view's tag is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_pattern, parent, false);
                holder = new ViewHolder();
                holder.englishText = convertView.findViewById(R.id.tvShowen);
                holder.chineseText = convertView.findViewById(R.id.tvTxtcn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            RecordParams item = items.get(position);
            // First line shows filePath and second line fileSuffix, which onResponseData fills
            // from columns 1 and 2 of each response row.
            holder.englishText.setText(item.filePath);
            holder.chineseText.setText(item.fileSuffix);
            return convertView;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup is dismissed here so it does not stay over the window once the view is gone.
        destroyed = true;
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TAG and layoutId are set on the base class before the layout is inflated.
        TAG = "PatternList";
        layoutId = R.layout.fragment_videolist;
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The unit is picked by the activity's patternUnitIndex; if that entry is null, a toast is
        // shown and setup stops here.
        unitInfo = activity.unitInfos.get(activity.patternUnitIndex);
        if (unitInfo == null) {
            Toast.makeText(getContext(), "单元信息出错。", Toast.LENGTH_LONG).show();
            return;
        }

        super.onViewCreated(view, savedInstanceState);
        listView = rootView.findViewById(R.id.lvSectionlist);

        // A non-empty cached list is bound directly, with no request and no popup.
        if (unitInfo.m_patternlist != null && unitInfo.m_patternlist.size() > 0) {
            populateList();
        } else {
            // The waiting popup is centred on the host window while the request runs.
            // onResponseData dismisses it.
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popup.setContentView(contentView);
            Activity currentActivity = getActivity();
            View rootView = currentActivity.getWindow().getDecorView();
            popup.showAtLocation(rootView, Gravity.CENTER, 0, 0);

            // An existing empty list is cleared and dropped before the replacement is made.
            if (unitInfo.m_patternlist != null) {
                unitInfo.m_patternlist.clear();
                unitInfo.m_patternlist.trimToSize();
                unitInfo.m_patternlist = null;
            }
            // Start from a fresh empty list so onResponseData can append the rows.
            unitInfo.m_patternlist = new ArrayList<>();
            HashMap<String, String> parm = new HashMap<>();
            parm.put("unitid", String.valueOf(unitInfo._id));
            // Id 108 lets onResponseData recognise this response. The unit id is sent as text.
            new HttpRequestTask("https://app.example/v3/Lesson/patternlist", 108, parm, activity).executeOnExecutor(taskExecutor);
        }
    }

    @Override
    public void onResponseData(int msgID, String relationID, JSONArray jsArrayList, String jsonStr, byte[] binaryData) {
        int i;
        // 108: response to the pattern list request sent in onViewCreated
        if (msgID == 108) {
            // Each element is one row array whose 13 positions map to RecordParams fields; a
            // missing position falls back to 0 or an empty string.
            if (jsArrayList != null) {
                for (i = 0; i < jsArrayList.length(); i++) {
                    RecordParams item = new RecordParams();
                    JSONArray jsonArray = jsArrayList.optJSONArray(i);
                    item.bitDepth = jsonArray.optInt(0, 0);
                    item.filePath = jsonArray.optString(1, "");
                    item.fileSuffix = jsonArray.optString(2, "");
                    item.userId = jsonArray.optString(3, "");
                    item.channelName = jsonArray.optString(4, "");
                    item.encoding = jsonArray.optString(5, "");
                    item.bufferSize = jsonArray.optString(6, "");
                    item.sampleRate = jsonArray.optInt(7, 0);
                    item.outputPath = jsonArray.optString(8, "");
                    item.cacheDir = jsonArray.optString(9, "");
                    item.title = jsonArray.optString(10, "");
                    item.extra = jsonArray.optString(11, "");
                    item.durationText = jsonArray.optString(12, "");

                    unitInfo.m_patternlist.add(item);
                }
                // A non-empty result is bound; an empty array or a null array each show a
                // different toast instead.
                if (unitInfo.m_patternlist.size() > 0)
                    populateList();
                else
                    Toast.makeText(activity, "内容整理中...", Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(activity, "未获取到句型！", Toast.LENGTH_SHORT).show();
            // Reached for both outcomes of a 108 response, so the waiting popup closes whether or
            // not rows arrived.
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }
    }

    /**
     * Builds a new adapter on every call and assumes listView and unitInfo.m_patternlist are
     * already set.
     */
    public final void populateList() {
        PatternAdapter adapter = new PatternAdapter(activity, unitInfo.m_patternlist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener());
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // 获取点击的 RecordParams 对象
            RecordParams selectedItem = (RecordParams) parent.getItemAtPosition(position);
            // A null row is ignored, with no click sound and no navigation.
            if (selectedItem == null) return;
            activity.playClickSound();

            // The position is stored before navigating, so the destination can read which row was
            // chosen from the shared UnitInfo.
            unitInfo.StudyingIndex = position;
            activity.navController.navigate(R.id.id_patternmain, null, null);
        }
    }
}
