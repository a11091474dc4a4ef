/*
 * Keeps user, family and watch relations in the users table. Every column except xiaomiid is
 * encrypted with AesCrypto, and lookups encrypt the key before comparing, so matching relies on
 * encrypt giving the same text for the same input. Each reader opens the database, walks the
 * cursor, decrypts columns into beans and drops repeats by a key field, then closes database and
 * cursor. addUserRelation keeps one row per uid and watch_id by updating or inserting; the delete
 * methods clear the whole table or one family.
 */
package com.evdevan.xunsmart.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevan.xunsmart.bean.BaseContact;
import com.evdevan.xunsmart.bean.ContactGroup;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.bean.FamilyMember;
import com.evdevan.xunsmart.utils.AesCrypto;
import com.evdevan.xunsmart.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class UserRelationDao extends BaseDao {

    /**
     * Created lazily without locking; the private constructor binds every instance to the users
     * table.
     */
    private static UserRelationDao instance;

    public static UserRelationDao getInstance(Context context) {
        if (instance == null) {
            instance = new UserRelationDao(context);
        }
        return instance;
    }

    private UserRelationDao(Context context) {
        super(context, DbHelper.usersTable);
    }

    /**
     * Collects one ContactGroup per distinct family_id of the user, with the family id as owner.
     * Returns null when it ends with no groups, but an empty list when the database cannot be
     * opened.
     */
    public ArrayList<ContactGroup> readBindWatchs(String uid) {
        ArrayList<ContactGroup> groups = new ArrayList<>();

        SQLiteDatabase db = openWritableDb();
        if (db == null)
            return groups;
        Cursor cursor = null;
        try {
            String sqlStr = "SELECT * FROM " + getTableName()
                    + " WHERE uid=?";
            cursor = db.rawQuery(sqlStr, new String[]{AesCrypto.encrypt(uid)});
            while (cursor.moveToNext()) {
                ContactGroup cg = new ContactGroup();
                cg.setOwner(AesCrypto.decrypt(cursor
                        .getString(cursor.getColumnIndex("family_id"))));

                // A user has one row per watch, so several watches in one family repeat the same
                // family_id.
                if (!isDuplicateFamily(cg, groups)) {
                    groups.add(cg);
                }
            }
        } catch (Exception e) {
            LogUtil.error("UserRelationDAO  readBindWatchs() Exp:" + e.getMessage());
        }
        db.close();
        closeCursor(cursor);
        return groups.size() == 0 ? null : groups;
    }

    /**
     * Linear scan, so n distinct rows cost up to n(n-1)/2 owner comparisons; e.g. 4 distinct
     * families take 0+1+2+3 = 6.
     */
    private boolean isDuplicateFamily(ContactGroup group, List<ContactGroup> groups) {
        if (groups.size() > 0) {
            for (ContactGroup cg : groups) {
                if (cg.getOwner().equals(group.getOwner()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the user's watches, as an empty list rather than null when nothing is found. The
     * watch_id column goes into name and family_id into watchId, and duplicates are judged by
     * name, so each watch_id appears once.
     */
    public ArrayList<DeviceInfo> readUserWatchs(String uid) {
        ArrayList<DeviceInfo> watchs = new ArrayList<>();
        Cursor cursor;
        String sqlStr;
        SQLiteDatabase db = openWritableDb();
        if (db == null)
            return watchs;
        cursor = null;
        try {
            sqlStr = "SELECT * FROM " + getTableName()
                    + " WHERE uid=?";
            cursor = db.rawQuery(sqlStr, new String[]{AesCrypto.encrypt(uid)});
            while (cursor.moveToNext()) {
                DeviceInfo dunit = new DeviceInfo();
                dunit.setName(AesCrypto.decrypt(
                        cursor.getString(cursor.getColumnIndex("watch_id"))));

                dunit.setWatchId(AesCrypto
                        .decrypt(cursor.getString(cursor.getColumnIndex("family_id"))));

                dunit.setNickName(AesCrypto.decrypt(
                        cursor.getString(cursor.getColumnIndex("watchname"))));
                if (!isDuplicateWatch(dunit, watchs)) {
                    watchs.add(dunit);
                }
            }
        } catch (Exception e) {
            LogUtil.error("UserRelationDAO  readUserWatchs() Exp:" + e.getMessage());
        }
        db.close();
        closeCursor(cursor);
        return watchs;
    }

    /**
     * Compares getName(), which both watch readers fill from the watch_id column.
     */
    private boolean isDuplicateWatch(DeviceInfo memb, List<DeviceInfo> watchs) {
        if (watchs.size() > 0) {
            for (DeviceInfo du : watchs) {
                if (du.getName().equals(memb.getName()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the family's members, one per eid, or null when it ends with none; an unopenable
     * database gives an empty list. relation holds JSON text that is decrypted and parsed into the
     * member's custom info.
     */
    public ArrayList<FamilyMember> readFamilyUsers(String familyId) {
        ArrayList<FamilyMember> result = new ArrayList<>();
        String sqlStr;
        SQLiteDatabase db = openWritableDb();
        if (db == null)
            return result;
        Cursor cursor = null;
        try {
            sqlStr = "SELECT * FROM " + getTableName()
                    + " WHERE family_id=?";
            cursor = db.rawQuery(sqlStr, new String[]{AesCrypto
                    .encrypt(familyId)});
            while (cursor.moveToNext()) {
                FamilyMember memb = new FamilyMember();
                // family_id fills role.
                memb.setRole(AesCrypto.decrypt(cursor.getString(cursor.getColumnIndex("family_id"))));

                memb.setEid(AesCrypto.decrypt(cursor.getString(cursor.getColumnIndex("eid"))));

                memb.setCellPhone(AesCrypto.decrypt(cursor.getString(cursor.getColumnIndex("cellphone"))));

                memb.getCustomInfo().parseJson(AesCrypto.decrypt(cursor.getString(cursor.getColumnIndex("relation"))));

                memb.setUserId(AesCrypto.decrypt(cursor.getString(cursor.getColumnIndex("uid"))));

                memb.setHeadKey(AesCrypto.decrypt(cursor.getString(cursor.getColumnIndex("head_path"))));

                // Nickname and xiaomiid sit in their own try so a failure there still keeps the
                // member; a throw outside it would reach the outer catch and end the whole loop.
                try {
                    memb.setNickName(AesCrypto.decrypt(cursor.getString(cursor.getColumnIndex("nickname"))));
                    // Read without decrypting because addUserRelation writes this column in plain
                    // text.
                    String xiaomiId = cursor.getString(cursor.getColumnIndex("xiaomiid"));
                    memb.setName(xiaomiId);

                } catch (Exception e) {
                    LogUtil.error("UserRelationDAO  readFamilyUsers() 1 Exp:" + e.getMessage());
                }

                // A member linked to several watches in the family has one row per watch; only the
                // first row's data is kept.
                if (!isDuplicateMember(memb, result)) {
                    result.add(memb);
                }
            }
        } catch (Exception e) {
            LogUtil.error("UserRelationDAO  readFamilyUsers() Exp:" + e.getMessage());
        }
        db.close();
        closeCursor(cursor);
        return result.size() == 0 ? null : result;
    }

    /**
     * Like readUserWatchs but filtered by family, returning null instead of an empty list when
     * nothing matches; an unopenable database still yields an empty list. The nickname is
     * decrypted only for rows that survive the duplicate check.
     */
    public ArrayList<DeviceInfo> readFamilyWatchs(String familyId) {
        ArrayList<DeviceInfo> watchs = new ArrayList<>();

        String sqlStr;
        SQLiteDatabase db = openWritableDb();
        if (db == null)
            return watchs;
        Cursor cursor = null;
        try {
            DeviceInfo dunit;
            sqlStr = "SELECT * FROM " + getTableName()
                    + " WHERE family_id=?";
            cursor = db.rawQuery(sqlStr, new String[]{AesCrypto.encrypt(familyId)});
            while (cursor.moveToNext()) {
                dunit = new DeviceInfo();
                dunit.setName(AesCrypto.decrypt(cursor.getString(cursor.getColumnIndex("watch_id"))));

                dunit.setWatchId(AesCrypto.decrypt(cursor.getString(cursor.getColumnIndex("family_id"))));
                if (!isDuplicateWatch(dunit, watchs)) {
                    dunit.setNickName(AesCrypto.decrypt(cursor.getString(cursor.getColumnIndex("watchname"))));
                    watchs.add(dunit);
                }
            }
        } catch (Exception e) {
            LogUtil.error("UserRelationDAO  readFamilyWatchs() Exp:" + e.getMessage());
        }
        db.close();
        closeCursor(cursor);
        return watchs.size() == 0 ? null : watchs;
    }

    private boolean isDuplicateMember(FamilyMember memb, ArrayList<FamilyMember> afm) {
        if (afm.size() > 0) {
            for (FamilyMember fm : afm) {
                if (fm.getEid().equals(memb.getEid()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Upserts the row keyed by the user's uid and watchId. Returns 0 after an update, the new row
     * id after an insert, and -1 when the database cannot be opened or any step throws. Head path,
     * cellphone, relation and xiaomiid are put only when non-empty and nickname only when
     * non-null, so on an update an empty value leaves the stored column as it was.
     */
    public long addUserRelation(BaseContact user, String familyId, String watchId, String watchName, String relation) {
        Cursor cursor = null;
        StringBuilder strBuffer = new StringBuilder();
        SQLiteDatabase db;
        ContentValues cv;
        long value;
        db = openWritableDb();
        value = -1;
        if (db == null) {
            return value;
        }

        try {
            strBuffer.append("SELECT * FROM ");
            strBuffer.append(getTableName());
            strBuffer.append(" WHERE ");
            strBuffer.append("uid");
            strBuffer.append("=?");
            strBuffer.append(" AND ");
            strBuffer.append("watch_id");
            strBuffer.append("=?");
            // The same encrypted pair serves the existence query and the update's where clause, so
            // both address the same rows.
            String[] whereArgs = new String[]{AesCrypto.encrypt(user.getUserId()), AesCrypto.encrypt(watchId)};
            cursor = db.rawQuery(strBuffer.toString(), whereArgs);

            cv = new ContentValues();
            cv.clear();
            cv.put("uid", AesCrypto.encrypt(user.getUserId()));

            cv.put("eid", AesCrypto.encrypt(user.getEid()));

            cv.put("family_id", AesCrypto.encrypt(familyId));
            cv.put("watch_id", AesCrypto.encrypt(watchId));

            cv.put("watchname", AesCrypto.encrypt(watchName));

            if (user.getHeadKey() != null && user.getHeadKey().length() > 0)
                cv.put("head_path", AesCrypto.encrypt(user.getHeadKey()));

            if (user.getCellPhone() != null && user.getCellPhone().length() > 0)
                cv.put("cellphone", AesCrypto.encrypt(user.getCellPhone()));

            if (relation != null && relation.length() > 0)
                cv.put("relation", AesCrypto.encrypt(relation));

            if (user.getNickName() != null) {
                cv.put("nickname", AesCrypto.encrypt(user.getNickName()));
            }

            // Written unencrypted, unlike every other column here.
            if (null != user.getName() && user.getName().length() > 0)
                cv.put("xiaomiid", user.getName());

            // 已存在则更新，否则插入
            if (cursor.moveToNext()) {
                // The buffer is reset and rebuilt as the where clause alone, without the SELECT
                // part.
                strBuffer.delete(0, strBuffer.length());
                strBuffer.append("uid").append("=?");
                strBuffer.append(" AND ").append("watch_id")
                        .append("=?");
                db.update(getTableName(), cv, strBuffer.toString(), whereArgs);
                // 0 is returned however many rows the update changed.
                value = 0;
            } else {
                value = db.insertOrThrow(getTableName(), null, cv);
            }
        } catch (Exception e) {
            LogUtil.error("UserRelationDAO  addUserRelation() Exp:" + e.getMessage());
        }
        db.close();
        closeCursor(cursor);
        return value;
    }

    /**
     * Deletes every row of the users table; any exception is ignored.
     */
    public void clearUserRelations() {
        SQLiteDatabase db = openWritableDb();
        if (db == null)
            return;
        try {
            db.delete(getTableName(), null, null);
        } catch (Exception e) {
        }
        db.close();
    }

    /**
     * Deletes all rows of the encrypted family id. Returns false only when the database cannot be
     * opened; a throwing delete is printed and still returns true.
     */
    public boolean deleteFamilyRelations(String familyId) {
        SQLiteDatabase db = openWritableDb();
        if (db == null)
            return false;
        try {
            db.delete(getTableName(), "family_id=?", new String[]{AesCrypto.encrypt(familyId)});
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        db.close();
        return true;
    }
}
