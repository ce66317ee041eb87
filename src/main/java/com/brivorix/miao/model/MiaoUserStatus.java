/*
 * Declaration order fixes the ordinals, so status sorting puts REGISTERED first and ADDED last.
 */
package com.brivorix.miao.model;

public enum MiaoUserStatus {
	REGISTERED,NONE,ADDED
}
