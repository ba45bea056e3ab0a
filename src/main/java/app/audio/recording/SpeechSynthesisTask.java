/*
 * Synthesizes English speech from text into an audio file with the Speech SDK on an AsyncTask
 * background thread, then reports a status string to SpeechListener on the main thread.
 * doInBackground expects four strings in order: subscription key, region, output file path and
 * text. The text is HTML-encoded into an SSML template and spoken with a fixed voice, style, rate
 * and pitch. The outcome is then checked against the file on disk.
 */
package app.audio.recording;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import app.common.text.AudioConverter;

import java.io.File;

public class SpeechSynthesisTask extends AsyncTask<String, Integer, String> {

	public final SpeechListener listener;

	public SpeechSynthesisTask(SpeechListener listener) {
		this.listener = listener;
	}

	@Override
	public String doInBackground(String[] p1) {
		String string = "";
		
		// Indexes 0 to 3 must all be present; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		String speechSubscriptionKey = p1[0];
		String regionOfTheSubscription = p1[1];
		String theOutputAudioFilePath = p1[2];
		String theTextThatWillBeSpoken = p1[3];
		
		SpeechConfig config = SpeechConfig.fromSubscription(speechSubscriptionKey, regionOfTheSubscription);
		SpeechSynthesisOutputFormat speechSynthesisOutputFormat = SpeechSynthesisOutputFormat.Audio16Khz32KBitRateMonoMp3;
		config.setSpeechSynthesisOutputFormat(speechSynthesisOutputFormat);
		AudioConfig output = AudioConfig.fromWavFileOutput(theOutputAudioFilePath);	
		
		String xml = AudioConverter.joinAll("<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\" xmlns:mstts=\"https://www.w3.org/2001/mstts\" xml:lang=\"en-US\"><voice name=\"en-US-GuyNeural\"><mstts:express-as style=\"newscast\"><prosody rate=\"-20%\" pitch=\"-8%\">",
				TextUtils.htmlEncode(theTextThatWillBeSpoken), "</prosody></mstts:express-as></voice></speak>");
		SpeechSynthesizer synthesizer = new SpeechSynthesizer(config, output);
		SpeechSynthesisResult result = synthesizer.SpeakSsml(xml);
		// The reason is read before close, because the result object is released right after.
		boolean completed = result.getReason() == ResultReason.SynthesizingAudioCompleted;
		result.close();
		synthesizer.close();
		output.close();
		
		// Success is judged by the synthesis result and the file on disk. A failed synthesis or a
		// missing file reports FAIL NO FILE. An
		// empty file is deleted and reports FAIL FILE LENGTH 0, or FAIL DELFILE if deletion fails.
		// Otherwise the result is SUCCESS.
		File f = new File(theOutputAudioFilePath);
		if (!completed || !f.exists()) {
			string = "FAIL NO FILE"; // 合成失败
		}else if (f.isFile() && f.length() <= 0) {
			string = f.delete() ? "FAIL FILE LENGTH 0" : "FAIL DELFILE" ; // 删除失败
		}else {
			string = "SUCCESS";
		}
		return string;
	}

	@Override
	public void onPostExecute(String p1) {
		if (listener != null) {
			listener.onResult(p1); // p0=合成成功、合成失败〈或0字节〉、删除失败
		}
	}

	@Override
	public void onProgressUpdate(Integer[] p1) {
		super.onProgressUpdate(p1);
		if (listener != null) {
			listener.onProgress(p1);
		}
	}

	public interface SpeechListener {
		void onProgress(Integer... p1);
		void onResult(String result);
	}
}
