/*
 * Shows one reading-comprehension exercise, taken from activity.listeningItems at
 * activity.exerciseIndex, as a prompt, an optional image and one block per "^"-separated question
 * with lettered options. Each question's option row is a LinearLayout tagged with a
 * QuestionHolder; OptionTouchListener records the chosen option there, and submitAnswers later
 * walks questionContainer to grade every holder. Grading writes ExerciseScore5 and ExerciseAnswer
 * back into the shared exercise map, so revisiting the exercise redraws it as done. Navigation
 * sets exerciseIndex first and then calls navigateToType, which picks a page by QType. Adding to
 * or removing from the wrong-answer book sends a key-77 request whose reply is matched by
 * addRequestTag in onResponseData.
 */
package com.brineria.xgntbkt.columns.ceyan;

import app.support.util.helper.misc.AppConfig;
import com.brineria.xgntbkt.utilitis.MathTools;
import app.common.text.AudioConverter;

import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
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

import androidx.annotation.NonNull;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 *   阅读理解(选择)
 */

public class exerType15 extends TaskExecutors {

    /**
     * NavClickListener tells these two apart by reference, so one listener instance can serve both
     * buttons.
     */
    private Button prevButton, nextButton;            //导航按钮
    /**
     * Image levels used here: 1 when the 5-point score is at least 3, 0 below that, and 2 when the
     * exercise has no usable stored score.
     */
    private ImageView resultIcon;       //对错图标
    /**
     * Receives, for each question, a title TextView, an option LinearLayout, an optional note
     * TextView and a divider View. submitAnswers counts only LinearLayout children as questions,
     * so nothing else added here may be a LinearLayout.
     */
    private LinearLayout questionContainer;         //问题容器
    /**
     * The entry from listeningItems itself; submitAnswers writes results into this map, which is
     * how a later visit finds them.
     */
    private HashMap<String, Object> exerciseData;     //当前练习的数据
    /**
     * Tag of the latest add/remove request; a key-77 reply carrying any other tag is ignored.
     */
    private String addRequestTag;             //添加错题请求标识



    public exerType15() {
        // Required empty public constructor
    }
//region 生命周期
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TAG and layoutId are filled in before inflating; the inflate call itself names the same
        // layout directly.
        TAG = "ExerType15";
        layoutId = R.layout.fragment_exertype15;

        return inflater.inflate(R.layout.fragment_exertype15, container, false);
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Assigned only after the data check and never changed, so the add-button listener below
        // can capture it.
        int exerciseId;

        //初定
        boolean alert = false;
        // Two failure cases send the user away: exerciseIndex at or past the list size, or a null
        // entry at that index.
        if (activity.exerciseIndex < activity.listeningItems.size()) {
            exerciseData = activity.listeningItems.get(activity.exerciseIndex);
            if (exerciseData == null) {
                alert = true;
            }
        }
        else alert = true;

        // This leaves before super.onViewCreated, so nothing below runs when exerciseIndex is past the
        // list or the entry is null. In book mode (exerciseBookId -200) it returns to the book,
        // otherwise to the start page.
        if (alert) {	//无当前题目数据时返回
            int pageId = R.id.id_exerstart;
            if (activity.exerciseBookId == -200) {
                pageId = R.id.id_exerbook;
            }
            activity.navController.navigate(pageId, null, null);
            return;
        }

        // Every rootView lookup below comes after this call.
        super.onViewCreated(view, savedInstanceState);

