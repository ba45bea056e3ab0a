/*
 * Drives the translation page end to end under Robolectric: each test reaches it from the splash
 * screen through openTranslate. It then feeds the page typed text, a held voice recording or a
 * camera-and-crop photo. It checks the page's message list, the spoken WAV replies and what the
 * server's store recorded for the selected user. The fields main and page are set by openTranslate
 * and read by the helpers, so it runs first in every test. send and assertSpoken work as a pair:
 * send waits for the reply and assertSpoken checks it.
 */
package com.brineria.xgntbkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;

import com.brineria.xgntbkt.columns.fanyi;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {
    /**
     * Set by openTranslate; started() reads its queue of activities launched for a result.
     */
    private MainActivity main;
    /**
     * The translation page found in main.pageHolder once openTranslate has waited for it.
     */
    private fanyi page;

    /** A new user with book 101 taps AI互动 on the home screen. */
    private void openTranslate() {
        SplashActivity splash = AppRun.startSplash();
        AppRun.agreeTerms();
        main = AppRun.followToMain(splash);
        // The selected lesson id is also the key the tests use for the server store's user, so
        // later record checks look at this same user.
        main.openBook(MainApp.settings.selectedLessonId, 101, "新概念英语", "一年级上册", false);
        main.pageHolder.rootView.findViewById(R.id.llAI).performClick();
        // Switching pages happens asynchronously after the click, so the cast below is only safe
        // once this wait succeeds.
        AppRun.waitUntil(() -> main.pageHolder instanceof fanyi);
        page = (fanyi) main.pageHolder;
    }

    /**
     * Each send adds two entries, the sent text and then the reply, so it waits for two more and
     * returns the later one: on an empty page shown is 0, it waits for size 2 and returns index 1;
     * the next send waits for 4 and returns index 3.
     */
    private fanyi.ChatMessage send(String text) {
        int shown = page.messages.size();
        ((EditText) page.rootView.findViewById(R.id.edInput)).setText(text);
        page.rootView.findViewById(R.id.btSend).performClick();
        AppRun.waitUntil(() -> page.messages.size() == shown + 2);
        return page.messages.get(shown + 1);
    }

    /** A reply with its speech: text, a non-empty WAV, playing. */
    private static void assertSpoken(fanyi page, fanyi.ChatMessage reply, String text) throws Exception {
        assertEquals(text, reply.text);
        // Content type 3 marks a reply that carries an audio file, whereas the photo test expects
        // 2 and the voice recording 1.
        assertEquals(3, reply.contentType);
        byte[] wav = Files.readAllBytes(new File(reply.filePath).toPath());
        // The first four bytes of a WAV file are the ASCII RIFF header; the length floor rejects
        // an empty or header-only file.
        assertTrue(wav.length > 8000 && new String(wav, 0, 4, "US-ASCII").equals("RIFF"));
        // Playback starts after the file is written, so this waits instead of checking isPlaying
        // once.
        AppRun.waitUntil(() -> page.mediaPlayer.isPlaying());
    }

    @Test
    public void aTextIsTranslatedBothWaysAndReadAloud() throws Exception {
        openTranslate();
        assertSpoken(page, send("I like apples"), "我喜欢苹果");
        assertSpoken(page, send("我喜欢书"), "I like book");
        // Index 2 is the sent text of the second exchange, following the first pair at 0 and 1.
        assertEquals("我喜欢书", page.messages.get(2).text);
        // nothing known: the page says it did not understand
        fanyi.ChatMessage reply = send("qwerty");
        assertEquals("没理解你说的意思。", reply.text);
    }

    /** Opens the page, switches to voice input and holds 说话 for a second with the microphone hearing a tone. */
    private long holdSpeakForASecond() throws Exception {
        openTranslate();
        page.rootView.findViewById(R.id.vInput).performClick();
        // The permission is granted before the touch so that pressing the button can start
        // recording instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppRun.toneMicrophone();
        long t = SystemClock.uptimeMillis();
        // The down event's time is returned so the caller's up event can reuse it as the gesture's
        // downTime.
        page.speakButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A real sleep, not scheduler idling, because the recording gathers audio in wall-clock
        // time.
        Thread.sleep(1000);
        return t;
    }

    @Test
    public void aRecordedVoiceGetsTheRecognisersAnswer() throws Exception {
        long t = holdSpeakForASecond();
        // Ending the gesture one second after it began makes the recording about a second long;
        // the file check below expects more than 16000 bytes.
        page.speakButton.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        AppRun.waitUntil(() -> page.messages.size() == 2);
        assertEquals(1, page.messages.get(0).contentType); // the recording, as a voice message
        assertTrue(new File(page.messages.get(0).filePath).length() > 16000);
        // one burst of sound: the stand-in hears the word list's first phrase, "hello"
        assertSpoken(page, page.messages.get(1), "你好");
    }

    @Test
    public void leavingWhileHoldingSpeakDropsTheRecording() throws Exception {
        holdSpeakForASecond();
        // Leaving mid-hold, with no up event, must discard the recording instead of sending it.
        main.onBackPressed();
        AppRun.waitUntil(() -> !(main.pageHolder instanceof fanyi));
        // Waiting past the held second and then idling gives any delayed send a chance to run, so
        // the empty checks below are meaningful.
        Thread.sleep(1500);
        AppRun.idleFor(1);
        assertEquals(0, page.messages.size());
        assertEquals(0, AppRun.server.store().user(MainApp.settings.selectedLessonId).records("translateaudio").size());
    }

    @Test
    @Config(shadows = PhotoDecoderShadow.class)
    public void aPhotoWithEnglishTextComesBackTranslatedInItsBoxes() throws Exception {
        openTranslate();
        // a camera and a crop app on the device
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(new ComponentName("camera.app", "camera.app.Capture"));
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(new ComponentName("camera.app", "camera.app.Capture"), capture);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(new ComponentName("camera.app", "camera.app.Crop"));
        IntentFilter crop = new IntentFilter("com.android.camera.action.CROP");
        crop.addDataType("image/*");
        crop.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(new ComponentName("camera.app", "camera.app.Crop"), crop);
        shadowOf(main).grantPermissions(Manifest.permission.CAMERA);

        page.rootView.findViewById(R.id.rbEn).performClick(); // the text in the photo is English
        page.rootView.findViewById(R.id.vSend).performClick();
        AppRun.waitForDialog("拍照").findViewById(R.id.btOK).performClick();
        // The camera intent has to be answered before the crop intent is looked for, because
        // started() consumes the queue in order.
        Intent camera = started(MediaStore.ACTION_IMAGE_CAPTURE);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        Intent cropping = started("com.android.camera.action.CROP");
        // the crop app writes the picture: "HELLO WORLD" in black on white
        File[] photos = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // The newest file in the pictures folder is taken as the one the page handed to the crop
        // step; get() throws if the folder holds no file.
        File photo = Arrays.stream(photos).max(Comparator.comparing(File::lastModified)).get();
        BufferedImage img = new BufferedImage(480, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 480, 160);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
        g.drawString("HELLO WORLD", 40, 100);
        // Overwriting that file stands in for what the crop app would have saved, before the crop
        // result is delivered.
        ImageIO.write(img, "png", photo);
        shadowOf(main).receiveResult(cropping, Activity.RESULT_OK, null);

        AppRun.waitUntil(() -> page.messages.size() == 3);
        assertEquals(2, page.messages.get(0).contentType); // the photo sent
        assertEquals(2, page.messages.get(1).contentType); // the photo with its boxes
        assertEquals("你好世界 ", page.messages.get(2).text);
        assertEquals(1, page.messages.get(1).isSystem);
        // the box around the line of text, as the page was sent it to draw
        List<JsonObject> read = AppRun.server.store().user(MainApp.settings.selectedLessonId).records("translateimg");
        // Takes the latest translateimg record and its first block, which for a single line of
        // text is the only one.
        JsonObject box = read.get(read.size() - 1).getAsJsonArray("blocks").get(0).getAsJsonObject();
        assertEquals("你好世界", box.get("TargetText").getAsString());
        // The text is drawn from x 40 with its baseline at y 100 in a 48-point font, so the
        // recognised box is expected to start near (40, 50 to 80) and to span more than 300 by 25
        // pixels.
        int x = box.get("X").getAsInt(), y = box.get("Y").getAsInt();
        assertTrue(box.toString(), x >= 30 && x <= 60 && y >= 50 && y <= 80
                && box.get("W").getAsInt() > 300 && box.get("H").getAsInt() > 25);
    }

    @Test
    public void withHuaweiKeysTextIsTranslatedAndReadByHuawei() throws Exception {
        PackageInfo hmsCore = new PackageInfo(); // a device with Huawei Mobile Services
        hmsCore.packageName = "com.huawei.hwid";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(hmsCore);
        // onCreate runs again after the package is installed, so startup state such as
        // MainApp.hmsAvailable, which the finally block clears, is worked out anew.
        RuntimeEnvironment.getApplication().onCreate();
        AppRun.server.store().hwKeys = true;
        try {
            openTranslate();
            // Both the key load and the text-to-speech engine are asynchronous; sending before
            // they are ready would not exercise this path.
            AppRun.waitUntil(() -> main.apiKeyLoaded && page.ttsEngine != null);
            assertEquals("eastasia", main.shareUrl); // the region cloudTranslate hands Microsoft's translator
            fanyi.ChatMessage reply = send("I like apples");
            assertSpoken(page, reply, "我喜欢苹果");
            assertFalse(new File(reply.filePath).getName().startsWith("tts_")); // made by Huawei's engine, not the server
            reply = send("我喜欢书");
            assertSpoken(page, reply, "I like book");
        } finally {
            // These are shared beyond this test, so they are reset even when an assertion fails.
            MainApp.hmsAvailable = false;
            AppRun.server.store().hwKeys = false;
        }
    }

    /** The activity the page started for a result with this action. */
    private Intent started(String action) {
        // Each call removes entries from the activity's started-for-result queue: entries whose
        // action does not match are dropped, and an AssertionError is thrown when the queue runs
        // out.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(next.intent.getAction())) return next.intent;
        }
        throw new AssertionError("not started: " + action);
    }
}
