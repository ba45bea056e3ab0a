/*
 * Shows the end-of-unit summary for word study in the current unit, taken from the global app
 * state: the unit title, right rate and wrong count, a pass or fail animation, and two navigation
 * buttons. onViewCreated looks up every view, fills in the text, binds the listeners and starts a
 * CountdownTask built with this fragment, and onDestroyView cancels that task. The five static
 * updateStarLevels helpers read the unit's three scores and the view fields assigned in
 * onViewCreated, so they only work after it has run. Each helper lights one row of star icons for
 * its own threshold.
 */
package com.brineria.xgntbkt.columns.word;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.application.MainApp;
import com.brineria.xgntbkt.columns.wordunit.CountdownTask;
import com.brineria.xgntbkt.userdata.BookInfo;
import com.brineria.xgntbkt.utilitis.BaseFragment;
import com.brineria.xgntbkt.utilitis.GifView;

import java.util.ArrayList;

public class WordFinish extends BaseFragment {
    /**
     * Captured once at construction from MainApp.appState.currentUnit, so a later change to the
     * current unit is not seen by this fragment.
     */
    public final BookInfo.UnitInfo unitInfo;
    /**
     * Raw ArrayList taken from the unit's word list; here it is used only for its size when
     * StudyingIndex is clamped.
     */
    public final ArrayList wordImage;
    public Button prevButton;
    public Button nextButton;
    public ImageView audioIcon0;
    public ImageView audioIcon1;
    public ImageView playVideoIcon1;
    public ImageView playVideoIcon2;
    public ImageView brushVideoView;
    public ImageView wordVideoView;
    public ImageView prevButton2;
    public ImageView videoFrame2;
    public ImageView spellLayout;
    public ImageView playRecordLayout;
    public ImageView recordLayout;
    public ImageView readStar1;
    public ImageView phoneticText;
    public ImageView pageIndex;
    public ImageView commentText;
    public ImageView recordText;
    public ImageView scoreText;
    public ImageView playRecordIcon;
    public ImageView recordIcon;
    public ImageView nextButton2;
    public int letterData;
    /**
     * Lives only while the view exists: it is created and started at the end of onViewCreated and
     * cancelled in onDestroyView.
     */
    public CountdownTask audioInfo;

