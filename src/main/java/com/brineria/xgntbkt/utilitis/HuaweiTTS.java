/*
 * Synthesizes speech with a fixed US English voice through the HMS ML Kit TTS engine and saves the
 * synthesized audio as a WAV file. go sets a new file base name and display text, stops any
 * current task and starts speaking. onAudioAvailable appends each audio fragment to base.pcm. On
 * event 7 without interruption, onEvent converts that file to base.wav with AudioTools and passes
 * the WAV name and the display text to OnTTSListener.onFinish. The base name and display text are
 * fields shared by go and the callbacks.
 */
package com.brineria.xgntbkt.utilitis;

import android.os.Bundle;
import android.util.Pair;

import com.huawei.hms.mlsdk.tts.MLTtsAudioFragment;
import com.huawei.hms.mlsdk.tts.MLTtsCallback;
import com.huawei.hms.mlsdk.tts.MLTtsConfig;
import com.huawei.hms.mlsdk.tts.MLTtsEngine;
import com.huawei.hms.mlsdk.tts.MLTtsError;
import com.huawei.hms.mlsdk.tts.MLTtsWarn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HuaweiTTS {
    /**
     * Base path without extension, reset by each go; the callbacks read it whenever they run.
     */
    private String m_filename;
    private final MLTtsEngine m_MLTtsEngineEN;
    private String m_showtext;
    private final OnTTSListener m_Listener;

    public interface OnTTSListener {
        void onFinish(String filename, String content);
    }

    private static final String TTS_SPEAKER_MALE_EN = "en-US-st-2"; // 英文发音人
    private static final String TTS_EN_US = "en-US";

    public HuaweiTTS(OnTTSListener mListen) {
        // 使用customized参数
        m_Listener = mListen;
        MLTtsConfig mlTtsConfigEN = new MLTtsConfig()
                .setLanguage(TTS_EN_US)
                .setPerson(TTS_SPEAKER_MALE_EN)
                .setSpeed(1.0f)
                .setVolume(1.0f);
        m_MLTtsEngineEN = new MLTtsEngine(mlTtsConfigEN);
        m_MLTtsEngineEN.setTtsCallback(new MLTtsCallback() {
            @Override public void onError(String taskId, MLTtsError error) { }
            @Override public void onWarn(String taskId, MLTtsWarn warn) { }
            @Override public void onRangeStart(String taskId, int start, int end) { }

            @Override
            public void onEvent(String taskId, int eventId, Bundle bundle) {
                switch(eventId) {
                    case 7: // 播放结束
                        boolean interrupted = bundle.getBoolean("interrupted");
                        // A task stopped by the next go ends here too; m_filename and m_showtext are the new task's by then.
                        if (interrupted) break;
                        String wavfilename = m_filename+".wav";
                        // The listener is called only when the PCM-to-WAV conversion returns true.
                        if ((m_Listener != null) && (AudioTools.makePCMFileToWAVFile(m_filename + ".pcm", wavfilename, true))) {
                            m_Listener.onFinish(wavfilename, m_showtext);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onAudioAvailable(String utteranceId, MLTtsAudioFragment audioFragment, int offset, Pair<Integer, Integer> range, Bundle bundle) {
                // Fragments are appended, so all audio for one task lands in one PCM file;
                // fragments arriving after the next go are written under the new name.
                File file = new File(m_filename+".pcm");
                if (!file.exists()) {
                    try {
                        if (!file.createNewFile())
                            return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                try (FileOutputStream fout = new FileOutputStream(file,true)) {
                    fout.write(audioFragment.getAudioData());
                    fout.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 语音合成，进行语音sdk启动
    public void go(String $content, String showcontent, String $filename) {
        m_filename = $filename + MathTools.getNumSmallLetter(8);
        m_showtext = showcontent;
        String content;
        // $content must be non-null; an empty one makes the engine speak the display text itself.
        if ($content.equals(""))
            content = showcontent;
        else
            content = $content;

        // Stops any task still running, so only the new text is spoken.
        m_MLTtsEngineEN.stop();
        m_MLTtsEngineEN.speak(content, 6);
    }

    // 结束资源释放
    public void Shutdown() {
        if (m_MLTtsEngineEN != null) {
            m_MLTtsEngineEN.shutdown();
        }
    }
}
