package com.brivorix.miao.mipush;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brivorix.miao.avos.model.DeviceType;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.xmpush.server.Sender;

/**
 * 小米推送：注册本机、订阅主题、给好友发喵。sendKey 是发往安卓设备的密钥，secretKey 是发往苹果设备的密钥。
 */
public class MiaoPushService {
	private static final String APP_ID = "YOUR_APP_ID";
	private static final String APP_KEY = "YOUR_APP_KEY";

	private static String sendKey = "";
	private static String secretKey = "";

	public static void registerPush(Context context) {
		MiPushClient.registerPush(context, APP_ID, APP_KEY);
	}

	public static void setSendKey(String key) {
		sendKey = key;
	}

	public static void setSecretKey(String key) {
		secretKey = key;
	}

	public static void subscribeTopic(Context context, String topic) {
		MiPushClient.subscribe(context, topic, null);
	}

	/**
	 * Blocking, so it runs off the UI thread. The message carries my id and details (the receiver
	 * records the push with them) and installId, the PushType that names my sound for the friend.
	 * handler gets what 0 with friendId when sent, or what -1 with the Exception.
	 */
	public static void sendPush(String friendId, String title, String description, String payload, String regId,
			DeviceType deviceType, String installId, Handler handler) {
		Message msg = Message.obtain();
		try {
			MiaoUser me = TWUserCenter.getInstance().getCurrentUser();
			com.xiaomi.xmpush.server.Message message = new com.xiaomi.xmpush.server.Message.Builder()
					.title(title).description(description).payload(payload)
					.extra("senduserid", me.getObjectId()).extra("nickname", me.getNickName())
					.extra("headimageurl", me.getHeadImgUrl()).extra("pushtoken", me.getPushToken())
					.extra("signature", me.getSignature()).extra("installid", installId).build();
			new Sender(deviceType == DeviceType.Iphone ? secretKey : sendKey).send(message, regId);
			msg.what = 0;
			msg.obj = friendId;
		} catch (Exception e) {
			msg.what = -1;
			msg.obj = e;
		}
		handler.sendMessage(msg);
	}
}
