package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.audio.recording.AudioRecorder;
import app.support.util.helper.misc.AppConfig;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.diandu.Diandu2Unit;
import com.brineria.xgntbkt.columns.diandu.DianduSection;
import com.brineria.xgntbkt.columns.diandu.DianduUnit;
import com.brineria.xgntbkt.columns.pattern.UnitInfo;
import com.brineria.xgntbkt.columns.phonetic.PhoneticExercise;
import com.brineria.xgntbkt.columns.phonetic.PhoneticFollow;
import com.brineria.xgntbkt.userdata.SectionData;

import java.io.File;
import java.util.ArrayList;

import TextbookSentences.SentenceItem;
import TextbookSentences.WordItem;
import model.ExerciseItem;
import model.LetterItem;
import model.OptionItem;
import models.PhoneticSubItem;

/**
 * The rows of the older pages' lists and grids, drawn from what each row holds: units (a lock on
 * those not open, "free" on free ones), sections, letters, the dictation items (numbered with their
 * hint, the playing one marked), and the phonetic example lines, practice items and options.
 */
public class ItemAdapter extends RowAdapter {
    private Object page;
    private int kind;

    public ItemAdapter(Object page, Context context, ArrayList items) {
        super(context, items);
        this.page = page;
    }

    public ItemAdapter(Context context, ArrayList items) {
        this(null, context, items);
    }

