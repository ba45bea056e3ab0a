package com.brineria.xgntbkt;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Host support: Robolectric's DownloadManager answers queries with a cursor that lacks isLast(), which
 * SplashActivity's progress loop calls; the same rows are handed over in a MatrixCursor.
 */
@Implements(DownloadManager.class)
public class DownloadCursorShadow extends ShadowDownloadManager {
    private static final String[] COLUMNS = {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LOCAL_URI};

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        Cursor rows = super.query(query);
        MatrixCursor copy = new MatrixCursor(COLUMNS);
        for (boolean more = rows.moveToFirst(); more; more = rows.moveToNext()) {
            copy.addRow(new Object[]{rows.getInt(rows.getColumnIndex(COLUMNS[0])), rows.getLong(rows.getColumnIndex(COLUMNS[1])),
                    rows.getLong(rows.getColumnIndex(COLUMNS[2])), rows.getString(rows.getColumnIndex(COLUMNS[3]))});
        }
        rows.close();
        return copy;
    }
}
