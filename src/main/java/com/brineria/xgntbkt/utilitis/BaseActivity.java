/*
 * Provides a shared base for the app's activities: it registers each instance in
 * MainApp.activities, preloads five short sound effects, maps the hardware back key to navigation
 * targets, runs runtime-permission requests and unpacks server responses. Sound players are built
 * and prepared in onCreate, played through the play*Sound methods and released in onDestroy, so
 * playback calls after destruction become no-ops because the fields are nulled. Permission
 * requests flow from askPermissions through EasyPermissions into onPermissionsGranted or
 * onPermissionsDenied, which report back through the static PermissionCallback. HTTP results
 * arrive in onResponse, are checked and decoded, and are passed to the overridable onResponseData
 * hook.
 */
package com.brineria.xgntbkt.utilitis;

import permissions.library.core.AppSettingsDialog;
import permissions.library.core.PermissionCallbacks;
import permissions.library.core.PermissionRequest;
import permissions.library.core.helper.PermissionHelper;

import app.audio.recording.HttpRequestTask;
import app.audio.recording.TaskExecutors;
import app.permissions.support.core.runtime.EasyPermissions;
import app.common.text.AudioConverter;

import compat.core.app.PermissionChecker;
import compat.core.content.ContextCompat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

/**
 * Serves both as the HttpRequestTask.RequestCallback for network tasks and as the
 * PermissionCallbacks target that EasyPermissions reports grant and denial results to.
 */
