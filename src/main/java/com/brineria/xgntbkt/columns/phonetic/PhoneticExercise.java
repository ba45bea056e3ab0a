/*
 * Runs a multiple-choice phonetic quiz. On view creation it reads the first WordItem2 in
 * PhoneticStore.currentItems and keeps that item's recorder entries of type 4 as questions, then
 * renders the first one. showItem(i) builds one OptionItem row per translation line, attaches
 * phonetic answers, marks the correct row by index, and binds the rows to the ListView through a
 * fresh ItemAdapter and ItemClickHandler. The continue button and the play image get listeners
 * that hold this fragment, and onDestroyView releases the MediaPlayer field if one was set.
 */
package com.brineria.xgntbkt.columns.phonetic;

import model.ExerciseItem;
import models.WordItem2;
import model.OptionItem;

import adapters.ItemAdapter;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.tingxie.ItemClickHandler;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import java.util.ArrayList;

import store.PhoneticStore;

import listener.ExerciseContinueListener;
import listener.BackButtonListener;

public class PhoneticExercise extends BaseFragment {

    public TextView readStar1;
    public MediaPlayer audioIcon1;
    public ItemAdapter wordVideoView;
    public ImageView phoneticText;
    public ListView nextButton;
    /**
     * Refers to the store's list, not a copy; only element 0 is ever read.
     */
    public ArrayList audioIcon0;
    /**
     * Questions for this screen: the type-4 ExerciseItems of the first item's recorder, in
     * recorder order; showItem indexes into it.
     */
    public ArrayList brushVideoView;
    /**
     * Index of the question currently shown, updated by showItem.
     */
    public int playVideoIcon2 = 0;
    /**
     * Computed only when the last question is shown: true if the recorder also holds any type-3
     * entry.
     */
    public boolean videoFrame2;
    public Button prevButton;
    /**
     * The ExerciseItem currently on screen.
     */
    public ExerciseItem playVideoIcon1;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "PhoneticExercise";
        return inflater.inflate(R.layout.fragment_phoneticexercise, container, false);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The player is stopped only if it is playing, then released and nulled, so the fragment
        // keeps no released player.
        if (audioIcon1 != null) {
            if (audioIcon1.isPlaying()) {
                audioIcon1.stop();
            }
            audioIcon1.release();
            audioIcon1 = null;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitles("国际音标", "练一练");

        prevButton = rootView.findViewById(R.id.continue_bt);
        nextButton = rootView.findViewById(R.id.lvSelectItems);
        readStar1 = rootView.findViewById(R.id.tvQuestion);
        phoneticText = rootView.findViewById(R.id.play_iv);


        prevButton.setOnClickListener(new ExerciseContinueListener(this));

        phoneticText.setOnClickListener(new BackButtonListener(this));


        audioIcon0 = PhoneticStore.currentItems;
        if (audioIcon0 != null && audioIcon0.size() > 0) {
            brushVideoView = new ArrayList();

            // A null or empty recorder leaves the question list empty.
            if (((WordItem2) audioIcon0.get(0)).recorder != null && ((WordItem2) audioIcon0.get(0)).recorder.size() > 0) {
                for (int i = 0; i < ((WordItem2) audioIcon0.get(0)).recorder.size(); i++) {
                    if (((ExerciseItem) ((WordItem2) audioIcon0.get(0)).recorder.get(i)).type == 4) {
                        brushVideoView.add(((ExerciseItem) ((WordItem2) audioIcon0.get(0)).recorder.get(i)));
                    }
                }
            }

            // With no type-4 entries no question is rendered, and the ListView gets no adapter.
            if (brushVideoView.size() > 0) {
                showItem(0);
            }
        } else {
            // A null or empty store list counts as failed setup: a toast is shown and navigation
            // goes to id_phoneticfollow.
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticfollow);
        }
    }


    /**
     * Callers must pass an index within brushVideoView; the row list is rebuilt from scratch on
     * each call.
     */
    public final void showItem(int i) {
        playVideoIcon2 = i;
        playVideoIcon1 = (ExerciseItem) brushVideoView.get(i);

        ArrayList ArrayList = new ArrayList();
        readStar1.setText(playVideoIcon1.word);

        // Each translation line becomes one option row, so "a\r\nb\r\nc" gives three rows.
        String[] views = playVideoIcon1.translation.split("\r\n");

        String[] wordVideoView;
        // Answers are split on "\r\n" when present, otherwise on "&nbsp;".
        if (playVideoIcon1.phonetic.contains("\r\n")) {
            wordVideoView = playVideoIcon1.phonetic.split("\r\n");
        } else {
            wordVideoView = playVideoIcon1.phonetic.split("&nbsp;");
        }
        for (int curIndex = 0; curIndex < views.length; curIndex++) {
            OptionItem brushVideoView = new OptionItem();
            brushVideoView.correct = false;
            brushVideoView.selected = false;
            brushVideoView.text = views[curIndex];
            // If phonetic has fewer pieces than translation has lines, the extra rows keep their
            // answer unset.
            if (curIndex < wordVideoView.length) {
                brushVideoView.answer = wordVideoView[curIndex];
            }
            // The question's audioIcon0 string is a zero-based index: "1" marks the second row
            // correct, and an index outside the rows marks none. A non-numeric value makes
            // Integer.parseInt throw NumberFormatException.
            if (curIndex == Integer.parseInt(playVideoIcon1.audioIcon0)) {// 设置正确答案
                brushVideoView.correct = true;
            }
            brushVideoView.selected = false;
            ArrayList.add(brushVideoView);
        }

        // The play image shows only when the question's prevButton string is non-empty.
        if (!TextUtils.isEmpty(playVideoIcon1.prevButton)) {
            phoneticText.setVisibility(View.VISIBLE);
        } else {
            phoneticText.setVisibility(View.GONE);
        }
        // Only on the last question does the code check for any following type-3 entry; without
        // one, the continue button is relabelled to go back home.
        if (playVideoIcon2 == brushVideoView.size() - 1) {
            videoFrame2 = false;
            if (((WordItem2) audioIcon0.get(0)).recorder != null && ((WordItem2) audioIcon0.get(0)).recorder.size() > 0) {
                for (int i1 = 0; i1 < ((WordItem2) audioIcon0.get(0)).recorder.size(); i1++) {
                    if (((ExerciseItem) ((WordItem2) audioIcon0.get(0)).recorder.get(i1)).type == 3) {
                        videoFrame2 = true;
                        break;
                    }
                }
            }

            if (!videoFrame2) {
                prevButton.setText("回到主页");
            }
        }

        // A new adapter replaces the previous one on each call, and the click handler is built
        // with code 19 and this fragment.
        this.wordVideoView = new ItemAdapter(this, activity, ArrayList);
        nextButton.setAdapter(this.wordVideoView);
        nextButton.setOnItemClickListener(new ItemClickHandler(19, this));
    }

}
