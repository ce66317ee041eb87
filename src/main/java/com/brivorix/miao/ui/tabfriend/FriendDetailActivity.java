/*
 * Shows one friend's profile, read from the launching intent's extras, and lets the user edit the
 * remark, choose a notification sound and send a miao to that friend. The extras Bundle read in
 * onCreate is kept and shared. Click handlers, refreshVoiceLabel and setRemark write sendType,
 * soundUrl, remark and pushtoken into it, and the same reference is handed to RecordVoiceActivity
 * and to the push-token query. On the first onResume an UpdateFriendTask reloads the profile from
 * the server and calls back into this activity to redraw it. Sending goes through a cloud function
 * whose string result becomes the push target, after which a push is sent and a record saved.
 */
package com.brivorix.miao.ui.tabfriend;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.addMiaoService.AfterGetSoundUrlAction;
import com.brivorix.miao.addMiaoService.ServiceMiaoBack;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.model.DeviceType;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.PushType;
import com.brivorix.miao.avos.model.PushTypeSendType;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.mipush.MiaoPushService;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.services.MediaSoundService;
import com.brivorix.miao.ui.BaseActivity;
import com.brivorix.miao.ui.MainWorkActivity;
import com.brivorix.miao.ui.NewStringEditorActivity;
import com.brivorix.miao.ui.tabmain.FragmentMain;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.SoftinfoUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FriendDetailActivity extends BaseActivity {
	private ImageView sexImage;
	private TextView remarkView = null;
	TextView nameView = null;
	TextView zoneView = null;
	private TextView voiceView = null;
	private TextView signatureView = null;
	private ImageView headIconView = null;

	String friendId = null;
	private String nickname = null;
	private String signature = null;
	String headImage = null;
	private String sex = null;
	private String zone = null;
	/**
	 * Replaced in onCreate from the "devicetype" ordinal and passed unchanged to
	 * MiaoPushService.sendPush.
	 */
	DeviceType deviceType = DeviceType.Iphone;
	/**
	 * Raw "pt" extra cast to String and forwarded to sendPush; unrelated to the PushType objects
	 * read from TWUserCenter.
	 */
	String pushType = "";

	/**
	 * The Bundle read once in onCreate; GetFiendPushTokenMiaoUIHandler receives this same
	 * reference, so the token it stores is seen here.
	 */
	Bundle extras = null;

	/**
	 * Request code for the remark editor; voice recording uses the literal 998, so the two values
	 * must stay distinct.
	 */
	private int nicknameRequestCode = 1024;
	private UpdateFriendTask updateTask;
	/**
	 * Cleared after the first onResume, so the refresh runs once per activity instance and not on
	 * every return from a child screen.
	 */
	private boolean needsUpdate = true;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling a running task makes AsyncTask call onCancelled instead of onPostExecute, so
		// the result is not applied to a destroyed activity's views.
		if (updateTask != null)
			updateTask.cancel(true);
	}

	@Override
	public void OnBackButtonClick(View v) {
		finish();
		overridePendingTransition(R.drawable.softinfo_slide_stop,
				R.drawable.softinfo_slide_right_out);
	}

	/**
	 * Opens the string editor with the current remark as CONTENT_INPUT; the edited text comes back
	 * under CONTENT in onActivityResult with nicknameRequestCode.
	 */
	public void OnChangeNicknameClick(View v) {
		Intent intent = new Intent(FriendDetailActivity.this,
				NewStringEditorActivity.class);

		Bundle bundle = new Bundle();
		bundle.putString("receiveUserId", friendId);
		bundle.putString("friendid", friendId);
		bundle.putString("nickname", nickname);
		bundle.putString("sendUserId", TWUserCenter
				.getInstance().getCurrentUser().getObjectId());
		PushType pushType = TWUserCenter
				.getInstance().getPushType(friendId);
		// Send type 1 is used when no PushType is cached for this friend.
		if (pushType != null) {
			extras.putInt("sendType", pushType.getSendType().ordinal());
			extras.putString("soundUrl", pushType.getSoundUrl());
		} else {
			extras.putInt("sendType", 1);
		}

		intent.putExtras(bundle);
		intent.putExtra("CONTENT_INPUT", remarkView.getText().toString());
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, nicknameRequestCode);
	}

	public void OnMiaoHimClick(View v) {

		// Without a push token the user query runs first, and its handler calls sendMiao when it
		// finishes, whatever the result; once a token is stored, later clicks send directly.
		if (TextUtils.isEmpty(extras.getString("pushtoken"))) {
			GetFiendPushTokenMiaoUIHandler miaoUICallBack = new GetFiendPushTokenMiaoUIHandler(
					this, this, this.extras);
			AvosService.queryUsers(this, extras, miaoUICallBack);
		} else {
			sendMiao();
		}
	}

	/**
	 * The voice screen receives the shared extras with the current sendType and soundUrl; when it
	 * returns with 998 the voice label is re-read.
	 */
	public void OnRecordVoiceClick(View v) {
		Intent intent = new Intent(FriendDetailActivity.this,
				RecordVoiceActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PushType pushType = TWUserCenter
				.getInstance().getPushType(friendId);
		if (pushType != null) {
			extras.putInt("sendType", pushType.getSendType().ordinal());
			extras.putString("soundUrl", pushType.getSoundUrl());
		} else {
			extras.putInt("sendType", 1);
		}

		intent.putExtras(extras);
		startActivityForResult(intent, 998);
	}

	/**
	 * Only "M" and "F" change the icon; an empty or any other value leaves the current image.
	 */
	public void setSexIcon(String sex) {
		if (!TextUtils.isEmpty(sex)) {
			if (sex.equals("M")) {
				sexImage.setImageResource(R.drawable.boy_1);
			} else if (sex.equals("F")) {
				sexImage.setImageResource(R.drawable.girl_1);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (needsUpdate) {
			updateTask = new UpdateFriendTask(this);
			// The friend id is the task's only parameter; THREAD_POOL_EXECUTOR runs it in parallel
			// instead of queuing it behind other AsyncTasks on the serial executor.
			updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					friendId);
			needsUpdate = false;
		}
	}

	/**
	 * Compares a server record with the values this activity loaded from its extras;
	 * TextUtils.equals treats two nulls as equal, so a field missing on both sides counts as
	 * unchanged. UpdateFriendTask calls this both on the background thread and again when applying
	 * the result.
	 */
	public boolean hasProfileChanged(MiaoUser info) {
		return !TextUtils.equals(nickname, info.getNickName()) 
				|| !TextUtils.equals(sex, info.getSex())
				|| !TextUtils.equals(info.getZone(), zone)
				|| !TextUtils.equals(info.getHeadImgUrl(), headImage)
				|| !TextUtils.equals(info.getSignature(), signature);
	}

	public void refreshVoiceLabel() {
		PushType pushType = TWUserCenter
				.getInstance().getPushType(friendId);
		// Defaults to 1 when no PushType is cached, and in that case the extras are left as they
		// were.
		int sendType = 1;
		if (pushType != null) {
			sendType = pushType.getSendType().ordinal();
			extras.putInt("sendType", sendType);
			extras.putString("soundUrl", pushType.getSoundUrl());
		}
		// Ordinal 2 selects the first label; any other ordinal, including the default 1, selects
		// the second.
		if (sendType == 2) {
			voiceView.setText("自定义");
		} else {
			voiceView.setText("喵");
		}
		if (MiaoUser.getCurrentUser() != null) {
			System.out.println("还活着");
		} else {
			System.out.println("已经死了");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A null result intent skips both branches, so a child screen that returns no data leaves
		// the labels unchanged.
		if (intent != null) {
			// Both OK and cancel re-read the cached PushType for this friend.
			if (requestCode == 998
					&& (resultCode == RESULT_CANCELED || resultCode == RESULT_OK)) {
				refreshVoiceLabel();
			}
			if (requestCode == nicknameRequestCode && resultCode == RESULT_OK) {

				setRemark(intent.getStringExtra("CONTENT"));
			}
		}
	}

	/**
	 * A null remark shows empty text. Only a non-empty remark is kept in extras under "remark",
	 * so a sound choice saved with these extras writes no empty remark.
	 */
	public void setRemark(String remark) {
		if (remark != null) {
			remarkView.setText(remark);
		} else {
			remarkView.setText("");
		}
		if (!TextUtils.isEmpty(remark)) {
			extras.putString("remark", remark);
		} else {
			extras.remove("remark");
		}
	}

	public void showHeadImage(String fileName, String friendUserName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 1 decodes the file at full resolution.
		options.inSampleSize = 1;
		try {
			File file = new File(fileName);
			// A missing file or an undecodable bitmap leaves the current image, and any exception
			// is ignored; a decoded bitmap is cached under its file path.
			if (file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
				if (bitmap != null) {
					headIconView.setImageBitmap(bitmap);
					TWUserCenter.getInstance().getImageLoader()
							.cacheBitmap(fileName, bitmap);
				}
			}
		} catch (Exception e) {

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_friend_detial);

		remarkView = (TextView) findViewById(R.id.friend_remark_edit);
		nameView = (TextView) findViewById(R.id.friend_detail_name_textview);
		zoneView = (TextView) findViewById(R.id.aera_textview);
		voiceView = (TextView) findViewById(R.id.friend_voice_edit);
		headIconView = (ImageView) findViewById(R.id.headicon_photo);
		// The friend is looked up in TWUserCenter at click time, so the path follows a head image
		// URL that UpdateFriendTask has cached since.
		headIconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MiaoUser muser = TWUserCenter
						.getInstance().getUser(friendId);
				String path = FileServices.getImagePath(
						muser.getUsername(), muser.getHeadImgUrl());
				DialogBigPhoto bigPhoto = new DialogBigPhoto(
						FriendDetailActivity.this, R.style.DeleteTalkDialog);

				bigPhoto.setPhotoPath(path, extras.getString("username"));
				bigPhoto.show();
			}
		});
		signatureView = (TextView) findViewById(R.id.friend_signature_edit);
		sexImage = (ImageView) findViewById(R.id.image_sex);
		// The extras must be present and hold "friendid"; the fields filled below are what
		// hasProfileChanged compares against.
		extras = getIntent().getExtras();
		friendId = extras.getString("friendid");
		nickname = extras.getString("nickname");
		signature = extras.getString("signature");
		headImage = extras.getString("headimage");
		int devicetypeint = extras.getInt("devicetype", 0);

		sex = extras.getString("sex");
		// Here any non-empty value other than "M" shows the girl icon; setSexIcon is then applied
		// again with the same value.
		if (!TextUtils.isEmpty(sex)) {
			if (sex.equals("M")) {
				sexImage.setImageResource(R.drawable.boy_1);
			} else {
				sexImage.setImageResource(R.drawable.girl_1);
			}
		}

		// The "devicetype" value must be a valid index into DeviceType.values(); the default 0
		// gives the first constant.
		deviceType = DeviceType.values()[devicetypeint];
		pushType = (String) extras.get("pt");
		String username = extras.getString("username");
		// A null or empty headimage skips both the download and the display.
		if (headImage != null && !headImage.equals("")) {
			String headImagePath = FileServices.getImagePath(username,
					headImage);
			File file = new File(headImagePath);
			if (!file.exists()) {// 没有的到服务器上下载
				GetImageDownloadMiaoUIHandler miaoUICallBack = new GetImageDownloadMiaoUIHandler(
						FriendDetailActivity.this, this, username, headImage);
				AvosService.downloadFile(this, username, headImage,
						miaoUICallBack);
			} else {
				showHeadImage(headImagePath, username);
			}
		}
		setSexIcon(extras.getString("sex"));
		nameView.setText(nickname);
		if (signature != null) {
			signatureView.setText(signature);
		}

		zone = extras.getString("zone");
		if (!TextUtils.isEmpty(zone)) {
			zoneView.setText(zone);
		}
		// The remark comes from the cached PushType, not from the extras; with no PushType an
		// empty remark is shown and any "remark" key is removed.
		PushType storedPushType = TWUserCenter
				.getInstance().getPushType(friendId);
		if (storedPushType != null) {
			setRemark(storedPushType.getRemark());
		} else {
			setRemark("");
		}

		// Sets the voice label and copies sendType and soundUrl into extras before any click
		// handler reads them.
		refreshVoiceLabel();
	}

	/**
	 * Calls the cloud function updateRegIdThenSaveLog with the current user id, the friend id and
	 * the send-type ordinal. A non-empty string result is used as the push target and is stored in
	 * the push record. Reached from OnMiaoHimClick or from GetFiendPushTokenMiaoUIHandler.
	 */
	public void sendMiao() {
		PushType pushType = TWUserCenter
				.getInstance().getPushType(friendId);
		// Used when there is no PushType or it has a null send type.
		int sendType = PushTypeSendType.PushTypeSendTypeDefult1.ordinal();
		if (pushType != null) {
			if (pushType.getSendType() != null) {
				sendType = pushType.getSendType().ordinal();
			}
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", TWUserCenter
				.getInstance().getCurrentUser().getObjectId());
		params.put("fid", friendId);
		params.put("pt", sendType);
		// For the service account a sound is also played locally: the fetched sound URL if there
		// is one, otherwise the bundled raw sound. This runs alongside the cloud call, not instead
		// of it.
		if (TWUserCenter
				.getInstance().getUser(friendId).getUsername().equals(FragmentMain.serviceUserId)) {
			ServiceMiaoBack serviceMiaoBack = new ServiceMiaoBack(friendId);
			serviceMiaoBack.setCallback(new AfterGetSoundUrlAction() {

				@Override
				public void onGetSoundUrl(String soundUrl) {
					try {
						if (soundUrl != null) {
							MediaSoundService.playSoundUrl(soundUrl);
						} else {
							MediaSoundService.playRawSound(FriendDetailActivity.this,
									R.raw.miao);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			serviceMiaoBack.execute();
		}
		AVCloud.callFunctionInBackground("updateRegIdThenSaveLog", params,
				new FunctionCallback<String>() {

					@Override
					public void done(String result, AVException e) {
						handleResult(result, e);
					}

					private void handleResult(String result, AVException e) {
						if (e != null) {
							// An error caused by IOException is reported as no network; every
							// other error is reported as a wrong operation.
							if (e.getCause() instanceof IOException) {
								SoftinfoUtil.showResErrorLog(
										FriendDetailActivity.this,
										R.string.no_network, e);
							} else {
								SoftinfoUtil.showResErrorLog(
										FriendDetailActivity.this,
										R.string.wrong_operation, e);
							}
						} else {
							if (!TextUtils.isEmpty(result)) {
								// The push runs on its own thread, and its outcome comes back
								// through callbackHandler on the thread that created the activity.
								new Thread(new Runnable() {
									@Override
									public void run() {
										String content = "收到"
												+ TWUserCenter
												.getInstance().getCurrentUser()
												.getNickName() + "的喵";
										MiaoPushService.sendPush(friendId, "喵",
												content, "MIAOAPP",
												result, deviceType,
												FriendDetailActivity.this.pushType,
												callbackHandler);
									}
								}).start();
								// The record is saved right after the push thread starts, without
								// waiting for the push outcome; a save failure is shown as a
								// message.
								try {
									DBServices.savePushRecord(friendId, -1, -1,
											SoftinfoUtil.getCurrentTime(),
											extras.getString("nickname"),
											extras.getString("headimage"),
											result,
											extras.getString("signature"),
											true, true);
								} catch (MiaoException e1) {
									e1.printStackTrace();
									SoftinfoUtil.showMessage(
											FriendDetailActivity.this,
											e1.getMessage());
								}
							} else {
								// An empty result sends nothing and shows a prompt instead.
								SoftinfoUtil
										.showMessage(FriendDetailActivity.this,
												"对方可能在系统中没有开启通知，请速速告诉你的小伙伴再来喵他/她~~");
							}
						}
					}
				});

	}

	/**
	 * A message with what -1 carries an Exception in obj, whose message is shown; any other what
	 * finishes this activity.
	 */
	Handler callbackHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg != null) {
				if (msg.what == -1) {
					Exception e = (Exception) msg.obj;
					if (e != null)
						SoftinfoUtil.showMessage(FriendDetailActivity.this,
								e.getMessage());
				} else {

					Intent intent = new Intent(FriendDetailActivity.this,
							MainWorkActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					finish();
				}
			}
			return true;
		}

	});

}
