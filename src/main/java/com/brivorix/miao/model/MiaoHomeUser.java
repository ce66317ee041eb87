/*
 * Entry that pairs a MiaoUser with a username, display name, remark and a status that defaults to
 * NONE. sortByStatus orders lists through ComparatorMiaoHomeUser. equals picks its rule from the
 * type of the other object.
 */
package com.brivorix.miao.model;

import android.text.TextUtils;

import com.brivorix.miao.avos.model.MiaoUser;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MiaoHomeUser{

	private String username = null;
	private String mobile =  null;
	private String displayName = null;
	private String remark = "";
	private MiaoUser user = null;
	private MiaoUserStatus status = MiaoUserStatus.NONE; //Default

	// 按状态排序
	public static List<MiaoHomeUser> sortByStatus( List<MiaoHomeUser> mList)
	{
		// Sorts the caller's list in place and returns that same list. Collections.sort is stable,
		// so entries with equal status keep their previous relative order.
		Collections.sort(mList, new ComparatorMiaoHomeUser());
		return mList;
	}

	public String getRemark() {
		return remark;
	}

	public void setUser(MiaoUser user) {
		this.user = user;
	}

	public MiaoUser getUser() {
		return user;
	}
	
	public void setStatus(MiaoUserStatus status) {
		this.status = status;
	}
   
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String name) {
		this.displayName = name;
	}
	public MiaoUserStatus getStatus() {
		return status;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	public String getUsername() {
		return username;
	}
	
	public String getMobile() {
		return mobile;
	}
	@Override
	public boolean equals(Object o) {
		if (this == o) 
		return true;
		if (o == null) 
			return false;
		if (o instanceof MiaoHomeUser) 
		{
			MiaoHomeUser other = (MiaoHomeUser) o;
			// Two home users are equal when their display names match. TextUtils.equals also
			// treats two nulls as equal.
			return TextUtils.equals(this.getDisplayName(), other.getDisplayName());
		}else if(o instanceof MiaoUser)
		{
			MiaoUser other = (MiaoUser) o;
			// A MiaoUser matches only when the usernames are equal and this display name equals
			// that user's mobile.
			return TextUtils.equals(this.getUsername(), other.getUsername()) && TextUtils.equals(this.getDisplayName(), other.getMobile());
		}else{
			// Any other object is treated as a string map, and its "mobile" entry is compared with
			// this display name.
			Map<String,String> other = (Map<String,String>)o;
			return TextUtils.equals(this.getDisplayName(), other.get("mobile").toString());
		}
	}
}
