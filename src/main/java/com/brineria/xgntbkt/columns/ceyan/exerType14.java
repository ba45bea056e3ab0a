/*
 * Shows one fill-in-the-missing-letters question from an exercise list and grades it.
 * onViewCreated reads the question map at activity.exerciseIndex in activity.listeningItems. It
 * builds a ClozeText from that map's Items template and Answer word, then adds shuffled letter
 * buttons: the missing letters plus extra letters. Touch listeners write letters into
 * ClozeText.userAnswer and redraw its HTML. submitAnswer scores the answer, writes the score and
 * answer back into the shared question map so a rebuilt page can restore them, and posts them to
 * the server when a book id is positive. showQuestion moves to another question by navigating to
 * the page for its QType.
 */
package com.brineria.xgntbkt.columns.ceyan;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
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
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;
import app.common.text.AudioConverter;

// 同步练习14
public class exerType14 extends TaskExecutors
{
    /**
     * Navigation buttons; NavClickListener tells them apart by reference, and the next button's
     * caption, set in onViewCreated, decides between advancing and finishing.
     */
    public Button 上一题按钮, 下一题按钮;
    /**
     * The peek label shows the prompt caption, the revealed answer, or the correct answer after
     * grading; PeekClickListener only reacts while it shows the prompt caption.
     */
    public TextView 窥视标签按钮, 问题文字;
    public LinearLayout 字母容器;
    public ImageView 结果图标;
    /**
     * Null until onViewCreated finds both an Answer and an Items string; the touch listeners and
     * submitAnswer do nothing with it while it is null.
     */
    public ClozeText 完型对象;
    public PeekTimer 窥视计时器;
    /**
     * One shared instance is attached to every generated letter button.
     */
    public LetterTouchListener 字母按钮事件处理;
    /**
     * Tag of the latest add-to or remove-from error book request, compared in onResponseData so
     * replies for other requests are ignored.
     */
    public String requestTag;

    /**
     * The same map object stored in activity.listeningItems, so the score, answer and Submited
     * keys written here survive page rebuilds. Keys read here include ID, Answer, Items, QType and
     * Title.
     */
    public HashMap<String, Object> 习题数据;

    // 练习提交操作函数
    public static void submitAnswer(exerType14 fragment, boolean bShowBar)
    {
        // The -2000 start value stays only when there is no ClozeText, and then the final check
        // below does not mark the question as submitted.
        int 总分 = -2000;
        if (fragment.完型对象 != null)
        {
            // 显示评分后的完形文本
            fragment.问题文字.setText(Html.fromHtml(fragment.完型对象.getHtml(1)));
            // 显示正确答案
            fragment.窥视标签按钮.setText(String.format(Locale.CHINESE, "正确答案：%s", fragment.完型对象.answer));

            // 计算分数，若用户未填写任何字母，答案无效
            if (fragment.完型对象.userAnswer.equals(fragment.完型对象.text))
                总分 = -1;
            // 若用户答案与正确答案一致，计满分
            else if (fragment.完型对象.userAnswer.equals(fragment.完型对象.answer))
                总分 = 5;
            else
                总分 = 0;

            // 5 counts as correct and 0 as wrong; -1 (nothing filled) shows the neutral icon level
            // 2. bShowBar only decides whether a sound is played.
            if (总分 >= 0)
            {
                if (总分 >= 3)
                {
                    fragment.结果图标.setImageLevel(1); // 更新为正确的显示
                    if (bShowBar) fragment.activity.playRightSound();
                }
                else
                {
                    fragment.结果图标.setImageLevel(0); // 更新为错误的显示
                    if (bShowBar) fragment.activity.playWrongSound();
                }
            }
            else
                fragment.结果图标.setImageLevel(2);

            // 将分数写回习题数据，以便滑动界面重建时显示用
            fragment.习题数据.put("ExerciseScore5", 总分);
            // The raw user answer is saved even when it still holds underscores, so onViewCreated
            // can restore a partly filled word.
            fragment.习题数据.put("ExerciseAnswer", fragment.完型对象.userAnswer);

            // 单词数据表同步更新
            if(fragment.activity.gameItems != null && 
                    fragment.activity.exerciseUnitIndex >= 0 && fragment.activity.exerciseBookId > 0) fragment.activity.gameItems.get(fragment.activity.exerciseUnitIndex).put("DataUpdate", 1);

            // 题目分数修改后，将数据同步到服务器
            if(fragment.activity.exerciseBookId > 0)
            {
                // Score 5 is sent as score100 = 100 and 0 as 0; an empty answer (-1) is sent as
                // score5 -1 and score100 -20. The reply comes back with request id 29, which
                // onResponseData here does not handle.
                int 题目类型ID = (Integer)fragment.习题数据.get("ID");
                HashMap<String, String> postData = new HashMap<>();
                postData.put("unitid", String.valueOf(fragment.activity.exerciseBookId));
                postData.put("exerindex", String.valueOf(fragment.activity.exerciseIndex));
                postData.put("exerid", String.valueOf(题目类型ID));
                postData.put("score5", String.valueOf(总分));
                postData.put("score100", String.valueOf(总分 * 20));
                postData.put("answer", fragment.完型对象.userAnswer);
                new HttpRequestTask("https://app.quiz.example/v3/exerdata/submitexer", 29, postData, fragment.activity).executeOnExecutor(taskExecutor);
            }
        }
        // 标记当前题已经提交
        if(总分 >= -1) fragment.习题数据.put("Submited", 1);
    }

