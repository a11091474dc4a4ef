/*
 * Represents one notification message. fromJson fills it from a JSON object, Parcelable lets
 * Android pass it between components, and Comparable orders messages by their date string. The
 * JSON type string is mapped to a numeric typeCode, and the device id and date are taken from
 * segments of the message key. Only fields written in writeToParcel survive parcelling, so type
 * and unread come back at their defaults.
 */
package com.evdevan.xunsmart.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.evdevan.xunsmart.utils.DateUtils;

import net.minidev.json.JSONObject;

public class NoticeMsgData implements Parcelable,Comparable {
    private String date = "20170601";
    private String content = "";
    private String type = "";
    private int typeCode = 0;
    private String eid = "";
    private String sender = "";
    private String deviceId = "";
    private String title = "";
    /**
     * Not touched by fromJson or the parcel methods. It changes only through setUnread and is 0
     * after unparcelling.
     */
    private int unread;

    @Override
    public int compareTo(@NonNull Object o) {
        // The raw Comparable accepts any object but casts it, so comparing with anything other
        // than a NoticeMsgData throws ClassCastException.
        return compareDate((NoticeMsgData) o);
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes seven fields in a fixed order that readFromParcel reads back in the same order,
        // because a Parcel is read by position. Adding a field means adding it at the same place
        // in both methods.
        dest.writeString(date);
        dest.writeString(eid);
        dest.writeString(sender);
        dest.writeString(content);
        dest.writeString(deviceId);
        dest.writeString(title);
        dest.writeInt(typeCode);
    }

    public static final Parcelable.Creator<NoticeMsgData> CREATOR = new Parcelable.Creator<NoticeMsgData>() {
        @Override
        public NoticeMsgData createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public NoticeMsgData[] newArray(int size) {
            return new NoticeMsgData[size];
        }

        public NoticeMsgData readFromParcel(Parcel in) {
            // Starts from a new instance, so the fields not in the parcel, type and unread, take
            // their initial values.
            NoticeMsgData instance = new NoticeMsgData();
            instance.date = in.readString();
            instance.eid = in.readString();
            instance.sender = in.readString();
            instance.content = in.readString();
            instance.deviceId = in.readString();
            instance.title = in.readString();
            instance.typeCode = in.readInt();
            return instance;
        }
    };

    public int compareDate(@NonNull NoticeMsgData another) {
        // Plain lexicographic String comparison. Equal-length digit strings sort in numeric order,
        // but different lengths do not: "10" sorts before "2".
        return this.date.compareTo(another.date);
    }

    public static NoticeMsgData fromJson(NoticeMsgData instance, JSONObject jsonObject) {
        // An unknown or missing type matches no branch, leaving typeCode and content as they were.
        // On a fresh instance that is 0 and the empty string.
        instance.type = (String) jsonObject.get("Type");
        if ("video".equals(instance.type)) {
            instance.typeCode = 1;
            instance.content = (String) jsonObject.get("Content");
        } else if ("photo".equals(instance.type)) {
            instance.typeCode = 2;
            instance.content = (String) jsonObject.get("Content");
        } else if ("sing".equals(instance.type)) {
            instance.typeCode = 3;
            instance.content = (String) jsonObject.get("Content");
        } else if ("deviceRemind".equals(instance.type)) {
            instance.typeCode = 4;
            instance.content = (String) jsonObject.get("Content");
        } else if ("groupBody".equals(instance.type)) {
            instance.typeCode = 5;
            // groupBody carries a nested JSON object rather than a string, so it is serialised to
            // text to fit the String content field.
            instance.content = ((JSONObject) jsonObject.get("Content")).toString();
        } else if ("avCallLog".equals(instance.type)) {
            instance.typeCode = 6;
            instance.content = (String) jsonObject.get("Content");
        }else if ("apktimer".equals(instance.type)){
            instance.typeCode = 7;
            instance.content= (String) jsonObject.get("Content");
        }
        // sender and title are not read from the JSON, so they keep their prior values.
        instance.eid = (String) jsonObject.get("EID");
        // Key must be non-null and split into at least two segments. The second segment becomes
        // deviceId, and the last is converted by DateUtils.reversedKeyChecked into date. For
        // "a/b/c" that gives deviceId "b" and the conversion of "c".
        final String[] split = ((String) jsonObject.get("Key")).split("/");
        instance.deviceId = split[1];
        instance.date = DateUtils.reversedKeyChecked(split[split.length - 1]);
        return instance;
    }
}
