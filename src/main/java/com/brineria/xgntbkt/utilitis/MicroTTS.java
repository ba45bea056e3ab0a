/*
 * Synthesizes one English sentence to an audio file with the speech SDK on a background thread,
 * then reports a status string to a listener on the main thread. The sentence is wrapped in SSML
 * that fixes the voice, speaking style, slower rate and lower pitch. After synthesis, the result
 * reason is checked first and then the written file, and a failed or empty file is deleted. The
 * returned string is SUCCESS or one of the FAIL markers.
 */
package com.brineria.xgntbkt.utilitis;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import java.io.File;

public class MicroTTS extends AsyncTask<String, Integer, String> {
    private final OnPostExecuteListener m_Listener;

    public MicroTTS(OnPostExecuteListener listener){
        m_Listener = listener;
    }

    @Override
    public String doInBackground(String... strings) {

        // Parameters must come in this order: subscription key, region, output file path, sentence
        // text.
        String key = strings[0];
        String region = strings[1];

        String fileUrl = strings[2];
        String tts_sentence = strings[3];

        SpeechConfig speechConfig = SpeechConfig.fromSubscription(key,region);
        speechConfig.setSpeechSynthesisOutputFormat(
                SpeechSynthesisOutputFormat.Audio16Khz32KBitRateMonoMp3);
        // 保存到本地
        AudioConfig audioInput = AudioConfig.fromWavFileOutput(fileUrl);
        // 合成
        SpeechSynthesizer synth = new SpeechSynthesizer(speechConfig, audioInput);
        // The sentence is escaped so that a < or & in it keeps the SSML valid.
        String ssml = "<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\" xmlns:mstts=\"https://www.w3.org/2001/mstts\" xml:lang=\"en-US\">" +
                "<voice name=\"en-US-GuyNeural\">" +
                "<mstts:express-as style=\"newscast\">" +
                "<prosody rate=\"-20%\" pitch=\"-8%\">" +
                TextUtils.htmlEncode(tts_sentence) +
                "</prosody></mstts:express-as></voice></speak>";
        // Waits for synthesis to finish. Its result is checked, then the file below.
        SpeechSynthesisResult result;
        try {
            result = synth.SpeakSsml(ssml);
        } finally {
            // Closed in finally, before the file checks, whether or not SpeakSsml throws; an
            // exception from it still leaves doInBackground.
            synth.close();
            audioInput.close();
        }
        ResultReason reason = result.getReason();
        result.close();
        // Any reason other than completed synthesis, including cancellation, deletes whatever was
        // written and returns FAIL SYNTHESIS.
        if (reason != ResultReason.SynthesizingAudioCompleted) {
            new File(fileUrl).delete();
            return "FAIL SYNTHESIS";
        }

        // 检查文件是否成功生成
        File mFile = new File(fileUrl);
        if(!mFile.exists()){
            return "FAIL NO FILE";
        } else {
            // Only an existing regular file of zero length counts as a failure here; it is deleted
            // so no empty file is left behind, and FAIL DELFILE is returned if the deletion fails.
            if(mFile.isFile() && mFile.length() <= 0){
                if(mFile.delete()){
                    return "FAIL FILE LENGTH 0";
                } else {
                    return "FAIL DELFILE";
                }
            }
        }
        return "SUCCESS";
    }

    @Override
    public void onPostExecute(String s) {
        // A null listener is allowed; the status is then dropped.
        if (m_Listener!=null) m_Listener.onPostResult(s);
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (m_Listener!=null) m_Listener.onPostProgress(values);
    }

    public interface OnPostExecuteListener {
        void onPostResult(String string);
        void onPostProgress(Integer... values);
    }
}