public abstract class BaseActivity extends AppCompatActivity
                                    implements HttpRequestTask.RequestCallback, PermissionCallbacks {

    public TaskExecutors pageHolder;
    /**
     * Back-press state on the HOME page only: 0 means idle, 2 means the exit hint has been shown
     * and the next press asks to confirm exit.
     */
    public int backPressCount;
    /**
     * Never assigned in this class; onKeyDown dereferences it for every navigating back press in
     * MainActivity, so a subclass must set it before the back key is handled.
     */
    public NavController navController;

    /**
     * Static, so it is shared by every activity instance; each askPermissions call overwrites it,
     * and the grant, deny and dialog handlers always report to whichever callback was stored last.
     */
    public static PermissionCallback permissionCallback;
    /**
     * Receives {0} when the request succeeded and an empty array when it was refused or abandoned;
     * callers can test grantResults.length to tell the two apart.
     */
    public interface PermissionCallback {
        void onPermissionResult(int requestCode, int[] grantResults);
    }

    /**
     * Short effect players, each prepared once in onCreate and restarted from position 0 on every
     * play call.
     */
    public MediaPlayer clickSound;
    public MediaPlayer wrongSound;
    public MediaPlayer rightSound;
    public MediaPlayer successSound;
    public MediaPlayer failSound;

    /**
     * Holds the app's own explanation dialog so the button handlers can dismiss it.
     */
    public AlertDialog permissionDialog;
    /**
     * Number of permissions in the current request; onPermissionsGranted fires the callback only
     * when at least this many are reported granted.
     */
    public int permissionCount;
    /**
     * Explanation text picked from the first missing permission; it keeps its previous value if
     * that permission matches none of the known names.
     */
    public String rationaleMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backPressCount = 0;
        // Keyed by class name, so a second instance of the same activity class replaces the first
        // one's entry.
        MainApp.activities.put(getClass().getName(), this);

        clickSound = new MediaPlayer();
        // On a playback error the player is reset to its idle state and reloaded from the same
        // file, so the next play call can still work.
        clickSound.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.filesDir + "/click.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Returning false reports the error as unhandled, which lets MediaPlayer also
                // invoke any completion listener.
                return false;
            }
        });
        wrongSound = new MediaPlayer();
        wrongSound.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.filesDir + "/wrong.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        rightSound = new MediaPlayer();
        rightSound.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.filesDir + "/right.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        successSound = new MediaPlayer();
        successSound.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.filesDir + "/sucess.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        failSound = new MediaPlayer();
        failSound.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.filesDir + "/fail.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        // All five loads share one try block, so if one file fails, the players after it stay
        // unprepared; for example a missing wrong.mp3 leaves right, success and fail without a
        // data source.
        try {
            clickSound.setDataSource(MainApp.filesDir + "/click.mp3");
            clickSound.prepare();
            // Right, click and success play at 0.3 volume, while wrong and fail play quieter at
            // 0.1.
            clickSound.setVolume(0.3f, 0.3f);

            wrongSound.setDataSource(MainApp.filesDir + "/wrong.mp3");
            wrongSound.prepare();
            wrongSound.setVolume(0.1f, 0.1f);

            rightSound.setDataSource(MainApp.filesDir + "/right.mp3");
            rightSound.prepare();
            rightSound.setVolume(0.3f, 0.3f);

            successSound.setDataSource(MainApp.filesDir + "/sucess.mp3");
            successSound.prepare();
            successSound.setVolume(0.3f, 0.3f);

            failSound.setDataSource(MainApp.filesDir + "/fail.mp3");
            failSound.prepare();
            failSound.setVolume(0.1f, 0.1f);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Removes the first map entry whose value is this instance, matching the registration made
        // in onCreate.
        MainApp.activities.values().remove(this);
        finish();
        super.onDestroy();

        // Each player is stopped if needed, released and set to null; the null is what makes the
        // play methods skip work after destruction.
        if(clickSound != null) {
            if (clickSound.isPlaying()) {
                clickSound.stop();
            }
            clickSound.release();
            clickSound = null;
        }
        if(wrongSound != null) {
            if (wrongSound.isPlaying()) {
                wrongSound.stop();
            }
            wrongSound.release();
            wrongSound = null;
        }
        if(rightSound != null) {
            if (rightSound.isPlaying()) {
                rightSound.stop();
            }
            rightSound.release();
            rightSound = null;
        }
        if(successSound != null) {
            if (successSound.isPlaying()) {
                successSound.stop();
            }
            successSound.release();
            successSound = null;
        }
        if(failSound != null) {
            if (failSound.isPlaying()) {
                failSound.stop();
            }
            failSound.release();
            failSound = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is intercepted; every other key goes to the default handling at the
        // end.
        if(keyCode == event.KEYCODE_BACK) {
            // Any activity other than MainActivity simply unregisters and closes on back.
            if(!getClass().getName().equals("com.brineria.xgntbkt.MainActivity")) {
                MainApp.activities.values().remove(this);
                finish();
            } else {
                MainActivity mainActivity = (MainActivity) BaseActivity.this;
                // While a popup is showing, the press is consumed and nothing navigates, not even
                // the click sound plays.
                if (mainActivity.pageHolder.popup != null && mainActivity.pageHolder.popup.isShowing()) {
                    return true;
                }
                playClickSound();
                // The current page TAG picks the destination one level up, so back walks the page
                // hierarchy instead of the activity stack.
                switch (mainActivity.pageHolder.TAG) {
                    case "HOME":
                        // First press: 0 becomes 1, which immediately falls into the next check,
                        // shows the exit hint and sets 2. Second press: 2 calls confirmExit and
                        // resets to 0.
                        if(backPressCount == 0) {
                            backPressCount = 1;
                        }
                        if(backPressCount == 1) {
                            Toast.makeText(BaseActivity.this, "再按一次返回键将退出程序。", Toast.LENGTH_LONG).show();
                            backPressCount = 2;
                            break;
                        }
                        if(backPressCount == 2) {
                            mainActivity.confirmExit();
                            backPressCount = 0;
                            break;
                        }
                        break;
                    case "TextbookMain":
                        navController.navigate(R.id.id_textbookunit, null, null);
                        break;
                    case "NoteMain":
                        // With more than one note the list page is the parent; with one or none
                        // the list is skipped and back goes straight to the unit page.
                        if(mainActivity.noteList.size() > 1) {
                            navController.navigate(R.id.id_notelist, null, null);
                        } else {
                            navController.navigate(R.id.id_noteunit, null, null);
                        }
                        break;
                    case "NoteList":
                        navController.navigate(R.id.id_noteunit, null, null);
                        break;
                    case "PatternMain":
                        navController.navigate(R.id.id_patternlist, null, null);
                        break;
                    case "PatternList":
                        navController.navigate(R.id.id_patternunit, null, null);
                        break;
                    case "Words":
                        navController.navigate(R.id.id_danci, null, null);
                        break;
                    case "GameCross":
                        navController.navigate(R.id.id_gamecrossunit, null, null);
                        break;
                    case "WordWrite":
                    case "WordMain":
                    case "WordRead":
                        // Intentional fall-through: when unitCursor is not -100 these three pages
                        // continue into the next group and go to id_words.
                        if(mainActivity.unitCursor == -100) {
                            navController.navigate(R.id.id_wordbook, null, null);
                            break;
                        }
                    case "WordFinish":
                    case "WordExercise1":
                    case "WordExercise2":
                        navController.navigate(R.id.id_words, null, null);
                        break;
                    case "SongMain":
                        if(mainActivity.songItems.size() > 1) {
                            navController.navigate(R.id.id_songlist, null, null);
                        } else {
                            navController.navigate(R.id.id_songunit, null, null);
                        }
                        break;
                    case "SongList":
                        navController.navigate(R.id.id_songunit, null, null);
                        break;
                    case "VideoMain":
                        if(mainActivity.videoItems.size() > 1) {
                            navController.navigate(R.id.id_videolist, null, null);
                        } else {
                            navController.navigate(R.id.id_videounit, null, null);
                        }
                        break;
                    case "VideoList":
                        navController.navigate(R.id.id_videounit, null, null);
                        break;
                    case "LessonMain":
                        navController.navigate(R.id.id_lessonlist, null, null);
                        break;
                    case "LessonList":
                        navController.navigate(R.id.id_lessonunit, null, null);
                        break;
                    case "GameCrossUnit":
                    case "GameLinkUnit":
                        navController.navigate(R.id.id_gamehome, null, null);
                        break;
                    case "GameLink":
                        navController.navigate(R.id.id_gamelinkunit, null, null);
                        break;
                    case "PatternFollow":
                        navController.navigate(R.id.id_patternmain, null, null);
                        break;
                    case "ExerType1":
                    case "ExerType2":
                    case "ExerType3":
                    case "ExerType4":
                    case "ExerType5":
                    case "ExerType6":
                    case "ExerType7":
                    case "ExerType8":
                    case "ExerType9":
                    case "ExerType11":
                    case "ExerType14":
                    case "ExerType15":
                    case "ExerType16":
                    case "ExerFinish":
                    case "ExerStart":
                        // The exercise pages return to one of two parents depending on whether
                        // exerciseBookId equals -200.
                        if(mainActivity.exerciseBookId == -200) {
                            navController.navigate(R.id.id_exerbook, null, null);
                        } else {
                            navController.navigate(R.id.id_ceyan, null, null);
                        }
                        break;
                    // Any unlisted TAG, including an unexpected one, lands on the home page.
                    default:
                        navController.navigate(R.id.id_home, null, null);
                        break;
                }
            }
            // Handled back presses return false here, and the default key handling is never called
            // for them.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions sort the results and call onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Store the callback and count first, then either report success at once, show the app's own
     * explanation dialog, or hand the request to EasyPermissions.
     */
    public void askPermissions(int requestCode, PermissionCallback permissionCallback, final String ... permissions) {
        BaseActivity.permissionCallback = permissionCallback;
        permissionCount = permissions.length;

        boolean allowed = true;
        // Stops at the first permission that is not yet granted; only that one chooses
        // rationaleMessage.
        for(String permission : permissions) {
            if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                allowed = false;
                if(permission.contains("RECORD_AUDIO")) {
                    rationaleMessage = "系统需要麦克风权限，才能完成录音功能。\r\n麦克风权限用于录制、回放您的语音，并为您的语音进行测评。";
                } else if(permission.contains("REQUEST_INSTALL_PACKAGES")) {
                    rationaleMessage = "系统需要安装权限，才能自动下载安装软件更新包。您也可以在应用市场自行下载更新本APP。";
                } else if(permission.contains("CAMERA")) {
                    rationaleMessage = "系统需要摄像头权限，才能完成拍照。\r\n摄像头权限用于拍摄照片，完成照片图片的翻译。";
                } else if(permission.contains("WRITE_EXTERNAL_STORAGE")) {
                    rationaleMessage = "系统需要存储权限，以存储图片。\r\n存储权限用于存储您拍摄和上传的图片。";
                } else if(permission.contains("READ_EXTERNAL_STORAGE")) {
                    rationaleMessage = "系统需要存储权限，以读取相册图片。\r\n存储权限用于读取您相册的图片，以便完成图片翻译功能。";
                }
                break;
            }
        }
        // When everything is already granted the callback is called synchronously with {0} and no
        // dialog appears.
        if(allowed) {
            rationaleMessage = "";
            if (permissionCallback != null) {
                permissionCallback.onPermissionResult(requestCode, new int[] {0});
            }
            return;
        }
        // With prompts enabled, the app's explanation dialog appears only when the system has no
        // rationale pending for any asked permission.
        if(MainApp.settings.promptEnabled) {
            String permission = "";

            for (final String p : permissions) {
                if (PermissionChecker.shouldShowRationale(this, p)) {
                    permission = p;
                    break;
                }
            }
            if (TextUtils.isEmpty(permission)) {
                // No rationale pending: explain the request in an own dialog first
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(rationaleMessage);
                // Agree hands the full request to EasyPermissions; refuse reports an empty result
                // array without asking the system at all.
                builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionHelper<? extends Activity> helper = PermissionHelper.newInstance(BaseActivity.this);
                        EasyPermissions.requestPermissions(
                                new PermissionRequest(helper, permissions, requestCode,
                                        BaseActivity.this.rationaleMessage != null ? BaseActivity.this.rationaleMessage : helper.getContext().getString(R.string.rationale_ask),
                                        "去授权", "取消", -1, null));
                        // The dialog is dismissed after the request is made; the handler reads the
                        // field, so it must still hold this dialog.
                        permissionDialog.dismiss();
                    }
                });
                builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(BaseActivity.permissionCallback != null) {
                            BaseActivity.permissionCallback.onPermissionResult(requestCode, new int[]{});
                        }
                        permissionDialog.dismiss();
                    }
                });
                permissionDialog = builder.create();
                permissionDialog.show();
                return;
            } else {
                PermissionHelper<? extends Activity> helper = PermissionHelper.newInstance(this);
                // All asked permissions are requested here, so the granted list can reach
                // permissionCount and onPermissionsGranted can fire the callback.
                EasyPermissions.requestPermissions(
                        new PermissionRequest(helper, permissions,
                                requestCode, rationaleMessage != null ? rationaleMessage : helper.getContext().getString(R.string.rationale_ask),
                                "去授权", "取消", -1, null));
            }
        } else {
            // With prompts disabled the request goes straight to EasyPermissions, which shows its
            // own rationale if needed.
            PermissionHelper<? extends Activity> helper = PermissionHelper.newInstance(this);
            EasyPermissions.requestPermissions(
                    new PermissionRequest(helper, permissions,
                            requestCode, rationaleMessage != null ? rationaleMessage : helper.getContext().getString(R.string.rationale_ask),
                            "去授权", "取消", -1, null));
        }

    }

    /**
     * Empty hooks for subclasses that receive these messages, events or errors.
     */
    public void onMessageReceived(String s) {

    }

    public void onEventReceived(String s, int i, int i1) {

    }

    public void onErrorReceived(String s) {

    }

    @Override
    public void onResponse(HttpRequestTask httpRequestTask, HttpRequestTask.ResponseData responseData) {
        // An empty body stops processing with a toast; onResponseData is not called.
        if(TextUtils.isEmpty(responseData.body)) {
            Toast.makeText(BaseActivity.this, "服务器数据为空。", Toast.LENGTH_LONG).show();
            return;
        }

        JSONArray dataArray = null;
        try {
            dataArray = new JSONArray(responseData.body);
        } catch (JSONException e) {
            Toast.makeText(BaseActivity.this, "解析数据错误。", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }

        // The body is a JSON array: [resultCode, message, action, actionName, payloadArray]; a
        // missing code reads as -1 and counts as failure.
        int result = dataArray.optInt(0, -1);
        String message = dataArray.optString(1, "");
        // Any nonzero result shows the server's message and stops, e.g. [3,"bad token"] shows "bad
        // token".
        if(result != 0) {
            Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        int action = dataArray.optInt(2, 0);
        String actionName = dataArray.optString(3, "");
        // The server message is used only when the request has no message of its own; an empty
        // server message leaves it empty.
        if(responseData.message.equals("")) {
            responseData.message = message;
        }
        // For [0,"ok",5,"list",[…]] this calls onResponseData(5, "list", […], message, null); a
        // missing element 4 passes null, and the byte array is always null from this path.
        onResponseData(action, actionName, dataArray.optJSONArray(4), responseData.message, null);
    }

    /**
     * Override point for subclasses; the base does nothing.
     */
    public void onResponseData(int action, String actionName, JSONArray responses, String message, byte[] data) {
    }

    /**
     * Rewinding to 0 before start replays the effect from the beginning even if it was already
     * playing; it does nothing when audio is turned off in the settings or after onDestroy.
     */
    public void playClickSound() {
        if(clickSound != null && MainApp.settings.openAudio) {
            clickSound.seekTo(0);
            clickSound.start();
        }
    }

    public void playWrongSound() {
        if(wrongSound != null && MainApp.settings.openAudio) {
            wrongSound.seekTo(0);
            wrongSound.start();
        }
    }

    public void playRightSound() {
        if(rightSound != null && MainApp.settings.openAudio) {
            rightSound.seekTo(0);
            rightSound.start();
        }
    }

    public void playSuccessSound() {
        if(successSound != null && MainApp.settings.openAudio) {
            successSound.seekTo(0);
            successSound.start();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Fires only when the granted list covers the whole request; a partial grant with no
        // denial leaves the callback uncalled.
        if(perms.size() >= permissionCount && permissionCallback != null) {
            permissionCallback.onPermissionResult(requestCode, new int[] {0});
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        boolean b = false;
        for(int i = 0;i < perms.size();i++) {
            // A denied install permission ends the flow at once with an empty result, skipping the
            // settings-dialog path, provided a callback is set.
            if(perms.get(i).contains("REQUEST_INSTALL_PACKAGES")) {
                if(permissionCallback != null) {
                    permissionCallback.onPermissionResult(requestCode, new int[] {});
                    return;
                }
            }
        }
        PermissionHelper<? extends Activity> helper = PermissionHelper.newInstance(this);
        // A permission without a pending rationale has been denied permanently
        for (String perm : perms) {
            if (!helper.shouldShowRequestPermissionRationale(perm))
            {
                b = true;
                break;
            }
        }
        // For a permanent denial the user is sent to a settings dialog instead of the callback, so
        // the callback is not told of the denial here.
        if(b) {
            String rationale;
            rationale = AudioConverter.appendPath(new StringBuilder(), this.rationaleMessage ,"\r\n您已拒绝此权限 , 需要手动前往设置界面为应用进行授权。");
            String s = TextUtils.isEmpty(rationale) ? this.getString(R.string.rationale_ask_again) : rationale;
            String negative;
            String neutral;
            String positive = "需要手动设置权限";
            if (TextUtils.isEmpty(positive)) {
                positive = this.getString(R.string.title_settings_dialog);
            }
            if (TextUtils.isEmpty(negative = "前往设置界面")) {
                negative = this.getString(android.R.string.ok);
            }
            if (TextUtils.isEmpty(neutral = "不使用该功能")) {
                neutral = this.getString(android.R.string.cancel);
            }
            // The dialog is packed into the Intent and shown by AppSettingsDialogHolderActivity,
            // with 16061 as the request code for the launched activity's result.
            AppSettingsDialog settingsDialog = new AppSettingsDialog(this, -1, s, positive, negative, neutral, 16061, 0, null);
            Context context = settingsDialog.context;
            Intent intent = new Intent(context, AppSettingsDialogHolderActivity.class);
            intent.putExtra("extra_app_settings", settingsDialog);
            Object host = settingsDialog.host;
            // The launch goes through whichever host the dialog was built with, an Activity or a
            // Fragment.
            if (host instanceof Activity) {
                ((Activity) host).startActivityForResult(intent, settingsDialog.requestCode);
            } else if (host instanceof Fragment) {
                ((Fragment) host).startActivityForResult(intent, settingsDialog.requestCode);
            }
        } else if(permissionCallback != null) {
            // A plain, non-permanent denial reports an empty array so the caller can fall back.
            permissionCallback.onPermissionResult(requestCode, new int[] {});
        }
    }
}
