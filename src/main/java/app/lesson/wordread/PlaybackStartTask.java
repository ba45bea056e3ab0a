/*
 * Opens the file as a stream and hands its descriptor to the shared player. The player is stopped
 * and reset first so it can take a new source.
 */
package app.lesson.wordread;

import com.brineria.xgntbkt.columns.danci.WordMain;

import java.io.File;
import java.io.FileInputStream;

/**
 * Plays a file through the owner's shared media player unless the owner is finishing or paused.
 */
public class PlaybackStartTask implements Runnable {
    public final WordMain activity;
    public final File file;
    public final WordMain.AfterAudioCallback callback;

    public PlaybackStartTask(WordMain activity, File audioFile, WordMain.AfterAudioCallback callback) {
        this.activity = activity;
        this.file = audioFile;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (!activity.activity.isFinishing() && !activity.paused) {
            try (FileInputStream fis = new FileInputStream(file)) {
                if (activity.mediaPlayer.isPlaying()) {
                    activity.mediaPlayer.stop();
                }
                activity.mediaPlayer.reset();
                activity.mediaPlayer.setDataSource(fis.getFD());
                activity.mediaPlayer.prepare();
                activity.mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
                // The callback runs only on failure, so a caller waiting for the audio to end can
                // still move on when the file can't be played.
                callback.onAudioFinished();
            }
        }
    }
}
