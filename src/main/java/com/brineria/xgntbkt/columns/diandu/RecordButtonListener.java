package com.brineria.xgntbkt.columns.diandu;

import android.Manifest;
import android.view.View;

import app.audio.recording.AudioRecorder;
import app.support.util.helper.misc.AppConfig;

import com.brineria.xgntbkt.MainApp;

/**
 * DianduMain "录音": the current sentence becomes the learner's (right side) and is recorded into
 * the mp3 folder as <user>_<sentence>.wav; "停止" ends the recording, which then plays in place of
 * the book's sound unless the original sound is chosen.
 */
public class RecordButtonListener implements View.OnClickListener {
    private final DianduMain page;
    private boolean recording;

    public RecordButtonListener(DianduMain page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        AudioRecorder recorder = AudioRecorder.InstanceHolder.INSTANCE;
        if (recording) {
            recording = false;
            page.recordButton.setText("录音");
            recorder.stop();
            return;
        }
        DialogItem item = page.currentItem;
        if (item == null) return;
        DianduMain.resetToPlay(page);
        String path = page.audioDir + MainApp.settings.selectedLessonId + "_" + item.sentenceId;
        page.activity.askPermissions(2, (requestCode, results) -> {
            if (results.length == 0 || results[0] != 0) return;
            recording = true;
            item.speakerSide = 0;
            page.adapter.notifyDataSetChanged();
            page.recordButton.setText("停止");
            recorder.recordTo(path, () -> AppConfig.convertPcmToWav(path + "_out.pcm", path + ".wav", true));
        }, Manifest.permission.RECORD_AUDIO);
    }
}
