/*
 * Handles the end of playback on the word-reading screen. It resets the shared player, sets state
 * 0 with the idle record icon, and restores the play icon of the control last clicked. It then
 * marks the recording as heard, and if recordDone is set, it puts the stored string in the hint
 * text.
 */
package app.lesson.wordread;

import android.media.MediaPlayer;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.danci.WordRead;

public final class RecordCompletionListener implements MediaPlayer.OnCompletionListener {
    public final WordRead wordRead;
    public final String path;

    public RecordCompletionListener(WordRead wordRead, String pathStr) {
        this.wordRead = wordRead;
        this.path = pathStr;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        WordRead wordRead = this.wordRead;
        String path = this.path;
        // Skipped once the screen is finishing or destroyed, so views are not touched after
        // teardown.
        if (!wordRead.activity.isFinishing() && !wordRead.destroyed) {
            MediaPlayer mediaPlayer = wordRead.mediaPlayer;
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                wordRead.recordState = 0;
                wordRead.recordIcon.setImageResource(R.drawable.ic_record);
                // clickedViewId picks the icon to restore. Three ids share the play-record icon,
                // and any other id leaves all play icons as they are.
                if (wordRead.clickedViewId == R.id.ivAudio0) {
                    wordRead.resetPlayIcon(wordRead.audio0Icon);
                } else if (wordRead.clickedViewId == R.id.ivAudio1) {
                    wordRead.resetPlayIcon(wordRead.audio1Icon);
                } else if (wordRead.clickedViewId == R.id.ivPlayrecord
                        || wordRead.clickedViewId == R.id.rlPlayRecord
                        || wordRead.clickedViewId == R.id.tvPlayrecordText) {
                    wordRead.resetPlayIcon(wordRead.playRecordIcon);
                }
                wordRead.hasPlayedRecord = true;
                if (wordRead.recordDone) {
                    wordRead.recordHintText.setText(path);
                    wordRead.recordIcon.setImageResource(R.drawable.ic_record);
                    wordRead.resetPlayIcon(wordRead.playRecordIcon);
                }
            }
        }
    }
}
