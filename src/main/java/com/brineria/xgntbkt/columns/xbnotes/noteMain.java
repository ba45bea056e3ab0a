/*
 * Displays one note from the activity's note list. It first makes sure a per-group notes folder
 * exists. It then points each image tag in the note HTML at a local copy when a non-empty one is
 * already in that folder, and starts a download task for the others. The title and HTML go to a
 * text view and a web view, and the studied title is saved to shared preferences. Navigation
 * depends on the list size: with more than one note, the buttons and menu move between notes; with
 * one, they move between the units held in dialogItems.
 */
package com.brineria.xgntbkt.columns.xbnotes;

import app.common.text.AudioConverter;
import com.brineria.xgntbkt.utilitis.ImageDownloadTask;
import app.audio.recording.TaskExecutors;
import app.notes.listener.EmptyBitmapListener;
import app.notes.listener.NextNoteListener;
import app.notes.listener.NextUnitListener;
import app.notes.listener.NoteRefreshListener;
import app.notes.listener.NoteSearchListener;
import app.notes.listener.NoteUnitOpenListener;
import app.notes.listener.PrevNoteListener;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.MyWebView;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 笔记单节显示
 */
public class noteMain extends TaskExecutors {

    public TextView titleView;
    public MyWebView webView;
    public String notesDir;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TAG and layoutId are fields this class does not declare; layoutId is set to the same
        // layout that is inflated here.
        TAG = "NoteMain";
        layoutId = R.layout.fragment_notemain;
        return inflater.inflate(R.layout.fragment_notemain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Comes before any read of rootView and activity, neither of which is assigned in this
        // class.
        super.onViewCreated(view, savedInstanceState);

        webView = rootView.findViewById(R.id.wvText);

        titleView = rootView.findViewById(R.id.tvTitle);

      notesDir = AudioConverter.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.settings.selectedGroupId, "/Notes/");
        File imgDir = new File(notesDir);
        // If the folder is missing and cannot be created, the method returns before the title or
        // content is set, leaving both views empty.
        if (!imgDir.exists() && !imgDir.mkdirs()) return;
        // noteIndex must be a valid position in noteList, or get throws.
        HashMap<String, Object> hm = activity.noteList.get(activity.noteIndex);
        String title = (String) hm.get("NoteTitle");
        String content = (String) hm.get("NoteData");
        if (content != null) {
            if (content.contains("<img")) {
                // Splitting on "<img" leaves the text before the first tag as piece zero, which
                // count++ > 0 skips. For example, a<img src="x/p.png?v=1"/>b gives "a" and "
                // src="x/p.png?v=1"/>b".
                String[] strSplit = content.split("<img");
                String imgURL;
                String imgName;
                int count = 0;
                for (String substr : strSplit)
                    if (count++ > 0) {
                        // Only tags closed with "/>" are handled; a piece with no "/>", or with it
                        // at position 0, is left unchanged.
                        int index = substr.indexOf("/>");
                        if (index > 0) {
                            substr = substr.substring(0, index);
                            // The lookbehind and lookahead match the text between the first pair
                            // of quotes, so the tag's first quoted attribute value is taken as the
                            // image URL.
                            Matcher matcher = Pattern.compile("(?<=\").*?(?=\")").matcher(substr);//正则表达式，获取“ ”之间的内容
                            if (matcher.find()) {
                                imgURL = matcher.group();
                                // The part after the last '/' becomes the file name, and any query
                                // is cut off, so x/p.png?v=1 gives p.png.
                                imgName = imgURL.substring(imgURL.lastIndexOf('/') + 1);
                                int queryIndex = imgName.indexOf('?');
                                if (queryIndex >= 0) imgName = imgName.substring(0, queryIndex);
                                //截取?以前的字符串为图片名称
                                imgName = AudioConverter.appendPath(new StringBuilder(), notesDir, imgName);
                                imgDir = new File(imgName);
                                if (imgDir.exists() && imgDir.isFile() && imgDir.length() > 0)
                                   //替换本地路径
                                    content = content.replace(imgURL, "file:///" + imgName);
                                //本地没有图片时下载
                                else new ImageDownloadTask(new EmptyBitmapListener(this), true)
                                        .executeOnExecutor(taskExecutor, imgURL, imgName);
                            }
                        }
                    }
            }

            activity.lastTitle = title;
            titleView.setText(Html.fromHtml(title));
            // Runs after the local-path rewrite and touches every img tag, so images shrink to the
            // view width while keeping their proportions.
            String html = content.replace("<img", "<img style=\"max-width:100%;height:auto\"");
            webView.getSettings().setAllowFileAccess(true);
            // The base URL is the notes folder, so relative references in the HTML resolve there.
            // File access is enabled on the line before the load.
            webView.loadDataWithBaseURL("file://" + notesDir, html, "text/html", "UTF-8", null);
            SharedPreferences shareFiles = this.activity.getApplicationContext().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor sEdit = shareFiles.edit();
            // The key depends on selectedIndex, so selectedIndex 3 writes ItemStudied3, and each
            // later note opened under the same index overwrites it.
            sEdit.putString(AudioConverter.newBuilder("ItemStudied").append(activity.selectedIndex).toString(), AudioConverter.newBuilder("您学习了笔记 ").append(activity.lastTitle).toString());
            sEdit.apply();

            // The button labels follow the current position: the first note or unit offers a
            // return to its list instead of "previous", and the last offers a return instead of
            // "next".
            if (activity.noteList.size() > 1) {
                rootView.findViewById(R.id.ivBack).setOnClickListener(new NoteRefreshListener(this));
                Button btnPre = rootView.findViewById(R.id.btPre);
                if (activity.noteIndex == 0) btnPre.setText("返回笔记列表");
                else btnPre.setText("上一篇笔记");
                btnPre.setOnClickListener(new NoteSearchListener(this));
                Button btnNext = rootView.findViewById(R.id.btNext);
                if (activity.noteIndex == (activity.noteList.size() - 1)) btnNext.setText("返回笔记列表");
                else btnNext.setText("下一篇笔记");
                btnNext.setOnClickListener(new NextUnitListener(this));
                rootView.findViewById(R.id.ivMenu).setOnClickListener(new NoteMenuListener());
            } else {
                rootView.findViewById(R.id.ivBack).setOnClickListener(new NoteUnitOpenListener(this));
                Button btnPre = rootView.findViewById(R.id.btPre);
                if (activity.noteUnitIndex == 0) btnPre.setText("返回单元列表");
                else btnPre.setText("上一单元笔记");
                btnPre.setOnClickListener(new PrevNoteListener(this));
                Button btnNext = rootView.findViewById(R.id.btNext);
                // noteUnitIndex is compared with the last position in dialogItems to detect the final unit.
                if (activity.noteUnitIndex == (activity.dialogItems.size() - 1))
                    btnNext.setText("返回单元列表");
                else btnNext.setText("下一单元笔记");
                btnNext.setOnClickListener(new NextNoteListener(this));
                rootView.findViewById(R.id.ivMenu).setOnClickListener(new UnitMenuListener());
            }
        }
    }

    /**
     * Builds a popup with one entry per note. Item ids are the position plus one, and the same
     * offset 1 is passed to findMenuIndex when an entry is picked.
     */
    public class NoteMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (activity.noteList == null) return;
            activity.playClickSound();
            PopupMenu pop = new PopupMenu(activity, v);
            Menu menu = pop.getMenu();
            int len = activity.noteList.size();
            for (int i = 0; i < len; i++) {
                String title = (String) activity.noteList.get(i).get("NoteTitle");
                menu.add(Menu.NONE, i + 1, i, title);
            }
            pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int itemId = AudioConverter.findMenuIndex(activity, item, 1);
                    // The chosen note's title becomes lastTitle.
                    String title = (String) activity.noteList.get(itemId).get("NoteTitle");
                    activity.noteIndex = itemId;
                    activity.lastTitle = title;
                    // Navigates to the destination that shows a single note, so the view is
                    // rebuilt with the new noteIndex.
                    activity.navController.navigate(R.id.id_notemain, null, null);
                    return true;
                }
            });
            pop.show();
        }
    }

    /**
     * Builds a popup with one entry per unit in dialogItems, using the same plus-one item ids as
     * the note menu.
     */
    public class UnitMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (activity.dialogItems == null) return;
            activity.playClickSound();
            PopupMenu pop = new PopupMenu(activity, v);
            Menu menu = pop.getMenu();
            int lenghts = activity.dialogItems.size();
            for (int i = 0; i < lenghts; i++) {
                HashMap<String, Object> h1 = activity.dialogItems.get(i);
                String title = (String) h1.get("ENText");
                String content = (String) h1.get("CNText");
                // CNText is appended after a space unless it equals ENText. A null ENText also
                // goes through joinAll.
                if (title == null || !title.equals(content))
                    title = AudioConverter.joinAll(title, " ", content);
                MenuItem item = menu.add(Menu.NONE, i + 1, i, title);
                Object obj = h1.get("UserType");
                // A missing UserType counts as 0. The cast needs the stored value to be an
                // Integer. Entries with a value of 0 or less are disabled and cannot be picked.
                int isAdmin = obj != null ? (int) obj : 0;
                if (isAdmin <= 0) item.setEnabled(false);
            }
            pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int itemId = AudioConverter.findMenuIndex(activity, item, 1);
                    HashMap<String, Object> h1 = activity.dialogItems.get(itemId);
                    String title = (String) h1.get("ENText");
                    activity.noteUnitIndex = itemId;
                    // Only ENText becomes lastTitle here, even though the menu label may include
                    // CNText.
                    activity.lastTitle = title;
                    // Goes to the unit's note list rather than a single note, since the selected
                    // unit has changed.
                    activity.navController.navigate(R.id.id_notelist, null, null);
                    return true;
                }
            });
            pop.show();
        }
    }
}
