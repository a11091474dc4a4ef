/*
 * Holds one contact group: a list of device members, a list of family contacts, and plain text
 * attributes such as owner, remark and a next key. Both lists start empty and are public, so
 * callers can add to them directly, while the setters replace the list objects outright.
 */
package com.evdevan.xunsmart.bean;

import java.util.ArrayList;

public class ContactGroup {
    /**
     * Starts empty rather than null, so a new group can be iterated without a null check.
     */
    public ArrayList<DeviceInfo> members = new ArrayList<>();
    public ArrayList<FamilyMember> contacts = new ArrayList<>();
    private String familyName;
    private String memberNames;
    private String owner;
    private String remark;
    private String nextKey;
    private boolean hidden = false;
    private boolean selected = false;

    public ArrayList<DeviceInfo> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<DeviceInfo> members) {
        this.members = members;
    }

    public ArrayList<FamilyMember> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<FamilyMember> contacts) {
        this.contacts = contacts;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }


    public void setMemberNames(String memberNames) {
        this.memberNames = memberNames;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * FamilyGroup looks groups up by calling equals on this value, so a group searched there needs
     * a non-null owner.
     */
    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getNextKey() {
        return nextKey;
    }

    public void setNextKey(String nextKey) {
        this.nextKey = nextKey;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

}
