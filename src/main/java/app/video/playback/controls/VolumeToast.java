/*
 * Shows a volume level as a toast whose view holds a VolumnView; the toast and view are built on
 * the first show and reused, so later calls only update the progress and show again.
 */
package app.video.playback.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.video.VolumnView;

public class VolumeToast
{
    public Context context;

    public Toast toast;

    public VolumnView volumeView;

    public VolumeToast(Context context) {
        this.context = context;
    }

    public void show(float progress)
    {
        if (this.toast == null)
        {
            this.toast = new Toast(context);
            View v = LayoutInflater.from(this.context).inflate(R.layout.vv_ling, null);
            this.volumeView = (VolumnView)v.findViewById(R.id.volumnView);
            this.toast.setView(v);
            // Gravity 80 is Gravity.BOTTOM with a 100 px offset up; duration 0 is
            // Toast.LENGTH_SHORT.
            this.toast.setGravity(80, 0, 100);
            this.toast.setDuration(0);
        }
        this.volumeView.setProgress(progress);
        this.toast.show();
    }
}
