/*
 * Drives the key sentence pattern column of the running program with book 101, from the home grid
 * to scoring. Setup makes every media source last 3 s and grants the microphone permission. The
 * recorder is fed a generated tone, and time is advanced on both the main looper and the wall
 * clock, because recording reads on its own thread. The first test opens a pattern, lets its audio
 * play, records and checks the score, the saved WAV, the reference text stored on the test server
 * and the studied-item preference. The second moves on to the follow page, records one line and
 * changes the reading settings.
 */
package com.brineria.xgntbkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brineria.xgntbkt.columns.pattern.patternFollow;
import com.brineria.xgntbkt.columns.pattern.patternMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PatternTest {

    /** A new user who chose book 101, on the home screen. */
    static MainActivity start() {
        AppRun.newDevice();
        MainActivity main = AppRun.startWithBook(101);
        // sound files last 3 s (the pattern picture's 2 s flip runs the clock on)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The record buttons below start the recorder, which needs RECORD_AUDIO granted to the
        // application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return main;
    }

    /** The microphone hears a steady tone, delivered in real time. */
    static void speak() {
        // Every read by a recorder under ShadowAudioRecord is answered by this source until
        // another one is set.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes 16-bit little-endian samples, low byte first, of a 440 Hz sine at
                // amplitude 8000 and a 16000 Hz rate. i counts bytes, so i / 2 is the sample
                // index, and each read starts again at phase 0. For example, sample 10 is 8000 ×
                // sin(2π × 440 × 10 / 16000) ≈ 7901.
                for (int i = 0; i + 1 < size; i += 2) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i / 2) / 16000.0));
                    data[offset + i] = (byte) v;
                    data[offset + i + 1] = (byte) (v >> 8);
                }
                try {
                    // 16000 samples a second at 2 bytes each is 32 bytes per millisecond, so a
                    // 3200-byte read sleeps 100 ms. Reads therefore arrive in real time.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Reports the whole request as read, even an odd trailing byte the loop did not
                // write.
                return size;
            }
        });
    }

    /** Lets seconds pass on the clock and in real time (the recorder's thread reads in real time). */
    static void pass(double seconds) {
        // Steps of 100 ms while i < seconds × 10, so pass(3) takes 30 steps and a fraction rounds
        // up: pass(4.25) takes 43.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // Sleeping after each idle keeps the recorder's real-time thread in step with the
                // simulated main-looper clock.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The text a list row shows. */
    static String row(ListView list, int position) {
        // Builds the row view fresh with no convertView and returns its text.
        return AppRun.textOf(list.getAdapter().getView(position, null, list));
    }

    /** Home grid → unit list → pattern list → the first pattern of the first unit. */
    static patternMain openFirstPattern(MainActivity main) {
        AppRun.tapHomeItem(main, "重点句型");
        // The unit and list pages are recognised by their TAG strings. Each wait also needs the
        // adapter's three rows before a row is clicked.
        AppRun.waitUntil(() -> "PatternUnit".equals(main.pageHolder.TAG));
        ListView units = main.pageHolder.rootView.findViewById(R.id.lvUnitlist);
        AppRun.waitUntil(() -> units.getAdapter() != null && units.getAdapter().getCount() == 3);
        // No row view is passed; position and id are both 0.
        units.performItemClick(null, 0, 0);
        AppRun.waitUntil(() -> "PatternList".equals(main.pageHolder.TAG));
        ListView list = main.pageHolder.rootView.findViewById(R.id.lvSectionlist);
        AppRun.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertTrue(AppRun.textOf(list).contains("Is this your handbag?"));
        list.performItemClick(null, 0, 0);
        AppRun.waitUntil(() -> main.pageHolder instanceof patternMain);
        return (patternMain) main.pageHolder;
    }

    @Test
    public void gridToPatternMainStudiesRecordsAndScores() {
        MainActivity main = start();
        speak();
        patternMain page = openFirstPattern(main);
        View root = page.rootView;
        assertEquals("Excuse me!", ((TextView) root.findViewById(R.id.tvWorden)).getText().toString());
        assertEquals("对不起！（打扰一下！）", ((TextView) root.findViewById(R.id.tvWordcn)).getText().toString());
        assertTrue(((TextView) root.findViewById(R.id.tvnotes)).getText().toString().contains("引起别人的注意"));
        // the pattern's audio downloads and plays by itself (the picture flips meanwhile)
        AppRun.waitUntil(() -> page.mediaPlayer.isPlaying());
        pass(3);

        // recordState 1 right after the click marks the recording as started.
        root.findViewById(R.id.rlRecord).performClick();
        assertEquals(1, page.recordState);
        // The recording runs for recordSeconds, and the extra second lets it stop and be scored.
        pass(page.recordSeconds + 1);
        TextView score = root.findViewById(R.id.tvScore);
        AppRun.waitUntil(() -> score.getText().length() > 0);
        // The score text carries the 得分： prefix, which is stripped before parsing it as a number.
        assertTrue(Double.parseDouble(score.getText().toString().replace("得分：", "")) > 0);
        // The WAV is named from the lesson id and 107101 under cacheDir. More than 44 bytes means
        // it holds audio beyond a standard WAV header.
        assertTrue(new File(page.cacheDir + MainApp.settings.selectedLessonId + "_107101.wav").length() > 44);
        assertEquals("Excuse me!", AppRun.server.store().user(MainApp.settings.selectedLessonId)
                .records("audioscore").get(0).getAsJsonObject().get("reftext").getAsString());
        // The studied item is saved in the YYTXGNShareFiles preferences under ItemStudied followed
        // by the activity's selectedIndex.
        assertEquals("您学习了句型 Excuse me!", main.getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE)
                .getString("ItemStudied" + main.selectedIndex, null));
        // the pattern has a video: 继续 leads to the follow page
        assertEquals("继续", ((TextView) root.findViewById(R.id.btNxt)).getText().toString());
    }

    @Test
    public void followPagePlaysRecordsAndAppliesSettings() {
        MainActivity main = start();
        speak();
        patternMain page = openFirstPattern(main);
        File video = new File(MainApp.filesDir + "/videocache/101_pattern_107101.mp4");
        // The follow page is opened only once the pattern's video has been written to the
        // videocache folder.
        AppRun.waitUntil(() -> video.length() > 0);
        page.rootView.findViewById(R.id.btNxt).performClick();
        AppRun.waitUntil(() -> main.pageHolder instanceof patternFollow);
        patternFollow follow = (patternFollow) main.pageHolder;
        View root = follow.rootView;
        ListView lines = root.findViewById(R.id.lvTracklist);
        assertEquals(2, lines.getAdapter().getCount());
        assertTrue(row(lines, 0).contains("打扰一下！"));

        // the video view prepares: the first line plays
        MediaPlayer videoPlayer = new MediaPlayer();
        // The video view's prepared listener is called by hand with a new MediaPlayer. The test
        // keeps that player to check its volume at the end.
        shadowOf(follow.videoView).getOnPreparedListener().onPrepared(videoPlayer);
        assertEquals(0, follow.selectedIndex);
        assertTrue(follow.videoView.isPlaying());

        // the second line is chosen and read aloud
        lines.performItemClick(null, 1, 1);
        root.findViewById(R.id.llRecord).performClick();
        assertEquals(1, follow.recordState);
        // Starting a recording pauses the video.
        assertFalse(follow.videoView.isPlaying());
        // maxProgress is in milliseconds, so it is divided by 1000 for pass, with one second added
        // for the recording to finish.
        pass(follow.maxProgress / 1000.0 + 1);
        // the recording plays back while it is scored
        assertEquals(3, follow.recordState);
        assertTrue(follow.mediaPlayer.isPlaying());
        TextView result = root.findViewById(R.id.tvScore);
        AppRun.waitUntil(() -> result.getText().toString().startsWith("得分："));
        // Each line's recording is its filePath with .wav appended, and its score is filled in
        // once graded.
        File own = new File(follow.lines.get(1).filePath + ".wav");
        assertTrue(own.length() > 44);
        assertTrue(follow.lines.get(1).score >= 0);
        // Yes? is the second line's text, sent as the reference for scoring this recording.
        assertEquals("Yes?", AppRun.server.store().user(MainApp.settings.selectedLessonId)
                .records("audioscore").get(0).getAsJsonObject().get("reftext").getAsString());

        // settings: English only, own recording, continuous reading
        root.findViewById(R.id.btSettings).performClick();
        Dialog settings = AppRun.latestDialog();
        assertTrue(settings.isShowing());
        settings.findViewById(R.id.rbEn).performClick();
        settings.findViewById(R.id.rbRecord).performClick();
        settings.findViewById(R.id.cbContinue).performClick();
        settings.findViewById(R.id.btOK).performClick();
        assertFalse(settings.isShowing());
        // The English-only option sets showTextMode to 1, so row 0 shows just Excuse me! followed
        // by a newline.
        assertEquals(1, follow.showTextMode);
        assertTrue(follow.continueReading);
        assertEquals("Excuse me!\n", row(lines, 0));
        // The own-recording option stores PatternOriginalSound as false. The default of true here
        // means the check fails if nothing was written.
        assertFalse(main.getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE).getBoolean("PatternOriginalSound", true));
        // with "own recording" the line plays the user's recording over the muted video
        pass(3);
        assertEquals(0, follow.recordState);
        lines.performItemClick(null, 1, 1);
        assertTrue(follow.mediaPlayer.isPlaying());
        assertTrue(follow.videoView.isPlaying());
        // A left volume of 0 on the kept video player shows the video muted under the user's own
        // recording.
        assertEquals(0f, shadowOf(videoPlayer).getLeftVolume(), 0f);
    }
}
