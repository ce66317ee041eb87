/* Stand-in for Tencent's open SDK (see com.tencent.tauth.Tencent): a QQ profile, named as a type only. */
package com.tencent.connect;

public class UserInfo {
}
