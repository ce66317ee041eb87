/*
 * Three states an area can take. MiaoAera starts in NULL.
 */
package com.brivorix.miao.model;

public enum MiaoAeraStateEnum {

	NEXT,
	NULL,
	SELECTED
}
