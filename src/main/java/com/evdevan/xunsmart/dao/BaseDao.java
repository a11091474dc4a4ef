/*
 * Base for the DAO classes: keeps a context and an optional table name for subclasses, opens a
 * writable database through a fresh DbHelper on each call, and closes cursors quietly.
 */
package com.evdevan.xunsmart.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevan.xunsmart.utils.LogUtil;

public class BaseDao {

    protected Context context = null;
    private String tableName = null;

    public BaseDao(Context context) {
        this.context = context;
    }

    public BaseDao(Context context, String tableName) {
        this.context = context;
        this.tableName = tableName;
    }

    /**
     * Any exception is swallowed, including the one from a null cursor, so callers may pass a
     * cursor that was never assigned.
     */
    protected void closeCursor(Cursor cursor) {
        try {
            cursor.close();
        } catch (Exception e) {
        }
    }

    protected String getTableName() {
        return this.tableName;
    }

    /**
     * The caller owns the returned database and must close it.
     */
    protected SQLiteDatabase openWritableDb() {
        LogUtil.info("BaseDAO::openWritableDb()");
        SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
        if (db == null)
            LogUtil.info("openWritableDb failure");
        return db;
    }
}
