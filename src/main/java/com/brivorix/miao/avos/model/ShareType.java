package com.brivorix.miao.avos.model;

/**
 * 分享类型
 */
public enum ShareType
{
    // 微信圈
    ShareWeiXinQuan,

    // 微信好友
    ShareWeiXin,

    // QQ
    ShareQQ,

    // 短信
    ShareSMS,

    // 微博
    ShareSina,

    // QQzone
    ShareQQZone

}