    // 根据题目类型跳转到对应的习题界面
    public static void showQuestion(exerType14 fragment, int index)
    {
        // Each QType picks the navigation destination for that question type; 11 and 13 share one
        // page. Any other type returns without navigating, so the caller's exerciseIndex has
        // already changed while the current page stays.
        int navResId;
        switch ((Integer) fragment.activity.listeningItems.get(index).get("QType"))
        {
            case 1:
                navResId = R.id.id_exertype1;
                break;
            case 2:
                navResId = R.id.id_exertype2;
                break;
            case 3:
                navResId = R.id.id_exertype3;
                break;
            case 4:
                navResId = R.id.id_exertype4;
                break;
            case 5:
                navResId = R.id.id_exertype5;
                break;
            case 6:
                navResId = R.id.id_exertype6;
                break;
            case 7:
                navResId = R.id.id_exertype7;
                break;
            case 8:
                navResId = R.id.id_exertype8;
                break;
            case 9:
                navResId = R.id.id_exertype9;
                break;
            case 11:
            case 13:
                navResId = R.id.id_exertype11;
                break;
            case 14:
                navResId = R.id.id_exertype14;
                break;
            case 15:
                navResId = R.id.id_exertype15;
                break;
            case 16:
                navResId = R.id.id_exertype16;
                break;
            default:
                return;
        }
        // Navigating to this same page type for a type-14 question builds a new fragment, which
        // reads exerciseIndex again in onViewCreated.
        fragment.activity.navController.navigate(navResId, null, null);
    }

    // ------------------------------页面生命周期函数，对应习题类型14------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // TAG and layoutId are inherited fields, set here before inflating so the parent class can
        // use them.
        TAG = "ExerType14";
        layoutId = R.layout.fragment_exertype14;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // 取得题目内容，若题目数据不存在则返回上一个界面
        boolean bDataLost = true;
        // The data check runs before super.onViewCreated, so a missing question leaves the page
        // before any shared layout setup. An exerciseBookId of -200 marks the error book and sends
        // the user back there; any other id goes to the start page.
        if (activity.exerciseIndex < activity.listeningItems.size())
        {
            习题数据 = activity.listeningItems.get(activity.exerciseIndex);
            if (习题数据 != null) bDataLost = false;
        }
        if (bDataLost)
        {
            // 若是错误本，则返回错误本，否则返回到首页
            int navResId = activity.exerciseBookId == -200 ? R.id.id_exerbook : R.id.id_exerstart;
            activity.navController.navigate(navResId, null, null);
            return;
        }

        // 完成通用的父类的页面布局初始化操作
        super.onViewCreated(view, savedInstanceState);

        // 取得所有要访问的子控件，以便后续设置数据或共事件响应函数使用
        TextView 界面标题 = rootView.findViewById(R.id.tvTitle);
        上一题按钮 = rootView.findViewById(R.id.btPre);
        下一题按钮 = rootView.findViewById(R.id.btNxt);
        Button 返回按钮 = rootView.findViewById(R.id.btGoback);
        结果图标 = rootView.findViewById(R.id.ivIfdo);
        窥视标签按钮 = rootView.findViewById(R.id.tvTips);
        字母容器 = rootView.findViewById(R.id.llLetters);
        问题文字 = rootView.findViewById(R.id.tvQuestion);

