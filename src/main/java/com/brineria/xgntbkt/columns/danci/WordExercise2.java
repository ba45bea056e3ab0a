/*
 * Shows one picture-choice question for the current word: its stem and recording, option images
 * laid out two per row, and a hint that disappears after a delay. It then grades the pick and
 * moves to the next question, the next word or the finish screen. onViewCreated checks the
 * activity's word position and reads the question map at currentWord.unusedValue before wiring
 * every listener. ImageTouchListener marks the picked and the correct images, TipClickListener and
 * TipCountdownTimer show and then restore the hint label, and NavigationClickListener writes the
 * score into the word item before navigating. The listeners share attemptCount, wrongCount,
 * selectedIndex, questionData, optionFiles and imageDir, all set in onViewCreated.
 */
package com.brineria.xgntbkt.columns.danci;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.TextView;
import android.widget.Toast;

import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import app.support.util.helper.misc.AppConfig;
import com.brineria.xgntbkt.utilitis.MathTools;

/**
 * The taskExecutor that runs the add-word request comes from TaskExecutors, and so does
 * onResponseData, which is overridden below to receive the reply.
 */
public class WordExercise2 extends TaskExecutors {

    public MediaPlayer mediaPlayer; //音频播放器
    /**
     * Reset to 0 each time the view is built. Each image release and each hint tap adds one, and
     * the next button turns the total into the score.
     */
    public int attemptCount; //本练习尝试次数
    /**
     * Counts wrong picks and hint taps. Subtracted from attemptCount to get the share of
     * error-free attempts in the score.
     */
    public int wrongCount; //本练习错误次数
    public TextView tipsText; //点击提示的文字
    public TipCountdownTimer tipTimer;
    public Button prevButton; //跳转按钮
    public Button nextButton;
    public ImageView audioButton; //录音播放按钮
    public LinearLayout questionContainer; //选择题内容容器
    public HashMap<String, Object> questionData; //题目数据
    /**
     * Holds -1 until an option is released. The next button refuses to proceed while it is -1,
     * which also keeps attemptCount at least 1 when scoring.
     */
    public int selectedIndex; //当前选择答案
    public String imageDir; //图像所在目录
    public String[] optionFiles; //选项图像文件名
    public WordsFragment.WordItem currentWord; //当前单词

    /**
     * Tag of the last add-word request. onResponseData ignores replies with any other tag, so
     * after repeated taps only the latest reply shows a toast.
     */
    public String requestTag; //http请求标识

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TAG and layoutId are inherited fields and are set before the layout is inflated.
        TAG = "WordExercise2";
        layoutId = R.layout.fragment_wordexercise2;

