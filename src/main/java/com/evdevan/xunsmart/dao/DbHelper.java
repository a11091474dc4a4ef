/*
 * Opens the app's SQLite database file at schema version 1 and, on first open, creates five fixed
 * tables: configs, notice history, watches, users and suggestions. The table name fields are read
 * by the DAOs, for example UserRelationDao queries usersTable; ChatMsgDao's per-pair chat tables
 * are not created here. Besides the autoincrement _id, no column has constraints, so uniqueness
 * rests on DAO lookups.
 */
package com.evdevan.xunsmart.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdevan.xunsmart.utils.LogUtil;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * These names are public and not final, so a reassignment changes what onCreate, onUpgrade and
     * every DAO query use.
     */
    public static String configsTable = "configs";
    public static String noticeHisTable = "notice_his";
    public static String watchsTable = "watchs";
    public static String usersTable = "users";
    public static String suggestsTable = "suggests";

    public DbHelper(Context context) {
        // SQLiteOpenHelper compares this version 1 with the one stored in the file: a fresh file
        // goes to onCreate, a lower nonzero stored version to onUpgrade.
        super(context, "xunsmart.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.info("create db");
        // 创建configs表
        db.execSQL("CREATE TABLE " + configsTable + " " +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "FIELD_ID INTEGER," +
                "FIELD_INFO TEXT);");

        // 创建notice_his表
        db.execSQL("CREATE TABLE " + noticeHisTable + " " +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "watch_id TEXT," +
                "notice_type TEXT," +
                "notice_date_time TEXT" +
                ");");
        // 创建watchs表
        db.execSQL("CREATE TABLE " + watchsTable + " " +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "watch_id TEXT," +
                "nickname TEXT," +
                "family_id TEXT," +
                "eid TEXT," +
                "birthday TEXT," +
                "sex TEXT," +
                "latitude TEXT," +
                "longitude TEXT," +
                "cur_ver TEXT," +
                "btmac TEXT," +
                "wifimac TEXT," +
                "orignal_ver TEXT," +
                "height TEXT," +
                "weight TEXT," +
                "expiretime TEXT," +
                "head_id INTEGER," +
                "head_path TEXT," +
                "iccid TEXT," +
                "sim_no TEXT," +
                "imei TEXT," +
                "active_status INTEGER," +
                "certi_status INTEGER," +
                "deviceType TEXT," +
                "tutkUid TEXT," +
                "qrcode TEXT" +
                ");");
        // 创建users表
        db.execSQL("CREATE TABLE " + usersTable + " " +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "uid TEXT," +
                "nickname TEXT," +
                "family_id TEXT," +
                "watch_id TEXT," +
                "eid TEXT," +
                "watchname TEXT," +
                "relation TEXT," +
                "head_id INTEGER," +
                "head_path TEXT," +
                "cellphone TEXT," +
                "xiaomiid TEXT" +
                ");");
        // 创建suggests表
        db.execSQL("CREATE TABLE " + suggestsTable + " " +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "suggest TEXT" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.info("onUpgrade db");
        if (oldVersion < 1) {
            db.execSQL("DROP TABLE IF EXISTS " + configsTable + ";");
            db.execSQL("DROP TABLE IF EXISTS " + noticeHisTable + ";");
            db.execSQL("DROP TABLE IF EXISTS " + watchsTable + ";");
            db.execSQL("DROP TABLE IF EXISTS " + usersTable + ";");
            db.execSQL("DROP TABLE IF EXISTS " + suggestsTable + ";");
            // Drops all five tables first, discarding their rows, then rebuilds them through
            // onCreate.
            onCreate(db);
        }
    }
}
