/*
 * Holds a start and end time as separate hour and minute strings, plus an on/off value and a time
 * id, and maps them to and from JSON. fromJson pads each single-character time part with a leading
 * zero. The constructor and toJson keep values exactly as given, so only values read through
 * fromJson are padded.
 */
package com.evdevan.xunsmart.bean;

import java.io.Serializable;

import net.minidev.json.JSONObject;

public class SleepTimeBean implements Serializable{

    /**
     * Fixed version id for Java serialization of this bean.
     */
    public static final long serialVersionUID = 201706071347521L;
    public String startHour;
    public String startMinute;
    public String endHour;
    public String endMinute;
    public String onoff;
    public String timeStampId;

    public SleepTimeBean(String startHour, String startMinute, String endHour, String endMinute, String onoff, String timeStampId) {
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
        this.onoff = onoff;
        this.timeStampId = timeStampId;
    }

    @Override
    public String toString() {
        // Produces readable label:value text rather than JSON. Its labels match the JSON keys
        // except for timeStampId.
        return "starthour:" + startHour +
                " startmin:" + startMinute +
                " endhour:" + endHour +
                " endmin:" + endMinute +
                " onoff:" + onoff +
                " timeStampId:" + timeStampId
                ;
    }

    public static JSONObject toJson(JSONObject jsonObject, SleepTimeBean instance) {
        // Writes values exactly as stored, so a bean built by the constructor with "7" goes out as
        // "7", while one read by fromJson goes out as "07".
        jsonObject.put("starthour", instance.startHour);
        jsonObject.put("startmin", instance.startMinute);
        jsonObject.put("endhour", instance.endHour);
        jsonObject.put("endmin", instance.endMinute);
        jsonObject.put("onoff", instance.onoff);
        jsonObject.put("timeid", instance.timeStampId);
        return jsonObject;
    }

    public static SleepTimeBean fromJson(SleepTimeBean instance,JSONObject jsonObject) {
        instance.startHour = (String) jsonObject.get("starthour");
        // Pads a single character with a leading zero: "7" becomes "07", while "12" and "" are
        // left alone. A missing starthour is null and throws here, as do the other three time keys
        // below.
        if (instance.startHour.length() == 1) {
            instance.startHour = "0" + instance.startHour;
        }
        instance.startMinute = (String) jsonObject.get("startmin");
        if (instance.startMinute.length() == 1) {
            instance.startMinute = "0" + instance.startMinute;
        }
        instance.endHour = (String) jsonObject.get("endhour");
        if (instance.endHour.length() == 1) {
            instance.endHour = "0" + instance.endHour;
        }
        instance.endMinute = (String) jsonObject.get("endmin");
        if (instance.endMinute.length() == 1) {
            instance.endMinute = "0" + instance.endMinute;
        }
        // onoff and timeid are neither padded nor required, so missing keys leave null.
        instance.onoff = (String) jsonObject.get("onoff");
        instance.timeStampId=(String) jsonObject.get("timeid");
        return instance;
    }
}
