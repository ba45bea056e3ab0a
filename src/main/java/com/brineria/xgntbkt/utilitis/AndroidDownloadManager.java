/*
 * Wraps the system DownloadManager for a single file saved in the app's external Downloads folder.
 * download notifies onPrepare, queues the request and registers a receiver for completion
 * broadcasts. The receiver reacts only to this download's id, unregisters itself, reads the status
 * row through getCursor, and reports success with the file path or a failure. getCursor and getUri
 * need download to have run first, because the manager and the id are set there.
 */
package com.brineria.xgntbkt.utilitis;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.brineria.xgntbkt.MainApp;

import java.io.File;

/**
 * Downloads one file through the system DownloadManager into the app's external Downloads folder
 * under the given name, and tells the listener when it has finished.
 */
public class AndroidDownloadManager {
    public interface AndroidDownloadManagerListener {
        void onPrepare();

        void onSuccess(String path, long id);

        void onFailed(Throwable e);
    }

    private final Context context;
    private final String url;
    private final String name;
    private final String path;
    private DownloadManager downloadManager;
    private AndroidDownloadManagerListener listener;
    /**
     * The id stays -1 until download queues the request; completion broadcasts that carry any
     * other id are ignored.
     */
    private long downloadId = -1;

    public AndroidDownloadManager(Context context, String url, String name) {
        this.context = context;
        this.url = url;
        this.name = name;
        // The path uses the same folder and name that download gives the request, so onSuccess
        // reports where the file lands.
        this.path = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name).getAbsolutePath();
    }

    public void setListener(AndroidDownloadManagerListener listener) {
        this.listener = listener;
    }

    /** Queues the download and returns its id; the listener hears onSuccess or onFailed when it ends. */
    public long download() {
        if (listener != null) listener.onPrepare();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(MainApp.mapUrl(url)));
        request.setTitle(name);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name);
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33, a receiver registered at runtime must state whether it is exported, while
        // older versions take no flag. Registering before the enqueue means the completion
        // broadcast is not missed.
        if (Build.VERSION.SDK_INT >= 33)
            context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else
            context.getApplicationContext().registerReceiver(receiver, filter);
        downloadId = downloadManager.enqueue(request);
        return downloadId;
    }

    /** The DownloadManager row of this download (status, bytes so far, total size); the caller closes it. */
    public Cursor getCursor() {
        return downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
    }

    public Uri getUri() {
        return downloadManager.getUriForDownloadedFile(downloadId);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Completion broadcasts also arrive for other downloads, so the id check keeps their
            // completions from being taken as this one's.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;
            context.getApplicationContext().unregisterReceiver(this);
            // The status stays -1 when no row comes back, so a download the manager no longer
            // lists is reported as a failure with status -1.
            int status = -1;
            Cursor cursor = getCursor();
            if (cursor != null) {
                if (cursor.moveToFirst())
                    status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                cursor.close();
            }
            if (listener == null) return;
            if (status == DownloadManager.STATUS_SUCCESSFUL) listener.onSuccess(path, downloadId);
            else listener.onFailed(new Exception("download failed: status " + status));
        }
    };
}
