/*
 * Keeps the download list in a SQLite table so it lasts across restarts. The single eagerly built
 * instance must get init before any read or write, and after that each call opens the database
 * through the helper. Rows are keyed by id. Insert writes every column and replaces a row with the
 * same id, while update rewrites only path and status. Reads rebuild Downloadable objects with no
 * callback and a notification id of 0.
 */
package com.dormenix.agentapp.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DownLoadDataBase {
    private static final String TABLE = "downloadable";

    private static DownLoadDataBase ourInstance = new DownLoadDataBase();

    private Context context;
    private SQLiteOpenHelper helper;

    public static DownLoadDataBase getInstance() {
        return ourInstance;
    }

    private DownLoadDataBase() {
    }

    public void init(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Calling init again with any context of the same application keeps the existing helper;
        // only a different application context replaces it.
        if (applicationContext == this.context) {
            return;
        }
        this.context = applicationContext;
        // The file is download.db at schema version 1; the helper creates the table the first time
        // the database is opened, not here.
        this.helper = new SQLiteOpenHelper(applicationContext, "download.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, name TEXT, url TEXT, icon TEXT,"
                        + " path TEXT, status INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public List<Downloadable> getDownloadables() {
        List<Downloadable> downloadables = new ArrayList<>();
        // The column indices below follow this projection order, 0 for id through 5 for status; an
        // empty table gives an empty list.
        Cursor cursor = helper.getReadableDatabase().query(TABLE,
                new String[]{"id", "name", "url", "icon", "path", "status"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                Downloadable downloadable = new Downloadable(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3));
                downloadable.setPath(cursor.getString(4));
                downloadable.setStatus(cursor.getInt(5));
                downloadables.add(downloadable);
            }
        } finally {
            // Closed in finally so a failing row read still releases the cursor.
            cursor.close();
        }
        return downloadables;
    }

    public void insertDownloadable(Downloadable downloadable) {
        ContentValues values = new ContentValues();
        values.put("id", downloadable.getId());
        values.put("name", downloadable.getName());
        values.put("url", downloadable.getUrl());
        values.put("icon", downloadable.getIcon());
        values.put("path", downloadable.getPath());
        values.put("status", downloadable.getStatus());
        // CONFLICT_REPLACE makes inserting an existing id overwrite its whole row instead of
        // failing.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateDownloadable(Downloadable downloadable) {
        ContentValues values = new ContentValues();
        values.put("path", downloadable.getPath());
        values.put("status", downloadable.getStatus());
        // Name, url and icon keep the values they were inserted with; an id with no row changes
        // nothing.
        helper.getWritableDatabase().update(TABLE, values, "id = ?", new String[]{downloadable.getId()});
    }

    public void deleteDownloadable(Downloadable downloadable) {
        helper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{downloadable.getId()});
    }
}
