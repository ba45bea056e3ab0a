/*
 * Builds a tips dialog with six word labels, three tvw labels filled from s, t and u and three tvh
 * labels filled from x, y and z. Each label shows its string, or is hidden when that string is
 * empty. Above them sits an animated title picked at random from IconIdTable.iconIdsC. Callers
 * reach the built dialog and tipsView through the public final fields.
 */
package app.game.dialog;

import app.audio.recording.IconIdTable;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.games.gameCross;
import com.brineria.xgntbkt.utilitis.GifView;

import java.util.Objects;
import java.util.Random;

public class GameTipsDialog {

    public final Dialog dialog;
    public final View tipsView;
    public final TipsCloseListener listener;

    @SuppressLint("InflateParams")
    public GameTipsDialog(Context fakeContext, String s, String t, String u, String x, String y, String z, TipsCloseListener closeListener) {
        tipsView = LayoutInflater.from(fakeContext).inflate(R.layout.dialog_gametips, null);
        dialog = new Dialog(fakeContext, R.style.DialogTools);
        // Each of the six strings must be non-null, because equals is called on it directly. Only
        // the empty string hides a label.
        if(s.equals(""))
            tipsView.findViewById(R.id.tvwWord1).setVisibility(View.GONE);
        else
            ((TextView) tipsView.findViewById(R.id.tvwWord1)).setText(s);
        if(t.equals(""))
            tipsView.findViewById(R.id.tvwWord2).setVisibility(View.GONE);
        else
            ((TextView) tipsView.findViewById(R.id.tvwWord2)).setText(t);
        if(u.equals(""))
            tipsView.findViewById(R.id.tvwWord3).setVisibility(View.GONE);
        else
            ((TextView) tipsView.findViewById(R.id.tvwWord3)).setText(u);

        // The tvh labels follow the same rule as the tvw labels above.
        if(x.equals(""))
            tipsView.findViewById(R.id.tvhWord1).setVisibility(View.GONE);
        else
            ((TextView) tipsView.findViewById(R.id.tvhWord1)).setText(x);
        if(y.equals(""))
            tipsView.findViewById(R.id.tvhWord2).setVisibility(View.GONE);
        else
            ((TextView) tipsView.findViewById(R.id.tvhWord2)).setText(y);
        if(z.equals(""))
            tipsView.findViewById(R.id.tvhWord3).setVisibility(View.GONE);
        else
            ((TextView) tipsView.findViewById(R.id.tvhWord3)).setText(z);
        GifView ivTitle = tipsView.findViewById(R.id.ivTitle);
        // nextInt(length) gives an index from 0 to length minus 1. An empty iconIdsC would make
        // nextInt throw.
        ivTitle.setMovieResource(IconIdTable.iconIdsC[new Random().nextInt(IconIdTable.iconIdsC.length)]);

        Button btBack = tipsView.findViewById(R.id.btBack);

        this.listener = closeListener;
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed only while it is showing. After that, requireNonNull
                // throws if no close listener was supplied.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    Objects.requireNonNull(listener);
                }
            }
        });

    }

    public interface TipsCloseListener {
    }
}
