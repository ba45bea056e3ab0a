/*
 * Shows a summary of the user's wrong-answer book, with a total and a count per question type, and
 * lets the user start practising or open the answer sheet. onViewCreated either reuses the
 * question list already held in activity.listeningItems or clears it and sends request 76.
 * onResponseData then turns each accepted row into a map, tallies the types and queues downloads
 * of any image or audio file not yet in the group's folders. downloadFile and its completion
 * callback share downloadTotal and loadedCount, and finishLoading runs once the two meet.
 * finishLoading dismisses the loading popup, enables both buttons and records in
 * activity.unitIndex that the shared list now belongs to this page.
 */
package com.brineria.xgntbkt.columns.ceyan;

import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;
import app.support.util.helper.misc.AppConfig;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class exerBook extends TaskExecutors {

    /**
     * Names of files already on disk, read from the folders in onViewCreated. A name is appended
     * as soon as its download is queued, so a file shared by several questions is fetched only
     * once per load.
     */
    public List<String> imageFiles;
    public List<String> audioFiles;
    /**
     * Both directory strings end with a slash, because file names are appended to them directly to
     * build download targets.
     */
    public String audioDir;
    public String imageDir;

    public TextView totalCountText; //错题本的题目总数
    public TextView choiceCount; //选择题
    public TextView pictureChoiceCount; //选图题
    public TextView sortCount; //排序题
    public TextView listenChoiceCount; //听力选择题
    public TextView matchCount; //匹配题
    public TextView pictureMatchCount; //图片匹配题
    public TextView blankCount; //填空题
    public TextView voiceEvalCount; //语音测评题
    public TextView hintBlankCount; //提示填空题
    public TextView wordFillCount; //类型为14的单词填空题
    public TextView readingCount; //类型为15的阅读理解题
    public TextView clozeCount; //类型为16的完形填空题

    public Button startButton; //开始练习按钮
    public Button checkButton; //查看试卷按钮

    /**
     * Raised in downloadFile when a download is queued and reset to 0 at the start of each
     * response. Loading only ends when loadedCount reaches it.
     */
    public int downloadTotal; //错题本题目需要下载的音频或图片文件的总数
    public int loadedCount; //已经下载的错题本音频或图片文件的总数

    public ProgressBar progressBar; //进度条

    /**
     * Both button handlers return early while this is false. Only finishLoading sets it to true.
     */
    public boolean dataLoaded; //获取错题本的数据时为false，获取完毕后为true

    /**
     * Sets the inherited destroyed flag and dismisses any loading popup, so the window does not
     * stay shown over the decor view after the fragment's view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        //关闭正在显示的加载窗口
        if(popup!=null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        this.TAG = "exerBook";
        this.layoutId = R.layout.fragment_exerbook;
        return inflater.inflate(R.layout.fragment_exerbook, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startButton = rootView.findViewById(R.id.btStart); //开始练习按钮
        checkButton = rootView.findViewById(R.id.btCheck); //查看试卷按钮
        TextView titleText = rootView.findViewById(R.id.tvTitle); //顶部标题
        titleText.setText("错题本");
        totalCountText = rootView.findViewById(R.id.tvExerCount); //错题本的题目总数
        choiceCount = rootView.findViewById(R.id.tvType1Count); //选择题
        pictureChoiceCount = rootView.findViewById(R.id.tvType2Count); //选图题
        sortCount = rootView.findViewById(R.id.tvType3Count); //排序题
        listenChoiceCount = rootView.findViewById(R.id.tvType4Count); //听力选择题
        matchCount = rootView.findViewById(R.id.tvType5Count); //匹配题
        pictureMatchCount = rootView.findViewById(R.id.tvType6Count); //图片匹配题
        blankCount = rootView.findViewById(R.id.tvType7Count); //填空题
        voiceEvalCount = rootView.findViewById(R.id.tvType8Count); //语音测评题
        hintBlankCount = rootView.findViewById(R.id.tvType9Count); //提示填空题
        wordFillCount = rootView.findViewById(R.id.tvType14Count); //单词填空题
        readingCount = rootView.findViewById(R.id.tvType15Count); //阅读理解题
        clozeCount = rootView.findViewById(R.id.tvType16Count); //完形填空题
        //图片和音频文件的保存路径
        imageDir = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/img/";
        audioDir = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/audio/";
        //获取文件夹中已有的文件名列表，用于判断文件是否已下载过
        imageFiles = AppConfig.listFiles(imageDir);
        audioFiles = AppConfig.listFiles(audioDir);

        //主界面已有错题本的数据时直接使用，否则从服务器获取
        if(!activity.m_Loading && activity.unitIndex==activity.exerciseBookId) {
            int size = activity.listeningItems.size();
            // With an empty reused list, finishLoading is not called, so dataLoaded stays false
            // and both buttons do nothing.
            if(size>0) {
                // Types 9, 11 and 13 share one hint-blank tally. A type with no case adds nothing
                // to any tally but still counts in size, so the total line can exceed the sum of
                // the type lines; for example, types [1, 1, 11, 13, 10] give choice 2, blankHint 2
                // and a total of 5.
                int choice=0,pChoice=0,sort=0,lChoice=0,match=0,pMatch=0,blank=0,voice=0,blankHint=0,wFill=0,read=0,cloze=0;
                for(int i=0;i<size;i++) {
                    // The cast relies on QType being stored as an Integer, which is how
                    // onResponseData puts it.
                    int qtype = (int) activity.listeningItems.get(i).get("QType");
                    switch(qtype) {
                        case 1: //选择题
                            choice++;
                            break;
                        case 2: //选图题
                            pChoice++;
                            break;
                        case 3: //排序题
                            sort++;
                            break;
                        case 4: //听力选择题
                            lChoice++;
                            break;
                        case 5: //匹配题
                            match++;
                            break;
                        case 6: //图片匹配题
                            pMatch++;
                            break;
                        case 7: //填空题
                            blank++;
                            break;
                        case 8: //语音测评题
                            voice++;
                            break;
                        case 9: //提示填空题
                        case 11: //提示填空题
                        case 13: //提示填空题
                            blankHint++;
                            break;
                        case 14: //单词填空题
                            wFill++;
                            break;
                        case 15: //阅读理解题
                            read++;
                            break;
                        case 16: //完形填空题
                            cloze++;
                            break;
                    }
                }
                totalCountText.setText(String.format(Locale.CHINESE, "您的错题本共%d题。其中：",size));
                String text;
                // Each type line is set and made visible only when its count is positive. Lines
                // for absent types are left as the layout defines them.
                if(choice>0) {
                    text = "    选择题" + choice + "题；";
                    choiceCount.setText(text);
                    choiceCount.setVisibility(View.VISIBLE);
                }
                if(pChoice>0) {
                    text = "    选图题" + pChoice + "题；";
                    pictureChoiceCount.setText(text);
                    pictureChoiceCount.setVisibility(View.VISIBLE);
                }
                if(sort>0) {
                    text = "    排序题" + sort + "题；";
                    sortCount.setText(text);
                    sortCount.setVisibility(View.VISIBLE);
                }
                if(lChoice>0) {
                    text = "    听力选择题" + lChoice + "题；";
                    listenChoiceCount.setText(text);
                    listenChoiceCount.setVisibility(View.VISIBLE);
                }
                if(match>0) {
                    text = "    匹配题" + match + "题；";
                    matchCount.setText(text);
                    matchCount.setVisibility(View.VISIBLE);
                }
                if(pMatch>0) {
                    text = "    图片匹配题" + pMatch + "题；";
                    pictureMatchCount.setText(text);
                    pictureMatchCount.setVisibility(View.VISIBLE);
                }
                if(blank>0) {
                    text = "    填空题" + blank + "题；";
                    blankCount.setText(text);
                    blankCount.setVisibility(View.VISIBLE);
                }
                if(voice>0) {
                    text = "    语音测评题" + voice + "题；";
                    voiceEvalCount.setText(text);
                    voiceEvalCount.setVisibility(View.VISIBLE);
                }
                if(blankHint>0) {
                    text = "    提示填空题" + blankHint + "题；";
                    hintBlankCount.setText(text);
                    hintBlankCount.setVisibility(View.VISIBLE);
                }
                if(wFill>0) {
                    text = "    单词填空题" + wFill + "题；";
                    wordFillCount.setText(text);
                    wordFillCount.setVisibility(View.VISIBLE);
                }
                if(read>0) {
                    text = "    阅读理解题" + read + "题；";
                    readingCount.setText(text);
                    readingCount.setVisibility(View.VISIBLE);
                }
                if(cloze>0) {
                    text = "    完形填空题" + cloze + "题；";
                    clozeCount.setText(text);
                    clozeCount.setVisibility(View.VISIBLE);
                }
                finishLoading(); //列表已有数据，不用再到服务器获取了。
            } else {
                totalCountText.setText("您的错题本中还没有记录。");
            }
        } else {
            activity.m_Loading = false;
            // Both buttons stay disabled until finishLoading enables them again.
            startButton.setEnabled(false);
            checkButton.setEnabled(false);
            //显示加载进度窗口
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT); //高 自适应
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT); //宽 自适应
            popup.setFocusable(false); //不获取焦点
            popup.setOutsideTouchable(false); //点击窗口外不消失
            // The popup takes no touches, and the back handler ignores taps while popup is
            // non-null. Together these make the screen inert during loading.
            popup.setTouchable(false); //窗口不响应触摸
            View popView = View.inflate(getContext(), R.layout.popwindow_loading, null);
            progressBar = popView.findViewById(R.id.pbLoading);
            // Progress starts at 0; the maximum is set only after the response has queued all of
            // its downloads.
            progressBar.setProgress(0);
            popup.setContentView(popView);
            Activity hostActivity = getActivity();
            // The popup is centred over the host activity's decor view.
            popup.showAtLocation(hostActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // The old list is emptied and replaced with a new one, so the response appends into an
            // empty list. The reuse check above keeps failing until finishLoading sets unitIndex.
            if(activity.listeningItems!=null) {
                activity.listeningItems.clear();
                activity.listeningItems.trimToSize();
                activity.listeningItems = null;
            }
            activity.listeningItems = new ArrayList<>();
            dataLoaded = false;
            HashMap<String, String> params = new HashMap<>();
            // Request code 76 is the only code onResponseData handles. The request carries an
            // empty parameter map and runs on the inherited taskExecutor.
            new HttpRequestTask("https://service.example/v3/exerdata/getexerbook",76,params,activity).executeOnExecutor(taskExecutor);
        }
        //返回按钮
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popup!=null) return;
                activity.playClickSound();
                activity.navController.navigate(R.id.id_home,null,null);
            }
        });
        //开始错题本
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dataLoaded==false，接口调取错题本数据还没回来
                if(!dataLoaded) return;
                // This guard is required because the switch below reads element 0.
                if(activity.listeningItems.size()<=0) return;
                activity.playClickSound();
                // The previous answers and scores are cleared first, so every question is scored again.
                for(HashMap<String,Object> map : activity.listeningItems) {
                    map.remove("ExerciseScore5");
                    map.remove("ExerciseAnswer");
                    map.remove("ExerciseScore");
                }
                int qtype;
                // Practice starts from the first question. This handler sets dialogIndex to 0 before
                // navigating, while the check button sets it to 1 after navigating.
                activity.exerciseIndex=0;
                activity.dialogIndex=0;
                // Navigation follows the first question's type. Types 11 and 13 share the
                // id_exertype11 screen while 9 has its own, and a type with no case leaves the
                // user on this page.
                qtype = (int) activity.listeningItems.get(0).get("QType");
                switch(qtype) {
                    case 1: //选择题
                        activity.navController.navigate(R.id.id_exertype1, null, null);
                        break;
                    case 2: //选图题
                        activity.navController.navigate(R.id.id_exertype2, null, null);
                        break;
                    case 3: //排序题
                        activity.navController.navigate(R.id.id_exertype3, null, null);
                        break;
                    case 4: //听力选择题
                        activity.navController.navigate(R.id.id_exertype4, null, null);
                        break;
                    case 5: //匹配题
                        activity.navController.navigate(R.id.id_exertype5, null, null);
                        break;
                    case 6: //图片匹配题
                        activity.navController.navigate(R.id.id_exertype6, null, null);
                        break;
                    case 7: //填空题
                        activity.navController.navigate(R.id.id_exertype7, null, null);
                        break;
                    case 8: //语音测评题
                        activity.navController.navigate(R.id.id_exertype8, null, null);
                        break;
                    case 9: //提示填空题
                        activity.navController.navigate(R.id.id_exertype9, null, null);
                        break;
                    case 11: //提示填空题
                    case 13: //提示填空题
                        activity.navController.navigate(R.id.id_exertype11, null, null);
                        break;
                    case 14: //单词填空题
                        activity.navController.navigate(R.id.id_exertype14, null, null);
                        break;
                    case 15: //阅读理解题
                        activity.navController.navigate(R.id.id_exertype15, null, null);
                        break;
                    case 16: //完形填空题
                        activity.navController.navigate(R.id.id_exertype16, null, null);
                        break;
                }
            }
        });
        //查看本次测试的试卷
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!dataLoaded) return;
                if(activity.listeningItems.size()<=0) return;
                activity.playClickSound();
                activity.navController.navigate(R.id.id_exerfinish,null,null);
                activity.dialogIndex=1;
            }
        });
    }

    //onResponse接口数据回调，
    @Override
    public void onResponseData(int requestCode,String message,JSONArray jData,String fName,byte[] bData) {
        if(requestCode==76) { //76-获取错题本的数据
            // These resets are needed because downloadFile increments downloadTotal. Otherwise
            // leftover values from an earlier response would decide when loading ends.
            downloadTotal=0; //下载的音频图片文件数量总数要清空为0
            loadedCount=0; //下载完成的数量也重置为0
            progressBar.setProgress(0);
            int count=0,choice=0,pChoice=0,sort=0,lChoice=0,match=0,pMatch=0,blank=0,voice=0,blankHint=0,wFill=0,read=0,cloze=0;
            // A null jData leaves every count at 0, so the text reads "no records", downloadTotal
            // stays 0 and loading finishes at the end of this method.
            if(jData!=null) {
                int qid,qtype;
                int size = jData.length();
                for (int i = 0; i < size; i++) {
                    // Each row is a positional array. Index 0 is the id, 1 the type, 2 to 10 the
                    // question text, option files and URLs, answer, media, instruction, note and
                    // prompt, and 11 to 13 the earlier score and answer.
                    JSONArray row = jData.optJSONArray(i);
                    qid = row.optInt(0,0);
                    qtype = row.optInt(1,0);
                    // Rows are accepted when the type is at most 9, or is 11 or 13 to 16. This
                    // includes 0, which a missing type column yields. Rows of types such as 10 or
                    // 12 are skipped entirely and do not advance count.
                    if(qtype<=9 || qtype==11 || qtype==13 || qtype==14 || qtype==15 || qtype==16) {
                        String question = row.optString(2,"");
                        String items = row.optString(3,""); //各选项的文件名，用换行隔开
                        String itemUrls = row.optString(4,""); //各选项文件的下载地址，与items一一对应
                        String answer = row.optString(5,"");
                        String media = row.optString(6,""); //题目的媒体文件名
                        String mediaUrl = row.optString(7,""); //题目媒体文件的下载地址
                        String instruction = row.optString(8,"");
                        String note = row.optString(9,"");
                        String prompt = row.optString(10,"");
                        // Missing columns default to -1 for ExerciseScore5, 0 for the score and
                        // "-1" for the answer.
                        int exerciseScore5 = row.optInt(11,-1);
                        int exerciseScore = row.optInt(12,0);
                        String exerciseAnswer = row.optString(13,"-1");
                        row.optString(14,"");
                        // The integer score is shown divided by ten with one decimal. For example,
                        // 85 gives "8.5" and 100 gives "10.0", while 0 to 9 give "0" and a
                        // negative score gives "-1".
                        String floatScore = exerciseScore<0 ? "-1" :
                            (exerciseScore<=9 ? "0" : String.format(Locale.CHINESE,"%.1f",(float) exerciseScore/10.0));
                        count++;
                        HashMap<String,Object> item = new HashMap<>();
                        item.put("QType",qtype);
                        item.put("Question",question);
                        item.put("Items",items);
                        item.put("Answer",answer);
                        item.put("Media",media);
                        // Titles use the running count of accepted rows, so numbering stays
                        // continuous when rows are skipped; the third accepted row becomes "第3题".
                        item.put("Title","第" + count + "题");
                        item.put("ID",qid);
                        item.put("Instruction",instruction);
                        item.put("Note",note);
                        item.put("Prompt",prompt);
                        item.put("ExerciseScore5",exerciseScore5);
                        item.put("ExerciseAnswer",exerciseAnswer);
                        item.put("ExerciseScore",floatScore);
                        switch (qtype) { //题目类型
                            case 1: //选择题
                                choice++;
                                break;
                            case 2: //选图题
                                pChoice++;
                                break;
                            case 3: //排序题
                                sort++;
                                break;
                            case 4: //听力选择题
                                lChoice++;
                                break;
                            case 5: //匹配题
                                match++;
                                break;
                            case 6: //图片匹配题
                                pMatch++;
                                break;
                            case 7: //填空题
                                blank++;
                                break;
                            case 8: //语音测评题
                                voice++;
                                break;
                            case 9: //提示填空题
                            case 11: //提示填空题
                            case 13: //提示填空题
                                blankHint++;
                                break;
                            case 14: //单词填空题
                                wFill++;
                                break;
                            case 15: //阅读理解题
                                read++;
                                break;
                            case 16: //完形填空题
                                cloze++;
                                break;
                        }
                        // The item is added to the shared list before its downloads are queued.
                        // Nothing here waits for the files to arrive.
                        activity.listeningItems.add(item);
                        //下载本地还没有的图片和音频文件
                        if(qtype!=1 && qtype!=15) {
                            if (qtype == 2) { //选图题：选项图片和题目音频
                                if(items.trim().length()>0 && itemUrls.trim().length()>0) {
                                    // Names and URLs are separated by CRLF and paired by position.
                                    // The loop runs over the URL lines and indexes the names with
                                    // the same j, so the names need at least as many lines as the
                                    // URLs.
                                    String[] fItems = items.split("\r\n");
                                    String[] fImages = itemUrls.split("\r\n");
                                    for (int j = 0; j < fImages.length; j++) {
                                        // A URL of two characters or fewer counts as absent. Names
                                        // already known are skipped, and so are names that would
                                        // resolve outside the image folder.
                                        if (fImages[j].length() > 2 && !imageFiles.contains(fItems[j]) && isInsideDir(imageDir, fItems[j])) {
                                            downloadFile(fImages[j], imageDir + fItems[j]);
                                            // The name is recorded at queue time, so a later row
                                            // in the same response naming the same file does not
                                            // queue it again.
                                            imageFiles.add(fItems[j]);
                                        }
                                    }
                                }
                                // The question audio follows the same three checks as the option
                                // images, but against the audio folder and its name list.
                                if (mediaUrl.length() > 2 && !audioFiles.contains(media) && isInsideDir(audioDir, media)) {
                                    downloadFile(mediaUrl, audioDir + media);
                                    audioFiles.add(media);
                                }
                            } else if (qtype==3 || qtype==4 || qtype==7 || qtype==8 || qtype==11) { //这些类型只需下载题目音频
                                if (mediaUrl.length() > 2 && !audioFiles.contains(media) && isInsideDir(audioDir, media)) {
                                    downloadFile(mediaUrl, audioDir + media);
                                    audioFiles.add(media);
                                }
                            } else if (qtype == 6) { //图片匹配题：下载选项图片
                                // Same paired CRLF handling as for type 2, but with no question
                                // audio.
                                if (items!=null && items.trim().length()>0 && itemUrls!=null && itemUrls.trim().length()>0) {
                                    String[] fItems = items.split("\r\n");
                                    String[] fImages = itemUrls.split("\r\n");
                                    for (int j = 0; j < fImages.length; j++) {
                                        if (fImages[j].length() > 2 && !imageFiles.contains(fItems[j]) && isInsideDir(imageDir, fItems[j])) {
                                            downloadFile(fImages[j], imageDir + fItems[j]);
                                            imageFiles.add(fItems[j]);
                                        }
                                    }
                                }
                            }
                        } else { //选择题和阅读理解题：题目的媒体文件是图片
                            // For these two types the question media goes to the image folder, and
                            // the check is against imageFiles rather than audioFiles.
                            if (mediaUrl.length() > 2 && !imageFiles.contains(media) && isInsideDir(imageDir, media)) {
                                downloadFile(mediaUrl, imageDir + media);
                                imageFiles.add(media);
                            }
                        }
                    }
                }
            }
            // The maximum is set only after every download has been queued, so it equals the final
            // downloadTotal for this response.
            progressBar.setMax(downloadTotal);
            if (count>0) {
                totalCountText.setText(String.format(Locale.CHINESE, "您的错题本共%d题。其中：", count));
            } else {
                totalCountText.setText("您的错题本中还没有记录。");
            }
            String text;
            if(choice>0) {
                text = "    选择题" + choice + "题；";
                choiceCount.setText(text);
                choiceCount.setVisibility(View.VISIBLE);
            }
            if(pChoice>0) {
                text = "    选图题" + pChoice + "题；";
                pictureChoiceCount.setText(text);
                pictureChoiceCount.setVisibility(View.VISIBLE);
            }
            if(sort>0) {
                text = "    排序题" + sort + "题；";
                sortCount.setText(text);
                sortCount.setVisibility(View.VISIBLE);
            }
            if(lChoice>0) {
                text = "    听力选择题" + lChoice + "题；";
                listenChoiceCount.setText(text);
                listenChoiceCount.setVisibility(View.VISIBLE);
            }
            if(match>0) {
                text = "    匹配题" + match + "题；";
                matchCount.setText(text);
                matchCount.setVisibility(View.VISIBLE);
            }
            if(pMatch>0) {
                text = "    图片匹配题" + pMatch + "题；";
                pictureMatchCount.setText(text);
                pictureMatchCount.setVisibility(View.VISIBLE);
            }
            if(blank>0) {
                text = "    填空题" + blank + "题；";
                blankCount.setText(text);
                blankCount.setVisibility(View.VISIBLE);
            }
            if(voice>0) {
                text = "    语音测评题" + voice + "题；";
                voiceEvalCount.setText(text);
                voiceEvalCount.setVisibility(View.VISIBLE);
            }
            if(blankHint>0) {
                text = "    提示填空题" + blankHint + "题；";
                hintBlankCount.setText(text);
                hintBlankCount.setVisibility(View.VISIBLE);
            }
            if(wFill>0) {
                text = "    单词填空题" + wFill + "题；";
                wordFillCount.setText(text);
                wordFillCount.setVisibility(View.VISIBLE);
            }
            if(read>0) {
                text = "    阅读理解题" + read + "题；";
                readingCount.setText(text);
                readingCount.setVisibility(View.VISIBLE);
            }
            if(cloze>0) {
                text = "    完形填空题" + cloze + "题；";
                clozeCount.setText(text);
                clozeCount.setVisibility(View.VISIBLE);
            }
            // When nothing was queued, 0 >= 0 holds and loading ends here. Otherwise the last
            // completion callback in downloadFile ends it.
            if(loadedCount>=downloadTotal) finishLoading(); //如果一个文件都不用下载的，直接这里结束数据加载
        }
    }

    //判断文件名拼接到文件夹后是否仍位于该文件夹内
    private boolean isInsideDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    //下载一个文件，全部文件下载完成后结束加载
    public final void downloadFile(String url,String fName) {
        // The total is raised synchronously before the task starts, so by the end of
        // onResponseData it holds every queued download.
        downloadTotal++;
        new FileDownloadTask(new FileDownloadTask.OnPostExecuteListener() {
            @Override
            public void onPostResult(String result) {
                // Each completion counts toward the total, whatever result string it receives. The
                // completion that brings loadedCount up to downloadTotal ends loading.
                loadedCount++;
                progressBar.setProgress(loadedCount);
                if(loadedCount>=downloadTotal) finishLoading();
            }

            @Override
            public void onPostProgress(Integer... values) {
                //不显示单个文件的下载进度
            }
        }).executeOnExecutor(taskExecutor, url, fName);
    }

    //这个错题本的所有文件都下载结束了，可以让用户进行练习操作了
    public final void finishLoading() {
        dataLoaded = true;
        // Setting unitIndex makes the next onViewCreated reuse the shared list instead of
        // requesting it again.
        activity.unitIndex = activity.exerciseBookId; //记录主界面当前的数据属于错题本页面
        if(popup!=null) {
            popup.dismiss();
            popup = null;
        }
        startButton.setEnabled(true);
        checkButton.setEnabled(true);
    }
}