    /**
     * MainApp.appState.currentUnit is read with no null check, so a current unit must be set
     * before this fragment is constructed.
     */
    public WordFinish() {
        super();
        unitInfo = MainApp.appState.currentUnit;
        wordImage = unitInfo.m_wordlist;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "WordFinish";
        return inflater.inflate(R.layout.fragment_wordfinish, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setPageTitle(unitInfo.unitname, "单词学习结束");
        // Wraps a finished position back to the start, e.g. with 20 words an index of 20 becomes
        // 0, so the next pass begins at the first word.
        if (unitInfo.StudyingIndex >= wordImage.size()) {
            unitInfo.StudyingIndex = 0;
        }
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        TextView tvWorden = rootView.findViewById(R.id.tvWorden);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        TextView tvRightrate = rootView.findViewById(R.id.tvRightrate);
        TextView tvWrongCount = rootView.findViewById(R.id.tvWrongCount);
        readStar1 = rootView.findViewById(R.id.ivRead1);
        phoneticText = rootView.findViewById(R.id.ivRead2);
        audioIcon0 = rootView.findViewById(R.id.ivRead3);
        audioIcon1 = rootView.findViewById(R.id.ivRead4);
        brushVideoView = rootView.findViewById(R.id.ivRead5);
        wordVideoView = rootView.findViewById(R.id.ivWrite1);
        playVideoIcon1 = rootView.findViewById(R.id.ivWrite2);
        playVideoIcon2 = rootView.findViewById(R.id.ivWrite3);
        videoFrame2 = rootView.findViewById(R.id.ivWrite4);
        prevButton2 = rootView.findViewById(R.id.ivWrite5);
        nextButton2 = rootView.findViewById(R.id.ivUse1);
        spellLayout = rootView.findViewById(R.id.ivUse2);
        playRecordLayout = rootView.findViewById(R.id.ivUse3);
        recordLayout = rootView.findViewById(R.id.ivUse4);
        recordText = rootView.findViewById(R.id.ivUse5);
        playRecordIcon = rootView.findViewById(R.id.ivTotal1);
        recordIcon = rootView.findViewById(R.id.ivTotal2);
        scoreText = rootView.findViewById(R.id.ivTotal3);
        commentText = rootView.findViewById(R.id.ivTotal4);
        pageIndex = rootView.findViewById(R.id.ivTotal5);
        GifView ivPass = rootView.findViewById(R.id.ivPass);
        // Passing needs the three scores to sum above 180, e.g. 70 + 60 + 55 = 185 passes while
        // exactly 180 fails; this is the same total that lights the total star in
        // updateStarLevels60.
        if (unitInfo.readscore + unitInfo.writescore + unitInfo.usescore > 180)
            ivPass.setMovieResource(R.drawable.animate_pass);
        else
            ivPass.setMovieResource(R.drawable.animate_fail);
        // 绑定按钮事件
        rootView.findViewById(R.id.ivBack).setOnClickListener(new BackClickListener(this));
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener(this));
        tvTitle.setText(unitInfo.fullName);
        tvWorden.setText("恭喜完成本单元！");
        tvRightrate.setText(unitInfo.wordrightrate);
        tvWrongCount.setText(String.valueOf(unitInfo.wordwrongcount));
        // A next unit exists only when unitIndex is below the last index: with five units, index 3
        // gets the next-unit label, while index 4 or a null list gets the return-home label.
        if (MainApp.appState.unitList != null && MainApp.appState.unitIndex < MainApp.appState.unitList.size() - 1) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText("下一单元");
        } else {
            nextButton.setText("返回首页");
        }
        prevButton.setVisibility(View.VISIBLE);
        prevButton.setText("选择单元");
        // One UnitNavListener instance, built with this fragment, handles both buttons.
        UnitNavListener unitNavListener = new UnitNavListener(this);
        prevButton.setOnClickListener(unitNavListener);
        nextButton.setOnClickListener(unitNavListener);

