/*
 * Without MainApp.settings.currentUnit it navigates to id_wordvideounit and stops. Otherwise it
 * makes sure the image folder for selectedGroupId exists, sets the titles and back handler, and
 * sends the request with the unit's _id. The reply rows become PreparedListener objects, which a
 * WordAdapter shows in the list; if nothing was received, a placeholder title is shown instead.
 */
package com.brineria.xgntbkt.columns.wordvideo;

import TextbookSentences.PreparedListener;

import words.WordAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.columns.tingxie.ItemClickHandler;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import helpers.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Lists the words of the selected unit (MainApp.settings.currentUnit), loaded with request
 * 117.
 */
public class WordvideoList extends BaseFragment {

    // 单词列表控件
    public ListView listView;
    public TextView titleView;

    // 单词信息
    public ArrayList wordItems;

    // 图片路径
    public String imageDirPath;
    
    public LayoutInflater layoutInflater;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        TAG = "WordVideoList";
        return inflater.inflate(R.layout.fragment_wordvideolist, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning right after navigating keeps the null unit from being read below.
        if (MainApp.settings.currentUnit == null) {
            activity.navController.navigate(R.id.id_wordvideounit);
            return;
        }

        setTitles("单词精讲", MainApp.settings.currentUnit.unitname);

        // 获取图片路径
        imageDirPath = AppUtils.joinPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.settings.selectedGroupId, "/img/");

        // 确认路径存在
        File pictDir = new File(imageDirPath);
        // If the image folder cannot be created, the fragment stops before any view is bound or
        // the request is sent.
        if ((!pictDir.exists()) && (!pictDir.mkdirs())) {
            return;
        }

        // 获取相关控件
        listView = rootView.findViewById(R.id.lvWords);
        titleView = rootView.findViewById(R.id.tvTitle);

        // 设置标题、返回处理
        titleView.setText(MainApp.settings.currentUnit.unitname);
        rootView.findViewById(R.id.ivBack).setOnClickListener(new MembershipPrompt(this));

        // 获取单元内单词数据
        ApiRequest apiRequest = new ApiRequest(activity);
        // For a unit whose _id is 42, the request carries funcid "117" and unitid "42".
        HashMap<String, String> params = AppUtils.newParams("funcid", String.valueOf(117));
        params.put("unitid", String.valueOf(MainApp.settings.currentUnit._id));
        apiRequest.setParams(params);
        apiRequest.method = 1;
        apiRequest.url = "https://api.example/v3/worddata/wordvideolist";
        apiRequest.executeOnExecutor(taskExecutor);
    }

    // 结果处理函数，用以接收各种数据
    @Override
    public final void onResponseData(int requestId, String result, JSONArray dataArray, String resultsubid, byte[] raw) {
        if (requestId == 117) {
            if (dataArray != null) {
                // A fresh list is built only when data arrived; a null dataArray leaves wordItems
                // as it was, and that list then decides between adapter and placeholder.
                wordItems = new ArrayList<>();

                for (int i = 0; i < dataArray.length(); i++) {
                    // Each row is a positional array: index 1 is the word, 2 the text, 3 the
                    // phonetic, 4 the meaning, 5 the audio, 6 the image and 7 the sound.
                    JSONArray wordArray = dataArray.optJSONArray(i);
                    PreparedListener wordItem = new PreparedListener();

                    wordArray.optInt(0, 0);

                    // The "" fallback gives an empty string for a missing column instead of
                    // throwing.
                    String word = wordArray.optString(1, "");
                    String text = wordArray.optString(2, "");
                    String phonetic = wordArray.optString(3, "");
                    String meaning = wordArray.optString(4, "");
                    String audio = wordArray.optString(5, "");
                    String image = wordArray.optString(6, "");
                    String sound = wordArray.optString(7, "");
                    // Both break forms become <br> before doubled tags are collapsed, so
                    // "a\r\nb^^c" ends as "a<br>b<br>c"; the collapse is one pass, so three tags
                    // in a row leave two.
                    text = text.replace("\r\n", "<br>");
                    text = text.replace("^", "<br>");
                    text = text.replace("<br><br>", "<br>");

                    // wordId receives the word string from index 1.
                    wordItem.wordId = word;
                    wordItem.wordText = text;
                    wordItem.phonetic = phonetic;
                    wordItem.meaning = meaning;
                    wordItem.audio = audio;
                    wordItem.image = image;
                    wordItem.sound = sound;

                    wordItems.add(wordItem);
                }
            }

            // An empty or never-filled list shows the "数据整理中..." placeholder title instead of an
            // adapter.
            if ((wordItems != null) && (wordItems.size() > 0)) {
                WordAdapter arrayAdapter = new WordAdapter(this, wordItems, 4);
                listView.setAdapter(arrayAdapter);
                listView.setOnItemClickListener(new ItemClickHandler(9, this));
            } else {
                titleView.setText("数据整理中...");
            }
        }
    }



}
