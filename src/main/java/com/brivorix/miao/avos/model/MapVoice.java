/*
 * Voice post with a map location, mapped to the MapVoice cloud class; its accessors read and write
 * the sound URL, the sender's user id and an AVGeoPoint position through the AVObject key-value
 * store.
 */
package com.brivorix.miao.avos.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;

/**
 * 瞄友圈对象
 */
@AVClassName("MapVoice")
public class MapVoice extends AVObject
{
    //语音地址
    public String getSoundUrl( )
    {
        return getString("soundUrl");
    }

    // 用户位置
    public void setPosition(AVGeoPoint position)
    {
        put("position", position);
    }

    //语音地址
    public void setSoundUrl(String value)
    {
        put("soundUrl", value);
    }

    public AVGeoPoint getPosition()
    {
        return getAVGeoPoint("position");
    }

    public void setSendUserId(String value)
    {
        put("sendUserId", value);
    }

    public String getSendUserId()
    {
        return getString("sendUserId");
    }
}