        //find了
        TextView titleText = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);

        Button btnBack = rootView.findViewById(R.id.btGoback);
        resultIcon = rootView.findViewById(R.id.ivIfdo);
        questionContainer = rootView.findViewById(R.id.llQuestions);


        //返回键
        View btnBack2 = rootView.findViewById(R.id.ivBack);
        // Back-arrow handler; it plays the click sound before choosing a destination.
        btnBack2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                int pageId;
                // Once dialogIndex is not 0, back goes to the result page. Otherwise it goes to
                // id_ceyan, or to the book in book mode.
                if (activity.dialogIndex != 0) {
                    pageId = R.id.id_exerfinish;
                } else {
                    pageId = R.id.id_ceyan;
                    if (activity.exerciseBookId == -200) {
                        pageId = R.id.id_exerbook;
                    }
                }
                activity.navController.navigate(pageId, null, null);
            }
        });

        //菜单
        View menuButton = rootView.findViewById(R.id.ivMenu);
        // The menu lists every exercise by title for a direct jump.
        menuButton.setOnClickListener(new ExerciseMenuListener());

        // The counter is 1-based, so exerciseIndex 2 in a list of 10 shows 3/10.
        int count = activity.listeningItems.size();
        titleText.setText(String.format(Locale.CHINESE,"同步测验（阅读理解） %d/%d",
                activity.exerciseIndex + 1, count));

        prevButton.setText("上一题");
        // On the first exercise the previous button is INVISIBLE, not GONE, so it still takes up
        // its space in the layout.
        if (activity.exerciseIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        }
        else {
            prevButton.setVisibility(View.VISIBLE);
        }

        String nextText;
        // With 5 exercises and exerciseIndex 4 the label is "结束"; NavClickListener branches on
        // these exact label texts, so they must stay in step with it.
        if (activity.exerciseIndex == count -1) nextText = "结束";
        else nextText = "继续";

        nextButton.setText(nextText);

        //返回结果页按钮
        Space spaceBack = rootView.findViewById(R.id.spGoback);
        // The direct jump to the result page follows the back button's rule and is shown only when
        // dialogIndex is not 0.
        if (activity.dialogIndex == 0) {
            btnBack.setVisibility(View.GONE);
            spaceBack.setVisibility(View.GONE);
        }
        else {
            btnBack.setVisibility(View.VISIBLE);
            spaceBack.setVisibility(View.VISIBLE);

            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { //直接到结果页
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        TextView informText = rootView.findViewById(R.id.tvExerciseInfo);
        informText.setText("    请仔细阅读材料，然后做题。");


        //前后导航按钮
        NavClickListener listener = new NavClickListener();
        prevButton.setOnClickListener(listener);
        nextButton.setOnClickListener(listener);

        //确认按钮
        ConfirmTouchListener confirmListener = new ConfirmTouchListener();
        Button confirmButton = rootView.findViewById(R.id.btOK);
        confirmButton.setText("确认");
        confirmButton.setOnTouchListener(confirmListener);


        //加入或移出错题本
        exerciseId = (Integer)exerciseData.get("ID");
        Button addExerButton = rootView.findViewById(R.id.btAddexercise);
        int dp24;
        // Book mode (-200) switches the label and the top icon to removal; both icons are sized to
        // the same 24dp square before being attached.
        if (activity.exerciseBookId == -200) {
            addExerButton.setText("移出错题本");
            Drawable btnImg = getResources().getDrawable(R.drawable.ic_remove_word);
            dp24 = getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
            btnImg.setBounds(0, 0, dp24, dp24);
            addExerButton.setCompoundDrawables(null, btnImg, null, null);
        }
        else {
            addExerButton.setText("加入错题本");
            Drawable btnImg = getResources().getDrawable(R.drawable.ic_add_word);
            dp24 = getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
            btnImg.setBounds(0, 0, dp24, dp24);
            addExerButton.setCompoundDrawables(null, btnImg, null, null);
        }
        addExerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only positive IDs are sent. The same request serves both add and remove, with
                // exerciseBookId (-200 in book mode) passed as unitid.
                if (exerciseId > 0) {
                    // m_Loading is raised before the request starts.
                    activity.m_Loading = true;

                    HashMap<String, String> urlParams = new HashMap<>();
                    urlParams.put("exerid", String.valueOf(exerciseId));
                    urlParams.put("unitid", String.valueOf(activity.exerciseBookId));

                    HttpRequestTask task = new HttpRequestTask(
                            "https://app.quizhub.example/v3/exerdata/addexercise", 77, urlParams, activity);
                    // The tag is kept before the task is started so the reply can be matched in
                    // onResponseData.
                    addRequestTag = task.requestTag;
                    task.executeOnExecutor(TaskExecutors.taskExecutor);
                }
            }
        });

        //描述文本
        TextView promptText = rootView.findViewById(R.id.tvPrompt);
        // The prompt is stored as HTML markup and rendered as such.
        promptText.setText(Html.fromHtml((String)exerciseData.get("Prompt")));

        //资源图片
        ImageView exerciseImage = rootView.findViewById(R.id.ivExercise);
        String imageFile = (String)exerciseData.get("Media");
        // Media names of two characters or fewer count as no image, and the image view is removed
        // from the layout.
        if (imageFile != null && imageFile.length() > 2) {
            int deviceWidth = MainApp.screenWidth;
            // The side margin is 32 scaled by MainApp.density and rounded. With density 3
            // and screenWidth 1080, that gives 96, a width of 984 and a height of 738 (4:3).
            int leftRight = (int)(32f * MainApp.density + 0.5f);
            int width = deviceWidth - leftRight;
            int height = (int)(width * 0.75);

            // The cast relies on the image sitting inside a LinearLayout; only the height is
            // changed, the width comes from the layout.
            LinearLayout.LayoutParams imageParams =
                    (LinearLayout.LayoutParams)exerciseImage.getLayoutParams();
            imageParams.height = height;
            exerciseImage.setLayoutParams(imageParams);

            // Images are looked up under filesDir, then "book" plus the selected group id, then
            // "img", then the media name.
            File mediaFile = new File(MainApp.filesDir + "/book" +
                    MainApp.settings.selectedGroupId + "/img/" + imageFile);

            // When the file is missing, a failure placeholder is scaled to the same computed width
            // and height, so the layout does not jump.
            if (mediaFile.exists()) {
                exerciseImage.setImageURI(Uri.fromFile(mediaFile));
            } else {
                Bitmap bitmap = AppConfig.loadScaledBitmap(activity,
                        R.drawable.img_load_failure, width, height, false);
                exerciseImage.setImageBitmap(bitmap);
            }
        }
        else {
            exerciseImage.setVisibility(View.GONE);
        }

        //读取问题等，用"^"符号分割。还有"note"。
        String question = (String)exerciseData.get("Question");
        String items = (String)exerciseData.get("Items");
        String answer = (String)exerciseData.get("Answer");
        String note = (String)exerciseData.get("Note");

        // If question, items or answer is empty, or note is null, the method stops here with the
        // header and navigation already set up but no questions drawn; an empty note string is
        // allowed.
        if (TextUtils.isEmpty(question) || TextUtils.isEmpty(items) || TextUtils.isEmpty(answer)
                || note == null) {
            return;
        }

        //如有答案则记录在变量answers中
        boolean isDone = false;
        // answers stays null unless isDone becomes true, and it is read only behind an isDone
        // check.
        String[] answers = null;

        //判断是否做了此题，有就填入resultIcon及结果
        if (exerciseData.containsKey("ExerciseScore5") &&
                (Integer)exerciseData.get("ExerciseScore5") >= 0) {
            int score5 = (Integer)exerciseData.get("ExerciseScore5");
            if (score5 >= 0) {
                if (score5 >= 3) resultIcon.setImageLevel(1);
                else resultIcon.setImageLevel(0);

                //填入其答案
                String exerAnswer = (String)exerciseData.get("ExerciseAnswer");
                // A score without a stored answer string sets the icon but leaves the options
                // drawn as unanswered.
                if (exerAnswer != null) {
                    answers = exerAnswer.split("\\^");
                    isDone = true;
                }
            }
        }
        else resultIcon.setImageLevel(2);

        // The 4dp value used for the margins and padding of options and notes.
        int sideLength = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
        QuestionHolder holder;

        //选择时换背景
        OptionTouchListener optionListener = new OptionTouchListener();

        // The four arrays line up by index. For Question "a___^b___", Items "x\r\ny^p\r\nq" and
        // Answer "1^0", question 0 offers A. x and B. y with key 1 (B), and question 1 offers A. p
        // and B. q with key 0 (A). String.split drops trailing empty strings, so these arrays can
        // be shorter than fields, which is why the index checks below exist.
        String[] fields = question.split("\\^");
        String[] exers = items.split("\\^");
        String[] keys = answer.split("\\^");
        String[] notes = note.split("\\^");

        //填入各空，供选择
        TextView viewTitle;
        LinearLayout.LayoutParams titleParams;
        // Each pass appends, in order, the title, the option layout, an optional note and a
        // divider.
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            holder = new QuestionHolder();

            viewTitle = new TextView(activity);
            viewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            titleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                    0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
            viewTitle.setLayoutParams(titleParams);
            viewTitle.setTextColor(getResources().getColor(R.color.colorAndroidText));

            // Each "___" in the question text becomes a highlighted blank before the HTML is
            // rendered.
            field = field.replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>");
            viewTitle.setText(Html.fromHtml(field));
            questionContainer.addView(viewTitle);

            //填入选择项
            LinearLayout btnLayout = new LinearLayout(activity);
            btnLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            btnLayout.setLayoutParams(layoutParams);
            // The holder is attached to the layout and not to the buttons. The layout is added
            // even when the question gets no options, so submitAnswers still counts that question,
            // with correctIndex and selectedIndex both left at -1.
            btnLayout.setTag(holder);
            int dp48 = getResources().getDimensionPixelSize(R.dimen.App_size_dp48);
            // Right padding of 48dp keeps option text clear of the right edge.
            btnLayout.setPadding(0, 0, dp48, 0);
            questionContainer.addView(btnLayout);

            // Questions beyond the Items or Answer arrays keep an empty option layout.
            if (i < exers.length && i < keys.length) {
                String exerList = exers[i];   //用"\r\n"分割的ABCD项
                if (!TextUtils.isEmpty(exerList)) {
                    // keys[i] becomes correctIndex, with -1 passed as the default.
                    holder.correctIndex = MathTools.strtointdef(keys[i], -1);

                    int fillSelected = -1;  //填空选择的index
                    // The stored answer for this question is restored as the selection; -1 means
                    // nothing was chosen.
                    if (isDone && i < answers.length) {
                        fillSelected = MathTools.strtointdef(answers[i], -1);
                    }
                    holder.selectedIndex = fillSelected;

                    //空白图标
                    Drawable emptyImage = activity.getDrawable(R.drawable.shape_none);
                    if (emptyImage != null) {
                        int dp20 = getResources().getDimensionPixelSize(R.dimen.App_size_dp20);
                        int dp32 = getResources().getDimensionPixelSize(R.dimen.App_size_dp32);
                        emptyImage.setBounds(0, 0, dp20, dp32);
                    }

                    // Options within one question are separated by CRLF.
                    String[] options = exerList.split("\r\n");
                    for (int j = 0; j < options.length; j++) {
                        // 65 is 'A', so option j is labelled A, B, C and so on in order.
                        char c = (char)(65 + j);
                        String buttonText = String.valueOf(c) + ". " + options[j];

                        TextView button = new TextView(activity);

                        LinearLayout.LayoutParams parames = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        parames.setMargins(0, sideLength, 0, sideLength);
                        button.setLayoutParams(parames);
                        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                        button.setText(buttonText);
                        button.setTextColor(Color.BLACK);
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                        button.setPadding(0, sideLength, sideLength, sideLength);
                        button.setOnTouchListener(optionListener);
                        // The tag is the option's index, which the option listener stores as
                        // selectedIndex.
                        button.setTag(j);   //选择项的index
                        holder.optionViews.add(button);

                        btnLayout.addView(button);

                        //已选结果
                        Drawable iconImage;
                        // Three looks: unanswered options are plain; in a done exercise the chosen
                        // option gets a light background and a right or wrong icon, and an
                        // unchosen correct option gets the key icon.
                        if (!isDone) {
                            button.setBackgroundResource(R.drawable.gradual_blue);
                            button.setCompoundDrawablePadding(0);
                            iconImage = emptyImage;
                        } else {	//显示已做结果
                            if (fillSelected == j) {
                                button.setBackgroundResource(R.drawable.gradual_lblue);
                                if (fillSelected == holder.correctIndex)
                                    iconImage = activity.getDrawable(R.drawable.ic_right);
                                else iconImage = activity.getDrawable(R.drawable.ic_wrong);

                                if (iconImage != null) {
                                    int dp4a = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                                    int dp4b = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                                    int dp16 = getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                                    // The icon spans from 4dp to 20dp horizontally and is 16dp
                                    // high.
                                    iconImage.setBounds(dp4a, 0, dp4b + dp16,
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                                }

                                button.setCompoundDrawablePadding(
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                            } else {
                                button.setBackgroundResource(R.drawable.gradual_blue);
                                if (j == holder.correctIndex) {
                                    iconImage = activity.getDrawable(R.drawable.ic_key_answer);
                                    if (iconImage != null) {
                                        int dp20a = getResources().getDimensionPixelSize(R.dimen.App_size_dp20);
                                        int dp20b = getResources().getDimensionPixelSize(R.dimen.App_size_dp20);
                                        iconImage.setBounds(0, 0, dp20a, dp20b);
                                    }
                                } else {
                                    iconImage = emptyImage;
                                }
                                button.setCompoundDrawablePadding(0);
                            }
                        }

                        // The state icon goes on the left and the spacer always on the right.
                        button.setCompoundDrawables(iconImage, null, emptyImage, null);
                    }

                    //Note
                    if (i < notes.length) {
                        String exerNote = notes[i];
                        if (exerNote.length() > 3) {
                            TextView btnExplain = new TextView(activity);

                            // Notes stay hidden until the exercise is done; submitAnswers makes
                            // them visible.
                            if (isDone) btnExplain.setVisibility(View.VISIBLE);
                            else btnExplain.setVisibility(View.GONE);

                            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            btnParams.setMargins(
                                    0,
                                    sideLength,
                                    0,
                                    sideLength);
                            btnExplain.setLayoutParams(btnParams);
                            btnExplain.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                            btnExplain.setText(Html.fromHtml(exerNote));
                            btnExplain.setPadding(0, sideLength, sideLength, sideLength);

                            holder.explainView = btnExplain;
                            // The note goes straight into questionContainer as a TextView, so
                            // submitAnswers does not count it as a question.
                            questionContainer.addView(btnExplain);
                        }
                    }
                }
            }

            //中间分隔线
            if (i != fields.length - 1) {
                View lineView = new View(activity);
                LinearLayout.LayoutParams linesParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                linesParams.setMargins(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12));
                lineView.setLayoutParams(linesParams);
                lineView.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                questionContainer.addView(lineView);
            }
        }
    }

    @Override
    public void onResponseData(int key, String requestTag, JSONArray array, String message,
                                  byte[] data) {
        // The same key and tag serve both adding and removing, so the message wording depends on
        // book mode.
        if (key == 77) {    //加入或移出错题本，请求标识相同
            if (!requestTag.equals(addRequestTag)) return;

            String s = "添加";
            if (activity.exerciseBookId == -200) {  //错题本
                s = "移出";
            }
            // Only the exact reply "OK" counts as success; any other message is replaced with the
            // failure text.
            if (message.equals("OK")) {
                message = s + "错题本成功。";
            } else {
                message = AudioConverter.join("未能正确", s) + "错题本，请稍后再试。";
            }
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }
//endregion
//region 监听事件
    private class ExerciseMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // With no list there is nothing to show, and the click sound is skipped as well.
            if (activity.listeningItems == null) return;
            activity.playClickSound();

            PopupMenu popupMenu = new PopupMenu(activity, view);
            Menu menu = popupMenu.getMenu();

            int count = activity.listeningItems.size();
            for (int i = 0; i < count; i++) {
                HashMap<String, Object> exerciseData = activity.listeningItems.get(i);
                String title = (String)exerciseData.get("Title");
                // Item ids are the position plus one and the order is the position; the click
                // handler passes the item and 1 to findMenuIndex to get an index.
                menu.add(0, i + 1, i, title);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int navIndex = AudioConverter.findMenuIndex(activity, item, 1);
                    // exerciseIndex is updated before navigating, because the target page reads
                    // its exercise from it.
                    activity.exerciseIndex = navIndex;

                    navigateToType(exerType15.this, navIndex);

                    return true;
                }
            });

            popupMenu.show();
        }
    }

    private class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == prevButton) {   //上一题
                activity.playClickSound();

                // The button is hidden on the first question, and this guard still keeps exerciseIndex
                // at 0.
                if (activity.exerciseIndex > 0) {
                    activity.exerciseIndex--;
                }
                navigateToType(exerType15.this, activity.exerciseIndex);

            } else if (view == nextButton) {    //继续、结束
                // Moving on grades and saves the current answers silently (no sound), even without
                // pressing confirm.
                submitAnswers(exerType15.this, false);

                if (nextButton.getText().equals("继续")) {  //非最后一题
                    // exerciseIndex is advanced before navigateToType reads it. "继续" is only shown
                    // before the last exercise, so the new index stays inside the list.
                    navigateToType(exerType15.this, ++activity.exerciseIndex);

                } else if (nextButton.getText().equals("结束")) { //最后一题
                    activity.navController.navigate(R.id.id_exerfinish, null, null);

                }
            }
        }
    }

    private class OptionTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Options are always added directly into their question's LinearLayout, whose tag
            // holds the holder.
            LinearLayout btnLayout = (LinearLayout)view.getParent();
            if (btnLayout == null) return true;

            QuestionHolder holder = (QuestionHolder)btnLayout.getTag();
            if (holder == null) return true;

            // Press shows the darker background without changing the selection.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);

            } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled touch restores the light background only if this option is the
                // current selection.
                view.setBackgroundResource(holder.selectedIndex == (Integer)view.getTag() ? R.drawable.gradual_lblue : R.drawable.gradual_blue);

            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // The selection is committed on ACTION_UP. Any earlier
                // right/wrong icons are cleared from all options of this question, because the new
                // selection has not been graded.
                int index = (Integer)view.getTag();
                holder.selectedIndex = index;

                // A fresh spacer is created and sized like the one used when the options were
                // built.
                Drawable emptyImage = activity.getDrawable(R.drawable.shape_none);
                if (emptyImage != null) {
                    int dp20 = getResources().getDimensionPixelSize(R.dimen.App_size_dp20);
                    int dp32 = getResources().getDimensionPixelSize(R.dimen.App_size_dp32);
                    emptyImage.setBounds(0, 0, dp20, dp32);
                }

                for (int i = 0; i < holder.optionViews.size(); i++) {
                    TextView button = holder.optionViews.get(i);
                    if (i == index) {
                        button.setBackgroundResource(R.drawable.gradual_lblue);
                    }
                    else {
                        button.setBackgroundResource(R.drawable.gradual_blue);
                    }
                    button.setCompoundDrawablePadding(0);
                    button.setCompoundDrawables(emptyImage, null, emptyImage, null);
                }
            }
            // Every event is consumed, so option views never receive click events.
            return true;
        }
    }

    private class ConfirmTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Pressing shows the darker yellow background.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);

            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                    motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_yellow);

                String title = ((Button)view).getText().toString();
                // Only the "确认" label triggers an action.
                switch (title) {
                    case "确认":
                        activity.playClickSound();
                        submitAnswers(exerType15.this, true);
                        break;
                }
            }

            return true;
        }
    }

