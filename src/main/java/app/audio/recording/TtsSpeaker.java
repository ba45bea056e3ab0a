/*
 * Speaks text in US English with the MLTtsEngine and turns each finished synthesis into an audio
 * chat message. speak sets the shared fileBase and text, stops any running task and starts a new
 * one; the engine callback appends every audio fragment to fileBase plus .pcm. When a task ends
 * without interruption and a listener exists, the PCM is converted to a WAV beside it. A system
 * message is then added on the UI thread, carrying the text, plus the WAV path when that file is
 * non-empty. The callback reads fileBase and text when it fires, so they reflect the latest speak
 * call.
 */
package app.audio.recording;

import android.os.Bundle;
import android.util.Pair;

import com.huawei.hms.mlsdk.tts.MLTtsAudioFragment;
import com.huawei.hms.mlsdk.tts.MLTtsCallback;
import com.huawei.hms.mlsdk.tts.MLTtsConfig;
import com.huawei.hms.mlsdk.tts.MLTtsEngine;
import com.huawei.hms.mlsdk.tts.MLTtsError;
import com.huawei.hms.mlsdk.tts.MLTtsWarn;
import com.brineria.xgntbkt.columns.fanyi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.common.text.AudioConverter;
import app.support.util.helper.misc.AppConfig;
import app.dictionary.listener.RandomMovieUpdater;

/**
 * 文本转语音
 */
public class TtsSpeaker {

  /**
   * 语音合成事件监听器
   */
  public interface Listener {

  }

  public final MLTtsEngine engine;
  /**
   * Path stem shared with the callback; .pcm and .wav are added to it.
   */
  public String fileBase;
  public String text;
  public final Listener listener;

  /**
   * listener may be null; audio is still written then, but nothing is converted or posted.
   */
  public TtsSpeaker(Listener listener) {
    this.listener = listener;
    //  使用定制化的配置创建TTS引擎实例
    MLTtsConfig mlTtsConfig = new MLTtsConfig()
        //  设置合成文本语言种类
        .setLanguage("en-US")
        //  设置合成音的发音人
        .setPerson("en-US-st-2")
        //  设置合成语速
        .setSpeed(1.0f)
        //  设置合成音量
        .setVolume(1.0f);
    engine = new MLTtsEngine(mlTtsConfig);
    //  设置语音合成结果回调
    engine.setTtsCallback(new MLTtsCallback() {
      @Override
      public void onError(String taskId, MLTtsError err) {
      }

      @Override
      public void onWarn(String taskId, MLTtsWarn warn) {
      }

      @Override
      public void onRangeStart(String taskId, int start, int end) {
      }

      @Override
      public void onAudioAvailable(String taskId, MLTtsAudioFragment audioFragment, int offset,
          Pair<Integer, Integer> range, Bundle bundle) {
        File file = new File(AudioConverter.appendPath(new StringBuilder(), fileBase, ".pcm"));
        if (!file.exists()) {
          try {
            // If the file cannot be created, the fragment is dropped.
            if (!file.createNewFile()) {
              return;
            }
          } catch (IOException e) {
            e.printStackTrace();
            return;
          }
        }

        // Append mode joins the fragments of one task in arrival order.
        try (FileOutputStream fos = new FileOutputStream(file, true)) {
          byte[] arr = audioFragment.getAudioData();
          fos.write(arr);
          fos.flush();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onEvent(String taskId, int eventName, Bundle bundle) {
        switch (eventName) {
          case 7: {
            // A task stopped by the next speak ends here too; fileBase and text are the new task's by then.
            if (bundle.getBoolean("interrupted")) {
              break;
            }
            String fileName = AudioConverter.appendPath(new StringBuilder(), fileBase, ".wav");
            // Conversion and the message happen only with a listener, and that listener must be a
            // fanyi.TtsCallback for the cast below.
            if (listener != null && AppConfig
                .convertPcmToWav(fileBase + ".pcm", fileName, true)) {
              Listener listener = TtsSpeaker.this.listener;
              String text = TtsSpeaker.this.text;
              fanyi.TtsCallback speechListener = (fanyi.TtsCallback) listener;
              // 发送消息
              fanyi.ChatMessage message = new fanyi.ChatMessage();
              message.isSystem = 1;
              message.text = text;
              File file = new File(fileName);
              // A missing or empty WAV leaves a text-only message.
              if (file.exists() && file.isFile() && file.length() > 0) {
                message.contentType = 3;
                message.filePath = fileName;
              }
              // The list that the adapter reads is changed on the UI thread, then the view updated there.
              speechListener.outer.activity.runOnUiThread(() -> speechListener.outer.messages.add(message));
              speechListener.outer.activity.runOnUiThread(new RandomMovieUpdater(speechListener, message));
            }
            break;
          }
          default:
            break;
        }
      }
    });
  }

  /**
   * fileBase combines id with eight random characters, so each call writes to new files.
   */
  public void speak(String lang, String text, String id) {
    fileBase = AudioConverter.newBuilder(id).append(AppConfig.randomString(8)).toString();
    this.text = text;
    // The engine is given lang, falling back to text when lang is empty, while the message keeps
    // text.
    if (lang.equals("")) {
      lang = text;
    }
    // Any running task is stopped before the new one is queued.
    engine.stop();
    engine.speak(lang, 6);
  }
}
