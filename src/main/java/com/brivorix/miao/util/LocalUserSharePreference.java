/*
 * Keeps the signed-in user's profile in a private shared-preferences file, keyed by the enum's
 * string values. Each write method opens its own editor and commits synchronously, returning
 * whether the commit succeeded.
 */
package com.brivorix.miao.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivorix.miao.avos.model.MiaoUser;

public class LocalUserSharePreference {
	String PREF_NAME = "mesharepreference";
	SharedPreferences prefs = null;
	Context context;
	public LocalUserSharePreference(Context context){
		this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		this.context=context;
	}
	public String getString(LocalUserSharePreferenceEnum state){
		// A missing key reads as an empty string rather than null.
		return prefs.getString(state.toString(), "");
	}
	public boolean isDirty(){
		// Defaults to true, so a fresh install counts as dirty until setDirty(false) is committed.
		return prefs.getBoolean(LocalUserSharePreferenceEnum.ISDIRTY.toString(), true);
	}
	/**
	 * Seven profile fields are written in one commit so they are stored together; the ID key is
	 * not written here.
	 */
	public boolean saveUser(MiaoUser user){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(LocalUserSharePreferenceEnum.NICKNAME.toString(),user.getNickName());
		editor.putString(LocalUserSharePreferenceEnum.ZONE.toString(),user.getZone());
		editor.putString(LocalUserSharePreferenceEnum.SEX.toString(),user.getSex());
		editor.putString(LocalUserSharePreferenceEnum.HEADIMAGE.toString(),user.getHeadImgUrl());
		
		editor.putString(LocalUserSharePreferenceEnum.OBJECTID.toString(),user.getObjectId());
		editor.putString(LocalUserSharePreferenceEnum.USERNAME.toString(),user.getUsername());
		editor.putString(LocalUserSharePreferenceEnum.SIGNATURE.toString(),user.getSignature());
		return editor.commit();
	}
	public boolean putString(LocalUserSharePreferenceEnum state,String value){
		SharedPreferences.Editor editor = prefs.edit();
        editor.putString(state.toString(),value);
        return editor.commit();
	}
	public boolean setDirty(boolean value){
		SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(LocalUserSharePreferenceEnum.ISDIRTY.toString(),value);
        return editor.commit();
	}
}
