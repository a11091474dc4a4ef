/*
 * Builds and reads protocol messages as JSON objects with fixed upper-case keys. Every builder
 * writes CID and SN and writes SID and PL only when they are non-null; variants add TGID, TEID,
 * Persistent, a fixed Version, PARAM, or RC 1 for responses. The readers cast fields directly:
 * getRc and getSn fall back to -204 and 0, while getCid and the payload getters let a missing or
 * mistyped field throw.
 */
package com.evdevan.xunsmart.utils;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class ProtocolMessage {
    /**
     * Used as the TEID value whenever a builder is passed null TEIDS.
     */
    public static final String[] DEFAULT_TEIDS = new String[]{"123456789132456789"};

    public static JSONObject getPayloadObject(JSONObject obj) {
        // Returns null when PL is absent and throws ClassCastException when PL holds an array;
        // getPayloadArray covers that case.
        return (JSONObject)obj.get("PL");
    }
    public static JSONArray getPayloadArray(JSONObject obj){
        return (JSONArray)obj.get("PL");
    }
    public static int getCid(JSONObject obj) {

        // A missing CID makes unboxing throw NullPointerException, and a non-Integer value such as
        // a Long throws ClassCastException.
        return (Integer)obj.get("CID");
    }
    public static int getRc(JSONObject obj){
        try{
            // The catch covers both a missing RC and a value that is not an Integer, returning
            // -204 in either case.
            return (Integer)obj.get("RC");
        }catch (Exception e){
            return -204;
        }
    }
    public static JSONObject buildMessage(int CID, int SN, String SID, JSONObject PL) {
        JSONObject rt = new JSONObject();
        rt.put("CID", new Integer(CID));
        rt.put("SN", new Integer(SN));
        if(SID!=null) {
            rt.put("SID", SID);
        }
        if(PL!=null) {
            rt.put("PL", PL);
        }
        return rt;
    }
    public static JSONObject buildMessageWithTgid(int CID, int SN, String SID, String Persistent, String TGID, JSONObject PL) {
        JSONObject rt = new JSONObject();
        rt.put("CID", new Integer(CID));

        if(SID!=null) {
            rt.put("SID", SID);
        }
        rt.put("SN", new Integer(SN));
        if(Persistent!=null ){
            rt.put("Persistent",Persistent);
        }
        // Unlike SID, Persistent and PL, TGID is always written, as a null value when TGID is
        // null.
        rt.put("TGID",TGID);
        if(PL!=null) {
            rt.put("PL", PL);
        }
        return rt;
    }
    public static JSONObject buildMessageWithTeids(int CID, int SN, String SID, String Persistent, String[] TEIDS, JSONObject PL) {
        JSONObject rt = new JSONObject();
        rt.put("CID", new Integer(CID));

        if(SID!=null) {
            rt.put("SID", SID);
        }
        rt.put("SN", new Integer(SN));
        if(Persistent!=null ){
            rt.put("Persistent",Persistent);
        }
        if(TEIDS!=null) {
            // The array is stored as given.
            rt.put("TEID", TEIDS);
        }else {
            rt.put("TEID", DEFAULT_TEIDS);
        }
        if(PL!=null) {
            rt.put("PL", PL);
        }
        return rt;
    }
    public static JSONObject buildResponse(int CID, int SN,String[]TEIDS,String SID, JSONObject PL) {
        JSONObject rt = new JSONObject();
        rt.put("CID", new Integer(CID));
        rt.put("SN", new Integer(SN));
        // Responses always carry RC 1, whatever the payload.
        rt.put("RC", new Integer(1));
        if(SID!=null) {
            rt.put("SID", SID);
        }
        if(PL!=null) {
            rt.put("PL", PL);
        }
        if(TEIDS!=null) {
            rt.put("TEID", TEIDS);
        }else {
            rt.put("TEID", DEFAULT_TEIDS);
        }
        return rt;
    }
    /**
     * PL is an Object here, so either a JSON object or an array can be sent, with a fixed Version
     * string added.
     */
    public static JSONObject buildVersionedMessage(int CID, int SN, String SID, Object PL) {
        JSONObject rt = new JSONObject();
        rt.put("CID", new Integer(CID));
        if(SID!=null) {
            rt.put("SID", SID);
        }
        rt.put("SN", new Integer(SN));
        rt.put("Version", "00080000");
        if(PL!=null) {
            rt.put("PL", PL);
        }
        return rt;
    }
    /**
     * PARAM is written only when non-null, under its own key beside PL.
     */
    public static JSONObject buildMessageWithParam(int CID, int SN, String SID, Object PL, Object PARAM) {
        JSONObject rt = new JSONObject();
        rt.put("CID", new Integer(CID));

        if(SID!=null) {
            rt.put("SID", SID);
        }
        rt.put("SN", new Integer(SN));
        if(PL!=null) {
            rt.put("PL", PL);
        }
        if(PARAM!=null) {
            rt.put("PARAM", PARAM);
        }
        return rt;
    }

    public static int getSn(JSONObject obj) {
        try {
            // A missing or non-Integer SN returns 0.
            return (Integer) obj.get("SN");
        }catch (Exception e){
            return 0;
        }
    }
}
