/*
 * Shows one multiple-choice exercise, the entry of activity.listeningItems at
 * activity.exerciseIndex, with optional image, a question stem with an optional tip, and one
 * tappable row per option taken from the entry's "Items" text. Taps on options and tip reveals
 * feed answerCount and wrongCount, and the next button turns them into a score that is written
 * back into the entry and, for a positive exerciseBookId, posted to the server. Moving to another
 * exercise always sets activity.exerciseIndex first and then calls navigateByType, which picks the
 * screen from that entry's QType. An entry that already holds ExerciseScore5 is redrawn with its
 * saved pick and the key. The error-book button sends a request whose reply is matched in
 * onResponseData through requestTag.
 */
package com.brineria.xgntbkt.columns.ceyan;

import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;
import app.support.util.helper.misc.AppConfig;
import com.brineria.xgntbkt.utilitis.MathTools;
import app.common.text.AudioConverter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

import androidx.navigation.NavController;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

//选择题
public class exerType1 extends TaskExecutors {
    /**
     * The current entry as returned by listeningItems.get, so puts of ExerciseScore5,
     * ExerciseAnswer and Submited land in the list entry itself and are seen when the exercise is
     * shown again.
     */
    public HashMap<String, Object> exerData;
    /**
     * Tag of the latest error-book request; onResponseData ignores method-77 replies whose
     * objectName differs from it.
     */
    public String requestTag;
    public TextView tipView;
    /**
     * Created only when the question has a tip, so it stays null otherwise; onDestroyView checks
     * for that.
     */
    public TipTimer tipTimer;

    /**
     * Attempts: one per release on an option and one per tip reveal. It divides the score in
     * NavClickListener.
     */
    public int answerCount;
    /**
     * Misses: one per wrong pick and one per tip reveal, never more than answerCount.
     */
    public int wrongCount;
    /**
     * -1 while nothing is picked, otherwise the 0-based option index, either from a tap or
     * restored from ExerciseAnswer.
     */
    public int selectedIndex;
    public Button prevButton;
    public Button nextButton;
    /**
     * Image level 1 after a right pick or a stored score of 3 or more, 0 after a wrong pick or a
     * lower stored score, 2 when no score is stored.
     */
    public ImageView resultIcon;
    /**
     * Child i is option i and carries the tag i, which the touch listener reads back.
     */
    public LinearLayout optionsLayout;
    /**
     * Maps QType to a destination. Types 11 and 13 share one screen. Any other value, such as 10
     * or 12, returns without navigating, and exerciseIndex stays changed.
     */
    public static void navigateByType(exerType1 exerType1Fragment, int i) {
        NavController navController;
        int destinationId;
        switch (((Integer) exerType1Fragment.activity.listeningItems.get(i).get("QType")).intValue()) {
            case 1:
                navController = exerType1Fragment.activity.navController;
                destinationId = R.id.id_exertype1;
                break;
            case 2:
                navController = exerType1Fragment.activity.navController;
                destinationId = R.id.id_exertype2;
                break;
            case 3:
                navController = exerType1Fragment.activity.navController;
                destinationId = R.id.id_exertype3;
                break;
            case 4:
                navController = exerType1Fragment.activity.navController;
                destinationId = R.id.id_exertype4;
                break;
            case 5:
                navController = exerType1Fragment.activity.navController;
                destinationId = R.id.id_exertype5;
                break;
            case 6:
                navController = exerType1Fragment.activity.navController;
                destinationId = R.id.id_exertype6;
                break;
            case 7:
                navController = exerType1Fragment.activity.navController;
                destinationId = R.id.id_exertype7;
                break;
            case 8:
                navController = exerType1Fragment.activity.navController;
                destinationId = R.id.id_exertype8;
                break;
            case 9:
                navController = exerType1Fragment.activity.navController;
                destinationId = R.id.id_exertype9;
                break;
            case 11:
            case 13:
                navController = exerType1Fragment.activity.navController;
                destinationId = R.id.id_exertype11;
                break;
            case 14:
                navController = exerType1Fragment.activity.navController;
                destinationId = R.id.id_exertype14;
                break;
            case 15:
                navController = exerType1Fragment.activity.navController;
                destinationId = R.id.id_exertype15;
                break;
            case 16:
                navController = exerType1Fragment.activity.navController;
                destinationId = R.id.id_exertype16;
                break;
            default:
                return;
        }
        // No arguments are passed, so the destination learns which entry to show only from
        // activity.exerciseIndex, as onViewCreated here does.
        navController.navigate(destinationId, null, null);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer is cancelled so its onFinish cannot write to tipView after the view is gone.
        destroyed = true;
        
        CountDownTimer countDownTimer = this.tipTimer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TAG and layoutId are set before inflation; the view is inflated without attaching to the
        // container.
        this.TAG = "ExerType1";
        this.layoutId = R.layout.fragment_exertype1;
        return inflater.inflate(R.layout.fragment_exertype1, container, false);
    }
    
