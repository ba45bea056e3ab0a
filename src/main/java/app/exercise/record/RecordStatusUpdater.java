/*
 * Switches the exercise screen into its scoring state and plays the new recording. It shows the
 * score area with a progress indicator and a waiting message, hides the comment text and sets
 * recordState to 3. It then loads the WAV path into the host's shared MediaPlayer and starts it.
 */
package app.exercise.record;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.ceyan.exerType8;

import java.io.IOException;

public final class RecordStatusUpdater implements Runnable {
	public final String fileName;
    public final exerType8.RecordClickListener recordClickListener;
    public RecordStatusUpdater(exerType8.RecordClickListener host, String fileName) {
        this.recordClickListener = host;
        this.fileName = fileName;
    }

    @Override
    public final void run() {
        recordClickListener.owner.scoreLayout.setVisibility(View.VISIBLE);
        recordClickListener.owner.scoreProgress.setVisibility(View.VISIBLE);
        recordClickListener.owner.commentText.setVisibility(View.INVISIBLE);
        recordClickListener.owner.scoreText.setText("正在评分，请稍候...");
        recordClickListener.owner.recordState = 3;
        recordClickListener.owner.recordTip.setText("正在播放您的录音。");
        if (recordClickListener.owner.mediaPlayer.isPlaying()) {
            recordClickListener.owner.mediaPlayer.stop();
        }
        // MediaPlayer accepts setDataSource only in its idle state, so the player is reset even
        // after stop.
        recordClickListener.owner.mediaPlayer.reset();
        try {
            recordClickListener.owner.mediaPlayer.setDataSource(fileName);
            recordClickListener.owner.mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!recordClickListener.owner.mediaPlayer.isPlaying()) {
            // Setting tvPlayrecordText makes RecordCompletionListener reset playRecordIcon once
            // this playback finishes.
            recordClickListener.owner.lastClickId = R.id.tvPlayrecordText;
            recordClickListener.owner.mediaPlayer.start();
        }
    }
}
