/*
 * Robolectric tests that open lessons of book 101 and follow their media over time. start fixes
 * every media length at 30 s. openLessonList and openLesson walk from the home tile to a playing
 * lesson. playTo advances the main looper in 100 ms steps until the audio reaches a time or an
 * exercise pops up. The tests check slides changing in turn and exercise dialogs for audio
 * lessons. They also check skipping, a full-screen round trip that keeps the position, and the
 * intro clip played before a unit's first video lesson.
 */
package com.brineria.xgntbkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brineria.xgntbkt.columns.gh.FullScreenClass;
import com.brineria.xgntbkt.columns.gh.lessonMain;
import com.brineria.xgntbkt.utilitis.CustomVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LessonTest {

    /** A new user with book 101, on the home screen. */
    static MainActivity start() {
        AppRun.newDevice();
        MainActivity main = AppRun.startWithBook(101);
        // lesson media last 30 s, so that slides (0, 10, 20 s) and exercises (6, 16 s) fall inside
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Every media source gets a 30000 ms length with no preparation delay, which the slide and
        // exercise times rely on.
        return main;
    }

    /** Home grid → lesson units → the lesson list of this unit, which holds count lessons. */
    static ListView openLessonList(MainActivity main, int unit, int count) {
        AppRun.tapHomeItem(main, "干货课堂");
        AppRun.waitUntil(() -> "LessonUnit".equals(main.pageHolder.TAG));
        ListView units = main.pageHolder.rootView.findViewById(R.id.lvUnitlist);
        // The list is used only once the adapter holds the three units.
        AppRun.waitUntil(() -> units.getAdapter().getCount() == 3);
        units.performItemClick(null, unit, unit);
        AppRun.waitUntil(() -> "LessonList".equals(main.pageHolder.TAG));
        ListView lessons = main.pageHolder.rootView.findViewById(R.id.lvSectionlist);
        AppRun.waitUntil(() -> lessons.getAdapter().getCount() == count);
        return lessons;
    }

    static lessonMain openLesson(MainActivity main, ListView lessons, int position) {
        lessons.performItemClick(null, position, position);
        AppRun.waitUntil(() -> main.pageHolder instanceof lessonMain
                && ((lessonMain) main.pageHolder).fullScreenButton.getVisibility() == View.VISIBLE);
        return (lessonMain) main.pageHolder;
    }

    /** Plays on until the clock reaches this many ms of the lesson (the page ticks every 27 ms). */
    static void playTo(lessonMain page, int millis) {
        // The loop also stops once an exercise pops up, because the audio then waits and its
        // position would stop growing.
        while (page.audioPlayer.getCurrentPosition() < millis && page.exercisePopup == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void tap(View view) {
        // Both events are given time 0 and point (0, 0), which is enough to reach the view's touch
        // handling.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The exercise's back button; the page hears of it once the dismissal is handled. */
    static void close(Dialog exercise) {
        exercise.findViewById(R.id.btBack).performClick();
        // Idling runs the dismissal work queued on the main looper, so the page resumes its audio
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void audioLessonShowsSlidesInTurnAndPopsExercises() {
        MainActivity main = start();
        ListView lessons = openLessonList(main, 0, 3);
        lessonMain page = openLesson(main, lessons, 0);
        assertEquals(View.VISIBLE, page.slideImage.getVisibility());
        assertTrue(page.audioPlayer.isPlaying());

        playTo(page, 1000);
        // One second in, the lesson shows its first slide.
        assertTrue(page.currentImagePath.endsWith("/slide_10111_1.png"));
        // at 6 s the first exercise (choose the word) pops up and the audio waits
        playTo(page, 7000);
        assertNotNull(page.exercisePopup);
        assertFalse(page.audioPlayer.isPlaying());
        Dialog choice = AppRun.latestDialog();
        assertTrue(AppRun.textOf(choice.getWindow().getDecorView()).contains("A. me"));
        ViewGroup options = choice.findViewById(R.id.llItems);
        // The first option is the right word, so the right-answer sound plays.
        tap(options.getChildAt(0));
        assertTrue(main.rightSound.isPlaying());
        close(choice);
        assertTrue(page.audioPlayer.isPlaying());

        playTo(page, 11000);
        assertTrue(page.currentImagePath.endsWith("/slide_10111_2.png"));
        // at 16 s the second exercise (choose the picture) pops up; a wrong picture is chosen
        playTo(page, 17000);
        assertNotNull(page.exercisePopup);
        Dialog pictures = AppRun.latestDialog();
        assertTrue(AppRun.textOf(pictures.getWindow().getDecorView()).contains("选出 handbag 的图片"));
        ViewGroup rows = pictures.findViewById(R.id.llItems);
        // The first picture of the first row is the wrong one, so the wrong-answer sound plays.
        tap(((ViewGroup) rows.getChildAt(0)).getChildAt(0));
        assertTrue(main.wrongSound.isPlaying());
        close(pictures);
        assertTrue(page.audioPlayer.isPlaying());

        playTo(page, 21000);
        // At 20 s the third slide shows, and its image has been decoded into the view.
        assertTrue(page.currentImagePath.endsWith("/slide_10111_3.png"));
        assertNotNull(page.slideImage.getDrawable());
    }

    @Test
    public void videoLessonGoesFullScreenAndBackAtTheSamePosition() {
        MainActivity main = start();
        ListView lessons = openLessonList(main, 0, 3);
        // the locked lesson asks to buy the book
        lessons.performItemClick(null, 2, 2);
        AppRun.waitForDialog("购买").dismiss();
        assertFalse(main.pageHolder instanceof lessonMain);

        lessonMain page = openLesson(main, lessons, 1);
        CustomVideoView video = page.videoView;
        assertTrue(video.videoPath.contains("lesson_10112.mp4"));
        assertTrue(video.isPlaying());
        // The prepared listener is called by hand with a player prepared on the same path, after
        // which the page knows the 30000 ms length.
        shadowOf(video).getOnPreparedListener().onPrepared(prepared(video.videoPath));
        assertEquals(30000, page.duration);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // two skips forward: 6 s
        page.rootView.findViewById(R.id.ibtNext).performClick();
        page.rootView.findViewById(R.id.ibtNext).performClick();
        // Each skip moves 3 s, so two skips from 0 reach 6000 ms.
        assertEquals(6000, video.getCurrentPosition());

        page.fullScreenButton.performClick();
        // Full screen is started for a result, passing the position in the currenttime extra.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(6000, request.getIntExtra("currenttime", 0));
        // The full-screen activity is built from the same intent, so it starts at 6000 ms once
        // prepared.
        FullScreenClass full = Robolectric.buildActivity(FullScreenClass.class, request).setup().get();
        shadowOf(full.videoView).getOnPreparedListener().onPrepared(prepared(full.videoView.videoPath));
        assertEquals(6000, full.videoView.getCurrentPosition());
        assertTrue(full.videoView.isPlaying());

        full.findViewById(R.id.tvFullScreen).performClick();
        assertTrue(full.isFinishing());
        // The full-screen activity's result is handed back to the main activity by hand, as
        // Robolectric does not return it on its own.
        shadowOf(main).receiveResult(request, shadowOf(full).getResultCode(), null);
        assertEquals(6000, video.getCurrentPosition());
        assertTrue(video.isPlaying());
        assertEquals("0:06.0", ((TextView) page.rootView.findViewById(R.id.tvProgress)).getText().toString());

        // on past the exercise (8 s) to 12 s, and one skip back: 9 s
        page.rootView.findViewById(R.id.ibtNext).performClick();
        page.rootView.findViewById(R.id.ibtNext).performClick();
        page.rootView.findViewById(R.id.ibtPrevious).performClick();
        // 6 + 3 + 3 − 3 = 9 s.
        assertEquals(9000, video.getCurrentPosition());
    }

    /** A unit's first lesson, a video: the intro clip that the first start put in the files folder plays, then the lesson. */
    @Test
    public void theFirstVideoLessonOpensWithTheIntroClip() {
        MainActivity main = start();
        // Unit 1 holds two lessons, and its first lesson is opened.
        openLessonList(main, 1, 2).performItemClick(null, 0, 0);
        AppRun.waitUntil(() -> main.pageHolder instanceof lessonMain && ((lessonMain) main.pageHolder).videoView.videoPath != null);
        lessonMain page = (lessonMain) main.pageHolder;
        CustomVideoView video = page.videoView;
        assertEquals(MainApp.filesDir + "/starter.mp4", video.videoPath);
        assertTrue(video.isPlaying());
        // Completion is fired by hand to end the intro clip, after which the lesson's own video
        // starts.
        shadowOf(video).getOnCompletionListener().onCompletion(video.mediaPlayer);
        assertTrue(video.videoPath.contains("lesson_10121.mp4"));
        assertTrue(video.isPlaying());
    }

    /** The player a video view would hand to its prepared listener. */
    static MediaPlayer prepared(String path) {
        try {
            // The new player takes its length from the media info provider set in start().
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(path);
            player.prepare();
            return player;
        } catch (java.io.IOException e) {
            // Setting the source or preparing can fail with an IOException, which is rethrown
            // unchecked so that tests need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