    /**
     * Builds the screen in a fixed order: data guard, header and buttons, image, question and tip,
     * option rows, restore of a saved result, error-book button, then the navigation listeners,
     * which need prevButton and nextButton already found.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Guards both an out-of-range exerciseIndex and a null entry. exerData is assigned inside the
        // condition. The return comes before super.onViewCreated, so no view setup runs.
        if (activity.exerciseIndex >= activity.listeningItems.size() || (exerData = activity.listeningItems.get(activity.exerciseIndex)) == null) {
            //没有数据
            NavController navController = activity.navController;
            int i = activity.exerciseBookId;
            // A exerciseBookId of -200 selects the book destination. The same value switches the add
            // button below to removal.
            navController.navigate(i == -200 ? R.id.id_exerbook : R.id.id_exerstart, null,null);
            return;
        }
        
        // Every view lookup below goes through rootView and runs only after this call.
        super.onViewCreated(view, savedInstanceState);
        
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button gobackButton = rootView.findViewById(R.id.btGoback);
        resultIcon = rootView.findViewById(R.id.ivIfdo);

        // Counters are reset on each view creation, so returning to a question starts a fresh
        // count of attempts.
        answerCount = 0;
        wrongCount = 0;
        selectedIndex = -1;
        
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                activity.playClickSound();
                
                NavController navController;
                int i;
                // With dialogIndex 0, back returns to the list. Otherwise it goes to the finish
                // screen, matching the goback button shown below.
                if (activity.dialogIndex == 0) {
                    navController = activity.navController;
                    i = activity.exerciseBookId == -200 ? R.id.id_exerbook : R.id.id_ceyan;
                } else {
                    navController = activity.navController;
                    i = R.id.id_exerfinish;
                }
                navController.navigate(i, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new QuestionMenuListener());
        
        int count = this.activity.listeningItems.size();
        // Shows the 1-based position, e.g. exerciseIndex 0 of 10 entries gives 1/10.
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（选择题） %d/%d", this.activity.exerciseIndex + 1, count));
        
        prevButton.setText("上一题");
        if (this.activity.exerciseIndex == 0) {
            // INVISIBLE rather than GONE keeps the button's space, so the next button stays in
            // place on the first question.
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        
        // NavClickListener decides between moving on and finishing by comparing this text, so
        // these two strings must match the ones there.
        if (this.activity.exerciseIndex == count - 1) {
            nextButton.setText("结束");
        } else {
            nextButton.setText("继续");
        }
        
        Space spGoback = rootView.findViewById(R.id.spGoback);
        if (this.activity.dialogIndex == 0) {
            gobackButton.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        } else {
            gobackButton.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            gobackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v1) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }
        
        // A Media value longer than 2 characters counts as an image; null, empty or shorter values
        // hide the image view.
        String imgPath = (String) exerData.get("Media");
        ImageView ivExercise = rootView.findViewById(R.id.ivExercise);
        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        if (imgPath != null && imgPath.length() > 2) {
            tvExerciseInfo.setText("    请根据题干和图片，选出正确的选项。");
            
            //宽度减去152dp的边距
            int imageWidth = MainApp.screenWidth - (int) (MainApp.density * 152.0F + 0.5F);
            // Height is three quarters of the width: with screenWidth 1080 and density 3.0, 152dp
            // is 456 px, so the width is 624 and the height 468.
            int imageHeight = (int) (imageWidth * 0.75);
            //需要更改image的高度
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ivExercise.getLayoutParams();
            layoutParams.height = imageHeight;
            ivExercise.setLayoutParams(layoutParams);
            
            // The file is looked up under filesDir/book<selectedGroupId>/img/; when it is missing,
            // a failure picture scaled to the same box is shown.
            File file = new File(MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/img/" + imgPath);
            if (file.exists()) {
                ivExercise.setImageURI(Uri.fromFile(file));
            } else {
                ivExercise.setImageBitmap(AppConfig.loadScaledBitmap(activity, R.drawable.img_load_failure, imageWidth, imageHeight, false));
            }
            
        } else {
            tvExerciseInfo.setText("请根据题干，选出正确的选项。");
            ivExercise.setVisibility(View.GONE);
        }
        
        TextView questionView = rootView.findViewById(R.id.tvQuestion);
        String questionText = (String) exerData.get("Question");
        boolean hasTip;
        if (!TextUtils.isEmpty(questionText)) {
            // The Question text is split at "^". The part before it is the stem, with each "___"
            // shown as a highlighted blank, and the part after it is the tip. Text without "^"
            // is all stem and has no tip.
            int tipIndex = questionText.indexOf("^");
            String mainQuestion = (tipIndex >= 0 ? questionText.substring(0, tipIndex) : questionText).replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>");
            questionView.setText(Html.fromHtml(mainQuestion));
            // Only the text after the first "^" is the tip, trimmed; "Pick ___^Think of verbs"
            // gives the stem "Pick " plus a highlighted blank and the tip "Think of verbs", while
            // a trailing "^" gives an empty tip and hides the tip view.
            String tipText = tipIndex >= 0 ? questionText.substring(tipIndex + 1).trim() : "";
            hasTip = !TextUtils.isEmpty(tipText);
        } else {
            questionView.setText("");
            hasTip = false;
        }
        
        tipView = rootView.findViewById(R.id.tvTips);
        if (hasTip) {
            tipView.setVisibility(View.VISIBLE);
            tipView.setOnClickListener(new TipClickListener());
            // The timer is created but not started here; the tip is revealed only while tipView's
            // text equals 点击提示, and each reveal restarts the timer so that text returns after 3 s.
            tipTimer = new TipTimer(3000L, 3000L);
        } else {
            tipView.setVisibility(View.INVISIBLE);
        }
        
        //选择题+图片
        OptionTouchListener optionTouchListener = new OptionTouchListener();
        optionsLayout = rootView.findViewById(R.id.llItems);
        String itemsText = (String) exerData.get("Items");
        if (itemsText != null && itemsText.trim().length() > 0) {
            // Options are split only at "\r\n", one per line, so a bare "\n" stays inside one
            // option.
            String[] itemsArray = itemsText.split("\r\n");
            for (int i = 0; i < itemsArray.length; i++) {
                // Each option gets a letter from its index: 0 gives "A. ", 1 gives "B. ".
                String itemStr = (char) (i + 65) + ". " + itemsArray[i];
                //TextView
                TextView itemView = new TextView(activity);
                itemView.setGravity(Gravity.START);
                itemView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.START;
                layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                itemView.setLayoutParams(layoutParams);
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                itemView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                itemView.setText(itemStr);
                itemView.setTextColor(Color.WHITE);
                itemView.setBackgroundResource(R.drawable.gradual_blue);

                // A 24dp placeholder is set as the left drawable, the same box the key-answer icon
                // later gets with zero padding, so the text keeps its place when an icon replaces
                // it.
                Drawable drawable = activity.getDrawable(R.drawable.shape_none);
                if (drawable != null) {
                    drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                }
                itemView.setCompoundDrawablePadding(0);
                itemView.setCompoundDrawables(drawable, null, null, null);
                itemView.setOnTouchListener(optionTouchListener);
                // The tag is compared as text with "Answer", so Answer holds a 0-based index, e.g.
                // "2" for option C.
                itemView.setTag(i);
                optionsLayout.addView(itemView);
            }
        }
        
        // A stored score of 0 or more means the question was answered before; its pick and the key
        // are drawn again below.
        if (exerData.containsKey("ExerciseScore5") && (int) exerData.get("ExerciseScore5") >= 0) {
            int score = (int) exerData.get("ExerciseScore5");
            if (score >= 0) {
                // A saved score of 3 or more shows the right icon, anything lower the wrong icon.
                if (score >= 3) {
                    resultIcon.setImageLevel(1);
                } else {
                    resultIcon.setImageLevel(0);
                }
            } else {
                resultIcon.setImageLevel(2);
            }
            
            // ExerciseAnswer holds the saved selectedIndex as text; a saved -1 never reaches here
            // because it is stored together with score -1.
            selectedIndex = Integer.parseInt((String) exerData.get("ExerciseAnswer"));
            for (int i = 0; i < optionsLayout.getChildCount(); i++) {
                String answer = ((String) exerData.get("Answer"));
                if (answer != null) {
                    answer = answer.trim();
                } else {
                    // A missing Answer becomes "-1", which matches no option index, so no option
                    // is marked as the key.
                    answer = "-1";
                }
                // The saved pick gets a right or wrong icon and the light background; any other
                // option that is the key gets the key icon.
                if (i == selectedIndex) {
                    //给TextView添加Drawable
                    TextView textView = ((TextView) optionsLayout.getChildAt(i));
                    Drawable drawable = activity.getDrawable(answer.equals(String.valueOf(selectedIndex)) ? R.drawable.ic_right : R.drawable.ic_wrong);
                    if (drawable != null) {
                        drawable.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    }
                    textView.setCompoundDrawables(drawable, null, null, null);
                    textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    textView.setBackgroundResource(R.drawable.gradual_lblue);
                } else if (answer.equals(String.valueOf(i))) {
                    TextView textView = (TextView) optionsLayout.getChildAt(i);
                    Drawable drawable = activity.getDrawable(R.drawable.ic_key_answer);
                    if (drawable != null) {
                        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                    }
                    textView.setCompoundDrawablePadding(0);
                    textView.setCompoundDrawables(drawable, null, null, null);
                }
            }
        } else {
            resultIcon.setImageLevel(2);
        }
        
        //加入错题本
        int exerId = (int) exerData.get("ID");
        Button addItemButton = rootView.findViewById(R.id.btAddexercise);
        Drawable drawable;
        // An exerciseBookId of -200 turns the button into removal with its own text and icon; the
        // request below is built the same way in both modes.
        if (activity.exerciseBookId == -200) {
            addItemButton.setText("移出错题本");
            drawable = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            addItemButton.setText("加入错题本");
            drawable = getResources().getDrawable(R.drawable.ic_add_word);
        }
        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        addItemButton.setCompoundDrawables(null, drawable, null, null);
        addItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view7) {
                //加入错题本
                if (exerId > 0) {
                    activity.m_Loading = true;

                    HashMap<String, String> requestParams = new HashMap<>();
                    requestParams.put("exerid", String.valueOf(exerId));
                    requestParams.put("unitid", String.valueOf(activity.exerciseBookId));

                    String requestUrl = "https://app.example/v3/exerdata/addexercise";
                    // Method code 77 is how onResponseData recognises this reply, and the stored
                    // tag keeps replies of older requests from showing a toast.
                    HttpRequestTask requestTask = new HttpRequestTask(requestUrl, 77, requestParams, activity);
                    requestTag = requestTask.requestTag;
                    requestTask.executeOnExecutor(taskExecutor);
                }
            }
        });
        
        //上一题/下一题
        NavClickListener navListener = new NavClickListener();
        prevButton.setOnClickListener(navListener);
        nextButton.setOnClickListener(navListener);
    }

    @Override
    public void onResponseData(int method, String objectName, JSONArray jsonArray, String status, byte[] byteArray) {
        // Only the error-book reply is handled; the submit request with code 29 gets no reaction
        // here. Any status other than "OK" gives the failure toast.
        if (method == 77 && objectName.equals(requestTag)) {
            String actionText = activity.exerciseBookId == -200 ? "移出" : "添加";
            // The action word follows exerciseBookId, the same way the button text does.
            String resultText = status.equals("OK") ? AudioConverter.newBuilder(actionText).append("错题本成功。").toString() : AudioConverter.join("未能正确", actionText).append("错题本，请稍后再试。").toString();
            Toast.makeText(activity, resultText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a popup listing every entry by its Title and jumps straight to the chosen one.
     */
    public class QuestionMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Without a list there is nothing to offer, so the click is ignored before any sound
            // plays.
            if (activity.listeningItems == null) {
                return;
            }
            activity.playClickSound();

