package com.brivorix.miao.avos.model;

/**
 * Each constant's ordinal is stored as an int in deviceType and uDeviceType, so reordering these
 * constants changes what saved records mean.
 */
public enum  DeviceType {
    //安卓
    Android,

    //苹果
    Iphone

}
