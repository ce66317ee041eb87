/*
 * Read-only entry of the MiaoSettings cloud class: a setting type key and its value, both read as
 * strings.
 */
package com.brivorix.miao.avos.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * 用户设置对象（码表）
 */
@AVClassName("MiaoSettings")
public class MiaoSettings extends AVObject {

    //类型
    public String getSetting()
    {
        return getString("setting");
    }


    //值
    public String getValue()
    {
        return getString("value");
    }
}
