package com.brivorix.miao.avos.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * 推送日志对象
 */
@AVClassName("PushLog")
public class PushLog extends AVObject
{

}
