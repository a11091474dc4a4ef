/*
 * Builds a family member from a JSON object, adding a role that the caller supplies rather than
 * one read from the JSON.
 */
package com.evdevan.xunsmart.bean;

import net.minidev.json.JSONObject;

public class FamilyMember extends BaseContact {

    private String role;


    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }



    public static FamilyMember fromJson(FamilyMember instance, JSONObject jsonObject, String role) {
        // These fields are set unconditionally, so a missing key stores null. Only name keeps its
        // prior value when XiaomiId is absent.
        instance.setEid((String) jsonObject.get("EID"));
        instance.setRole(role);
        instance.setCellPhone((String) jsonObject.get("CellPhone"));
        instance.setUserId((String) jsonObject.get("Name"));
        instance.setNickName((String) jsonObject.get("NickName"));
        Object name = jsonObject.get("XiaomiId");
        if (name != null) {
            instance.setName((String) name);
        }
        instance.getCustomInfo().parseJson((String) jsonObject.get("Custom"));
        // Turns a missing avatar key into "", so callers get an empty string rather than null.
        if (instance.getHeadKey() == null || instance.getHeadKey().equals("")) {
            instance.setHeadKey("");

        }
        return instance;
    }
}
