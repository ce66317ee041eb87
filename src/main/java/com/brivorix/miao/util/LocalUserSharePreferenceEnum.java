/*
 * Preference keys for the stored profile; each constant's toString returns its key string, which
 * replaces the "M" initial value.
 */
package com.brivorix.miao.util;

public enum LocalUserSharePreferenceEnum {
	SEX("sex"),ZONE("zone"),HEADIMAGE("headimageurl"),ID("id"),NICKNAME("nickname"),USERNAME("username"),OBJECTID("objectid"),ISDIRTY("isdirty"),SIGNATURE("signature");
	private String value="M";
	private LocalUserSharePreferenceEnum(String value){
		this.value=value;
	}
	@Override
	public String toString() {
		return this.value;
	}
}
