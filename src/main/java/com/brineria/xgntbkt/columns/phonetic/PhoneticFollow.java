/*
 * Sets up a follow-along recording exercise. onViewCreated makes sure a recording folder exists
 * under the app files directory, then lists the type-1 recorder entries of the first WordItem2 in
 * PhoneticStore.currentItems. The static playAudio is the shared playback path: it restores the
 * previously active play icon and reuses a single MediaPlayer. It then loads the audio
 * asynchronously, with prepared, completion and error listeners that receive this fragment.
 * onDestroyView releases the player and the recorder helper and cancels the countdown task.
 */
package com.brineria.xgntbkt.columns.phonetic;

import model.ExerciseItem;
import models.WordItem2;

import adapters.ItemAdapter;

import playback.PlaybackCompletionListener;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.columns.wordunit.CountdownTask;
import com.brineria.xgntbkt.columns.ErrorListener;
import app.audio.recording.AudioRecorder;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import helpers.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import store.PhoneticStore;

import listeners.AudioPreparedListener;
import listener.FollowContinueListener;

public class PhoneticFollow extends BaseFragment {
    /**
     * The type-1 ExerciseItems shown in the list.
     */
    public ArrayList items;
    /**
     * Icon of the clip that last started playing; playAudio restores its idle image and clears it.
     */
    public ImageView currentPlayView;
    public AudioRecorder audioHelper;
    /**
     * Starts at -1 once the list is bound.
     */
    public int currentIndex;
    public String recordPath;
    public MediaPlayer mediaPlayer;
    public CountdownTask countdownTask;

    /**
     * Static, so listeners and adapters can start playback with just the fragment, the audio
     * source and the tapped icon.
     */
    public static void playAudio(PhoneticFollow follow, String audioUrl, ImageView ivPlay) {
        if (follow.currentPlayView != null) {
            // The hf_iv view has its own idle drawable, and every other play view gets
            // ic_play_accent.
            if (follow.currentPlayView.getId() == R.id.hf_iv) {
                follow.currentPlayView.setImageResource(R.drawable.ic_playdd);
            } else {
                follow.currentPlayView.setImageResource(R.drawable.ic_play_accent);
            }
            follow.currentPlayView = null;
        }
        // One player is created lazily and then reset on each call, because MediaPlayer accepts
        // setDataSource only in the idle state that reset returns it to.
        if (follow.mediaPlayer == null) {
            follow.mediaPlayer = new MediaPlayer();
        } else {
            follow.mediaPlayer.reset();
        }
        try {
            follow.mediaPlayer.setDataSource(audioUrl);
            // prepareAsync returns before preparation finishes, so the listeners receive the
            // fragment and ivPlay and handle the later callbacks.
            follow.mediaPlayer.prepareAsync();
            follow.mediaPlayer.setOnPreparedListener(new AudioPreparedListener(follow, ivPlay, 0));
            follow.mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(follow, ivPlay, 8));
            follow.mediaPlayer.setOnErrorListener(new ErrorListener(12, follow));
        } catch (IOException e) {
            e.printStackTrace();
            follow.mediaPlayer.reset();
            Toast.makeText(follow.activity, "音频播放失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "PhoneticFollow";
        return inflater.inflate(R.layout.fragment_phoneticfollow, container, false);
    }

    @Override
    public final void onDestroyView() {
        // Resources are freed in this order: the player (stopped first if playing), the recorder
        // helper, then the countdown, and each field is nulled.
        super.onDestroyView();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioHelper != null) {
            audioHelper.release();
            audioHelper = null;
        }
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitles("国际音标", "练一练");

        // The path is built from the files directory, "/book", the selected group id, "/", the
        // unit directory and "/ybrecord/", so each group and unit gets its own recordings folder.
        recordPath = AppUtils.concat(new StringBuilder().append(MainApp.filesDir).append("/book")
                        .append(MainApp.settings.selectedGroupId).append("/"),
                PhoneticStore.unitDir, "/ybrecord/");

        File file = new File(recordPath);
        // If the folder is missing and mkdirs fails, setup stops here, leaving no button listener
        // and no list.
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return;
            }
        }

        Button mContinueBtn = rootView.findViewById(R.id.continue_bt);
        ListView mSelectItems = rootView.findViewById(R.id.lvPhoneticFollow);

        mContinueBtn.setOnClickListener(new FollowContinueListener(this));

        ArrayList audioIcon0 = PhoneticStore.currentItems;
        if (audioIcon0 != null && audioIcon0.size() > 0) {
            items = new ArrayList();

            if (((WordItem2) audioIcon0.get(0)).recorder != null && ((WordItem2) audioIcon0.get(0)).recorder.size() > 0) {
                for (int i = 0; i < ((WordItem2) audioIcon0.get(0)).recorder.size(); i++) {
                    // Only recorder entries of type 1 belong to this screen.
                    if (((ExerciseItem) ((WordItem2) audioIcon0.get(0)).recorder.get(i)).type == 1) {
                        items.add(((ExerciseItem) ((WordItem2) audioIcon0.get(0)).recorder.get(i)));
                    }
                }
            }

            mSelectItems.setAdapter(new ItemAdapter(this, activity, items));
            currentIndex = -1;
        } else {
            // A null or empty store list shows the init-failure toast and navigates to
            // id_phoneticread.
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticread);
        }
    }
}
