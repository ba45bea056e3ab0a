package app.dictionary.listener;

import app.audio.recording.AudioRecorder;
import app.media.AppConfig;
import app.util.AudioConverter;

import com.brineria.xgntbkt.columns.fanyi;

/**
 * 录音结束后转换为 WAV、加入消息列表并发起翻译
 */
public final class RecordingSaveTask implements AudioRecorder.ConvertCallback {

    public final com.brineria.xgntbkt.columns.RecordPermissionCallback context;
    public final String baseName;
    public final int position;
	/**
     * 执行录音保存任务
     */
    @Override
	public final void execute() {
        // The WAV path uses the same cache directory and base name as the PCM input. Only the
        // suffix differs: "_out.pcm" for the input, ".wav" for the output.
        String pcmPath = AudioConverter.buildPath(new StringBuilder(), context.outer.cacheDir, baseName, "_out.pcm");
        String wavPath = AudioConverter.buildPath(new StringBuilder(), context.outer.cacheDir, baseName, ".wav");
        AppConfig.convertPcmToWav(pcmPath, wavPath, true);
        // The duration is counted in milliseconds from recordStartTime to now, so it includes the
        // conversion step above.
        int duration = (int) (System.currentTimeMillis() - context.outer.recordStartTime);
        // If conversion produced no WAV file, no message is added and no translation starts.
        if (AudioConverter.fileExists(wavPath)) {
            com.brineria.xgntbkt.columns.ChatMessage message = new com.brineria.xgntbkt.columns.ChatMessage(null);
            message.isSystem = 0;
            message.contentType = 1;
            message.duration = duration;
            message.filePath = wavPath;
            context.outer.messages.add(message);
            context.outer.activity.runOnUiThread(new ChatRefreshTask(context));
            // The activity flag picks one of two translation routes. Both routes get the same
            // position and base name.
            if (context.outer.activity.audioTranslationEnabled) {
                context.outer.startAudioTranslation(position, baseName);
            } else {
                fanyi.translateSpeech(context.outer, position, baseName);
            }
        }
	}
public RecordingSaveTask(com.brineria.xgntbkt.columns.RecordPermissionCallback cxt, String name, int pos) {
        this.context = cxt;
        this.baseName = name;
        this.position = pos;
    }

	
}
