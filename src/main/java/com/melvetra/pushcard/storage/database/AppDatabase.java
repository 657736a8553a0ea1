/*
 * Provides the single SQLite helper for AppDatabase.db at version 2, driven by a static map of
 * table objects keyed by class. Creating the file runs each table's create statement, a version
 * change runs each table's upgrade, and callers fetch a table by class.
 */
package com.melvetra.pushcard.storage.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.storage.database.tables.NotificationLockTable;

import java.util.HashMap;
import java.util.Map;

public class AppDatabase extends SQLiteOpenHelper {

    /**
     * Built at class load before the table map is filled, so the constructor must not touch the
     * map.
     */
    private static final AppDatabase INSTANCE = new AppDatabase();

    public static AppDatabase getInstance() {
        return INSTANCE;
    }

    private static final String TAG = "a";

    private static Map<Class<? extends DatabaseTable>, DatabaseTable> tables = new HashMap<>();

    static {
        tables.put(NotificationLockTable.class, new NotificationLockTable());
    }

    private AppDatabase() {
        super(PushCardApplication.getInstance(), "AppDatabase.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for(DatabaseTable table : tables.values()) {
            db.execSQL(table.createSql());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for(DatabaseTable table : tables.values()) {
            table.upgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Unregistered classes give null.
     */
    public <T extends DatabaseTable> T getTable(Class<T> tableClass) {
        return (T) tables.get(tableClass);
    }
}
