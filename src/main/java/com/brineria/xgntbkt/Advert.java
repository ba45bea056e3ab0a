/*
 * Shows the first stored ad until a timer fires; openMain then starts MainActivity and closes this
 * screen, and onDestroy withdraws the timer.
 */
package com.brineria.xgntbkt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.brineria.xgntbkt.utilitis.UserInfo;

import java.io.File;

/**
 * Shown after the splash when there are ads: the first ad's image from filesDir/advs for AdvTime
 * seconds (tap opens its link), then MainActivity.
 */
public class Advert extends Activity {
    private final Handler handler = new Handler();
    private final Runnable openMain = new Runnable() {
        @Override
        public void run() {
            // NEW_TASK with CLEAR_TASK empties the task before MainActivity starts, so no earlier
            // screen stays under it.
            startActivity(new Intent(Advert.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advert);

        // Defaults to 3 seconds. An AdvTime of " 5 " becomes 5 after trim, while a non-number is
        // printed and leaves 3.
        int seconds = 3;
        try {
            String advTime = MainApp.settings.stringSettings.get("AdvTime");
            if (advTime != null) seconds = Integer.parseInt(advTime.trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        ImageView ivAdvert = findViewById(R.id.ivAdvert);
        // Without ads the image is never set and has no click handler; only the timer runs.
        if (MainApp.m_User.advList != null && MainApp.m_User.advList.size() > 0) {
            final UserInfo.advInfo adv = MainApp.m_User.advList.get(0);
            File image = new File(MainApp.filesDir + "/advs/" + adv.advertimg);
            // A missing image file leaves the layout's own image, but a tap still opens the link.
            if (image.isFile()) ivAdvert.setImageBitmap(BitmapFactory.decodeFile(image.getAbsolutePath()));
            ivAdvert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A link of three characters or fewer counts as none. A link that no app can
                    // open gives a toast instead of a crash.
                    if (adv.advertlink == null || adv.advertlink.length() <= 3) return;
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adv.advertlink)));
                    } catch (Exception e) {
                        Toast.makeText(Advert.this, "无法打开链接。", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        // The product is computed as a long: an AdvTime of 5 waits 5000 ms.
        handler.postDelayed(openMain, seconds * 1000L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the callback stops a destroyed screen from later starting MainActivity.
        handler.removeCallbacks(openMain);
    }
}
