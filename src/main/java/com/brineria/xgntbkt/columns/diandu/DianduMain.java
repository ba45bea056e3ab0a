/*
 * Plays a textbook section's dialogue sentence by sentence, highlighting each bubble in a list
 * while the matching slice of an audio file plays. When the view is created it lists cached audio
 * under the group's book folder, shows a loading popup and requests the section's dialogue rows.
 * onResponseData turns the rows into DialogEntry objects, schedules downloads for audio not yet on
 * disk and, once loadedCount reaches totalCount, starts playDialog at position 0. playDialog
 * builds DialogItem objects on first use and appends them to section.dialogdatalist, picks the
 * audio file, seeks to the sentence start and starts a CountdownTask sized to the sentence length
 * at the chosen speed. currentItem, mediaPlayer, currentAudioPath and playTimer are shared state
 * that playDialog, resetToPlay and the bubble helpers read and replace, and onDestroyView releases
 * the popup, timer and player.
 */
package com.brineria.xgntbkt.columns.diandu;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.columns.exercise.DownloadCallback;
import com.brineria.xgntbkt.columns.wordunit.CountdownTask;
import com.brineria.xgntbkt.columns.pattern.UnitInfo;
import com.brineria.xgntbkt.userdata.SectionData;
import com.brineria.xgntbkt.utilitis.ApiRequest;
import com.brineria.xgntbkt.utilitis.FileDownloadTask;
import app.support.util.helper.misc.AppConfig;
import com.brineria.xgntbkt.utilitis.BaseFragment;
import com.brineria.xgntbkt.utilitis.ImageDownloadTask;

import adapters.GridItemClickListener;
import helpers.AppUtils;
import playback.CompletionListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Listeners, download callbacks and the timer are constructed with this fragment as an argument,
 * and the static resetToPlay reaches its public fields from outside an instance method.
 */
public class DianduMain extends BaseFragment {

