/*
 * Translates the speech in one WAV file with the Speech SDK's TranslationRecognizer and feeds the
 * result into a chat page. The constructor picks the direction. A value of 0 means Chinese to
 * English with a voice: synthesized audio is appended to an output file and announced as a chat
 * message once complete. Any other value means English to Chinese without synthesis. RecognizeTask
 * runs a single recognition off the UI thread, then either adds the translated text as a system
 * message or falls back to fanyi.uploadAudioTranslation. The listener is cast to ItemActionRunner
 * and the task owner to ItemClickAdapter, so other types throw ClassCastException.
 */
package app.audio.recording;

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
import com.brineria.xgntbkt.columns.fanyi;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import app.dictionary.listener.AddItemRunnable;
import app.dictionary.listener.ItemActionRunner;

/**
 * 语音翻译
 */
public class SpeechTranslator {

  /**
   * Empty marker; every use casts it to ItemActionRunner to reach its page, index, filePath, query
   * and message.
   */
  public interface Listener {

  }

  /**
   * The String parameters and return value are unused; the outcome travels in the result field.
   */
  public static class RecognizeTask extends AsyncTask<String, Integer, String> {

    public interface Owner {

    }

    public final TranslationRecognizer recognizer;
    public final Owner owner;
    /**
     * Set on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    public TranslationRecognitionResult result;

    public RecognizeTask(Owner owner, TranslationRecognizer recognizer) {
      this.owner = owner;
      this.recognizer = recognizer;
    }

    public String doInBackground(String... params) {
      // 执行耗时操作，不允许操作 UI
      result = null;
      try {
        // 语音识别，翻译
        result = recognizer.recognizeOnceAsync().get();
      } catch (ExecutionException | InterruptedException e) {
        e.printStackTrace();
      }
      return null;
    }

    public void onProgressUpdate(Integer... progress) {
      super.onProgressUpdate(progress);
    }

    // doInBackground 方法执行完自动调用，可更新ui ,接收 doInBackground 返回的值
    public void onPostExecute(String result) {
      ItemClickAdapter handler = (ItemClickAdapter) owner;
      TranslationRecognitionResult recognitionResult = this.result;
      // With no result, the audio file is handed to fanyi.uploadAudioTranslation with the runner's
      // page, index and filePath.
      if (recognitionResult == null) {
        Listener listener = handler.translator.listener;
        if (listener != null) {
          ItemActionRunner runner = (ItemActionRunner) listener;
          fanyi.uploadAudioTranslation(runner.page, runner.index, runner.filePath);
        }
        return;
      }
      if (recognitionResult != null) {
        ResultReason reason = recognitionResult.getReason();
        if (reason == ResultReason.TranslatedSpeech) {
          // 取第一个非空的翻译结果
          String translated = "";
          // Takes the first non-null value in the map's iteration order; an empty map leaves the
          // empty string.
          for (Map.Entry<String, String> entry : recognitionResult.getTranslations().entrySet()) {
            translated = entry.getValue();
            if (translated != null) {
              break;
            }
          }
          Listener listener = handler.translator.listener;
          if (listener != null) {
            ItemActionRunner runner = (ItemActionRunner) listener;
            // The runner's own message object is filled in and appended, and the synthesis handler
            // sets the audio fields on this same object.
            fanyi.ChatMessage message = runner.message;
            message.isSystem = 1;
            message.text = translated;
            runner.page.messages.add(message);
            runner.page.chatAdapter.notifyDataSetChanged();
          }
          return;
        }
        // Any other reason ends here with no callback.
        if (reason == ResultReason.NoMatch || reason == ResultReason.Canceled) {
          Listener listener = handler.translator.listener;
          if (listener != null) {
            ItemActionRunner runner = (ItemActionRunner) listener;
            fanyi.uploadAudioTranslation(runner.page, runner.index, runner.filePath);
          }
        }
      }
    }
  }

  public final TranslationRecognizer recognizer;
  public String outputPath;
  /**
   * Held in a field so the handler can remove itself after completion.
   */
  public EventHandler<TranslationSynthesisEventArgs> synthesisHandler;
  public final Listener listener;

  public SpeechTranslator(String subscriptionKey, String region, int sourceLanguage,
      String inputPath, String outputPath, Listener listener) {
    SpeechTranslationConfig config = SpeechTranslationConfig.fromSubscription(subscriptionKey, region);
    // Only this branch sets a voice name and attaches the synthesis handler, so English input
    // yields text only.
    if (sourceLanguage == 0) {
      config.setSpeechRecognitionLanguage("zh-CN");
      config.addTargetLanguage("en-US");
      config.setVoiceName("en-US-GuyRUS");
      AudioConfig reco = AudioConfig.fromWavFileInput(inputPath);
      recognizer = new TranslationRecognizer(config, reco);
      this.outputPath = outputPath;
      if (outputPath != null) {
        //  添加语音合成结果回调
        synthesisHandler = new EventHandler<TranslationSynthesisEventArgs>() {
          @Override
          public void onEvent(Object o, TranslationSynthesisEventArgs e) {
            TranslationSynthesisResult result = e.getResult();
            byte[] audio = result.getAudio();
            // Empty chunks are skipped. Each write appends to outputPath, so the file holds all
            // non-empty chunks in order.
            if (audio.length > 0) {
              try (FileOutputStream outputStream = new FileOutputStream(SpeechTranslator.this.outputPath, true)) {
                outputStream.write(audio);
              } catch (IOException exception) {
                exception.printStackTrace();
              }
            }
            Log.e("MicroTranslator", result.getReason().toString());

            // Detaching after completion stops later events of this recognizer from appending to
            // the file or posting again.
            if (result.getReason() == ResultReason.SynthesizingAudioCompleted) {
              if (listener != null) {
                fanyi.ChatMessage message = ((ItemActionRunner) listener).message;
                message.contentType = 3;
                // The message path comes from the runner's query (the output path), not from this.outputPath.
                message.filePath = ((ItemActionRunner) listener).query;
                ((ItemActionRunner) listener).page.activity.runOnUiThread(
                    new AddItemRunnable(((ItemActionRunner) listener), message));
              }
              recognizer.synthesizing.removeEventListener(synthesisHandler);
            }
          }
        };
        recognizer.synthesizing.addEventListener(synthesisHandler);
      }
    } else {
      config.setSpeechRecognitionLanguage("en-US");
      config.addTargetLanguage("zh-CN");
      AudioConfig reco = AudioConfig.fromWavFileInput(inputPath);
      recognizer = new TranslationRecognizer(config, reco);
    }
    // The handler captured the listener parameter, not this field, so assigning the field last
    // does not affect it.
    this.listener = listener;
  }
}
