/*
 * Shows one cloze exercise, the entry at activity.exerciseIndex in activity.listeningItems, as a
 * prompt plus one column of lettered options for each blank. onViewCreated builds the views and
 * tags each blank's option layout with an OptionHolder, which OptionTouchListener updates as the
 * user picks. gradeAndSubmit later walks those same holders to mark answers and score them. It
 * writes the score and answer string back into exerciseData and posts them when exerciseBookId is
 * positive. navigateToExercise moves between entries by their QType. A separate request adds or
 * removes the entry from a mistake book, and its reply is matched in onResponseData.
 */
package com.brineria.xgntbkt.columns.ceyan;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import app.audio.recording.TaskExecutors;
import app.audio.recording.HttpRequestTask;
import app.common.text.AudioConverter;
import com.brineria.xgntbkt.utilitis.MathTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * A fragment whose shared state lives on the hosting activity: activity.listeningItems,
 * exerciseIndex, exerciseBookId, dialogIndex and navController decide what it shows and where it
 * navigates.
 */
public class exerType16 extends TaskExecutors {
    /**
     * Tag of the latest add/remove request started by the add button; onResponseData drops any
     * reply whose token differs, so only the newest request shows a toast.
     */
    public String requestToken;
    public boolean isResumed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TAG and layoutId are set before inflating the layout so they are already in place when
        // the base class's later callbacks run.
        TAG = "ExerType16";
        layoutId = R.layout.fragment_exertype16;
        return inflater.inflate(R.layout.fragment_exertype16,container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    /**
     * The current entry map. Keys read here include ID, Prompt, Items, Answer, Note,
     * ExerciseScore5 and ExerciseAnswer; gradeAndSubmit writes ExerciseScore5, ExerciseAnswer and
     * Submited back into the same map.
     */
    public HashMap<String,Object> exerciseData;
    /**
     * Holds, in order for each blank: a number TextView, a LinearLayout of options tagged with an
     * OptionHolder, an optional note TextView, and a divider View. gradeAndSubmit depends on only
     * the option layouts being LinearLayouts.
     */
    public LinearLayout questionsContainer;
    public Button prevButton;
    public Button nextButton;
    /**
     * Its image level is 1 for a score of 3 or more out of 5, 0 for a lower score, and 2 when no
     * score is stored yet.
     */
    public ImageView resultIcon;

    @Override
    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // An index past the end of listeningItems or a null entry sends the user back. With
        // exerciseBookId -200 it goes to id_exerbook, otherwise to id_exerstart. The method
        // returns before super.onViewCreated, so none of the views below are looked up.
        boolean Bad=false;
        if (activity.exerciseIndex<activity.listeningItems.size()) {
            exerciseData=activity.listeningItems.get(activity.exerciseIndex);
            if (exerciseData==null) Bad=true;
        } else Bad=true;
        if (Bad) {
            int restID= activity.exerciseBookId == -200 ? R.id.id_exerbook : R.id.id_exerstart;
            activity.navController.navigate(restID, null,null);
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        TextView title= rootView.findViewById(R.id.tvTitle);
        prevButton= rootView.findViewById(R.id.btPre);
        nextButton= rootView.findViewById(R.id.btNxt);
        Button gobackButton= rootView.findViewById(R.id.btGoback);
        resultIcon= rootView.findViewById(R.id.ivIfdo);
        //***
        questionsContainer= rootView.findViewById(R.id.llQuestions);
        //***
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                int resID=0;
                // With dialogIndex 0 the back button returns to the book or the test list. Otherwise
                // it goes to the finish screen, like the go-back button.
                if (activity.dialogIndex==0) resID=(activity.exerciseBookId==-200) ? R.id.id_exerbook : R.id.id_ceyan;
                else  resID=R.id.id_exerfinish;
                activity.navController.navigate(resID, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        // The title shows a 1-based position, e.g. exerciseIndex 2 of 5 entries reads 3/5.
        int exerciseTotal= activity.listeningItems.size();
        title.setText(String.format(Locale.CHINESE,"同步测验（完形填空） %d/%d",activity.exerciseIndex+1, exerciseTotal));
        prevButton.setText("上一题");
        if (activity.exerciseIndex==0) prevButton.setVisibility(View.INVISIBLE); else prevButton.setVisibility(View.VISIBLE);
        // The next button's label also drives NavClickListener: 结束 (end) on the last entry leads
        // to the finish screen, 继续 (continue) advances the index.
        if (activity.exerciseIndex==exerciseTotal-1) nextButton.setText("结束"); else nextButton.setText("继续");
        Space space= rootView.findViewById(R.id.spGoback);
        // The go-back button and its spacer appear only when dialogIndex is non-zero, matching the
        // back arrow's choice of the finish screen in that case.
        if (activity.dialogIndex==0) {
            gobackButton.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        } else {
            gobackButton.setVisibility(View.VISIBLE);
            space.setVisibility(View.VISIBLE);
            gobackButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    activity.navController.navigate(R.id.id_exerfinish,null,null);
                                                }
                                            }
            );
        }
        TextView exerciseInfo= rootView.findViewById(R.id.tvExerciseInfo);
        exerciseInfo.setText("    请为空格处选择最恰当的选项完成文章。");
        //***
        NavClickListener navClickListener = new NavClickListener();
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);
        //***
        ConfirmTouchListener confirmListener= new ConfirmTouchListener();
        // Grading is wired through a touch listener rather than a click listener, so it fires on
        // ACTION_UP and also on ACTION_CANCEL (see ConfirmTouchListener).
        Button button= rootView.findViewById(R.id.btOK);
        button.setText("确认");
        button.setOnTouchListener(confirmListener);
        // Read once as a final local so the add-button listener can capture it; the cast assumes
        // the ID value is an Integer.
        final int exerciseId= (int) exerciseData.get("ID");
        Button addButton=rootView.findViewById(R.id.btAddexercise);
        // With exerciseBookId -200 the button offers removal (移出错题本); otherwise it offers adding.
        // onResponseData picks its toast text by the same test.
        if (activity.exerciseBookId==-200) {
            addButton.setText("移出错题本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addButton.setCompoundDrawables(null,drawable,null,null);
        } else {
            addButton.setText("加入错题本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addButton.setCompoundDrawables(null,drawable,null,null);
        }
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // IDs of 0 or below send no request. m_Loading is raised before the request is
                // queued.
                if (exerciseId <= 0) return;
                activity.m_Loading=true;
                HashMap<String,String> mapData=new HashMap<>();
                mapData.put("exerid",String.valueOf(exerciseId));
                mapData.put("unitid", String.valueOf(activity.exerciseBookId));
                // Request action 77 is the number onResponseData filters on. The entry ID and
                // exerciseBookId are sent as exerid and unitid.
                final HttpRequestTask task=new HttpRequestTask("https://app.exercise-platform.example/v3/exerdata/addexercise",77,mapData,activity);
                // The token is saved so onResponseData can match the reply to this request.
                requestToken=task.requestTag;
                task.executeOnExecutor(TaskExecutors.taskExecutor);
            }
        });
        //***
        final TextView prompt=rootView.findViewById(R.id.tvPrompt);
        String tmpString= (String) exerciseData.get("Prompt");
        if (!TextUtils.isEmpty(tmpString)) {
            // Each run of five underscores, the blank marker, gets a highlighted background span
            // before the HTML is parsed into the prompt.
            prompt.setText(Html.fromHtml(tmpString.replace("_____","<span style=\"background-color: #BDFD60;\">_____</span>")));
            // The prompt's height can only be measured after layout, so it is read in a
            // global-layout callback. With a screenHeight of 2000 the cap is 600 px, and a 900 px
            // prompt would be set to 600 and scroll.
            prompt.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // 移除监听器，避免重复调用
                    prompt.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // 获取 TextView 的真实高度
                    int height = prompt.getMeasuredHeight();
                    // The prompt is capped at 0.3 of MainApp.screenHeight. A taller prompt is shrunk
                    // to that height and made scrollable.
                    int maxHeight=(int)(MainApp.screenHeight*0.3);
                    // 判断高度是否超过最大高度
                    if (height > maxHeight) {
                        // 高度超过最大值，设置为最大高度，并启用滚动
                        prompt.setHeight(maxHeight);
                        prompt.setMovementMethod(LinkMovementMethod.getInstance()); // 设置滚动
                    }
                }
            });
        }
        String potionData= (String) exerciseData.get("Items");
        String keyData= (String) exerciseData.get("Answer");
        String noteData= (String) exerciseData.get("Note");
        // Items, Answer and Note are parallel "^"-separated lists, one element per blank. Without
        // non-empty Items and Answer and a non-null Note, no blanks are built at all.
        if (!TextUtils.isEmpty(potionData) && !TextUtils.isEmpty(keyData) && noteData!=null) {
            boolean userData= false;
            String[] userAnswers=null;
            // 检查是否已提交过答案
            if (exerciseData.containsKey("ExerciseScore5") && (int)exerciseData.get("ExerciseScore5")>=0) {
                // A stored score of 0 or more means the entry was graded before. The saved
                // "^"-separated answer indexes are then restored and shown with marks, and the
                // notes are made visible.
                int grade= (int)exerciseData.get("ExerciseScore5");
                if (grade>=0) {
                    if (grade>=3) resultIcon.setImageLevel(1); else resultIcon.setImageLevel(0);
                    // 获取用户的答案
                    tmpString= (String) exerciseData.get("ExerciseAnswer");
                    if (tmpString!=null) {
                        userData= true;
                        // Each element is a chosen option index, with -1 for a blank left
                        // unanswered, as written by gradeAndSubmit.
                        userAnswers=tmpString.split("\\^");
                    }
                }
            } else resultIcon.setImageLevel(2);
            // 边距
            int appSize4=getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
            // 响应用户选择答案
            OptionTouchListener optionListener=new OptionTouchListener();
            // 分解选项、答案。结果
            String[] itemListArray=potionData.split("\\^");
            // When Answer has fewer elements than Items, the extra blanks get an empty options
            // layout. They still count in gradeAndSubmit's total but can never be right.
            String[] keyListArray=keyData.split("\\^");
            String[] noteListArray=noteData.split("\\^");
            // 创建题目、选项视图
            for (int j=0;j<itemListArray.length;j++) {
                // 控件容器
                OptionHolder optionHolder=new OptionHolder();
                // 1.题号文本
                TextView textView=new TextView(activity);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                // LayoutParams 设置视图的宽高，且该代码需要放在创建时
                LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0,getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0);
                textView.setLayoutParams(layoutParams);
                textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                // Blank numbers are 1-based, e.g. the first blank is labelled "(1).".
                textView.setText("("+(j+1)+").");
                questionsContainer.addView(textView);
                // 2.选项容器
                LinearLayout optionsLayout = new LinearLayout(activity);
                optionsLayout.setOrientation(LinearLayout.VERTICAL);
                optionsLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                // The OptionHolder tag is how both OptionTouchListener (through an option's
                // parent) and gradeAndSubmit find a blank's state.
                optionsLayout.setTag(optionHolder);
                // Right padding of 72dp leaves the options narrower than the container.
                optionsLayout.setPadding(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp72),0);
                questionsContainer.addView(optionsLayout);
                // 2.1 确保答案可用
                if (j< keyListArray.length) {
                    String item= itemListArray[j];
                    if (!TextUtils.isEmpty(item)) {
                        // 2.2 取正确选项
                        int trueOption= MathTools.strtointdef(keyListArray[j],-1);
                        optionHolder.correctIndex=trueOption;
                        // 2.3 取用户选择
                        int userOption=-1;
                        // A saved answer list shorter than the number of blanks leaves the later
                        // blanks unselected (-1).
                        if (userData && j<userAnswers.length) {
                            userOption= MathTools.strtointdef(userAnswers[j],-1);
                        }
                        optionHolder.selectedIndex=userOption;
                        // 2.4 显示用图片
                        Drawable shapeNone = activity.getDrawable(R.drawable.shape_none);
                        if (shapeNone!=null) shapeNone.setBounds(0,0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                        // 3.1 截取多个选项
                        String[] itemArray = item.split("\r\n");
                        // Options for one blank are separated by CRLF in the Items element. A
                        // blank with three lines yields options A, B and C.
                        for (int i=0;i<itemArray.length;i++) {
                            // 3.3 插入序号
                            String cItem="" + (char)(65+i) + ". " + itemArray[i];
                            // 3.2 逐个选项创建视图
                            View view_k;
                            view_k = new TextView(activity);
                            LinearLayout.LayoutParams layoutParams2 =
                                    new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams2.setMargins(0, appSize4, 0, appSize4);
                            Drawable drawable;
                            TextView textItem=(TextView)view_k;
                            textItem.setLayoutParams(layoutParams2);
                            textItem.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            textItem.setText(cItem);
                            textItem.setTextColor(Color.BLACK);
                            textItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            textItem.setPadding(0,appSize4,appSize4,appSize4);
                            textItem.setOnTouchListener(optionListener);
                            // The option's index is stored as its tag; OptionTouchListener reads
                            // it back as the new selectedIndex.
                            textItem.setTag(i);
                            // options keeps the same order as the letters, so list position equals
                            // option index for both correctIndex and selectedIndex.
                            optionHolder.options.add(textItem);
                            optionsLayout.addView(textItem);
                            // 3.4 显示答案结果
                            if (userData) {
                                // Restoring a graded entry: the chosen option gets the light-blue
                                // background and a right or wrong icon. An unchosen correct option
                                // gets the key-answer icon, and every other option gets an empty
                                // slot.
                                if (userOption==i) {
                                    textItem.setBackgroundResource(R.drawable.gradual_lblue);
                                    if (userOption==trueOption) drawable=activity.getDrawable(R.drawable.ic_right); else drawable=activity.getDrawable(R.drawable.ic_wrong);
                                    // The 16dp right/wrong icon is shifted right by 4dp inside its
                                    // bounds, and 4dp of drawable padding follows it.
                                    // gradeAndSubmit uses the same geometry.
                                    if (drawable!=null) drawable.setBounds(appSize4,0,
                                                                getResources().getDimensionPixelSize(R.dimen.App_size_dp16)+appSize4,
                                                                getResources().getDimensionPixelSize(R.dimen.App_size_dp16)
                                            );
                                    textItem.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                                } else {
                                    textItem.setBackgroundResource(R.drawable.gradual_blue);
                                    if(i==trueOption) {
                                        drawable= activity.getDrawable(R.drawable.ic_key_answer);
                                        if (drawable!=null) drawable.setBounds(0,
                                                                            0,
                                                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp20)
                                                            );
                                    } else drawable=shapeNone;
                                    textItem.setCompoundDrawablePadding(0);
                                }
                            } else {
                                drawable=shapeNone;
                                textItem.setBackgroundResource(R.drawable.gradual_blue);
                                textItem.setCompoundDrawablePadding(0);
                            }
                            // The left slot holds the mark and the right slot always holds
                            // shape_none, so option text keeps the same indent whether or not a
                            // mark is shown.
                            textItem.setCompoundDrawables(drawable,null,shapeNone,null);
                        } // for i
                        // 使用 HTML 设置文本
                        if (j<noteListArray.length) {
                            String Answer=noteListArray[j];
                            // Notes of three characters or fewer are skipped, so such a blank has
                            // a null resultView.
                            if (Answer.length()>3) {
                                View view_j = new TextView(activity);
                                TextView textAnswer = (TextView) view_j;
                                // Until the entry is graded the note stays hidden; gradeAndSubmit
                                // makes it visible.
                                if (userData) textAnswer.setVisibility(View.VISIBLE);
                                else textAnswer.setVisibility(View.GONE);
                                //***
                                LinearLayout.LayoutParams layoutParams2 =
                                        new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutParams2.setMargins(0, appSize4, 0, appSize4);
                                textAnswer.setLayoutParams(layoutParams2);
                                //***
                                textAnswer.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                textAnswer.setText(Html.fromHtml(Answer));
                                textAnswer.setPadding(0, appSize4, appSize4, appSize4);
                                optionHolder.resultView=textAnswer;
                                // The note is added to questionsContainer rather than the options
                                // layout, so it sits after the options.
                                questionsContainer.addView(view_j);
                            }
                        }
                    }
                }
                //*** 分隔线
                if (j!=itemListArray.length-1) {
                    // A 1dp divider separates blanks; the last blank gets none.
                    View divideView = new View(activity);
                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    dividerParams.setMargins(
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp12));
                    divideView.setLayoutParams(dividerParams);
                    divideView.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                    questionsContainer.addView(divideView);
                }
                //***
            }
        }
    }
    /**
     * The screen is chosen from the QType of the entry at index. The caller must already have set
     * exerciseIndex, because the new screen reads its entry from exerciseIndex.
     */
    public static void navigateToExercise(exerType16 fragment, int index) {
        int resID=0;
        // The cast assumes the entry at index has an integer QType.
        int Qtype=(int)fragment.activity.listeningItems.get(index).get("QType");
        switch (Qtype) {
            case 1 :
                resID=R.id.id_exertype1;
                break;
            case 2 :
                resID=R.id.id_exertype2;
                break;
            case 3 :
                resID=R.id.id_exertype3;
                break;
            case 4 :
                resID=R.id.id_exertype4;
                break;
            case 5 :
                resID=R.id.id_exertype5;
                break;
            case 6 :
                resID=R.id.id_exertype6;
                break;
            case 7 :
                resID=R.id.id_exertype7;
                break;
            case 8 :
                resID=R.id.id_exertype8;
                break;
            case 9 :
                resID=R.id.id_exertype9;
                break;
            // QType 13 and QType 11 both open the id_exertype11 screen.
            case 13 :
                resID=R.id.id_exertype11;
                break;
            case 11 :
                resID=R.id.id_exertype11;
                break;
            case 14 :
                resID=R.id.id_exertype14;
                break;
            case 15 :
                resID=R.id.id_exertype15;
                break;
            case 16 :
                resID=R.id.id_exertype16;
                break;
        }
        // A QType with no case leaves resID at 0, and then nothing happens.
        if (resID!=0)
            fragment.activity.navController.navigate(resID, null,null);
    }
    /**
     * Grades every blank from its OptionHolder and redraws its marks. It scores the entry, stores
     * the results in exerciseData, and posts them when exerciseBookId is positive. showUI only
     * controls whether the right or wrong sound plays.
     */
    public static void gradeAndSubmit(exerType16 fragment,boolean showUI) {
        int count=0;
        int rightCount=0;
        StringBuilder userAnswerBuilder=new StringBuilder();
        //题总数不变
        View item;
        // Only the LinearLayout children are blanks; number labels, notes and dividers are
        // TextViews or plain Views and are skipped.
        for (int j = 0; j< fragment.questionsContainer.getChildCount(); j++) {
            item=fragment.questionsContainer.getChildAt(j);
            if (!(item instanceof LinearLayout)) continue;
            count++;
            OptionHolder optionHolder=(OptionHolder) item.getTag();
            //***
            TextView opt;
            Drawable drawable;
            Drawable shapeNone;
            // A fresh shape_none is made for each blank and shared by that blank's options, as in
            // onViewCreated.
            shapeNone = fragment.activity.getDrawable(R.drawable.shape_none);
            if (shapeNone!=null) shapeNone.setBounds(0,0,
                    fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                    fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp32)
            );
            for (int i=0;i<optionHolder.options.size();i++) {
                opt=optionHolder.options.get(i);
                // Marking matches the restored view in onViewCreated but leaves backgrounds as
                // OptionTouchListener set them. An unanswered blank (selectedIndex -1) still shows
                // the key-answer icon on its correct option.
                if (optionHolder.selectedIndex== i) {
                    // 选中选项
                    if (optionHolder.selectedIndex==optionHolder.correctIndex) {
                        drawable= fragment.activity.getDrawable(R.drawable.ic_right);
                    }
                    else drawable=fragment.activity.getDrawable(R.drawable.ic_wrong);
                    if (drawable!=null) drawable.setBounds(fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            0,
                            fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp16)+fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp16)
                    );
                    opt.setCompoundDrawablePadding(fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                } else {
                    if (optionHolder.correctIndex ==i) {
                        //标记正确选项
                        drawable= fragment.activity.getDrawable(R.drawable.ic_key_answer);
                        if (drawable!=null) drawable.setBounds(0,
                                    0,
                                    fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                    fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp20)
                                );
                    } else
                        drawable = shapeNone;
                    opt.setCompoundDrawablePadding(0);
                }
                opt.setCompoundDrawables(drawable,null,shapeNone,null);
            }
            //***
            if (optionHolder.selectedIndex>=0 && optionHolder.selectedIndex==optionHolder.correctIndex) rightCount+=1;
            if (optionHolder.resultView!=null) optionHolder.resultView.setVisibility(View.VISIBLE);
            // Each blank appends its index plus "^", e.g. "0^-1^2^", and the last caret is cut off
            // below to give "0^-1^2".
            userAnswerBuilder.append(optionHolder.selectedIndex).append("^");
        }
        //***
        int score5=0;
        int score100=0;
        // Rounded ratios: 3 right of 4 gives score5 = round(3.75) = 4 and score100 = round(750.0)
        // = 750. With no blanks both stay 0.
        if (count>0) score5=(int)Math.round((rightCount*5.0)/count);
        if (count>0) score100=(int)Math.round((rightCount*1000.0)/count);
        // A score5 of 3 or more sets level 1 and, with showUI, plays the right sound; lower scores
        // set level 0 and the wrong sound.
        if (score5>=0) {
            if (score5>=3) {
                fragment.resultIcon.setImageLevel(1);
                if (showUI) fragment.activity.playRightSound();
            } else {
                fragment.resultIcon.setImageLevel(0);
                if (showUI) fragment.activity.playWrongSound();
            }
        } else fragment.resultIcon.setImageLevel(2);
        String userAnswer = userAnswerBuilder.length() > 0 ? userAnswerBuilder.substring(0, userAnswerBuilder.length() - 1) : "";
        // The saved score and answer let onViewCreated restore the marks when this entry is shown
        // again.
        fragment.exerciseData.put("ExerciseScore5",score5);
        fragment.exerciseData.put("ExerciseAnswer",userAnswer);
        // 回写到列表
        if (fragment.activity.gameItems != null && fragment.activity.exerciseUnitIndex >= 0 && fragment.activity.exerciseBookId > 0)
            fragment.activity.gameItems.get(fragment.activity.exerciseUnitIndex).put("DataUpdate", 1);
        // Only a positive exerciseBookId posts the result. Action 29 is not handled by
        // onResponseData here, so no toast follows a submit.
        if (fragment.activity.exerciseBookId>0) {
            int exerID= (int) fragment.exerciseData.get("ID");
            HashMap<String, String> paramsMap = new HashMap<>();
            paramsMap.put("unitid", String.valueOf(fragment.activity.exerciseBookId));
            paramsMap.put("exerindex", String.valueOf(fragment.activity.exerciseIndex));
            paramsMap.put("exerid", String.valueOf(exerID));
            paramsMap.put("score5", String.valueOf(score5));
            paramsMap.put("score100", String.valueOf(score100));
            paramsMap.put("answer", userAnswer);
            final HttpRequestTask task = new HttpRequestTask("https://app.exercise-platform.example/v3/exerdata/submitexer", 29, paramsMap, fragment.activity);
            task.executeOnExecutor(TaskExecutors.taskExecutor);
        }
        // Submited is set whether or not anything was posted.
        fragment.exerciseData.put("Submited",1);
    }

    @Override
    public void onResponseData(int requestAction, String token, JSONArray data, String result, byte[] file) {
        // Only replies to this fragment's own add/remove request (action 77) with the latest token
        // are shown.
        if (requestAction!=77) return;
        if (!token.equals(requestToken)) return;
        String tip;
        if (activity.exerciseBookId==-200) tip="移出";
        else tip="添加";
        // Only a result of exactly "OK" counts as success; any other result shows the retry
        // message, worded for adding or removing.
        if (result.equals("OK")) result=tip+"错题本成功。"; else result=AudioConverter.join("未能正确",tip)+"错题本，请稍后再试。";
        Toast toast=Toast.makeText(activity,result,Toast.LENGTH_SHORT);
        toast.show();
    }

    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The previous button navigates without grading. The next button grades first, with
            // showUI false so no sound plays, and only then moves on.
            if (view == prevButton) {
                activity.playClickSound();
                // exerciseIndex never goes below 0. On the first exercise this reopens the same screen.
                if (activity.exerciseIndex>0) activity.exerciseIndex-=1;
                navigateToExercise(exerType16.this,activity.exerciseIndex);
            } else if (view == nextButton) {
                gradeAndSubmit(exerType16.this,false);
                // 导航下一选项
                if (nextButton.getText().equals("继续")) {
                    // Raising exerciseIndex before navigateToExercise makes the next screen load
                    // the next entry. Only the 继续 label reaches here, so the index stays within
                    // the list.
                    activity.exerciseIndex+=1;
                    navigateToExercise(exerType16.this,activity.exerciseIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish,null,null);
                }
            }
        }
    }
    public class ConfirmTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The pressed background shows on ACTION_DOWN. Both ACTION_UP and ACTION_CANCEL
            // restore it and grade, so a cancelled touch also grades.
            if (event.getAction() == MotionEvent.ACTION_DOWN) view.setBackgroundResource(R.drawable.gradual_yellow_d);
            else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                Button button=(Button)view;
                // The action is chosen from the button's current text; only the 确认 label grades.
                switch (button.getText().toString()) {
                    case "确认" : {
                        activity.playClickSound();
                        //点击确认时判定对错
                        gradeAndSubmit(exerType16.this,true);
                        break;
                    }
                }
            }
            // Returning true consumes every event, so no click listener on this button would fire.
            return true;
        }
    }
    /**
     * Per-blank state shared by the touch listener and the grader: the option views in letter
     * order, the key index, the user's choice (-1 for none) and the optional note view.
     */
    public static class OptionHolder {
        public ArrayList<TextView> options;
        /**
         * -1 means no valid key, and it stays -1 when the key text is not a number.
         */
        public int correctIndex = -1;
        public int selectedIndex = -1;
        public TextView resultView = null;

        public OptionHolder() {
            this.options = new ArrayList<>();
        }
    }
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (activity.listeningItems == null) {
                return;
            }
            activity.playClickSound();
            // One menu item per entry: item id is position + 1, order is position, and the text
            // comes from the entry's Title.
            PopupMenu popup = new PopupMenu(activity, v);
            Menu menu = popup.getMenu();
            int total= activity.listeningItems.size();
            for (int i = 0; i < total; i++) {
                String title=(String)activity.listeningItems.get(i).get("Title");
                menu.add(Menu.NONE, i+1, i,title);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The chosen index is set as exerciseIndex before navigating, as
                    // navigateToExercise requires.
                    int index= AudioConverter.findMenuIndex(activity,item,1);
                    // exerciseIndex is set before navigating so the target screen loads the chosen
                    // entry.
                    activity.exerciseIndex=index;
                    navigateToExercise(exerType16.this, index);
                    return true;
                }
            });
            popup.show();
        }
    }

    public class OptionTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The blank's state is found through the option's parent layout tag. A missing parent
            // or holder consumes the event and does nothing.
            LinearLayout parentLayout = (LinearLayout) v.getParent();
            if (parentLayout == null) return true;
            OptionHolder holder = (OptionHolder) parentLayout.getTag();
            if (holder == null) return true;
            //***
            if (event.getAction() == MotionEvent.ACTION_DOWN) v.setBackgroundResource(R.drawable.gradual_blue_d);
            else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                v.setBackgroundResource(holder.selectedIndex==(int)v.getTag() ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
            else if(event.getAction() == MotionEvent.ACTION_UP) {
                //***
                holder.selectedIndex=(int)v.getTag();
                //***
                TextView opt;
                Drawable drawable;
                // After a new choice, every mark in the blank is replaced by empty slots on both
                // sides, clearing any grading icons until gradeAndSubmit runs again.
                drawable = activity.getDrawable(R.drawable.shape_none);
                if (drawable!=null) drawable.setBounds(0,0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp32)
                );
                for (int i=0;i<holder.options.size();i++) {
                    opt=holder.options.get(i);
                    if (holder.selectedIndex==i)
                        opt.setBackgroundResource(R.drawable.gradual_lblue);
                    else
                        opt.setBackgroundResource(R.drawable.gradual_blue);
                    opt.setCompoundDrawablePadding(0);
                    opt.setCompoundDrawables(drawable,null,drawable,null);
                }
            }
            // All events are consumed, so the option views never see a click.
            return true;
        }
    }

}
