/*
 * Holds one watch's profile and identity data. fillFromJson fills it from a server JSON object,
 * and other code reads it through the getters. fillFromJson copies the string fields straight
 * across, then hands the nested custom data to the CustomInfo this object owns, then reads the
 * typed fields inside a catch-all block. Some getters work out their result rather than just
 * returning the field: the nickname falls back to a default, and the identity status is reported
 * only for devices that isUnknownType counts as unknown. The default empty device type counts as
 * unknown.
 */
package com.evdevan.xunsmart.bean;

import net.minidev.json.JSONObject;

public class DeviceInfo {
    private String watchId;
    /**
     * Sex, birth date, weight and height keep these defaults when the JSON leaves out the key, or
     * when the typed block in fillFromJson stops before it reaches that key.
     */
    private int sex = 0;
    private String dateOfBirth = "20101212";
    private double weight = 18.0;
    private double height = 110.0;
    private String name;
    private String nickName;
    private String eid; //eid
    private String simNo; //sim卡卡号
    private String imei; //imei
    private String imsi; //imsi
    private String expireTime; //服务到期时间
    private String versionCur; //版本
    private String versionOrg; //版本
    /**
     * Created up front so the head key accessors and fillFromJson can pass calls to it without a
     * null check; no setter replaces it.
     */
    private CustomInfo customInfo = new CustomInfo();
    private int grade;
    private int rank;
    private String btMac;
    private String iccid;
    private String iccidEncrypt;
    private String imsiEncrypt;
    private String imeiEncrypt;
    private String qrStr;
    private String tutkUid;
    private Boolean online = false;
    private String machSerialNo;
    private String wifiMac;
    /**
     * The empty default counts as an unknown type, so getIdentityStatus reports the stored value
     * until a known type is set.
     */
    private String deviceType = "";
    private int identityStatus = 0;
    private int accountStatus = 10;


    private int mode = 1;
    private boolean enabled = false;
    private int retryCount = 3;


    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getMachSerialNo() {
        return machSerialNo;
    }

