/*
 * Base for tables that AppDatabase registers, supplying each table's create statement and upgrade
 * step.
 */
package com.melvetra.pushcard.storage.database;

import android.database.sqlite.SQLiteDatabase;

public abstract class DatabaseTable <T> {
    protected DatabaseTable() {}

    protected abstract String createSql();
    protected abstract void upgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
