/*
 * Shows a short bottom-anchored toast containing a volume indicator. One toast and its view are
 * built lazily and reused, so repeated calls update the same indicator.
 */
package com.brineria.xgntbkt.columns.video;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.brineria.xgntbkt.R;

public  class VolumnController {

    private Context context;
    private Toast toast;
    private VolumnView volumnView;

    public VolumnController(Context context) {
        this.context = context;
    }

    public void show(float p) {
        if (toast == null) {
            toast = new Toast(context);
            View view = LayoutInflater.from(context).inflate(R.layout.vv_ling, null);
            volumnView = (VolumnView) view.findViewById(R.id.volumnView);
            toast.setView(view);
            toast.setGravity(Gravity.BOTTOM, 0, 100);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        // p is passed straight to VolumnView with no range check here.
        volumnView.setProgress(p);
        toast.show();
    }

}
