/*
 * Builds and runs a picture-matching exercise screen: each file named in the exercise's Items
 * becomes a picture with an underlined blank, and each word in Answer, shuffled, becomes a chip
 * the user drags onto a blank. onViewCreated reads the current exercise from
 * activity.listeningItems at activity.exerciseIndex, builds the rows and chips, restores an
 * earlier answer, and wires navigation, the OK button and the error-book button. DragTouchListener
 * moves pairs of views: every chip in answerContainer has a hidden twin in dragArea, the two
 * views' tags point at each other, and a filled blank's tag points at the twin. gradeAnswers
 * compares blank texts with Answer by position, scores them, writes the result into exerciseData
 * and may post it, while onResponseData reports the outcome of the error-book request.
 * shrinkTextToFit needs originalTextSize, which is read only in a post after the first layout.
 */
package com.brineria.xgntbkt.columns.ceyan;

import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;
import app.support.util.helper.misc.AppConfig;
import com.brineria.xgntbkt.utilitis.MathTools;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.WordWrapView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class exerType6 extends TaskExecutors {

    public Button prevButton;    // 上一题按钮
    public Button nextButton;    // 继续 / 结束 按钮
    public ImageView resultImage;  // 答案结果图片
    public HashMap<String, Object> exerciseData; // 习题数据
    /**
     * Holds the tag of the latest error-book request, compared in onResponseData for code 77; null
     * until the button is first clicked.
     */
    public String pendingAddRequestTag; // 变量存储当前请求的标记

    /**
     * Holds the word chips in shuffled order; each child is a TextView whose tag is its twin in
     * dragArea.
     */
    public WordWrapView answerContainer;
    /**
     * Hosts the invisible drag twins, one per chip; its touch listener handles every drag, and
     * twin positions are set in this layout's coordinates.
     */
    public RelativeLayout dragArea;
    /**
     * Screen coordinates of the previous touch event; MOVE applies only the change since this
     * point.
     */
    public float lastRawX;
    public float lastRawY;

    /**
     * The twin now following the finger, or null when no drag is running; MOVE, UP and CANCEL do
     * nothing and return false while it is null.
     */
    public TextView draggedView;
    /**
     * Clamp bounds for dragging, read from dragArea in posted runnables so they are taken after
     * layout rather than as 0.
     */
    public int dragAreaHeight;
    public int dragAreaWidth;
    /**
     * One blank per picture, in Items order; blank y is graded against Answer entry y. Its tag is
     * null or the twin whose word it shows.
     */
    public ArrayList<TextView> blankViews;
    /**
     * Parent of the picture rows; each row holds vertical columns of picture plus blank.
     */
    public LinearLayout questionsLayout;

    /**
     * Pixel size read from the first blank after layout; every shrinkTextToFit pass starts from
     * it, so a blank can grow back when a shorter word is dropped.
     */
    public float originalTextSize; // 保存原始字号备用
    /**
     * Successful drops since the view was created; reset in onViewCreated and used by gradeAnswers
     * both to skip regrading and in the score.
     */
    public int dropCount;
    /**
     * Written only by onLoad; nothing in this file reads it.
     */
    public boolean loaded;

    /**
     * 加载完成后执行
     */
    public void onLoad() {
        loaded = true;
    }
    /**
     * 显示界面
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Records the tag and layout id in fields inherited from TaskExecutors, then inflates
        // without attaching to the container.
        TAG = "ExerType6";
        int layoutid = R.layout.fragment_exertype6;
        layoutId = layoutid;
        View view = inflater.inflate(layoutid, container, false);
        return view;
    }


    /**
     * 拖动事件
     */
    public class DragTouchListener implements View.OnTouchListener {
        /**
         * Drag handler for dragArea. DOWN picks a chip or a filled blank and shows its twin under
         * the finger, MOVE shifts the twin, UP drops it on the blank it overlaps most or sends it
         * back, and CANCEL sends it back.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Masked action so pointer-index bits don't hide the action; actions not listed here
            // fall through to return false.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // 在answerContainer或空格中寻找被触摸的子元素
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    // One buffer reused for every getLocationOnScreen call in both searches.
                    int[] location = new int[2];
                    TextView touchedView = null;

                    // 1. 首先在answerContainer中搜索
                    for (int i = 0, count = answerContainer.getChildCount(); i < count; i++) {
                        touchedView = (TextView) answerContainer.getChildAt(i);
                        touchedView.getLocationOnScreen(location);

                        float viewX = location[0];
                        float viewY = location[1];
                        float viewWidth = touchedView.getWidth();
                        float viewHeight = touchedView.getHeight();

                        if (rawX > viewX && rawX < viewX + viewWidth &&
                                rawY > viewY && rawY < viewY + viewHeight) {
                            break;
                        }
                        touchedView = null; // 重置
                    }

                    // 2. 如果没在answerContainer中找到，再在空格中搜索（已放入空格的词）
                    if (touchedView == null) {
                        // Same strict screen-rectangle hit test, over the blanks.
                        for (int i = 0, count = blankViews.size(); i < count; i++) {
                            TextView tv = blankViews.get(i);
                            tv.getLocationOnScreen(location);
                            float viewX = location[0];
                            float viewY = location[1];
                            float viewWidth = tv.getWidth();
                            float viewHeight = tv.getHeight();

                            if (rawX > viewX && rawX < viewX + viewWidth &&
                                    rawY > viewY && rawY < viewY + viewHeight) {
                                touchedView = tv;
                                break;
                            }
                        }

                        if (touchedView == null) {
                            return true; // 没有找到，不做处理
                        } else {
                            // blankview.tag 对应 有两个情况：
                            // 1. 被放入空格的词
                            // 2. null
                            if (!(touchedView.getTag() instanceof TextView)) {
                                return true; // 不是被放的词，不做处理
                            } else {
                                if (touchedView.getVisibility() == View.INVISIBLE) {
                                    return true; // 空格不可见，不做处理
                                }
                            }

                            // Here answerSource is the twin stored in the blank's tag, and
                            // answerView is the chip in answerContainer that the twin's tag points
                            // back to.
                            TextView answerSource = (TextView) touchedView.getTag();
                            TextView answerView = (TextView) answerSource.getTag();
                            // 清空被放的词，归位答案
                            touchedView.setText("_____"); // 原词框恢复显示 下划线文字
                            shrinkTextToFit(touchedView); // 恢复字号
                            touchedView.setTag(null);   // 清空引用
                            // Adding the blank's x and y to those of its picture column and row
                            // gives its offset inside questionsLayout, which is used directly as
                            // the twin's position in dragArea.
                            ViewGroup owner = (ViewGroup) touchedView.getParent();
                            ViewGroup group = (ViewGroup) owner.getParent();

                            float groupX = group.getX();
                            float ownerX = owner.getX();
                            float viewX = touchedView.getX();
                            float tvX = viewX + (ownerX + groupX);
                            answerSource.setX(tvX);

                            float groupY = group.getY();
                            float ownerY = owner.getY();
                            float viewY = touchedView.getY();
                            float tvY = viewY + (ownerY + groupY);
                            answerSource.setY(tvY);

                            // The twin appears where the blank was and the chip stays hidden, so a
                            // lifted word leaves the blank empty at once; a miss or cancel later
                            // brings the chip back.
                            answerSource.setVisibility(View.VISIBLE);
                            answerView.setVisibility(View.INVISIBLE);

                            draggedView = answerSource;
                            lastRawX = event.getRawX();
                            lastRawY = event.getRawY();
                            return true;
                        }

                    } else {
                        // 找到了，设置拖动视图和起始坐标
                        TextView answerSource = (TextView) touchedView;

                        // 拿回答案源
                        TextView answerView = (TextView) answerSource.getTag();
                        // A hidden chip's word is in a blank or already being dragged.
                        if (answerSource.getVisibility() == View.INVISIBLE) {
                            return true; // 该词已被拖走，不做处理
                        }
                        // 小词框消失
                        answerSource.setVisibility(View.INVISIBLE);

                        // 在原位置显示可拖动的词框
                        float containerX = answerContainer.getX();
                        float tvX = answerSource.getX();
                        float udx = tvX + containerX;
                        answerView.setX(udx);

                        float containerY = answerContainer.getY();
                        float tvY = answerSource.getY();
                        float udy = tvY + containerY;
                        answerView.setY(udy);
                        answerView.setVisibility(View.VISIBLE);
                        draggedView = answerView;

                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                    }
                    // DOWN returns true even when nothing was hit, so the rest of the gesture
                    // keeps coming to this listener.
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (draggedView == null) return false;

                    // 计算移动距离
                    float dx = lastRawX - event.getRawX();
                    float dy = lastRawY - event.getRawY();

                    // 限制在dragArea范围内
                    float newY = draggedView.getY() - dy;
                    if (newY < 0) newY = 0;
                    else if (newY > dragAreaHeight - draggedView.getHeight()) {
                        newY = dragAreaHeight - draggedView.getHeight();
                    }

                    float newX = draggedView.getX() - dx;
                    if (newX < 0) newX = 0;
                    else if (newX > dragAreaWidth - draggedView.getWidth()) {
                        newX = dragAreaWidth - draggedView.getWidth();
                    }

                    // Both coordinates are set after clamping, so the view stays inside dragArea
                    // on both axes.
                    draggedView.setX(newX);
                    draggedView.setY(newY);

                    // 更新触摸坐标
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    return true;

                case MotionEvent.ACTION_UP:
                    if (draggedView == null) return false;

                    float touchX = event.getRawX();
                    float touchY = event.getRawY();

                    // 使用面积重叠（Region Overlap）来决定更显著的释放目标
                    Rect pieceRect = new Rect();
                    draggedView.getGlobalVisibleRect(pieceRect);
                    double pieceArea = (double) (pieceRect.height() * pieceRect.width());
                    TextView newhost = null;
                    double bestOverlapArea = 0.0;
                    double bestTargetArea = 0.0;
                    // 对于每个空位，计算重叠面积
                    for (int i = 0, count = blankViews.size(); i < count; i++) {
                        TextView target = blankViews.get(i);
                        Rect targetRect = new Rect();
                        target.getGlobalVisibleRect(targetRect);
                        double overlap = MathTools.CalculateOverlapArea(pieceRect, targetRect);
                        if (overlap > bestOverlapArea) {
                            bestTargetArea = (double) (targetRect.height() * targetRect.width());
                            newhost = target;
                            bestOverlapArea = overlap;
                        }
                    }
                    // 找到重叠面积最大的空位后，检查是否超过阈值：
                    // 至少有重叠，且重叠面积超过小块面积一半 或 超过空位区域面积一半，则认为选择成功
                    if (!(bestOverlapArea > 1 && (bestOverlapArea > pieceArea * 0.5 || bestOverlapArea > bestTargetArea * 0.5))) {
                        // 不成功
                        newhost = null;
                    }


                    // newhost 为 null 表示无命中
                    if (newhost != null) {
                        // 如果之前该空位已有内容，则把之前内容放回源（以及其源的可见性）
                        dropCount++;
                        // A blank that already holds a word gives it back: that word's chip
                        // reappears and its twin is hidden.
                        if (newhost.getTag() != null) {
                            TextView existing = (TextView) newhost.getTag();
                            TextView existingSource = (TextView) existing.getTag();
                            existingSource.setVisibility(View.VISIBLE);
                            existing.setVisibility(View.INVISIBLE);
                        }

                        // 把当前 view 设置为该空位的最终内容
                        newhost.setTag(draggedView);
                        newhost.setText(draggedView.getText().toString());
                        shrinkTextToFit(newhost);
                        // 源框消失
                        TextView dragSource = (TextView) draggedView.getTag();
                        dragSource.setVisibility(View.INVISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);

                        draggedView = null; // 完成拖动

                        // Asks the picture rows to redraw with the new blank text.
                        questionsLayout.postInvalidate();
                    } else {
                        // 没有命中任何空位 -> 把当前 view 返回到源位置（即 view.GetTag）
                        TextView source = (TextView) draggedView.getTag();
                        source.setVisibility(View.VISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);

                        draggedView = null; // 完成拖动
                    }
                    return true;

                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture is handled like a miss: the chip comes back and the twin
                    // hides.
                    if (draggedView == null) return false;
                    ((TextView) draggedView.getTag()).setVisibility(View.VISIBLE);
                    draggedView.setVisibility(View.INVISIBLE);
                    draggedView = null;
                    return true;
            }
            // Other actions, such as extra pointers, are not handled.
            return false;
        }
    }

    /**
     * 根据填入文字长度自动调整 TextView 字号以适配 parent 宽度
     * 使用父 LinearLayout 的宽度和内边距来计算可用宽度
     */
    public final void shrinkTextToFit(TextView tv) {
        // The parent must be a LinearLayout, here the blank's picture column. The width available
        // is the column's width minus its paddings and the blank's own paddings. The loop sets a
        // size, measures the text and steps down 2 px until the text fits or the size drops to 2;
        // the last size set stays. Example: from 54 px with 200 px available, a text measuring 260
        // at 54 is tried at 52, 50 and so on until it measures 200 or less. If originalTextSize is
        // still 0, a single pass sets size 0.
        LinearLayout owner = (LinearLayout) tv.getParent();
        int parentwidth = owner.getWidth();
        int pl = owner.getPaddingLeft();
        int pr = owner.getPaddingRight();
        float maxWidth = parentwidth - pl - pr - tv.getPaddingLeft() - tv.getPaddingRight();
        float origin = originalTextSize;

        float tw;
        do {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, origin);
            tw = tv.getPaint().measureText(tv.getText().toString());
            origin = origin - 2;
        } while (origin > 2 && tw > maxWidth);
    }

    /**
     * Prev goes back one question, never below index 0. Next grades first, then either moves on or
     * finishes depending on the button text set in onViewCreated.
     */
    public class NavButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == prevButton) {
                // The sound plays even when already on the first question; the current screen's
                // route is then opened again.
                activity.playClickSound();
                if (activity.exerciseIndex > 0) {
                    activity.exerciseIndex--;
                }
                navigateToQuestion(exerType6.this, activity.exerciseIndex);
            } else if (v == nextButton) {
                activity.playClickSound();
                // 先提交答案
                gradeAnswers(exerType6.this);
                // "继续" is set for every question but the last, and "结束" for the last one.
                if (nextButton.getText().equals("继续")) {
                    activity.exerciseIndex = activity.exerciseIndex + 1;
                    navigateToQuestion(exerType6.this, activity.exerciseIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }
    /**
     * Opens a popup listing each exercise by Title. Item ids are index + 1, so the click handler
     * subtracts 1 to get the exercise index back.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Without a question list, no sound plays and no menu is shown.
            if (activity.listeningItems == null) {
                return;
            }
            activity.playClickSound();
            PopupMenu popup = new PopupMenu(activity, v);
            Menu menu = popup.getMenu();
            int qcount = activity.listeningItems.size();

            for (int i = 0; i < qcount; i++) {
                String title = (String) activity.listeningItems.get(i).get("Title");
                menu.add(Menu.NONE, i + 1, i, title);
            }

            // 设置菜单项点击监听器
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // 获取点击的菜单项
                    activity.playClickSound();
                    // Reverses the id + 1 mapping used when the items were added.
                    int menuIndex = item.getItemId() - 1;
                    activity.exerciseIndex = menuIndex;
                    navigateToQuestion(exerType6.this, menuIndex);
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * Routes to the screen for the QType of exercise qindex. Types 11 and 13 share one screen, and
     * types with no case, such as 10 or 12, navigate nowhere. qindex must be within
     * listeningItems, and QType must hold an Integer for the cast.
     */
    public static void navigateToQuestion(exerType6 sf, int qindex) {

        int togo = (int) sf.activity.listeningItems.get(qindex).get("QType");
        switch (togo) {
            case 1:
                sf.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;

            case 2:
                sf.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;

            case 3:
                sf.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;

            case 4:
                sf.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;

            case 5:
                sf.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;

            case 6:
                sf.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;

            case 7:
                sf.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;

            case 8:
                sf.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;

            case 9:
                sf.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;

            case 11:
            case 13:
                sf.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;

            case 14:
                sf.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;

            case 15:
                sf.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;

            case 16:
                sf.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;

            default:
                break;
        }
    }

    /**
     * Checks the data before calling super: if exerciseIndex is past the end or the entry is null,
     * it navigates away and builds nothing.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // 数据检查
        boolean dataok = true;
        // exerciseData keeps its earlier value when the index is out of range, but dataok is
        // already false in that case.
        if (activity.exerciseIndex >= activity.listeningItems.size()) {
            dataok = false;
        } else {
            exerciseData = activity.listeningItems.get(activity.exerciseIndex);
        }

        if (exerciseData == null) {
            dataok = false;
        }
        if (!dataok) {
            int upunit = activity.exerciseBookId;
            // -200 is the mode that also turns the book button into "移出错题本"; it returns to the
            // book list, and other modes return to the start screen.
            if (upunit == -200) {
                activity.navController.navigate(R.id.id_exerbook, null, null);
            } else {
                activity.navController.navigate(R.id.id_exerstart, null, null);
            }
            return;
        }

        // rootView is read only after this call.
        super.onViewCreated(view, savedInstanceState);

        TextView titleText = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button gobackButton = rootView.findViewById(R.id.btGoback);
        resultImage = rootView.findViewById(R.id.ivIfdo);
        answerContainer = rootView.findViewById(R.id.wwAnswer);
        dragArea = rootView.findViewById(R.id.rlDrag);
        // Posted so the size is read once dragArea has been laid out.
        dragArea.post(new Runnable() {
            @Override
            public void run() {
                // 这里获取宽和高不会为0
                dragAreaHeight = dragArea.getHeight();
                dragAreaWidth = dragArea.getWidth();
            }
        });
        dragArea.setOnTouchListener(new DragTouchListener());
        // Each new view of the screen starts with no drops, which lets gradeAnswers keep an
        // earlier saved result.
        dropCount = 0;

        // Picture files are looked up in a per-group img folder under the app's files directory.
        String imgfolder = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/img/";

        View backButton = rootView.findViewById(R.id.ivBack);
        // With dialogIndex 0, back leaves to the book list (-200 mode) or the test list; otherwise
        // it goes to the finish screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                if (activity.dialogIndex == 0) {
                    int upunit = activity.exerciseBookId;
                    if (upunit == -200) {
                        activity.navController.navigate(R.id.id_exerbook, null, null);
                    } else {
                        activity.navController.navigate(R.id.id_ceyan, null, null);
                    }
                } else {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        });

        View menuButton = rootView.findViewById(R.id.ivMenu);
        menuButton.setOnClickListener(new MenuClickListener());

        // 更新题目信息
        int qcount = activity.listeningItems.size();
        // exerciseIndex is 0-based and shown 1-based; index 2 of 5 reads "3/5".
        String titletext = String.format(Locale.CHINESE, "同步测验（图片匹配题） %d/%d", activity.exerciseIndex + 1, qcount);
        titleText.setText(titletext);

        // Prev is hidden on the first question, and Next reads "结束" only on the last one.
        this.prevButton.setText("上一题");
        if (activity.exerciseIndex == 0) {
            this.prevButton.setVisibility(View.INVISIBLE);
        } else {
            this.prevButton.setVisibility(View.VISIBLE);
        }

        if (activity.exerciseIndex == qcount - 1) {
            this.nextButton.setText("结束");
        } else {
            this.nextButton.setText("继续");
        }

        // 根据界面访问节点决定 显不显示 返回按钮
        Space spbutton = rootView.findViewById(R.id.spGoback);
        if (activity.dialogIndex == 0){
            gobackButton.setVisibility(View.GONE);
            spbutton.setVisibility(View.GONE);
        } else {
            gobackButton.setVisibility(View.VISIBLE);
            spbutton.setVisibility(View.VISIBLE);
            gobackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        TextView infoText = rootView.findViewById(R.id.tvExerciseInfo);
        infoText.setText("    请将选项拖拽到正确图片的下方空格处，放错可重新拖放，确认之后不能修改。");

        // 处理题目项显示
        // exerciseData数据：
        // ID  题目id 保存用
        // Title 题目标题
        // QType 题目类型
        // Items 小题目项 回车换行分隔
        // Answer 答案项 ^分隔
        // Submited 已提交
        // ExerciseScore5 习题得分 >=3 为对
        // ExerciseAnswer 习题答案 ^分隔

        blankViews = new ArrayList<>();
        questionsLayout = rootView.findViewById(R.id.llQuestions);
        String itemstr = (String) exerciseData.get("Items");
        if (itemstr != null){
            if (itemstr.trim().length() > 0) {
                // Splits only on "\r\n"; text separated by a bare "\n" stays one file name.
                String[] items = itemstr.split("\r\n");
                int perrow = 0;
                int iwidth = 0;
                int iheight = 0;
                // Up to four pictures use two per row at a fixed 128x88 dp. More use three per
                // row, sized from MainApp.screenWidth.
                if (items.length <= 4) {
                    perrow = 2;
                    iwidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp128);
                    iheight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                } else {
                    perrow = 3;
                    // Example with screenWidth 1080, 16 dp = 48 px and 8 dp = 24 px: (1080 - 96) /
                    // 3 - 48 = 280 wide and 280 * 2 / 3 = 186 high.
                    iwidth = (MainApp.screenWidth - 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp16)) / perrow - 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                    iheight = iwidth * 2 / 3;
                }
                // 每个item项目是一个图片控件和一个文本填空控件
                LinearLayout questionLL = null;
                // A new row starts at each multiple of perrow; since i starts at 0, questionLL is
                // created before its first use.
                for (int i=0; i<items.length; i++){
                    if (i % perrow == 0){
                        questionLL = new LinearLayout(activity);
                        questionLL.setOrientation(LinearLayout.HORIZONTAL);
                        questionLL.setGravity(Gravity.CENTER);
                        LinearLayout.LayoutParams questionLP = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        questionLP.gravity = Gravity.CENTER;
                        questionLL.setLayoutParams(questionLP);
                        questionsLayout.addView(questionLL);
                    }

                    // Each column has weight 1 and width 0, so columns in a row share its width
                    // equally.
                    LinearLayout imgdepositLL = new LinearLayout(activity);
                    imgdepositLL.setOrientation(LinearLayout.VERTICAL);
                    imgdepositLL.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams depositLP = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    depositLP.gravity = Gravity.CENTER;
                    imgdepositLL.setLayoutParams(depositLP);
                    questionLL.addView(imgdepositLL);

                    ImageView questionImage = new ImageView(activity);
                    LinearLayout.LayoutParams imageLP = new LinearLayout.LayoutParams(iwidth,
                            iheight);
                    imageLP.gravity = Gravity.CENTER;
                    imageLP.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    questionImage.setLayoutParams(imageLP);
                    questionImage.setBackgroundResource(R.drawable.gradual_bluefull);
                    // The picture path is the folder plus the item text; a missing file shows the
                    // failure bitmap scaled to the same size.
                    File imgfile = new File(new StringBuilder().append(imgfolder)
                            .append(items[i]).toString());
                    if (imgfile.exists()) {
                        questionImage.setImageURI(Uri.fromFile(imgfile));
                    } else {
                        // 载入失败图片
                        Bitmap imgbitmap = AppConfig.loadScaledBitmap(activity, R.drawable.img_load_failure, iwidth, iheight, false);
                        questionImage.setImageBitmap(imgbitmap);
                    }
                    questionImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    imgdepositLL.addView(questionImage);

                    // The blank starts at 18sp with the placeholder text that DOWN later restores;
                    // its pixel size becomes originalTextSize.
                    TextView questionText = new TextView(activity);
                    questionText.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    questionText.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    questionText.setLayoutParams(textLP);
                    questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    questionText.setText("_____");
                    questionText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    questionText.setBackgroundResource(R.drawable.shape_wordquestion);
                    imgdepositLL.addView(questionText);

                    // Blanks are added in Items order, the order gradeAnswers pairs with Answer.
                    blankViews.add(questionText);
                }
            }
        }

        // 处理答案选择项显示
        String answerstr = (String) exerciseData.get("Answer");
        if (answerstr != null) {
            if (answerstr.trim().length() > 0) {
                // Arrays.asList is backed by the split array, so shuffle reorders it in place.
                // Only the chips are shuffled; grading splits Answer again and keeps its original
                // order.
                List<String> copyofList = Arrays.asList(answerstr.split("\\^"));
                Collections.shuffle(copyofList);
                int acount = copyofList.size();
                for (int i=0; i<acount; i++) {
                    String answeritem = copyofList.get(i).trim();
                    // Visible chip in answerContainer.
                    TextView itemtv = new TextView(activity);
                    itemtv.setGravity(Gravity.CENTER);
                    itemtv.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    ViewGroup.LayoutParams itemLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    itemtv.setLayoutParams(itemLP);
                    itemtv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    itemtv.setText(answeritem);
                    itemtv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    itemtv.setBackgroundResource(R.drawable.shape_clicktext);
                    answerContainer.addView(itemtv);

                    // Its drag twin: same text and look, starts hidden in dragArea. The two tags
                    // link chip and twin in both directions; both share one LayoutParams object.
                    TextView dragableView = new TextView(activity);
                    dragableView.setGravity(Gravity.CENTER);
                    dragableView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    dragableView.setLayoutParams(itemLP);
                    dragableView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    dragableView.setText(answeritem);
                    dragableView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    dragableView.setBackgroundResource(R.drawable.shape_clicktext);
                    dragableView.setVisibility(View.INVISIBLE);
                    dragArea.addView(dragableView);
                    itemtv.setTag(dragableView);
                    dragableView.setTag(itemtv);
                }

                // 已经做了，显答案
                if (exerciseData.containsKey("ExerciseScore5")
                        && (int) exerciseData.get("ExerciseScore5") >= 0) {
                    int rs = (int) exerciseData.get("ExerciseScore5");
                    // 如果已经答了题目，显示答案
                    if (rs >= 0) {
                        if (rs >= 3) {
                            resultImage.setImageLevel(1);
                        } else {
                            resultImage.setImageLevel(0);
                        }
                    } else {
                        // 采用 level 来设置图标
                        resultImage.setImageLevel(2);
                    }
                    // Restores the stored answer: stored word y goes into blank y; a mismatch gets
                    // the wrong background and a small label with the correct word. The label is
                    // kept in the column's tag so gradeAnswers reuses it rather than adding a
                    // second one.
                    String erans = (String) exerciseData.get("ExerciseAnswer");
                    if (erans != null) {
                        if (erans.trim().length() > 0) {
                            // 解析答案
                            String[] sollans = answerstr.split("\\^");
                            int qc = sollans.length;
                            String[] ans = erans.split("\\^");
                            for (int y = 0; y < qc; y++) {
                                String sollword = sollans[y].trim();
                                TextView letteritem = blankViews.get(y);
                                String tvstr = ans[y].trim();
                                letteritem.setText(tvstr);
                                if (tvstr.equals(sollword)) {
                                    letteritem.setBackgroundResource(R.drawable.shape_wordquestionright);
                                } else {
                                    letteritem.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                                    TextView solltv = new TextView(activity);
                                    LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    textLP.setMargins(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0, 0);
                                    solltv.setLayoutParams(textLP);
                                    solltv.setGravity(Gravity.CENTER);
                                    solltv.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                                    solltv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                    solltv.setText(sollword);
                                    solltv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                    solltv.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                                    LinearLayout qll = (LinearLayout) letteritem.getParent();
                                    qll.addView(solltv);
                                    qll.setTag(solltv);
                                }
                            }
                        }
                    }
                } else { // 没做过
                    // Level 2 marks an exercise not yet answered.
                    resultImage.setImageLevel(2);
                }

                // 设置上一题/继续按钮事件
                NavButtonListener buttonListener = new NavButtonListener();
                prevButton.setOnClickListener(buttonListener);
                nextButton.setOnClickListener(buttonListener);

                Button oKButton = rootView.findViewById(R.id.btOK);
                // Swaps the pressed background on DOWN and restores it on UP or CANCEL, grading at
                // that point and then measuring dragArea again. Returning false lets the button's
                // own touch handling continue.
                oKButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.setBackgroundResource(R.drawable.gradual_yellow_d);
                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            v.setBackgroundResource(R.drawable.gradual_yellow);
                            activity.playClickSound();
                            gradeAnswers(exerType6.this);
                            dragArea.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 这里获取宽和高不会为0
                                    dragAreaHeight = dragArea.getHeight();
                                    dragAreaWidth = dragArea.getWidth();
                                }
                            });
                        }
                        return false;
                    }
                });
            }
        }

        // 最后做一次字体缩小，因为答案显示的时候本身是没有先做字体缩小的
        questionsLayout.post(new Runnable() {
            @Override
            public void run() {
                int bvcount = blankViews.size();
                if (bvcount > 0) {
                    originalTextSize = blankViews.get(0).getTextSize();
                }
                for (int i = 0; i < bvcount; i++) {
                    shrinkTextToFit(blankViews.get(i));
                }
            }
        });

        // 加入/移出错题本按钮
        int qid = (int) exerciseData.get("ID");
        Button adderror = rootView.findViewById(R.id.btAddexercise);
        Drawable leftdb;
        // In -200 mode the button removes from the error book, otherwise it adds; the 24dp icon
        // goes in the top slot of setCompoundDrawables.
        if (activity.exerciseBookId == -200) {
            adderror.setText("移出错题本");
            leftdb = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            adderror.setText("加入错题本");
            leftdb = getResources().getDrawable(R.drawable.ic_add_word);
        }

        leftdb.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        adderror.setCompoundDrawables(null, leftdb, null, null);

        adderror.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (qid > 0) {
                    // Request code 77 is the one onResponseData handles; m_Loading is set before
                    // sending.
                    activity.m_Loading = true;
                    HashMap<String, String> postData = new HashMap<>();
                    postData.put("exerid", String.valueOf(qid));
                    postData.put("unitid", String.valueOf(activity.exerciseBookId));
                    HttpRequestTask datatodb = new HttpRequestTask("https://api.exercises.example/v3/exerdata/addexercise", 77, postData, activity);
                    // Kept so onResponseData ignores replies with code 77 that belong to other
                    // requests.
                    pendingAddRequestTag = datatodb.requestTag;
                    // Runs on the taskExecutor supplied by TaskExecutors, so the reply comes back
                    // through onResponseData.
                    datatodb.executeOnExecutor(taskExecutor);
                }
            }
        });
    }

    /**
     * 判分、显示正确答案并提交答案
     */
    public static void gradeAnswers(exerType6 sf) {
        // Skips regrading when nothing was dropped since the view was created and a score is
        // stored, so revisiting and pressing OK or Next keeps the earlier result. Otherwise,
        // Answer entry y is compared with the text of blank y, so the two lists are paired by
        // position.
        String answerstr = (String) sf.exerciseData.get("Answer");
        if (sf.dropCount == 0 && sf.exerciseData.containsKey("ExerciseScore5")
                && (int) sf.exerciseData.get("ExerciseScore5") >= 0) return;
        if (answerstr != null) {
            if (answerstr.trim().length() > 0) {
                // 解析答案
                String[] sollans = answerstr.split("\\^");
                int qc = sollans.length;
                int notbodate = 0;
                StringBuilder sb = new StringBuilder();
                for (int y=0; y<qc; y++){
                    String sollword = sollans[y].trim();
                    TextView letteritem = sf.blankViews.get(y);
                    String tvstr = letteritem.getText().toString().trim();
                    // Every blank's text is recorded, so an unfilled blank stores its placeholder;
                    // entries are joined with "^".
                    sb.append(tvstr).append("^");
                    if (tvstr.trim().equals(sollword)) {
                        notbodate = notbodate + 1;
                        letteritem.setBackgroundResource(R.drawable.shape_wordquestionright);
                    } else {
                        letteritem.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                        LinearLayout qll = (LinearLayout) letteritem.getParent();
                        // Reuses the correct-word label kept in the column's tag, whether made
                        // here or when restoring, so grading twice adds no second label.
                        TextView solltv = (TextView) qll.getTag();
                        if (solltv == null) { // 没有显示过，新增一个
                            solltv = new TextView(sf.activity);
                            LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            textLP.setMargins(0, sf.getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0, 0);
                            solltv.setLayoutParams(textLP);
                            solltv.setGravity(Gravity.CENTER);
                            solltv.setPadding(sf.getResources().getDimensionPixelSize(R.dimen.App_size_dp2), sf.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                    sf.getResources().getDimensionPixelSize(R.dimen.App_size_dp2), sf.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                            solltv.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                            solltv.setText(sollword);
                            solltv.setTextColor(sf.getResources().getColor(R.color.colorAndroidText));
                            solltv.setBackgroundColor(sf.getResources().getColor(R.color.colorLightText));
                            qll.addView(solltv);
                            qll.setTag(solltv);
                        }
                    }
                }

                // 得分：正确率占60%，另40%按正确数与拖放次数之比计算
                String oans = sb.substring(0, sb.length()-1);
                // Example: 4 blanks, 3 right, 5 drops gives 3*60/4 = 45 plus 3*40/5 = 24, so 69.
                // Drops count as at least the number of right blanks, so refilled answers keep the
                // 40% part within its limit.
                double widthpercent = (double) notbodate * 60 / (double) qc;
                int drops = Math.max(sf.dropCount, notbodate);
                if (drops > 0) {
                    widthpercent = widthpercent + (double) notbodate * 40 / (double) drops;
                }

                // The percentage becomes the five-level score via MathTools.get5Score; 3 or more
                // shows the right icon, the same threshold used when restoring.
                int tcore = MathTools.get5Score(widthpercent);
                // 显示得分
                if (tcore >= 3) {
                    sf.resultImage.setImageLevel(1);
                } else {
                    sf.resultImage.setImageLevel(0);
                }
                sf.exerciseData.put("ExerciseScore5", tcore);
                sf.exerciseData.put("ExerciseAnswer", oans);
                // Flags the unit entry for refresh only when the unit list exists, the unit index
                // is valid and the book id is positive.
                if (sf.activity.gameItems != null && sf.activity.exerciseUnitIndex >= 0 && sf.activity.exerciseBookId > 0) {
                    sf.activity.gameItems.get(sf.activity.exerciseUnitIndex).put("DataUpdate", 1);
                }
                // 数据存档

                if (sf.activity.exerciseBookId > 0) {
                    int dbid = (int) sf.exerciseData.get("ID");
                    HashMap<String, String> postData = new HashMap<>();
                    postData.put("unitid", String.valueOf(sf.activity.exerciseBookId));
                    postData.put("exerindex", String.valueOf(sf.activity.exerciseIndex));
                    postData.put("exerid", String.valueOf(dbid));
                    postData.put("score5", String.valueOf(tcore));
                    postData.put("score100", "0");
                    postData.put("answer", oans);
                    HttpRequestTask datatodb = new HttpRequestTask("https://api.exercises.example/v3/exerdata/submitexer", 29, postData, sf.activity);
                    datatodb.executeOnExecutor(taskExecutor);
                }

                // Marked as submitted whether or not the result was posted.
                sf.exerciseData.put("Submited", 1);
            }
        }
    }

    /**
     * 添加到错题本按钮执行反馈，只有弹出一个 toast 消息即可
     */
    @Override
    public void onResponseData(int requestCode, String tag, JSONArray data, String result, byte[] resp) {
        // Only replies with code 77 and the tag saved in pendingAddRequestTag produce a toast; the
        // word "添加" or "移出" follows the same -200 mode as the button, and only a result of "OK"
        // counts as success.
        if (requestCode == 77) {
            // 先验证是不是自己这次请求的回应
            if (!tag.equals(pendingAddRequestTag)) {
                return; // 不是自己的回应，不做处理
            }

            String opstr = "添加";
            if (activity.exerciseBookId == -200) {
                opstr = "移出";
            }

            String rsinfo;
            if (result.equals("OK")) {
                rsinfo = opstr + "错题本成功。";
            } else {
                rsinfo = "未能正确" + opstr + "错题本，请稍后再试。";
            }

            Toast.makeText(activity, rsinfo, Toast.LENGTH_SHORT).show();
        }
    }
}
