/*
 * Sends the user to the system page for allowing installs from unknown sources for this app, then
 * closes the prompt dialog.
 */
package app.pattern.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.brineria.xgntbkt.columns.settings.sysInfo;

import app.common.text.AudioConverter;

public class UnknownSourcesListener implements DialogInterface.OnClickListener {
    public final sysInfo settings;

    public UnknownSourcesListener(sysInfo settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The package: URI scopes the settings page to this app's package name.
        Intent i = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse(AudioConverter.newBuilder("package:").append(settings.activity.getPackageName()).toString()));
        // Request code 3 is what the screen's result handler receives when the user comes back
        // from the settings page.
        settings.startActivityForResult(i, 3);
        settings.dialog.dismiss();
    }
}
