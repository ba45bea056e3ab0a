/*
 * Shows a grid of textbooks for the user to pick. onViewCreated requests the list of book groups
 * with request code 61, and onResponseData turns the reply into TabGroup entries and tabs.
 * Selecting a tab lays that group's book names out as clickable labels in rows of three. A label
 * click requests that book's list with code 62, and a reply matching pendingBookName refills books
 * and refreshes BookAdapter, which loads each cover from a cache folder or downloads it. Tapping a
 * grid cell asks for confirmation and then opens the book through activity.openBook.
 */
package com.brineria.xgntbkt.columns;

import com.brineria.xgntbkt.utilitis.ImageDownloadTask;
import app.audio.recording.HttpRequestTask;
import app.audio.recording.MessageDialog;
import app.audio.recording.TaskExecutors;
import app.dictionary.listener.RowHeightAligner;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.MathTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The request codes 61 and 62 given to each HttpRequestTask are the values onResponseData branches
 * on, and the HTTP and image tasks all run on the inherited taskExecutor.
 */
public class selectBook extends TaskExecutors {

    public TabLayout tabLayout;

    /**
     * Its only children are the horizontal row layouts built in onTabSelected, because
     * TabClickListener casts every child to LinearLayout.
     */
    public LinearLayout tabContent; // 注意：XML中是LinearLayout不是Gridview
    /**
     * Shared by BookAdapter, onResponseData and BookItemClickListener; the adapter reads it by
     * position, so it must be refilled before notifyDataSetChanged.
     */
    public ArrayList<BookInfo> books;//保存书籍信息
    public BookAdapter bookAdapter;

    public LayoutInflater inflater;
    /**
     * Set to 2 or 3 in onViewCreated and used as both the minimum and maximum title lines, so
     * every grid cell has the same title height.
     */
    public int columnCount;//书名显示的行数
    /**
     * Pixel height applied to every cover view in getView.
     */
    public int coverHeight;//书封面高度

    /**
     * Filled only by the code 61 reply, in reverse order of first appearance.
     */
    public List<TabGroup> tabGroups;//保存课本分组，每组下有多本课本

    /**
     * Compared against responseMessage of each code 62 reply, so a reply to an older click is
     * dropped.
     */
    public String pendingBookName; // 请求过程中用于校验返回结果

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for BookAdapter.getView, which inflates item views with it.
        this.inflater = inflater;
        TAG = "SelectBook";
        layoutId = R.layout.fragment_selectbook;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The view lookups below read rootView, so they run only after the superclass call.
        super.onViewCreated(view, savedInstanceState);

