/*
 * Converts a finished recording into a WAV file, hands the WAV to AudioScoreCallback for scoring
 * and then queues playback of it. Before the file check it always sets recordState to 2 and clears
 * hasScored and isActive. The AudioScoreCallback reports to the host's ScoreListener, and playback
 * runs as a RecordStatusUpdater on the UI thread.
 */
package app.exercise.record;

import app.common.text.AudioConverter;
import app.audio.recording.AudioRecorder;
import app.audio.recording.AudioScoreCallback;
import app.support.util.helper.misc.AppConfig;
import com.brineria.xgntbkt.columns.ceyan.exerType8;

public final class RecordConvertTask implements AudioRecorder.ConvertCallback {
	public final String fileName;
    public final String recordPath;
    public final exerType8.RecordClickListener recordClickListener;

    public RecordConvertTask(exerType8.RecordClickListener host, String fileName, String recordPath) {
        this.recordClickListener = host;
        this.fileName = fileName;
        this.recordPath = recordPath;
    }

    @Override
    public final void run() {
        String basePath = fileName;
        // fileName is a path without suffix, e.g. "/x/rec" reads "/x/rec_out.pcm" and writes
        // "/x/rec.wav".
        AppConfig.convertPcmToWav(basePath + "_out.pcm", basePath + ".wav", true);
        recordClickListener.owner.recordState = 2;
        recordClickListener.owner.hasScored = false;
        recordClickListener.owner.isActive = false;
        // If no WAV was written, recordState stays 2 and neither scoring nor playback starts.
        if (AudioConverter.fileExists(basePath + ".wav")) {
            new AudioScoreCallback(recordClickListener.owner.wordEn.getText().toString(),
                    recordPath,
                    basePath + ".wav",
                    recordClickListener.owner.activity.exerciseBookId,
                    "pcm",
                    recordClickListener.owner.new ScoreListener());
            // RecordStatusUpdater changes views, so it is posted through runOnUiThread.
            recordClickListener.owner.activity.runOnUiThread(new RecordStatusUpdater(recordClickListener, basePath + ".wav"));
        }
    }
}
