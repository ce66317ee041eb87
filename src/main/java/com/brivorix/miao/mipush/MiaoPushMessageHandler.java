/*
 * Handles each pushed miao on the main thread. It stores a push record built from the message
 * extras, posts a notification that opens the main screen, and then picks a sound. With no
 * installid extra it plays the bundled miao. Otherwise it fetches the sender's PushType; it
 * downloads and plays that sound only when the type is Consumer with a sound URL. On any failure
 * along the way it falls back to the bundled sound.
 */
package com.brivorix.miao.mipush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.model.PushType;
import com.brivorix.miao.avos.model.PushTypeSendType;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.services.MediaSoundService;
import com.brivorix.miao.ui.MainWorkActivity;
import com.brivorix.miao.ui.MiaoUICallBack;
import com.brivorix.miao.util.SoftinfoUtil;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.Map;

/**
 * 收到好友的喵（obj 为 MiPushMessage）：记入本地喵列表并刷新首页，通知用户并播放好友为我选的声音。
 */
public class MiaoPushMessageHandler extends Handler {
	private final Context context;

	public MiaoPushMessageHandler(Context context) {
		// Binding to the main looper makes handleMessage, and the notification and sound work in
		// it, run on the main thread whichever thread posts the message.
		super(Looper.getMainLooper());
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		MiPushMessage message = (MiPushMessage) msg.obj;
		Map<String, String> extra = message.getExtra();
		final String senderId = extra.get("senduserid");
		// A failed save is only logged; the notification and the sound still follow.
		try {
			DBServices.savePushRecord(senderId, 1, -1, SoftinfoUtil.getCurrentTime(), extra.get("nickname"),
					extra.get("headimageurl"), extra.get("pushtoken"), extra.get("signature"), false, true);
		} catch (MiaoException e) {
			e.printStackTrace();
		}

		Intent intent = new Intent(context, MainWorkActivity.class);
		// The intent is fired from the notification, outside any activity task, so it needs
		// NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.icon_28).setContentTitle(message.getTitle())
				.setContentText(message.getDescription()).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
		// A fixed id (the private chat uses 1): a new miao replaces the previous notice.
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2,
				builder.getNotification());

		// installId names the sender's PushType for me: its own recording when sendType is Consumer.
		String installId = extra.get("installid");
		if (TextUtils.isEmpty(installId)) {
			MediaSoundService.playRawSound(context, R.raw.miao);
			return;
		}
		AvosService.getPushTypeById(context, installId, new MiaoUICallBack(context) {
			@Override
			public void handleMessage(Message result) {
				// Only what 0 counts as a fetched PushType; any other result is treated as having
				// none and falls back to the bundled sound.
				PushType pushType = result.what == 0 ? (PushType) result.obj : null;
				if (pushType == null || pushType.getSendType() != PushTypeSendType.PushTypeSendTypeConsumer
						|| TextUtils.isEmpty(pushType.getSoundUrl())) {
					MediaSoundService.playRawSound(context, R.raw.miao);
					return;
				}
				// The path is worked out before the download so the inner callback can write the
				// bytes there and play them.
				final String path = FileServices.getVoicePath(senderId, pushType.getSoundUrl());
				AvosService.downloadFile(context, senderId, pushType.getSoundUrl(), new MiaoUICallBack(context) {
					@Override
					public void handleMessage(Message data) {
						if (data.what == 0) {
							try {
								// Playback returns only after the write succeeds. A failed
								// download, write or play falls through to the bundled sound
								// below.
								FileServices.writeBytes(path, (byte[]) data.obj);
								MediaSoundService.playSoundUrl(path);
								return;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						MediaSoundService.playRawSound(context, R.raw.miao);
					}
				});
			}
		});
	}
}
