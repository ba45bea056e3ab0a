/*
 * Runs one speech-to-text recognition of a WAV file with the speech SDK on a background thread,
 * then delivers the text or a marker string to a listener on the main thread. doInBackground
 * builds the config, the audio input and the recognizer and waits for a single recognition. It
 * then closes all three and maps the result reason to its return value, which onPostExecute
 * forwards unchanged.
 */
package com.brineria.xgntbkt.utilitis;

import android.os.AsyncTask;

import com.microsoft.cognitiveservices.speech.CancellationDetails;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class MicroASR extends AsyncTask<String, Integer, String> {
    private final OnPostExecuteListener m_Listener;

    public MicroASR(OnPostExecuteListener listener){
        m_Listener = listener;
    }

    @Override
    public String doInBackground(String... strings) {

        // Parameters must come in this order: subscription key, service region, WAV file path,
        // recognition language; fewer than four throws an exception.
        String key = strings[0];
        String region = strings[1];
        String fileUrl = strings[2];
        String fromLanguage = strings[3];

        SpeechConfig speechConfig = SpeechConfig.fromSubscription(key,region);
        speechConfig.setSpeechRecognitionLanguage(fromLanguage);


        AudioConfig audioInput = AudioConfig.fromWavFileInput(fileUrl);

        SpeechRecognizer speechRecognizer = new SpeechRecognizer(speechConfig, audioInput);

        // 异步方式，不会阻塞主线程
        Future<SpeechRecognitionResult> task = speechRecognizer.recognizeOnceAsync();

        SpeechRecognitionResult result = null;

        try {
            // Blocks this background thread until the single recognition finishes; an interruption
            // or failure leaves result null.
            result = task.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally, so the recognizer, input and config are released whether or not
            // the wait succeeded.
            speechRecognizer.close();
            audioInput.close();
            speechConfig.close();
        }

        // The listener receives null when the wait failed, and also for any reason other than the
        // three handled below.
        if (result == null) return null;

        switch (result.getReason()) {
            case RecognizedSpeech:
                System.out.println("We recognized: " + result.getText());
                return result.getText();
            case NoMatch:
                System.out.println("NOMATCH: Speech could not be recognized.");
                // MS_NOMATCH and MS_CANCEL let the caller tell unrecognized speech from a
                // cancelled request; the cancellation details are only printed.
                return "MS_NOMATCH";
            case Canceled: {
                CancellationDetails cancellation = CancellationDetails.fromResult(result);
                System.out.println("CANCELED: Reason=" + cancellation.getReason());

                if (cancellation.getReason() == CancellationReason.Error) {
                    System.out.println("CANCELED: ErrorCode=" + cancellation.getErrorCode());
                    System.out.println("CANCELED: ErrorDetails=" + cancellation.getErrorDetails());
                    System.out.println("CANCELED: Did you update the subscription info?");
                }

                return "MS_CANCEL";
            }
            default:
                break;
        }
        return null;
    }


    @Override
    public void onPostExecute(String s) {
        // Runs on the main thread with the value returned by doInBackground.
        m_Listener.onPostResult(s);
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        m_Listener.onPostProgress(values);
    }


    public interface OnPostExecuteListener {
        void onPostResult(String string);
        void onPostProgress(Integer... values);
    }
}
