/*
 * Runs one drag-to-order listening exercise: each "^"-separated token of the exercise's Answer
 * becomes a blank slot in questionWords, and the shuffled tokens become candidate words in
 * answerWords. Each candidate is paired through view tags with an invisible floating copy in
 * dragLayout. DragTouchListener shows that copy, moves it under the finger and drops it onto the
 * slot it overlaps most, which fills the slot's tag and text. checkAnswer compares slot texts with
 * the tokens, stores a 5-point score and the joined answer in exerData, and may submit them.
 * navigateToQuestion picks the next screen from the target item's QType.
 */
package com.brineria.xgntbkt.columns.ceyan;

import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;
import com.brineria.xgntbkt.utilitis.MathTools;
import app.common.text.AudioConverter;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.WordWrapView;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Fragment for the ordering exercise; activity, rootView, taskExecutor, destroyed and the request
 * callbacks come from TaskExecutors.
 */
public class exerType3 extends TaskExecutors {


    /**
     * questionWords holds one slot per answer token in answer order, and answerWords holds one
     * candidate per token in shuffled order.
     */
    public WordWrapView answerWords,questionWords;
    /**
     * Parent of the floating drag copies; it receives every touch of the exercise area and its
     * size bounds the drag.
     */
    public RelativeLayout dragLayout;
    public Button prevButton, nextButton;
    /**
     * draggedView is the floating copy now under the finger, or null when no drag is in progress;
     * all four touch branches check it.
     */
    public TextView tipText,draggedView;
    public ImageView statusImage;
    /**
     * viewHeight and viewWidth stay 0 until the runnable posted to dragLayout runs after layout.
     * hintCount counts successful drops and tip reveals, and it is the divisor of the bonus term
     * in the score.
     */
    public int viewHeight,viewWidth,hintCount;
    /**
     * Raw screen position of the previous touch event; each move shifts the copy by the difference
     * from it.
     */
    public float lastRawX,lastRawY;
    /**
     * Tag of the latest add/remove request, so onResponseData can ignore a response to any earlier
     * request.
     */
    public String pendingRequestTag;

