/*
 * Builds a non-cancelable end-of-game dialog that shows a finish time and a success rate under an
 * animated title picked at random from IconIdTable. The status argument picks the layout: 1 keeps
 * both buttons, and any other value hides the next button and the middle spacer. Each button
 * dismisses the dialog and then reports to the ResultListener, false for back and true for next.
 * Callers construct it first and then call show(), which attaches the view and displays it.
 */
package app.game.dialog;

import app.audio.recording.IconIdTable;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.GifView;

import java.util.Random;

public class GameFinishDialog {

    public Dialog dialog;
    public View contentView;
    public ResultListener listener;

    @SuppressLint("InflateParams")
    public GameFinishDialog(Context fakeContext, String finishTime, String successRate, int status, ResultListener listener) {
        // The view is inflated without a parent and is only attached to the dialog window in
        // show().
        contentView = LayoutInflater.from(fakeContext).inflate(R.layout.dialog_gamefinishlink, null);
        dialog = new Dialog(fakeContext, R.style.DialogTools);
        ((TextView) contentView.findViewById(R.id.tvTime)).setText(finishTime);
        ((TextView) contentView.findViewById(R.id.tvRate)).setText(successRate);
        Button btBack = contentView.findViewById(R.id.btBack);
        Button btNext = contentView.findViewById(R.id.btNext);

        this.listener = listener;
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The isShowing check stops a repeated tap after dismissal from reporting a second
                // result.
                if (dialog!=null && dialog.isShowing()) {
                    dialog.dismiss();
                    GameFinishDialog.this.listener.onResult(false);
                }
            }
        });
        // Only status 1 wires the next button. On the other paths it gets no listener and is
        // hidden.
        if(status==1) {
            GifView ivTitle = contentView.findViewById(R.id.ivTitle);
            ivTitle.setMovieResource(IconIdTable.iconIdsC[new Random().nextInt(IconIdTable.iconIdsC.length)]);
            btNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog!=null && dialog.isShowing()) {
                        dialog.dismiss();
                        GameFinishDialog.this.listener.onResult(true);
                    }
                }
            });
        }else {
            // Status -1 draws its title from iconIdsD, while 1 and every other value draw from
            // iconIdsC.
            if(status==-1){
                GifView ivTitle = contentView.findViewById(R.id.ivTitle);
                ivTitle.setMovieResource(IconIdTable.iconIdsD[new Random().nextInt(IconIdTable.iconIdsD.length)]);
            }else{
                GifView ivTitle = contentView.findViewById(R.id.ivTitle);
                ivTitle.setMovieResource(IconIdTable.iconIdsC[new Random().nextInt(IconIdTable.iconIdsC.length)]);
            }
            ((Space)contentView.findViewById(R.id.spMiddle)).setVisibility(View.GONE);
            // Both the spacer and the next button are set to GONE, so neither of them takes any
            // layout space.
            btNext.setVisibility(View.GONE);
        }

    }

    public void show(){
        // Without a window nothing is shown, and no result is ever reported.
        if (dialog!=null && dialog.getWindow()!=null) {
            dialog.getWindow().setContentView(contentView);
            // Width is MainApp.screenWidth times 0.88, truncated, so 1000 gives 880. Height wraps
            // the content.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Because it can't be cancelled, the back key or an outside touch can't close it, so
            // it ends only through a button and its listener call.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public interface ResultListener {
        /**
         * b is true only from the next button and false from the back button.
         */
        void onResult(boolean b);
    }
}
