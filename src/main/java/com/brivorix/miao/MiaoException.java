/*
 * Checked exception with an optional message for app-specific failures.
 */
package com.brivorix.miao;

/**
 * 喵顾自定义异常类
 *
 */
public class MiaoException extends Exception {

	public MiaoException(){
		super();
	}

	public MiaoException(String msg){
		super(msg);
	}
}
