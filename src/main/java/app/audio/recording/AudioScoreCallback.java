/*
 * Sends a recorded audio file for scoring and turns the server's JSON array reply into one
 * ScoreResultListener.onResult call. The constructor starts the request at once and keeps its tag,
 * so onResponse can ignore replies meant for other requests. Parse and score failures map to
 * negative codes; network errors map to 101.
 */
package app.audio.recording;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class AudioScoreCallback implements HttpRequestTask.RequestCallback {

	public final ScoreResultListener listener;
	
	public final String sessionRef;
	
	public AudioScoreCallback(String refText, String label, String filePath, int unitId, String format, ScoreResultListener listener) {
		super();
		this.listener = listener;
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("unitid", String.valueOf(unitId));
		params.put("format", format);
		
		HttpRequestTask evalTask = new HttpRequestTask("https://app.example/v3/Ufiles/audioscore", 
				21, params, this);
		// Remembered so that onResponse drops any reply whose fourth element names a different
		// request.
		this.sessionRef = evalTask.requestTag;

		HttpRequestTask.ScoreParams scoreParams = new HttpRequestTask.ScoreParams("AudioScore", label, refText, filePath);
		evalTask.scoreParams = scoreParams;
		evalTask.executeOnExecutor(TaskExecutors.taskExecutor);
	}

	@Override
	public void onCancel(String bodyecode) {

	}

	@Override
	public void onResponse(HttpRequestTask parent, HttpRequestTask.ResponseData responseData) {

		if(TextUtils.isEmpty(responseData.body)) {
			// 内容为空说明发生了未知错误
			if(listener != null) listener.onResult(-1, "", 0, "-1："+"打分出现错误。");
			return;
		}

		JSONArray array;
		try {
			array = new JSONArray(responseData.body);

		} catch(JSONException e) {
			if(listener != null) listener.onResult(-2, "", 0, "-2："+"打分出现错误。");
			return;
		}

		// The reply is shaped as [code, server text, api, ref, [overall, summary, stars]]. A
		// missing or non-numeric code reads as -1 and is reported as -3.
		int code = array.optInt(0, -1);
		String server = array.optString(1, "");

		if(code != 0) {
			// code 为 0 说明成功，其它说明失败
			if(listener != null) listener.onResult(-3, "", 0, "-3："+"打分出现错误。");
			return;
		}

		int api = array.optInt(2, 0);
		String ref = array.optString(3, "");

		if(responseData.message.equals("")) responseData.message = server;

		// A reply for another api or another request ends here silently, with no listener call.
		if(api != 21) {
			return;
		}

		if(!ref.equals(this.sessionRef)) {
			return;
		}

		JSONArray content = array.optJSONArray(4);
		if(content == null) {
			if(listener != null) listener.onResult(-4, "", 0, "-4："+"打分出现错误。");
			return;
		}

		// Example: [0,"",21,ref,["85.5","good",4]] yields onResult(0, "85.5", 4, "good"). A
		// missing overall falls back to "-1.0" and is reported as -5.
		String overall = content.optString(0, "-1.0");
		String summary = content.optString(1, "加油哦～");
		int stars = content.optInt(2, 0);


		// 这里overall一定有内容，否则就说明是出错了
		if(overall.equals("-1.0")) {
			if(listener != null) listener.onResult(-5, "", 0, "-5："+"打分失败，请重试。");
			return;
		}

		if(listener != null) listener.onResult(0, overall, stars, summary);
	}

	/**
	 * Network failures use the positive code 101, which keeps them apart from the negative parse
	 * and score failures.
	 */
	public void onError(String error) {
		if(listener != null) listener.onResult(101, "", 0, "101："+ ("网络连接中断。"));
	}

	public void onProgress(String url, int total, int progress) {

	}

	public interface ScoreResultListener {
		void onResult(int code, String overall, int stars, String summary);
	}

}