        return inflater.inflate(layoutId, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        //参数检查
        boolean isValid = true;

        // The position must index into wordEntries, and that word must have a question list.
        // Otherwise the screen goes back to the word main page and returns before any view setup.
        if (activity.wordPosition < activity.wordEntries.size())
        {
            currentWord = activity.wordEntries.get(activity.wordPosition);

            if (currentWord == null || currentWord.questions == null)
                isValid = false;
        }
        else
            isValid = false;

        if (!isValid)
        {
            activity.navController.navigate(R.id.id_wordmain, null, null);
            return;
        }

        super.onViewCreated(view, savedInstanceState);

        //初始化播放器
        mediaPlayer = new MediaPlayer();

        // The speaker icon stays at level 1 from the file check until the player finishes
        // preparing, then switches to level 0.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) { //音频准备完成时，显示喇叭图标
                audioButton.setImageLevel(0);
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                //播放完成后处理音频图标
                if (audioButton != null)
                    resetPlayIcon(audioButton);
            }
        });

        TextView keyTitle = rootView.findViewById(R.id.tvTitle); //标题

        prevButton = rootView.findViewById(R.id.btPre); //上一个按钮
        nextButton = rootView.findViewById(R.id.btNxt); //下一个按钮

        final ImageView promoteImage = rootView.findViewById(R.id.ivIfdo); //练习状态图标

        // Counters and selection start fresh for every question, so a score never carries over
        // from the previous one.
        attemptCount=0;
        wrongCount=0;
        selectedIndex=-1;

        //图像完整目录
        imageDir = MainApp.filesDir+ "/book"+ MainApp.settings.selectedGroupId +"/img/";

        //后退按钮
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_wordexercise1, null, null);
            }
        });

        //菜单按钮
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new WordMenuClickListener());

        //标题
        int count = activity.wordEntries.size();
        // Shows the 1-based position: wordPosition 0 of 10 words gives "运用练习 1/10".
        keyTitle.setText(String.format(Locale.CHINESE,"运用练习 %d/%d", activity.wordPosition+1, count));

        //上一个按钮是否有效
        if (activity.wordPosition == 0)
            prevButton.setVisibility(View.INVISIBLE);
        else
            prevButton.setVisibility(View.VISIBLE);

        //下一个按钮上的文字
        if (currentWord.unusedValue < currentWord.questions.size()-1)
            nextButton.setText("继续");
        else
        if (activity.wordPosition == count-1)
            nextButton.setText("结束");
        else
            nextButton.setText("下一个");

        //题目数据
        questionData = currentWord.questions.get(currentWord.unusedValue);

        // Media holds a file name resolved against the selected group's audio directory.
        String audioFile = (String) questionData.get("Media");
        AudioPlayClickListener l = new AudioPlayClickListener();

        //题目录音
        audioButton = rootView.findViewById(R.id.ivAudio);

        String audioDir = MainApp.filesDir+ "/book"+ MainApp.settings.selectedGroupId +"/audio/", filePath = audioDir + audioFile;
        //存在音频文件
        File f = new File(filePath);
        // Only a regular, non-empty file enables playback. The path goes into the view tag, where
        // AudioPlayClickListener reads it, including on the automatic play at the end of setup.
        if (f.exists() && f.isFile() && f.length()>0){
            audioButton.setTag(filePath);
            audioButton.setImageLevel(1);
            audioButton.setOnClickListener(l);
        }
        else
            audioButton.setImageLevel(0);

        //题目文字
        TextView textView = rootView.findViewById(R.id.tvQuestion);

        String content = (String)questionData.get("Question");
        if (content == null)
            content="";
        // Question is stored as "stem^hint". The stem is shown here and the hint by the tip
        // listener. Without '^' the whole text is the stem.
        int caretIndex = content.indexOf("^");
        // For "apple^fruit" the label shows "apple". A stem with no caret is shown whole.
        textView.setText(caretIndex < 0 ? content : content.substring(0, caretIndex));
        // Shares the audio listener, which takes its file path from the tag of the clicked view
        // and returns when that tag is null.
        textView.setOnClickListener(l); //点击题干播放录音

        textView = rootView.findViewById(R.id.tvExerciseInfo);
        textView.setText("请根据题干，选出正确的图片。");

        //点击提示
        tipsText = rootView.findViewById(R.id.tvTips);
        tipsText.setOnClickListener(new TipClickListener());

        //选项图片
        questionContainer = rootView.findViewById(R.id.llQuestions);

        content = (String)questionData.get("Items");
        if (content == null)
            content = "";

        // Items lists option image names separated by CRLF. An option's position in this array is
        // the number compared with the index stored in Answer.
        optionFiles = content.split("\r\n");

        ImageTouchListener l2 = new ImageTouchListener();

        //添加选项图片
        LinearLayout layoutChoice=null;

        // Even indexes start a new horizontal row, so five options give rows [0,1], [2,3] and [4].
        // ImageTouchListener relies on this by mapping row i, column j back to option i*2+j.
        for (int i=0; i<optionFiles.length; i++)
        {
            if (i%2==0)
            {
                layoutChoice = new LinearLayout(activity);
                layoutChoice.setOrientation(LinearLayout.HORIZONTAL);
                layoutChoice.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                layoutChoice.setLayoutParams(params);

                questionContainer.addView(layoutChoice);
            }

            ImageView imageAnswer = new ImageView(activity);

            LinearLayout.LayoutParams params;
            params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp128), getResources().getDimensionPixelSize(R.dimen.App_size_dp96));
            params.gravity = Gravity.CENTER;
            params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            imageAnswer.setLayoutParams(params);

            imageAnswer.setBackgroundResource(R.drawable.gradual_bluefull);
            f = new File(imageDir+optionFiles[i]);

            // A missing file shows the load-failure drawable scaled to the same 128 by 96 dp box.
            if (f.exists())
            {
                imageAnswer.setImageURI(Uri.fromFile(f));

            }
            else
                imageAnswer.setImageBitmap(AppConfig.loadScaledBitmap(activity, R.drawable.img_load_failure, getResources().getDimensionPixelSize(R.dimen.App_size_dp128), getResources().getDimensionPixelSize(R.dimen.App_size_dp96), false));

            imageAnswer.setScaleType(ImageView.ScaleType.FIT_XY);

            imageAnswer.setOnTouchListener(l2);
            // The tag carries the option index, which the touch listener reads as the chosen
            // answer.
            imageAnswer.setTag(i);

            layoutChoice.addView(imageAnswer);
        }

        {

            //加入单词本
            Button button = rootView.findViewById(R.id.btAddword);
            button.setText("加入单词本");

            Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));

            button.setCompoundDrawables(null, drawable, null, null);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //请求
                    if (currentWord.wordId >0)
                    {
                        activity.isFirstLaunch = true;

                        HashMap<String, String> params = new HashMap<>();

                        params.put("wordid", String.valueOf(currentWord.wordId));
                        params.put("unitid", String.valueOf(activity.unitCursor));

                        HttpRequestTask task = new HttpRequestTask("https://service.example/v3/wordbook/addword", 72, params, activity);
                        // Keeps this request's tag so that onResponseData can match the reply to
                        // it.
                        requestTag = task.requestTag;
                        task.executeOnExecutor(taskExecutor);
                    }
                }
            });

            // extraValue3 holds the best stored score for this word and is negative when the
            // exercise is unfinished. Negative values give icon level 2, 0 to 2 give level 0, and
            // 3 or more give level 1.
            int lastValue = currentWord.extraValue3;

            if (lastValue >= 0)
            {
                if (lastValue < 3)
                    promoteImage.setImageLevel(0);
                else
                    promoteImage.setImageLevel(1);
            }
            else
                promoteImage.setImageLevel(2);
        }

        //为上一个按钮和下一个按钮指定监听器
        NavigationClickListener l3 = new NavigationClickListener();
        // Both buttons share one listener, which tells them apart by comparing the clicked view
        // with the fields.
        prevButton.setOnClickListener(l3);
        nextButton.setOnClickListener(l3);

        //创建点击提示的计时器，延迟3秒后恢复“点击提示”文字
        tipTimer = new TipCountdownTimer(3000, 3000);

        //自动播放
        l.onClick(audioButton);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // destroyed is an inherited flag set once the view is gone.
        destroyed = true;

        if (mediaPlayer !=null)
        {
            // The player is stopped only while playing, then released and set to null. The null
            // check in the audio listener then skips any later click.
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Cancelling keeps a pending onFinish from writing to the hint label after the view is
        // torn down.
        if (tipTimer!= null)
            tipTimer.cancel();
    }

    @Override
    public void onResponseData(int responseCode, String requestTag, JSONArray communityArray, String error, byte[] response)
    {
        // 72 matches the code passed to HttpRequestTask for the add-word call.
        if (responseCode == 72)
        {
            if (!requestTag.equals(this.requestTag)) return;

            String errorMessage;
            String word = currentWord.word;

            // The error string "OK" marks success. Any other value shows the retry message with
            // the word.
            if (error.equals("OK"))
                errorMessage = "添加" + "单词“" + word +"”成功。";
            else
                errorMessage = "未能正确" +  "添加" + "单词“" + word +"，请稍后再试。";

            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    //监听图片点击事件
    public class ImageTouchListener implements View.OnTouchListener
    {
        /**
         * DOWN darkens the pressed image and CANCEL restores it. UP grades the option and redraws
         * every image. Returning true claims the gesture, so UP and CANCEL are delivered here.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            // ACTION_CANCEL only restores the background. Returning true consumes the gesture, so
            // UP and CANCEL reach this listener.
            if (event.getAction() == MotionEvent.ACTION_DOWN){
                //按下时更换背景
                view.setBackgroundResource(R.drawable.gradual_bluefull_d);

            }else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_bluefull);
            }else if (event.getAction() == MotionEvent.ACTION_UP) {
                //松开时作为所选答案

                attemptCount++;
                // Every release counts as an attempt, even a repeated release on the same option.
                selectedIndex = (Integer)view.getTag();
                view.setBackgroundResource(R.drawable.gradual_bluefull);

                ImageView imageView = (ImageView)view;

                Bitmap bitmap_bg = BitmapFactory.decodeFile(imageDir + optionFiles[selectedIndex]);
                if (bitmap_bg == null)
                    bitmap_bg = AppConfig.loadScaledBitmap(activity, R.drawable.img_load_failure, getResources().getDimensionPixelSize(R.dimen.App_size_dp120), getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false);
                Bitmap bitmap_ico;

                // The bitmap-to-display ratio turns a size on screen into bitmap pixels, so the
                // mark covers about a sixth of the display width in each direction. For example, a
                // 600x440 bitmap shown at 360x264 px gives a 100x100 icon.
                int bg_width = bitmap_bg.getWidth(),
                        bg_height = bitmap_bg.getHeight(),
                        bg_display_width = getResources().getDimensionPixelSize(R.dimen.App_size_dp120),
                        bg_display_height = getResources().getDimensionPixelSize(R.dimen.App_size_dp88),
                        icon_width = (int)((bg_width*1.0/bg_display_width) *(bg_display_width/6.0)),
                        icon_height = (int)((bg_height*1.0/bg_display_height) *(bg_display_width/6.0));

                String answer = (String) questionData.get("Answer");
                if (answer == null)
                    answer = "";

                // Answer starts with the correct option index before a caret, so "2^..." names the
                // third image.
                String answerIndex = answer.substring(0, answer.indexOf("^"));

                //判断是否回答正确，显示对勾或错勾
                if (Integer.parseInt(answerIndex) == selectedIndex)
                {
                    activity.playRightSound();

                    bitmap_ico = AppConfig.loadScaledBitmap(activity, R.drawable.ic_right, icon_width, icon_height, false);
                }
                else
                {
                    activity.playWrongSound();

                    bitmap_ico = AppConfig.loadScaledBitmap(activity, R.drawable.ic_wrong, icon_width, icon_height, false);

                    // Only a wrong pick adds to wrongCount. A correct pick still counted as an
                    // attempt above.
                    wrongCount++;
                }

                //加角标
                if (bitmap_ico != null)
                {
                    // Canvas needs a mutable bitmap, so a decoded immutable one is first copied as
                    // ARGB_8888 before the mark is drawn.
                    if (!bitmap_bg.isMutable())
                        bitmap_bg = bitmap_bg.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(bitmap_bg);
                    // The right or wrong mark sits 4 px in from the top-left corner of the chosen
                    // image.
                    canvas.drawBitmap(bitmap_ico, 4, 4, new Paint());
                }

                imageView.setImageBitmap(bitmap_bg);

                //其他选项，显示正确答案
                int lines = questionContainer.getChildCount();
                // Walks the rows and columns built in onViewCreated and rebuilds option i*2+j,
                // skipping the image that was just chosen.
                for (int i=0; i<lines; i++)
                {
                    LinearLayout l = (LinearLayout) questionContainer.getChildAt(i);
                    int columns = l.getChildCount();
                    for (int j=0; j<columns; j++)
                    {
                        int pos = i*2+j;

                        if (pos != selectedIndex)
                        {
                            imageView = (ImageView) l.getChildAt(j);

                            // The correct option, when not the one chosen, gets the key-answer
                            // mark drawn at a quarter of the display width, so it appears larger
                            // than the right or wrong mark.
                            if (pos == Integer.parseInt(answerIndex))
                            {
                                bitmap_bg = BitmapFactory.decodeFile(imageDir + optionFiles[pos]);
                                if (bitmap_bg == null)
                                    bitmap_bg = AppConfig.loadScaledBitmap(activity, R.drawable.img_load_failure, getResources().getDimensionPixelSize(R.dimen.App_size_dp120), getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false);

                                bg_width = bitmap_bg.getWidth();
                                bg_height = bitmap_bg.getHeight();
                                bg_display_width = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                                bg_display_height = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                                icon_width = (int)((bg_width*1.0/bg_display_width) *(bg_display_width/4.0));
                                icon_height = (int)((bg_height*1.0/bg_display_height) *(bg_display_width/4.0));

                                bitmap_ico = AppConfig.loadScaledBitmap(activity, R.drawable.ic_key_answer, icon_width, icon_height, false);
                                //加角标
                                if (bitmap_ico != null)
                                {
                                    if (!bitmap_bg.isMutable())
                                        bitmap_bg = bitmap_bg.copy(Bitmap.Config.ARGB_8888, true);
                                    Canvas canvas = new Canvas(bitmap_bg);
                                    canvas.drawBitmap(bitmap_ico, 0, 0, new Paint());
                                }

                                imageView.setImageBitmap(bitmap_bg);
                            }
                            else
                            {
                                // Every other option reloads its plain image, which clears marks
                                // left on it by an earlier release.
                                File f = new File(imageDir+optionFiles[pos]);
                                if (f.exists())
                                    imageView.setImageURI(Uri.fromFile(f));
                                else
                                    imageView.setImageBitmap(AppConfig.loadScaledBitmap(activity, R.drawable.img_load_failure, getResources().getDimensionPixelSize(R.dimen.App_size_dp120), getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false));
                            }
                        }
                    }
                }

             }
             // Consumes every event type, including ones that none of the branches handle.
             return true;
       }
    }

    //点击播放录音
    public class AudioPlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            String path = (String)v.getTag();

            // Views without a path tag, and the automatic call when no audio file exists, end
            // here.
            if (path==null)
                return;

            //检查文件是否存在
            File f = new File(path);
            // The file is checked again at play time, because it could have been removed after
            // setup.
            if (!f.exists() || !f.isFile() || f.length()<=0)
                return;

            if (mediaPlayer!= null)
            {
                // A tap during playback is ignored rather than restarting the clip.
                if (mediaPlayer.isPlaying())
                    return;

                // reset returns the player to idle from any state, which setDataSource needs, for
                // example after an earlier clip completed.
                mediaPlayer.reset();

                try {
                    mediaPlayer.setDataSource(path);
                    // prepare is synchronous, so start runs only after it returns. An IOException
                    // skips playback and leaves the icon unchanged.
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                mediaPlayer.start();
            }
        }
    }

    //点击提示
    public class TipClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Acts only while the label reads "点击提示". During the 3-second display, further taps do
            // nothing.
            if (tipsText.getText().equals("点击提示"))
            {
                // Using a hint counts as a failed attempt, so a correct pick after one hint scores
                // 80 instead of 100.
                attemptCount++;
                wrongCount++;

                //显示提示文字，之后将再次显示“点击提示”
                String content = (String) questionData.get("Question");
                if (content == null)
                    content = "";

                // Shows the text after the caret. With no caret, indexOf returns -1, the substring
                // starts at 0, and the whole question is shown.
                tipsText.setText(content.substring(content.indexOf("^")+1));

                //启动定时器
                tipTimer.cancel();
                tipTimer.start();
            }
        }
    }

    //显示提示后定时器
    public class TipCountdownTimer extends CountDownTimer
    {

        /**
         * Created with a length and interval of 3000 ms each, so only onFinish matters and onTick
         * does nothing.
         */
        public TipCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {}

        @Override
        public void onFinish() {
        // A null context means the fragment is detached, so the label is left untouched.
        if (getContext() == null)
            return;

        //恢复提示文字
        tipsText.setText("点击提示");
    }
    }

    //单词选择菜单
    public class WordMenuClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // With no word list there is nothing to pick, so the click is ignored.
            if (activity.wordEntries == null)
                return;

            activity.playClickSound();

            //菜单
            PopupMenu popupMenu = new PopupMenu(activity, view);

            final Menu menu = popupMenu.getMenu();

            WordsFragment.WordItem w;
            final int count = activity.wordEntries.size();

            for (int i=0; i<count; i++)
            {
                w = activity.wordEntries.get(i);
                // Item ids are offset by one from the word index, with order i. The click handler
                // subtracts 1 to get the position back.
                menu.add(Menu.NONE, i+1, i, w.word);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    activity.playClickSound();

                    // Jumps to any word and lets the word main page open it.
                    activity.wordPosition = item.getItemId()-1;
                    activity.navController.navigate(R.id.id_wordmain, null, null);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    //点击上一个按钮和下一个按钮
    public class NavigationClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            int index2, qType;

            if (view == prevButton)
            {
                activity.playClickSound();

                // Clamped at 0, although the button is hidden on the first word.
                if (activity.wordPosition>0)
                    activity.wordPosition--;

                activity.navController.navigate(R.id.id_wordmain, null, null);
            }
            else
            if (view == nextButton)
            {
                // With no pick yet, the wrong sound plays and a toast appears, and nothing is
                // saved.
                if (selectedIndex == -1)
                {
                    activity.playWrongSound();
                    Toast.makeText(activity, "请选择正确选项。", Toast.LENGTH_LONG).show();
                    return;
                }
                activity.playClickSound();

                //升级标志reset
                if (currentWord.extraValue3 < 0)
                {
                    //未完成
                    currentWord.extraValue3 = 0;
                    // An unfinished word starts from 0 and -1, so any positive score below
                    // replaces them.
                    currentWord.extraValue4 = -1;
                }

                String answer = (String) questionData.get("Answer"); //答案

                // A missing Answer becomes -1, which can never equal a chosen index, so y is 0. A
                // match adds 60.
                int x = Integer.parseInt(answer != null ? answer.substring(0, answer.indexOf("^")) : "-1"),
                        y = x == selectedIndex?60:0, //是否回答正确
                        z = attemptCount,
                        n = z-wrongCount;

                // z is at least 1 here. One correct tap gives 40*1/1 + 60 = 100. A wrong tap and
                // then a correct one gives 40*1/2 + 60 = 80. Two wrong taps give 0 + 0 = 0.
                double  s = (n*40.0)/z + y; //本练习得分：选对得60分，另按未出错的比例计40分

                //尝试结果是否比上一次要好
                int score = MathTools.get5Score(s);

                // Only a better converted score is stored, together with the rounded raw score in
                // extraValue4.
                if (currentWord.extraValue3 <0 || score > currentWord.extraValue3)
                {
                    currentWord.extraValue3 = score;
                    currentWord.extraValue4 = (int)Math.round(s);
                }

                // The label set in onViewCreated picks the branch. "继续" means this word has more
                // questions after unusedValue, "结束" means the last word's last question, and "下一个"
                // means another word follows.
                if (nextButton.getText().equals("下一个"))
                {
                    activity.saveWordProgress();

                    // Progress is saved before the position advances, so the stored score belongs
                    // to the word just done.
                    activity.wordPosition++;
                    activity.navController.navigate(R.id.id_wordmain, null, null);
                }
                else
                if (nextButton.getText().equals("继续"))
                {
                    // Moves to the word's next question. Its QType picks the picture exercise (2)
                    // or the other exercise screen (1), and any other type leaves the screen as it
                    // is.
                    index2 = ++currentWord.unusedValue;

                    qType = (int)currentWord.questions.get(index2).get("QType");

                    if (qType == 1)
                        activity.navController.navigate(R.id.id_wordexercise1, null, null);
                    else
                    if (qType == 2)
                        activity.navController.navigate(R.id.id_wordexercise2, null, null);
                }
                else
                if (nextButton.getText().equals("结束"))
                {
                    //保存练习进度
                    activity.saveWordProgress();

                    // Saves progress and then leaves for the finish screen.
                    activity.navController.navigate(R.id.id_wordfinish, null, null);
                }
            }
        }
    }
}
