/*
 * Send types that PushType stores as ordinals, so constant order matters.
 */
package com.brivorix.miao.avos.model;

/**
 * 发送类型
 */
public enum  PushTypeSendType
{
    //无
    PushTypeSendTypeNone,

    PushTypeSendTypeDefult1,

    PushTypeSendTypeConsumer
}
