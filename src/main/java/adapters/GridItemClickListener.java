package adapters;

import android.view.View;
import android.widget.AdapterView;

import app.audio.recording.PurchaseDialog;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.diandu.Diandu2Unit;
import com.brineria.xgntbkt.columns.diandu.DianduMain;
import com.brineria.xgntbkt.columns.diandu.DianduSection;
import com.brineria.xgntbkt.columns.diandu.DianduUnit;
import com.brineria.xgntbkt.columns.letter.LetterInduction;
import com.brineria.xgntbkt.columns.letter.LetterUnit;
import com.brineria.xgntbkt.columns.letter.LetterWords;
import com.brineria.xgntbkt.columns.pattern.UnitInfo;
import com.brineria.xgntbkt.columns.tingxie.DtTextOnline;
import com.brineria.xgntbkt.columns.tingxie.DtTextPaper;
import com.brineria.xgntbkt.columns.wordunit.AbdcUnit;
import com.brineria.xgntbkt.userdata.SectionData;

import helpers.AppUtils;
import state.CurrentLetter;

/**
 * A tapped row of an older page: a unit that is not open asks for the purchase; an open one
 * becomes the current unit (point-reading units then show their sections, word units are ticked
 * for study); a section opens its dialog; a letter plays; a letter unit opens its words (or, with
 * no letter, the letter introduction); a word opens the word player; a dictation sentence plays;
 * a dialog sentence plays.
 */
public class GridItemClickListener implements AdapterView.OnItemClickListener {
    private final Object page;
    private final int id;

    public GridItemClickListener(Object page, int id) {
        this.page = page;
        this.id = id;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        Object item = parent.getItemAtPosition(position);
        if (page instanceof DianduUnit || page instanceof Diandu2Unit || page instanceof AbdcUnit) {
            UnitInfo unit = (UnitInfo) item;
            if (unit.userType <= 0) {
                new PurchaseDialog(view.getContext()).show();
                return;
            }
            if (page instanceof AbdcUnit) {
                unit.ischecked = !unit.ischecked;
                if (unit.ischecked) MainApp.settings.currentUnit = unit;
                ((AbdcUnit) page).unitAdapter.notifyDataSetChanged();
                AbdcUnit.updateSelectedCount((AbdcUnit) page);
                return;
            }
            MainApp.settings.currentUnit = unit;
            ((app.audio.recording.TaskExecutors) page).activity.navController.navigate(R.id.id_diandusection);
        } else if (page instanceof DianduSection) {
            ((DianduSection) page).unitInfo.m_cursection = (SectionData) item;
            ((DianduSection) page).activity.navController.navigate(R.id.id_diandumain);
        } else if (page instanceof DianduMain) {
            ((DianduMain) page).playDialog(position, true);
        } else if (page instanceof LetterInduction) {
            ((LetterInduction) page).playLetter(position);
        } else if (page instanceof LetterUnit) {
            models.UnitInfo unit = (models.UnitInfo) item;
            LetterUnit letterUnit = (LetterUnit) page;
            if (unit.lockState <= 0) {
                new PurchaseDialog(view.getContext()).show();
            } else if (unit.code == null || unit.code.isEmpty()) {
                letterUnit.activity.navController.navigate(R.id.id_letterinduction);
            } else {
                CurrentLetter.letter = unit.name;
                CurrentLetter.letterCode = unit.code;
                letterUnit.activity.navController.navigate(R.id.id_letterwords);
            }
        } else if (page instanceof LetterWords) {
            AppUtils.letterWords = ((LetterWords) page).wordItems;
            AppUtils.letterIndex = position;
            ((LetterWords) page).activity.navController.navigate(R.id.id_lettermain);
        } else if (page instanceof DtTextOnline) {
            DtTextOnline f = (DtTextOnline) page;
            f.playIndex = 0;
            DtTextOnline.playItem(f, position, true);
        } else if (page instanceof DtTextPaper) {
            DtTextPaper f = (DtTextPaper) page;
            f.playIndex = 0;
            DtTextPaper.PlayItem(f, position);
        }
    }
}
