/*
 * Download callback for songMain that mirrors progress into loadingProgress. When the download
 * ends it clears the cover and hides the bar, then either plays the file or shows a toast. A
 * download counts as successful only when the result string equals expectedResult, which is then
 * used as the file to play.
 */
package app.video.playback.controls;

import android.view.View;
import android.widget.Toast;

import com.brineria.xgntbkt.utilitis.FileDownloadTask;

import com.brineria.xgntbkt.columns.video.songMain;

/**
 * 下载进度回调，完成后隐藏进度条，下载成功则播放
 */

public class HttpClient implements FileDownloadTask.OnPostExecuteListener {
    public final songMain activity;
    public final String expectedResult;

    public HttpClient(songMain activity, String expectedResult) {

        this.activity = activity;
        this.expectedResult = expectedResult;
    }

    @Override
    public void onPostProgress(Integer... progress) {
        // Max is reset to 100 on every update, so progress[0] is read as a percentage; at least
        // one value must be passed.
        activity.loadingProgress.setMax(100);
        activity.loadingProgress.setProgress(progress[0]);
    }

    @Override
    public void onPostResult(String result) {
        activity.videoView.setCover(null, View.GONE);
        activity.loadingProgress.setVisibility(View.GONE);
        // Any other result, such as an error message, goes into the long toast instead.
        if (!result.equals(expectedResult))
            Toast.makeText(activity.activity, "Download error: " + result, Toast.LENGTH_LONG).show();
        else
            activity.playVideoFile(expectedResult);
    }
}
