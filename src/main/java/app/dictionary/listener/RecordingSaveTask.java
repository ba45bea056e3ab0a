/*
 * After a recording ends, converts the cached PCM file for baseName into a WAV file and adds it as
 * the user's voice message. It then starts translation: translateAudioFile when the activity has
 * an API key, otherwise uploadAudioTranslation. The position is passed on unchanged.
 */
package app.dictionary.listener;

import app.audio.recording.AudioRecorder;
import app.support.util.helper.misc.AppConfig;
import app.common.text.AudioConverter;

import com.brineria.xgntbkt.columns.fanyi;

/**
 * 录音结束后转换为 WAV、加入消息列表并发起翻译
 */
public final class RecordingSaveTask implements AudioRecorder.ConvertCallback {

    public final fanyi.RecordPermissionCallback context;
    public final String baseName;
    public final int position;
	/**
     * 执行录音保存任务
     */
    @Override
	public final void run() {
        // Both paths are built from cacheDir, baseName and a suffix, so the PCM input and WAV
        // output share the same base name.
        String pcmPath = AudioConverter.buildPath(new StringBuilder(), context.outer.cacheDir, baseName, "_out.pcm");
        String wavPath = AudioConverter.buildPath(new StringBuilder(), context.outer.cacheDir, baseName, ".wav");
        AppConfig.convertPcmToWav(pcmPath, wavPath, true);
        // Milliseconds from recordStartTime to now, taken after the WAV conversion has finished.
        int duration = (int) (System.currentTimeMillis() - context.outer.recordStartTime);
        // If no WAV file exists after conversion, no message is added and no translation starts.
        if (AudioConverter.fileExists(wavPath)) {
            fanyi.ChatMessage message = new fanyi.ChatMessage();
            // isSystem 0 with contentType 1 marks a user voice message that carries its file path
            // and duration.
            message.isSystem = 0;
            message.contentType = 1;
            message.duration = duration;
            message.filePath = wavPath;
            // The list that the adapter reads is changed on the UI thread, then refreshed there.
            context.outer.activity.runOnUiThread(() -> context.outer.messages.add(message));
            context.outer.activity.runOnUiThread(new ChatRefreshTask(context));
            // The translation request starts right after the UI posts are queued and does not wait
            // for them to run.
            if (context.outer.activity.hasApiKey) {
                context.outer.translateAudioFile(position, baseName);
            } else {
                fanyi.uploadAudioTranslation(context.outer, position, baseName);
            }
        }
	}
public RecordingSaveTask(fanyi.RecordPermissionCallback cxt, String name, int pos) {
        this.context = cxt;
        this.baseName = name;
        this.position = pos;
    }

	
}
