/*
 * Fragment for the phonetic-chart screen. It inflates the layout, hides 21 rows when a settings
 * flag is set, and attaches one shared click listener to three tab buttons and 27 symbol views.
 * Responses come back through onResponseData. Request 138 picks a cached or proxied audio path,
 * stores it in AppUtils.videoPath and navigates to a preview destination. Request 137 builds a
 * WordItem2 list from one response row, starts background downloads into the videocache directory,
 * puts the list in store.PhoneticStore.currentItems and navigates to the main destination. typeId
 * must hold a decimal integer string before a 137 response arrives.
 */
package com.brineria.xgntbkt.columns.phonetic;

import helpers.AppUtils;

import listeners.ViewClickListener;

import models.PhoneticSubItem;
import models.WordItem2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.columns.exercise.DownloadCallback;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

public class PhoneticHome extends BaseFragment {
    /**
     * Read only by Integer.parseInt in the 137 branch, which throws NumberFormatException if it is
     * null or not numeric.
     */
    public String typeId;
    public TextView consonantButton;
    public TextView introButton;
    public LinearLayout consonantLayout;
    public TextView vowelButton;
    public LinearLayout vowelLayout;

    
    /**
     * Sets TAG and inflates without attaching, passing false, so the container adds the returned
     * view itself.
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.TAG = "PhoneticHome";
        return layoutInflater.inflate(R.layout.fragment_phonetichome, viewGroup, false);
    }

    
    /**
     * Calls super first, then finds every view through rootView rather than the view parameter,
     * and stores the tab buttons and layouts in fields.
     */
    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        setTitles(null, "国际音标");
        this.vowelButton = (TextView) this.rootView.findViewById(R.id.yuanyin_bt);
        this.consonantButton = (TextView) this.rootView.findViewById(R.id.fuyin_bt);
        TextView introButton = (TextView) this.rootView.findViewById(R.id.jieshao_bt);
        this.introButton = introButton;
        this.consonantLayout = (LinearLayout) this.rootView.findViewById(R.id.fuyin_ll);
        this.vowelLayout = (LinearLayout) this.rootView.findViewById(R.id.yuanyin_ll);
        LinearLayout ll1 = rootView.findViewById(R.id.ll1);
        LinearLayout ll2 = rootView.findViewById(R.id.ll2);
        LinearLayout ll3 = rootView.findViewById(R.id.ll3);
        LinearLayout ll4 = rootView.findViewById(R.id.ll4);
        LinearLayout ll5 = rootView.findViewById(R.id.ll5);
        LinearLayout ll6 = rootView.findViewById(R.id.ll6);
        LinearLayout ll7 = rootView.findViewById(R.id.ll7);
        LinearLayout ll8 = rootView.findViewById(R.id.ll8);
        LinearLayout ll9 = rootView.findViewById(R.id.ll9);
        LinearLayout ll10 = rootView.findViewById(R.id.ll10);
        LinearLayout ll11 = rootView.findViewById(R.id.ll11);
        LinearLayout ll12 = rootView.findViewById(R.id.ll12);
        LinearLayout ll13 = rootView.findViewById(R.id.ll13);
        LinearLayout ll14 = rootView.findViewById(R.id.ll14);
        LinearLayout ll15 = rootView.findViewById(R.id.ll15);
        LinearLayout ll16 = rootView.findViewById(R.id.ll16);
        LinearLayout ll17 = rootView.findViewById(R.id.ll17);
        LinearLayout ll18 = rootView.findViewById(R.id.ll18);
        LinearLayout ll19 = rootView.findViewById(R.id.ll19);
        LinearLayout ll20 = rootView.findViewById(R.id.ll20);
        LinearLayout ll21 = rootView.findViewById(R.id.ll21);

        // Each of ll1 to ll21 must exist in the layout, or setVisibility throws on a null view.
        // Listeners below are attached whether or not the rows are hidden.
        if (MainApp.settings.disabled) {
            ll1.setVisibility(View.GONE);
            ll2.setVisibility(View.GONE);
            ll3.setVisibility(View.GONE);
            ll4.setVisibility(View.GONE);
            ll5.setVisibility(View.GONE);
            ll6.setVisibility(View.GONE);
            ll7.setVisibility(View.GONE);
            ll8.setVisibility(View.GONE);
            ll9.setVisibility(View.GONE);
            ll10.setVisibility(View.GONE);
            ll11.setVisibility(View.GONE);
            ll12.setVisibility(View.GONE);
            ll13.setVisibility(View.GONE);
            ll14.setVisibility(View.GONE);
            ll15.setVisibility(View.GONE);
            ll16.setVisibility(View.GONE);
            ll17.setVisibility(View.GONE);
            ll18.setVisibility(View.GONE);
            ll19.setVisibility(View.GONE);
            ll20.setVisibility(View.GONE);
            ll21.setVisibility(View.GONE);
        }

