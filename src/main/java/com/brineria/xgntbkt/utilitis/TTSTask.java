/*
 * Runs speech synthesis on a background thread, writes the audio for a text into a file, and then
 * reports to a listener on the UI thread. doInBackground expects four strings in order:
 * subscription key, service region, output file path and the text. The text is wrapped in a fixed
 * SSML voice and prosody template. The task returns null after synthesis, or a status string when
 * an empty output file could not be deleted, and onPostExecute hands that value to the listener.
 */
package com.brineria.xgntbkt.utilitis;

import android.os.AsyncTask;

import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import java.io.File;

public class TTSTask extends AsyncTask<String, Integer, String>
{
    /**
     * Must be non-null, because both callback overrides call it without a check.
     */
    private final OnPostExecuteListener m_Listener;

    public interface OnPostExecuteListener {
        void onPostResult(String result);
        void onPostProgress(Integer... values);
    }

    public TTSTask(OnPostExecuteListener listener) {
        m_Listener = listener;
    }

    @Override
    public String doInBackground(String... strings)
    {
        // Fewer than four arguments throws ArrayIndexOutOfBoundsException.
        String subscriptionKey = strings[0];
        String serviceRegion = strings[1];
        String outputFile = strings[2];
        String contentText = strings[3];

        SpeechConfig speech_config = SpeechConfig.fromSubscription(subscriptionKey, serviceRegion);
        speech_config.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Audio16Khz32KBitRateMonoMp3);

        AudioConfig audio_config = AudioConfig.fromWavFileOutput(outputFile);

        // contentText is placed between these two fragments as it is, so it must already be valid
        // SSML content, with characters such as < and & escaped.
        String speech_head = "<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\" xmlns:mstts=\"https://www.w3.org/2001/mstts\" xml:lang=\"en-US\"><voice name=\"en-US-GuyNeural\"><mstts:express-as style=\"newscast\"><prosody rate=\"-15%\" pitch=\"-8%\">";
        String speech_bottom = "</prosody></mstts:express-as></voice></speak>";

        SpeechSynthesizer synthesizer = new SpeechSynthesizer(speech_config, audio_config);

        try {
            // The synthesis result is closed at once; success is judged only by the size of the
            // output file below.
            synthesizer.SpeakSsml(speech_head + contentText + speech_bottom).close();
        } finally {
            synthesizer.close();
            audio_config.close();
            speech_config.close();
        }

        // 合成结果为空文件时删除
        File f = new File(outputFile);
        // A zero-length output file is deleted; only a failed delete produces a non-null result.
        if (f.isFile() && f.length()<=0 && f.exists()){
            if (!f.delete())
                return "FAIL DELFILE";
        }

        return null;
    }

    @Override
    public void onPostExecute(String result) {
        m_Listener.onPostResult(result);
    }

    @Override
    public void onProgressUpdate(Integer... values){
        super.onProgressUpdate(values);
        m_Listener.onPostProgress(values);
    }
}