//endregion
//region 自用方法
    //评判所选答案，显示对错并提交成绩（确认按钮及继续时调用）
    private static void submitAnswers(exerType15 fragment, boolean ifPrompt) {
        int rightCount = 0;
        int totalCount = 0;
        int finalScore100, finalScore5;
        String output;
        StringBuilder resultString = new StringBuilder();

        Drawable iconImage;

        //填空评判（其中有选择评判部分）
        for (int i = 0; i < fragment.questionContainer.getChildCount(); i++) {
            View view = fragment.questionContainer.getChildAt(i);
            if (view instanceof LinearLayout) {
                totalCount++;

                LinearLayout btnLayout = (LinearLayout)view;
                // Every LinearLayout in the container was tagged with a holder when it was built.
                QuestionHolder holder = (QuestionHolder)btnLayout.getTag();

                Drawable emptyImage = fragment.activity.getDrawable(R.drawable.shape_none);
                if (emptyImage != null) {
                    int dp20 = fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp20);
                    int dp32 = fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp32);
                    emptyImage.setBounds(0, 0, dp20, dp32);
                }

                for (int j = 0; j < holder.optionViews.size(); j++) {
                    TextView button = holder.optionViews.get(j);

                    // The icons are redrawn with the same three looks used when a done exercise is
                    // first shown.
                    if (holder.selectedIndex == j) {
                        if (holder.selectedIndex == holder.correctIndex) {
                            iconImage = fragment.activity.getDrawable(R.drawable.ic_right);
                        } else {
                            iconImage = fragment.activity.getDrawable(R.drawable.ic_wrong);
                        }
                        if (iconImage != null) {
                            int dp4a = fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                            int dp4b = fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                            int dp16 = fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                            iconImage.setBounds(dp4a, 0, dp4b + dp16,
                                    fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                        }

                        button.setCompoundDrawablePadding(fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));

                    } else {
                        if (holder.correctIndex == j) {
                            iconImage = fragment.activity.getDrawable(R.drawable.ic_key_answer);
                            if (iconImage != null) {
                                int dp20a = fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp20);
                                int dp20b = fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp20);
                                iconImage.setBounds(0, 0, dp20a, dp20b);
                            }
                        } else {
                            iconImage = emptyImage;
                        }
                        button.setCompoundDrawablePadding(0);
                    }
                    button.setCompoundDrawables(iconImage, null, emptyImage, null);
                }

                // The >= 0 test stops a question with no key and no selection (both -1) from
                // counting as right.
                if (holder.selectedIndex >= 0 && holder.selectedIndex == holder.correctIndex) rightCount++;

                if (holder.explainView != null) {
                    holder.explainView.setVisibility(View.VISIBLE);
                }

                // The answer string holds one index per question joined by "^", with -1 for
                // unanswered; selections 1, none and 0 give "1^-1^0" once the trailing "^" is
                // removed.
                resultString.append(holder.selectedIndex);
                resultString.append("^");
            }
        }

        // Example: 2 right of 3 gives round(3.33) = 3 on the 5-point scale and round(666.7) = 667
        // for finalScore100, which uses a 0 to 1000 scale. No questions gives 0 for both.
        if (totalCount > 0) finalScore5 = (int)Math.round(5.0 * rightCount / totalCount);
        else finalScore5 = 0;

        if (totalCount > 0) finalScore100 = (int)Math.round(1000.0 * rightCount / totalCount);
        else finalScore100 = 0;

        // 3 or more out of 5 shows the right icon; 2 right of 3 gives 3 and counts as right.
        if (finalScore5 >= 0) {
            if (finalScore5 >= 3) {
                fragment.resultIcon.setImageLevel(1);
                if (ifPrompt) fragment.activity.playRightSound();
            } else {
                fragment.resultIcon.setImageLevel(0);
                if (ifPrompt) fragment.activity.playWrongSound();
            }
        } else {
            fragment.resultIcon.setImageLevel(2);
        }

        // Removes the final "^"; with no questions the answer is empty.
        output = resultString.length() > 0 ? resultString.substring(0, resultString.length() - 1) : "";
        // Storing results in the map makes onViewCreated draw this exercise as done on the next
        // visit.
        fragment.exerciseData.put("ExerciseScore5", finalScore5);
        fragment.exerciseData.put("ExerciseAnswer", output);

        //标记需要更新数据
        if (fragment.activity.gameItems != null && fragment.activity.exerciseUnitIndex >= 0
                && fragment.activity.exerciseBookId > 0) {
            fragment.activity.gameItems.get(fragment.activity.exerciseUnitIndex).put("DataUpdate", 1);
        }

        // Scores are sent only for a positive exerciseBookId. Because submitAnswers runs before
        // exerciseIndex changes, exerindex is this exercise's position in listeningItems.
        if (fragment.activity.exerciseBookId > 0) {	//提交成绩
            // The request carries the exercise's ID together with its position, both scores and
            // the joined answer string.
            int exerId = (Integer)fragment.exerciseData.get("ID");
            HashMap<String, String> urlParams = new HashMap<>();
            urlParams.put("unitid", String.valueOf(fragment.activity.exerciseBookId));
            urlParams.put("exerindex", String.valueOf(fragment.activity.exerciseIndex));
            urlParams.put("exerid", String.valueOf(exerId));
            urlParams.put("score5", String.valueOf(finalScore5));
            urlParams.put("score100", String.valueOf(finalScore100));
            urlParams.put("answer", output);

            HttpRequestTask task = new HttpRequestTask(
                    "https://app.quizhub.example/v3/exerdata/submitexer", 29, urlParams, fragment.activity);
            task.executeOnExecutor(TaskExecutors.taskExecutor);
        }

        // The submitted flag is set on every call, whether or not a request was sent.
        fragment.exerciseData.put("Submited", 1);
    }

    //导航到新的题型界面
    private static void navigateToType(exerType15 fragment, int index) {
        // QType picks the page, and types 11 and 13 share one page. An unlisted type leaves the
        // current page shown, even though callers have already set exerciseIndex.
        int dataType = (Integer)fragment.activity.listeningItems.get(index).get("QType");

        int actionId;
        switch (dataType) {
            case 1:
                actionId = R.id.id_exertype1;
                break;

            case 2:
                actionId = R.id.id_exertype2;
                break;

            case 3:
                actionId = R.id.id_exertype3;
                break;

            case 4:
                actionId = R.id.id_exertype4;
                break;

            case 5:
                actionId = R.id.id_exertype5;
                break;

            case 6:
                actionId = R.id.id_exertype6;
                break;

            case 7:
                actionId = R.id.id_exertype7;
                break;

            case 8:
                actionId = R.id.id_exertype8;
                break;

            case 9:
                actionId = R.id.id_exertype9;
                break;

            case 11:
            case 13:    //共用同一页面
                actionId = R.id.id_exertype11;
                break;

            case 14:
                actionId = R.id.id_exertype14;
                break;

            case 15:
                actionId = R.id.id_exertype15;
                break;

            case 16:
                actionId = R.id.id_exertype16;
                break;

            // Types with no page, 10 and 12 among them, leave navigation unchanged.
            default:
                return;
        }
        fragment.activity.navController.navigate(actionId, null, null);
    }

//endregion
//region 专用外部类
    private static class QuestionHolder {
        /**
         * In option order, so a list position matches the option index stored in each button's
         * tag.
         */
        ArrayList<TextView> optionViews;      //填空的各选择按钮
        /**
         * -1 means no key was parsed, so no option ever counts as right.
         */
        int correctIndex;

        //已选择项
        int selectedIndex;
        /**
         * Null unless the question has a note of more than 3 characters.
         */
        TextView explainView;

        QuestionHolder() {
            optionViews = new ArrayList<>();
            correctIndex = -1;
            selectedIndex = -1;
            explainView = null;
        }
    }
//endregion
}