            PopupMenu popupMenu = new PopupMenu(activity, view);
            Menu menu = popupMenu.getMenu();
            int count = activity.listeningItems.size();
            for (int i = 0; i < count; i++) {
                String title = (String) activity.listeningItems.get(i).get("Title");
                // Item ids start at 1 and the order follows the list position, so item id i + 1
                // stands for entry i; findMenuIndex is given Menu.FIRST as that base.
                menu.add(0, i + 1, i, title);
            }

            //设置监听
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int index = AudioConverter.findMenuIndex(activity, menuItem, Menu.FIRST);
                    // exerciseIndex must be set before navigating, because the destination's
                    // onViewCreated reads activity.exerciseIndex.
                    activity.exerciseIndex = index;

                    //到达
                    exerType1.navigateByType(exerType1.this, index);
                    return true;
                }
            });

            //显示弹出菜单
            popupMenu.show();
        }
    }

    /**
     * Handles the previous and next buttons; next also stores and submits the score before moving
     * on.
     */
    public class NavClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view == prevButton) {
                activity.playClickSound();
                
                // On the first question exerciseIndex stays 0, and the same question is shown again.
                if (activity.exerciseIndex > 0) {
                    activity.exerciseIndex--;
                }
                
                //到达
                exerType1.navigateByType(exerType1.this, activity.exerciseIndex);
                
            } else if (view == nextButton) {
                // Holds the get5Score result, or -1 when no option was picked.
                int score100;
                if (selectedIndex >= 0) {
                    String answer = (String) exerData.get("Answer");
                    double answerScore = !TextUtils.isEmpty(answer) && answer.equals(String.valueOf(selectedIndex)) ? 60 : 0;
                    // Every option release counts as one attempt, and a revealed tip counts as one
                    // attempt and one miss. Up to 40 points come from the share of attempts that
                    // were not misses, plus 60 if the final pick is the key. Example: a tip, then
                    // a wrong pick, then the right one gives answerCount 3 and wrongCount 2, so 1
                    // * 40 / 3 + 60 ≈ 73.3 goes to get5Score, which gives 3.
                    score100 = MathTools.get5Score((answerCount - wrongCount) * 40.0 / answerCount + answerScore);
                } else {
                    score100 = -1;
                }
                
                activity.playClickSound();
                
                // The score is stored only the first time; revisiting an answered question keeps
                // the old score and answer and sends nothing.
                if (!exerData.containsKey("ExerciseScore5")) {
                    exerData.put("ExerciseScore5", score100);
                    exerData.put("ExerciseAnswer", String.valueOf(selectedIndex));
                    
                    // The list row is flagged for refresh only when a list position is known and
                    // exerciseBookId is positive.
                    if (activity.gameItems != null && activity.exerciseUnitIndex >= 0 && activity.exerciseBookId > 0) {
                        activity.gameItems.get(activity.exerciseUnitIndex).put("DataUpdate", 1);
                    }

                    //发送服务器
                    if (activity.exerciseBookId > 0) {
                        int exerId = (int) exerData.get("ID");
                        HashMap<String, String> params = new HashMap<>();
                        params.put("unitid", String.valueOf(activity.exerciseBookId));
                        params.put("exerindex", String.valueOf(activity.exerciseIndex));
                        params.put("exerid", String.valueOf(exerId));
                        params.put("score5", String.valueOf(score100));
                        params.put("score100", "0");
                        params.put("answer", String.valueOf(selectedIndex));
                        
                        String url = "https://app.example/v3/exerdata/submitexer";
                        HttpRequestTask requestTask = new HttpRequestTask(url, 29, params, activity);
                        requestTask.executeOnExecutor(taskExecutor);
                    }
                    // Marks the entry as handled, whether or not a request was sent.
                    exerData.put("Submited", 1);
                }
                
                if (nextButton.getText().equals("继续")) {
                    //到达
                    exerType1.navigateByType(exerType1.this, ++activity.exerciseIndex);

                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * Gives option rows their pressed look and grades a pick on release. Returning true consumes
     * every event, so the rows need no click listener.
     */
    public class OptionTouchListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
                
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled press restores the light background if this row is the current pick
                // and the plain one otherwise.
                view.setBackgroundResource((int) view.getTag() == selectedIndex ? R.drawable.gradual_lblue : R.drawable.gradual_blue);

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Every release counts, including a repeat tap on the same row: a wrong pick then
                // the right one gives answerCount 2 and wrongCount 1, so 1 * 40 / 2 + 60 = 80 goes
                // to get5Score.
                answerCount++;

                TextView textView = (TextView) view;
                selectedIndex = (int) view.getTag();
                String answer = (String) exerData.get("Answer");
                // All other rows go back to the plain background, and the key row gets the key
                // icon, so any pick reveals the right answer.
                for (int i = 0; i < optionsLayout.getChildCount(); i++) {
                    if (i != selectedIndex) {
                        TextView tvItem = (TextView) optionsLayout.getChildAt(i);
                        tvItem.setBackgroundResource(R.drawable.gradual_blue);
                        //给TextView添加Drawable
                        Drawable drawable = activity.getDrawable(!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(i)) ? R.drawable.ic_key_answer : R.drawable.shape_none);

                        if (drawable != null) {
                            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                        }
                        tvItem.setCompoundDrawables(drawable, null, null, null);
                        tvItem.setCompoundDrawablePadding(0);
                    }
                }

                Drawable drawable;
                if (!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(selectedIndex))) {
                    resultIcon.setImageLevel(1);
                    activity.playRightSound();
                    drawable = activity.getDrawable(R.drawable.ic_right);

                } else {
                    resultIcon.setImageLevel(0);
                    activity.playWrongSound();
                    drawable = activity.getDrawable(R.drawable.ic_wrong);
                    // Only a wrong pick adds a miss; a right pick leaves wrongCount unchanged.
                    wrongCount++;
                }
                if (drawable != null) {
                    drawable.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    
                }
                textView.setCompoundDrawables(drawable, null, null, null);
                textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                textView.setBackgroundResource(R.drawable.gradual_lblue);
            }
            return true;
        }
    }

    /**
     * With length and interval both 3000 ms and an empty onTick, it acts as a single 3 s delay.
     */
    public class TipTimer extends CountDownTimer {
        public TipTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // getView is null once the view is destroyed, so the prompt text is not set on a gone
            // view.
            View view = getView();
            if (view != null && tipView != null) {
                tipView.setText("点击提示");
            }
        }
    }

    /**
     * A reveal costs one attempt and one miss, and it is refused unless the prompt text is
     * showing.
     */
    public class TipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (tipView.getText().equals("点击提示")) {
                answerCount += 1;
                wrongCount += 1;
                String tip = (String) exerData.get("Question");
                if (!TextUtils.isEmpty(tip)) {
                    // The tip shown here is everything after the first "^" without trimming; this
                    // listener is only set when hasTip found a "^" with text after it.
                    tip = tip.substring(tip.indexOf("^") + 1);
                }
                tipView.setText(tip);
                // Restarting puts the prompt back after 3 s, so the tip can be revealed again,
                // costing another attempt and miss each time.
                tipTimer.cancel();
                tipTimer.start();
            }
        }
    }
}