    /** Items and inflater are set by the caller. */
    public ItemAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = items.get(position);
        if (item instanceof UnitInfo) return unitRow((UnitInfo) item, parent);
        if (item instanceof models.UnitInfo) return sheetRow((models.UnitInfo) item, parent);
        if (item instanceof SectionData) return sectionRow((SectionData) item, parent);
        if (item instanceof LetterItem) {
            LetterItem letter = (LetterItem) item;
            TextView cell = (TextView) inflater.inflate(R.layout.item_letter, parent, false);
            cell.setText(letter.letter.isEmpty() ? letter.title : letter.letter);
            cell.setSelected(page instanceof com.brineria.xgntbkt.columns.letter.LetterInduction
                    ? ((com.brineria.xgntbkt.columns.letter.LetterInduction) page).selectedIndex == position : letter.selected);
            cell.setBackgroundColor(cell.isSelected() ? Color.rgb(255, 200, 80) : Color.TRANSPARENT);
            return cell;
        }
        if (item instanceof WordItem || item instanceof SentenceItem) {
            View row = inflater.inflate(R.layout.item_words, parent, false);
            boolean playing = item instanceof WordItem ? ((WordItem) item).highlighted : ((SentenceItem) item).playing;
            ((TextView) row.findViewById(R.id.tvWord)).setText((position + 1) + ".");
            ((TextView) row.findViewById(R.id.tvWordcn)).setText(item instanceof WordItem ? ((WordItem) item).translation : ((SentenceItem) item).phonetic);
            row.setBackgroundResource(playing ? R.drawable.shape_textview_p : R.drawable.shape_textview);
            row.findViewById(R.id.ivclickplay).setVisibility(playing ? View.VISIBLE : View.GONE);
            return row;
        }
        View row = inflater.inflate(R.layout.item_phonetic, parent, false);
        TextView first = row.findViewById(R.id.tvWord);
        TextView second = row.findViewById(R.id.tvPhonetic);
        TextView third = row.findViewById(R.id.tvWordcn);
        row.findViewById(R.id.hf_iv).setVisibility(View.GONE);
        row.findViewById(R.id.ivRecord).setVisibility(View.GONE);
        if (item instanceof PhoneticSubItem) {
            PhoneticSubItem sub = (PhoneticSubItem) item;
            first.setText(Html.fromHtml(sub.title));
            second.setText(sub.subtitle);
            third.setText(sub.translation);
            row.findViewById(R.id.hf_iv).setVisibility(View.VISIBLE);
        } else if (item instanceof ExerciseItem) {
            ExerciseItem exercise = (ExerciseItem) item;
            first.setText(exercise.word);
            second.setText(exercise.phonetic);
            third.setText(exercise.translation);
            if (page instanceof PhoneticFollow) {
                ImageView play = row.findViewById(R.id.hf_iv);
                ImageView record = row.findViewById(R.id.ivRecord);
                play.setVisibility(View.VISIBLE);
                record.setVisibility(View.VISIBLE);
                play.setOnClickListener(v -> PhoneticFollow.playAudio((PhoneticFollow) page, audioPath(exercise), play));
                record.setOnClickListener(v -> record((PhoneticFollow) page, exercise, record));
            }
        } else if (item instanceof OptionItem) {
            OptionItem option = (OptionItem) item;
            first.setText(option.text);
            second.setText("");
            third.setText(option.selected ? option.answer : "");
            if (option.selected) {
                row.setBackgroundColor(option.correct ? Color.rgb(200, 240, 200) : Color.rgb(250, 210, 210));
            }
        }
        return row;
    }

    /**
     * PhoneticFollow's record icon: the first tap records the learner into the recordings folder,
     * the second ends it and plays it back.
     */
    private static void record(PhoneticFollow page, ExerciseItem item, ImageView icon) {
        AudioRecorder recorder = AudioRecorder.InstanceHolder.INSTANCE;
        String path = page.recordPath + item.itemId;
        if (page.audioHelper == null) {
            page.audioHelper = recorder;
            icon.setImageResource(R.drawable.ic_record_u);
            page.activity.askPermissions(1, (requestCode, results) -> {
                if (results.length > 0 && results[0] == 0) recorder.recordTo(path, () -> {
                    AppConfig.convertPcmToWav(path + "_out.pcm", path + ".wav", true);
                    icon.post(() -> PhoneticFollow.playAudio(page, path + ".wav", icon));
                });
            }, android.Manifest.permission.RECORD_AUDIO);
        } else {
            page.audioHelper = null;
            icon.setImageResource(R.drawable.ic_record);
            recorder.stop();
        }
    }

    /** A practice item's sound: the stored copy, else its URL. */
    public static String audioPath(ExerciseItem item) {
        String path = MainApp.filesDir + "/videocache/" + MainApp.settings.selectedGroupId + "_" + item.prevButton;
        File file = new File(path);
        return file.isFile() && file.length() > 0 ? path : MainApp.getProxyUrl(item.nextButton + "&filename=" + item.prevButton);
    }

    private View unitRow(UnitInfo unit, ViewGroup parent) {
        if (page instanceof com.brineria.xgntbkt.columns.wordunit.AbdcUnit) {
            View row = inflater.inflate(R.layout.item_abdcunit, parent, false);
            ((CheckBox) row.findViewById(R.id.cbUnit)).setChecked(unit.ischecked);
            ((TextView) row.findViewById(R.id.tven)).setText(unit.fullName);
            ((TextView) row.findViewById(R.id.tvcn)).setText(unit.wordcount + "个单词");
            row.findViewById(R.id.tvFree).setVisibility(unit.userType > 0 && unit.userType < 100 ? View.VISIBLE : View.INVISIBLE);
            return row;
        }
        LinearLayout row = (LinearLayout) inflater.inflate(R.layout.item_smallpicture_unit, parent, false);
        ((TextView) row.findViewById(R.id.tven)).setText(unit.fullName);
        ((TextView) row.findViewById(R.id.tvcn)).setText(unit.namecn);
        ImageView face = row.findViewById(R.id.ivUnitface);
        Bitmap picture = picture(page instanceof DianduUnit ? ((DianduUnit) page).unitDir : ((Diandu2Unit) page).unitDir, unit.photo);
        if (page instanceof DianduUnit) {
            DianduUnit.applyLockState((DianduUnit) page, picture, unit.userType, face, row);
        } else {
            Diandu2Unit.applyLockIcon((Diandu2Unit) page, picture, unit.userType, face, row);
        }
        return row;
    }

    private View sheetRow(models.UnitInfo unit, ViewGroup parent) {
        View row = inflater.inflate(R.layout.item_smallpicture_unit, parent, false);
        ((TextView) row.findViewById(R.id.tven)).setText(unit.name);
        ((TextView) row.findViewById(R.id.tvcn)).setText(page != null ? unit.code : unit.subtitle);
        int state = page != null ? unit.lockState : unit.state;
        ((ImageView) row.findViewById(R.id.ivUnitface)).setImageResource(state <= 0 ? R.drawable.ic_locked : R.drawable.ic_launcher);
        row.findViewById(R.id.tvFree).setVisibility(state > 0 && state < 100 ? View.VISIBLE : View.INVISIBLE);
        return row;
    }

    private View sectionRow(SectionData section, ViewGroup parent) {
        View row = inflater.inflate(R.layout.item_smallpicture_unit, parent, false);
        ((TextView) row.findViewById(R.id.tven)).setText(section.sectionname);
        ((TextView) row.findViewById(R.id.tvcn)).setText(section.sectioncn);
        Bitmap picture = picture(((DianduSection) page).sectionDir, section.photo);
        ((ImageView) row.findViewById(R.id.ivUnitface)).setImageBitmap(picture);
        return row;
    }

    /** The stored picture of that name in folder, else the app icon. */
    private Bitmap picture(String folder, String name) {
        File file = new File(folder + name);
        Bitmap bitmap = name != null && !name.isEmpty() && file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
        return bitmap != null ? bitmap : BitmapFactory.decodeResource(inflater.getContext().getResources(), R.drawable.ic_launcher);
    }
}
