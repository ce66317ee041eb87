/*
 * Read-only UserSound entry that exposes only its voice message's sound URL.
 */
package com.brivorix.miao.avos.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * 用户留言列表
 */
@AVClassName("UserSound")
public class UserSound extends AVObject{
    //语音地址
    public String getSoundUrl( )
    {
        return getString("soundUrl");
    }
}
