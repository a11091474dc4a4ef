/*
 * Holds a person's profile as fourteen plain string fields, ranging from name and messaging
 * handles to school, company, hobby and city. Nothing is parsed or checked: each setter stores its
 * value as given, each getter returns it unchanged, and every field starts as null.
 */
package com.evdevan.xunsmart.bean;

public class ContactInfo {
    private String name;
    /**
     * Kept as free text, and no set of allowed values is enforced here.
     */
    private String gender;
    private String address;
    /**
     * Stored as a raw string, and no date format is parsed or checked.
     */
    private String birthday;
    /**
     * No normalisation is done, so spacing and prefixes are kept exactly as set.
     */
    private String phone;
    private String wechat;
    private String qq;
    private String school;
    private String grade;
    private String company;
    private String hobby;
    private String signature;
    private String remark;
    private String city;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWechat() {
        return wechat;
    }

    public void setWechat(String wechat) {
        this.wechat = wechat;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getHobby() {
        return hobby;
    }

    public void setHobby(String hobby) {
        this.hobby = hobby;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
