/*
 * Shows one single-blank fill-in exercise, taken from activity.listeningItems at
 * activity.exerciseIndex. onViewCreated does all the setup. It lays the question out as wrapped
 * rows of word views around an answer blank, builds a shuffled grid of letter tiles plus clear,
 * delete and OK keys that edit the blank, restores any saved result, plays attached audio once,
 * and wires navigation. submitAnswer grades the typed text against the '/'-separated alternatives,
 * writes the result back into the shared exercise map, and uploads it when the unit id is
 * positive. exerciseIndex on the activity is the shared cursor that navigateToQuestion and every
 * exercise fragment read on creation. The 错题本 button sends a tagged request, and onResponseData
 * matches the reply by that tag and reports it with a toast.
 */
package com.brineria.xgntbkt.columns.ceyan;

import app.audio.recording.TaskExecutors;
import app.audio.recording.HttpRequestTask;

import app.common.text.AudioConverter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

//---------------------------------------------------------------------------
// 同步测验 - 单空格填空
//---------------------------------------------------------------------------
public class exerType7 extends TaskExecutors {
  public ImageView resultIcon;
  public ImageView audioButton;
  public TextView tipsView;
  /**
   * The view the keypad and letter tiles write into. It stays null when the stem has no '___'
   * token, and it is reassigned for each such token, so it refers to the last blank built.
   */
  public TextView answerBlank;
  public Button prevButton;
  public Button nextButton;
  /**
   * The map from activity.listeningItems, held by reference. submitAnswer writes ExerciseScore5,
   * ExerciseAnswer and Submited into it, and onViewCreated restores the blank and result icon from
   * those keys when the question is shown again.
   */
  public HashMap<String, Object> exerciseData;

  public MediaPlayer mediaPlayer;
  /**
   * Tag of the most recent 错题本 request sent from this fragment. onResponseData shows a toast only
   * for a reply carrying this tag.
   */
  public String pendingRequestTag;
  /**
   * Length of the longest answer alternative. LetterTouchListener accepts typed letters until the
   * blank holds two more characters than this. It keeps its default of 0 when the exercise has no
   * Answer.
   */
  public int maxAnswerLength;
  /**
   * Puts the 点击提示 prompt back three seconds after a hint is shown.
   */
  public HintTimer hintTimer;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Sets the base class's TAG and layoutId before inflating. attachToRoot is false because the
    // fragment's container attaches the returned view itself.
    TAG = "ExerType7";
    layoutId = R.layout.fragment_exertype7;

