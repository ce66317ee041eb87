package com.brivorix.miao.avos.model;

/**
 * 用户类型
 */
public enum MiaoUserType
{
    /// 电话
    MiaoUserTypePhone,
    /// QQ
    MiaoUserTypeQQ,
    /// 微信
    MiaoUserTypeWeiXin,
    /// 微博
    MiaoUserTypeWeiBo,
    
}
