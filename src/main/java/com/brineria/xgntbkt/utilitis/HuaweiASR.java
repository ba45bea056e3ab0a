/*
 * Runs one speech recognition session through the HMS ML Kit recognizer, records the captured
 * audio, and reports the recognized text together with a WAV file of the recording. go assigns a
 * new task ID, then on a fresh thread sets the file base name and the modes and starts
 * recognition. The listener registered in the constructor appends each voice chunk to base.pcm.
 * onResults then converts that file to base.wav with AudioTools before calling
 * OnASRListener.onFinish. The fields are shared between go's thread and the recognizer callbacks.
 */
package com.brineria.xgntbkt.utilitis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.mlsdk.asr.MLAsrListener;
import com.huawei.hms.mlsdk.asr.MLAsrRecognizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HuaweiASR {

    // ASR 语音识别
    private final MLAsrRecognizer m_SpeechRecognizer; // 语音识别
    /**
     * Set when speech starts; onFinish reports the milliseconds elapsed since then.
     */
    private long m_startstamp;
    private String m_taskID="";
    /**
     * Task ID of the last delivered result; it is compared with m_taskID to drop repeated
     * onResults calls for the same go.
     */
    private String m_resultID;
    private String m_asrfilename; // asr语音文件名
    private int m_aimode; //智能转换模式
    private int m_tranmode; //最终翻译模式

    public interface OnASRListener {
        void onFinish(String filename, int musedtime, String content, int aimode, int tranmode);
    }

    private final OnASRListener m_Listener;

    public HuaweiASR(Context context, OnASRListener mListen) {
        m_Listener = mListen;
        m_SpeechRecognizer = MLAsrRecognizer.createAsrRecognizer(context);
        m_SpeechRecognizer.setAsrListener(new MLAsrListener() {
            @Override public void onStartingOfSpeech() { m_startstamp = System.currentTimeMillis();}
            @Override public void onVoiceDataReceived(byte[] data, float energy, Bundle bundle) {
                // Creates the file on the first chunk and appends every later chunk, so one
                // session's audio accumulates in a single PCM file.
                File file = new File(m_asrfilename+".pcm");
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
                    fout.write(data);
                    fout.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override public void onRecognizingResults(Bundle partialResults) { }

            @Override
            public void onError(int error, String errorMessage) {
            }

            @Override
            public void onResults(Bundle results) {
                // 记录本次语音识别的任务ID，防止语音识别结果重复回调
                if (m_taskID.equals(m_resultID))
                    return;

                // m_resultID starts as null, so the first result of any task passes the check
                // above.
                m_resultID = m_taskID;

                String wavfilename = m_asrfilename + ".wav";
                AudioTools.makePCMFileToWAVFile(m_asrfilename+".pcm",wavfilename, true);

                // A missing key yields an empty string.
                String content = results.getString("results_recognized", "");
                if (m_Listener != null) {
                    m_Listener.onFinish(wavfilename, (int) (System.currentTimeMillis() - m_startstamp), content, m_aimode, m_tranmode);
                }
            }

            @Override public void onStartListening() { }
            @Override public void onState(int i, Bundle bundle) { }
        });
    }

    // 结束资源释放
    public void Shutdown() {
        if (m_SpeechRecognizer != null) {
            m_SpeechRecognizer.destroy();
        }
    }

    // ASR Speech Recognition 语音识别，调用月串识别过程，进行语音sdk启动
    public void go(String filepath, String opnlanguage, int aimode, int tranmode) {
        m_taskID = MathTools.getNumSmallLetter(8);
        new Thread() {
            @Override
            public void run(){
                // filepath is used as a plain prefix: the base name is filepath followed directly
                // by the MathTools.getNumSmallLetter(8) string, with no separator added.
                m_asrfilename = filepath + MathTools.getNumSmallLetter(8);
                m_aimode = aimode;
                m_tranmode = tranmode;
                Intent intent = new Intent("com.huawei.hms.mlsdk.action.RECOGNIZE_SPEECH");
                intent.putExtra("LANGUAGE", opnlanguage).putExtra("FEATURE", 12);
                m_SpeechRecognizer.startRecognizing(intent);
            }
        }.start();
    }

}
