/*
 * Builds and shows a dialog for one exercise item, with the whole layout chosen once in the
 * constructor from the item's type. Types 1, 2 and 4 fill a scroll panel with tappable text or
 * picture options, and the touch listeners grade each tap at once. Types 3, 5 and 6 build
 * underscore blanks and shuffled word chips, and each chip is paired through view tags with an
 * invisible floating copy in a drag layer. dragTouchListener moves those copies onto blanks, and
 * confirmClick later compares the blanks with the answer. Call the constructor, then Show(); every
 * dismiss cancels the tip timer, releases the audio player and reports 0 to the listener.
 */
package com.brineria.xgntbkt.columns.gh;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.common.text.AudioConverter;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.BaseActivity;
import com.brineria.xgntbkt.utilitis.MathTools;
import com.brineria.xgntbkt.utilitis.WordWrapView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Dialog for one exercise, chosen by ExerciseItem.type. Types 1, 2 and 4 are single choice (text
 * options, picture options, listen then choose) in svtype1_2_4. Types 3, 5 and 6 are
 * drag-into-blank tasks in svtype3_5_6.
 */
public class TestDialog {
    /**
     * The dialog window is created with a custom style in the constructor, and Show() later gives
     * it the inflated view as its content.
     */
    private final Dialog m_Dialog;
    /**
     * The context passed to the constructor is cast to BaseActivity, so it must be one; it
     * supplies the click, right and wrong sounds used by the listeners.
     */
    private final BaseActivity m_BaseActivity;
    private final Resources m_resource;
    private final View m_View;               // 视图
    private final Context m_viewcontext;

    /**
     * The exercise being shown; the listeners and confirmClick read its type, answer, question and
     * note again at event time instead of caching them.
     */
    private final lessonMain.ExerciseItem m_testData;

    /**
     * May be null; when set, it is told 0 on every dismiss, whatever the pupil did.
     */
    private final OnInfodlgListener m_listener;
    private final int m_Screenmode;          //屏幕方向：0-竖屏，其他-横屏
    /**
     * Dialog size in pixels, fixed in the constructor from the screen mode and used both for
     * sizing pictures and for the window in Show().
     */
    private final int m_dlgwidth;
    private final int m_dlgheight;
    /**
     * Folder that holds the lesson's pictures and audio; item file names are appended to it,
     * sometimes through AudioConverter.combinePath and sometimes by plain concatenation.
     */
    private final String m_mediapath;        //媒体目录
    /**
     * Tip text view; a different view is bound for the choice panel (types 1, 2, 4) and the drag
     * panel (type 3), and it stays unbound for types 5 and 6.
     */
    private TextView m_tvTips;
    /**
     * Index of the option last released, read from the touched view's integer tag and compared
     * with the answer.
     */
    private int m_Selected;

    /**
     * Created only for types 2, 3 and 4; it is released and nulled on dismiss, so the click
     * handlers check for null before using it.
     */
    private MediaPlayer m_AudioPlayer;        //播放器
    /**
     * Three-second one-shot timer that puts the prompt text back on the tip view; it is created
     * wherever a TipsClick is attached, because TipsClick restarts it.
     */
    private TimeCount m_timeplayCount;

    private ImageView m_ivAudio;                     //类型2需要：播放按钮
    private LinearLayout m_llItems;                  //类型1,2,4需要
    /**
     * Picture file names for type 2, indexed the same way as the option image tags, so
     * ivImageOntouch can reload a picture by index.
     */
    private String[] m_itemarray;                    //类型2内容项目
    /**
     * Text size of the first type 6 blank, captured after layout; fitTextsize starts from it each
     * time, so a blank can grow back after a long word is replaced.
     */
    private float m_OriginTextsize;                  //类型6需要

    /**
     * Type 3 blanks, one child per answer word and in answer order; confirmClick and the drag
     * handler find blank k as child k.
     */
    private WordWrapView m_wwQuestion;
    private LinearLayout m_llQuestions;
    /**
     * Type 5 and 6 blanks in item order, so entry k must line up with the k-th '^'-separated
     * answer segment.
     */
    private ArrayList<TextView> m_lstQuestions;
    private WordWrapView m_wwAnswer;
    /**
     * Overlay that holds the floating copies and receives every drag touch; its measured size
     * bounds where a dragged copy may go.
     */
    private RelativeLayout m_rlDrag;
    /**
     * Floating copy currently being dragged; it is set on ACTION_DOWN and set back to null when
     * the drag ends, so MOVE, UP and CANCEL do nothing while it is null.
     */
    private TextView m_MovingView;
    /**
     * Width and height of the drag overlay, read in a posted runnable after layout; until that
     * runs, both stay zero.
     */
    private int containerHeight;
    private int containerWidth;
    /**
     * Raw screen coordinates of the previous touch event, so each MOVE shifts the dragged copy by
     * the finger's change since then.
     */
    private float lastX;
    private float lastY;