        tabContent = (LinearLayout) rootView.findViewById(R.id.llBase);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tlTitle);

        GridView gridView = (GridView) rootView.findViewById(R.id.gvBooks);

        // 监听切换事件
        TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tag is the TabGroup attached in onResponseData; a tab without one is
                // ignored.
                TabGroup group = (TabGroup) tab.getTag();
                if (group == null || tabGroups == null) return;

                // Clears the previous group's rows, so the label loop and TabClickListener only
                // see the current group.
                tabContent.removeAllViews(); //先移除所有子对象

                int bookCount = group.bookNames.size();
                // The same listener is also called directly below to make the default selection.
                TabClickListener listener = new TabClickListener(); //所有标签共用一个监听器
                TextView conceptTab = null;//优先选中的标签
                TextView firstTab = null;  //第一个标签
                LinearLayout row = null;   //创建行对象
                for (int i = 0; i < bookCount; i++) {

                    String title = group.bookNames.get(i);
                    String shortTitle = title
                            .replace("初中英语", "")
                            .replace("小学英语", "")
                            .replace("高中英语", ""); //简化标题

                    // 检查是否需要创建新行
                    if (i % 3 == 0) {
                        // A new row starts at i = 0, 3, 6 and so on, so each row holds at most
                        // three labels.
                        row = new LinearLayout(activity);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        row.setLayoutParams(rowParams);
                        tabContent.addView(row);
                    }

                    // 创建标签
                    TextView textView = new TextView(activity);

                    // Zero width with weight 1 splits each row into three equal slots whatever the
                    // label text length.
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                            0,  // width = 0
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1.0f // weight = 1
                    );
                    textParams.setMargins(
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2)
                    );
                    textView.setBackgroundColor(Color.WHITE);
                    textView.setGravity(Gravity.CENTER);
                    textView.setLayoutParams(textParams);
                    textView.setPadding(
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4)
                    );
                    textView.setText(shortTitle);
                    textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    // The tag keeps the full title, while the label shows the shortened one, and
                    // TabClickListener sends the tag as the book name.
                    textView.setTag(title);
                    textView.setOnClickListener(listener);
                    row.addView(textView);

                    if (firstTab == null) firstTab = textView;
                    // For a group whose name lacks the marker string, this picks the first label;
                    // otherwise it picks the first label whose short title contains the second
                    // marker, and if none does the first label is used.
                    if (conceptTab == null && (!group.name.contains("新概念") || shortTitle.contains("新概念青少版"))){
                        conceptTab=textView;
                    }
                }
                // 最后一行可能单一个文本，补充空白
                int remainder = bookCount % 3;
                if (remainder > 0) {
                    // With 7 books the remainder is 1, so 2 spacers fill the last row and its one
                    // label keeps a third of the width instead of stretching.
                    int emptyCount = 3 - remainder;
                    for (int i = 0; i < emptyCount; i++) {
                        Space spacer = new Space(activity);
                        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(
                                0,  // width = 0
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1.0f // weight = 1
                        );
                        spacerParams.setMargins(
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4)
                        );
                        spacer.setLayoutParams(spacerParams);
                        row.addView(spacer);
                    }
                }
                //设置默认选中的标签
                if(conceptTab!=null) firstTab=conceptTab;
                // Calling onClick directly highlights the default label and sends its book-list
                // request, as a real tap would; the row alignment is then posted so it runs after
                // this handler returns and the new rows are in place.
                if (firstTab != null) listener.onClick(firstTab);
                //调整标签row对齐
                tabContent.post(new RowHeightAligner(selectBook.this));
            }
        };
        // Tabs are added only when the code 61 reply arrives, so this listener must be registered
        // before that request is sent.
        tabLayout.addOnTabSelectedListener(tabListener);

        Paint p = new Paint();
        p.setTextSize(activity.getResources().getDisplayMetrics().scaledDensity *14 + 0.5f);
        Paint.FontMetrics metric = p.getFontMetrics();
        //创建缓存图片子目录
        String sPath = MainApp.filesDir + "/app";
        File dirPath = new File(sPath);
        if (!dirPath.exists()) {
            // If the cache folder cannot be created, the method returns before the request and
            // adapter setup, leaving the grid without an adapter.
            if (!dirPath.mkdirs()) return;
        }
        tabGroups = new ArrayList();
        HashMap marketParam = new HashMap();
        marketParam.put("marketid", "E");

        // Requests the group list with code 61; the reply is handled in onResponseData.
        HttpRequestTask task = new HttpRequestTask("https://api.textbooks.example/v3/bookdata/getbooktype",
                61,marketParam,activity);
        task.executeOnExecutor(taskExecutor);

        books = new ArrayList<BookInfo>();
        // The adapter is set while books is still empty, so the grid shows nothing until a code 62
        // reply arrives.
        bookAdapter= new BookAdapter();
        gridView.setAdapter(bookAdapter);
        gridView.setOnItemClickListener(new BookItemClickListener());

        // Only the size bucket bits of screenLayout are kept for the comparison below.
        int scaleSize=MainApp.instance.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean isLargeScreen = true;//大屏设备、电视或手表
        // The device counts as large if its size bucket is at least LARGE, its UI mode is
        // television or watch, its smallest width is at least 600dp, or its physical diagonal is
        // at least 7 inches.
        if(scaleSize<Configuration.SCREENLAYOUT_SIZE_LARGE){//非大屏布局
            UiModeManager uiManager = (UiModeManager) MainApp.instance.
                    getSystemService(Context.UI_MODE_SERVICE);//通过UiMode判断设备类型
            if (uiManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION &&
                    uiManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_WATCH) {
                if (MainApp.instance.getResources().getConfiguration().smallestScreenWidthDp < 600) {//最小边小于600dp
                    // 计算屏幕对角线尺寸（单位：英寸）
                    DisplayMetrics dm = MainApp.instance.getResources().getDisplayMetrics();
                    // For example, 1080 x 2340 pixels at 400 dpi on both axes gives 2.7 x 5.85
                    // inches and a diagonal of about 6.44, so the screen is treated as small.
                    float screenWidth = dm.widthPixels / dm.xdpi;   // 宽度（英寸）
                    float screenHeight = dm.heightPixels / dm.ydpi; // 高度（英寸）
                    double Diagonal = Math.sqrt(screenWidth * screenWidth+screenHeight * screenHeight);
                    isLargeScreen = Diagonal >= 7; // 屏幕对角线不小于7英寸时按大屏处理
                }
            }else{
                isLargeScreen=true;
            }
        }

        int columnNumber;
        if(isLargeScreen){
            columnNumber=4;
            columnCount=2;
        }else{
            // Small screens get 3 grid columns and 3 title lines; large screens get 4 columns with
            // only 2 title lines.
            columnNumber=columnCount=3;
        }
        // Cover height comes from MainApp.screenWidth minus 16dp, divided by the column count,
        // minus 4dp, times 1.414, which is the portrait A-series paper ratio. For example, at
        // density 3 with screenWidth 1080 and 4 columns: (1080-48)/4 = 258, 258-12 = 246, and
        // 246*1.414 gives 347 px.
        coverHeight=(int)(((MainApp.screenWidth -
                MathTools.dip2px(MainApp.instance,16.0f))/columnNumber -  //应用内宽度减去，两边及中间边距
                MathTools.dip2px(MainApp.instance,4.0f))*1.414); //除去边距宽与A4纸竖梯形的高的比例
        // Uses the same column count as the cover height formula, so each cover fills the width of
        // its cell.
        gridView.setNumColumns(columnNumber);
    }

    //实现自定义适配器++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    public class BookAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The grid size follows books directly, so any change to it must be followed by
            // notifyDataSetChanged.
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled item views carry their holder as the view tag, so the findViewById lookups
            // run only once per inflated view.
            BookViewHolder holder; //列表中存放子项视图信息的数据对象，因为系统有视图回收机制
            if (convertView == null) {//对象不存在，创建对象+++++++++++++++++++++++++++++++
                convertView = inflater.inflate(R.layout.item_bookinfo, parent, false);
                holder = new BookViewHolder(); //创建视图持有者对象
                holder.coverView = (ImageView) convertView.findViewById(R.id.ivBook);
                holder.titleView = (TextView) convertView.findViewById(R.id.tvBook);
                holder.priceView = (TextView) convertView.findViewById(R.id.tvPrice);
                convertView.setTag(holder);
            } else {//对象存在
                holder = (BookViewHolder) convertView.getTag();
            }
            // Cover height and title lines are reapplied on every bind because a recycled view may
            // have been laid out before these values were set.
            ViewGroup.LayoutParams params = holder.coverView.getLayoutParams();
            params.height =coverHeight;
            holder.coverView.setLayoutParams(params);
            holder.titleView.setMaxLines(columnCount);
            holder.titleView.setMinLines(columnCount);
            //封面图片显示+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
            BookInfo book=books.get(position);
            //缓存图片路径
            String s= MainApp.filesDir+"/app/";
            // The cached cover lives in filesDir/app/ under the name from the server reply.
            String sPath =s+book.coverFileName;
            File notesBitmap= new File(sPath);

            // A download is needed when the file is missing, is not a regular file, or has zero
            // length.
            boolean isDownload = !((notesBitmap.exists()) && notesBitmap.isFile() && notesBitmap.length() > 0);
            // The tag is set before any async work, so a download started for an earlier position
            // finds a different tag and does not overwrite this cover.
            holder.coverView.setTag(sPath);
            // A file name that resolves outside the cache folder gets no image and no download.
            if (!isWithinDir(new File(s), notesBitmap)) {
                holder.coverView.setImageDrawable(null);
            } else if(isDownload){
                // 捕获当前的 holder
                final BookViewHolder capturedHolder = holder;
                final String capturedPath = sPath;
                // Clears the image so a recycled view does not show the previous book's cover
                // while the new one loads.
                holder.coverView.setImageDrawable(null);

                // The download is given the remote URL and the local cache path, and its result is
                // shown through the callback below.
                new ImageDownloadTask(new ImageDownloadTask.OnPostExecuteListener() {
                    @Override
                    public void onPostResult(Bitmap bitmap) {
                        // This writes to the holder only if it still shows the book whose load started.
                        if (capturedPath.equals(capturedHolder.coverView.getTag())) {
                            capturedHolder.coverView.setImageBitmap(bitmap); // 使用捕获的 holder
                        }
                    }
                }, true).executeOnExecutor(taskExecutor,
                        book.coverUrl,
                        sPath);
            }else{
                // A cached file is shown straight from disk without a network request.
                holder.coverView.setImageURI(Uri.fromFile(notesBitmap));
            }
            //标题文本框的显示+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
            holder.titleView.setText(book.title);
            //价格文本框的显示+++++++++++++++++++++++++++++++++++++++++++++
            if (book.priceFen>0) {
                holder.priceView.setVisibility(View.VISIBLE);
                // The price is in fen, so 1250 is divided by 100 and shown with two decimals as
                // ￥12.50元.
                String price = String.format(Locale.CHINESE, "￥%.2f元", (double) book.priceFen / 100);
                holder.priceView.setText(price);
            }else {
                // Zero or missing prices, which read as -1, hide the price line entirely.
                holder.priceView.setVisibility(View.GONE);
                holder.priceView.setText("");
            }
            return convertView;
        }

        //自定义视图持有者内部类
        public class BookViewHolder {
            public ImageView coverView;  // 封面
            public TextView titleView;  // 标题
            public TextView priceView;  // 价格
        }


    }
    //自定义tab标签点击监听器++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    public class TabClickListener implements View.OnClickListener{
        /**
         * Resets every label in every row to the unselected colours, then highlights the clicked
         * one, so exactly one label appears selected.
         */
        @Override
        public void onClick(View v) {
            //设置选中与非选择状态
            for (int i = 0; i < tabContent.getChildCount(); i++) {
                LinearLayout row = (LinearLayout) tabContent.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    if(row.getChildAt(j)instanceof TextView){
                        TextView tv=(TextView) row.getChildAt(j);
                        tv.setBackgroundColor(Color.WHITE);
                        tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    }
                }
            }
            ((TextView) v).setTextColor(Color.WHITE);
            v.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

            // 请求书籍列表
            String bookName=(String)v.getTag();
            HashMap marketParam = new HashMap();
            marketParam.put("marketid", "E");
            marketParam.put("bookname", bookName);

            // Requests the book list with code 62 for the chosen title.
            HttpRequestTask task = new HttpRequestTask("https://api.textbooks.example/v3/bookdata/getbooklist",
                    62,marketParam,activity);
            // The tag of the newest request is kept so onResponseData can recognise its reply.
            // Each click overwrites it, so only the latest click counts.
            pendingBookName=task.requestTag; //保存当前请求的标签，切换过快可能返回的是其它值
            task.executeOnExecutor(taskExecutor);
        }
    }

    @Override
    public void onResponseData(int responseCode, String responseMessage, JSONArray data, String via, byte[] unparsedJson) {
        TabLayout.Tab tab = null;
        if(responseCode==61) {//获取的所有课本标签数据++++++++++++++++++++++++++++
            // Rebuilds the group list from scratch on each code 61 reply.
            tabGroups.clear();
            if (data != null) {
                String Title = "";
                TabGroup group = null;
                for (int i = 0; i < data.length(); i++) {
                    // Each record is an array of group name then book name; records with an empty
                    // group name are skipped.
                    JSONArray record = data.optJSONArray(i);
                    String name = record.optString(0, "");
                    String bookname = record.optString(1, "");
                    if (name.length() > 0) {
                        // A new group starts only when the name differs from the previous
                        // record's, so records A, A, B give two groups, stored as [B, A] because
                        // each new group is inserted at index 0.
                        if (!name.equals(Title)) {
                            group = new TabGroup(name);
                            tabGroups.add(0, group);// 新分组插入到列表开头
                        }
                        group.bookNames.add(bookname); // 添加书籍
                        Title = name;
                    }
                }
            }
            // 更新UI
            if (tabGroups != null) {
                for (TabGroup g : tabGroups) {
                    TabLayout.Tab newTab = tabLayout.newTab();
                    newTab.setText(g.name);
                    newTab.setTag(g); // 可以存储更多数据
                    // The first tab added is selected at once, which fires onTabSelected for that
                    // group.
                    tabLayout.addTab(newTab, tabLayout.getTabCount() == 0);
                    // When several group names contain the marker string, the last one wins and is
                    // selected afterwards.
                    if (g.name.contains("新概念"))tab=newTab;
                }
                if(tab!=null)tab.select();
            }
        }else if(responseCode==62) {//所有书籍内容++++++++++++++++++++++++++++++++++
            // Only the reply whose message matches the tag saved by the latest label click is
            // used.
            if (!pendingBookName.equals(responseMessage)) return ;//当前所获取的结果非需要结果，返回
            // The old list is emptied and shrunk before refilling, so a reply without data leaves
            // an empty grid.
            books.clear();
            books.trimToSize();
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    BookInfo book=new BookInfo();
                    JSONArray record = data.optJSONArray(i);
                    // Record columns in order are id, edition, semester, cover file name, cover
                    // URL, title and price in fen.
                    book.bookId = record.optInt(0, 0);
                    book.edition = record.optString(1, "");
                    book.semester = record.optString(2, "");
                    book.coverFileName = record.optString(3, "");
                    book.coverUrl = record.optString(4, "");
                    book.title = record.optString(5, "");
                    book.priceFen = record.optInt(6, -1);
                    books.add(book);
                }
            }
            // Redraws the grid from the new list; every visible cell is bound again through
            // getView.
            bookAdapter.notifyDataSetChanged();
        }
    }

    //课本item子项的点击事件处理类
    public class BookItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * The tapped book is stored here so ConfirmCallback can read it when the dialog returns.
         */
        public BookInfo book;
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            book = books.get(position);
            // Request code 8 passed to the dialog is checked again in ConfirmCallback.
            new MessageDialog(activity, new StringBuilder("您选择的是：").
                    append(book.edition).append("，").append(book.semester).toString(),
                    "确认课本", null, 8,
                    new ConfirmCallback()).show();
        }
        public class ConfirmCallback implements MessageDialog.ResultCallback{
            @Override
            public void onResult(int modaltype, int requestCode, String data) {
                // The book opens only for request code 8 with modal result 1.
                if(requestCode == 8 && modaltype == 1) {
                    //获取选择的课本
                    activity.openBook(MainApp.settings.selectedLessonId,
                            book.bookId,book.edition,book.semester,false);
                }
            }
        }
    }


    /**
     * Resolves both paths canonically, which removes .. parts and symlinks, before comparing them.
     */
    private static boolean isWithinDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Appending the separator keeps a sibling such as /files/app2 from matching base
            // /files/app, while a name like ../x.png resolves outside and returns false.
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the folder.
            return false;
        }
    }

    //课本标签分组类+++++++++++++++++++++++++++++++++++++++++++
    public static class TabGroup{
        public String name;
        /**
         * Book names in reply order, as sent by the server.
         */
        public List<String> bookNames;

        public TabGroup(String name) {
            this.name = name;
            this.bookNames= new ArrayList<String>();
        }
    }
    //存放课本的信息++++++++++++++++++++++++++++++
    public static class BookInfo {
        public int bookId=0;
        public String edition="";
        public String semester="";
        public String coverFileName="";
        public String coverUrl="";

        public String title="";
        /**
         * -1 is the default when the reply has no price, and getView hides the price for it.
         */
        public int priceFen=-1;
    }

}
