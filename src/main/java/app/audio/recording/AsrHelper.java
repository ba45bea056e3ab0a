/*
 * Drives a speech recognizer: each raw voice chunk is appended to a PCM file under audioBasePath
 * while the user speaks. On final results, the PCM is converted to WAV and posted as a chat
 * message on the translation page, and then the recognized text is translated. translateMode picks
 * the direction. audioBasePath must be set before recognition begins, and the callback must be a
 * fanyi.AsrCallback because onResults casts it.
 */
package app.audio.recording;

import android.content.Context;
import android.os.Bundle;

import app.dictionary.listener.EnToZhFailureListener;
import app.dictionary.listener.ChatTranslationSuccessListener;
import app.dictionary.listener.ZhToEnRetryFailureListener;
import app.dictionary.listener.TranslateSuccessListener;
import app.common.text.AudioConverter;
import app.support.util.helper.misc.AppConfig;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.asr.MLAsrListener;
import com.huawei.hms.mlsdk.asr.MLAsrRecognizer;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.columns.fanyi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AsrHelper {
    public final MLAsrRecognizer recognizer;
    public final RecognitionCallback callback;
    public long startTime;
    public int recordMode;
    public String audioBasePath;
    public String currentText = "";
    /**
     * Starts as null, so the first onResults call proceeds ("".equals(null) is false). After that,
     * results are handled only when currentText holds a value different from the last one handled.
     */
    public String lastText;
    public int translateMode;

    public AsrHelper(Context context, RecognitionCallback callback) {
        this.callback = callback;
        recognizer = MLAsrRecognizer.createAsrRecognizer(context);
        recognizer.setAsrListener(new MLAsrListener() {
            @Override
            public void onStartingOfSpeech() {
                long now = System.currentTimeMillis();
                // onResults subtracts this from the current time to get the message duration in
                // milliseconds.
                startTime = now;
            }

            @Override
            public void onVoiceDataReceived(byte[] data, float energy, Bundle bundle) {
                // Append the raw PCM chunk to the recording file
                File file = new File(AudioConverter.appendPath(new StringBuilder(), audioBasePath, ".pcm"));
                // The file is created on the first chunk; if creation fails or throws, that chunk
                // is dropped and later chunks try again.
                if (!file.exists()) {
                    try {
                        if (!file.createNewFile()) {
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                try {
                    // Append mode lets each chunk extend the same file. Nothing here truncates it,
                    // so an existing file at this path keeps its earlier audio.
                    try (FileOutputStream fos = new FileOutputStream(file, true)) {
                    fos.write(data);
                    fos.flush();
                    fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRecognizingResults(Bundle bundle) {
            }

            @Override
            public void onResults(Bundle bundle) {
                if (currentText.equals(lastText)) {
                    return;
                }
                lastText = currentText;
                String wavPath = AudioConverter.appendPath(new StringBuilder(), audioBasePath, ".wav");
                // The PCM is converted before the WAV file is checked below, so the message only
                // gets audio if this conversion produced a non-empty file.
                AppConfig.convertPcmToWav(audioBasePath + ".pcm", wavPath, true);
                // A missing result key yields an empty string, which skips the translation step.
                String text = bundle.getString("results_recognized", "");
                if (callback != null) {
                    // For example, a start time of 1000 and a current time of 4500 give a duration
                    // of 3500 ms.
                    int duration = (int) (System.currentTimeMillis() - startTime);
                    int mode = translateMode;
                    // Post the recorded audio as a message, then translate the recognized text
                    fanyi.AsrCallback handler = (fanyi.AsrCallback) callback;
                    fanyi.ChatMessage message = new fanyi.ChatMessage();
                    message.isSystem = 0;
                    File file = new File(wavPath);
                    // If the WAV file is missing or empty, the message is still added but keeps
                    // its default content type, duration and path.
                    if (file.exists() && file.isFile() && file.length() > 0L) {
                        message.contentType = 1;
                        message.duration = duration;
                        message.filePath = wavPath;
                    }
                    // The audio message is posted before translation starts, so it appears even
                    // when nothing was recognized.
                    handler.outer.messages.add(message);
                    handler.outer.chatAdapter.notifyDataSetChanged();
                    if (!text.equals("")) {
                        fanyi page = handler.outer;
                        Task<String> task;
                        OnFailureListener listener;
                        // Mode 1 translates English to Chinese; any other value translates Chinese
                        // to English. Each failure listener receives the text.
                        if (mode == 1) {
                            task = page.enToZhTranslator.asyncTranslate(text)
                                    .addOnSuccessListener(new ChatTranslationSuccessListener(handler));
                            listener = new EnToZhFailureListener(handler, text);
                        } else {
                            task = page.zhToEnTranslator.asyncTranslate(text)
                                    .addOnSuccessListener(new TranslateSuccessListener(handler));
                            listener = new ZhToEnRetryFailureListener(handler, text);
                        }
                        task.addOnFailureListener(listener);
                        // The purchase prompt check runs only when there was text to translate,
                        // after the translation task has been started.
                        MainApp.settings.maybeShowPrompt(handler.outer.activity);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
            }

            @Override
            public void onState(int state, Bundle bundle) {
            }

            @Override
            public void onStartListening() {
            }
        });
    }

    public interface RecognitionCallback {
    }
}
