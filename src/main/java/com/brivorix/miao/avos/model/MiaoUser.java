/*
 * Profile of the signed-in user, backed by the cloud user record: each getter and setter maps one
 * profile field to a string key. The zone, head image and pinyin getters return an empty string
 * instead of null. The device type is stored as an enum ordinal. The display name combines the
 * record with a PushType that is kept only in memory.
 */
package com.brivorix.miao.avos.model;

import com.avos.avoscloud.AVUser;

import java.io.Serializable;

/**
 * 瞄用户类，继承自AVUser
 */
public class MiaoUser extends AVUser implements Serializable {
    private static String serialName = "miaouser.serial";

    public String getMobile() {
        return  getString("mobile");
    }

    public void setLoginType(int value) {
        put("loginType", value);

    }

    public void setDeviceType(DeviceType value) {
        // The same ordinal goes under both deviceType and uDeviceType, but getDeviceType reads
        // back only uDeviceType.
        int type = value.ordinal();
        put("deviceType", type);
        put("uDeviceType", type);
    }

    public void setPushType(PushType pushType) {
        // Kept in a plain field and not put into the record, so it is not saved with the user;
        // getDisplayName only sees it after this call.
        this.pushType = pushType;
    }

    public void setMobile(String value) {
        put("mobile", value);
    }

    // 昵称
    public String getNickName() {
        return getString("nickName");
    }

    public void setNickName(String value) {
        put("nickName", value);
    }


    public DeviceType getDeviceType() {
        int type = getInt("uDeviceType");
        // The stored number indexes DeviceType.values(), so 0 gives Android and 1 gives Iphone;
        // reordering the enum constants changes the meaning of saved records.
        return DeviceType.values()[type];
    }

    public void setPushToken(String value) {
        put("uPushToken", value.toString());
    }

    public String getPushToken() {
        return  getString("uPushToken");
    }

    public void setDeviceInfo(String value) {
        put("deviceInfo", value);
    }


    /**
     * 获取用户的名字简拼
     */
    public String getNickNamePinyin() {
        String name = getString("nickNamePinyin");
        //如果为null，返回空串
        if (name == null) {
            name = "";
        }
        return name;
    }

    public void setVersion(String value)
    {
        put("version", value);
    }

    // 省
    public String getZone() {
        // Callers get "" rather than null when no zone is stored; getHeadImgUrl below applies the
        // same rule.
        if (getString("zone") == null) {
            return "";
        } else {
            return getString("zone");
        }
    }

    public void setNickNamePinyin(String value) {
        put("nickNamePinyin", value);
    }

    // 性别
    public String getSex() {
        return getString("sex");
    }

    public void setZone(String value) {
        put("zone", value);
    }

    // 头像
    public String getHeadImgUrl() {
        if (getString("headImgUrl") == null) {
            return "";
        } else {
            return getString("headImgUrl");
        }
    }

    public void setSex(String value) {
        put("sex", value);
    }

    // 登陆类型
    public int getLoginType() {
        return getInt("loginType");
    }

    public void setHeadImgUrl(String value) {
        put("headImgUrl", value);
    }

    /**
     * 有备注时返回备注，否则返回昵称
     */
    public String getDisplayName() {
        // Example: with an attached PushType whose remark is "Dad", the result is "Dad"; with no
        // PushType, or one without a remark key, the nickname is returned.
        if (pushType != null && pushType.containsKey("remark")) {
            return pushType.getRemark();
        } else {
            return getNickName();
        }
    }

    public void setSignature(String value) {
        put("signature", value);
    }

    public String getSignature() {
        return getString("signature");
    }


    private PushType pushType = null;
    private String pendingText = "";
}
