/*
 * Stores download tasks in one SQLite table keyed by task id, through a single app-wide helper.
 * upsertTask creates or resets a row in DOWNLOADING state. updateProgress, markCompleted,
 * markPaused and markFailed then change fields of that row by id, and deleteTask removes it.
 * getAllTasksAsJson returns every row, newest first, as JSON objects with camelCase keys. Each
 * data method is synchronized and catches and logs its exceptions, so a failed write is dropped
 * rather than thrown, and updating an id with no row changes nothing.
 */
package tech.taltato.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class SnatchDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "SNATCH_DB";
    private static final String DATABASE_NAME = "snatch_media.db";
    /**
     * Any version change runs onUpgrade, which drops the table and with it every stored task.
     */
    private static final int DATABASE_VERSION = 1;

    // Table name
    public static final String TABLE_DOWNLOADS = "downloads";

    // Columns
    public static final String COL_TASK_ID = "task_id";
    public static final String COL_TITLE = "title";
    public static final String COL_FILE_NAME = "file_name";
    public static final String COL_FILE_PATH = "file_path";
    public static final String COL_QUALITY = "quality";
    public static final String COL_FORMAT = "format";
    public static final String COL_IS_AUDIO = "is_audio";
    public static final String COL_TOTAL_BYTES = "total_bytes";
    public static final String COL_BYTES_DOWNLOADED = "bytes_downloaded";
    public static final String COL_PROGRESS = "progress";
    public static final String COL_STATUS = "status";
    public static final String COL_SPEED = "speed";
    public static final String COL_THUMBNAIL_URL = "thumbnail_url";
    public static final String COL_ORIGINAL_URL = "original_url";
    public static final String COL_CREATED_AT = "created_at";
    public static final String COL_UPDATED_AT = "updated_at";

    private static SnatchDatabaseHelper instance;

    /**
     * Holds the application context so the shared helper does not keep an Activity alive;
     * synchronized so only one instance is ever built.
     */
    public static synchronized SnatchDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SnatchDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private SnatchDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // task_id is the primary key that every update and delete matches on. Status defaults to
        // DOWNLOADING, and the numeric columns default to 0.
        String createTable = "CREATE TABLE " + TABLE_DOWNLOADS + " (" +
                COL_TASK_ID + " TEXT PRIMARY KEY, " +
                COL_TITLE + " TEXT, " +
                COL_FILE_NAME + " TEXT, " +
                COL_FILE_PATH + " TEXT, " +
                COL_QUALITY + " TEXT, " +
                COL_FORMAT + " TEXT, " +
                COL_IS_AUDIO + " INTEGER DEFAULT 0, " +
                COL_TOTAL_BYTES + " INTEGER DEFAULT 0, " +
                COL_BYTES_DOWNLOADED + " INTEGER DEFAULT 0, " +
                COL_PROGRESS + " INTEGER DEFAULT 0, " +
                COL_STATUS + " TEXT DEFAULT 'DOWNLOADING', " +
                COL_SPEED + " TEXT, " +
                COL_THUMBNAIL_URL + " TEXT, " +
                COL_ORIGINAL_URL + " TEXT, " +
                COL_CREATED_AT + " INTEGER, " +
                COL_UPDATED_AT + " INTEGER" +
                ")";
        db.execSQL(createTable);
        Log.d(TAG, "✅ Snatch SQLite downloads table created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops and recreates the table rather than migrating it, so all download history is lost
        // on upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADS);
        onCreate(db);
    }

    // ─────────────────────────────────────────────────────────────
    // Database CRUD: Task Operations
    // ─────────────────────────────────────────────────────────────

    public synchronized void upsertTask(String taskId, String title, String fileName,
                                        String quality, String format, boolean isAudio,
                                        String thumbnailUrl, String originalUrl) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COL_TASK_ID, taskId);
            // Null arguments get fixed placeholder values, so these columns are never null for
            // rows written here.
            values.put(COL_TITLE, title != null ? title : "Video");
            values.put(COL_FILE_NAME, fileName != null ? fileName : "video.mp4");
            values.put(COL_QUALITY, quality != null ? quality : "HD");
            values.put(COL_FORMAT, format != null ? format : "mp4");
            values.put(COL_IS_AUDIO, isAudio ? 1 : 0);
            values.put(COL_THUMBNAIL_URL, thumbnailUrl != null ? thumbnailUrl : "");
            values.put(COL_ORIGINAL_URL, originalUrl != null ? originalUrl : "");
            values.put(COL_STATUS, "DOWNLOADING");
            values.put(COL_PROGRESS, 0);
            // created_at is reset on every upsert, which also moves a re-added task to the top of
            // getAllTasksAsJson.
            values.put(COL_CREATED_AT, System.currentTimeMillis());
            values.put(COL_UPDATED_AT, System.currentTimeMillis());

            // On a duplicate id, REPLACE deletes the old row and inserts a new one. Columns not
            // set above, such as file_path, speed and the byte counts, fall back to their defaults
            // or null, and progress restarts at 0.
            db.insertWithOnConflict(TABLE_DOWNLOADS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Log.e(TAG, "Error upserting task", e);
        }
    }

    public synchronized void updateProgress(String taskId, int progress, long bytesDownloaded,
                                            long totalBytes, String speed) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COL_PROGRESS, progress);
            values.put(COL_BYTES_DOWNLOADED, bytesDownloaded);
            // A total of zero or less is treated as unknown and keeps the stored value.
            if (totalBytes > 0) {
                values.put(COL_TOTAL_BYTES, totalBytes);
            }
            // A null speed keeps the previous text rather than clearing it.
            if (speed != null) {
                values.put(COL_SPEED, speed);
            }
            // Status is forced back to DOWNLOADING, so a progress update after markPaused,
            // markFailed or markCompleted reverts that state.
            values.put(COL_STATUS, "DOWNLOADING");
            values.put(COL_UPDATED_AT, System.currentTimeMillis());

            // The affected-row count is ignored, so an unknown taskId does nothing.
            db.update(TABLE_DOWNLOADS, values, COL_TASK_ID + "=?", new String[]{taskId});
        } catch (Exception e) {
            Log.e(TAG, "Error updating progress", e);
        }
    }

    public synchronized void markCompleted(String taskId, String filePath, long totalBytes) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COL_STATUS, "COMPLETED");
            // Progress is pinned to 100 whatever the last reported value was.
            values.put(COL_PROGRESS, 100);
            values.put(COL_FILE_PATH, filePath != null ? filePath : "");
            // An unknown size (zero or less) keeps both stored byte counts.
            if (totalBytes > 0) {
                values.put(COL_TOTAL_BYTES, totalBytes);
                values.put(COL_BYTES_DOWNLOADED, totalBytes);
            }
            values.put(COL_SPEED, "Complete");
            values.put(COL_UPDATED_AT, System.currentTimeMillis());

            db.update(TABLE_DOWNLOADS, values, COL_TASK_ID + "=?", new String[]{taskId});
            Log.d(TAG, "✅ Marked task " + taskId + " as COMPLETED in SQLite");
        } catch (Exception e) {
            Log.e(TAG, "Error marking completed", e);
        }
    }

    public synchronized void markPaused(String taskId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COL_STATUS, "PAUSED");
            // The speed text is replaced so a paused row does not keep showing its last transfer
            // rate.
            values.put(COL_SPEED, "0.0 MB/s");
            values.put(COL_UPDATED_AT, System.currentTimeMillis());

            db.update(TABLE_DOWNLOADS, values, COL_TASK_ID + "=?", new String[]{taskId});
            Log.d(TAG, "⏸ Marked task " + taskId + " as PAUSED in SQLite");
        } catch (Exception e) {
            Log.e(TAG, "Error marking paused", e);
        }
    }

    public synchronized void markFailed(String taskId, String reason) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            // Progress and byte counts are left as they are; only status, speed and the timestamp
            // change.
            values.put(COL_STATUS, "FAILED");
            values.put(COL_SPEED, "Failed");
            values.put(COL_UPDATED_AT, System.currentTimeMillis());

            db.update(TABLE_DOWNLOADS, values, COL_TASK_ID + "=?", new String[]{taskId});
        } catch (Exception e) {
            Log.e(TAG, "Error marking failed", e);
        }
    }

    public synchronized void deleteTask(String taskId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Deleting an id that is not stored is a no-op.
            db.delete(TABLE_DOWNLOADS, COL_TASK_ID + "=?", new String[]{taskId});
        } catch (Exception e) {
            Log.e(TAG, "Error deleting task", e);
        }
    }

    public synchronized JSONArray getAllTasksAsJson() {
        JSONArray array = new JSONArray();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Newest created_at first. updated_at is stored but not part of the JSON.
            cursor = db.query(TABLE_DOWNLOADS, null, null, null, null, null, COL_CREATED_AT + " DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        JSONObject obj = new JSONObject();
                        // getColumnIndexOrThrow throws if a column is missing. The catch below
                        // then returns the rows already added, not an empty array.
                        obj.put("taskId", cursor.getString(cursor.getColumnIndexOrThrow(COL_TASK_ID)));
                        obj.put("title", cursor.getString(cursor.getColumnIndexOrThrow(COL_TITLE)));
                        obj.put("fileName", cursor.getString(cursor.getColumnIndexOrThrow(COL_FILE_NAME)));
                        obj.put("filePath", cursor.getString(cursor.getColumnIndexOrThrow(COL_FILE_PATH)));
                        obj.put("quality", cursor.getString(cursor.getColumnIndexOrThrow(COL_QUALITY)));
                        obj.put("format", cursor.getString(cursor.getColumnIndexOrThrow(COL_FORMAT)));
                        // Stored as 0 or 1 and exposed as a boolean.
                        obj.put("isAudioOnly", cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_AUDIO)) == 1);
                        obj.put("totalBytes", cursor.getLong(cursor.getColumnIndexOrThrow(COL_TOTAL_BYTES)));
                        obj.put("bytesDownloaded", cursor.getLong(cursor.getColumnIndexOrThrow(COL_BYTES_DOWNLOADED)));
                        obj.put("progress", cursor.getInt(cursor.getColumnIndexOrThrow(COL_PROGRESS)));
                        obj.put("status", cursor.getString(cursor.getColumnIndexOrThrow(COL_STATUS)));
                        // JSONObject.put with a null value removes the key, so a null speed or
                        // file_path leaves that key out instead of writing null.
                        obj.put("speed", cursor.getString(cursor.getColumnIndexOrThrow(COL_SPEED)));
                        obj.put("thumbnailUrl", cursor.getString(cursor.getColumnIndexOrThrow(COL_THUMBNAIL_URL)));
                        obj.put("originalUrl", cursor.getString(cursor.getColumnIndexOrThrow(COL_ORIGINAL_URL)));
                        obj.put("createdAt", cursor.getLong(cursor.getColumnIndexOrThrow(COL_CREATED_AT)));
                        array.put(obj);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error querying tasks", e);
        } finally {
            // Closing in finally releases the cursor even when building the JSON fails partway.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Empty when the table has no rows or the query itself failed.
        return array;
    }
}
