/*
 * Log entry mapped to the MiaoLog cloud class; it is write-only here, with setters for user id,
 * device info and content.
 */
package com.brivorix.miao.avos.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * 瞄友程序日志对象
 */
@AVClassName("MiaoLog")
public class MiaoLog extends AVObject
{
    //用户id
    public void setUserId(String value)
    {
        put("userId", value);
    }

    public void setDeviceInfo(String value)
    {
        put("deviceInfo", value);
    }

    public void setContent(String value)
    {
        put("content", value);
    }


}
