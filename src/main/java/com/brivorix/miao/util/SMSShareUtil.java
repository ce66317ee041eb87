/*
 * Opens the messaging app on an smsto URI with the number and body prefilled, bringing an existing
 * messaging screen to the front; the user sends the message.
 */
package com.brivorix.miao.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SMSShareUtil {
	
	public static Boolean sendSms(Context context,String phoneNumber, String smsBody){
	    
	   Uri uri = Uri.parse("smsto:" + phoneNumber);
	   Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
	   intent.putExtra("sms_body", smsBody);
	   intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	   context.startActivity(intent);
	    
	   return null;
	 }

}
