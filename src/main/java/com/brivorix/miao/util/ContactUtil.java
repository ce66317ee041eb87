/*
 * Reads every phone-number row from the device contacts and turns each valid mobile number into a
 * new user entry appended to the caller's list. Numbers are normalized first. Rows are then
 * skipped if the number is empty, fails the 11-digit mobile check or equals the caller's own
 * username. A contact with several numbers gives one entry per number.
 */
package com.brivorix.miao.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.brivorix.miao.model.MiaoHomeUser;
import com.brivorix.miao.model.MiaoUserStatus;

import java.util.List;

public class ContactUtil {
 
	
	/*
	 * 获取联系人信息
	 * */
	private static final String[] CONTACT_PROJECTION = {
			 ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,				// 0  
	         ContactsContract.CommonDataKinds.Phone.NUMBER,						// 1
	         ContactsContract.CommonDataKinds.Phone.PHOTO_ID,					// 2 
	         ContactsContract.CommonDataKinds.Phone.CONTACT_ID,					// 3
	 }; 

	/*
	 * 获取手机联系人列表
	 * */
	
	public static List<MiaoHomeUser> getPhoneContacts(Context context,List<MiaoHomeUser> list,String selfusername) {
	        Cursor phoneCursor = null;  
	           try{
	        	   //从电话号码中查询联系人
	        	   ContentResolver resolver = context.getContentResolver();
	        	   // No selection or sort order is given, so every phone row is returned in the
	        	   // provider's default order.
	        	   phoneCursor = resolver.query(
                       ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                       CONTACT_PROJECTION,null, null, null); 
	        	   if (phoneCursor != null) { 
 	        		   while (phoneCursor.moveToNext()) { 
	        			   // A failure on one row is printed and only that row is dropped; the
	        			   // loop goes on with the next one.
	        			   try{     
	        				   String phoneNumber = phoneCursor.getString(1);                   
	        				   String contactName = phoneCursor.getString(0); 
	        				   String normalNumber = SoftinfoUtil.normalizePhone(phoneNumber);
	        				   if (TextUtils.isEmpty(normalNumber) || !SoftinfoUtil.isValidPhone(normalNumber) || (!TextUtils.isEmpty(selfusername) && selfusername.equals(normalNumber))) {
									continue;
								}
	        				   MiaoHomeUser user = new MiaoHomeUser(); 
	        				   // The contact's name goes into username and the normalized number
	        				   // into displayName.
	        				   user.setUsername(contactName); 
	        				   user.setDisplayName(normalNumber);
	        				 
	        				   user.setStatus(MiaoUserStatus.NONE); 
	        				   list.add(user);    
	        			   }
	        			   catch(Exception e) {   
	        				   e.printStackTrace();
	        			   }
	        		   } 
	        	   }
	           }
	           catch(Exception e) {
	        	   // This path casts the context to Activity, so a caller must pass an Activity
	        	   // for the failure message to show.
	        	   SoftinfoUtil.showMessage((Activity)context, "喵~，获取本地联系人失败，请确认是否允许访问");
	        	   SoftinfoUtil.showErrorMessage((Activity)context, e.getMessage(), e);
	           }
	           finally{
	        	   // Closing in finally releases the cursor whether the read finished, a row
	        	   // failed or the whole query failed.
	        	   if (phoneCursor != null) {
	        		   phoneCursor.close();
	        	   }
	           }
	           
	        // The same list passed in is returned, with the new entries after any it already held.
	        return list; 
	}
	
}
