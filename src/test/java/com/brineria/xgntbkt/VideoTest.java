package com.brineria.xgntbkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brineria.xgntbkt.columns.video.FilmPlayOnActivity;
import com.brineria.xgntbkt.columns.video.songList;
import com.brineria.xgntbkt.columns.video.songMain;
import com.brineria.xgntbkt.columns.video.songUnit;
import com.brineria.xgntbkt.columns.video.videoList;
import com.brineria.xgntbkt.columns.video.videoMain;
import com.brineria.xgntbkt.columns.video.videoUnit;
import com.brineria.xgntbkt.utilitis.CustomVideoView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private MainActivity main;

    /** A new user with book 101 on the home screen; videos and songs last 10 s. */
    @Before
    public void start() {
        AppRun.newDevice();
        main = AppRun.startWithBook(101);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** Taps a row of the list on the current page and waits for the next page to have its data. */
    private void tapRow(int listId, int row) {
        ListView list = main.pageHolder.rootView.findViewById(listId);
        AppRun.waitUntil(() -> main.pageHolder.popup == null && list.getAdapter().getCount() > row);
        list.performItemClick(null, row, row);
    }

    /** Grid 课文视频 → unit → video: waits for its lines, then prepares the video as the device would. */
    private videoMain openVideo(int unit, int video) {
        if (!(main.pageHolder instanceof videoUnit)) AppRun.tapHomeItem(main, "课文视频");
        AppRun.waitUntil(() -> main.pageHolder instanceof videoUnit);
        tapRow(R.id.lvUnitlist, unit);
        AppRun.waitUntil(() -> main.pageHolder instanceof videoList);
        tapRow(R.id.lvSectionlist, video);
        return preparedVideoPage();
    }

    private videoMain preparedVideoPage() {
        AppRun.waitUntil(() -> main.pageHolder instanceof videoMain && ((videoMain) main.pageHolder).sentenceCount > 0
                && ((videoMain) main.pageHolder).videoView.preparing);
        videoMain page = (videoMain) main.pageHolder;
        prepare(page.videoView);
        return page;
    }

    /** Placeholder mp4s never prepare under Robolectric: hands the view a prepared player. */
    private static void prepare(CustomVideoView view) {
        shadowOf(view).getOnPreparedListener().onPrepared(LessonTest.prepared(view.videoPath));
    }

    private static void complete(CustomVideoView view) {
        shadowOf(view).getOnCompletionListener().onCompletion(view.mediaPlayer);
    }

    private static void tapLine(ListView lines, int row) {
        lines.performItemClick(null, row, row);
    }

    @Test
    public void aVideoPlaysWithItsLinesAndALineIsFollowedAndScored() throws InterruptedException {
        AppRun.tapHomeItem(main, "课文视频");
        AppRun.waitUntil(() -> main.pageHolder instanceof videoUnit);
        tapRow(R.id.lvUnitlist, 2); // the locked unit asks to buy the book
        AppRun.waitForDialog("购买").dismiss();
        videoMain page = openVideo(0, 0);
        assertTrue(page.videoView.videoPath.endsWith("/book101/video/video_110101.mp4"));
        assertTrue(page.videoView.isPlaying());
        assertEquals("0:10.000", page.endTimeText.getText().toString());
        String lines = AppRun.textOf(page.trackList);
        assertTrue(lines, lines.contains("Excuse me!\n对不起！") && lines.contains("Yes?\n什么事？"));

        tapLine(page.trackList, 2);
        assertEquals(5000, page.videoView.getCurrentPosition());
        assertEquals(2, page.selectedIndex);

        page.pronunButton.performClick();
        assertEquals(View.VISIBLE, page.pronunLayout.getVisibility());
        tapLine(page.trackList, 3);
        assertEquals("本句不打分。", page.scoreText.getText().toString());
        tapLine(page.trackList, 1);
        assertEquals("Yes?", page.pronunText.getText().toString());
        shadowOf(main).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppRun.toneMicrophone();
        page.rootView.findViewById(R.id.llRecord).performClick();
        assertEquals(1, page.recordState);
        Thread.sleep(1000);
        page.rootView.findViewById(R.id.llRecord).performClick(); // ends the recording early
        AppRun.waitUntil(() -> !page.sentences.get(1).scoreNote.isEmpty()); // the score lands on the line; the panel's text is cleared again if the recording's playback starts after the reply
        List<JsonObject> scores = AppRun.server.store().user(MainApp.settings.selectedLessonId).records("audioscore");
        JsonObject last = scores.get(scores.size() - 1);
        assertEquals("Yes?", last.get("reftext").getAsString());
        assertEquals(last.get("overall").getAsString(), page.sentences.get(1).scoreNote);
    }

    /** The settings dialog's on-complete choice: stop, replay from the first line, or the next video. */
    @Test
    public void onCompleteStopsLoopsOrMovesToTheNextVideo() {
        videoMain page = openVideo(0, 0);
        chooseOnComplete(page, R.id.rbStop);
        tapLine(page.trackList, 3);
        complete(page.videoView);
        assertEquals(-1, (int) page.playButton.getTag());
        assertEquals(8000, page.videoView.getCurrentPosition());

        chooseOnComplete(page, R.id.rbRecycle);
        complete(page.videoView);
        assertEquals(0, (int) page.playButton.getTag());
        assertEquals(0, page.videoView.getCurrentPosition());
        assertEquals(0, page.selectedIndex);

        chooseOnComplete(page, R.id.rbPlayNext);
        complete(page.videoView);
        videoMain next = preparedVideoPage();
        assertTrue(next != page && next.videoView.videoPath.endsWith("/video_110102.mp4"));
        assertTrue(AppRun.textOf(next.trackList).contains("Pardon?"));
        assertEquals(2, next.onCompleteMode);
    }

    private void chooseOnComplete(app.audio.recording.TaskExecutors page, int choice) {
        page.rootView.findViewById(R.id.btSettings).performClick();
        Dialog settings = AppRun.latestDialog();
        settings.findViewById(choice).performClick();
        settings.findViewById(R.id.btOK).performClick();
    }

    /** Full screen starts where the page is and hands its position back to the page. */
    @Test
    public void fullScreenReturnsToTheSamePosition() {
        videoMain page = openVideo(0, 0);
        tapLine(page.trackList, 2);
        page.fullScreenButton.performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<FilmPlayOnActivity> fullScreen = Robolectric.buildActivity(FilmPlayOnActivity.class, request).setup();
        FilmPlayOnActivity full = fullScreen.get();
        assertEquals("Excuse me! 课文动画", ((TextView) full.findViewById(R.id.video_title)).getText().toString());
        shadowOf(full.videoView).getOnPreparedListener().onPrepared(LessonTest.prepared(page.videoView.videoPath));
        assertEquals(5000, full.videoView.getCurrentPosition());
        full.videoView.seekTo(9000); // full screen has played on into the last line
        full.findViewById(R.id.left_tv).performClick();
        assertTrue(full.isFinishing());
        fullScreen.pause().stop().destroy(); // the system ends the finished activity
        shadowOf(main).receiveResult(request, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        assertEquals(9000, page.videoView.getCurrentPosition());
        assertEquals(3, page.selectedIndex);
        assertTrue(page.videoView.isPlaying());
    }

    /** Grid 边学边唱 → the unit with two songs → the first: it plays with its lines; on-complete next plays the second, whose lines are sung along and scored. */
    @Test
    public void aSongPlaysWithItsLinesAndTheNextFollowsAndIsSungAlong() throws InterruptedException {
        AppRun.tapHomeItem(main, "边学边唱");
        AppRun.waitUntil(() -> main.pageHolder instanceof songUnit);
        tapRow(R.id.lvUnitlist, 1);
        AppRun.waitUntil(() -> main.pageHolder instanceof songList);
        tapRow(R.id.lvSectionlist, 0);
        songMain page = preparedSongPage();
        assertTrue(page.videoView.videoPath.endsWith("/book101/video/song_190201.mp4"));
        assertTrue(page.videoView.isPlaying());
        assertEquals(View.GONE, page.audioIcon.getVisibility());
        String lines = AppRun.textOf(page.trackList);
        assertTrue(lines, lines.contains("Sorry, sorry, sorry, sir.\n对不起，对不起，先生。") && lines.contains("Here is my ticket."));
        tapLine(page.trackList, 1);
        assertEquals(2500, page.videoView.getCurrentPosition());
        assertEquals(1, page.currentIndex);

        chooseOnComplete(page, R.id.rbPlayNext);
        complete(page.videoView);
        songMain next = preparedSongPage();
        assertTrue(next != page && next.videoView.videoPath.endsWith("/song_190202.mp3"));
        assertEquals(View.VISIBLE, next.audioIcon.getVisibility()); // audio with a picture
        assertTrue(AppRun.textOf(next.trackList).contains("My coat and my umbrella."));

        // sing along on the next song: a line recorded is scored
        next.readButton.performClick();
        tapLine(next.trackList, 0);
        shadowOf(main).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppRun.toneMicrophone();
        next.rootView.findViewById(R.id.llRecord).performClick();
        Thread.sleep(1000);
        next.rootView.findViewById(R.id.llRecord).performClick();
        AppRun.waitUntil(() -> next.sentences.get(0).stars >= 0); // the score lands on the line; the panel's text is cleared again if the recording's playback starts after the reply
    }

    private songMain preparedSongPage() {
        AppRun.waitUntil(() -> main.pageHolder instanceof songMain && ((songMain) main.pageHolder).sentenceCount > 0
                && ((songMain) main.pageHolder).videoView.preparing);
        songMain page = (songMain) main.pageHolder;
        prepare(page.videoView);
        return page;
    }
}
