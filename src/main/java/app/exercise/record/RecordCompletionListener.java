/*
 * Handles the end of playback on the exerType8 host's MediaPlayer by resetting the player, setting
 * recordState back to 0 and restoring the record icon. It then marks the host active, and after a
 * score it rewrites the recording tip.
 */
package app.exercise.record;

import android.media.MediaPlayer;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.ceyan.exerType8;

import java.util.Locale;

public final class RecordCompletionListener implements MediaPlayer.OnCompletionListener {
	public final exerType8 exerType;
    public RecordCompletionListener(exerType8 exerType) {
        this.exerType = exerType;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        if (exerType.mediaPlayer != null) {
            exerType.mediaPlayer.reset();
            exerType.recordState = 0;
            exerType.recordIcon.setImageResource(R.drawable.ic_record);
            // lastClickId picks which play icon returns to idle: ivAudio0 resets audioIcon, the
            // three play-record views reset playRecordIcon, and any other id resets neither.
            if (exerType.lastClickId == R.id.ivAudio0) {
            	exerType.resetPlayIcon(exerType.audioIcon);
            } else if (exerType.lastClickId == R.id.ivPlayrecord || exerType.lastClickId == R.id.rlPlayRecord || exerType.lastClickId == R.id.tvPlayrecordText) {
            	exerType.resetPlayIcon(exerType.playRecordIcon);
            }
            exerType.isActive = true;
            if (exerType.hasScored) {
                // With recordCount at 3 or more the tip says no recording chances remain; below 3
                // it shows the timed-record hint built from recordSeconds, e.g. 5 seconds.
                if (exerType.recordCount >= 3) {
                	exerType.recordTip.setText("您的录音机会已用完。");
                } else {
                	exerType.recordTip.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", exerType.recordSeconds));
                }
                exerType.recordIcon.setImageResource(R.drawable.ic_record);
                exerType.resetPlayIcon(exerType.playRecordIcon);
            }
        }
    }
}
