/*
 * Runs a dictionary lookup when the search control is clicked. If the trimmed input is not empty,
 * it pauses playback, hides the video and image views, sends the word in a background HTTP task
 * and keeps the task's tag. It then hides the soft keyboard, shows the clear button and split
 * view, and may show a settings prompt. Empty input only stores the empty query.
 */
package app.dictionary.listener;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.columns.Dictionary;

import java.util.HashMap;
import java.util.regex.Pattern;

public final class SearchClickListener implements View.OnClickListener {
	public final Dictionary dictionary;
	public final EditText inputField;
/**
 * A query counts as Chinese if any character falls in U+4E00 to U+9FA5, so "apple" sends hanz 0
 * and "苹果" sends 1. pendingPlay is set before the request, and requestId keeps the new task's
 * requestTag. The keyboard is hidden only on API 23 or higher and only when a view has focus.
 */
@Override public final void onClick(View v) { dictionary.query = inputField.getText().toString().trim();if (dictionary.query.length() > 0) { MediaPlayer player = dictionary.mediaPlayer; if (player != null) { player.pause(); }dictionary.videoView.setVisibility(View.GONE);dictionary.wordImage.setVisibility(View.GONE);dictionary.videoView.pause();dictionary.pendingPlay = true;dictionary.translateToChinese = Pattern.compile("[\u4e00-\u9fa5]").matcher(dictionary.query).find();HashMap<String, String> params = new HashMap<>();params.put("word", dictionary.query);params.put("hanz", dictionary.translateToChinese ? "1" : "0");HttpRequestTask task = new HttpRequestTask("https://api.wordlookup.example/v3/Ufiles2/newdict", 78, params, dictionary.activity);dictionary.requestId = task.requestTag;task.executeOnExecutor(TaskExecutors.taskExecutor, new String[0]);if (Build.VERSION.SDK_INT >= 23) { InputMethodManager imm = (InputMethodManager) dictionary.activity.getSystemService(Context.INPUT_METHOD_SERVICE); if (imm != null && dictionary.activity.getCurrentFocus() != null) { imm.hideSoftInputFromWindow(dictionary.activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); } }dictionary.clearButton.setVisibility(View.VISIBLE);dictionary.splitView.setVisibility(View.VISIBLE);MainApp.settings.maybeShowPrompt(dictionary.activity);} }
public SearchClickListener(Dictionary x, EditText e) {
		this.dictionary = x;
		this.inputField = e;
	}
}