    /**
     * Both fields are final initializers, so the unit and its current section are read from the
     * global settings once, when the fragment object is constructed, and later changes to
     * MainApp.settings do not reach this instance.
     */
    public final UnitInfo bookInfo = MainApp.settings.currentUnit;
    public final SectionData section = bookInfo.m_cursection;
    /**
     * Role type that marks items active in playDialog; "All" or "ALL" matches every item, and the
     * initial empty string matches only items whose roleType is empty.
     */
    public String roleFilter;
    /**
     * Speed in tenths read from preferences: 10 plays at 1.0x, 15 at 1.5x; it also divides timer
     * delays, so it sets how long each sentence stays highlighted.
     */
    public int playSpeed;
    public String audioDir;
    public String analysisDir;
    public String roleDir;
    /**
     * File names already present in the mp3, analysis and role folders; keys are added as
     * downloads are scheduled, so a key shared by several rows is fetched only once.
     */
    public ArrayList mp3Keys;
    public ArrayList analysisKeys;
    public ArrayList roleKeys;
    /**
     * DialogEntry objects in server order; playDialog indexes into this list by position.
     */
    public ArrayList dialogEntries;
    /**
     * Item whose bubble is highlighted and whose speaking icon animates; setSpeakingState and
     * setBubbleHighlight act only on this item, so it must be cleared visually before being
     * replaced.
     */
    public DialogItem currentItem;
    public MediaPlayer mediaPlayer;
    /**
     * Path the player was last prepared with; playDialog compares against it to avoid resetting
     * the player when consecutive sentences share one file, and sets it to null when preparing
     * fails.
     */
    public String currentAudioPath;
    public CountdownTask playTimer;
    /**
     * Playback mode deciding when playDialog restarts the player: 1 and 3 restart only at position
     * 0 or after a file change, 2 restarts for every sentence.
     */
    public int playMode;
    public DialogAdapter adapter;
    public Button playButton;
    public TextView roleView;
    public ProgressBar progressBar;
    public int totalCount;
    public int loadedCount;
    public ListView contentList;
    public Button recordButton;
    public boolean useOriginalSound;
    public int showChinese;
    public ArrayList roleNames;
    public ImageView sectionFaceView;
    public ImageView hiddenToggleView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "DianduMain";
        return inflater.inflate(R.layout.fragment_diandumain, container, false);
    }

    @Override
    public final void onDestroyView() {
        // Teardown dismisses the popup, cancels the timer, then stops and releases the player;
        // each field is nulled, so resetToPlay, which checks mediaPlayer, does nothing after the
        // view is gone.
        super.onDestroyView();
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // release() runs whether or not audio was playing, since a released player cannot be
            // reused and onViewCreated builds a new one.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a unit or section nothing is set up: no popup, no request and no listeners.
        if (null == bookInfo || null == section) {
            return;
        }
        setTitles(bookInfo.unitname, section.sectionname);
        // Stores a readable summary ("您点读了" unit "的" section) under "ItemStudied" plus the
        // activity's selected index, so each index keeps only its latest entry.
        SharedPreferences.Editor editor = AppUtils.getPrefsEditor(activity, "WSXGNYYQSBTBKTFiles", 0);
        editor.putString("ItemStudied" + activity.selectedIndex, "您点读了" + bookInfo.unitname + "的" + section.sectionname);
        editor.apply();
        // The three asset folders sit under filesDir/book/<selectedGroupId>/ as mp3/, analysis/
        // and role/; listing them now lets onResponseData skip downloads for names already on
        // disk.
        audioDir = AppUtils.joinPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.settings.selectedGroupId, "/mp3/");
        mp3Keys = AppConfig.listFiles(audioDir);
        analysisDir = AppUtils.joinPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.settings.selectedGroupId, "/analysis/");
        analysisKeys = AppConfig.listFiles(analysisDir);
        roleDir = AppUtils.joinPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.settings.selectedGroupId, "/role/");
        roleKeys = AppConfig.listFiles(roleDir);
        // Section images are cached in a section/ folder under the same group path.
        String sectionDirPath = AppUtils.joinPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.settings.selectedGroupId, "/section/");
        File sectionDir = new File(sectionDirPath);
        // If the folder is missing and cannot be created, the method returns before the loading
        // popup and dialogue request, leaving the screen without data.
        if (!sectionDir.exists()) {
            if (!sectionDir.mkdirs()) {
                return;
            }
        }

        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("WSXGNYYQSBTBKTFiles", 0);
        // Defaults: speed 10 (1.0x), recorded sound preferred over the original (useOriginalSound
        // false), showChinese 0.
        playSpeed = pref.getInt("Diandu2Speed", 10);
        useOriginalSound = pref.getBoolean("Diandu2OriginalSound", false);
        showChinese = pref.getInt("Diandu2ShowCN", 0);

        // Loading popup holding the progress bar for audio downloads; it stays up until
        // onResponseData sees loadedCount reach totalCount and dismisses it.
        popup = new PopupWindow();
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);

        View popView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
        progressBar = popView.findViewById(R.id.pbLoading);
        progressBar.setProgress(0);
        popup.setContentView(popView);
        // Shown centred on the activity's decor view, so it sits over the whole window rather than
        // only the fragment.
        View rootView = requireActivity().getWindow().getDecorView();
        popup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        // Function id sent as "funcid"; onResponseData matches the same value, 0x71, to pick out
        // the reply to this request.
        int FUNC_ID_GETDIALOG = 0x71;
        ApiRequest req = new ApiRequest(activity);
        String funcID = String.valueOf(FUNC_ID_GETDIALOG);
        String sectionID = String.valueOf(section._id);
        HashMap params = new HashMap();
        params.put("funcid", funcID);
        params.put("sectionid", sectionID);
        req.setParams(params);
        req.method = 1;
        req.url = "https://app.service.example/v3/diandu2/getdialog";
        // Runs on the fragment's taskExecutor; the reply arrives through onResponseData.
        req.executeOnExecutor(taskExecutor, new String[0]);

        View contentView = this.rootView;

        contentList = (ListView) contentView.findViewById(R.id.lvContent);
        RadioGroup rgRolesFilter = (RadioGroup) contentView.findViewById(R.id.rgOnComplete);
        sectionFaceView = (ImageView) contentView.findViewById(R.id.ivSectionface);
        hiddenToggleView = (ImageView) contentView.findViewById(R.id.ivHidden);
        LinearLayout llSectionInfo = (LinearLayout) contentView.findViewById(R.id.llSectioninfo);
        TextView sectionTitleView = (TextView) contentView.findViewById(R.id.tvTitle);
        TextView sectionCnView = (TextView) contentView.findViewById(R.id.tvSectionCn);
        roleView = (TextView) contentView.findViewById(R.id.tvSectionRole);
        playButton = (Button) contentView.findViewById(R.id.btPalyAudio);
        Button settingButton = (Button) contentView.findViewById(R.id.btSetting);
        Button analysisButton = (Button) contentView.findViewById(R.id.btAnalysis);
        Space analysisSpace = (Space) contentView.findViewById(R.id.spAnalysis);
        RadioButton stopButton = (RadioButton) contentView.findViewById(R.id.rbStopAll);
        recordButton = (Button) contentView.findViewById(R.id.btRecord);
        sectionTitleView.setText(section.sectionname);
        // Page suffix only when both page numbers are positive; the smaller number is written
        // first, so start 14 and end 12 still give a range reading 12-14, and equal pages give a
        // single page.
        String pageStr = "";
        if (section.page_start > 0 && section.page_end > 0) {
            if (section.page_start == section.page_end) {
                pageStr = AppUtils.joinPath(new StringBuilder("（第"), section.page_start, "页）");
            } else if (section.page_start < section.page_end) {
                pageStr = AppUtils.joinPath(new StringBuilder("（第").append(section.page_start).append("-"), section.page_end, "页）");
            } else {
                pageStr = AppUtils.joinPath(new StringBuilder("（第").append(section.page_end).append("-"), section.page_start, "页）");
            }
        }
        sectionCnView.setText(section.sectioncn + pageStr);
        // The photo is used only when both its name and URL are set and the name resolves inside
        // the section folder; otherwise the launcher image is shown.
        if (!TextUtils.isEmpty(section.photo) && !TextUtils.isEmpty(section.photourl) && isInsideDir(sectionDirPath, section.photo)) {
            String imagePath = new StringBuilder(sectionDirPath).append(section.photo).toString();
            File imageFile = new File(imagePath);
            // A cached file counts only if it is a non-empty regular file; an empty or missing one
            // is downloaded again from photourl to the same path.
            if (imageFile.exists() && imageFile.isFile() && imageFile.length() > 0L) {
                sectionFaceView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
            } else {
                ImageDownloadTask imgTask = new ImageDownloadTask(new DownloadCallback(2, this), false);

                imgTask.executeOnExecutor(taskExecutor, new String[]{section.photourl, imagePath});
            }
        } else {
            sectionFaceView.setImageResource(R.drawable.ic_launcher_playstore);
        }

        // Initial playback state: no role filter, the "stop all" radio checked and playMode 1.
        roleFilter = "";
        stopButton.setChecked(true);
        playMode = 1;

        hiddenToggleView.setOnClickListener(new LetterAdapter(this, llSectionInfo));
        // One player is created per view and reused for every sentence; playDialog resets it only
        // when the audio file changes.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new CompletionListener(5, this));
        mediaPlayer.setOnErrorListener(new com.brineria.xgntbkt.columns.ErrorListener(2, this));
        rgRolesFilter.setOnCheckedChangeListener(new MembershipPrompt(0, this));
        playButton.setOnClickListener(new PlayButtonListener(this));
        recordButton.setOnClickListener(new RecordButtonListener(this));
        settingButton.setOnClickListener(new SettingButtonListener(this));
        analysisButton.setVisibility(View.GONE);
        analysisSpace.setVisibility(View.GONE);

        // No item is current yet, so the first playDialog call skips un-highlighting.
        currentItem = null;
        // The list lives on the SectionData object, so DialogItem objects appended in playDialog
        // remain there after this view is destroyed and are reused on the next visit instead of
        // rebuilt.
        if (null == section.dialogdatalist) {
            section.dialogdatalist = new ArrayList();
        }
        adapter = new DialogAdapter(this, activity, section.dialogdatalist);
        contentList.setAdapter(adapter);
        contentList.setOnItemClickListener(new GridItemClickListener(this, 8));
    }

    @Override
    public final void onResponseData(int requestCode, String jsonData, JSONArray dataArr, String extraData, byte[] raw) {
        // Only the reply to the 0x71 dialogue request is handled; the counters are reset because
        // each downloadAudio call below increases totalCount.
        if (requestCode == 0x71) {
            totalCount = 0;
            loadedCount = 0;
            progressBar.setProgress(0);
            if (null != dataArr) {
                String downloadUrl;
                dialogEntries = new ArrayList();
                roleNames = new ArrayList();
                // Each row is a JSON array read by column index; missing columns fall back to 0 or
                // "".
                for (int i = 0; i < dataArr.length(); ++i) {
                    JSONArray row = dataArr.optJSONArray(i);
                    int sentenceId = row.optInt(0, 0);
                    String speaker = row.optString(1, "");
                    row.optString(2, "");
                    String textEn = row.optString(3, "");
                    String mp3Key = row.optString(4, "");
                    String mp3Path = row.optString(5, "");
                    String startTime = row.optString(6, "");
                    String endTime = row.optString(7, "");
                    row.optInt(8, 0);
                    row.optInt(9, 0);
                    row.optInt(10, 0);
                    row.optString(11, "");
                    row.optString(12, "");
                    row.optString(13, "");
                    String analysisKey1 = row.optString(14, "");
                    String analysisPath1 = row.optString(15, "");
                    String analysisKey2 = row.optString(16, "");
                    String analysisPath2 = row.optString(17, "");
                    int hasAnalysis = row.optInt(18, 0);
                    String roleType = row.optString(19, "");
                    String roleName = row.optString(20, "");
                    String roleKey = row.optString(21, "");
                    String roleAudioPath = row.optString(22, "");

                    // Only the fields playDialog needs are copied; the download URLs stay local to
                    // this loop.
                    TextbookSentences.DialogEntry entry = new TextbookSentences.DialogEntry();
                    entry.sentenceId = sentenceId;
                    entry.speaker = speaker;
                    entry.text = textEn;
                    entry.mp3Key = mp3Key;
                    entry.startTime = startTime;
                    entry.endTime = endTime;
                    entry.hasAnalysis = hasAnalysis;
                    entry.roleType = roleType;
                    entry.roleKey = roleKey;
                    dialogEntries.add(entry);
                    // Roles are collected as "type/name" without duplicates, so a role speaking
                    // many rows gives one entry.
                    String roleKeyName = roleType + "/" + roleName;
                    if (!roleNames.contains(roleKeyName)) {
                        roleNames.add(roleKeyName);
                    }
                    // Downloads are scheduled only for URLs longer than two characters whose key
                    // is not yet known and resolves inside the target folder; adding the key right
                    // away stops later rows with the same key from scheduling it twice.
                    if (mp3Path.length() > 2 && !mp3Keys.contains(mp3Key) && isInsideDir(audioDir, mp3Key)) {
                        downloadAudio(mp3Path, audioDir + mp3Key);
                        mp3Keys.add(mp3Key);
                    }

                    if (analysisPath1.length() > 2 && !analysisKeys.contains(analysisKey1) && isInsideDir(analysisDir, analysisKey1)) {
                        downloadAudio(analysisPath1, analysisDir + analysisKey1);
                        analysisKeys.add(analysisKey1);
                    }

                    if (analysisPath2.length() > 2 && !analysisKeys.contains(analysisKey2) && isInsideDir(analysisDir, analysisKey2)) {
                        downloadAudio(analysisPath2, analysisDir + analysisKey2);
                        analysisKeys.add(analysisKey2);
                    }

                    if (roleAudioPath.length() > 2 && !roleKeys.contains(roleKey) && isInsideDir(roleDir, roleKey)) {
                        downloadUrl = roleAudioPath;
                        downloadAudio(downloadUrl, roleDir + roleKey);
                        roleKeys.add(roleKey);
                    }
                }

                // Builds the "角色：" (roles) line from the type part of each collected role,
                // skipping narration and student in either capitalisation; e.g. "Mother/…" and
                // "narration/旁白" give "角色：Mother; ".
                StringBuilder roleSb = new StringBuilder();
                roleSb.append("角色：");
                for (int i = 0; i < roleNames.size(); ++i) {
                    String item = (String) roleNames.get(i);
                    if (!item.equals("narration/旁白") && !item.equals("Narration/旁白") && !item.equals("student/学生") && !item.equals("Student/学生")) {
                        // Every entry contains the "/" added above, so the index is never -1 and
                        // the substring is the role type.
                        int secondSlashIndex = item.indexOf("/");
                        roleSb.append(item.substring(0, secondSlashIndex));
                        roleSb.append("; ");
                    }
                }
                roleView.setText(roleSb.toString());
            }
            // With nothing to download totalCount is 0, so the check passes at once: the popup is
            // dismissed and the first sentence plays with forceStart. A null dataArr takes the
            // same path.
            progressBar.setMax(totalCount);
            if (loadedCount >= totalCount) {
                if (popup != null) {
                    popup.dismiss();
                    popup = null;
                    // Autoplay only happens on the call that dismisses the popup, since popup is
                    // nulled just before.
                    if (dialogEntries != null && dialogEntries.size() > 0) {
                        playDialog(0, true);
                    }
                }

            }
        }
    }

    /**
     * Plays the sentence at position, building its DialogItem on first use; forceStart starts the
     * player even when playMode would let the current playback carry on.
     */
    public final void playDialog(int position, boolean forceStart) {
        DialogItem dialogItem;
        if (dialogEntries != null && dialogEntries.size() > 0) {
            // Any running timer is cancelled first, so only the timer for this sentence stays in
            // playTimer.
            if (playTimer != null) {
                playTimer.cancel();
                playTimer = null;
            }
            // A position past the end of dialogdatalist is created from dialogEntries and
            // appended, and a position past dialogEntries returns without changing anything.
            if (position > section.dialogdatalist.size() - 1) {
                if (position > dialogEntries.size() - 1) {
                    return;
                }

                TextbookSentences.DialogEntry member = (TextbookSentences.DialogEntry) dialogEntries.get(position);
                // Defaults are set first and then overwritten from the entry; speakerSide is
                // always 1 for items built here.
                dialogItem = new DialogItem();
                dialogItem.startTime = 0.0D;
                dialogItem.endTime = 0.0D;
                dialogItem.playStart = 0.0D;
                dialogItem.playEnd = 0.0D;
                dialogItem.sentenceId = 0;
                dialogItem.position = -1;
                dialogItem.speakerSide = 1;
                dialogItem.speaker = "";
                dialogItem.text = "";
                dialogItem.mp3Key = "";
                dialogItem.speaking = false;
                dialogItem.active = 0;
                dialogItem.roleType = "";
                dialogItem.hasAnalysis = true;
                dialogItem.analysisFlag = 0;
                dialogItem.sentenceId = member.sentenceId;
                dialogItem.position = position;
                dialogItem.speaker = member.speaker;
                dialogItem.speakerSide = 1;
                dialogItem.text = member.text;
                dialogItem.mp3Key = member.mp3Key;
                dialogItem.roleKey = member.roleKey;
                // Times arrive as strings of seconds, e.g. "3.25" becomes 3.25 and later 3250 ms
                // when seeking.
                dialogItem.startTime = Double.parseDouble(member.startTime);
                dialogItem.endTime = Double.parseDouble(member.endTime);
                dialogItem.roleType = member.roleType;
                dialogItem.hasAnalysis = member.hasAnalysis > 0;
                if ("All".equals(roleFilter) || "ALL".equals(roleFilter) || dialogItem.roleType.equals(roleFilter)) {
                    dialogItem.active = 1;
                }

                // Appending and notifying the adapter lets the new bubble appear before its
                // highlight is applied below.
                section.dialogdatalist.add(dialogItem);
                adapter.notifyDataSetChanged();
            } else {
                dialogItem = (DialogItem) section.dialogdatalist.get(position);
            }

            if (mediaPlayer != null) {
                String targetAudioPath = null;
                boolean useRecording = false;
                // 用户的句子优先播放用户自己的录音
                if (!useOriginalSound && dialogItem.speakerSide == 0) {
                    // Recorded takes live in the mp3 folder as
                    // <selectedLessonId>_<sentenceId>.wav; a non-empty one is played whole, which
                    // zero playStart and playEnd signal.
                    targetAudioPath = AppUtils.joinPath(new StringBuilder().append(audioDir).append(MainApp.settings.selectedLessonId).append("_"), dialogItem.sentenceId, ".wav");
                    File targetAudioFile = new File(targetAudioPath);
                    if (targetAudioFile.exists() && targetAudioFile.isFile() && targetAudioFile.length() > 0L) {
                        dialogItem.playStart = 0.0D;
                        dialogItem.playEnd = 0.0D;
                        useRecording = true;
                    }
                }
                // Otherwise the slice of the sentence mp3 between startTime and endTime is used.
                if (!useRecording) {
                    dialogItem.playStart = dialogItem.startTime;
                    dialogItem.playEnd = dialogItem.endTime;
                    targetAudioPath = audioDir + dialogItem.mp3Key;
                }

                boolean sourceChanged;
                boolean targetAudioReady;
                // The player is reset and prepared synchronously only when the path differs from
                // the last one; a missing file leaves currentAudioPath unchanged and no sound
                // plays, but the highlight and timer below still move on.
                if (!targetAudioPath.equals(currentAudioPath)) {
                    if (!AppUtils.fileExists(targetAudioPath)) {
                        targetAudioReady = false;
                    } else {
                        mediaPlayer.reset();

                        try {
                            currentAudioPath = targetAudioPath;
                            mediaPlayer.setDataSource(targetAudioPath);
                            mediaPlayer.prepare();
                            targetAudioReady = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Clearing the path makes the next call try preparing the same file
                            // again instead of treating the player as ready.
                            currentAudioPath = null;
                            targetAudioReady = false;
                        }
                    }
                    sourceChanged = true;
                } else {
                    targetAudioReady = true;
                    sourceChanged = false;
                }

                // The previous bubble is cleared before currentItem changes, since both helpers
                // act on whatever currentItem is.
                if (currentItem != null) {
                    setSpeakingState(false);
                    setBubbleHighlight(false);
                }

                currentItem = dialogItem;
                setSpeakingState(true);
                setBubbleHighlight(true);
                if (targetAudioReady) {
                    // 播放速度
                    if (Build.VERSION.SDK_INT >= 23 && (double) Math.abs(mediaPlayer.getPlaybackParams().getSpeed() - (float) playSpeed / 10.0F) > 0.01D) {
                        // Speed changes only when it differs from playSpeed/10 by more than 0.01,
                        // e.g. playSpeed 8 gives 0.8f; PlaybackParams needs API 23, so older
                        // devices keep normal speed.
                        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed((float) playSpeed / 10.0F));
                    }

                    // When the file is unchanged in modes 1 and 3 past position 0, the player is
                    // neither re-seeked nor restarted, so playback continues from where it is;
                    // mode 2 and forceStart always seek and start.
                    if (playMode == 1 && (position == 0 || sourceChanged) || playMode == 2 || playMode == 3 && (position == 0 || sourceChanged) || forceStart) {
                        // Seconds to milliseconds: playStart 1.5 seeks to 1500 ms, and 0 for a
                        // recording starts at the beginning.
                        int start = (int) (dialogItem.playStart * 1000.0D);
                        mediaPlayer.seekTo(start);
                        mediaPlayer.start();
                    }
                }
            }

            long timerDelay;
            // Delay is the slice length scaled by speed: playStart 1.5, playEnd 4.0 and playSpeed
            // 15 give 2500 ms × 10 / 15 = 1666 ms. Without an end time, the rest of the file from
            // playStart is used instead.
            if (dialogItem.playEnd > 0.001D) {
                int duration = (int) ((dialogItem.playEnd - dialogItem.playStart) * 1000.0D);
                timerDelay = (long) duration * 10L / (long) playSpeed;
            } else {
                timerDelay = (long) (mediaPlayer.getDuration() - (int) (dialogItem.playStart * 1000.0D)) * 10L / (long) playSpeed;
            }

            // CountdownTask receives the fragment and the computed delay; it is kept in playTimer
            // so the next playDialog, resetToPlay or onDestroyView can cancel it.
            playTimer = new CountdownTask(this, timerDelay, 1);
            playTimer.start();
            // Scrolls only when the current item is outside the visible rows, so sentences already
            // on screen do not make the list jump.
            if (currentItem.position < contentList.getFirstVisiblePosition() || currentItem.position > contentList.getLastVisiblePosition()) {
                contentList.requestFocusFromTouch();
                contentList.setSelection(currentItem.position);
            }

            // The button switches to the pause icon and the text "暂停" (pause) while a sentence
            // plays; resetToPlay switches it back.
            Drawable drawable = this.getResources().getDrawable(R.drawable.ic_pausedd);
            drawable.setBounds(0, 0, this.getResources().getDimensionPixelSize(R.dimen.App_size_dp32), this.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
            playButton.setCompoundDrawables((Drawable) null, drawable, (Drawable) null, (Drawable) null);
            playButton.setText("暂停");
        }
    }

    /**
     * Pauses playback and restores the play button; does nothing when the activity is finishing,
     * the fragment is detached or the player has been released.
     */
    public static void resetToPlay(DianduMain fragment) {
        if (!fragment.activity.isFinishing()) {
            if (!fragment.isDetached()) {
                if (fragment.mediaPlayer != null) {
                    if (fragment.playTimer != null) {
                        fragment.playTimer.cancel();
                        fragment.playTimer = null;
                    }

                    // Stops the speaking animation but leaves the bubble highlighted, so the
                    // paused sentence stays marked.
                    if (fragment.currentItem != null) {
                        fragment.setSpeakingState(false);
                    }

                    // pause rather than stop keeps the player prepared, so a later playDialog on
                    // the same file needs no reset.
                    if (fragment.mediaPlayer.isPlaying()) {
                        fragment.mediaPlayer.pause();
                    }

                    Drawable drawable = fragment.getResources().getDrawable(R.drawable.ic_playdd);
                    drawable.setBounds(0, 0, fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp32), fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                    fragment.playButton.setCompoundDrawables((Drawable) null, drawable, (Drawable) null, (Drawable) null);
                    fragment.playButton.setText("播放");
                }
            }
        }
    }

    /**
     * Starts or stops the speaking animation of currentItem's row; when the adapter returns no
     * view for the position, only the speaking flag is stored.
     */
    public final void setSpeakingState(boolean speaking) {
        DialogItem item = this.currentItem;
        if (item != null && contentList != null) {
            item.speaking = speaking;
            View itemView = adapter.getViewForPosition(item.position);
            if (itemView != null) {
                ImageView speakView;
                // Side 0 uses the right-hand icon, any other side the left.
                if (this.currentItem.speakerSide == 0) {
                    speakView = (ImageView) itemView.findViewById(R.id.ivSpeakRight);
                } else {
                    speakView = (ImageView) itemView.findViewById(R.id.ivSpeakLeft);
                }

                if (speakView != null) {
                    // On start the method returns right after starting; on stop it shows frame 0
                    // first, so the icon rests on its first frame.
                    AnimationDrawable animation = (AnimationDrawable) speakView.getDrawable();
                    if (animation != null) {
                        if (speaking) {
                            animation.start();
                            return;
                        }
                        animation.selectDrawable(0);
                        animation.stop();
                    }
                }
            }
        }
    }

    /**
     * Colours currentItem's bubble with colorAccentBK when highlighted and white otherwise; -1 is
     * the ARGB value 0xFFFFFFFF, opaque white.
     */
    public final void setBubbleHighlight(boolean highlight) {
        if (this.currentItem != null && contentList != null) {
            View itemView = adapter.getViewForPosition(currentItem.position);
            if (itemView != null) {
                CardView bubbleView;
                // Side 0 is the user bubble cvUser, other sides the system bubble cvSystem.
                if (currentItem.speakerSide == 0) {
                    bubbleView = itemView.findViewById(R.id.cvUser);
                } else {
                    bubbleView = itemView.findViewById(R.id.cvSystem);
                }

                if (bubbleView != null) {
                    if (highlight) {
                        bubbleView.setCardBackgroundColor(this.getResources().getColor(R.color.colorAccentBK));
                    } else {
                        bubbleView.setCardBackgroundColor(-1);
                    }
                }

            }
        }
    }

    /**
     * Counts each scheduled download in totalCount before starting it, so the progress bar max set
     * in onResponseData covers all files requested in one reply.
     */
    public final void downloadAudio(String url, String savePath) {
        ++totalCount;
        FileDownloadTask loader = new FileDownloadTask(new DownloadCallback(1, this));
        loader.executeOnExecutor(taskExecutor, new String[]{url, savePath});
    }

    /**
     * Accepts a name only if it resolves strictly below dir: for dir ".../mp3/", "a.mp3" passes,
     * while "../x" or an empty name resolves to dir itself or outside it and fails.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            // Appending the separator stops a sibling such as ".../mp3extra/a" from matching the
            // prefix ".../mp3".
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            // Any error resolving the paths counts as outside the folder, so the name is rejected.
            return false;
        }
    }
}
