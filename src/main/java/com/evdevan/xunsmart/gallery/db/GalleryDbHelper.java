package com.evdevan.xunsmart.gallery.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdevan.xunsmart.gallery.model.GalleryItem;
import com.evdevan.xunsmart.utils.DateUtils;

import java.util.ArrayList;

/**
 * The album rows seen on this phone, one per (eid, name), in gallery.db. timestamp is the
 * reversed key of the name, so ascending order is newest first.
 */
public class GalleryDbHelper extends SQLiteOpenHelper {

    private static final String TABLE = "gallery";

    public GalleryDbHelper(Context context) {
        super(context, "gallery.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " " +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "eid TEXT," +
                "name TEXT," +
                "type INTEGER," +
                "timestamp INTEGER," +
                "preview_url TEXT," +
                "preview_path TEXT," +
                "source_path TEXT," +
                "download_id INTEGER DEFAULT -1," +
                "UNIQUE(eid, name));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Adds the row unless one of the same eid and name exists; returns its id, or -1.
     */
    public long insertItem(GalleryItem item) {
        return getWritableDatabase().insertWithOnConflict(TABLE, null, values(item), SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Saves the row of the item's eid and name, adding it when there is none.
     */
    public void updateItem(GalleryItem item) {
        int rows = getWritableDatabase().update(TABLE, values(item), "eid=? AND name=?",
                new String[]{item.getEid(), item.getName()});
        if (rows == 0) {
            insertItem(item);
        }
    }

    public void deleteItem(GalleryItem item) {
        getWritableDatabase().delete(TABLE, "eid=? AND name=?", new String[]{item.getEid(), item.getName()});
    }

    /**
     * The row of this file, or null.
     */
    public GalleryItem queryItem(String name, String eid) {
        ArrayList<GalleryItem> items = query("eid=? AND name=?", new String[]{eid, name}, null);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * The rows of eid with fromKey <= timestamp < beforeKey, newest first; an empty key is no
     * bound.
     */
    public ArrayList<GalleryItem> queryItems(String eid, String beforeKey, String fromKey) {
        String where = "eid=?";
        ArrayList<String> args = new ArrayList<>();
        args.add(eid);
        if (!fromKey.equals("")) {
            where += " AND timestamp>=?";
            args.add(fromKey);
        }
        if (!beforeKey.equals("")) {
            where += " AND timestamp<?";
            args.add(beforeKey);
        }
        return query(where, args.toArray(new String[0]), null);
    }

    /**
     * The newest rows of eid taken at or before the time toMillis (millis), at most limit.
     */
    public ArrayList<GalleryItem> queryItems(String eid, String toMillis, int limit) {
        return query("eid=? AND timestamp>=?",
                new String[]{eid, DateUtils.reversedKeyFromMillis(Long.parseLong(toMillis))}, String.valueOf(limit));
    }

    public void clearAll() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    private ArrayList<GalleryItem> query(String where, String[] args, String limit) {
        ArrayList<GalleryItem> items = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, null, where, args, null, null, "timestamp ASC", limit);
        try {
            while (cursor.moveToNext()) {
                GalleryItem item = new GalleryItem();
                item.setEid(cursor.getString(cursor.getColumnIndex("eid")));
                item.setName(cursor.getString(cursor.getColumnIndex("name")));
                item.setType(cursor.getInt(cursor.getColumnIndex("type")));
                item.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
                item.setPreviewUrl(cursor.getString(cursor.getColumnIndex("preview_url")));
                item.setPreviewPath(cursor.getString(cursor.getColumnIndex("preview_path")));
                item.setSourcePath(cursor.getString(cursor.getColumnIndex("source_path")));
                item.setDownloadId(cursor.getLong(cursor.getColumnIndex("download_id")));
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    private static ContentValues values(GalleryItem item) {
        ContentValues values = new ContentValues();
        values.put("eid", item.getEid());
        values.put("name", item.getName());
        values.put("type", item.getType());
        values.put("timestamp", item.getTimestamp());
        values.put("preview_url", item.getPreviewUrl());
        values.put("preview_path", item.getPreviewPath());
        values.put("source_path", item.getSourcePath());
        values.put("download_id", item.getDownloadId());
        return values;
    }
}
