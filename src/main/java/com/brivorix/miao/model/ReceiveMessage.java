package com.brivorix.miao.model;

/**
 * 收到的消息（TWUserCenter 按发送者缓存的元素类型）
 */
public class ReceiveMessage {

}
