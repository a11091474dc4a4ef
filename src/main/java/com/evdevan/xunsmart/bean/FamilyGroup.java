/*
 * Models a family as a contact that also holds a list of device members and a list of contact
 * groups, with lookups over both. Member lookups match by eid or by QR string, and group lookups
 * match a group's owner against an id. A device counts as part of this family when the remark of
 * the group it owns equals this family's eid. Two static helpers fill contacts: one copies fields
 * from a FamilyMember, the other reads a JSON object.
 */
package com.evdevan.xunsmart.bean;

import java.util.ArrayList;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class FamilyGroup extends BaseContact {
    private DeviceInfo primaryMember;
    private ArrayList<DeviceInfo> members;
    private ArrayList<ContactGroup> groups;
    private int groupType;

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public DeviceInfo getPrimaryMember() {
        // Falls back to the first member and caches it, so a later change to the member list
        // leaves the primary as it was until setPrimaryMember is called. With no members it stays
        // null.
        if (primaryMember == null) {
            if (members != null && members.size() > 0) {
                primaryMember = members.get(0);
            }
        }
        return primaryMember;
    }

    public void setPrimaryMember(DeviceInfo primaryMember) {
        this.primaryMember = primaryMember;
    }

    public ArrayList<DeviceInfo> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<DeviceInfo> members) {
        this.members = members;
    }

    public ArrayList<ContactGroup> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<ContactGroup> groups) {
        this.groups = groups;
    }

    public DeviceInfo findMember(String eid){
        // A miss returns this fresh empty DeviceInfo rather than null, so callers cannot test for
        // null to detect absence. A null eid never matches.
        DeviceInfo deviceInfo=new DeviceInfo();
        if(getMembers()!=null&&getMembers().size()>0){
            for(DeviceInfo info:getMembers()){
                if(info.getEid()!=null&&info.getEid().equals(eid)){
                    deviceInfo=info;
                    break;
                }
            }
        }
        return deviceInfo;
    }

    public ContactGroup findGroup( String owner) {
        if(getGroups()!=null&&getGroups().size()>0){
            for(ContactGroup contactGroup:getGroups()){
                // Each group's owner must be non-null or this comparison throws. The first match
                // wins, and null means no group has that owner.
                if(contactGroup.getOwner().equals(owner)){
                    return contactGroup;
                }
            }
        }
        return null;

    }

    public boolean hasMemberNamed(String name) {
        if(getMembers()!=null&&getMembers().size()>0){
            for(DeviceInfo deviceInfo: getMembers()){
                // Compares the member's QR string ignoring case, so "ab" matches "AB". Members
                // without one are skipped.
                if(deviceInfo.getQrStr()!=null&&deviceInfo.getQrStr().equalsIgnoreCase(name)){
                    return  true;
                }
            }
        }
        return false;
    }

    public boolean belongsToCurrentGroup(DeviceInfo deviceInfo) {
        String  eid= getGroupAdminEid(deviceInfo);
        // False when no group is owned by the device's watch id, since the lookup then yields
        // null.
        return  eid!=null&&eid.equals(getEid());
    }

    /**
     * 找到设备所在群组的管理员EID,没有则返回null
     */
    public String getGroupAdminEid(DeviceInfo deviceInfo) {
        // groups must have been set and each owner must be non-null, or this loop throws.
        for (ContactGroup contactGroup:groups){
            if(contactGroup.getOwner().equals(deviceInfo.getWatchId())){
                return  contactGroup.getRemark();
            }
        }
        return  null;
    }

    public static void copyFrom(BaseContact target, FamilyMember source) {
        target.setCellPhone(source.getCellPhone());
        target.setHeadKey(source.getHeadKey());
        target.setUserId(source.getUserId());
        target.setEid(source.getEid());
        target.setNickName(source.getNickName());
        target.setName(source.getName());
        // Round-trips the custom info through its JSON text, so the target gets a newly parsed
        // relation map, and later putRelation calls on one contact do not touch the other. Alias
        // and status are not copied.
        target.getCustomInfo().parseJson(source.getCustomInfo().toJson());
    }

    public static BaseContact fromJson(FamilyGroup instance, JSONObject json) {
        // Only keys present in json overwrite fields, so absent keys keep whatever the instance
        // already had. The mapping is Name to userId and XiaomiId to name.
        if (json.containsKey("EID"))
            instance.setEid((String) json.get("EID"));
        if (json.containsKey("Name"))
            instance.setUserId((String) json.get("Name"));
        if (json.containsKey("XiaomiId"))
            instance.setName((String) json.get("XiaomiId"));
        String object;
        if (json.containsKey("CellPhone"))
            instance.setCellPhone((String) json.get("CellPhone"));
        if (json.containsKey("Alias"))
            instance.setAlias((String) json.get("Alias"));
        if (json.containsKey("NickName"))
            instance.setNickName((String) json.get("NickName"));
        if (json.containsKey("Custom")) {
            // Custom must hold JSON object text whose custom_relation is itself a string. That
            // inner string is parsed again and stored as the relation map, replacing the default
            // empty one.
            object = (String) json.get("Custom");
            JSONObject jo = (JSONObject) JSONValue.parse(object);

            instance.setHeadKey((String) jo.get("custom_headkey"));
            object = (String) jo.get("custom_relation");
            // Reuses the json parameter, and the original object is not read after this point.
            json = (JSONObject) JSONValue.parse(object);
            instance.setRelation(json);
        }
        return instance;
    }



}
