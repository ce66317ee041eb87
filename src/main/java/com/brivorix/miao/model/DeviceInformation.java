/*
 * Empty AVObject subclass that adds no fields or methods of its own.
 */
package com.brivorix.miao.model;

import com.avos.avoscloud.AVObject;

public class DeviceInformation extends AVObject {

}
