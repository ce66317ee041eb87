/*
 * Sex enum whose toString yields its one-letter code, M or F.
 */
package com.brivorix.miao.model;

public enum SoftInfoSex {

	MALE("M"),
	FEMALE("F");
	
	private  SoftInfoSex(String sv){
		value = sv;
	}
	
    private String value = "M";
    
	 public String toString(){
	    	return value;
	    }
}
