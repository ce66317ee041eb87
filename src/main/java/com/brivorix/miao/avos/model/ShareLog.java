/*
 * Share-attempt log mapped to the ShareLog cloud class, written through setters for share type, a
 * result code and the user id.
 */
package com.brivorix.miao.avos.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * 分享日志
 */
@AVClassName("ShareLog")
public class ShareLog extends AVObject
{
    // 分享类型
    public void setShareType(ShareType value)
    {
        // Stored as the ShareType ordinal; for example, ShareQQ is saved as 2.
        put("shareType", value.ordinal());
    }
    // 分享结果
    public void setResult(int value)
    {
        put("result", value);
    }
    // 用户id
    public void setUserId(String value)
    {
        put("userId", value);
    }



}