        // letterData is reset to 0 before the CountdownTask is created with this fragment and
        // started, so a recreated view starts from zero.
        letterData = 0;
        audioInfo = new CountdownTask(WordFinish.this);
        audioInfo.start();
    }

    // 按分数阈值点亮星级图标，需要时播放庆祝效果
    public static void updateStarLevels80(WordFinish wordFinish, boolean playSound) {
        // setImageLevel(1) switches the icon's drawable to level 1; none of these helpers sets
        // level 0, so a lit icon stays lit.
        if (wordFinish.unitInfo.readscore > 80) {
            wordFinish.audioIcon1.setImageLevel(1);
        }
        if (wordFinish.unitInfo.writescore > 80) {
            wordFinish.videoFrame2.setImageLevel(1);
        }
        if (wordFinish.unitInfo.usescore > 80) {
            wordFinish.recordLayout.setImageLevel(1);
        }
        // The total threshold is three times the single-score threshold, 240 here, e.g. 85 + 80 +
        // 76 = 241 lights it even though writescore alone is not above 80.
        if ((wordFinish.unitInfo.readscore + wordFinish.unitInfo.writescore + wordFinish.unitInfo.usescore) > 240) {
            wordFinish.commentText.setImageLevel(1);
        }
        if (playSound && (wordFinish.unitInfo.readscore > 80 || wordFinish.unitInfo.writescore > 80 || wordFinish.unitInfo.usescore > 80)) {
            wordFinish.mainActivity.playCelebration();
        }
    }

    /**
     * Follows the 80 pattern at threshold 60: each score above 60 lights its own icon and a sum
     * above 180 lights the total icon. The celebration plays only when playSound is true and at
     * least one single score passes 60, whatever the sum.
     */
    public static void updateStarLevels60(WordFinish wordFinish, boolean playSound) {
        if (wordFinish.unitInfo.readscore > 60) {
            wordFinish.audioIcon0.setImageLevel(1);
        }
        if (wordFinish.unitInfo.writescore > 60) {
            wordFinish.playVideoIcon2.setImageLevel(1);
        }
        if (wordFinish.unitInfo.usescore > 60) {
            wordFinish.playRecordLayout.setImageLevel(1);
        }
        if ((wordFinish.unitInfo.readscore + wordFinish.unitInfo.writescore + wordFinish.unitInfo.usescore) > 180) {
            wordFinish.scoreText.setImageLevel(1);
        }
        if (playSound && (wordFinish.unitInfo.readscore > 60 || wordFinish.unitInfo.writescore > 60 || wordFinish.unitInfo.usescore > 60)) {
            wordFinish.mainActivity.playCelebration();
        }
    }

    /**
     * Lowest level, at 30 per score and 90 for the sum, e.g. read 40, write 25, use 30 lights only
     * the read icon, and the sum of 95 lights the total icon. If playSound is true, the
     * celebration plays because read passes 30.
     */
    public static void updateStarLevels30(WordFinish wordFinish, boolean playSound) {
        if (wordFinish.unitInfo.readscore > 30) {
            wordFinish.readStar1.setImageLevel(1);
        }
        if (wordFinish.unitInfo.writescore > 30) {
            wordFinish.wordVideoView.setImageLevel(1);
        }
        if (wordFinish.unitInfo.usescore > 30) {
            wordFinish.nextButton2.setImageLevel(1);
        }
        if ((wordFinish.unitInfo.readscore + wordFinish.unitInfo.writescore + wordFinish.unitInfo.usescore) > 90) {
            wordFinish.playRecordIcon.setImageLevel(1);
        }
        if (playSound && (wordFinish.unitInfo.readscore > 30 || wordFinish.unitInfo.writescore > 30 || wordFinish.unitInfo.usescore > 30)) {
            wordFinish.mainActivity.playCelebration();
        }
    }

    /**
     * Level 50 with a sum threshold of 150, e.g. 55 + 50 + 46 = 151 lights the total icon, but
     * only the read icon lights on its own, since 50 is not above 50.
     */
    public static void updateStarLevels50(WordFinish wordFinish, boolean playSound) {
        if (wordFinish.unitInfo.readscore > 50) {
            wordFinish.phoneticText.setImageLevel(1);
        }
        if (wordFinish.unitInfo.writescore > 50) {
            wordFinish.playVideoIcon1.setImageLevel(1);
        }
        if (wordFinish.unitInfo.usescore > 50) {
            wordFinish.spellLayout.setImageLevel(1);
        }
        if ((wordFinish.unitInfo.readscore + wordFinish.unitInfo.writescore + wordFinish.unitInfo.usescore) > 150) {
            wordFinish.recordIcon.setImageLevel(1);
        }
        if (playSound && (wordFinish.unitInfo.readscore > 50 || wordFinish.unitInfo.writescore > 50 || wordFinish.unitInfo.usescore > 50)) {
            wordFinish.mainActivity.playCelebration();
        }
    }

    /**
     * Highest level, at 90 per score and 270 for the sum. A score above 90 also passes 30, 50, 60
     * and 80, so its icons in those rows light as well once those helpers run.
     */
    public static void updateStarLevels90(WordFinish wordFinish, boolean playSound) {
        if (wordFinish.unitInfo.readscore > 90) {
            wordFinish.brushVideoView.setImageLevel(1);
        }
        if (wordFinish.unitInfo.writescore > 90) {
            wordFinish.prevButton2.setImageLevel(1);
        }
        if (wordFinish.unitInfo.usescore > 90) {
            wordFinish.recordText.setImageLevel(1);
        }
        if ((wordFinish.unitInfo.readscore + wordFinish.unitInfo.writescore + wordFinish.unitInfo.usescore) > 270) {
            wordFinish.pageIndex.setImageLevel(1);
        }
        if (playSound && (wordFinish.unitInfo.readscore > 90 || wordFinish.unitInfo.writescore > 90 || wordFinish.unitInfo.usescore > 90)) {
            wordFinish.mainActivity.playCelebration();
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The task is still null if the view is destroyed before onViewCreated reached the point
        // where it is created.
        if (audioInfo != null) {
            audioInfo.cancel();
        }
    }

}
