/*
 * Local user record kept as plain fields with getters and setters. The getters for name, email,
 * nickname, extraInfo and note return an empty string instead of null, so callers can test or join
 * them without null checks. Several setters write the same field under another name: setUsername
 * and setName both set name, setNickNamePinyin and setSortKey both set sortKey, setHeadImageUrl
 * and setAvatarUrl both set avatarUrl, and setFriendId and setObjectId both set objectId.
 */
package com.brivorix.miao.model;

import android.text.TextUtils;

public class LocalMiaoUser {

	private String objectId = null;
	private String name = null;
	private String nickname = "";
	private String email = null;

	private String signature = "";
	private String avatarUrl = null;

	private String sortKey = ""; // 索引字符
	/**
	 * The default "M" matches the value SoftInfoSex.MALE returns from toString.
	 */
	private String sex = "M"; // M/F
	private String remark = "";

	private int level = 0;
	private int age = 0;
	private String province = "";
	private String city = "";
	/**
	 * Both priority and sortOrder start at -1 until a caller sets them.
	 */
	private int priority = -1;    
	private int sortOrder = -1;   
	private String extraInfo = "";
	private String note = "";

	private int loginType = 0;
	private String phoneNumber = null;
	private int status = 0; // 2 = 好友
	private String remarkPinyin = null;
	private String soundUrl = null;
	private String pushToken = null;
	private int pushType = 0;
	private String zone = null;
	private int deviceType = 0;

	public String getSex() {
		return sex;
	}
	
	public void setAge(int p){
		age = p;
	}

	public void setSex(String s) {
		sex = s;
	}

	public String getObjectId() {
		return objectId;
	}
	public void setLevel(int l) {
		level = l;
	}

	public void setObjectId(String beanId) {
		objectId = beanId;
	}

	public String getName() {
		if (name != null)
			return name;
		return "";
	}

	public void setPriority(int p) {
		priority = p;
	}

	public void setName(String n) {
		name = n;
	}

	public String getEmail() {
		if (email != null)
			return email;
		return "";

	}
	
	public void setSortOrder(int sOrder){
		sortOrder = sOrder;
	}

	public void setEmail(String e) {
		email = e;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String s) {
		signature = s;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String a) {
		avatarUrl = a;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String r) {
		remark = r;
	}

	public String getNickname() {
		if (nickname != null)
			return nickname;
		return "";
	}

	public void setNickname(String n) {
		nickname = n;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String p) {
		province = p;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String c) {
		city = c;
	}

	public String getSortKey() {
		// Returns "#" when sortKey is null or the nickname is empty, even if sortKey is set. For
		// example, sortKey "z" with nickname "" returns "#".
		if (sortKey == null || TextUtils.isEmpty(nickname))
			return "#";
		return sortKey;
	}

	public void setSortKey(String s) {
		sortKey = s;
	}

	public int getPriority() {
		return priority;
	}
	
	public void setExtraInfo(String ex){
		extraInfo = ex;
	}
	
	public String getDisplayName(){
		// Prefers a non-empty nickname and otherwise falls back to getName, which turns a null
		// name into "", so the result is never null.
		String name = "";
		if( !TextUtils.isEmpty(nickname))
			name = nickname;
		else
			name = getName();
		return name;
	}
	
	public void setNote(String a){
		note = a;
	}
	
	public String getIndexLetter()
	{
		// Returns the whole sortKey or, if that is empty, the whole email, not a single letter. It
		// gives "#" only when both are null or empty. For example, an empty sortKey with email
		// "abc" gives "abc".
		String letter = "#";
		if(!TextUtils.isEmpty(sortKey))
		{
			if(!TextUtils.isEmpty(sortKey))
				letter = sortKey;
		}else{
			if(!TextUtils.isEmpty(email))
				letter = email;
		}
		return letter;
	}
	
	public int getSortOrder(){
		return sortOrder;
	}
	
	public String getExtraInfo(){
		if (extraInfo != null)
			return extraInfo;
		return "";
	}
	public String getNote(){
		if (note != null)
			return note;
		return "";
	}

	public void setUsername(String u) {
		name = u;
	}

	public void setLoginType(int l) {
		loginType = l;
	}

	/**
	 * Writes sortKey, the same field that getSortKey and getIndexLetter read.
	 */
	public void setNickNamePinyin(String p) {
		sortKey = p;
	}

	public void setHeadImageUrl(String h) {
		avatarUrl = h;
	}

	public void setPhoneNumber(String p) {
		phoneNumber = p;
	}

	public void setFriendId(String f) {
		objectId = f;
	}

	public void setStatus(int s) {
		status = s;
	}

	public void setRemarkPinyin(String r) {
		remarkPinyin = r;
	}

	public void setSoundUrl(String s) {
		soundUrl = s;
	}

	public void setPushToken(String p) {
		pushToken = p;
	}

	public void setPushType(int p) {
		pushType = p;
	}

	public void setZone(String z) {
		zone = z;
	}

	public String getZone() {
		return zone;
	}

	public void setDeviceType(int d) {
		deviceType = d;
	}

	public int getDeviceType() {
		return deviceType;
	}
}
