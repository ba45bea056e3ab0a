package com.brineria.xgntbkt.columns.games;

import app.ui.common.base.BaseFragment;
import app.ui.common.base.HttpRequestTask;
import app.game.dialog.GameCrossClickListener;
import app.game.dialog.GameHomeClickListener;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brineria.xgntbkt.R;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * Game menu page. Its two entries become clickable only once the game parameters are loaded.
 */
public class gameHome extends BaseFragment {

    public LinearLayout linkLayout;
    public LinearLayout crossWordLayout;

    public gameHome() {
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        this.pageName = "GameHome";
        this.layoutId = R.layout.fragment_gamehome;
        return layoutInflater.inflate(this.layoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        linkLayout = this.rootView.findViewById(R.id.llLinkLink);
        crossWordLayout = this.rootView.findViewById(R.id.llCrossWord);
        // Game parameters are loaded once; the entries become clickable afterwards
        if (!this.activity.isSpokenMode) {
            HashMap<String, String> params = new HashMap<>();
            // Request code 103 is the one matched in onHttpResult.
            new HttpRequestTask("https://service.example/v3/game/gamepara", 103, params, this.activity)
                    .executeOnExecutor(BaseFragment.taskExecutor);
        } else {
            linkLayout.setOnClickListener(new GameHomeClickListener(this));
            crossWordLayout.setOnClickListener(new GameCrossClickListener(this));
        }
        ((ImageView) this.rootView.findViewById(R.id.ivLinkLink)).setImageResource(R.drawable.pic_link);
        ((ImageView) this.rootView.findViewById(R.id.ivCrossword)).setImageResource(R.drawable.pic_cross);
    }

    @Override
    public void onHttpResult(int unitStatus, String writeStatus, JSONArray resultArray, String errorInfo, byte[] responseData) {
        if (unitStatus == 103) {
            // On a null or empty reply the flag stays false and the entries get no click
            // listeners. The request is then sent again on the next visit.
            if (resultArray != null && resultArray.length() > 0) {
                JSONArray itemArray = resultArray.optJSONArray(0);
                // Each score field falls back to its own default when missing from the reply.
                this.activity.passScoreBase = itemArray.optInt(0, 60);
                this.activity.passScoreLow = itemArray.optInt(1, 95);
                this.activity.passScoreMax = itemArray.optInt(2, 120);
                this.activity.passScoreHigh = itemArray.optInt(3, 95);
                this.activity.passScoreMid = itemArray.optInt(4, 70);
                this.activity.passScoreTop = itemArray.optInt(5, 98);
                // Setting the flag lets later visits attach the listeners directly without another
                // request.
                this.activity.isSpokenMode = true;
                this.linkLayout.setOnClickListener(new GameHomeClickListener(this));
                this.crossWordLayout.setOnClickListener(new GameCrossClickListener(this));
            }
        }
    }

    @Override
    public void onDestroyPage() {
        destroyed = true;
    }
}
