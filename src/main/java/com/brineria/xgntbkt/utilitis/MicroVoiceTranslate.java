/*
 * Translates speech in a WAV file between Chinese and English with the speech SDK's translation
 * recognizer. For Chinese to English it can also write synthesized English audio to a file. The
 * constructor picks the direction and, when an output path is given, registers a synthesizing
 * handler that writes audio chunks as they arrive. Translate runs one recognition on a background
 * executor through TranslateTask. The outcome reaches OnTranslateListener on the main thread as
 * text or failure, and audio completion is reported separately from the synthesizing event.
 */
package com.brineria.xgntbkt.utilitis;

import android.os.AsyncTask;
import android.util.Log;

import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionResult;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer;
import com.microsoft.cognitiveservices.speech.translation.TranslationSynthesisEventArgs;
import com.microsoft.cognitiveservices.speech.translation.TranslationSynthesisResult;
import com.microsoft.cognitiveservices.speech.util.EventHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class MicroVoiceTranslate {
    private final OnTranslateListener m_Listener;
    /**
     * Built once in the constructor around the input file; each Translate call runs one
     * recognition on it.
     */
    private final TranslationRecognizer m_Translator;
    private String m_outFile;
    private EventHandler<TranslationSynthesisEventArgs> m_eventerListener;
    /**
     * False until the first non-empty chunk is written, and never reset, so every later chunk on
     * this instance is appended.
     */
    private boolean m_appendAudio = false;

    public MicroVoiceTranslate(String key, String region, int type, String inFile, String outFile, OnTranslateListener listener) {
        SpeechTranslationConfig config = SpeechTranslationConfig.fromSubscription(key, region);

        // Type 0 translates Chinese to English with a synthesis voice; any other value translates
        // English to Chinese with no voice and no audio handler.
        if (type == 0) { // 中译英
            config.setSpeechRecognitionLanguage("zh-CN");
            config.addTargetLanguage("en-US");
            config.setVoiceName("en-US-GuyRUS");
            AudioConfig audioConfig = AudioConfig.fromWavFileInput(inFile);
            m_Translator = new TranslationRecognizer(config, audioConfig);
            m_outFile = outFile;
            // 音频输出处理
            if (outFile != null) {
                // The first non-empty chunk replaces outFile and later chunks are appended to it.
                m_eventerListener = new EventHandler<TranslationSynthesisEventArgs>() {
                    @Override
                    public void onEvent(Object o, TranslationSynthesisEventArgs translationSynthesisEventArgs) {
                        TranslationSynthesisResult result = translationSynthesisEventArgs.getResult();
                        byte[] data = result.getAudio();
                        int audioSize = data.length;
                        if (audioSize > 0) {
                            // Each chunk opens the file and closes it when done; a write error is
                            // only printed, so that chunk is lost while later chunks are still
                            // attempted.
                            try (FileOutputStream stream = new FileOutputStream(m_outFile, m_appendAudio)) {
                                m_appendAudio = true;
                                stream.write(data);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.e("MicroTranslator", result.getReason().toString());
                        // Completion arrives as a synthesizing event; the handler reports the file
                        // path and then unregisters itself, so later recognitions on this instance
                        // write no audio.
                        if (result.getReason() == ResultReason.SynthesizingAudioCompleted) {
                            if (m_Listener != null)
                                m_Listener.onAudioComplete(m_outFile);
                            m_Translator.synthesizing.removeEventListener(m_eventerListener);
                        }
                    }
                };
                m_Translator.synthesizing.addEventListener(m_eventerListener);
            }
        } else { // 英译中
            config.setSpeechRecognitionLanguage("en-US");
            config.addTargetLanguage("zh-CN");
            AudioConfig audioConfig = AudioConfig.fromWavFileInput(inFile);
            m_Translator = new TranslationRecognizer(config, audioConfig);
        }

        // Assigned after the handler is registered, which works because the handler reads this
        // field only when events fire.
        m_Listener = listener;
    }

    public void Translate() {
        TranslateTask task = new TranslateTask(new TranslateTask.OnPostExecuteListener() {
            @Override
            public void onPostProgress(Integer... values) {
            }

            @Override
            public void onPostResult(TranslationRecognitionResult result) {
                // A null result means the background wait failed; no listener method is called
                // then.
                if (result == null) return;

                // TranslatedSpeech yields text, NoMatch and Canceled yield onFail, and any other
                // reason produces no callback.
                ResultReason reason = result.getReason();
                if (reason == ResultReason.TranslatedSpeech) {
                    // The first non-null translation is taken; an empty map sends an empty string.
                    String text = "";
                    for (Map.Entry<String, String> translation : result.getTranslations().entrySet()) {
                        text = translation.getValue();
                        if (text != null) break;
                    }
                    if (m_Listener != null) m_Listener.onTextComplete(text);
                } else if (reason == ResultReason.NoMatch || reason == ResultReason.Canceled) {
                    if (m_Listener != null) m_Listener.onFail();
                }
            }
        }, m_Translator);
        // Runs on BaseFragment.FULL_TASK_EXECUTOR instead of AsyncTask's default executor.
        task.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
    }

    /**
     * Static, so it holds no reference to the outer instance; it receives the recognizer and the
     * callback explicitly.
     */
    public static class TranslateTask extends AsyncTask<String, Integer, String> {
        /**
         * Written by doInBackground and read in onPostExecute, which AsyncTask runs in that order,
         * so the result travels through this field and the return value is always null.
         */
        private TranslationRecognitionResult f_result;
        private final TranslationRecognizer f_translator;
        private final OnPostExecuteListener f_listener;

        public TranslateTask(OnPostExecuteListener listener, TranslationRecognizer translator) {
            f_listener = listener;
            f_translator = translator;
        }

        @Override
        public String doInBackground(String... strings) {
            f_result = null;
            try {
                // Blocks the background thread for one recognition; on failure the field stays
                // null.
                f_result = f_translator.recognizeOnceAsync().get();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            f_listener.onPostResult(f_result);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            f_listener.onPostProgress(values);
        }

        public interface OnPostExecuteListener {
            void onPostResult(TranslationRecognitionResult result);

            void onPostProgress(Integer... values);
        }
    }

    public interface OnTranslateListener {
        void onFail();

        void onTextComplete(String string);

        void onAudioComplete(String string);
    }
}
