/*
 * Each method opens a writable database from BaseDao, runs its statement and closes the database
 * before returning. Rows are matched by the encrypted device name: toValues writes
 * AesCrypto.encrypt of getName, and the queries match on the same call. Lookups therefore work
 * only while encrypting a given name gives the same text each time. Errors are logged and
 * swallowed: saveDevice then returns -1, and loadDevice returns the device partly or wholly
 * unfilled.
 */
package com.evdevan.xunsmart.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.utils.AesCrypto;
import com.evdevan.xunsmart.utils.LogUtil;

/**
 * Reads and writes the watchs table, one row per device keyed by watch_id (the device name).
 * Values go through AesCrypto like the users table.
 */
public class DeviceDao extends BaseDao {

    /**
     * Created lazily on the first call and not synchronized; the first caller's context builds it.
     */
    private static DeviceDao instance;

    public static DeviceDao getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceDao(context);
        }
        return instance;
    }

    private DeviceDao(Context context) {
        super(context, DbHelper.watchsTable);
    }

    /**
     * Fills the device in place from its stored row, found by name; returns the same object.
     */
    public DeviceInfo loadDevice(DeviceInfo device) {
        // With no database nothing can be read, and the device comes back unchanged.
        SQLiteDatabase db = openWritableDb();
        if (db == null)
            return device;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + getTableName() + " WHERE watch_id=?",
                    new String[]{AesCrypto.encrypt(device.getName())});
            // Only the first matching row is read; with no row, the device keeps its current
            // fields.
            if (cursor.moveToFirst()) {
                device.setNickName(read(cursor, "nickname"));
                device.setWatchId(read(cursor, "family_id"));
                device.setEid(read(cursor, "eid"));
                device.setDateOfBirth(read(cursor, "birthday"));
                String sex = read(cursor, "sex");
                // An empty or missing value leaves the device's sex as it was. A non-numeric value
                // throws, and the catch below skips every field after it.
                if (sex != null && sex.length() > 0)
                    device.setSex(Integer.parseInt(sex));
                device.setVersionCur(read(cursor, "cur_ver"));
                device.setVersionOrg(read(cursor, "orignal_ver"));
                device.setBtMac(read(cursor, "btmac"));
                device.setWifiMac(read(cursor, "wifimac"));
                // Height and weight come back as 0.0 when the stored text is missing or not a
                // number.
                device.setHeight(parseDouble(read(cursor, "height")));
                device.setWeight(parseDouble(read(cursor, "weight")));
                device.setExpireTime(read(cursor, "expiretime"));
                device.setHeadKey(read(cursor, "head_path"));
                device.setIccid(read(cursor, "iccid"));
                device.setSimNo(read(cursor, "sim_no"));
                device.setImei(read(cursor, "imei"));
                // The two status columns hold plain integers rather than encrypted text, so they
                // are read with getInt.
                device.setAccountStatus(cursor.getInt(cursor.getColumnIndex("active_status")));
                device.setIdentityStatus(cursor.getInt(cursor.getColumnIndex("certi_status")));
                device.setDeviceType(read(cursor, "deviceType"));
                device.setTutkUid(read(cursor, "tutkUid"));
                device.setQrStr(read(cursor, "qrcode"));
            }
        } catch (Exception e) {
            LogUtil.error("DeviceDao loadDevice() Exp:" + e.getMessage());
        }
        // These steps run after the try, so the cursor and the database are released on both the
        // success path and the exception path.
        closeCursor(cursor);
        db.close();
        return device;
    }

    /**
     * Inserts the device, or updates its row when one with the same name is stored.
     */
    public long saveDevice(DeviceInfo device) {
        SQLiteDatabase db = openWritableDb();
        if (db == null)
            return -1;
        long result = -1;
        try {
            ContentValues values = toValues(device);
            // update returns the number of rows changed, so 0 means no row has this name and an
            // insert follows. insert returns the new row id, or -1 on failure.
            result = db.update(getTableName(), values, "watch_id=?", new String[]{AesCrypto.encrypt(device.getName())});
            if (result == 0)
                result = db.insert(getTableName(), null, values);
        } catch (Exception e) {
            LogUtil.error("DeviceDao saveDevice() Exp:" + e.getMessage());
        }
        db.close();
        return result;
    }

    /**
     * Runs the same upsert as saveDevice and drops its result.
     */
    public void updateDevice(DeviceInfo device) {
        saveDevice(device);
    }

    public void deleteDevice(DeviceInfo device) {
        SQLiteDatabase db = openWritableDb();
        if (db == null)
            return;
        try {
            db.delete(getTableName(), "watch_id=?", new String[]{AesCrypto.encrypt(device.getName())});
        } catch (Exception e) {
            LogUtil.error("DeviceDao deleteDevice() Exp:" + e.getMessage());
        }
        db.close();
    }

    public void clearDevices() {
        SQLiteDatabase db = openWritableDb();
        if (db == null)
            return;
        try {
            // A null where clause deletes every row of the table.
            db.delete(getTableName(), null, null);
        } catch (Exception e) {
            LogUtil.error("DeviceDao clearDevices() Exp:" + e.getMessage());
        }
        db.close();
    }

    private ContentValues toValues(DeviceInfo device) {
        ContentValues values = new ContentValues();
        values.put("watch_id", AesCrypto.encrypt(device.getName()));
        values.put("nickname", AesCrypto.encrypt(device.getNickName()));
        values.put("family_id", AesCrypto.encrypt(device.getWatchId()));
        values.put("eid", AesCrypto.encrypt(device.getEid()));
        values.put("birthday", AesCrypto.encrypt(device.getDateOfBirth()));
        // Numbers become text before encryption: sex 1 is stored as the encrypted "1" and height
        // 120.5 as the encrypted "120.5". loadDevice parses them back.
        values.put("sex", AesCrypto.encrypt(String.valueOf(device.getSex())));
        values.put("cur_ver", AesCrypto.encrypt(device.getVersionCur()));
        values.put("orignal_ver", AesCrypto.encrypt(device.getVersionOrg()));
        values.put("btmac", AesCrypto.encrypt(device.getBtMac()));
        values.put("wifimac", AesCrypto.encrypt(device.getWifiMac()));
        values.put("height", AesCrypto.encrypt(String.valueOf(device.getHeight())));
        values.put("weight", AesCrypto.encrypt(String.valueOf(device.getWeight())));
        values.put("expiretime", AesCrypto.encrypt(device.getExpireTime()));
        values.put("head_path", AesCrypto.encrypt(device.getHeadKey()));
        values.put("iccid", AesCrypto.encrypt(device.getIccid()));
        values.put("sim_no", AesCrypto.encrypt(device.getSimNo()));
        values.put("imei", AesCrypto.encrypt(device.getImei()));
        values.put("active_status", device.getAccountStatus());
        values.put("certi_status", device.getIdentityStatus());
        values.put("deviceType", AesCrypto.encrypt(device.getDeviceType()));
        values.put("tutkUid", AesCrypto.encrypt(device.getTutkUid()));
        values.put("qrcode", AesCrypto.encrypt(device.getQrStr()));
        return values;
    }

    private String read(Cursor cursor, String column) {
        return AesCrypto.decrypt(cursor.getString(cursor.getColumnIndex(column)));
    }

    /**
     * Double.valueOf throws on null and on text that is not a number, and both cases give 0.0.
     */
    private Double parseDouble(String text) {
        try {
            return Double.valueOf(text);
        } catch (Exception e) {
            return 0.0;
        }
    }
}