        // 设置返回按钮响应代码，使其返回到之前打开的学习界面
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With dialogIndex 0, the error book (id -200) returns to the error book page and
                // everything else returns to the test list.
                activity.playClickSound();
                int navResId;
                // dialogIndex 0 goes back to the list; otherwise the back arrow behaves like the
                // finish button.
                if (activity.dialogIndex == 0)
                    navResId = activity.exerciseBookId == -200 ? R.id.id_exerbook : R.id.id_ceyan;
                else
                    navResId = R.id.id_exerfinish;
                activity.navController.navigate(navResId, null, null);
            }
        });
        // 设置功能按钮，查看题目清单
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        // 设置标题文字内容，显示当前题的序号
        int 习题总数 = activity.listeningItems.size();
        // exerciseIndex is zero-based, so the third of ten questions shows "3/10".
        界面标题.setText(String.format(Locale.CHINESE, "同步测验（单词填空） %d/%d", activity.exerciseIndex + 1, 习题总数));

        // 设置导航按钮文字和功能
        上一题按钮.setText("上一题");
        // The previous button is hidden rather than removed on the first question, so the layout
        // keeps its position.
        if(activity.exerciseIndex == 0) 上一题按钮.setVisibility(View.INVISIBLE);
        else 上一题按钮.setVisibility(View.VISIBLE);
        // These captions are what NavClickListener compares later, so changing this text means
        // changing those checks too.
        下一题按钮.setText(activity.exerciseIndex == 习题总数 - 1 ? "结束" : "继续");

        // 隐藏或显示返回按钮
        Space 间隔 = rootView.findViewById(R.id.spGoback);
        // The extra finish button and its spacer appear only when dialogIndex is not 0, matching
        // the back arrow's finish behaviour above.
        if(activity.dialogIndex == 0)
        {
            返回按钮.setVisibility(View.GONE);
            间隔.setVisibility(View.GONE);
        }
        else
        {
            返回按钮.setVisibility(View.VISIBLE);
            间隔.setVisibility(View.VISIBLE);
            返回按钮.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        // 显示测试说明文字
        TextView 说明文本 = rootView.findViewById(R.id.tvExerciseInfo);
        说明文本.setText("    请将单词或句子补充完整，完成后点击确认按钮。");

        // 导航按钮设置响应代码
        NavClickListener navClickListener = new NavClickListener();
        上一题按钮.setOnClickListener(navClickListener);
        下一题按钮.setOnClickListener(navClickListener);

        // 设置字符输入区域按钮的事件响应代码
        ActionTouchListener actionTouchListener = new ActionTouchListener();
        // ActionTouchListener picks its action from the button caption, so the three captions set
        // below must stay exactly equal to the switch labels it uses.
        字母按钮事件处理 = new LetterTouchListener();
        Button 清除按钮 = rootView.findViewById(R.id.btClear);
        Button 删除按钮 = rootView.findViewById(R.id.btDel);
        Button 确定按钮 = rootView.findViewById(R.id.btOK);
        清除按钮.setText("清空");
        确定按钮.setText("确定");
        删除按钮.setText("删除");
        清除按钮.setOnTouchListener(actionTouchListener);
        删除按钮.setOnTouchListener(actionTouchListener);
        确定按钮.setOnTouchListener(actionTouchListener);

        // 添加到错误本按钮事件响应代码
        int 习题ID = (Integer)习题数据.get("ID");
        Button 添加到错题本值班按钮 = rootView.findViewById(R.id.btAddexercise);
        // In the error book (id -200) the same button and server call act as removal;
        // onResponseData words its toast the same way.
        if(activity.exerciseBookId == -200)
        {
            // 若当前显示的是错题本，则改为“移出错题本”
            添加到错题本值班按钮.setText("移出错题本");
            Drawable removeIcon = getResources().getDrawable(R.drawable.ic_remove_word);
            removeIcon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            添加到错题本值班按钮.setCompoundDrawables(null, removeIcon, null, null);
        }
        else
        {
            添加到错题本值班按钮.setText("加入错题本");
            Drawable addIcon = getResources().getDrawable(R.drawable.ic_add_word);
            addIcon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            添加到错题本值班按钮.setCompoundDrawables(null, addIcon, null, null);
        }
        添加到错题本值班按钮.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Questions with an ID of 0 or less send nothing. The tag is kept before executing
                // so the matching reply can be recognised.
                if(习题ID > 0)
                {
                    activity.m_Loading = true;
                    HashMap<String, String> postData = new HashMap<>();
                    postData.put("exerid", String.valueOf(习题ID));
                    postData.put("unitid", String.valueOf(activity.exerciseBookId));
                    HttpRequestTask 添加习题到错题本请求 = new HttpRequestTask("https://app.quiz.example/v3/exerdata/addexercise", 77, postData, activity);
                    requestTag = 添加习题到错题本请求.requestTag;
                    添加习题到错题本请求.executeOnExecutor(taskExecutor);
                }
            }
        });

        // 从题库对应字段中取得答案文字，答案为空则不显示“提示”标签
        String 答案文字 = (String)习题数据.get("Answer");
        if(!TextUtils.isEmpty(答案文字))
        {
            窥视标签按钮.setVisibility(View.VISIBLE);
            窥视标签按钮.setText("点击偷看");
            窥视标签按钮.setTag(答案文字);
            窥视标签按钮.setOnClickListener(new PeekClickListener());
            // Both times are 3000 ms, so onTick has nothing to do and onFinish hides the answer
            // again three seconds after each reveal.
            窥视计时器 = new PeekTimer(3000, 3000);
        }
        else
            窥视标签按钮.setVisibility(View.GONE);

        // 取得当前显示的题目的题目清单项，准备开始显示题目内容
        String 完形文本 = (String)习题数据.get("Items");
        // Without an answer or a template there is no ClozeText, no letter buttons, and the result
        // icon is left as the layout sets it.
        if (TextUtils.isEmpty(答案文字) || TextUtils.isEmpty(完形文本))
            return;
        else
        {
            // 生成完形文本数据对象
            完型对象 = new ClozeText(完形文本, 答案文字);
            String html = 完型对象.getHtml(0);
            问题文字.setText(Html.fromHtml(html));
        }

        // Letters are only built when template and answer have equal length, because each
        // underscore position in the template is looked up in the answer at the same index. For
        // text "a__le" and answer "apple" the list becomes ["p", "p"].
        if (完型对象 != null && 字母容器 != null && 完型对象.text.length() == 完型对象.answer.length())
        {
            字母容器.removeAllViews();
            ArrayList<String> 字母清单 = new ArrayList<>();

            // 遍历字符，识别出应填写的内容，放入指定的容器
            for (int i = 0; i < 完型对象.text.length();)
            {
                // 取出原始文本和答案文本中的字符
                String word = 完型对象.text.substring(i, i + 1);
                String answer = 完型对象.answer.substring(i, i + 1);
                // 下划线位置为需要填写的字母，将对应的答案字母加入清单
                if (word.equals("_")) 字母清单.add(answer);
                i += 1;
            }

            // 根据缺失字母的数量生成干扰字符，若目标单词中没有找到缺失的字母，则不生成字母按钮
            if (字母清单.size() > 0)
            {
                // The target size is the missing letters plus MainApp.settings.addLetter extra
                // letters. With 2 blanks and addLetter 3 the target is 5, so 3 random letters not
                // already in the list are added. Answer letters that repeat, like the two p's,
                // stay as duplicate buttons.
                int 干扰字符数量 = MainApp.settings.addLetter + 字母清单.size();
                // 干扰字符数量未超出时，随机生成不重复的字母
                if (干扰字符数量 < 26 - MainApp.settings.addLetter)
                {
                    while (字母清单.size() < 干扰字符数量)
                    {
                        String 字符 = String.valueOf((char)(Math.random() * 26 + 'a'));
                        if (!字母清单.contains(字符)) 字母清单.add(字符);
                    }
                }
                // 干扰字符数量超出，则生成所有字母，不用重复尝试，要不容易死循环
                else
                {
                    // This branch adds every letter a to z not already present, so the list ends
                    // with the blank letters plus the rest of the alphabet.
                    for(int i=0; i<26; i++)
                    {
                        String 字符 = String.valueOf((char)('a' + i));
                        if (!字母清单.contains(字符)) 字母清单.add(字符);
                    }
                }
                Collections.shuffle(字母清单);

                // 计算每行可显示的字母按钮数量和所需行数
                int 按钮尺寸 = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                int 每个按钮占宽度 = 按钮尺寸 + getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
                // Available width is MainApp.screenWidth minus a 12dp margin on each side. At 1080
                // px and density 3, each button takes 132 + 6 = 138 px, giving (1080 - 72) / 138 =
                // 7 per row.
                int 每行可显示按钮数 = (MainApp.screenWidth - getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2) / 每个按钮占宽度;
                // The row count comes from the widest fit, then the per-row count is evened out.
                // For 10 letters and 7 per row: rows = ceil(10/7) = 2, per row = ceil(10/2) = 5,
                // giving two rows of 5 instead of 7 and 3.
                int 预计行数 = (int) Math.ceil((double)字母清单.size() / 每行可显示按钮数);
                int 单行显示数 = (int) Math.ceil((double)字母清单.size() / 预计行数);

                // 按排往容器中加字母按钮
                LinearLayout 水平容器 = null;
                for(int i=0; i<字母清单.size(); i++)
                {
                    // A new horizontal row starts at every multiple of the per-row count; the
                    // first pass (i = 0) always creates one, so the row variable is never null
                    // when a button is added.
                    if(i % 单行显示数 == 0)
                    {
                        // 每一行创建一个水平容器，加入到按钮容器
                        水平容器 = new LinearLayout(activity);
                        LinearLayout.LayoutParams params = AudioConverter.createLayoutParams(水平容器, 0, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER;
                        水平容器.setLayoutParams(params);
                        字母容器.addView(水平容器);
                    }
                    // 设置按钮，并将文字添加到按钮中，设置背景样式，最后加入到水平容器
                    TextView 字母按钮 = new TextView(activity);
                    字母按钮.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(按钮尺寸, 按钮尺寸);
                    btnParams.gravity = Gravity.CENTER;
                    btnParams.setMargins(
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1)
                    );
                    字母按钮.setLayoutParams(btnParams);
                    字母按钮.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    字母按钮.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    字母按钮.setText(字母清单.get(i));
                    字母按钮.setTextColor(Color.WHITE);
                    字母按钮.setBackgroundResource(R.drawable.gradual_blue);
                    字母按钮.setOnTouchListener(字母按钮事件处理);
                    水平容器.addView(字母按钮);
                }
            }
        }

        // 如果当前提已经有评分，则根据评分结果更新显示内容
        if (习题数据.containsKey("ExerciseScore5") && (Integer) 习题数据.get("ExerciseScore5") >= 0)
        {
            // Only scores of 0 or more are restored here, so a question submitted empty (-1)
            // reopens as unanswered with the neutral icon. The saved answer is drawn in grading
            // mode.
            int 总分 = (Integer) 习题数据.get("ExerciseScore5");
            // 根据结果更新显示
            if (总分 >= 0)
            {
                if (总分 >= 3)
                    结果图标.setImageLevel(1); // 显示成功标记
                else
                    结果图标.setImageLevel(0); // 显示失败标记
            }
            else
                结果图标.setImageLevel(2);

            // 如果之前有用户独立答案，恢复用户答案显示
            String 用户答案 = (String) 习题数据.get("ExerciseAnswer");
            if (用户答案 != null)
            {
                完型对象.userAnswer = 用户答案;
                问题文字.setText(Html.fromHtml(完型对象.getHtml(1)));
            }
            String text = String.format(Locale.CHINESE, "正确答案：%s", 答案文字);
            窥视标签按钮.setText(text);
        }
        else
            结果图标.setImageLevel(2);
    }

    /**
     * Only request 77 is handled. A reply whose sArrayObjName is "OK" counts as success; anything
     * else shows the failure toast.
     */
    @Override
    public void onResponseData(int iRequestID, String requestTag, JSONArray itemsArray, String sArrayObjName, byte[] imgData)
    {
        switch(iRequestID)
        {
            case 77: // 添加到错题本
                if (!requestTag.equals(this.requestTag)) break;
                String message = "未能正确"+(activity.exerciseBookId == -200 ? "移出":"添加")+"错题本，请稍后再试。";
                if(sArrayObjName.equals("OK"))
                    message = ""+(activity.exerciseBookId == -200 ? "移出":"添加")+"错题本成功。";
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // destroyed is an inherited flag. Cancelling the timer keeps onFinish from running after
        // the page's views are gone.
        destroyed = true;
        // 卸载计时器，防止退出界面后计时器依旧存在
        if(窥视计时器 != null) 窥视计时器.cancel();
    }

    // 字母按钮响应代码
    public class LetterTouchListener implements View.OnTouchListener
    {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Returning true even with no ClozeText consumes the touch, so the buttons never fall
            // through to click handling.
            if (完型对象 == null) return true;
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                v.setBackgroundResource(R.drawable.gradual_blue);
                // The letter goes into the first underscore still in userAnswer, scanning left to
                // right, and blankIndex records that spot for the delete button. ACTION_CANCEL
                // also inserts a letter here, not only ACTION_UP. With "a__le" and taps "p", "p"
                // the answer becomes "ap_le" and then "apple".
                int end = 完型对象.userAnswer.indexOf("_");
                // 没找到缺失字符时不处理
                if (end >= 0)
                {
                    activity.playClickSound();
                    String sLetter = ((TextView) v).getText().toString();
                    完型对象.blankIndex = end;
                    完型对象.userAnswer = 完型对象.userAnswer.substring(0, end) + sLetter + 完型对象.userAnswer.substring(end + 1);
                    问题文字.setText(Html.fromHtml(完型对象.getHtml(0)));
                }
                else
                    activity.playWrongSound();
            }
            return true;
        }
    }

    // 删除、清空、确定按钮响应代码
    public class ActionTouchListener implements View.OnTouchListener
    {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (完型对象 == null) return true;
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                String sCaption = ((Button) v).getText().toString();
                switch (sCaption)
                {
                    case "删除": // 删除一个已经输入的字母
                        activity.playClickSound();
                        // Delete clears the spot at blankIndex, then moves blankIndex to the
                        // previous underscore of the original template, so repeated deletes walk
                        // backward. From "apple" with blankIndex 2: "ap_le", blankIndex 1; then
                        // "a__le", blankIndex -1; further deletes do nothing.
                        if (完型对象.blankIndex >= 0)
                        {
                            完型对象.userAnswer = 完型对象.userAnswer.substring(0, 完型对象.blankIndex) + "_" + 完型对象.userAnswer.substring(完型对象.blankIndex +1);
                            问题文字.setText(Html.fromHtml(完型对象.getHtml(0)));
                            // 将删除位置移到前一个空位
                            String 指定文本 = 完型对象.text.substring(0, 完型对象.blankIndex);
                            完型对象.blankIndex = 指定文本.lastIndexOf("_");
                        }
                        break;
                    case "清空": // 清空所有
                        activity.playClickSound();
                        // Clearing resets userAnswer to the template, which is also how
                        // submitAnswer detects an empty answer.
                        完型对象.blankIndex = -1;
                        完型对象.userAnswer = 完型对象.text;
                        问题文字.setText(Html.fromHtml(完型对象.getHtml(0)));
                        break;
                    case "确定": // 确认输入完成，提交答案
                        // Pressing confirm plays the right or wrong sound; the next button submits
                        // silently instead.
                        submitAnswer(exerType14.this, true);
                        break;
                }
            }
            return true;
        }
    }

    public class NavClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Going back from the first question keeps index 0 and reloads the current question.
            if (view == 上一题按钮)
            {
                activity.playClickSound();
                if (activity.exerciseIndex > 0) activity.exerciseIndex -= 1;
                showQuestion(exerType14.this, activity.exerciseIndex);
            }
            else if (view == 下一题按钮)
            {
                // Moving on always submits first, so a skipped question is stored, and uploaded
                // when the book id is positive, with score -1.
                submitAnswer(exerType14.this, false);
                if (下一题按钮.getText().equals("继续"))
                {
                    activity.exerciseIndex += 1;
                    showQuestion(exerType14.this, activity.exerciseIndex);
                }
                else if (下一题按钮.getText().equals("结束"))
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        }
    }

    public class MenuClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (activity.listeningItems == null) return;     // 安全退出
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();
            int 题目数量 = activity.listeningItems.size();
            // Menu item ids start at 1 and the order follows the list; findMenuIndex receives the
            // same offset 1 when turning the chosen item back into an index.
            for (int i = 0; i < 题目数量; i++) menu.add(Menu.NONE, i + 1, i, (String) activity.listeningItems.get(i).get("Title"));
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(final MenuItem item)
                {
                    int 试题序号 = AudioConverter.findMenuIndex(activity, item, 1);
                    activity.exerciseIndex = 试题序号;
                    showQuestion(exerType14.this, activity.exerciseIndex);
                    return true;
                }
            });
            // 显示菜单
            popupMenu.show();
        }
    }

    // 窥视标签按钮点击响应代码，显示标签中的内容
    public class PeekClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Clicks only reveal the answer while the prompt caption is shown, so a revealed or
            // graded label ignores them. cancel then start restarts the full three seconds.
            if(窥视标签按钮.getText().equals("点击偷看")) {
                String tag = (String)v.getTag();
                窥视标签按钮.setText(tag);
                if(窥视计时器 != null) {
                    窥视计时器.cancel();
                    窥视计时器.start();
                }
            }
        }
    }

    // 窥视计时器代码
    public class PeekTimer extends CountDownTimer{
        public PeekTimer(long millisInFuture, long countDownInterval){
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {
        }
        @Override
        public void onFinish()
        {
            // getView is null once the fragment's view is gone, so the label is not touched then.
            if(getView() == null) return;
            if(窥视标签按钮 != null) 窥视标签按钮.setText("点击偷看");
        }
    }
    // ------------------------------完形文字题目的数据对象------------------------------
    public static class ClozeText
    {
        /**
         * Position of the most recently filled blank, or -1 when none; set by the letter listener
         * and moved backward by delete.
         */
        public int blankIndex;
        /**
         * text is the template with '_' at each blank, answer is the full word of the same length,
         * and userAnswer starts as the template with blanks replaced as letters are entered.
         */
        public String text;
        public String answer;
        public String userAnswer;
        public ClozeText(String text, String answer)
        {
            this.text = text; this.answer = answer;
            this.userAnswer = text; this.blankIndex = -1;
        }

        // 构造完形文字显示HTML代码
        public String getHtml(int answerCorrect)
        {
            // 若文字长度不一致，直接返回用户答案
            if (this.userAnswer.length() != this.text.length() || this.answer.length() < this.text.length())
                return userAnswer;
            else
            {
                // Mode 0 marks the first unfilled blank with the stronger green background and
                // every other blank with the pale one. Any other mode keeps unfilled blanks pale
                // and colours filled ones green when they match the answer at that position, red
                // otherwise. Characters outside blanks are copied as they are, and the result is
                // wrapped in bold.
                StringBuilder html = new StringBuilder();

                // bAdd makes sure only one blank, the leftmost unfilled one, gets the stronger
                // highlight in mode 0.
                boolean bAdd = false;
                for (int i = 0; i < this.text.length() ;)
                {
                    String sBlank = this.text.substring(i, i + 1);
                    String sCurUserAnswer = this.userAnswer.substring(i, i + 1);
                    String sCurRightAnswer = this.answer.substring(i, i + 1);
                    if (sBlank.equals("_"))
                    {
                        // 当前答案依题目状态调整显示，如果字符已经填写，且给正确的答案，显示为绿色
                        if (answerCorrect == 0)
                        {
                            // 非评分时，突出显示首个未填写的空位
                            if(sCurUserAnswer.equals("_") && !bAdd)
                            {
                                html.append("<span style=\"background-color:#BDFD60\">");
                                bAdd = true;
                            }
                            else html.append("<span style=\"background-color:#DDFEAF\">");
                        }
                        else if (sCurUserAnswer.equals("_"))
                            html.append("<span style=\"background-color:#DDFEAF\">");
                        else
                            html.append(sCurUserAnswer.equals(sCurRightAnswer) ? "<span style=\"background-color:#DDFEAF; color:#00FF00\">" : "<span style=\"background-color:#DDFEAF; color:#FF0000\">");

                        html.append(sCurUserAnswer).append("</span>");
                    }
                    else
                        html.append(sCurUserAnswer);

                    i += 1;
                }
                return "<b>"+html.toString()+"</b>";
            }
        }
    }
}
