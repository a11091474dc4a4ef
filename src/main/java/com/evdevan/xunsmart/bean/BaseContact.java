/*
 * Holds the common fields of a contact record. The avatar key and the relation names live in a
 * per-instance CustomInfo, so getHeadKey, setHeadKey and the relation methods all read and write
 * that one object instead of fields of their own. Relation names are kept in CustomInfo's JSON
 * map, keyed by id.
 */
package com.evdevan.xunsmart.bean;

import net.minidev.json.JSONObject;

public class BaseContact {
    private String userId;
    private String name;
    private String cellPhone;
    private String status="0";
    private String eid;
    private String nickName;
    private String alias;
    /**
     * Created with each contact and never reassigned, so the delegating methods below always have
     * an object to call.
     */
    private CustomInfo customInfo = new CustomInfo();

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getHeadKey() {
        return customInfo.getHeadKey();
    }

    public void setHeadKey(String headKey) {
        customInfo.setHeadKey(headKey);
    }


    public CustomInfo getCustomInfo() {
        return customInfo;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getRelationName(String sid) {
        // Values in the map must be Strings or this cast throws. An id with no entry yields null
        // and falls back to the fixed default label below.
        String name = (String)customInfo.getRelation().get(sid);
        if (null==name){
            name="家长";
        }
        return name;
    }

    public void putRelation(String sid, String name) {
        // Writes into the map held by CustomInfo, so the change appears in its next toJson output.
        // A repeated sid overwrites the earlier name.
        customInfo.getRelation().put(sid, name);
    }

    public void setRelation(JSONObject relationship) {
        customInfo.setRelation(relationship);
    }
}
