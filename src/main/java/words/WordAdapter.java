/*
 * Builds each row of a word list from the item_words layout. Kind 0 reads WordItem2 entries with
 * pictures from the letter page's audio folder; any other kind reads PreparedListener entries with
 * pictures from the word-video page's image folder.
 */
package words;

import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.letter.LetterWords;
import com.brineria.xgntbkt.columns.wordvideo.WordvideoList;

import java.io.File;
import java.util.ArrayList;

import TextbookSentences.PreparedListener;
import adapters.RowAdapter;
import models.WordItem2;

/** Words with their picture: a letter's words (kind 0, LetterWords) or a unit's word videos (kind 4, WordvideoList). */
public class WordAdapter extends RowAdapter {
    private final Object page;
    private final int kind;

    public WordAdapter(Object page, ArrayList items, int kind) {
        super(items);
        this.page = page;
        this.kind = kind;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_words, parent, false);
        String picture;
        if (kind == 0) {
            WordItem2 word = (WordItem2) items.get(position);
            ((TextView) row.findViewById(R.id.tvWord)).setText(word.word);
            ((TextView) row.findViewById(R.id.tvWordcn)).setText(word.phonetic);
            // For kind 0 the second line is the phonetic text, and the picture path is the folder
            // plus the image name; for example, "dir/" and "cat.png" give "dir/cat.png".
            picture = ((LetterWords) page).audioDir + word.imageName;
        } else {
            PreparedListener word = (PreparedListener) items.get(position);
            ((TextView) row.findViewById(R.id.tvWord)).setText(word.wordId + "  " + word.phonetic);
            ((TextView) row.findViewById(R.id.tvWordcn)).setText(Html.fromHtml(word.meaning));
            picture = ((WordvideoList) page).imageDirPath + word.image;
        }
        // The play marker shows only for kind 4; kind 0 and any other kind hide it.
        row.findViewById(R.id.ivclickplay).setVisibility(kind == 4 ? View.VISIBLE : View.GONE);
        // A missing picture file leaves the image view as it was inflated.
        if (new File(picture).isFile()) {
            ((ImageView) row.findViewById(R.id.ivWord)).setImageBitmap(BitmapFactory.decodeFile(picture));
        }
        return row;
    }
}