    /**
     * Restores the tip placeholder three seconds after a reveal.
     */
    public TipTimer tipTimer;
    /**
     * The current item of activity.listeningItems; checkAnswer writes ExerciseScore5,
     * ExerciseAnswer and Submited back into this same map.
     */
    public HashMap<String, Object> exerData;
    public MediaPlayer audioPlayer;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TAG and layoutId are inherited fields that must name this screen before the base class
        // uses them.
        TAG = "ExerType3";
        layoutId = R.layout.fragment_exertype3;
        return inflater.inflate(R.layout.fragment_exertype3, container, false);
    }
    /**
     * Finds the word under a touch by comparing raw screen coordinates with each child's screen
     * rectangle, because all touches arrive at dragLayout and not at the words themselves.
     */
    public class DragTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Tag links used below: a candidate's tag is its floating copy, the copy's tag is the
            // candidate, and a filled slot's tag is the copy placed in it (null when blank).
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Candidates are searched before slots; the first child whose rectangle holds
                    // the point wins, and edges are excluded by the strict comparisons.
                    float rawX = event.getRawX(),rawY = event.getRawY();
                    int[] screenPos = new int[2];

                    TextView vWord=null,vQword,answerWord;
                    boolean buttonPressed=false;
                    int childCount=answerWords.getChildCount();
                    //在备选词语集中寻找按钮
                    for (int i=0;i<childCount;i++) {
                        TextView child=(TextView)answerWords.getChildAt(i);
                        child.getLocationOnScreen(screenPos);
                        if (rawX>screenPos[0] && rawX<screenPos[0]+child.getWidth() && rawY>screenPos[1] && rawY<screenPos[1]+child.getHeight()){
                            vWord=child;
                            buttonPressed=true;
                            break;
                        }
                    }
                    //如果未点击备选词语按钮，在问题词语集中寻找按钮
                    if (!buttonPressed) {
                        childCount=questionWords.getChildCount();
                        for (int i=0;i<childCount;i++) {
                            TextView child=(TextView)questionWords.getChildAt(i);
                            child.getLocationOnScreen(screenPos);
                            if (rawX>screenPos[0] && rawX<screenPos[0]+child.getWidth() && rawY>screenPos[1] && rawY<screenPos[1]+child.getHeight()){
                                vWord=child;
                                break;
                            }
                        }
                        // A touch that misses every word returns true without setting draggedView,
                        // so the later move and up events are ignored.
                        if (vWord==null) return true;
                        //空格中没有放入词语
                        if (!(vWord.getTag() instanceof TextView)) return true;
                    }
                    // A candidate that is invisible has already been placed in a slot, so it
                    // cannot be dragged from the candidate row.
                    if (vWord.getVisibility()==View.INVISIBLE) return true;

                    //找到按下的词语按钮，开始拖动
                    if (buttonPressed) {
                        //备选词语集
                        vQword=(TextView)vWord.getTag();
                        //词语按钮要暂时隐藏（产生词语悬空效果）
                        vWord.setVisibility(View.INVISIBLE);

                        //设置拖动词语相对于父视图的左上角坐标
                        vQword.setX(vWord.getX()+answerWords.getX());
                        // The copy is placed at the word's offset inside its row plus the row's
                        // own offset, so it appears exactly over the hidden word.
                        vQword.setY(vWord.getY()+answerWords.getY());
                        //显示拖动词语
                        vQword.setVisibility(View.VISIBLE);
                        draggedView=vQword;
                    }else {
                        //问题词语集
                        vQword=(TextView)vWord.getTag();
                        // Picking a word out of a slot: the slot's copy is lifted again and its
                        // candidate stays hidden until the drop decides where it goes.
                        answerWord=(TextView)vQword.getTag();
                        //问题词语恢复为空格（保留标点）
                        String wordText=vWord.getText().toString();
                        // Only the last character is kept as punctuation; for a slot showing
                        // "dog," the slot becomes "_____,".
                        String punc=wordText.substring(wordText.length()-1);
                        if (punc.equals(".")
                                || punc.equals("?")
                                || punc.equals("!")
                                || punc.equals(",")
                                || punc.equals("。")
                                || punc.equals("？")
                                || punc.equals("！")
                                || punc.equals("，")) {
                            vWord.setText(AudioConverter.join("_____",punc).toString());
                        } else {
                            vWord.setText("_____");
                        }
                        // Clearing the tag marks the slot as blank for the next touch and for
                        // drops.
                        vWord.setTag(null);

                        //设置拖动词语相对于父视图的左上角坐标
                        vQword.setX(vWord.getX()+questionWords.getX());
                        vQword.setY(vWord.getY()+questionWords.getY());
                        //显示拖动词语
                        vQword.setVisibility(View.VISIBLE);
                        answerWord.setVisibility(View.INVISIBLE);
                        draggedView=vQword;
                    }
                    //点击坐标，拖动检测
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (draggedView==null) return false;

                    // dx and dy are the finger's movement since the last event, with the sign
                    // reversed; subtracting them from the copy's position moves the copy by the
                    // same amount.
                    float dx = lastRawX - event.getRawX();
                    float dy = lastRawY - event.getRawY();

                    float newY = draggedView.getY() - dy;
                    float newX = draggedView.getX() - dx;

                    // 边界检测
                    newY=newY<0?0:(newY > viewHeight - draggedView.getHeight()?viewHeight - draggedView.getHeight():newY);
                    newX=newX<0?0:(newX > viewWidth - draggedView.getWidth()?viewWidth - draggedView.getWidth():newX);

                    draggedView.setY(newY);
                    draggedView.setX(newX);
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    return true;
                // A cancelled gesture shows the candidate in the row again and hides the copy; a
                // slot it was taken from stays blank.
                case MotionEvent.ACTION_CANCEL:
                    if (draggedView==null) return false;
                    //拖动被取消，被拖动的按钮回到初始位置
                    answerWord = (TextView)draggedView.getTag();
                    answerWord.setVisibility(View.VISIBLE);
                    draggedView.setVisibility(View.INVISIBLE);
                    draggedView = null;
                    return true;
                case MotionEvent.ACTION_UP:
                    //拖动停止
                    if (draggedView==null) return false;

                    rawX = event.getRawX();
                    rawY = event.getRawY();
                    // The drop target is found by the area of overlap between the copy's visible
                    // rectangle and each slot's visible rectangle.
                    Rect draggedButtonRect = new Rect();
                    draggedView.getGlobalVisibleRect(draggedButtonRect);
                    double currentMaxOverlapArea = 0,overlapArea=0,qview_square=0,qview_size;

                    int located=0;

                    childCount=questionWords.getChildCount();

                    for (int i=0;i<childCount;i++) {
                        vQword=(TextView)questionWords.getChildAt(i);
                        //问题词按钮获取自身区域
                        Rect questionButtonRect = new Rect();
                        vQword.getGlobalVisibleRect(questionButtonRect);
                        //计算重叠区域
                        overlapArea = MathTools.CalculateOverlapArea(draggedButtonRect, questionButtonRect);
                        //计算重叠面积中较大的一个，并保存为当前最大重叠面积
                        if (overlapArea > currentMaxOverlapArea) {
                            currentMaxOverlapArea = overlapArea;
                            qview_size = questionButtonRect.width() * questionButtonRect.height();
                            qview_square = qview_size;
                            located = i;
                        }
                    }

                    //判断重叠面积是否大于【拖动词语尺寸的一半】或者【问题词语框尺寸的一半】来确认落点位置
                    if (currentMaxOverlapArea > 1 && (currentMaxOverlapArea > draggedButtonRect.width() * draggedButtonRect.height() * 0.5 || currentMaxOverlapArea > qview_square * 0.5)) {
                        vQword = (TextView)questionWords.getChildAt(located);
                    }
                    else vQword = null;

                    //如果没有最大值说明没有落点，否则拖动成功，更新问题词语框
                    if (vQword != null) {
                        // Each accepted drop adds to hintCount, which lowers the bonus part of the
                        // score in checkAnswer.
                        hintCount++;
                        // Dropping onto a filled slot sends the word that was there back to the
                        // candidate row.
                        if (vQword.getTag() != null) {
                            vWord = (TextView) vQword.getTag();
                            answerWord = (TextView)vWord.getTag();
                            //原词还原到待选词语列表
                            answerWord.setVisibility(View.VISIBLE);
                            vWord.setVisibility(View.INVISIBLE);
                        }
                        vQword.setTag(draggedView);
                        String questionText1=vQword.getText().toString();
                        String questionText2=draggedView.getText().toString();
                        // The slot keeps its trailing punctuation; candidates have it stripped
                        // when they are built, so "cat" dropped on "_____." shows "cat.".
                        String punc=questionText1.substring(questionText1.length()-1);
                        if (punc.equals(".")
                                || punc.equals("?")
                                || punc.equals("!")
                                || punc.equals(",")
                                || punc.equals("。")
                                || punc.equals("？")
                                || punc.equals("！")
                                || punc.equals("，")) {
                            questionText2=AudioConverter.join(questionText2,punc).toString();
                        }
                        vQword.setText(questionText2);
                        ((TextView)draggedView.getTag()).setVisibility(View.INVISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);

                        draggedView = null;
                        questionWords.postInvalidate();
                    }
                    else {
                        ((TextView)draggedView.getTag()).setVisibility(View.VISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView=null;
                    }

                    return true;
            }
            return false;
        }
    }
    /**
     * Only the placeholder text reacts to clicks, so once the question text or the correct answer
     * is showing, further clicks do nothing.
     */
    public class TipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            TextView view=tipText;
            if (view.getText().equals("点击提示")) {
                // Each reveal also counts toward hintCount.
                hintCount++;
                String tips=(String)(exerData.get("Question"));
                // When Question is empty the placeholder stays, but the timer is still restarted.
                if (!TextUtils.isEmpty(tips)) view.setText(tips);
                //倒计时结束后恢复提示文字
                tipTimer.cancel(); // 重置计时器
                tipTimer.start(); // 开始计时
            }
        }
    }

    /**
     * The interval equals the duration, so onTick has nothing to do and only onFinish matters.
     */
    public class TipTimer extends CountDownTimer{
        public TipTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // 计时结束后恢复原始文本
            if (getActivity() == null) return;
            if (tipText != null) {
                tipText.setText("点击提示");
            }
        }
    }
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The previous button is invisible on the first question; the index is still kept from
            // going below 0.
            if (v == prevButton) {
                activity.playClickSound();
                if (activity.exerciseIndex > 0) activity.exerciseIndex--;
                navigateToQuestion(exerType3.this, activity.exerciseIndex);
            } else if (v == nextButton) {
                activity.playClickSound();
                // The answer is scored before leaving; the button text set in onViewCreated
                // chooses between the next question and the finish screen.
                checkAnswer(exerType3.this);
                // The button reads "继续" only when exerciseIndex is not the last index, so the increment
                // below stays inside listeningItems.
                if (nextButton.getText().equals("继续")) {
                    activity.exerciseIndex++;
                    navigateToQuestion(exerType3.this, activity.exerciseIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null,null);
                }
            }
        }
    }
    /**
     * Lists every item title in a popup and jumps to the chosen one.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // No menu is built before the item list exists.
            if (activity.listeningItems == null) return;
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();

            //添加列表项
            int itemCount = activity.listeningItems.size();
            String title;
            for (int i = 0; i < itemCount; ++i) {
                title = (String) activity.listeningItems.get(i).get("Title");
                //id从1开始，order从0开始
                menu.add(0,i+1,i,title);
            }

            // 设置菜单项点击事件
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // 处理点击事件
                    int qIndex=AudioConverter.findMenuIndex(activity,item,1);
                    // The shared index is updated before navigating so the target fragment loads
                    // the chosen item.
                    activity.exerciseIndex=qIndex;
                    navigateToQuestion(exerType3.this, qIndex);
                    return true;
                }
            });
            popupMenu.show();
        }
    }
    /**
     * Maps the item's QType to a destination. Types 11 and 13 share a screen, and any unlisted
     * type returns without navigating, while callers have already changed exerciseIndex.
     */
    public static void navigateToQuestion(exerType3 fragment, int questionIndex) {
        HashMap<String, Object> qExer = fragment.activity.listeningItems.get(questionIndex);
        int qType = (int)(qExer.get("QType"));
        int qId = 0;
        switch (qType) {
            case 1:
                qId = R.id.id_exertype1;
                break;
            case 2:
                qId = R.id.id_exertype2;
                break;
            case 3:
                qId = R.id.id_exertype3;
                break;
            case 4:
                qId = R.id.id_exertype4;
                break;
            case 5:
                qId = R.id.id_exertype5;
                break;
            case 6:
                qId = R.id.id_exertype6;
                break;
            case 7:
                qId = R.id.id_exertype7;
                break;
            case 8:
                qId = R.id.id_exertype8;
                break;
            case 9:
                qId = R.id.id_exertype9;
                break;
            case 11:
            case 13:
                qId = R.id.id_exertype11;
                break;
            case 14:
                qId = R.id.id_exertype14;
                break;
            case 15:
                qId = R.id.id_exertype15;
                break;
            case 16:
                qId = R.id.id_exertype16;
                break;
            default:
                return;
        }
        fragment.activity.navController.navigate(qId, null,null);
    }
    /**
     * Scores the current slot contents against the answer tokens, colours each slot right or
     * wrong, and saves and submits the result.
     */
    public static void checkAnswer(exerType3 fragment) {
        String answerText = (String) (fragment.exerData.get("Answer"));
        if (answerText == null || answerText.trim().length() <= 0) return;
        // An item that already has a score is not scored again unless the user dropped a word or
        // revealed the tip on this screen.
        if (fragment.hintCount == 0 && fragment.exerData.containsKey("ExerciseScore5")
                && (int)(fragment.exerData.get("ExerciseScore5")) >= 0) return;

        // Slot i is compared with token i, so this relies on onViewCreated having built one slot
        // per token in the same order.
        String[] answerArray = answerText.split("\\^");
        String answer;
        String userAnswer;
        TextView wordtv;
        int correctCount=0;
        int wordCount = answerArray.length;
        StringBuilder userAnswers = new StringBuilder();
        for (int i = 0; i < wordCount; i++) {
            int resId;
            answer = answerArray[i].trim();
            wordtv = (TextView) fragment.questionWords.getChildAt(i);
            userAnswer=wordtv.getText().toString();
            userAnswers.append(userAnswer).append("^");
            //回答正确
            if (userAnswer.trim().equals(answer)) {
                correctCount += 1;
                resId = R.drawable.shape_wordquestionright;
            } else {
                resId = R.drawable.shape_wordquestionwrong;
            }
            wordtv.setBackgroundResource(resId);
        }
        // Removes the trailing "^" added after the last slot.
        userAnswer = userAnswers.substring(0, userAnswers.length() - 1);
        //检查答案，计算得分，保存答题记录
        //5分制计算
        int exerciseScore = MathTools.get5Score(fragment.hintCount > 0
                ? (double) correctCount*60/ (double) wordCount + (double)correctCount*40/(double)fragment.hintCount
                : (double) correctCount*60/ (double) wordCount);
        // Scores of 3 or more show image level 1, lower scores level 0; level 2 is used for
        // unanswered items.
        if (exerciseScore>=3)
            fragment.statusImage.setImageLevel(1);
        else
            fragment.statusImage.setImageLevel(0);

        fragment.exerData.put("ExerciseScore5", exerciseScore);
        fragment.exerData.put("ExerciseAnswer", userAnswer);

        //检查答案，显示正确答案
        String tipText = "正确答案："+answerText.replace("^"," ");
        fragment.tipText.setText(tipText);
        //更新练习记录
        if (fragment.activity.gameItems != null && fragment.activity.exerciseUnitIndex>=0 && fragment.activity.exerciseBookId > 0) {
            HashMap<String,Object> previousData=fragment.activity.gameItems.get(fragment.activity.exerciseUnitIndex);
            previousData.put("DataUpdate",1);
        }
        //当前练习题目提交
        if (fragment.activity.exerciseBookId>0) {
            int eId=(int)(fragment.exerData.get("ID"));
            //保存答案
            HashMap<String,String> param=new HashMap<String,String>();
            param.put("unitid",String.valueOf(fragment.activity.exerciseBookId));
            param.put("exerindex",String.valueOf(fragment.activity.exerciseIndex));
            param.put("exerid",String.valueOf(eId));
            param.put("score5",String.valueOf(exerciseScore));
            param.put("score100","0");
            param.put("answer",userAnswer);
            // Request code 29 is not handled in onResponseData here.
            new HttpRequestTask("https://service.example/v3/exerdata/submitexer", 29, param, fragment.activity).executeOnExecutor(taskExecutor);
        }
        // Marks the item as answered in the shared item map.
        fragment.exerData.put("Submited",1);
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // An index past the list or a missing entry sends the user out: to the mistake book when
        // exerciseBookId is -200, otherwise to the start screen. This happens before any view is set
        // up.
        if (activity.exerciseIndex >= activity.listeningItems.size() || (exerData=activity.listeningItems.get(activity.exerciseIndex))==null) {
            int tabId;
            if (activity.exerciseBookId==-200) tabId=R.id.id_exerbook; else tabId=R.id.id_exerstart;
            activity.navController.navigate(tabId, null,null);
            return;
        }
        // The base view setup runs only after the index check, so the early exit above returns
        // before it.
        super.onViewCreated(view, savedInstanceState);
        audioPlayer=new MediaPlayer();
        TextView title=rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button gobackButton = rootView.findViewById(R.id.btGoback);
        statusImage=rootView.findViewById(R.id.ivIfdo);
        questionWords=rootView.findViewById(R.id.wwQuestion);
        answerWords=rootView.findViewById(R.id.wwAnswer);
        dragLayout=rootView.findViewById(R.id.rlDrag);
        // Width and height are only known after layout, so they are read in a posted runnable;
        // until then the drag bounds are zero.
        dragLayout.post(new Runnable() {
            @Override
            public void run() {
                viewHeight = dragLayout.getHeight();
                viewWidth = dragLayout.getWidth();
            }
        });
        dragLayout.setOnTouchListener(new DragTouchListener());
        // Reset for each view, so a previously scored item is rescored only after new activity on
        // this screen.
        hintCount=0;
        //返回
        ImageView back = rootView.findViewById(R.id.ivBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                int gotoId;
                // A dialogIndex of 0 goes back to the mistake book or the test list. Otherwise it
                // goes to the finish screen, the same target as the go-back button.
                if (activity.dialogIndex == 0) {
                    if (activity.exerciseBookId == -200) gotoId = R.id.id_exerbook; else gotoId=R.id.id_ceyan;
                } else {
                    gotoId = R.id.id_exerfinish;
                }
                activity.navController.navigate(gotoId, null,null);
            }
        });

        //创建PopupMenu
        ImageView more = rootView.findViewById(R.id.ivMenu);
        more.setOnClickListener(new MenuClickListener());
        //标题
        int mapSize=activity.listeningItems.size();
        // Shows the 1-based position, for example " 3/10" for index 2 of 10 items.
        String tvtitle="同步测验（排序题）"+String.format(Locale.CHINESE," %d/%d", (activity.exerciseIndex+1), mapSize);
        title.setText(tvtitle);
        //初始化“上一题”和“下一题”按钮
        prevButton.setText("上一题");
        if (activity.exerciseIndex==0) prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);
        // NavClickListener reads this text to decide between moving on and finishing.
        if (activity.exerciseIndex==mapSize-1) nextButton.setText("结束");
        else nextButton.setText("继续");
        //“返回”按钮
        Space spBack = rootView.findViewById(R.id.spGoback);
        // The go-back button and its spacer only appear when dialogIndex is not 0.
        if (activity.dialogIndex == 0) {
            gobackButton.setVisibility(View.GONE);
            spBack.setVisibility(View.GONE);
        } else {
            gobackButton.setVisibility(View.VISIBLE);
            spBack.setVisibility(View.VISIBLE);
            gobackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null,null);
                }
            });
        }
        //训练说明
        TextView tvExer = rootView.findViewById(R.id.tvExerciseInfo);
        tvExer.setText("拖动单词到空格排序，放错重新拖放。");
        //单词显示
        String answerText = (String) (exerData.get("Answer"));
        // Without an Answer no slots, candidates, tip text or timer are created.
        if (answerText != null && answerText.trim().length() > 0) {

            String[] answerArray = answerText.split("\\^");
            String answer, underline;
            TextView wordtv;
            int wordCount = answerArray.length;
            for (int i = 0; i < wordCount; i++) {
                answer = answerArray[i].trim();
                underline = "_____";
                wordtv = new TextView(activity);
                wordtv.setGravity(Gravity.CENTER);
                wordtv.setPadding(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                wordtv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                wordtv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                // A token ending in one of the listed punctuation marks keeps that mark after the
                // blank, for example "dog," becomes "_____,".
                String symbol = answer.substring(answer.length() - 1);
                if (symbol.equals(".")
                        || symbol.equals("?")
                        || symbol.equals("!")
                        || symbol.equals(",")
                        || symbol.equals("。")
                        || symbol.equals("？")
                        || symbol.equals("！")
                        || symbol.equals("，")) {
                    underline = AudioConverter.join(underline, symbol).toString();
                }
                wordtv.setText(underline);
                wordtv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                wordtv.setBackgroundResource(R.drawable.shape_wordquestion);
                questionWords.addView(wordtv);
            }
            //注册点击事件
            tipText= rootView.findViewById(R.id.tvTips);
            tipText.setText("点击提示");
            tipText.setOnClickListener(new TipClickListener());
            // Duration and interval are both 3000 ms.
            tipTimer=new TipTimer(3000, 3000);
            // An item scored before shows its status and, when a stored answer exists, its slot
            // texts and colours plus the correct answer.
            if (exerData.containsKey("ExerciseScore5") && (int)(exerData.get("ExerciseScore5"))>=0) {
                int answerScore = (int)(exerData.get("ExerciseScore5"));
                if (answerScore>=0) {
                    if (answerScore>=3) statusImage.setImageLevel(1);
                    else statusImage.setImageLevel(0);
                }
                else {
                    statusImage.setImageLevel(2);
                }
                String userAnswer = (String)(exerData.get("ExerciseAnswer"));
                if (userAnswer != null && userAnswer.trim().length() > 0) {
                    // Restored slots get text but no tag, so touching them starts no drag and all
                    // candidates stay available.
                    String[] answers=userAnswer.split("\\^");
                    for (int i = 0; i < wordCount; i++) {
                        int resId;
                        String ans = answerArray[i].trim();
                        wordtv = (TextView) questionWords.getChildAt(i);
                        answer=answers[i];
                        wordtv.setText(answer);
                        //回答正确
                        if (answer.trim().equals(ans)) {
                            resId = R.drawable.shape_wordquestionright;
                        } else {
                            resId = R.drawable.shape_wordquestionwrong;
                        }
                        wordtv.setBackgroundResource(resId);
                    }
                }
                tipText.setText(AudioConverter.newBuilder("正确答案：").append(answerText.replace("^"," ")).toString());
            } else {
                statusImage.setImageLevel(2);
            }
            //答案乱序
            List<String> shuffledList = Arrays.asList(answerArray);
            Collections.shuffle(shuffledList);
            wordCount = shuffledList.size();
            for (int i = 0; i < wordCount; i++) {
                String vt = shuffledList.get(i).trim();
                //待选单词
                wordtv = new TextView(activity);
                wordtv.setGravity(Gravity.CENTER);
                wordtv.setPadding(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                wordtv.setLayoutParams(params);
                wordtv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                String symbol = vt.substring(vt.length() - 1);
                if (symbol.equals(".")
                        || symbol.equals("?")
                        || symbol.equals("!")
                        || symbol.equals(",")
                        || symbol.equals("。")
                        || symbol.equals("？")
                        || symbol.equals("！")
                        || symbol.equals("，")) {
                    // The trailing punctuation is dropped from the candidate, because the slot
                    // supplies it when the word is dropped.
                    vt = vt.substring(0, vt.length() - 1);
                }
                wordtv.setText(vt);
                wordtv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                wordtv.setBackgroundResource(R.drawable.shape_clicktext);
                answerWords.addView(wordtv);
                //拖动单词
                TextView draggableWord = new TextView(activity);
                draggableWord.setGravity(Gravity.CENTER);
                draggableWord.setPadding(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                draggableWord.setLayoutParams(params);
                draggableWord.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                draggableWord.setText(vt);
                draggableWord.setTextColor(getResources().getColor(R.color.colorAndroidText));
                draggableWord.setBackgroundResource(R.drawable.shape_clicktext);
                // The floating copy stays hidden until a drag starts from its candidate or from
                // the slot holding it.
                draggableWord.setVisibility(View.INVISIBLE);
                dragLayout.addView(draggableWord);
                // The two-way tag link lets the touch listener go from a candidate to its copy and
                // back.
                wordtv.setTag(draggableWord);
                draggableWord.setTag(wordtv);
            }
        }
        //添加至错题本
        int questionId=(int)exerData.get("ID");
        Button btAddexercise = rootView.findViewById(R.id.btAddexercise);
        // exerciseBookId -200 is the mistake book, so this button removes the question there and adds
        // it everywhere else.
        if (activity.exerciseBookId == -200) {
            btAddexercise.setText("移出错题本");
            Drawable d = getResources().getDrawable(R.drawable.ic_remove_word);
            d.setBounds(
                    0, 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24)
            );
            btAddexercise.setCompoundDrawables(null, d, null, null);
        } else {
            btAddexercise.setText("加入错题本");
            Drawable d = getResources().getDrawable(R.drawable.ic_add_word);
            d.setBounds(
                    0, 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24)
            );
            btAddexercise.setCompoundDrawables(null, d, null, null);
        }
        btAddexercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-positive question ID sends no request.
                if (questionId>0) {
                    activity.m_Loading = true;
                    HashMap<String,String> param=new HashMap<String,String>();
                    param.put("exerid",String.valueOf(questionId));
                    param.put("unitid",String.valueOf(activity.exerciseBookId));
                    HttpRequestTask task=new HttpRequestTask("https://service.example/v3/exerdata/addexercise", 77, param, activity);
                    // Storing the tag before the task starts lets onResponseData accept only the
                    // latest request's reply.
                    pendingRequestTag = task.requestTag;
                    task.executeOnExecutor(taskExecutor);
                    //在onRequestResult中处理请求结果
                }
            }
        });

        //注册点击事件
        NavClickListener navClickListener = new NavClickListener();
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        Button btnOkay=rootView.findViewById(R.id.btOK);
        // Swaps the button background on press and release, and on release or cancel plays the
        // item's audio and scores the answer.
        btnOkay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // 点击时的背景
                    v.setBackgroundResource(R.drawable.gradual_yellow_d);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // 松开时的背景
                    v.setBackgroundResource(R.drawable.gradual_yellow);
                    String audio=(String)exerData.get("Media");
                    // A Media value of three characters or fewer is treated as no audio, and only
                    // the click sound plays.
                    if (audio==null || audio.length() <= 3) {
                        activity.playClickSound();
                    }
                    else {
                        // The player is null after onDestroyView, so no playback starts then.
                        if (audioPlayer != null) {
                            if (audioPlayer.isPlaying()) audioPlayer.stop();
                            // reset returns the player to its idle state so setDataSource can be
                            // called again on repeated presses.
                            audioPlayer.reset();
                            try {
                                // The file is looked up under the app files folder, in the book
                                // folder for the selected group, inside its audio subfolder.
                                audioPlayer.setDataSource(MainApp.filesDir+"/book"+MainApp.settings.selectedGroupId+"/audio/"+audio);
                                audioPlayer.prepare();
                                audioPlayer.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Scoring runs on cancel too, not only on release.
                    checkAnswer(exerType3.this);
                }
                return false; // 返回false表示不消费事件，这样OnClick监听器仍然会被触发
            }
        });
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Release the player and set it to null so the touch handler skips playback, and stop the
        // timer so onFinish cannot touch old views.
        destroyed = true;
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) audioPlayer.stop();
            audioPlayer.release();
            audioPlayer=null;
        }
        if (tipTimer != null) tipTimer.cancel(); // 停止计时器
    }
    @Override
    public void onResponseData(int requestCode,String requestTag,JSONArray json, String result, byte[] bytes) {
        // Only the add/remove-mistake-book request (code 77) is handled here.
        if (requestCode == 77) {
            // Replies to any earlier add/remove request are dropped.
            if (!requestTag.equals(pendingRequestTag)) return;
            String msg;
            String addWord;
            if (activity.exerciseBookId==-200) addWord="移出"; else addWord="添加";
            // Only a result of exactly "OK" counts as success; any other text shows the retry
            // message.
            if (result.equals("OK")) {
                msg = AudioConverter.newBuilder(addWord).append("错题本成功。").toString();
            } else {
                msg = AudioConverter.join("未能正确",addWord).append("错题本，请稍后再试。").toString();
            }
            Toast.makeText(activity,msg,Toast.LENGTH_SHORT).show();
        }
    }
}
