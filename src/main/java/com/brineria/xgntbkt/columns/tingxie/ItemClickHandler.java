/*
 * Routes a tapped list row according to the type of the page that owns the list, reading the row's
 * item from the adapter where a branch needs it. Dictation pages reset their round counter and
 * play the tapped position. Phonetic pages play the item's sound on a MediaPlayer kept in a page
 * field, which play creates once and then resets for each tap. The remaining branches mark an
 * option, open a unit, play a phonics letter or start a video activity.
 */
package com.brineria.xgntbkt.columns.tingxie;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.AdapterView;

import app.audio.recording.PurchaseDialog;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.phonetic.PhoneticExercise;
import com.brineria.xgntbkt.columns.phonetic.PhoneticRead;
import com.brineria.xgntbkt.columns.phonetic.PhoneticSayfast;
import com.brineria.xgntbkt.columns.pindu.PDHome;
import com.brineria.xgntbkt.columns.pindu.PDMain;
import com.brineria.xgntbkt.columns.wordvideo.FilmPlayPortrait;
import com.brineria.xgntbkt.columns.wordvideo.WordvideoList;

import java.io.IOException;

import helpers.AppUtils;
import model.ExerciseItem;
import model.OptionItem;
import models.PhoneticSubItem;
import models.UnitInfo;

/**
 * A tapped list row of an older page: a dictation word plays from its first round (0 online, 1
 * paper); a phonetic example line or practice item plays its sound (20, 21); a choice option is
 * marked right or wrong (19); a phonics unit opens its letters unless it is locked (23); a phonics
 * letter plays (24); a word opens its video in the portrait player (9).
 */
public class ItemClickHandler implements AdapterView.OnItemClickListener {
    private final int id;
    private final Object page;

    public ItemClickHandler(int id, Object page) {
        this.id = id;
        this.page = page;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        // The item is fetched before the branch, and the casts below assume each page's adapter
        // holds that page's item type; any other type throws ClassCastException.
        Object item = parent.getItemAtPosition(position);
        if (page instanceof DtWordOnline) {
            ((DtWordOnline) page).playMode = 0;
            DtWordOnline.playWord((DtWordOnline) page, position, true);
        } else if (page instanceof DtWordPaper) {
            ((DtWordPaper) page).repeatCycle = 0;
            DtWordPaper.playWord((DtWordPaper) page, position);
        } else if (page instanceof PhoneticRead) {
            PhoneticRead read = (PhoneticRead) page;
            // The returned player is stored back, so the next tap resets this player instead of
            // making another MediaPlayer.
            read.mediaPlayer = play(read.mediaPlayer, MainApp.getProxyUrl(((PhoneticSubItem) item).audio));
        } else if (page instanceof PhoneticSayfast) {
            PhoneticSayfast sayfast = (PhoneticSayfast) page;
            sayfast.player = play(sayfast.player, adapters.ItemAdapter.audioPath((ExerciseItem) item));
        } else if (page instanceof PhoneticExercise) {
            PhoneticExercise exercise = (PhoneticExercise) page;
            OptionItem option = (OptionItem) item;
            // An option can be picked only once; a second tap on it plays no sound and changes
            // nothing.
            if (!option.selected) {
                option.selected = true;
                if (option.correct) exercise.activity.playRightSound(); else exercise.activity.playWrongSound();
                exercise.wordVideoView.notifyDataSetChanged();
            }
        } else if (page instanceof PDHome) {
            UnitInfo unit = (UnitInfo) item;
            // A state of zero or below counts as locked: the purchase dialog shows and nothing
            // else changes.
            if (unit.state <= 0) {
                new PurchaseDialog(view.getContext()).show();
                return;
            }
            AppUtils.sheetId = unit.id;
            AppUtils.pageTitle = unit.name;
            ((PDHome) page).activity.navController.navigate(R.id.id_pdmain);
        } else if (page instanceof PDMain) {
            ((PDMain) page).playItem(position);
        } else if (page instanceof WordvideoList) {
            WordvideoList list = (WordvideoList) page;
            TextbookSentences.PreparedListener word = (TextbookSentences.PreparedListener) item;
            Intent intent = new Intent(list.activity, FilmPlayPortrait.class);
            // The URL is the item's sound plus a filename parameter holding its audio, passed
            // through the proxy mapping; the wordId becomes the title extra.
            intent.putExtra("url", MainApp.getProxyUrl(word.sound + "&filename=" + word.audio));
            intent.putExtra("title", word.wordId);
            list.startActivity(intent);
        }
    }

    /** Plays path on player, made or reset here; returns the player. */
    private static MediaPlayer play(MediaPlayer player, String path) {
        if (player == null) {
            player = new MediaPlayer();
        } else {
            player.reset();
        }
        try {
            player.setDataSource(path);
            // prepareAsync returns at once and playback begins in the prepared callback, so the UI
            // thread does not wait while the source loads.
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be set is only logged; the player is still returned but stays
            // unprepared, so nothing plays.
            e.printStackTrace();
        }
        return player;
    }
}
