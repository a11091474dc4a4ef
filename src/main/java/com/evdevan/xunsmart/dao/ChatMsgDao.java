/*
 * Stores chat messages in a separate SQLite table for each group and watch pair, named by a fixed
 * prefix followed by both ids. Text fields are encrypted with AesCrypto on write and decrypted on
 * read. Tables are created lazily: insert and the full read create the table after their statement
 * fails, while update and lookup do not. Every method opens its own database and closes it before
 * returning.
 */
package com.evdevan.xunsmart.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevan.xunsmart.bean.NoticeMsgData;
import com.evdevan.xunsmart.utils.AesCrypto;
import com.evdevan.xunsmart.utils.LogUtil;

import java.util.ArrayList;

public class ChatMsgDao extends BaseDao {

    /**
     * Created lazily without locking, keeping the first caller's context for the life of the
     * process; the constructor is public, so separate instances can also exist.
     */
    private static ChatMsgDao instance;

    public static ChatMsgDao getInstance(Context context) {
        if (instance == null) {
            instance = new ChatMsgDao(context);
        }
        return instance;
    }

    public ChatMsgDao(Context context) {
        super(context);
    }

    /**
     * Returns the new row id, or -1 if the database cannot be opened or the insert fails. The
     * first insert for a new group and watch pair fails because its table does not exist; the
     * catch creates the table and calls this method once more. If the insert failed for another
     * reason, CREATE TABLE also throws because the table already exists, so the retry is skipped
     * and -1 is returned instead of recursing without end.
     */
    public long insertChatMsg(String group, String watch, NoticeMsgData ntmsg) {
        SQLiteDatabase db = openWritableDb();
        long id = -1;
        if (db == null)
            return id;
        try {
            ContentValues cv = new ContentValues();
            cv.clear();
            // Columns do not follow the getter names: title goes to msg_eid, eid to msg_srcid and
            // sender to msg_dstid. readAllMsgForFamily reverses exactly this mapping, so both
            // must change together.
            cv.put("msg_eid",
                    AesCrypto.encrypt(ntmsg.getTitle()));
            cv.put("msg_gid",
                    AesCrypto.encrypt(ntmsg.getDeviceId()));
            cv.put("msg_message_content",
                    AesCrypto.encrypt(ntmsg.getContent()));
            cv.put("msg_dstid",
                    AesCrypto.encrypt(ntmsg.getSender()));
            cv.put("msg_srcid",
                    AesCrypto.encrypt(ntmsg.getEid()));
            // Time, status and type are stored in plain text. msg_time is matched exactly by
            // updateChatMsg and hasChatMsg, so encrypting it would break those lookups.
            cv.put("msg_time", ntmsg.getDate());
            cv.put("msg_status", ntmsg.getUnread());
            cv.put("msg_type", ntmsg.getTypeCode());

            // Ids are appended to the fixed prefix and the result is quoted; e.g. group g1 and
            // watch w2 name the table prefix followed by g1w2, and every method here builds the
            // name the same way to reach the same table.
            id = db.insertOrThrow(quoteIdentifier("nnnnn_msg_his"
                    + group
                    + watch), null, cv);
            if (-1 == id)
                LogUtil.error("Add chat error ! addChatMsg()");
        } catch (Exception e) {
            LogUtil.error("Add chat addChatMsg() Exp:" + e.getMessage());
            StringBuilder sb = new StringBuilder();
            sb.append("nnnnn_msg_his").append(group).append(watch);
            try {
                // 表不存在时建表后重新插入
                db.execSQL("CREATE TABLE " + quoteIdentifier(sb.toString()) + " " +
                        " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "msg_srcid TEXT," +
                        "msg_dstid TEXT," +
                        "msg_eid TEXT," +
                        "msg_gid TEXT," +
                        "msg_time TEXT," +
                        "msg_type TEXT," +
                        "msg_status INTEGER," +
                        "msg_message_content TEXT" +
                        ");");
                // The nested call opens and closes its own database; this method's db is still
                // closed below.
                id = insertChatMsg(group, watch, ntmsg);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        db.close();
        return id;
    }

    /**
     * Replaces every column of the rows whose msg_time equals targetDate, so targetDate must be
     * the time stored for the old message while message.getDate() becomes the new msg_time. A
     * missing table throws and is only logged; no table is created here.
     */
    public void updateChatMsg(String group, String watch, NoticeMsgData message, String targetDate) {
        SQLiteDatabase db = openWritableDb();
        if (db == null)
            LogUtil.error("open db error! updateChatMsg()");
        try {
            ContentValues cv = new ContentValues();
            cv.clear();
            cv.put("msg_eid",
                    AesCrypto.encrypt(message.getTitle()));
            cv.put("msg_gid",
                    AesCrypto.encrypt(message.getDeviceId()));
            cv.put("msg_message_content",
                    AesCrypto.encrypt(message.getContent()));
            cv.put("msg_dstid",
                    AesCrypto.encrypt(message.getSender()));
            cv.put("msg_srcid",
                    AesCrypto.encrypt(message.getEid()));
            cv.put("msg_time", message.getDate());
            cv.put("msg_status", message.getUnread());
            cv.put("msg_type", message.getTypeCode());

            // update returns the number of rows changed, so a targetDate that matches nothing
            // yields 0 and is not logged.
            long index = db.update(quoteIdentifier("nnnnn_msg_his"
                    + group
                    + watch), cv, "msg_time=?", new String[]{String.valueOf(targetDate)});
            if (-1 == index)
                LogUtil.error("chat update error! updateChatMsg()");
        } catch (Exception e) {
            LogUtil.error("chat  updateChatMsg() Exp:" + e.getMessage());
        }
        db.close();
    }

    /**
     * Appends the pair's messages to ntdate in ascending msg_time order, leaving its existing
     * entries in place. Null arguments are only logged. A missing table makes the query throw and
     * the catch creates an empty one, so that call adds nothing; a failure partway through keeps
     * the rows already added.
     */
    public void readAllMsgForFamily(String group, String watch, ArrayList<NoticeMsgData> ntdate) {
        if (ntdate == null || group == null || watch == null) {
            LogUtil.error("chatlist is null ! readAllMsgForFamily()");
        }
        String sqlStr;
        SQLiteDatabase db = openWritableDb();
        if (db == null)
            LogUtil.error("open db error! readAllMsgForFamily()");
        Cursor csr = null;
        try {
            // msg_time is TEXT, so this sorts by string comparison: for example 9 sorts after 10
            // unless all times have the same width.
            String selection = " ORDER BY msg_time ASC";

            StringBuilder sb = new StringBuilder();
            sb.append("nnnnn_msg_his")
                    .append(group).append(watch);

            sqlStr = "SELECT * FROM " + quoteIdentifier(sb.toString()) + selection;

            csr = db.rawQuery(sqlStr, null);
            if ((csr != null) && (csr.moveToFirst())) {
                do {
                    NoticeMsgData nmd = new NoticeMsgData();
                    nmd.setEid(AesCrypto.decrypt(csr.getString(csr
                            .getColumnIndex("msg_srcid"))));
                    nmd.setSender(AesCrypto.decrypt(csr.getString(csr
                            .getColumnIndex("msg_dstid"))));
                    nmd.setDeviceId(AesCrypto.decrypt(csr.getString(csr
                            .getColumnIndex("msg_gid"))));
                    nmd.setTitle(AesCrypto.decrypt(csr.getString(csr
                            .getColumnIndex("msg_eid"))));

                    nmd.setDate(csr.getString(csr
                            .getColumnIndex("msg_time")));
                    // msg_type is declared TEXT, so the integer written by insert is stored as
                    // text; getInt converts it back.
                    nmd.setTypeCode(csr.getInt(csr
                            .getColumnIndex("msg_type")));
                    nmd.setUnread(csr.getInt(csr
                            .getColumnIndex("msg_status")));

                    nmd.setContent(AesCrypto
                            .decrypt(csr
                                    .getString(csr
                                            .getColumnIndex("msg_message_content"))));
                    // Rows with type code 5 stay in the table but are never returned here.
                    if (nmd.getTypeCode() != 5) {
                        ntdate.add(nmd);
                    }
                } while (csr.moveToNext());
            }
        } catch (Exception e) {
            LogUtil.error("chat read readAllMsgForFamily() Exp:" + e.getMessage());
            StringBuilder sb = new StringBuilder();
            sb.append("nnnnn_msg_his").append(group)
                    .append(watch);
            try {
                db.execSQL("CREATE TABLE " + quoteIdentifier(sb.toString()) + " " +
                        " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "msg_srcid TEXT," +
                        "msg_dstid TEXT," +
                        "msg_eid TEXT," +
                        "msg_gid TEXT," +
                        "msg_time TEXT," +
                        "msg_type TEXT," +
                        "msg_status INTEGER," +
                        "msg_message_content TEXT" +
                        ");");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        db.close();
        closeCursor(csr);
    }

    /**
     * True when any row in the pair's table has exactly this msg_time. Null or empty ids or date
     * return false before the database is opened; a missing table throws inside the try and also
     * yields false, without being created.
     */
    public boolean hasChatMsg(String group, String watch, String date) {
        Cursor csr = null;
        String sqlStr;
        SQLiteDatabase db;
        if (group == null || group.length() == 0 || date == null || date.length() == 0 || watch == null || watch.length() == 0)
            return false;
        db = openWritableDb();
        if (db == null) {
            LogUtil.error("open db error! readAllChatMsg()");
            return false;
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("nnnnn_msg_his")
                    .append(group).append(watch);
            String selection = " WHERE msg_time =?";
            sqlStr = "SELECT * FROM " + quoteIdentifier(sb.toString()) + selection;
            csr = db.rawQuery(sqlStr, new String[]{date});
            // The true path closes cursor and database itself because it returns before the shared
            // cleanup below.
            if (csr != null && csr.getCount() > 0) {
                csr.close();
                db.close();
                return true;
            }
            closeCursor(csr);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            db.close();
        }

        return false;
    }

    /**
     * Quotes a name as an SQLite identifier by doubling embedded double quotes, e.g. a"b becomes
     * "a""b", so an id cannot end the name early.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
