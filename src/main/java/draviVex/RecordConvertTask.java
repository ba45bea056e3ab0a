package draviVex;

import app.core.util.helpers.AudioConverter;
import app.dictionary.ui.common.AudioRecorder;
import app.audio.recording.AudioScoreCallback;
import app.media.audio.codec.wav.AppConfig;
import com.brineria.xgntbkt.columns.ceyan.exerType8;

/**
 * Runs after recording: converts the raw PCM output to WAV, then submits it for scoring and starts
 * playback.
 */
public final class RecordConvertTask implements AudioRecorder.ConvertCallback {
	public final String fileName;
    public final String recordPath;
    public final com.brineria.xgntbkt.columns.ceyan.RecordClickListener recordClickListener;

    public RecordConvertTask(com.brineria.xgntbkt.columns.ceyan.RecordClickListener host, String fileName, String recordPath) {
        this.recordClickListener = host;
        this.fileName = fileName;
        this.recordPath = recordPath;
    }

    @Override
    public final void execute() {
        String basePath = fileName;
        // Input is fileName + "_out.pcm" and output is fileName + ".wav"; e.g. "rec1" gives
        // "rec1_out.pcm" and "rec1.wav".
        AppConfig.convertPcmToWav(basePath + "_out.pcm", basePath + ".wav", true);
        // State 2 and the cleared flags are set whether or not the WAV file exists.
        recordClickListener.owner.recordState = 2;
        recordClickListener.owner.autoStop = false;
        recordClickListener.owner.playbackFinished = false;
        // Scoring and playback happen only when the WAV file is present.
        if (AudioConverter.fileExists(basePath + ".wav")) {
            new AudioScoreCallback(recordClickListener.owner.wordEn.getText().toString(),
                    recordPath,
                    basePath + ".wav",
                    recordClickListener.owner.mainActivity.currentTab,
                    "pcm",
                    recordClickListener.owner.new ScoreResultCallback(null));
            // View updates are posted with runOnUiThread because the updater changes views.
            recordClickListener.owner.mainActivity.runOnUiThread(new RecordStatusUpdater(recordClickListener, basePath + ".wav"));
        }
    }
}
