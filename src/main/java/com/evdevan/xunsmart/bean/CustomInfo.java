/*
 * Holds a contact's avatar key and a map of relation names, and converts both to and from one JSON
 * string. toJson nests the relation map as a string under custom_relation, so parseJson parses
 * twice: once for the outer object and once for that inner string.
 */
package com.evdevan.xunsmart.bean;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class CustomInfo {

    /**
     * Starts as an empty map so lookups and puts work before any parse. parseJson replaces it only
     * when custom_relation is present.
     */
    private JSONObject relation = new JSONObject();
    public String headKey;
    public String toJson() {
        JSONObject object = new JSONObject();
        object.put("custom_headkey", headKey);
        object.put("custom_relation", relation.toString());
        return object.toJSONString();
    }

    public String getHeadKey() {
        return headKey;
    }

    public void setHeadKey(String headKey) {
        this.headKey = headKey;
    }

    public void parseJson(String jsonStr) {
        // A null jsonStr leaves both fields untouched.
        if (jsonStr != null) {
            JSONObject jsonObject = (JSONObject) JSONValue.parse(jsonStr);
            // Errors while reading the fields, such as a value that is not a string, are
            // swallowed. headKey may already be updated when a later step fails.
            try {
                headKey = (String) jsonObject.get("custom_headkey");
                jsonStr = (String) jsonObject.get("custom_relation");
                if (jsonStr != null) {
                    relation = (JSONObject) JSONValue.parse(jsonStr);
                }
            } catch (Exception e) {

            }
        }
    }

    public JSONObject getRelation() {
        return relation;
    }

    public void setRelation(JSONObject relation) {
        this.relation = relation;
    }
}