    public void setMachSerialNo(String machSerialNo) {
        this.machSerialNo = machSerialNo;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public int getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(int accountStatus) {
        this.accountStatus = accountStatus;
    }

    public int getIdentityStatus() {
        //仅在设备类型为unknown时才返回服务端返回的属性，其余类型都返回0
        if (isUnknownType()) {
            // Example: with deviceType "B" and a stored status of 2 the result is 0, while with
            // "a" it is 2, because the type check ignores case.
            return identityStatus;
        } else {
            return 0;
        }
    }

    public void setIdentityStatus(int identityStatus) {
        this.identityStatus = identityStatus;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getSimNo() {
        return simNo;
    }

    public void setSimNo(String simNo) {
        this.simNo = simNo;
    }

    public String getWatchId() {
        return watchId;
    }

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public String getHeadKey() {
        return customInfo.getHeadKey();
    }

    public void setHeadKey(String headKey) {
        this.customInfo.setHeadKey(headKey);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        // A null or empty nickname is replaced by a fixed default that is written back to the
        // field, so every later read returns that default rather than null.
        if (nickName == null || nickName.length() == 0) {
            nickName = "小宝贝";
        }
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getVersionOrg() {
        return versionOrg;
    }

    public void setVersionOrg(String versionOrg) {
        this.versionOrg = versionOrg;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public String getVersionCur() {
        return versionCur;
    }

    public void setVersionCur(String versionCur) {
        this.versionCur = versionCur;
    }

    public double getWeight() {
        return weight;
    }

    /**
     * The boxed argument is unboxed into the primitive field, so callers must pass a non-null
     * value; setHeight follows the same rule.
     */
    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(Double height) {
        this.height = height;
    }

    public int getRank() {
        return rank;
    }

    public CustomInfo getCustomInfo() {
        return customInfo;
    }

    public String getBtMac() {
        return btMac;
    }

    public void setBtMac(String btMac) {
        this.btMac = btMac;
    }

    public void setIccid(String iccid){this.iccid = iccid;}

    public String getIccid(){return iccid;}

    public void setIccidEncrypt(String iccidEncrypt){this.iccidEncrypt = iccidEncrypt;}

    public void setImsiEncrypt(String imsiEncrypt){this.imsiEncrypt = imsiEncrypt;}

    public void setImeiEncrypt(String imeiEncrypt){this.imeiEncrypt = imeiEncrypt;}

    public String getQrStr() { return qrStr;  }

    public void setQrStr(String qrStr) { this.qrStr = qrStr; }

    public String getTutkUid() {return tutkUid;}

    public void setTutkUid(String tutkUid) { this.tutkUid = tutkUid; }

    //设备类型为空、A或C时视为未知类型
    public boolean isUnknownType() {
        // The type is upper-cased before comparing, so "a" and "c" count the same as "A" and "C".
        // For example, "B" gives false, while null or "" gives true.
        if (getDeviceType() == null || getDeviceType().length() == 0 || getDeviceType().toUpperCase().equals("A") || getDeviceType().toUpperCase().equals("C")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the JSON values into the given instance and returns that same instance, so the
     * caller's object is changed in place.
     */
    public static DeviceInfo fillFromJson(DeviceInfo deviceInfo, JSONObject json, String watchId) {
        // These keys are copied every time. A missing key sets the field to null and overwrites
        // any earlier value. Because these casts sit outside the try, a value that is not a String
        // throws ClassCastException out of the method.
        deviceInfo.setName((String) json.get("Name"));
        deviceInfo.setEid((String) json.get("EID"));
        deviceInfo.setBtMac((String) json.get("BtMac"));
        deviceInfo.setIccid((String) json.get("Iccid"));
        deviceInfo.setSimNo((String) json.get("SimNo"));
        deviceInfo.setImei((String) json.get("Imei"));
        deviceInfo.setImsi((String) json.get("Imsi"));
        deviceInfo.setNickName((String) json.get("NickName"));
        deviceInfo.setVersionCur((String) json.get("VersionCur"));
        deviceInfo.setVersionOrg((String) json.get("VersionOrg"));
        deviceInfo.setExpireTime((String) json.get("ExpireTime"));
        deviceInfo.setIccidEncrypt((String) json.get("IccidEncrypt"));
        deviceInfo.setImsiEncrypt((String) json.get("ImsiEncrypt"));
        deviceInfo.setImeiEncrypt((String) json.get("ImeiEncrypt"));

        // Unlike the keys above, qrStr and tutkUid are set only when present, so a missing key
        // keeps the value already on the object.
        if(json.get("qrStr") != null){
            deviceInfo.setQrStr((String) json.get("qrStr"));
        }
        if(json.get("tutkUid") != null){
            deviceInfo.setTutkUid((String) json.get("tutkUid"));
        }

        // A null watchId leaves the id already on the object unchanged.
        if(watchId != null){
            deviceInfo.setWatchId(watchId);
        }

        // Raw values are fetched first so each step below can check that a key is present before
        // casting it.
        Object weightObj = json.get("Weight");
        Object heightObj = json.get("Height");
        Object birthday = json.get("DateOfBirth");
        Object sexObj = json.get("Sex");

        Object identityStatusObj = json.get("identity_status");
        Object accountStatusObj = json.get("account_status");
        Object deviceTypeObj = json.get("deviceType");
        Object machSerialObj = json.get("MachSerialNo");
        Object wifiMacObj = json.get("WifiMac");


        // Runs before the try block, so its result does not depend on whether a later typed field
        // fails to cast.
        deviceInfo.getCustomInfo().parseJson((String) json.get("Custom"));

        // Each cast needs the stored value to be exactly that boxed type, for example an Integer
        // for Sex. The first value of another type ends the block there. Every field after it keeps
        // its previous value, so the order of these steps matters.
        try {
            if (birthday != null)
                deviceInfo.setDateOfBirth((String) json.get("DateOfBirth"));
            // Casting to Number accepts any numeric box, so an Integer 20 becomes 20.0 and a
            // Double 20.5 stays 20.5.
            if (weightObj != null)
                deviceInfo.setWeight(((Number) json.get("Weight")).doubleValue());
            if (heightObj != null)
                deviceInfo.setHeight(((Number) json.get("Height")).doubleValue());
            if (sexObj != null)
                deviceInfo.setSex((Integer) json.get("Sex"));
            if (identityStatusObj != null)
                deviceInfo.setIdentityStatus((Integer) json.get("identity_status"));

            if (accountStatusObj != null)
                deviceInfo.setAccountStatus((Integer) json.get("account_status"));

            // Example: if Sex holds something other than an Integer, the block stops at that cast.
            // deviceType, MachSerialNo and WifiMac then keep their earlier values even when the
            // JSON has them.
            if(deviceTypeObj != null){
                deviceInfo.setDeviceType((String) deviceTypeObj);
            }
            if(machSerialObj != null){
                deviceInfo.setMachSerialNo((String)machSerialObj);
            }
            if(wifiMacObj != null){
                deviceInfo.setWifiMac((String)wifiMacObj);
            }

        } catch (Exception e) {

        }
        return deviceInfo;
    }

    @Override
    public boolean equals(Object object) {
        // Equality compares only the name; a device whose name is unset equals only itself.
        return object == this || object instanceof DeviceInfo && getName() != null
                && getName().equals(((DeviceInfo) object).getName());
    }
}