        // A single ViewClickListener instance, built with this fragment, is shared by all 30
        // views: the three buttons plus tv_50435 to tv_50453 and tv_50460 to tv_50467.
        ViewClickListener viewClickListener = new ViewClickListener(this);
        this.vowelButton.setOnClickListener(viewClickListener);
        this.consonantButton.setOnClickListener(viewClickListener);
        this.introButton.setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50435).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50436).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50437).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50438).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50439).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50440).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50441).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50442).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50443).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50444).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50445).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50446).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50447).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50448).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50449).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50450).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50451).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50452).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50453).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50460).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50461).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50462).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50463).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50464).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50465).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50466).setOnClickListener(viewClickListener);
        this.rootView.findViewById(R.id.tv_50467).setOnClickListener(viewClickListener);
    }

    /**
     * Both paths are canonicalized, resolving "..", and the target must start with the base plus a
     * separator. So /files/videocache/7_a.mp3 passes, while /files/videocache/../x becomes
     * /files/x and fails. A sibling such as /files/videocache2/a also fails, as does the base
     * directory itself. An IOException counts as outside.
     */
    private static boolean isInCacheDir(String path) {
        try {
            String base = new File(MainApp.filesDir + "/videocache").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public final void onResponseData(int requestId, String message, JSONArray data, String detail, byte[] raw) {
        // Row columns 7 and 8 hold the audio file name and its URL. An empty response or an empty
        // name does nothing and no navigation happens.
        if (requestId == 138) {
            if (data != null && data.length() > 0) {
                JSONArray row = data.optJSONArray(0);
                String audioName = row.optString(7, "");
                String audioUrl = row.optString(8, "");
                if (!TextUtils.isEmpty(audioName)) {
                    String path = AppUtils.joinPath(new StringBuilder().append(MainApp.filesDir).append("/videocache/"), MainApp.settings.selectedGroupId, "_", audioName);
                    File file = new File(path);
                    // Use the cached file when present, otherwise stream it through the proxy
                    if (!isInCacheDir(path) || !file.exists() || !file.isFile() || file.length() <= 0) {
                        path = MainApp.getProxyUrl(audioUrl + "&filename=" + audioName);
                    }
                    // The chosen path is handed over through this static field before navigating,
                    // since the navigate call passes no arguments.
                    AppUtils.videoPath = path;
                    activity.navController.navigate(R.id.id_phoneticyulan);
                    return;
                }
            }
        } else if (requestId == 137 && data != null && data.length() > 0) {
            ArrayList<WordItem2> items = new ArrayList<>();
            // The first element must be a JSONArray, or row is null and the optString calls throw.
            // Columns 10, 13 to 16 and 20 are never read. Any missing column becomes an empty
            // string.
            JSONArray row = data.optJSONArray(0);
            String word = row.optString(0, "");
            String phonetic = row.optString(1, "");
            String ipaCode = row.optString(2, "");
            String audioFile = row.optString(3, "");
            String audioUrl = row.optString(4, "");
            String ttsFile = row.optString(5, "");
            String ttsUrl = row.optString(6, "");
            String usage = row.optString(7, "");
            String usageUrl = row.optString(8, "");
            String example = row.optString(9, "");
            String sound = row.optString(11, "");
            String soundUrl = row.optString(12, "");
            String subTitles = row.optString(17, "");
            String subAudios = row.optString(18, "");
            String subTranslations = row.optString(19, "");
            String pairTexts = row.optString(21, "");
            String pairAudios = row.optString(22, "");
            String pairUrls = row.optString(23, "");
            WordItem2 item = new WordItem2();
            item.id = Integer.parseInt(this.typeId);
            item.symbol = word;
            item.phonetic = phonetic;
            item.ipaCode = ipaCode;
            item.videoName = audioFile;
            // WordItem2 field names differ from the column roles. pageIndex gets the audio URL,
            // hintTimer and ttsFileName both get the TTS file name, recordPlayer gets the TTS URL,
            // and autoPlayTimer gets the sub-item list. Readers of currentItems must use this same
            // mapping.
            item.pageIndex = audioUrl;
            // Download the word audio and the TTS audio into the local cache
            String audioPath = AppUtils.joinPath(new StringBuilder().append(MainApp.filesDir).append("/videocache/"), MainApp.settings.selectedGroupId, "_", audioFile);
            // A download starts only when the target resolves inside the cache directory. Both
            // tasks use callback code 13 on taskExecutor and are not awaited, so navigation below
            // can happen before they finish.
            if (isInCacheDir(audioPath)) {
                new FileDownloadTask(new DownloadCallback(13, this)).executeOnExecutor(taskExecutor, audioUrl, audioPath);
            }
            item.hintTimer = ttsFile;
            item.ttsFileName = ttsFile;
            item.recordPlayer = ttsUrl;
            item.usage = usage;
            item.usageUrl = usageUrl;
            item.sound = sound;
            item.soundUrl = soundUrl;
            item.description = example;
            String ttsPath = AppUtils.joinPath(new StringBuilder().append(MainApp.filesDir).append("/videocache/"), MainApp.settings.selectedGroupId, "_", ttsFile);
            if (isInCacheDir(ttsPath)) {
                new FileDownloadTask(new DownloadCallback(13, this)).executeOnExecutor(taskExecutor, ttsUrl, ttsPath);
            }
            ArrayList<PhoneticSubItem> subItems = new ArrayList<>();
            // A value of three characters or fewer counts as absent. Titles and audios are both
            // required, but translations are optional.
            if (subTitles.length() > 3 && subAudios.length() > 3) {
                // Entries pair up by index. Example: titles "a##b\r\nc", audios "x.mp3##y.mp3",
                // translations "". Item 0 gets title a, subtitle b, audio x.mp3 and translation
                // "", because "" splits to one empty entry. Item 1 gets title c and audio y.mp3,
                // and its translation stays unset.
                String[] lines = subTitles.split("\r\n");
                String[] audios = subAudios.split("##");
                String[] translations = subTranslations.split("##");
                for (int index = 0; index < lines.length; index++) {
                    PhoneticSubItem subItem = new PhoneticSubItem();
                    subItem.highlighted = false;
                    // A line may hold "title##subtitle"
                    int separator = lines[index].indexOf("##");
                    // The check is greater than zero, not at least zero, so a line that starts
                    // with "##" keeps the whole line as its title.
                    if (separator > 0) {
                        subItem.title = lines[index].substring(0, separator);
                        subItem.subtitle = lines[index].substring(separator + 2);
                    } else {
                        subItem.title = lines[index];
                    }
                    if (index < audios.length) {
                        subItem.audio = audios[index];
                    }
                    if (index < translations.length) {
                        subItem.translation = translations[index];
                    }
                    subItems.add(subItem);
                }
            }
            item.autoPlayTimer = subItems;
            // The main item is added first, so its position is 0. Pair items added later get no
            // position.
            item.position = items.size();
            items.add(item);
            // Lines come in pairs: an even line starts a new item, the following odd line completes it
            if (pairTexts.length() > 3 && pairAudios.length() > 3) {
                String[] pairLines = pairTexts.split("\r\n");
                String[] pairAudioList = pairAudios.split("##");
                String[] pairUrlList = pairUrls.split("##");
                WordItem2 pairItem = null;
                // Index 0 is even, so pairItem is always created before any odd line uses it.
                // Example: texts "cat\r\nkat\r\ndog" with audios "c##k##d". This gives cat with
                // audioFile c, meaning kat and ttsFileName k, then dog with audioFile d. An odd
                // line count leaves the last item without a meaning.
                for (int index = 0; index < pairLines.length; index++) {
                    if (index % 2 == 0) {
                        pairItem = new WordItem2();
                        pairItem.symbol = pairLines[index];
                        if (index < pairAudioList.length) {
                            pairItem.audioFile = pairAudioList[index];
                        }
                        if (index < pairUrlList.length) {
                            pairItem.audioUrl = pairUrlList[index];
                        }
                        items.add(pairItem);
                    } else {
                        pairItem.meaning = pairLines[index];
                        if (index < pairAudioList.length) {
                            pairItem.ttsFileName = pairAudioList[index];
                        }
                        if (index < pairUrlList.length) {
                            pairItem.ttsUrl = pairUrlList[index];
                        }
                    }
                }
            }
            if (items.size() > 0) {
                // The list goes into a static store field rather than into navigation arguments,
                // replacing any earlier list, and then the main phonetic destination opens.
                store.PhoneticStore.currentItems = items;
                activity.navController.navigate(R.id.id_phoneticmain);
            }
        }
    }
}
