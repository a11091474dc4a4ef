/*
 * Holds four string settings (an on/off value, a time id, an apply time and a rest time) and maps
 * them to and from the JSON keys applytime, resttime, onoff and timeid.
 */
package com.evdevan.xunsmart.bean;

import java.io.Serializable;

import net.minidev.json.JSONObject;

public class ProtectEyeBean implements Serializable {

    /**
     * Fixed version id for Java serialization of this bean.
     */
    public static final long serialVersionUID = 201706071355521L;
    public String onoff;
    public String timeStampId;
    public String applyTime;
    public String restTime;

    public ProtectEyeBean(String onoff, String timeStampId, String applyTime, String restTime) {
        this.onoff = onoff;
        this.timeStampId = timeStampId;
        this.applyTime = applyTime;
        this.restTime = restTime;
    }

    @Override
    public String toString() {
        return "ProtectEyeBean{" +
                "onoff='" + onoff + '\'' +
                ", timeStampId='" + timeStampId + '\'' +
                ", applyTime='" + applyTime + '\'' +
                ", restTime='" + restTime + '\'' +
                '}';
    }

    /**
     * Writes into and returns the caller's object, so keys it already had are kept unless
     * overwritten. timeStampId goes out under timeid.
     */
    public static JSONObject toJson(JSONObject jsonObject, ProtectEyeBean instance) {
        jsonObject.put("applytime", instance.applyTime);
        jsonObject.put("resttime", instance.restTime);
        jsonObject.put("onoff", instance.onoff);
        jsonObject.put("timeid", instance.timeStampId);
        return jsonObject;
    }

    public static ProtectEyeBean fromJson(ProtectEyeBean instance,JSONObject jsonObject) {
        // A missing key leaves null in the matching field. No padding or checking is done, unlike
        // SleepTimeBean.fromJson.
        instance.applyTime = (String) jsonObject.get("applytime");
        instance.restTime = (String) jsonObject.get("resttime");
        instance.onoff = (String) jsonObject.get("onoff");
        instance.timeStampId=(String) jsonObject.get("timeid");
        return  instance;
    }
}
