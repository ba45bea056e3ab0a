/*
 * Download callback for videoMain. Progress updates fill progressBar as a percentage, and on
 * completion the cover is cleared and the bar hidden before the result is checked. Only a result
 * equal to expectedResult counts as success and is passed to playVideo; any other string is shown
 * in a long toast.
 */
package app.video.playback.controls;

import android.view.View;
import android.widget.Toast;

import com.brineria.xgntbkt.utilitis.FileDownloadTask;

import com.brineria.xgntbkt.columns.video.videoMain;

public class VideoDownloadCallback implements FileDownloadTask.OnPostExecuteListener {

    public final videoMain activity;
    public final String expectedResult;

    public VideoDownloadCallback(videoMain activity, String expectedResult) {

        this.activity = activity;
        this.expectedResult = expectedResult;
    }

    @Override
    public void onPostProgress(Integer... progress) {
        activity.progressBar.setMax(100);
        // Only progress[0] is used, so at least one value must be passed; any later values are
        // ignored.
        activity.progressBar.setProgress(progress[0]);
    }

    @Override
    public void onPostResult(String result) {
        activity.videoView.setCover(null, View.GONE);
        activity.progressBar.setVisibility(View.GONE);
        if (!result.equals(expectedResult))
            Toast.makeText(activity.activity, "Download error: " + result, Toast.LENGTH_LONG).show();
        else
            activity.playVideo(expectedResult);
    }
}