    /**
     * The constructor does all layout work, so any new exercise type needs a branch here as well
     * as handling in confirmClick and the touch listeners.
     */
    @SuppressLint({"InflateParams", "ClickableViewAccessibility", "SetTextI18n"})
    public TestDialog(Context context, lessonMain.ExerciseItem testdata, OnInfodlgListener listener, int screenmode) {
        this.m_Dialog = new Dialog(context, R.style.DialogTools);
        this.m_BaseActivity = (BaseActivity) context;
        this.m_resource = context.getResources();
        this.m_View = LayoutInflater.from(context).inflate(R.layout.dialog_test, null);
        this.m_viewcontext = m_View.getContext();
        this.m_testData = testdata;
        this.m_listener = listener;
        this.m_Screenmode = screenmode;
        // In portrait the dialog spans the full width and 88% of the height, e.g. a 1080 x 2340
        // screen gives 1080 x 2059; otherwise the width is 75% of screenHeight and the height is
        // screenWidth.
        if (screenmode == 0) {
            this.m_dlgwidth = MainApp.screenWidth;
            this.m_dlgheight = (int) (MainApp.screenHeight * 0.88);
        } else {
            this.m_dlgwidth = (int) (MainApp.screenHeight * 0.75);
            this.m_dlgheight = MainApp.screenWidth;
        }

        // Dismiss runs the cleanup whether it came from the back button, cancel or the system.
        // Nulling the player afterwards lets the click handlers skip playback once it is released.
        this.m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (m_timeplayCount != null) m_timeplayCount.cancel();
                if (m_AudioPlayer != null) {
                    m_AudioPlayer.release();
                    m_AudioPlayer = null;
                }
                if (m_listener != null) {
                    m_listener.onResult(0);
                }
            }
        });
        // The media folder is assembled from the app files directory, "/book", the selected group
        // id and "/lesson/"; later code appends bare file names to it.
        this.m_mediapath = AudioConverter.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.settings.selectedGroupId, "/lesson/");

        TextView tvInfo = m_View.findViewById(R.id.tvExerciseInfo);
        String szmedia = testdata.media;
        String szitems = testdata.items;
        ScrollView svtype124 = m_View.findViewById(R.id.svtype1_2_4);
        ScrollView svtype356 = m_View.findViewById(R.id.svtype3_5_6);
        Button btOK;
        int type = testdata.type;
        // All three choice types share the svtype1_2_4 panel, and the drag panel is hidden for
        // them.
        if ((type == 1) || (type == 2) || (type == 4)) {
            m_tvTips = m_View.findViewById(R.id.tvTips_1_2_4);
            m_ivAudio = m_View.findViewById(R.id.ivAudio);
            m_llItems = m_View.findViewById(R.id.llItems);
            ImageView imageView = m_View.findViewById(R.id.ivExercise);
            TextView tvQuestion = m_View.findViewById(R.id.tvQuestion);     //选择题目
            String question = testdata.question;

            boolean hastips = false;
            svtype124.setVisibility(View.VISIBLE);
            svtype356.setVisibility(View.GONE);
            if (type == 1) {
                m_ivAudio.setVisibility(View.GONE);
                // A media name longer than two characters counts as a picture to show above the
                // stem; anything shorter hides the image view.
                if ((szmedia != null) && (szmedia.length() > 2)) {
                    tvInfo.setText("请根据题干和图片，选出正确的选项。");
                    int dialogwidth, dialogheight;
                    // Portrait: the image is the dialog width minus 152dp, with height at three
                    // quarters, e.g. 1080px at density 3 gives 624 x 468. Landscape: the height is
                    // a third of the dialog height and the width follows 16:9, e.g. a 1080px
                    // dialog height gives 360 x 640.
                    if (screenmode == 0) {
                        dialogwidth = m_dlgwidth - (int) (MainApp.density * 152.0F + 0.5F);
                        dialogheight = (int) (dialogwidth * 0.75);
                    } else {
                        dialogheight = m_dlgheight / 3;
                        dialogwidth = dialogheight * 16 / 9;
                    }
                    LinearLayout.LayoutParams lpExercise = new LinearLayout.LayoutParams(dialogwidth, dialogheight);
                    imageView.setLayoutParams(lpExercise);
                    File file = new File(AudioConverter.combinePath(m_mediapath, szmedia));
                    // A missing file shows a load-failure vector drawn at the same size, so the
                    // layout does not change.
                    if (file.exists()) imageView.setImageURI(Uri.fromFile(file));
                    else {
                        Bitmap bitmap = MathTools.getBitmapFromVectorDrawable(m_viewcontext, R.drawable.img_load_failure, dialogwidth, dialogheight, false);
                        imageView.setImageBitmap(bitmap);
                    }
                } else {
                    tvInfo.setText("请根据题干，选出正确的选项。");
                    imageView.setVisibility(View.GONE);
                }
                // The stem is the text before the first '^', with each "___" shown as a
                // highlighted five-underscore blank; the text after it is the explanation. E.g. "I
                // ___ a boy.^Use am." shows "I _____ a boy." and sets hastips, since "Use am." is
                // non-empty.
                if (!TextUtils.isEmpty(question)) {
                    int iPos = question.indexOf("^");
                    String szquestion = iPos >= 0 ? question.substring(0, iPos) : question;
                    szquestion = szquestion.replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>");
                    tvQuestion.setText(Html.fromHtml(szquestion));
                    question = iPos >= 0 ? question.substring(iPos + 1).trim() : "";
                    hastips = !TextUtils.isEmpty(question);
                } else tvQuestion.setText("");
                // The tip view is only wired up when an explanation exists. The timer's interval
                // equals its total time, so only its onFinish matters.
                if (hastips) {                                     //有解析
                    m_tvTips.setVisibility(View.VISIBLE);
                    m_tvTips.setOnClickListener(new TipsClick());
                    m_timeplayCount = new TimeCount(3000, 3000);    // 构造CountDownTimer对象
                } else m_tvTips.setVisibility(View.GONE);
                tvLetterOntouch tvletterOntouch = new tvLetterOntouch();
                int i;
                //根据内容项目及对应文字信息动态创建控件
                if ((szitems != null) && (szitems.trim().length() > 0)) {
                    // Options are separated by CRLF and labelled from letter 'A' upward by adding
                    // the index to 65; the zero-based index goes into the tag so tvLetterOntouch
                    // can compare it with the answer string.
                    String szSplit = "\r\n";
                    String[] szaryitems = szitems.split(szSplit);
                    for (i = 0; i < szaryitems.length; i++) {
                        String szcontext = (char) (65 + i) + ". " + szaryitems[i];
                        TextView tv = new TextView(m_viewcontext);
                        tv.setGravity(Gravity.START);
                        tv.setPadding(m_resource.getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.gravity = Gravity.START;
                        lp.setMargins(m_resource.getDimensionPixelSize(R.dimen.App_size_dp1),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp4),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp1),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp4));
                        tv.setLayoutParams(lp);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        tv.setPadding(0, m_resource.getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp4));
                        tv.setText(szcontext);
                        tv.setTextColor(m_resource.getColor(R.color.colorAndroidText));
                        tv.setBackgroundResource(R.drawable.gradual_blue);
                        // setCompoundDrawables uses the drawable's own bounds, so they are set to
                        // 24dp here; this empty shape holds the left icon slot that
                        // tvLetterOntouch later swaps for key, right or wrong icons.
                        Drawable drawable = ContextCompat.getDrawable(m_viewcontext, R.drawable.shape_none);
                        if (drawable != null)
                            drawable.setBounds(0, 0, m_resource.getDimensionPixelSize(R.dimen.App_size_dp24), m_resource.getDimensionPixelSize(R.dimen.App_size_dp24));
                        tv.setCompoundDrawablePadding(0);
                        tv.setCompoundDrawables(drawable, null, null, null);
                        tv.setOnTouchListener(tvletterOntouch);
                        // The tag is the option's zero-based index, so an answer of "2" marks the
                        // third option, 'C'.
                        tv.setTag(i);
                        m_llItems.addView(tv);
                    }
                }
            } else if (type == 2) {
                imageView.setVisibility(View.GONE);
                m_ivAudio.setVisibility(View.VISIBLE);
                m_AudioPlayer = new MediaPlayer();
                m_AudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Level 0 is the idle look of the audio button while a clip is loaded;
                        // LightImageView sets level 1 again when playback completes.
                        m_ivAudio.setImageLevel(0);
                    }
                });
                m_AudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (m_ivAudio != null) LightImageView(m_ivAudio);
                    }
                });
                OnPlayAudio onPlayAudio = new OnPlayAudio();
                String szaudio = AudioConverter.combinePath(m_mediapath, szmedia);
                File file = new File(szaudio);
                // Without a usable non-empty file, the audio button keeps level 0 and gets no tag
                // or click listener, so neither OnPlayAudio nor LightImageView will act on it.
                if (!file.exists() || !file.isFile() || file.length() <= 0) {
                    m_ivAudio.setImageLevel(0);
                } else {
                    // The file path is stored as the tag on both the button and the question text,
                    // because OnPlayAudio reads the path from whichever view was tapped.
                    m_ivAudio.setTag(szaudio);
                    tvQuestion.setTag(szaudio);
                    m_ivAudio.setImageLevel(1);
                    m_ivAudio.setOnClickListener(onPlayAudio);
                }
                if (!TextUtils.isEmpty(question)) {
                    // Only a '^' after the first character splits off an explanation; a leading
                    // '^' or none leaves the whole text as the question.
                    int iPos = question.indexOf("^");
                    if (iPos > 0) {
                        tvQuestion.setText(question.substring(0, question.indexOf("^")));
                        question = question.substring(iPos + 1).trim();
                        hastips = !TextUtils.isEmpty(question);
                    } else tvQuestion.setText(question);
                    // Tapping the question text also plays the stem audio, using the path tag
                    // stored above; with no usable file that tag is null and the tap does nothing.
                    tvQuestion.setOnClickListener(onPlayAudio);
                } else tvQuestion.setText("");
                tvInfo.setText("请根据题干，选出正确的图片。");

                int i;
                if ((szitems != null) && (szitems.trim().length() > 0)) {
                    String szSplit = "\r\n";
                    // The file names are kept in a field, because ivImageOntouch reloads the
                    // pictures by index after a tap.
                    m_itemarray = szitems.split(szSplit);
                    LinearLayout.LayoutParams layoutParams;
                    LinearLayout llitem = null;
                    ivImageOntouch imgontouch = new ivImageOntouch();
                    for (i = 0; i < m_itemarray.length; i++) {
                        // Two pictures per row: a new horizontal row starts at each even index, so
                        // ivImageOntouch can turn row i and column j back into item index i*2+j.
                        if (i % 2 == 0) {                             //一行两列
                            llitem = new LinearLayout(m_viewcontext);
                            llitem.setOrientation(LinearLayout.HORIZONTAL);
                            llitem.setGravity(Gravity.CENTER);
                            LinearLayout.LayoutParams lpitem = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lpitem.gravity = Gravity.CENTER;
                            llitem.setLayoutParams(lpitem);
                            m_llItems.addView(llitem);
                        }
                        ImageView iv = new ImageView(m_viewcontext);
                        layoutParams = new LinearLayout.LayoutParams(m_resource.getDimensionPixelSize(R.dimen.App_size_dp128),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp96));
                        layoutParams.gravity = Gravity.CENTER;
                        layoutParams.setMargins(m_resource.getDimensionPixelSize(R.dimen.App_size_dp8),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp8),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp8),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp8));
                        iv.setLayoutParams(layoutParams);
                        iv.setBackgroundResource(R.drawable.gradual_bluefull);
                        // Picture paths here are built by plain concatenation, so the media folder
                        // string must end with a separator.
                        file = new File(m_mediapath + m_itemarray[i]);
                        if (file.exists()) iv.setImageURI(Uri.fromFile(file));
                        else {
                            Bitmap bitmap = MathTools.getBitmapFromVectorDrawable(m_viewcontext, R.drawable.img_load_failure,
                                    m_resource.getDimensionPixelSize(R.dimen.App_size_dp128),
                                    m_resource.getDimensionPixelSize(R.dimen.App_size_dp96), false);
                            iv.setImageBitmap(bitmap);
                        }
                        iv.setScaleType(ImageView.ScaleType.FIT_XY);
                        iv.setOnTouchListener(imgontouch);
                        // The tag holds the item index, which ivImageOntouch compares with the
                        // number before '^' in the answer.
                        iv.setTag(i);
                        llitem.addView(iv);
                    }
                }
                // hastips is only set inside the '^' split of the question above, so the tip view
                // shows just when text follows that '^'.
                if (hastips) {                                     //有解析
                    m_tvTips.setVisibility(View.VISIBLE);
                    m_tvTips.setOnClickListener(new TipsClick());
                    m_timeplayCount = new TimeCount(3000, 3000);    // 构造CountDownTimer对象
                } else m_tvTips.setVisibility(View.GONE);


            } else if (type == 4) {
                // Type 4 reuses the exercise image as a 32dp play/pause button. Its tag tracks
                // state: 0 idle, 1 playing, null for no playable file.
                m_ivAudio.setVisibility(View.GONE);
                LinearLayout.LayoutParams lpExercise = new LinearLayout.LayoutParams(m_resource.getDimensionPixelSize(R.dimen.App_size_dp32),
                        m_resource.getDimensionPixelSize(R.dimen.App_size_dp32));
                imageView.setLayoutParams(lpExercise);
                imageView.setVisibility(View.VISIBLE);
                imageView.setTag(0);                      //状态
                m_AudioPlayer = new MediaPlayer();
                m_AudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        imageView.setTag(0);                //播放完毕
                        imageView.setImageResource(R.drawable.ic_playdd);
                    }
                });
                // Returning false from the error listener makes MediaPlayer also call the
                // completion listener, so both paths leave the button in the idle state.
                m_AudioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {    //错误
                        imageView.setTag(0);
                        imageView.setImageResource(R.drawable.ic_playdd);
                        return false;
                    }
                });

                if ((szmedia != null) && (szmedia.length() > 2)) {
                    tvInfo.setText("听语音，选答案。");
                    String filestring = m_mediapath + szmedia;
                    File file = new File(filestring);
                    // When the file is present and non-empty, playback starts as soon as the
                    // dialog is built, and the button starts in the pause state.
                    if (file.exists() && file.isFile() && file.length() > 0) {
                        if (m_AudioPlayer != null) {
                            if (m_AudioPlayer.isPlaying()) m_AudioPlayer.stop();
                            m_AudioPlayer.reset();
                            try {
                                m_AudioPlayer.setDataSource(filestring);
                                m_AudioPlayer.prepare();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            m_AudioPlayer.start();
                        }
                        imageView.setTag(1);          //更改标签,自动开始播放
                        imageView.setImageResource(R.drawable.ic_pausedd);
                        // The click handler toggles on the tag. From idle it resets, prepares and
                        // starts from the beginning, because a stopped MediaPlayer must be reset
                        // and prepared again; from playing it only stops.
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int itag = (int) view.getTag();
                                if (itag == 0) {         //当前未播放
                                    if (m_AudioPlayer == null) return;
                                    if (m_AudioPlayer.isPlaying()) m_AudioPlayer.stop();
                                    m_AudioPlayer.reset();
                                    try {
                                        m_AudioPlayer.setDataSource(filestring);
                                        m_AudioPlayer.prepare();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    m_AudioPlayer.start();
                                    imageView.setTag(1);          //更改标签
                                    imageView.setImageResource(R.drawable.ic_pausedd);
                                } else {
                                    if (m_AudioPlayer == null) return;
                                    if (m_AudioPlayer.isPlaying()) m_AudioPlayer.stop();
                                    imageView.setTag(0);
                                    imageView.setImageResource(R.drawable.ic_playdd);
                                }
                            }
                        });
                    } else {
                        // A null tag and the disabled icon mark that the clip is missing, and no
                        // click listener is attached.
                        imageView.setTag(null);
                        imageView.setImageResource(R.drawable.ic_playdd_u);
                    }
                } else {
                    tvInfo.setText("请根据题干，选出正确的选项。");
                    imageView.setVisibility(View.GONE);
                }
                // Type 4 renders the whole question as HTML with no '^' split; its explanation
                // comes from the note field instead.
                tvQuestion.setText(!TextUtils.isEmpty(question) ? Html.fromHtml(question) : "");

                // For type 4 the tip only appears when the item has a note, which tvLetterOntouch
                // also puts on the tip view once an option is chosen.
                if (!TextUtils.isEmpty(testdata.note)) {
                    m_tvTips.setVisibility(View.VISIBLE);
                    m_tvTips.setOnClickListener(new TipsClick());
                    m_timeplayCount = new TimeCount(3000, 3000);    // 构造CountDownTimer对象
                } else m_tvTips.setVisibility(View.GONE);
                tvLetterOntouch tvletterOntouch = new tvLetterOntouch();
                int i;
                //根据内容项目及对应文字信息动态创建控件
                if ((szitems != null) && (szitems.trim().length() > 0)) {
                    // Text options are built exactly as for type 1: CRLF-separated, lettered from
                    // 'A', with the zero-based index as the tag.
                    String szSplit = "\r\n";
                    String[] szaryitems = szitems.split(szSplit);
                    for (i = 0; i < szaryitems.length; i++) {
                        String szcontext = (char) (65 + i) + ". " + szaryitems[i];
                        TextView tv = new TextView(m_viewcontext);
                        tv.setGravity(Gravity.START);
                        tv.setPadding(m_resource.getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.gravity = Gravity.START;
                        lp.setMargins(m_resource.getDimensionPixelSize(R.dimen.App_size_dp1),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp4),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp1),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp4));
                        tv.setLayoutParams(lp);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        tv.setPadding(0, m_resource.getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp4));
                        tv.setText(szcontext);
                        tv.setTextColor(m_resource.getColor(R.color.colorAndroidText));
                        tv.setBackgroundResource(R.drawable.gradual_blue);
                        Drawable drawable = ContextCompat.getDrawable(m_viewcontext, R.drawable.shape_none);
                        if (drawable != null)
                            drawable.setBounds(0, 0, m_resource.getDimensionPixelSize(R.dimen.App_size_dp24), m_resource.getDimensionPixelSize(R.dimen.App_size_dp24));
                        tv.setCompoundDrawablePadding(0);
                        tv.setCompoundDrawables(drawable, null, null, null);
                        tv.setOnTouchListener(tvletterOntouch);
                        tv.setTag(i);
                        m_llItems.addView(tv);
                    }
                }
            }
        } else if ((type == 3) || (type == 5) || (type == 6)) {         //3,5,6
            svtype124.setVisibility(View.GONE);
            svtype356.setVisibility(View.VISIBLE);
            m_tvTips = m_View.findViewById(R.id.tvTips_3);   //提示
            View view = m_View.findViewById(R.id.vsplit);
            m_wwQuestion = m_View.findViewById(R.id.wwQuestion);
            m_llQuestions = m_View.findViewById(R.id.llQuestions);
            m_wwAnswer = m_View.findViewById(R.id.wwAnswer_3_5_6);
            m_rlDrag = m_View.findViewById(R.id.rlDrag);
            // Width and height only exist after layout, so they are read in a posted runnable; the
            // MOVE handler clamps against these values.
            m_rlDrag.post(new Runnable() {
                @Override
                public void run() {
                    containerHeight = m_rlDrag.getHeight();
                    containerWidth = m_rlDrag.getWidth();
                }
            });
            m_rlDrag.setOnTouchListener(new dragTouchListener());
            String szanswer = testdata.answer;
            btOK = m_View.findViewById(R.id.btOK);
            // Type 3: the answer split on '^' gives the words in the correct order, and each word
            // gets one blank in m_wwQuestion. A word ending in . ? ! , or their full-width forms
            // keeps that mark after its blank, e.g. "boy." becomes "_____.".
            if (testdata.type == 3) {            //上带提示的单词拖抽排序
                m_llQuestions.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
                m_tvTips.setVisibility(View.VISIBLE);
                m_wwQuestion.setVisibility(View.VISIBLE);
                m_AudioPlayer = new MediaPlayer();
                tvInfo.setText("拖动单词到空格排序，放错重新拖放。");
                if (szanswer != null && szanswer.trim().length() > 0) {
                    String szSplit = "\\^";
                    String[] taglist = szanswer.split(szSplit);
                    int k = 0;
                    for (String word : taglist) {
                        word = word.trim();
                        TextView tv = new TextView(m_viewcontext);
                        tv.setGravity(Gravity.CENTER);
                        tv.setPadding(m_resource.getDimensionPixelSize(R.dimen.App_size_dp12),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp12),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2));
                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        tv.setLayoutParams(lp);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        String szend = word.substring(word.length() - 1);        //取最后一个字符
                        if (szend.equals(".") || szend.equals("?") || szend.equals("!") || szend.equals(",") || szend.equals("。") || szend.equals("？") || szend.equals("！") || szend.equals("，")) {
                            szend = "_____";
                            szend = szend + word.substring(word.length() - 1);
                            tv.setText(szend);
                        } else tv.setText("_____");                             // 句末标点保留在空格后
                        tv.setTextColor(m_resource.getColor(R.color.colorAndroidText));
                        tv.setBackgroundResource(R.drawable.shape_wordquestion);
                        m_wwQuestion.addView(tv);
                        k += 1;
                    }
                    // The tip view gets the prompt text, because TipsClick only reveals a hint
                    // while the view shows exactly that text.
                    m_tvTips.setText("点击提示");
                    m_tvTips.setOnClickListener(new TipsClick());     //提示
                    m_timeplayCount = new TimeCount(3000, 3000);    // 构造CountDownTimer对象
                    // Arrays.asList is backed by taglist, so shuffling changes the chip order
                    // only. confirmClick splits the answer again and still sees the correct order.
                    List<String> answerlist = Arrays.asList(taglist);
                    Collections.shuffle(answerlist);        //序列打散
                    k = answerlist.size();
                    for (int i = 0; i < k; i++) {
                        String word = answerlist.get(i).trim();
                        TextView tvanswer = new TextView(m_viewcontext);
                        tvanswer.setGravity(Gravity.CENTER);
                        tvanswer.setPadding(m_resource.getDimensionPixelSize(R.dimen.App_size_dp12),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp12),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2));
                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        tvanswer.setLayoutParams(layoutParams);
                        tvanswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        // Chips drop a trailing punctuation mark, since the blank already shows
                        // it; e.g. "boy." becomes the chip "boy", and the drop handler appends the
                        // blank's mark again.
                        String szend = word.substring(word.length() - 1);        //取最后一个字符
                        if (szend.equals(".") || szend.equals("?") || szend.equals("!") || szend.equals(",") || szend.equals("。") || szend.equals("？") || szend.equals("！") || szend.equals("，"))
                            word = word.substring(0, word.length() - 1);
                        tvanswer.setText(word);                             //选项
                        tvanswer.setTextColor(m_resource.getColor(R.color.colorAndroidText));
                        tvanswer.setBackgroundResource(R.drawable.shape_clicktext);
                        m_wwAnswer.addView(tvanswer);

                        // Each chip has an invisible floating twin in the overlay. chip.tag holds
                        // the twin and twin.tag holds the chip, and the drag handler relies on
                        // this cross-link to hide and restore them.
                        TextView tvDrag = new TextView(m_viewcontext);        //浮动层
                        tvDrag.setGravity(Gravity.CENTER);
                        tvDrag.setPadding(m_resource.getDimensionPixelSize(R.dimen.App_size_dp12),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp12),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2));
                        tvDrag.setLayoutParams(layoutParams);
                        tvDrag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        tvDrag.setText(word);
                        tvDrag.setTextColor(m_resource.getColor(R.color.colorAndroidText));
                        tvDrag.setBackgroundResource(R.drawable.shape_clicktext);
                        tvDrag.setVisibility(View.INVISIBLE);
                        m_rlDrag.addView(tvDrag);
                        tvanswer.setTag(tvDrag);
                        tvDrag.setTag(tvanswer);
                    }
                }
                // On release or cancel, the OK button plays the item's audio if its media name is
                // longer than three characters, otherwise the click sound, and then grades.
                // Returning false leaves the event to the button's default handling.
                btOK.setOnTouchListener(new View.OnTouchListener() {  //确认，完成练习
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.setBackgroundResource(R.drawable.gradual_yellow_d);
                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            v.setBackgroundResource(R.drawable.gradual_yellow);
                            if ((szmedia == null) || (szmedia.length() <= 3)) {
                                m_BaseActivity.playClickSound();
                            } else {                //有就播放语音，没有播放声音不同的点击音
                                if (m_AudioPlayer != null) {
                                    if (m_AudioPlayer.isPlaying()) m_AudioPlayer.stop();
                                    m_AudioPlayer.reset();
                                    try {
                                        m_AudioPlayer.setDataSource(m_mediapath + szmedia);
                                        m_AudioPlayer.prepare();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    m_AudioPlayer.start();
                                }
                            }
                            confirmClick();
                        }
                        return false;
                    }
                });
            } else if (testdata.type == 5) {            //抽掉一个单词+空格的形式拖抽排序
                m_llQuestions.setVisibility(View.VISIBLE);
                view.setVisibility(View.VISIBLE);
                m_tvTips.setVisibility(View.GONE);
                m_wwQuestion.setVisibility(View.GONE);
                tvInfo.setText("拖动选项到空格，放错重新拖放。");
                m_lstQuestions = new ArrayList<>();
                if ((szitems != null) && (szitems.trim().length() > 0)) {
                    String szSplit = "##";
                    String[] szaryitems = szitems.split(szSplit);
                    int i, j;
                    for (i = 0; i < szaryitems.length; i++) {
                        LinearLayout ll = new LinearLayout(m_viewcontext);
                        ll.setOrientation(LinearLayout.HORIZONTAL);
                        ll.setGravity(Gravity.START);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(m_resource.getDimensionPixelSize(R.dimen.App_size_dp2),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2));
                        layoutParams.gravity = Gravity.START;
                        ll.setLayoutParams(layoutParams);
                        ll.setPadding(m_resource.getDimensionPixelSize(R.dimen.App_size_dp4),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp4),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp4),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp4));
                        ll.setBackgroundResource(R.drawable.shape_item_view);
                        m_llQuestions.addView(ll);

                        String curitem = szaryitems[i].trim().replace("^", " ");
                        String leftword, rightword;
                        if (!curitem.contains("___")) {
                            curitem = curitem + "  _____";
                        } else curitem = curitem.replace("___", "_____");
                        // The row is cut around the five-underscore blank. E.g. "I _____ happy."
                        // has pos 2, so the left text is "I" (the space before the blank is
                        // dropped) and the right text is " happy."; with an appended blank the
                        // right part is empty and is skipped.
                        int pos = curitem.indexOf("_____");
                        leftword = curitem.substring(0, pos - 1);
                        rightword = curitem.substring(pos + 5);
                        TextView textView = new TextView(m_viewcontext);  //序号
                        textView.setPadding(m_resource.getDimensionPixelSize(R.dimen.App_size_dp4),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2));
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView.setLayoutParams(lp);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        textView.setText((j = i + 1) + ". ");
                        textView.setTextColor(m_resource.getColor(R.color.colorAndroidText));
                        ll.addView(textView);

                        textView = new TextView(m_viewcontext);  //第一段
                        textView.setPadding(m_resource.getDimensionPixelSize(R.dimen.App_size_dp2),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2));
                        textView.setLayoutParams(lp);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        textView.setText(leftword);
                        textView.setTextColor(m_resource.getColor(R.color.colorAndroidText));
                        ll.addView(textView);

                        textView = new TextView(m_viewcontext);  //填空题
                        textView.setPadding(m_resource.getDimensionPixelSize(R.dimen.App_size_dp8),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp8),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2));
                        textView.setLayoutParams(lp);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        textView.setText("_____");
                        textView.setTextColor(m_resource.getColor(R.color.colorAndroidText));
                        textView.setBackgroundResource(R.drawable.shape_wordquestion);
                        ll.addView(textView);
                        // Only the blank goes into m_lstQuestions, in sentence order; its parent
                        // row is later measured by resetOneItem and used to hold the
                        // correct-answer label.
                        m_lstQuestions.add(textView);

                        if (rightword.length() > 0) {      //第二段
                            textView = new TextView(m_viewcontext);
                            textView.setPadding(0,
                                    m_resource.getDimensionPixelSize(R.dimen.App_size_dp2),
                                    0,
                                    m_resource.getDimensionPixelSize(R.dimen.App_size_dp2));
                            textView.setLayoutParams(lp);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            textView.setText(rightword);
                            textView.setTextColor(m_resource.getColor(R.color.colorAndroidText));
                            ll.addView(textView);
                        }
                    }
                    // Type 5 chips keep the answer text unchanged, including any punctuation; they
                    // are shuffled and paired with floating twins as in type 3.
                    if (szanswer != null && szanswer.trim().length() > 0) {
                        String szSplit2 = "\\^";
                        String[] taglist = szanswer.split(szSplit2);
                        List<String> answerlist = Arrays.asList(taglist);
                        Collections.shuffle(answerlist);        //序列打散
                        j = answerlist.size();
                        for (i = 0; i < j; i++) {
                            String word = answerlist.get(i).trim();
                            TextView tvanswer = new TextView(m_viewcontext);
                            tvanswer.setGravity(Gravity.CENTER);
                            tvanswer.setPadding(m_resource.getDimensionPixelSize(R.dimen.App_size_dp12),
                                    m_resource.getDimensionPixelSize(R.dimen.App_size_dp2),
                                    m_resource.getDimensionPixelSize(R.dimen.App_size_dp12),
                                    m_resource.getDimensionPixelSize(R.dimen.App_size_dp2));
                            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            tvanswer.setLayoutParams(layoutParams);
                            tvanswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            tvanswer.setText(word);
                            tvanswer.setTextColor(m_resource.getColor(R.color.colorAndroidText));
                            tvanswer.setBackgroundResource(R.drawable.shape_clicktext);
                            m_wwAnswer.addView(tvanswer);

                            TextView tvDrag = new TextView(m_viewcontext);        //浮动层
                            tvDrag.setGravity(Gravity.CENTER);
                            tvDrag.setPadding(m_resource.getDimensionPixelSize(R.dimen.App_size_dp12),
                                    m_resource.getDimensionPixelSize(R.dimen.App_size_dp2),
                                    m_resource.getDimensionPixelSize(R.dimen.App_size_dp12),
                                    m_resource.getDimensionPixelSize(R.dimen.App_size_dp2));
                            tvDrag.setLayoutParams(layoutParams);
                            tvDrag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            tvDrag.setText(word);
                            tvDrag.setTextColor(m_resource.getColor(R.color.colorAndroidText));
                            tvDrag.setBackgroundResource(R.drawable.shape_clicktext);
                            tvDrag.setVisibility(View.INVISIBLE);
                            m_rlDrag.addView(tvDrag);
                            tvanswer.setTag(tvDrag);
                            tvDrag.setTag(tvanswer);
                        }
                    }
                }
                btOK.setOnTouchListener(new View.OnTouchListener() {  //确认，完成练习
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.setBackgroundResource(R.drawable.gradual_yellow_d);
                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            v.setBackgroundResource(R.drawable.gradual_yellow);
                            m_BaseActivity.playClickSound();
                            confirmClick();
                        }
                        return false;
                    }
                });
                // Row widths are only known after layout, so the font shrinking is posted to run
                // after measuring.
                m_llQuestions.post(new Runnable() {       //缩小空格处的字，防止超出界线
                    @Override
                    public void run() {
                        resetQuestionwidth();
                    }
                });
            } else if (testdata.type == 6) {                //上带图片的拖抽排序
                m_llQuestions.setVisibility(View.VISIBLE);
                view.setVisibility(View.VISIBLE);
                m_tvTips.setVisibility(View.GONE);
                m_wwQuestion.setVisibility(View.GONE);
                tvInfo.setText("请将选项拖拽到正确图片的下方空格处，放错可重新拖放，确认之后不能修改。");
                m_lstQuestions = new ArrayList<>();
                if ((szitems != null) && (szitems.trim().length() > 0)) {
                    String szSplit = "\r\n";
                    String[] szaryitems = szitems.split(szSplit);
                    int i, dialogwidth, dialogheight, k;
                    // Portrait with four or fewer pictures uses 128 x 88dp, two per row. With
                    // more, the width is (dialog width - 32dp) / 3 - 16dp and the height two
                    // thirds of that, e.g. 1080px at density 3 gives 280 x 186, three per row.
                    if (m_Screenmode == 0) {            //竖屏每行2或3张，横屏按宽度计算
                        if (szaryitems.length <= 4) {
                            dialogwidth = m_resource.getDimensionPixelSize(R.dimen.App_size_dp128);
                            dialogheight = m_resource.getDimensionPixelSize(R.dimen.App_size_dp88);
                            k = 2;
                        } else {
                            dialogwidth = (m_dlgwidth - m_resource.getDimensionPixelSize(R.dimen.App_size_dp16) * 2) / 3 - m_resource.getDimensionPixelSize(R.dimen.App_size_dp8) * 2;
                            dialogheight = dialogwidth * 2 / 3;
                            k = 3;
                        }
                    } else {
                        // Landscape reuses dialogheight to compute the per-row count as (dialog
                        // width - 32dp) / (96dp + 16dp + 2); e.g. 1755px at density 3 gives 1659 /
                        // 338 = 4 cells of 96 x 72dp pictures.
                        dialogheight = (m_dlgwidth - m_resource.getDimensionPixelSize(R.dimen.App_size_dp16) * 2) / (m_resource.getDimensionPixelSize(R.dimen.App_size_dp96) +
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp8) * 2 + 2);
                        k = dialogheight;
                        dialogwidth = m_resource.getDimensionPixelSize(R.dimen.App_size_dp96);
                        dialogheight = m_resource.getDimensionPixelSize(R.dimen.App_size_dp72);
                    }
                    LinearLayout ll = null;
                    for (i = 0; i < szaryitems.length; i++) {
                        // A new row starts every k pictures; each cell has weight 1, so the cells
                        // in a row share its width equally.
                        if (i % k == 0) {
                            ll = new LinearLayout(m_viewcontext);
                            ll.setOrientation(LinearLayout.HORIZONTAL);
                            ll.setGravity(Gravity.CENTER);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.gravity = Gravity.CENTER;
                            ll.setLayoutParams(layoutParams);
                            m_llQuestions.addView(ll);
                        }
                        LinearLayout llQuestion = new LinearLayout(m_viewcontext);
                        llQuestion.setOrientation(LinearLayout.VERTICAL);
                        llQuestion.setGravity(Gravity.CENTER);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        layoutParams.gravity = Gravity.CENTER;
                        llQuestion.setLayoutParams(layoutParams);
                        ll.addView(llQuestion);

                        ImageView iv = new ImageView(m_viewcontext);  //题目图片
                        layoutParams = new LinearLayout.LayoutParams(dialogwidth, dialogheight);
                        layoutParams.gravity = Gravity.CENTER;
                        layoutParams.setMargins(m_resource.getDimensionPixelSize(R.dimen.App_size_dp8),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp4),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp8),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp1));
                        iv.setLayoutParams(layoutParams);
                        iv.setBackgroundResource(R.drawable.gradual_bluefull);
                        File file = new File(m_mediapath + szaryitems[i]);
                        if (file.exists()) iv.setImageURI(Uri.fromFile(file));
                        else {
                            Bitmap bitmap = MathTools.getBitmapFromVectorDrawable(m_viewcontext, R.drawable.img_load_failure, dialogwidth, dialogheight, false);
                            iv.setImageBitmap(bitmap);
                        }
                        iv.setScaleType(ImageView.ScaleType.FIT_XY);
                        llQuestion.addView(iv);

                        TextView tv = new TextView(m_viewcontext);        //空格
                        tv.setGravity(Gravity.CENTER);
                        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        tv.setPadding(m_resource.getDimensionPixelSize(R.dimen.App_size_dp12),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp12),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2));
                        tv.setLayoutParams(layoutparams);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        tv.setText("_____");
                        tv.setTextColor(m_resource.getColor(R.color.colorAndroidText));
                        tv.setBackgroundResource(R.drawable.shape_wordquestion);
                        llQuestion.addView(tv);
                        // The blank is the second child of its cell, so confirmClick adds its
                        // correct-answer label to that cell, below the blank.
                        m_lstQuestions.add(tv);
                    }
                }
                // Type 6 chips are built as in type 5. The OK button is only wired when an answer
                // exists, and after grading it reads the overlay size again.
                if (szanswer != null && szanswer.trim().length() > 0) {
                    String szSplit2 = "\\^";
                    String[] taglist = szanswer.split(szSplit2);
                    List<String> answerlist = Arrays.asList(taglist);
                    Collections.shuffle(answerlist);        //序列打散
                    int k = answerlist.size();
                    for (int i = 0; i < k; i++) {
                        String word = answerlist.get(i).trim();
                        TextView tvanswer = new TextView(m_viewcontext);
                        tvanswer.setGravity(Gravity.CENTER);
                        tvanswer.setPadding(m_resource.getDimensionPixelSize(R.dimen.App_size_dp12),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp12),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2));
                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        tvanswer.setLayoutParams(layoutParams);
                        tvanswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        tvanswer.setText(word);
                        tvanswer.setTextColor(m_resource.getColor(R.color.colorAndroidText));
                        tvanswer.setBackgroundResource(R.drawable.shape_clicktext);
                        m_wwAnswer.addView(tvanswer);

                        TextView tvDrag = new TextView(m_viewcontext);        //浮动层
                        tvDrag.setGravity(Gravity.CENTER);
                        tvDrag.setPadding(m_resource.getDimensionPixelSize(R.dimen.App_size_dp12),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp12),
                                m_resource.getDimensionPixelSize(R.dimen.App_size_dp2));
                        tvDrag.setLayoutParams(layoutParams);
                        tvDrag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        tvDrag.setText(word);
                        tvDrag.setTextColor(m_resource.getColor(R.color.colorAndroidText));
                        tvDrag.setBackgroundResource(R.drawable.shape_clicktext);
                        tvDrag.setVisibility(View.INVISIBLE);
                        m_rlDrag.addView(tvDrag);
                        tvanswer.setTag(tvDrag);
                        tvDrag.setTag(tvanswer);
                    }
                    btOK.setOnTouchListener(new View.OnTouchListener() {  //确认，完成练习
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                v.setBackgroundResource(R.drawable.gradual_yellow_d);
                            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                v.setBackgroundResource(R.drawable.gradual_yellow);
                                m_BaseActivity.playClickSound();
                                confirmClick();
                                m_rlDrag.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        containerHeight = m_rlDrag.getHeight();
                                        containerWidth = m_rlDrag.getWidth();
                                    }
                                });
                            }
                            return false;
                        }
                    });
                }
                // After layout, resetQuestionwidth records the blank font size and fits each blank
                // to its cell width.
                m_llQuestions.post(new Runnable() {       //缩小空格处的字，防止超出界线
                    @Override
                    public void run() {
                        resetQuestionwidth();
                    }
                });
            }
        } else {
            // Any other type shows the empty drag panel and builds nothing inside it.
            svtype124.setVisibility(View.GONE);
            svtype356.setVisibility(View.VISIBLE);
        }

        // Back dismisses the dialog, which goes through the dismiss listener's cleanup and result
        // callback.
        Button btnBack = m_View.findViewById(R.id.btBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_Dialog.dismiss();
            }
        });
    }

    /**
     * Splits the answer on '^' again and compares the k-th word with the trimmed text of the k-th
     * blank, so the blank order and the answer order must match. Type 3 blanks keep their
     * punctuation, so a dropped "boy" on "_____." reads "boy." and matches the word "boy.".
     */
    private void confirmClick() {
        String szanswer = m_testData.answer;
        if (szanswer != null && szanswer.trim().length() > 0) {
            String szSplit = "\\^";
            String[] taglist = szanswer.split(szSplit);
            int k = 0;
            TextView textView;
            for (String word : taglist) {
                word = word.trim();
                if (m_testData.type == 3) textView = (TextView) m_wwQuestion.getChildAt(k);
                else textView = m_lstQuestions.get(k);
                if (textView.getText().toString().trim().equals(word))
                    textView.setBackgroundResource(R.drawable.shape_wordquestionright);
                else {
                    textView.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                    if ((m_testData.type == 5) || (m_testData.type == 6)) {
                        // A wrong type 5 or 6 blank gets a label with the correct word in its
                        // parent. The parent's tag caches that label, so pressing OK again reuses
                        // it instead of adding another.
                        LinearLayout ll = (LinearLayout) textView.getParent();     //确定答案错误
                        TextView tvHelp = (TextView) ll.getTag();
                        if (tvHelp == null) {
                            tvHelp = new TextView(m_viewcontext);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            if (m_testData.type == 5) {
                                layoutParams.setMargins(m_resource.getDimensionPixelSize(R.dimen.App_size_dp8), 0, 0, m_resource.getDimensionPixelSize(R.dimen.App_size_dp4));
                                tvHelp.setLayoutParams(layoutParams);
                                tvHelp.setPadding(m_resource.getDimensionPixelSize(R.dimen.App_size_dp4),
                                        m_resource.getDimensionPixelSize(R.dimen.App_size_dp1),
                                        m_resource.getDimensionPixelSize(R.dimen.App_size_dp4),
                                        m_resource.getDimensionPixelSize(R.dimen.App_size_dp1));
                                tvHelp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            } else {      //type=6
                                layoutParams.setMargins(0, m_resource.getDimensionPixelSize(R.dimen.App_size_dp2), 0, 0);
                                tvHelp.setLayoutParams(layoutParams);
                                tvHelp.setGravity(Gravity.CENTER);
                                tvHelp.setPadding(m_resource.getDimensionPixelSize(R.dimen.App_size_dp2),
                                        m_resource.getDimensionPixelSize(R.dimen.App_size_dp1),
                                        m_resource.getDimensionPixelSize(R.dimen.App_size_dp2),
                                        m_resource.getDimensionPixelSize(R.dimen.App_size_dp1));
                            }
                            tvHelp.setText(word);
                            tvHelp.setTextColor(m_resource.getColor(R.color.colorAndroidText));
                            tvHelp.setBackgroundColor(m_resource.getColor(R.color.colorLightText));
                            ll.addView(tvHelp);
                            ll.setTag(tvHelp);
                        }
                        // Adding the label can make a type 5 row too wide for one line, so the
                        // whole row is shrunk again.
                        if (m_testData.type == 5) resetOneItem(ll);    //显示答案与空格长宽不一时，只能重设为一行时使用
                    }
                }
                k += 1;
            }
            // Type 3 has no per-blank labels; instead the full answer, with '^' turned into
            // spaces, replaces the tip text.
            if (m_testData.type == 3) {                    //显示正确答案
                String szright = AudioConverter.newBuilder("正确答案：").append(szanswer.replace("^", " ")).toString();
                m_tvTips.setText(szright);
            }
        }
    }

    /**
     * Available width is the parent's width minus its padding and the blank's own padding.
     * Starting from m_OriginTextsize, each pass applies a size and then lowers the candidate by
     * 2px, stopping at the first applied size whose text fits or when the candidate drops to 2px
     * or below. E.g. starting at 54px, text 300 wide on a 250 line is retried at 52, 50 and so on.
     */
    private void fitTextsize(TextView tvquestion) {
        LinearLayout ll = (LinearLayout) tvquestion.getParent();  //空格处空间
        float linewidth = ll.getWidth();                        //行宽-左、右边
        linewidth -= ll.getPaddingLeft() + ll.getPaddingRight();
        linewidth -= tvquestion.getPaddingLeft() + tvquestion.getPaddingRight();

        float textsize2, textsize = m_OriginTextsize;
        textsize2 = textsize;
        do {
            tvquestion.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize2);
            textsize2 = textsize2 - 2;
        } while ((textsize2 > 2) && (tvquestion.getPaint().measureText(tvquestion.getText().toString()) > linewidth));
    }

    /**
     * Adds up each child's text width, padding and margins; all children are TextViews with margin
     * layout params. While that total is over the row's inner width (and both are above 1px),
     * every child shrinks by 2px and the total is measured again. E.g. 700 over 640 shrinks all
     * children step by step. Sizes only go down and are kept.
     */
    private void resetOneItem(LinearLayout ll) {  //显示答案与空格长宽不一时，只能重设为一行时使用
        int i, chilecount = ll.getChildCount();
        float width = 0;
        for (i = 0; i < chilecount; i++) {
            TextView tv = (TextView) ll.getChildAt(i);
            ViewGroup.MarginLayoutParams lpquestion = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
            width = width
                    + tv.getPaint().measureText(tv.getText().toString())
                    + tv.getPaddingLeft()
                    + tv.getPaddingRight()
                    + lpquestion.leftMargin
                    + lpquestion.rightMargin;
        }
        float linewidth = ll.getWidth();                        //行宽-左、右边
        linewidth = linewidth - ll.getPaddingLeft() - ll.getPaddingRight();
        TextView tv;
        ViewGroup.MarginLayoutParams lpquestion;
        while ((width > 1) && (linewidth > 1) && (width > linewidth)) {
            width = 0;
            for (i = 0; i < chilecount; i++) {
                tv = (TextView) ll.getChildAt(i);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (tv.getTextSize() - 2));
                lpquestion = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
                width = width
                        + tv.getPaint().measureText(tv.getText().toString())
                        + tv.getPaddingLeft()
                        + tv.getPaddingRight()
                        + lpquestion.leftMargin
                        + lpquestion.rightMargin;
            }
        }
    }

    /**
     * Type 6 takes the first blank's font size as the baseline and fits each blank separately;
     * type 5 refits the row that holds each blank. An empty list does nothing.
     */
    private void resetQuestionwidth() {
        int i, k = m_lstQuestions.size();
        TextView tvchild;
        if (m_testData.type == 6) {
            if (k > 0) m_OriginTextsize = m_lstQuestions.get(0).getTextSize();
            for (i = 0; i < k; i++) {
                tvchild = m_lstQuestions.get(i);
                fitTextsize(tvchild);
            }
        } else {
            for (i = 0; i < k; i++) {
                tvchild = m_lstQuestions.get(i);
                LinearLayout ll = (LinearLayout) tvchild.getParent();
                resetOneItem(ll);
            }
        }
    }

    /**
     * Attached to the drag overlay, so one listener handles picking up from chips or filled
     * blanks, moving, and dropping; it keeps the chip, twin and blank tags consistent throughout.
     */
    public class dragTouchListener implements View.OnTouchListener {
        private dragTouchListener() {
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            switch (action) {
                // Hit tests use screen coordinates from getLocationOnScreen against the raw touch
                // point, chips first, so a touch on a chip never reaches the blanks.
                case MotionEvent.ACTION_DOWN: {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    TextView tvchild, tvquestion = null;
                    int[] position = new int[2];
                    int k = m_wwAnswer.getChildCount();
                    int i;
                    for (i = 0; i < k; i++) {
                        tvchild = (TextView) m_wwAnswer.getChildAt(i);
                        tvchild.getLocationOnScreen(position);
                        float childLeft = position[0];
                        float childTop = position[1];
                        float childRight = childLeft + tvchild.getWidth();
                        float childBottom = childTop + tvchild.getHeight();
                        if (rawX > childLeft && rawX < childRight && rawY > childTop && rawY < childBottom) {
                            tvquestion = tvchild;
                            break;
                        }
                    }
                    // Outside the chips, only a blank holding a twin in its tag, and still
                    // visible, can be picked up; any other touch is consumed and no drag starts.
                    if (tvquestion == null) {      //不在选项区，查找空格
                        if (m_testData.type == 3) k = m_wwQuestion.getChildCount();
                        else k = m_lstQuestions.size();
                        for (i = 0; i < k; i++) {
                            if (m_testData.type == 3) tvchild = (TextView) m_wwQuestion.getChildAt(i);
                            else tvchild = m_lstQuestions.get(i);
                            tvchild.getLocationOnScreen(position);
                            float childLeft = position[0];
                            float childTop = position[1];
                            float childRight = childLeft + tvchild.getWidth();
                            float childBottom = childTop + tvchild.getHeight();
                            if (rawX > childLeft && rawX < childRight && rawY > childTop && rawY < childBottom) {
                                tvquestion = tvchild;
                                break;
                            }
                        }
                        if (tvquestion == null) return true;
                        else {
                            if (tvquestion.getTag() instanceof TextView) {
                                if (tvquestion.getVisibility() == View.INVISIBLE) return true;
                            } else return true;
                            // Picking a word back out of a blank: the blank's tag is the twin and
                            // the twin's tag is the original chip, which stays hidden while the
                            // word is dragged.
                            m_MovingView = (TextView) tvquestion.getTag();
                            TextView btanwser = (TextView) m_MovingView.getTag();
                            String btOldText = "_____";
                            ViewGroup vgparent;
                            float childLeft, childTop;
                            // The twin is placed over the blank by adding up ancestor offsets: one
                            // level (m_wwQuestion) for type 3, the row for type 5, and the row
                            // plus cell for type 6. For type 3 the blank's punctuation is kept in
                            // the restored underscores.
                            if (m_testData.type == 3) {
                                String szquestion = tvquestion.getText().toString();
                                String szend = szquestion.substring(szquestion.length() - 1);        //取最后一个字符
                                if (szend.equals(".") || szend.equals("?") || szend.equals("!") || szend.equals(",") || szend.equals("。") || szend.equals("？") || szend.equals("！") || szend.equals("，")) {
                                    btOldText = "_____" + szend;
                                }
                                childLeft = m_wwQuestion.getX() + tvquestion.getX();
                                m_MovingView.setX(childLeft);
                                childTop = m_wwQuestion.getY();
                            } else if (m_testData.type == 5) {
                                vgparent = (ViewGroup) tvquestion.getParent();
                                childLeft = vgparent.getX();
                                m_MovingView.setX(childLeft + tvquestion.getX());
                                childTop = vgparent.getY();
                            } else {
                                vgparent = (ViewGroup) tvquestion.getParent();
                                ViewGroup vgparent2 = (ViewGroup) vgparent.getParent();
                                childLeft = vgparent2.getX();
                                m_MovingView.setX(childLeft + vgparent.getX() + tvquestion.getX());
                                childTop = vgparent2.getY() + vgparent.getY();
                            }
                            m_MovingView.setY(childTop + tvquestion.getY());
                            // The blank goes back to underscores and its tag is cleared, so the
                            // drop step sees it as empty; type 6 refits its font after the change.
                            tvquestion.setText(btOldText);
                            if (m_testData.type == 6) fitTextsize(tvquestion);
                            tvquestion.setTag(null);
                            m_MovingView.setVisibility(View.VISIBLE);
                            btanwser.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (tvquestion.getTag() instanceof TextView) {
                            if (tvquestion.getVisibility() == View.INVISIBLE) return true;
                        } else return true;
                        // Picking from the chip area hides the chip and shows its twin at the
                        // chip's position, taken from the chip area's X/Y plus the chip's own.
                        m_MovingView = (TextView) tvquestion.getTag();
                        tvquestion.setVisibility(View.INVISIBLE);
                        m_MovingView.setX(m_wwAnswer.getX() + tvquestion.getX());
                        m_MovingView.setY(m_wwAnswer.getY() + tvquestion.getY());
                        m_MovingView.setVisibility(View.VISIBLE);
                    }
                    // Returning true from ACTION_DOWN keeps the MOVE and UP events of this gesture
                    // coming to this listener.
                    TestDialog.this.lastX = event.getRawX();
                    TestDialog.this.lastY = event.getRawY();
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (m_MovingView == null) return false;
                    float dx = TestDialog.this.lastX - event.getRawX();
                    float dy = TestDialog.this.lastY - event.getRawY();
                    // The twin moves by the finger's change since the last event, e.g. lastX 500
                    // and raw 520 give dx = -20 and shift the twin 20px right. It is then clamped
                    // inside the overlay.
                    float newY = m_MovingView.getY() - dy;
                    float newX = m_MovingView.getX() - dx;

                    // 限制 movingView 不越出下面的RelativeLayout
                    if (newY < 0) {
                        newY = 0;
                    } else if (newY > containerHeight - m_MovingView.getHeight()) {
                        newY = containerHeight - m_MovingView.getHeight();
                    }

                    if (newX < 0) {
                        newX = 0;
                    } else if (newX > containerWidth - m_MovingView.getWidth()) {
                        newX = containerWidth - m_MovingView.getWidth();
                    }

                    // 直接设置位置实现拖动
                    m_MovingView.setX(newX);
                    m_MovingView.setY(newY);
                    // 更新 lastX 和 lastY
                    TestDialog.this.lastX = event.getRawX();
                    TestDialog.this.lastY = event.getRawY();
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    if (m_MovingView == null) return false;
                    // 将界面坐标转换为实际屏幕坐标
                    Rect moveRect = new Rect();
                    // Drop target: the blank whose visible rectangle overlaps the twin most, as
                    // computed by MathTools.CalculateOverlapArea.
                    m_MovingView.getGlobalVisibleRect(moveRect);
                    int moveW = moveRect.width();                //拖动项自身大小
                    int moveH = moveRect.height();
                    double moveArea = moveW * moveH;

                    Rect pRect;
                    int pW, pH;
                    TextView hitChild = null;   //当前被覆盖的，即放置位置
                    int k;
                    if (m_testData.type == 3) k = m_wwQuestion.getChildCount();
                    else k = m_lstQuestions.size();
                    double maxArea = 0, hitArea, childArea = 0;
                    for (int i = 0; i < k; i++) {
                        TextView child = (TextView) (m_testData.type == 3 ? m_wwQuestion.getChildAt(i) : m_lstQuestions.get(i));
                        pRect = new Rect();
                        child.getGlobalVisibleRect(pRect);
                        hitArea = MathTools.CalculateOverlapArea(moveRect, pRect);  //取覆盖面积最大的
                        if (hitArea > maxArea) {
                            maxArea = hitArea;
                            hitChild = child;
                            pW = pRect.width();
                            pH = pRect.height();
                            childArea = pW * pH;
                        }
                    }
                    // The drop only counts if the overlap is over 1 px² and covers more than half
                    // of the twin or half of the blank. E.g. a 200x60 twin over a 240x60 blank
                    // with 7000 px² overlap passes, since 7000 > 6000.
                    boolean bSwape = maxArea > 1.00d && (maxArea > moveArea * 0.5 || maxArea > childArea * 0.5);
                    if (!bSwape) hitChild = null;
                    if (hitChild != null) {
                        // A blank that already holds a word gives it back: that word's chip
                        // reappears and its twin is hidden, then the blank takes the new twin.
                        if (hitChild.getTag() != null) {
                            TextView btQuestion = (TextView) hitChild.getTag();
                            TextView btAnswer = (TextView) btQuestion.getTag();
                            btAnswer.setVisibility(View.VISIBLE);
                            btQuestion.setVisibility(View.INVISIBLE);
                        }
                        hitChild.setTag(m_MovingView);
                        String btNewText = m_MovingView.getText().toString();
                        String btOldText = hitChild.getText().toString();
                        // For type 3 the dropped word takes the blank's trailing punctuation,
                        // matching what confirmClick compares.
                        if (m_testData.type == 3) {
                            btOldText = btOldText.substring(btOldText.length() - 1);
                            if (btOldText.equals(".") || btOldText.equals("?") || btOldText.equals("!") || btOldText.equals(",") || btOldText.equals("。") || btOldText.equals("？") || btOldText.equals("！") || btOldText.equals("，")) {
                                btNewText = btNewText + btOldText;
                            }
                        }
                        hitChild.setText(btNewText);
                        if (m_testData.type == 6) fitTextsize(hitChild);
                        TextView btFrom = (TextView) m_MovingView.getTag();
                        btFrom.setVisibility(View.INVISIBLE);
                        m_MovingView.setVisibility(View.INVISIBLE);
                        m_MovingView = null;
                        m_llQuestions.postInvalidate();
                    } else {                                                               //无效归宿，保持原状
                        // A drop with no target shows the source chip again; a word dragged out of
                        // a blank therefore returns to the chip area.
                        TextView btFrom = (TextView) m_MovingView.getTag();
                        btFrom.setVisibility(View.VISIBLE);
                        m_MovingView.setVisibility(View.INVISIBLE);
                        m_MovingView = null;
                    }
                    return true;
                }
                case MotionEvent.ACTION_CANCEL: {
                    if (m_MovingView == null) return false;
                    // A cancelled gesture restores the chip the same way an unplaced drop does.
                    TextView btFrom = (TextView) m_MovingView.getTag();
                    btFrom.setVisibility(View.VISIBLE);
                    m_MovingView.setVisibility(View.INVISIBLE);
                    m_MovingView = null;
                    return true;
                }
            }
            return false;
        }
    }

    //txv字母选择
    public class tvLetterOntouch implements View.OnTouchListener {
        private tvLetterOntouch() {
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                TextView imageView = (TextView) view;
                m_Selected = (int) view.getTag();
                String szanswer = m_testData.answer;
                // Every other option is reset on each tap, so earlier marks never pile up when the
                // pupil taps again.
                for (int i = 0; i < m_llItems.getChildCount(); i++) {
                    if (i != m_Selected) {
                        TextView tv = (TextView) m_llItems.getChildAt(i);
                        tv.setBackgroundResource(R.drawable.gradual_blue);
                        Drawable drawable;
                        if ((!TextUtils.isEmpty(szanswer)) && (szanswer.equals(String.valueOf(i)))) {
                            drawable = ContextCompat.getDrawable(m_viewcontext, R.drawable.ic_key_answer);
                        } else {
                            drawable = ContextCompat.getDrawable(m_viewcontext, R.drawable.shape_none);
                        }
                        if (drawable != null)
                            drawable.setBounds(0, 0, m_resource.getDimensionPixelSize(R.dimen.App_size_dp24), m_resource.getDimensionPixelSize(R.dimen.App_size_dp24));
                        tv.setCompoundDrawables(drawable, null, null, null);
                        tv.setCompoundDrawablePadding(0);
                    }
                }
                Drawable drawable;
                if ((!TextUtils.isEmpty(szanswer)) && szanswer.equals(String.valueOf(m_Selected))) {
                    m_BaseActivity.playRightSound();
                    drawable = ContextCompat.getDrawable(m_viewcontext, R.drawable.ic_right);
                } else {
                    m_BaseActivity.playWrongSound();
                    drawable = ContextCompat.getDrawable(m_viewcontext, R.drawable.ic_wrong);
                }
                if (drawable != null)
                    drawable.setBounds(m_resource.getDimensionPixelSize(R.dimen.App_size_dp4), 0, m_resource.getDimensionPixelSize(R.dimen.App_size_dp4) + m_resource.getDimensionPixelSize(R.dimen.App_size_dp16), m_resource.getDimensionPixelSize(R.dimen.App_size_dp16));
                imageView.setCompoundDrawables(drawable, null, null, null);
                imageView.setCompoundDrawablePadding(m_resource.getDimensionPixelSize(R.dimen.App_size_dp8));
                imageView.setBackgroundResource(R.drawable.gradual_lblue);

                // For type 4 the note is shown as the tip once an option has been chosen.
                if (m_testData.type == 4) {           //类型4：听题目，选择答案
                    String szsummary = m_testData.note;
                    if (!TextUtils.isEmpty(szsummary)) m_tvTips.setText(szsummary);
                }
            }
            return true;
        }
    }

    //iv拼图选择
    public class ivImageOntouch implements View.OnTouchListener {
        private ivImageOntouch() {
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_bluefull_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                m_Selected = (int) view.getTag();
                view.setBackgroundResource(R.drawable.gradual_bluefull);
                ImageView imageView = (ImageView) view;
                int itag = (int) imageView.getTag();
                Bitmap bitmap = null;
                if ((itag >= 0) && (itag < m_itemarray.length)) {
                    bitmap = BitmapFactory.decodeFile(m_mediapath + m_itemarray[itag]);
                }
                if (bitmap == null) return true;

                int bwidth = bitmap.getWidth();
                int bheight = bitmap.getHeight();
                //显示图片内的确定图片
                double fsize = m_resource.getDimensionPixelSize(R.dimen.App_size_dp120);
                // The mark size scales with the bitmap: dipower is 20dp in pixels, so checkwidth
                // is bitmap width / 6 and checkheight is bitmap height * 20dp / 88dp. E.g. a
                // 600x400 bitmap at density 3 gives 100 x 90.
                int dialogheight = m_resource.getDimensionPixelSize(R.dimen.App_size_dp88);
                double dipower = fsize / 6;
                int checkwidth = (int) (bwidth * 1.0 / fsize * dipower);
                int checkheight = (int) (bheight * 1.0 / dialogheight * dipower);
                String szanswer = m_testData.answer;
                if (szanswer != null) szanswer = szanswer.substring(0, szanswer.indexOf("^"));
                else szanswer = "-1";
                Bitmap checkbitmap;
                if (Integer.parseInt(szanswer) == m_Selected) {
                    m_BaseActivity.playRightSound();
                    checkbitmap = MathTools.getBitmapFromVectorDrawable(m_viewcontext, R.drawable.ic_right, checkwidth, checkheight, false);
                } else {
                    m_BaseActivity.playWrongSound();
                    checkbitmap = MathTools.getBitmapFromVectorDrawable(m_viewcontext, R.drawable.ic_wrong, checkwidth, checkheight, false);
                }
                if (checkbitmap != null) {
                    if (!bitmap.isMutable())                  //Canvas 需要可变位图
                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    // The mark is drawn straight into the decoded bitmap at (4,4), so the file
                    // itself is untouched and another tap decodes a clean copy.
                    Canvas canvas = new Canvas(bitmap);
                    canvas.save();
                    canvas.drawBitmap(checkbitmap, 4, 4, new Paint());
                }
                imageView.setImageBitmap(bitmap);

                //标准答案点亮
                int k, childcount = m_llItems.getChildCount();
                // Rows hold two pictures, so item index k is i*2+j. The correct picture is redrawn
                // with a key mark a quarter of its width, and the others are reloaded from file to
                // clear earlier marks.
                for (int i = 0; i < childcount; i++) {
                    LinearLayout ll = (LinearLayout) m_llItems.getChildAt(i);
                    for (int j = 0; j < ll.getChildCount(); j++) {
                        if ((k = i * 2 + j) != m_Selected) {
                            ImageView iv = (ImageView) ll.getChildAt(j);
                            if (k == Integer.parseInt(szanswer)) {
                                int ktag = (int) iv.getTag();
                                Bitmap keybitmap;
                                if ((ktag >= 0) && (ktag < m_itemarray.length)) {
                                    keybitmap = BitmapFactory.decodeFile(m_mediapath + m_itemarray[ktag]);
                                } else keybitmap = null;
                                if (keybitmap != null) {
                                    int kwidth = keybitmap.getWidth();
                                    int kheight = keybitmap.getHeight();
                                    int dialogwidth = m_resource.getDimensionPixelSize(R.dimen.App_size_dp120);
                                    dialogheight = m_resource.getDimensionPixelSize(R.dimen.App_size_dp88);
                                    dipower = dialogwidth / 4.0;
                                    checkwidth = (int) (kwidth * 1.0 / dialogwidth * dipower);
                                    checkheight = (int) (kheight * 1.0 / dialogheight * dipower);

                                    Bitmap markbitmap = MathTools.getBitmapFromVectorDrawable(m_viewcontext, R.drawable.ic_key_answer, checkwidth, checkheight, false);
                                    if (markbitmap != null) {
                                        if (!keybitmap.isMutable())                  //Canvas 需要可变位图
                                            keybitmap = keybitmap.copy(Bitmap.Config.ARGB_8888, true);
                                        Canvas canvas = new Canvas(keybitmap);
                                        canvas.save();
                                        canvas.drawBitmap(markbitmap, 0, 0, new Paint());
                                    }
                                    iv.setImageBitmap(keybitmap);
                                }
                            } else {
                                File file = new File(m_mediapath + m_itemarray[k]);
                                if (file.exists()) {
                                    iv.setImageURI(Uri.fromFile(file));
                                } else {
                                    Bitmap mbitmap = MathTools.getBitmapFromVectorDrawable(m_viewcontext, R.drawable.img_load_failure, m_resource.getDimensionPixelSize(R.dimen.App_size_dp120), m_resource.getDimensionPixelSize(R.dimen.App_size_dp88), false);
                                    iv.setImageBitmap(mbitmap);
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * Plays the file path stored in the tapped view's tag, from the start. Taps while a clip is
     * playing are ignored, so it never restarts mid-play.
     */
    public class OnPlayAudio implements View.OnClickListener {
        private OnPlayAudio() {
        }

        @Override
        public void onClick(View view) {
            String szpathString = (String) view.getTag();
            if (szpathString == null) return;
            if (!AudioConverter.fileExists(szpathString)) return;
            if (m_AudioPlayer != null) {
                if (m_AudioPlayer.isPlaying()) return;
                m_AudioPlayer.reset();
                try {
                    m_AudioPlayer.setDataSource(szpathString);
                    m_AudioPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                m_AudioPlayer.start();
            }
        }
    }

    /**
     * Acts only while the tip view shows the prompt text. It shows the type's hint (note for type
     * 4, text after '^' for types 1 and 2, the whole question for type 3) and restarts the timer,
     * so the hint turns back into the prompt three seconds later.
     */
    public class TipsClick implements View.OnClickListener {
        private TipsClick() {
        }

        @Override
        public void onClick(View view) {
            if (m_tvTips.getText().equals("点击提示")) {        //未查阅解析，提供查阅
                String szcontext = null;
                if (m_testData.type == 4) szcontext = m_testData.note;
                else if ((m_testData.type == 1) || (m_testData.type == 2)) {
                    szcontext = m_testData.question;
                    if (!TextUtils.isEmpty(szcontext)) {
                        int iPos = szcontext.indexOf("^");
                        if (iPos > 0) szcontext = szcontext.substring(iPos + 1);
                        else szcontext = null;
                    }
                } else if (m_testData.type == 3) szcontext = m_testData.question;
                if (!TextUtils.isEmpty(szcontext)) m_tvTips.setText(szcontext);
                m_timeplayCount.cancel();                       //停止计时器
                m_timeplayCount.start();                        //开始计时器
            }
        }
    }

    /**
     * One-shot timer. With the interval equal to the total, onTick has nothing to do, and onFinish
     * puts the prompt text back.
     */
    public class TimeCount extends CountDownTimer {
        private TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {                        //计时完毕时触发
            if ((m_BaseActivity != null) && (m_tvTips != null)) {
                m_tvTips.setText("点击提示");
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Re-enables the audio button look (level 1) after playback, but only for an enabled button
     * whose tag names an existing non-empty file.
     */
    public void LightImageView(ImageView imageView) {
        String szpathString;
        if (imageView == null) return;
        if (!imageView.isEnabled()) return;
        szpathString = (String) imageView.getTag();
        if ((szpathString == null) || (szpathString.length() < 3)) return;
        File file = new File(szpathString);
        if (file.exists() && file.isFile() && file.length() > 0) imageView.setImageLevel(1);
    }

    /**
     * Must follow the constructor, which has already built m_View. Portrait uses the full width
     * and m_dlgheight, landscape m_dlgwidth and the full height. Being cancelable lets the back
     * key dismiss it, which still reports the result.
     */
    public void Show() {
        if ((m_Dialog == null) || (m_Dialog.getWindow() == null)) return;
        m_Dialog.getWindow().setContentView(m_View);
        if (m_Screenmode == 0)                        //竖屏
            m_Dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, m_dlgheight);
        else m_Dialog.getWindow().setLayout(m_dlgwidth, ViewGroup.LayoutParams.MATCH_PARENT);
        m_Dialog.setCancelable(true);
        m_Dialog.show();
    }

    /**
     * Callback for the dialog's owner; this class only ever passes 0, from the dismiss listener.
     */
    public interface OnInfodlgListener {
        void onResult(int result);
    }
}
