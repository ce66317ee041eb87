package com.brivorix.miao.model;

/**
 * 首页推送记录（TWUserCenter 缓存的元素类型）
 */
public class HomePushLog {

}
