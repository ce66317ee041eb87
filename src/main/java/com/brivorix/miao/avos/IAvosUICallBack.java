/*
 * Single callback through which the tasks hand back a result or an Exception.
 */
package com.brivorix.miao.avos;

public interface IAvosUICallBack {

	void onResult(Object result);
	
}
