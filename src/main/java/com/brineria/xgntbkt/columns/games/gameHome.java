/*
 * Shows the game home screen with two entries, one for the link game and one for the crossword.
 * Their click listeners are attached only once the activity's m_stopSpeeking flag is set. If the
 * flag is already set they are attached at once; otherwise request 103 fetches six scoring
 * thresholds, and onResponseData stores them on the activity, sets the flag and then attaches the
 * listeners. Views created after that skip the request.
 */
package com.brineria.xgntbkt.columns.games;

import app.audio.recording.TaskExecutors;
import app.audio.recording.HttpRequestTask;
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

public class gameHome extends TaskExecutors {

    public LinearLayout linkLayout;
    public LinearLayout crossWordLayout;

    public gameHome() {
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        this.TAG = "GameHome";
        this.layoutId = R.layout.fragment_gamehome;
        return layoutInflater.inflate(this.layoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        linkLayout = this.rootView.findViewById(R.id.llLinkLink);
        crossWordLayout = this.rootView.findViewById(R.id.llCrossWord);
        // Game parameters are loaded once; the entries become clickable afterwards
        if (!this.activity.m_stopSpeeking) {
            // The request carries no parameters.
            HashMap<String, String> params = new HashMap<>();
            // Request code 103 is the one matched in onResponseData.
            new HttpRequestTask("https://service.example/v3/game/gamepara", 103, params, this.activity)
                    .executeOnExecutor(TaskExecutors.taskExecutor);
        } else {
            // The thresholds are already loaded, so no request is needed.
            linkLayout.setOnClickListener(new GameHomeClickListener(this));
            crossWordLayout.setOnClickListener(new GameCrossClickListener(this));
        }
        ((ImageView) this.rootView.findViewById(R.id.ivLinkLink)).setImageResource(R.drawable.pic_link);
        ((ImageView) this.rootView.findViewById(R.id.ivCrossword)).setImageResource(R.drawable.pic_cross);
    }

    @Override
    public void onResponseData(int unitStatus, String writeStatus, JSONArray resultArray, String errorInfo, byte[] responseData) {
        if (unitStatus == 103) {
            // A null or empty result leaves both entries without listeners for this view.
            if (resultArray != null && resultArray.length() > 0) {
                JSONArray itemArray = resultArray.optJSONArray(0);
                // Only the first row is read, and each missing entry falls back to its default, so
                // an empty row sets badMax to 60.
                this.activity.badMax = itemArray.optInt(0, 60);
                this.activity.badMin = itemArray.optInt(1, 95);
                this.activity.goodMax = itemArray.optInt(2, 120);
                this.activity.greatMin = itemArray.optInt(3, 95);
                this.activity.mediaMax = itemArray.optInt(4, 70);
                this.activity.AwesomeMin = itemArray.optInt(5, 98);
                // Setting the flag makes later views of this screen attach their listeners
                // directly.
                this.activity.m_stopSpeeking = true;
                this.linkLayout.setOnClickListener(new GameHomeClickListener(this));
                this.crossWordLayout.setOnClickListener(new GameCrossClickListener(this));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
    }
}
