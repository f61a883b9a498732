/*
 * Keeps one schedule configuration in a local SQLite table as a single encoded text row. save
 * checks the config, encodes it with SettingsCodec and writes it as row 1. load reads that row
 * back and decodes it, or returns a new default Config when nothing has been saved yet.
 */
package ru.sydevia.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;

public final class Store extends SQLiteOpenHelper {
    public Store(Context context) {
        // The application context keeps the helper from holding a shorter-lived context.
        super(context.getApplicationContext(), "tec_calendar.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A single row (id 1) holds the encoded schedule settings.
        db.execSQL("CREATE TABLE settings (id INTEGER PRIMARY KEY, value TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    public Schedule.Config load() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE id=1", null)) {
            return cursor.moveToFirst()
                    ? SettingsCodec.decode(cursor.getString(0)) : new Schedule.Config();
        } catch (JSONException | IllegalArgumentException error) {
            throw new IllegalStateException("Не удалось прочитать сохранённый график", error);
        }
    }

    public void save(Schedule.Config config) {
        // A cycle-mode config with no days is rejected before any write, so the previously stored
        // row stays intact.
        if ("cycle".equals(config.mode) && config.cycle.isEmpty())
            throw new IllegalArgumentException("Добавьте хотя бы один день в цикл");
        try {
            ContentValues values = new ContentValues();
            values.put("id", 1);
            values.put("value", SettingsCodec.encode(config));
            // With the fixed id 1, CONFLICT_REPLACE overwrites the earlier row, so the table holds
            // at most one settings row; a negative result signals a failed insert.
            long result = getWritableDatabase().insertWithOnConflict(
                    "settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (result < 0) throw new IllegalStateException("Не удалось сохранить график");
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }
}
