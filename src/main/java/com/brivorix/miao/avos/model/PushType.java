/*
 * Relationship record between a sender and a receiver, mapped to the PushType cloud class. It
 * holds a send type, a remark with its pinyin, a sound URL and a title. MiaoUser.getDisplayName
 * reads its remark.
 */
package com.brivorix.miao.avos.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.LogUtil;
import com.brivorix.miao.util.SoftinfoUtil;

/**
 * 设置关系对象
 */
@AVClassName("PushType")
public class PushType extends AVObject
{
    public void setSendType(PushTypeSendType value)
    {
        // Stored as the ordinal, so the order of the PushTypeSendType constants is part of the
        // saved data.
        put("sendType", value.ordinal());
    }
    //发送类型

    public PushTypeSendType getSendType()
    {
        int type = getInt("sendType");
        // Example: a stored 2 maps back to PushTypeSendTypeConsumer.
        return PushTypeSendType.values()[type];
    }

    public void setRemark(String value)
    {
        put("remark", value);
        // The remark is put first, so if pinyin conversion throws, the remark is still set and
        // remarkPinYin keeps its previous value.
        try {
            put("remarkPinYin", SoftinfoUtil.toPinyin(value));
        } catch (Exception e) {
            LogUtil.log.d(e.getMessage());
            e.printStackTrace();
        }
    }
    //标注
    public String getRemark()
    {
        return getString("remark");
    }

    //语言地址
    public String getSoundUrl()
    {
        return getString("soundUrl");
    }

    public void setSendUserId(String value)
    {
        put("sendUserId", value);
    }
    //接收者id
    public String getReceiveUserId()
    {
        return getString("receiveUserId");
    }

    public void setSoundUrl(String value)
    {
        put("soundUrl", value);
    }

    //标注拼音
    public String getRemarkPinYin()
    {
        return getString("remarkPinYin");
    }

    public void setReceiveUserId(String value)
    {
        put("receiveUserId", value);
    }

    public void setTitle(String value)
    {
        put("title", value);
    }
}