    return inflater.inflate(R.layout.fragment_exertype7, container, false);
  }

  @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {

    // An out-of-range exerciseIndex or a null entry sends the user back to the list. -200 means the
    // 错题本, otherwise the exercise start page. This returns before super.onViewCreated, so nothing
    // else is set up.
    if (activity.exerciseIndex >= activity.listeningItems.size()
        || (exerciseData = activity.listeningItems.get(activity.exerciseIndex)) == null) {
      activity.navController.navigate((activity.exerciseBookId == -200) ? R.id.id_exerbook : R.id.id_exerstart, null, null);
      return;
    }

    super.onViewCreated(view, savedInstanceState);

    // 标题
    TextView tvTitle = rootView.findViewById(R.id.tvTitle);

    // 上一题
    prevButton = rootView.findViewById(R.id.btPre);

    // 下一题
    nextButton = rootView.findViewById(R.id.btNxt);

    // 返回按钮
    Button btGoback = rootView.findViewById(R.id.btGoback);

    // 结果图标 0=错误；1=正确；2=未做答
    resultIcon = rootView.findViewById(R.id.ivIfdo);

    // 题目
    LinearLayout llQuestions = rootView.findViewById(R.id.llQuestions);

    // 音频图标（如果有音频附件）
    audioButton = rootView.findViewById(R.id.ivAudio);

    // 提示，没有做答用它显示提示文字，如果有答案，用它显示答案
    tipsView = rootView.findViewById(R.id.tvTips);

    //字母按钮容器
    LinearLayout llLetters = rootView.findViewById(R.id.llLetters);

    // 返回按钮
    rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.playClickSound();
        NavController navController;
        int destination;
        // dialogIndex 0 returns to the list. Any other value goes to the finish page, like the 返回
        // button.
        if (activity.dialogIndex == 0) {
          navController = activity.navController;
          //当前单元=-200，错题本
          destination = (activity.exerciseBookId == -200) ? R.id.id_exerbook : R.id.id_ceyan;
        } else {
          navController = activity.navController;
          destination = R.id.id_exerfinish;
        }
        //跳转到安置的页面
        navController.navigate(destination, null, null);
      }
    });

    // 题目目录
    rootView.findViewById(R.id.ivMenu).setOnClickListener(new QuestionMenuListener());

    int exerciseCount = activity.listeningItems.size();
    // The counter is one-based: index 0 of 12 exercises shows 1/12.
    tvTitle.setText(String.format(Locale.CHINESE, "同步测验（单空格填空） %d/%d", activity.exerciseIndex + 1, exerciseCount));

    prevButton.setText("上一题");
    // INVISIBLE rather than GONE keeps the button's space, so 继续 stays in the same place on the
    // first question.
    if (activity.exerciseIndex == 0) {
      prevButton.setVisibility(View.INVISIBLE);
    } else {
      prevButton.setVisibility(View.VISIBLE);
    }

    // The label also serves as state: NavClickListener compares it with 继续 and 结束 to choose
    // between advancing and finishing, so these strings must match there.
    nextButton.setText((activity.exerciseIndex == exerciseCount - 1) ? "结束" : "继续");
    Space spGoback = rootView.findViewById(R.id.spGoback);
    // With dialogIndex 0 the 返回 button and its spacer are GONE, so the row closes up. Otherwise 返回
    // goes straight to the finish page.
    if (activity.dialogIndex == 0) {
      btGoback.setVisibility(View.GONE);
      spGoback.setVisibility(View.GONE);
    } else {
      btGoback.setVisibility(View.VISIBLE);
      spGoback.setVisibility(View.VISIBLE);
      btGoback.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          activity.navController.navigate(R.id.id_exerfinish, null, null);
        }
      });
    }

    // 做题提示
    TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
    tvExerciseInfo.setText("    请在空格处填空。完成后点击确认按钮。");

    // One listener serves both buttons and tells them apart by view identity.
    NavClickListener navClickListener = new NavClickListener();
    prevButton.setOnClickListener(navClickListener);
    nextButton.setOnClickListener(navClickListener);

    // 英文输入键盘
    KeypadTouchListener keypadTouchListener = new KeypadTouchListener();
    Button btClear = rootView.findViewById(R.id.btClear);
    Button btDel = rootView.findViewById(R.id.btDel);
    Button btOK = rootView.findViewById(R.id.btOK);
    btClear.setText("清空");
    btOK.setText("确定");
    btDel.setText("删除");
    btClear.setOnTouchListener(keypadTouchListener);
    btDel.setOnTouchListener(keypadTouchListener);
    btOK.setOnTouchListener(keypadTouchListener);

    // 标准答案
    String correctAnswer = (String) exerciseData.get("Answer");
    // Everything that depends on the answer sits inside this check: the stem, the blank's width,
    // the letter tiles and the restored result. With no Answer, none of these are built and
    // resultIcon keeps its layout level.
    if (correctAnswer != null) {
      maxAnswerLength = 0;
      // Picks the longest alternative to size the blank. For "color/colour", standardAnswer
      // becomes "colour" and maxAnswerLength 6. Because the comparison is strict, ties keep the
      // earlier alternative.
      String[] split = correctAnswer.split("/");
      String standardAnswer = "";
      for (String s : split) {
        if (s.length() > maxAnswerLength) {
          standardAnswer = s;
          maxAnswerLength = s.length();
        }
      }

      String question = (String) exerciseData.get("Question");
      if (question != null && question.trim().length() > 0) {
        // The stem and hint are split at the first "##". For example, "She ___ to school.##go"
        // gives the stem "She ___ to school." and the hint "go". Without "##" the whole question
        // is the stem and the hint box is hidden.
        int position = question.indexOf("##");
        String mainStem = (position >= 0) ? question.substring(0, position) : question;
        // 提示
        String hint = (position >= 0) ? question.substring(position + 2) : "";
        if (hint.length() > 0) {
          tipsView.setVisibility(View.VISIBLE);
          tipsView.setText("点击提示");
          tipsView.setTag(hint);
          tipsView.setOnClickListener(new HintClickListener());
        } else {
          tipsView.setVisibility(View.GONE);
        }

        LinearLayout rowLayout = null;
        int width = 0;
        //每页放置的题目尺寸约束
        int constraint = MainApp.screenWidth - (int) (64 * MainApp.density + 0.5f);

        //折行显示题目
        String[] splitQuestion = mainStem.split(" ");
        LinearLayout.LayoutParams llRowLayoutParams;
        TextView textView;
        for (String s : splitQuestion) {
          s = s.trim();
          //找到了空格
          if (s.indexOf("___") >= 0) {
            answerBlank = new TextView(activity);
            //等宽字体
            answerBlank.setTypeface(Typeface.MONOSPACE);
            answerBlank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            answerBlank.setTextColor(getResources().getColor(R.color.colorLightBlack));
            answerBlank.setPadding(
                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp1)
            );
            answerBlank.setGravity(Gravity.CENTER);
            answerBlank.setTextColor(getResources().getColor(R.color.colorAndroidText));
            // In a monospace font every character has the same width, so the blank is as wide as
            // the longest alternative plus four characters. For "colour" that is ten character
            // widths.
            float charWidth = answerBlank.getPaint().measureText(standardAnswer + "XXXX");
            LinearLayout.LayoutParams lpAnswerBlankLayoutParams = new LinearLayout.LayoutParams((int) charWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpAnswerBlankLayoutParams.setMargins(
                getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                0,
                getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                0
            );
            lpAnswerBlankLayoutParams.gravity = Gravity.CENTER;
            answerBlank.setLayoutParams(lpAnswerBlankLayoutParams);
            answerBlank.setBackgroundResource(R.drawable.layer_edit);

            //水平放置、行未填满，放置在当前行
            //否则会新建一行
            int tmpWidth = (int) (charWidth + 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
            int addWidth = width + tmpWidth;
            // The first token always opens a row because rowLayout starts null. Otherwise a row is
            // started when the token would overflow. With constraint 952, width 900 and a token of
            // 80, 980 > 952, so a new row begins and width restarts at 80.
            if ((rowLayout == null) || (addWidth > constraint)) {
              rowLayout = new LinearLayout(activity);
              llRowLayoutParams = AudioConverter.createLayoutParams(rowLayout,
                  LinearLayout.HORIZONTAL,
                  Gravity.LEFT,
                  LinearLayout.LayoutParams.FILL_PARENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT);
              llRowLayoutParams.gravity = Gravity.LEFT;
              rowLayout.setLayoutParams(llRowLayoutParams);
              llQuestions.addView(rowLayout);
              width = tmpWidth;
            } else {
              width = addWidth;
            }
            rowLayout.addView(answerBlank);

            // 处理空格后面的标点符号
            String punctuation = s.substring(s.length() - 1);
            if (punctuation.equals(".") ||
                punctuation.equals("?") ||
                punctuation.equals("!") ||
                punctuation.equals(",") ||
                punctuation.equals("。") ||
                punctuation.equals("？") ||
                punctuation.equals("！") ||
                punctuation.equals("，")) {
              textView = new TextView(activity);
              //等宽字体
              textView.setTypeface(Typeface.MONOSPACE);
              textView.setGravity(Gravity.CENTER);
              textView.setPadding(0, 0, 0, 0);
              textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
              textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
              textView.setText(punctuation);
              textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
              //标点符号的宽度
              int w = (int) (textView.getPaint().measureText(punctuation) + textView.getPaddingLeft() + textView.getPaddingRight());
              //宽度不够，换新行
              if (width + w > constraint) {
                rowLayout = new LinearLayout(activity);
                llRowLayoutParams = AudioConverter.createLayoutParams(rowLayout,
                    LinearLayout.HORIZONTAL,
                    Gravity.LEFT,
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                llRowLayoutParams.gravity = Gravity.LEFT;
                rowLayout.setLayoutParams(llRowLayoutParams);
                llQuestions.addView(rowLayout);
                width = w;
              } else {
                width += w;
              }
              rowLayout.addView(textView);
            }
          } else {
            textView = new TextView(activity);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams lvWordLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lvWordLayoutParams.setMargins(
                getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0
            );
            textView.setLayoutParams(lvWordLayoutParams);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            textView.setText(s);
            textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
            // A word's width is its measured text plus padding (zero here) plus the two dp4
            // margins. The same overflow rule as for the blank then decides whether it joins the
            // current row.
            int tmpWidth = (int) (textView.getPaint().measureText(s)
                + textView.getPaddingLeft() + textView.getPaddingRight()
                + 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
            int addWidth = width + tmpWidth;
            if ((rowLayout == null) || (addWidth > constraint)) {
              rowLayout = new LinearLayout(activity);
              llRowLayoutParams = AudioConverter.createLayoutParams(rowLayout,
                  LinearLayout.HORIZONTAL,
                  Gravity.LEFT,
                  LinearLayout.LayoutParams.FILL_PARENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT);
              llRowLayoutParams.gravity = Gravity.LEFT;
              rowLayout.setLayoutParams(llRowLayoutParams);
              llQuestions.addView(rowLayout);
              width = tmpWidth;
            } else {
              width = addWidth;
            }
            rowLayout.addView(textView);
          }
        }
      }

      // 字母按钮
      String allLetters = correctAnswer.trim().replaceAll("/", "");
      int length = allLetters.length();
      if (length > 0) {
        ArrayList<String> letters = new ArrayList<>();
        for (int i = 0; i < length; i++) {
          String letter = allLetters.substring(i, i + 1);
          if (!letters.contains(letter)) {
            letters.add(letter);
          }
        }

        int letterCount = letters.size();
        // The tile count is the distinct answer characters plus MainApp.settings.addLetter. For
        // example, 5 distinct plus 3 gives 8; since 8 < 26 - 3, random lowercase letters are added
        // until there are 8 tiles. With 12 distinct plus 8 the test 20 < 18 fails, and every
        // missing lowercase letter is added instead.
        int extraCount = MainApp.settings.addLetter;
        letterCount += extraCount;
        if (letterCount < 26 - extraCount) {
          while (letters.size() < letterCount) {
            // Math.random() * 26 lies in [0, 26), so adding 97 gives 'a' through 'z'. A letter
            // already in the list is skipped, so the loop draws again until the target size is
            // reached.
            char letter = (char) (Math.random() * 26 + 97);
            String l = String.valueOf(letter);
            if (!letters.contains(l)) {
              letters.add(l);
            }
          }
        } else {
          for (int i = 0; i < 26; i++) {
            String l = String.valueOf((char) (i + 97));

            if (!letters.contains(l)) {
              letters.add(l);
            }
          }
        }

        // Shuffling mixes the answer letters in with the extra ones instead of leaving them first.
        Collections.shuffle(letters);

        //每个按钮的尺寸
        int buttonSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp44)
            + 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp1);

        //计算按钮布局形式
        //多行多列,排除左右边距
        int colCount = (MainApp.screenWidth - 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp12)) / buttonSize;
        //多少行
        int rowCount = (int) Math.ceil((double) letters.size() / colCount);
        //根据行数，每行显示多少个
        int bpr = (int) Math.ceil((double) letters.size() / rowCount);

        TextView button;
        LinearLayout rowLayout = null;
        LinearLayout.LayoutParams llButtonParams;
        LetterTouchListener letterTouchListener = new LetterTouchListener();
        for (int i = 0; i < letters.size(); i++) {
          // A new centred row starts every bpr tiles, and rowLayout is never null here because i =
          // 0 always starts one.
          if (i % bpr == 0) {
            // 新行开始
            rowLayout = new LinearLayout(activity);
            LinearLayout.LayoutParams llRowParams =
                AudioConverter.createLayoutParams(rowLayout,
                LinearLayout.HORIZONTAL,
                Gravity.CENTER,
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            llRowParams.gravity = Gravity.CENTER;
            rowLayout.setLayoutParams(llRowParams);
            llLetters.addView(rowLayout);
          }

          button = new TextView(activity);

          // 按钮通过LinearLayout.LayoutParams设置宽高
          button.setGravity(Gravity.CENTER);
          llButtonParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp44), getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
          llButtonParams.gravity = Gravity.CENTER;
          llButtonParams.setMargins(
              getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
              getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
              getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
              getResources().getDimensionPixelSize(R.dimen.App_size_dp1)
          );
          button.setLayoutParams(llButtonParams);
          button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

          //等宽字体
          button.setTypeface(Typeface.MONOSPACE);
          button.setText(letters.get(i));
          button.setTextColor(Color.WHITE);

          button.setBackgroundResource(R.drawable.gradual_blue);
          // One listener is shared by all tiles; it reads the letter from the touched view's text.
          button.setOnTouchListener(letterTouchListener);

          rowLayout.addView(button);
        }
      }

      // Restores a stored result. A score of 3 or more shows icon level 1, any lower stored score
      // shows level 0, and an absent or negative score shows level 2. submitAnswer writes 5 or 0,
      // so those fall on either side of this threshold.
      if (exerciseData.containsKey("ExerciseScore5") && (int) exerciseData.get("ExerciseScore5") >= 0) {
        int scoreValue = (int) exerciseData.get("ExerciseScore5");
        if (scoreValue >= 0) {
          if (scoreValue >= 3) {
            resultIcon.setImageLevel(1);
          } else {
            resultIcon.setImageLevel(0);
          }
        } else {
          resultIcon.setImageLevel(2);
        }

        if (answerBlank != null) {
          //填充已提交的答案
          String answer = (String) exerciseData.get("ExerciseAnswer");
          if (answer != null) {
            answerBlank.setText(answer);
            boolean flag = false;
            // The colour uses the same rule as submitAnswer: the stored answer must equal one of
            // the trimmed alternatives exactly.
            for (String s : split) {
              if (answer.equals(s.trim())) {
                flag = true;
                break;
              }
            }
            if (flag) {
              answerBlank.setTextColor(getResources().getColor(R.color.colorRight));
            } else {
              answerBlank.setTextColor(getResources().getColor(R.color.colorWrong));
            }
            // Once the correct answer replaces the prompt, HintClickListener ignores taps, because
            // it acts only while the text is 点击提示.
            String strCorrect = String.format(Locale.CHINESE, "正确答案：%s", correctAnswer.trim());
            tipsView.setText(strCorrect);
          }
        }
      } else {
        resultIcon.setImageLevel(2);
      }
    }

    // Millis-in-future and interval are both 3000, so onFinish runs once three seconds after
    // start. onTick has nothing to do.
    hintTimer = new HintTimer(3000, 3000);

    // 音频文件
    String audioFile = (String) exerciseData.get("Media");
    AudioClickListener audioClickListener = new AudioClickListener();

    // The path is built as filesDir + "/book" + selectedGroupId + "/audio/" + the Media value. The
    // button shows only when that path is a non-empty regular file.
    String mediaPath = MainApp.filesDir + "/book" + MainApp.settings.selectedGroupId + "/audio/" + audioFile;
    File file = new File(mediaPath);
    if (file.exists() && file.isFile() && file.length() > 0) {
      audioButton.setVisibility(View.VISIBLE);
      audioButton.setTag(mediaPath);
      audioButton.setImageLevel(1);
      audioButton.setOnClickListener(audioClickListener);

      // One player per view. onDestroyView releases it and sets it to null.
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
          audioButton.setImageLevel(0);
        }
      });

      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          if (audioButton != null) {
            resetPlayIcon(audioButton);
          }
        }
      });

      // Calling the listener directly plays the audio once as soon as the question opens.
      audioClickListener.onClick(audioButton);
    } else {
      audioButton.setImageLevel(0);
      audioButton.setVisibility(View.GONE);
    }

    // 题目 ID
    final int exerciseId = (int) exerciseData.get("ID");
    // 判断是否是错题本，修改按钮文字
    Button btAddexercise = rootView.findViewById(R.id.btAddexercise);
    String buttonText;
    Drawable icon;
    // In the 错题本 (-200) the same button offers removal, with the matching label and icon.
    if (activity.exerciseBookId == -200) {
      buttonText = "移出错题本";
      icon = getResources().getDrawable(R.drawable.ic_remove_word);
    } else {
      buttonText = "加入错题本";
      icon = getResources().getDrawable(R.drawable.ic_add_word);
    }

    btAddexercise.setText(buttonText);
    //设置图标尺寸
    icon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
    //1.左 2.上 3.右 4.下
    btAddexercise.setCompoundDrawables(null, icon, null, null);

    btAddexercise.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Nothing is sent for a non-positive id. unitid carries exerciseBookId, which is -200
        // inside the 错题本.
        if (exerciseId > 0) {
          activity.m_Loading = true;
          HashMap<String, String> postData = new HashMap<>();
          postData.put("exerid", String.valueOf(exerciseId));
          postData.put("unitid", String.valueOf(activity.exerciseBookId));
          HttpRequestTask httpTask = new HttpRequestTask("https://app.backend.example/v3/exerdata/addexercise", 77, postData, activity);
          // The tag is kept so onResponseData can match the reply to this click.
          pendingRequestTag = httpTask.requestTag;
          httpTask.executeOnExecutor(TaskExecutors.taskExecutor);
        }
      }
    });

  }

  //英文输入键盘
  public class KeypadTouchListener implements View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // The pressed look is shown on down and cleared on up or cancel. The key acts on both up and
      // cancel, and returning true consumes the whole gesture.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        v.setBackgroundResource(R.drawable.gradual_yellow_d);
      }
      //鼠标离开view,或者鼠标抬起
      else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
        v.setBackgroundResource(R.drawable.gradual_yellow);

        String s = ((Button) v).getText().toString();
        // Keys are told apart by their label text, as set in onViewCreated.
        switch (s) {
          case "清空":
            activity.playClickSound();
            answerBlank.setText("");
            break;

          case "删除":
            activity.playClickSound();
            s = answerBlank.getText().toString();
            // 删除 drops the last character. An empty blank is left unchanged.
            if (s.length() > 0) {
              s = s.substring(0, s.length() - 1);
              answerBlank.setText(s);
            }
            break;

          case "确定":
            // 确定 submits with sound, unlike the silent submit made by 继续 or 结束.
            submitAnswer(exerType7.this, true);
            break;
        }
      }
      return true;
    }
  }

  // 字母按钮
  public class LetterTouchListener implements View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        v.setBackgroundResource(R.drawable.gradual_blue_d);
      }
      //鼠标离开view,或者鼠标抬起
      else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
        v.setBackgroundResource(R.drawable.gradual_blue);

        String s = ((TextView) v).getText().toString();
        // 当前答案
        String lastAnswer = answerBlank.getText().toString();
        int l = lastAnswer.length();
        // Typing is allowed until the length reaches maxAnswerLength + 2. With a longest answer of
        // 6, up to 8 characters are accepted, and further taps only play the wrong sound.
        if (l < maxAnswerLength + 2) {
          activity.playClickSound();
          lastAnswer += s;
          answerBlank.setText(lastAnswer);
        } else {
          activity.playWrongSound();
        }
      }
      return true;
    }
  }

  public class HintTimer extends CountDownTimer {
    // 在构造方法中传入总时间(毫秒 millisInFuture)和间隔时间（毫秒 countDownInterval）
    public HintTimer(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
      // The fragment view may be gone by the time the countdown ends; getView() returns null after
      // onDestroyView.
      if (getView() != null && tipsView != null) {
        tipsView.setText("点击提示");
      }
    }
  }

  //提示按钮
  public class HintClickListener implements View.OnClickListener {
    @Override
    public void onClick(View tv) {
      //如果是显示"点击提示"
      if (tipsView.getText().equals("点击提示")) {
        String hint = (String) tv.getTag();
        // 显示提示
        tipsView.setText(hint);

        // Cancelling first makes a repeated tap restart the full three seconds instead of running
        // two countdowns.
        hintTimer.cancel();
        hintTimer.start();
      }
    }
  }

  public class AudioClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      //路径
      String str = (String) v.getTag();
      // Each guard returns without playing. This covers a missing tag, a missing file, a player
      // already released in onDestroyView, and playback already running, so taps during playback
      // are ignored.
      if (str == null) {
        return;
      }

      if (!AudioConverter.fileExists(str)) {
        return;
      }

      if (mediaPlayer == null) {
        return;
      }

      if (mediaPlayer.isPlaying()) {
        return;
      }

      // reset returns the player to its idle state, where setDataSource is allowed. prepare then
      // runs synchronously before start. On an IOException nothing is started.
      mediaPlayer.reset();
      try {
        mediaPlayer.setDataSource(str);
        mediaPlayer.prepare();
      } catch (IOException e) {
        e.printStackTrace();
        return;
      }
      mediaPlayer.start();
    }
  }

  //释放资源
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    destroyed = true;
    if (mediaPlayer != null) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
      mediaPlayer.release();
      // Setting it to null makes AudioClickListener's null check refuse later taps after release.
      mediaPlayer = null;
    }

    if (hintTimer != null) {
      // Cancelling stops the countdown from touching tipsView after the view is gone.
      hintTimer.cancel();
    }
  }

  public class QuestionMenuListener implements View.OnClickListener {
    @Override
    public void onClick(final View v) {
      if (activity.listeningItems == null) {
        return;
      }

      activity.playClickSound();

      final PopupMenu popupMenu = new PopupMenu(activity, v);
      Menu menu = popupMenu.getMenu();
      String name;
      int count = activity.listeningItems.size();
      // Item ids run from 1 to count, one above each exercise's list position, and the order
      // argument keeps the list order.
      for (int i = 0; i < count; i++) {
        name = (String) activity.listeningItems.get(i).get("Title");
        menu.add(0, i + 1, i, name);
      }

      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          int index = AudioConverter.findMenuIndex(activity, item, 1);
          // exerciseIndex must be set before navigating, because the new fragment reads it in
          // onViewCreated.
          activity.exerciseIndex = index;
          navigateToQuestion(exerType7.this, index);

          return true;
        }
      });

      popupMenu.show();
    }
  }

  public static void navigateToQuestion(exerType7 typeF, int i) {
    //得到QType
    HashMap<String, Object> m = typeF.activity.listeningItems.get(i);
    // QType selects the fragment for the target exercise. Types 11 and 13 share one fragment, and
    // a QType without a case leaves the current page unchanged.
    int QType = (int) m.get("QType");
    switch (QType) {
      case 1:
        typeF.activity.navController.navigate(R.id.id_exertype1, null, null);
        break;

      case 2:
        typeF.activity.navController.navigate(R.id.id_exertype2, null, null);
        break;

      case 3:
        typeF.activity.navController.navigate(R.id.id_exertype3, null, null);
        break;

      case 4:
        typeF.activity.navController.navigate(R.id.id_exertype4, null, null);
        break;

      case 5:
        typeF.activity.navController.navigate(R.id.id_exertype5, null, null);
        break;

      case 6:
        typeF.activity.navController.navigate(R.id.id_exertype6, null, null);
        break;

      case 7:
        typeF.activity.navController.navigate(R.id.id_exertype7, null, null);
        break;

      case 8:
        typeF.activity.navController.navigate(R.id.id_exertype8, null, null);
        break;

      case 9:
        typeF.activity.navController.navigate(R.id.id_exertype9, null, null);
        break;

      case 11:
      case 13:
        typeF.activity.navController.navigate(R.id.id_exertype11, null, null);
        break;

      case 14:
        typeF.activity.navController.navigate(R.id.id_exertype14, null, null);
        break;

      case 15:
        typeF.activity.navController.navigate(R.id.id_exertype15, null, null);
        break;

      case 16:
        typeF.activity.navController.navigate(R.id.id_exertype16, null, null);
        break;
    }
  }

  // 点击跳转
  public class NavClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      if (view == prevButton) {
        activity.playClickSound();
        // The button is hidden at index 0. If it is still reached there, this guard keeps exerciseIndex
        // at 0 and the same question is reloaded.
        if (activity.exerciseIndex > 0) {
          // exerciseIndex is changed before navigating because the next fragment reads it when
          // created.
          activity.exerciseIndex--;
        }
        navigateToQuestion(exerType7.this, activity.exerciseIndex);
      } else if (view == nextButton) {
        //最后一个参数true，播放正确错误录音，false静默提交答题
        submitAnswer(exerType7.this, false);
        // Which way to go is decided by the label set in onViewCreated, so the last question
        // finishes instead of advancing.
        if (nextButton.getText().equals("继续")) {
          activity.exerciseIndex++;
          navigateToQuestion(exerType7.this, activity.exerciseIndex);
        } else if (nextButton.getText().equals("结束")) {
          activity.navController.navigate(R.id.id_exerfinish, null, null);
        }
      }
    }

  }

  //上传数据
  public static void submitAnswer(exerType7 typeF, boolean playSound) {
    // The typed text is trimmed and compared exactly and case-sensitively with each trimmed
    // alternative, so "Colour" does not match "colour".
    String strAnswer = typeF.answerBlank.getText().toString().trim();
    String fullAnswer = (String) typeF.exerciseData.get("Answer");
    // The score stays -1 when the exercise has no Answer. No score or answer is then stored, and
    // the icon shows level 2.
    int score = -1;
    if (fullAnswer != null) {
      boolean flag = false;
      String[] split = fullAnswer.split("/");
      for (String s : split) {
        if (strAnswer.equals(s.trim())) {
          flag = true;
          break;
        }
      }

      if (flag) {
        score = 5;
        if (playSound) {
          typeF.activity.playRightSound();
        }
        typeF.answerBlank.setTextColor(typeF.getResources().getColor(R.color.colorRight));
      } else {
        if (playSound) {
          typeF.activity.playWrongSound();
        }
        typeF.answerBlank.setTextColor(typeF.getResources().getColor(R.color.colorWrong));
        score = 0;
      }
      // Written into the shared map so onViewCreated can restore colour, text and icon when this
      // question is shown again.
      typeF.exerciseData.put("ExerciseScore5", score);
      typeF.exerciseData.put("ExerciseAnswer", strAnswer);

      String strCorrect = String.format(Locale.CHINESE, "正确答案：%s", fullAnswer.trim());
      typeF.tipsView.setText(strCorrect);
    }

    if (score >= 0) {
      if (score >= 3) {
        typeF.resultIcon.setImageLevel(1);
      } else {
        typeF.resultIcon.setImageLevel(0);
      }
    } else {
      typeF.resultIcon.setImageLevel(2);
    }

    if (typeF.activity.gameItems != null) {
      // The change is flagged only for a real unit (exerciseBookId > 0) with a valid exerciseUnitIndex.
      if ((typeF.activity.exerciseUnitIndex >= 0) && (typeF.activity.exerciseBookId > 0)) {
        //标记做题数据更改
        typeF.activity.gameItems.get(typeF.activity.exerciseUnitIndex).put("DataUpdate", 1);
      }
    }

    //单元有效时提交答案
    if ((typeF.activity.exerciseBookId > 0)) {
      //上传答案
      int exerciseId = (int) typeF.exerciseData.get("ID");
      HashMap<String, String> postData = new HashMap<>();
      postData.put("unitid", String.valueOf(typeF.activity.exerciseBookId));
      // exerindex is the current question's index: NavClickListener calls this before it
      // increments exerciseIndex.
      postData.put("exerindex", String.valueOf(typeF.activity.exerciseIndex));
      postData.put("exerid", String.valueOf(exerciseId));
      postData.put("score5", String.valueOf(score));
      postData.put("score100", "0");
      postData.put("answer", strAnswer);
      // Request code 29 is not handled in onResponseData, so the reply to this upload is ignored.
      HttpRequestTask httpTask = new HttpRequestTask("https://app.backend.example/v3/exerdata/submitexer", 29, postData, typeF.activity);
      httpTask.executeOnExecutor(TaskExecutors.taskExecutor);
    }

    //标记本题已做答
    typeF.exerciseData.put("Submited", 1);
  }

  //网络请求返回数据
  @Override
  public void onResponseData(int requestCode, String idString, JSONArray jsonArray, String resultString, byte[] bytes) {
    // Only the 错题本 reply (code 77) gets a response here. Replies with other codes pass through
    // without effect.
    if (requestCode == 77) {
      //添加或移出错题本
      //如果是接受同一个请求
      if (idString.equals(pendingRequestTag)) {
        //添加或移出
        String operation = (activity.exerciseBookId == -200) ? "移出" : "添加";
        String prompt;
        // Only the exact string "OK" counts as success. Any other reply shows the retry message
        // with the same add or remove wording.
        if (resultString.equals("OK")) {
          prompt = operation + "错题本成功。";
        } else {
          prompt = AudioConverter.join("未能正确", operation) + "错题本，请稍后再试。";
        }

        Toast.makeText(activity, prompt, Toast.LENGTH_SHORT).show();
      }
    }
  }

}
