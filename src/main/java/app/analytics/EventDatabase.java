/*
 * Keeps analytics events waiting to be sent in one SQLite table. Each row holds an event type, the
 * event's JSON text and the corrected time it was saved. saveEvent appends rows, getEventDatas
 * drains them all at once into one JSON array string, and deleteBefore trims rows by that saved
 * time. The protected constructor takes the file name, so V3Database gets the same schema in a
 * separate file. The last two methods find that other file by name without opening it.
 */
package app.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.TimeSync;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The events waiting to be sent. */
public class EventDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "events.db";
    private static final String TABLE = "events";

    protected EventDatabase(Context context, String name) {
        super(context, name, null, 1);
    }

    public static EventDatabase open(Context context) {
        return new EventDatabase(context, DATABASE_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, data TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Saves the event with the time of saving. */
    public void saveEvent(String type, JSONObject json) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("data", json.toString());
        // The row's time comes from TimeSync at the moment of saving, not from the event's own
        // time, and deleteBefore compares against this value.
        values.put("time", TimeSync.getInstance().now());
        getWritableDatabase().insert(TABLE, null, values);
    }

    public long getEventCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    /** Takes all pending events out of the table as one JSON array; empty when there are none. */
    public String getEventDatas() {
        SQLiteDatabase db = getWritableDatabase();
        List<String> events = new ArrayList<>();
        // beginTransaction takes an exclusive lock, so no row can be added between the read and
        // the delete and then be deleted unread; if either step throws, the transaction is not
        // marked successful and the rows stay.
        db.beginTransaction();
        try (Cursor cursor = db.query(TABLE, new String[]{"data"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                events.add(cursor.getString(0));
            }
            db.delete(TABLE, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Rows are joined in id order: {"a":1} saved before {"b":2} gives [{"a":1},{"b":2}].
        return events.isEmpty() ? "" : "[" + String.join(",", events) + "]";
    }

    /** Deletes the events saved before that time, in milliseconds. */
    public void deleteBefore(long time) {
        // The comparison is strict: a time of 1000 deletes a row saved at 999 and keeps one saved
        // at 1000.
        getWritableDatabase().delete(TABLE, "time < ?", new String[]{String.valueOf(time)});
    }

    public boolean hasV3Database(Context context) {
        return context.getDatabasePath(V3Database.DATABASE_NAME).exists();
    }

    public void deleteV3Data(Context context) {
        context.deleteDatabase(V3Database.DATABASE_NAME);
    }
}
