/*
 * Wraps cloud SDK calls for users, push types, sounds, files and map voices, in blocking forms
 * that return a value or throw AVException and callback forms that report to MiaoUICallBack.
 * initCloudService must run first so the SDK is set up and the model subclasses are registered.
 * login stores the signed-in user in TWUserCenter, and several later calls (profile, device,
 * friend count, new push types) read the user back from there, so they need a prior login.
 * savePushType chains a lookup, a save and, for a new record, a relation update on the user.
 */
package com.brivorix.miao.avos;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVRelation;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.GetDataCallback;
import com.avos.avoscloud.LogUtil;
import com.avos.avoscloud.ProgressCallback;
import com.avos.avoscloud.SaveCallback;
import com.brivorix.miao.MiaoException;
import com.brivorix.miao.avos.model.DeviceType;
import com.brivorix.miao.avos.model.MapVoice;
import com.brivorix.miao.avos.model.MiaoLog;
import com.brivorix.miao.avos.model.MiaoSettings;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.PushLog;
import com.brivorix.miao.avos.model.PushType;
import com.brivorix.miao.avos.model.PushTypeSendType;
import com.brivorix.miao.avos.model.ShareLog;
import com.brivorix.miao.avos.model.UserSound;
import com.brivorix.miao.avos.model.VoiceRate;
import com.brivorix.miao.model.SoftInfoSex;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.ui.MiaoUICallBack;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.SoftinfoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

/**
 * Static wrappers around the cloud SDK. Each call except addFriend switches the SDK to production
 * mode before its request. Async results reach MiaoUICallBack as a Message: what 0 with the result
 * in obj, or what -1 with the exception in obj.
 */
public class AvosService {

	/**
	 * Registers each model subclass after initialize so that queries and fetches on those classes
	 * build the typed objects; call this once before any other method here.
	 */
	public static void initCloudService(Context context) {
		AVOSCloud.initialize(context, "YOUR_APP_ID", "YOUR_APP_KEY");
		AVObject.registerSubclass(PushType.class);
		AVObject.registerSubclass(PushLog.class);
		AVObject.registerSubclass(MiaoLog.class);
		AVObject.registerSubclass(MiaoSettings.class);
		AVObject.registerSubclass(ShareLog.class);
		AVObject.registerSubclass(UserSound.class);
		AVObject.registerSubclass(MapVoice.class);
		AVObject.registerSubclass(VoiceRate.class);
		AVAnalytics.enableCrashReport(context, true);
	}

	/**
	 * Logs out any earlier session before the blocking login; if login throws, the AVException
	 * propagates before TWUserCenter is updated.
	 */
	public static void login(final String username, final String password) throws AVException {
		AVCloud.setProductionMode(true);
		MiaoUser.logOut();
		MiaoUser currUser = MiaoUser.logIn(username, password, MiaoUser.class);
		Assert.assertTrue(currUser instanceof MiaoUser);
		TWUserCenter.getInstance().setCurrentUser(currUser);
		// Must follow setCurrentUser, because updateCurrentUserDevice reads the user from
		// TWUserCenter.
		updateCurrentUserDevice();
	}

	/**
	 * Creates or updates the single PushType for a sender/receiver pair, reading receiveUserId and
	 * sendUserId, an optional soundUrl with an int sendType, an optional remark, and whether
	 * isRemark is present.
	 */
	public static void savePushType(final Activity activity, final Bundle bundle, final MiaoUICallBack back) {
		AVCloud.setProductionMode(true);
		final String receiveUserId = bundle.getString("receiveUserId");
		final String sendUserId = bundle.getString("sendUserId");

		// Only the key's presence matters; the value stored under isRemark is never read.
		final boolean isRemark = bundle.containsKey("isRemark");
		String soundUrl = null;
		PushTypeSendType sendType = PushTypeSendType.PushTypeSendTypeDefult1;
		if (bundle.containsKey("soundUrl")) {
			soundUrl = bundle.getString("soundUrl");
			// sendType is read only when soundUrl is present and is used as an ordinal, so
			// sendType 2 picks the third PushTypeSendType constant; a missing key gives 0, and an
			// index past the last constant throws ArrayIndexOutOfBoundsException.
			sendType = PushTypeSendType.values()[bundle.getInt("sendType")];
		}

		String remark = null;
		if (bundle.containsKey("remark")) {
			remark = bundle.getString("remark");
		}

		final String soundUrlF = soundUrl;
		final PushTypeSendType sendTypeF = sendType;
		final String remarkF = remark;

		AVQuery<PushType> query = new AVQuery<PushType>("PushType");
		query.whereEqualTo("receiveUserId", receiveUserId);
		query.whereEqualTo("sendUserId", sendUserId);
		// At most one match is used; if the pair has several rows, whichever the server returns
		// first is updated.
		query.setLimit(1);

		query.findInBackground(new FindCallback<PushType>() {
			@Override
			public void done(List<PushType> arg0, AVException arg1) {
				Message msg;
				if (arg1 != null) {
					msg = Message.obtain();
					msg.what = -1;
					msg.obj = arg1;
					if (back != null)
						back.handleMessage(msg);

				} else {
					// A null or empty list means no record exists yet, so a new PushType is built
					// carrying the pair's ids.
					final boolean isNew = (arg0 != null && arg0.size() != 0) ? false : true;
					final PushType pushType = isNew ? new PushType() : arg0.get(0);
					if (isNew) {
						pushType.setReceiveUserId(receiveUserId);
						pushType.setSendUserId(sendUserId);
						// A new remark-only record gets the default send type, while an existing
						// record keeps its stored type when isRemark is present.
						if (isRemark)
							pushType.setSendType(PushTypeSendType.PushTypeSendTypeDefult1);
					}
					if (!TextUtils.isEmpty(soundUrlF))
						pushType.setSoundUrl(soundUrlF);
					// Without isRemark the send type is always overwritten, so an update with
					// neither soundUrl nor isRemark resets it to the default constant.
					if (!isRemark)
						pushType.setSendType(sendTypeF);

					pushType.setTitle("我录制的");

					if (remarkF != null)
						pushType.setRemark(remarkF);

					// Makes the save copy server-side fields back into pushType, so the object
					// posted to back reflects the stored state.
					pushType.setFetchWhenSave(true);

					pushType.saveInBackground(new SaveCallback() {
						@Override
						public void done(AVException arg0) {
							Message msg;
							if (arg0 == null) {
								// Only a new record is linked into the current user's pushType
								// relation, which needs a logged-in user; back is called after the
								// user save, so a relation failure reports -1 even though the
								// PushType itself was saved.
								if (isNew) {
									MiaoUser user = TWUserCenter.getInstance().getCurrentUser();
									AVRelation relation = user.getRelation("pushType");
									relation.add(pushType);
									user.saveInBackground(new SaveCallback() {
										@Override
										public void done(AVException arg0) {
											Message msg = Message.obtain();
											if (arg0 == null) {
												msg.what = 0;
												msg.obj = pushType;
											} else {
												msg.what = -1;
												msg.obj = arg0;
											}
											if (back != null)
												back.handleMessage(msg);
										}
									});
								} else {
									msg = Message.obtain();
									msg.what = 0;
									msg.obj = pushType;
									if (back != null)
										back.handleMessage(msg);
								}
							} else {
								msg = Message.obtain();
								msg.what = -1;
								msg.obj = arg0;
								if (back != null)
									back.handleMessage(msg);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Blocking lookup by one key, checked in the order mobile, username, nickName, objectId; the
	 * first present key wins and the rest are ignored, at most one user is returned, and a
	 * MiaoException is thrown when no key is given.
	 */
	public static List<MiaoUser> queryMiaoUsers(Context context, Bundle on) throws AVException, MiaoException {
		AVCloud.setProductionMode(true);
		AVQuery<MiaoUser> query = MiaoUser.getQuery(MiaoUser.class);
		if (on.containsKey("mobile") || on.containsKey("username") || on.containsKey("nickName") || on.containsKey("objectId")) {
			if (on.containsKey("mobile")) {
				query.whereEqualTo("mobile", on.getString("mobile"));
			} else if (on.containsKey("username")) {
				query.whereEqualTo("username", on.getString("username"));
			} else if (on.containsKey("nickName")) {
				query.whereEqualTo("nickName", on.getString("nickName"));
			} else if (on.containsKey("objectId")) {
				query.whereEqualTo("objectId", on.getString("objectId"));
			}

			query.setLimit(1);
			return query.find();
		} else {
			throw new MiaoException("查询失败!");
		}
	}

	public static void queryUsers(Context context, Bundle on, final MiaoUICallBack back) {
		AVCloud.setProductionMode(true);
		AVQuery<MiaoUser> query = MiaoUser.getQuery(MiaoUser.class);
		Message msg;
		// The early failure is posted only when back is non-null; with a null back and no key, the
		// query runs with no filter.
		if (!on.containsKey("mobile") && !on.containsKey("username") && !on.containsKey("nickName") && !on.containsKey("objectId") && !on.containsKey("weiboId") && !on.containsKey("QQId") && back != null) {
			msg = Message.obtain();
			msg.obj = new MiaoException("查询失败，没有查询条件");
			msg.what = -1;
			back.handleMessage(msg);
			return;
		}

		// Same precedence as queryMiaoUsers plus weiboId and QQId; no limit is set, so every match
		// arrives as a List in obj.
		if (on.containsKey("mobile")) {
			query.whereEqualTo("mobile", on.getString("mobile"));
		} else if (on.containsKey("username")) {
			query.whereEqualTo("username", on.getString("username"));
		} else if (on.containsKey("nickName")) {
			query.whereEqualTo("nickName", on.getString("nickName"));
		} else if (on.containsKey("objectId")) {
			query.whereEqualTo("objectId", on.getString("objectId"));
		} else if (on.containsKey("weiboId")) {
			query.whereEqualTo("weiboId", on.getString("weiboId"));
		} else if (on.containsKey("QQId")) {
			query.whereEqualTo("QQId", on.getString("QQId"));

		}

		query.findInBackground(new FindCallback<MiaoUser>() {
			@Override
			public void done(List<MiaoUser> list, AVException e) {
				Message msg;
				if (e != null) {
					msg = Message.obtain();
					msg.what = -1;
					msg.obj = e;
					if (back != null)
						back.handleMessage(msg);

				} else {
					msg = Message.obtain();
					msg.what = 0;
					msg.obj = list;
					if (back != null)
						back.handleMessage(msg);
				}
			}
		});
	}
	
	/**
	 * Builds one equality query per id and ORs them into a single blocking request, then casts
	 * each result to MiaoUser; the order of the result follows the server, not ids.
	 */
	public static List<MiaoUser> findUsersByIds(List<String> ids) throws AVException {
		AVCloud.setProductionMode(true);
 
        List<AVQuery<MiaoUser>> queries = new ArrayList<AVQuery<MiaoUser>>();
        for (int i = 0; i < ids.size(); i++) {
            AVQuery<MiaoUser> query = AVQuery.getQuery("_User");
            query.whereEqualTo("objectId", ids.get(i));
            queries.add(query);
        }
 
        // 构造组合查询
        AVQuery<MiaoUser> mainQuery = AVQuery.or(queries);
 
        // 开始查询
        List users = null;
			users = mainQuery.find();
       
        
        List<MiaoUser> list = new ArrayList<MiaoUser>();
        for (int i = 0; i < users.size(); i++) {
            list.add(AVUser.cast((AVUser) users.get(i), MiaoUser.class));
        }
 
        return list;
    }

	/**
	 * Saves only when a user is logged in and signature is non-null; an empty string is still
	 * stored.
	 */
	public static void saveCurrentUserExtra(String signature) throws AVException {
		AVCloud.setProductionMode(true);
		MiaoUser currUser = TWUserCenter.getInstance().getCurrentUser();
		if (currUser != null && signature != null) {
			currUser.setSignature(signature);
			currUser.save();
		}
	}

	/**
	 * Counts UserSound rows for this sender in one blocking request.
	 */
	public static int countUserSounds(String sendUserId) throws AVException {
		AVCloud.setProductionMode(true);
		AVQuery<UserSound> query = AVObject.getQuery(UserSound.class);
		query.whereEqualTo("sendUserId", sendUserId);
		return query.count();
	}

	public static MiaoUser findUserById(String userId) throws AVException {
		AVCloud.setProductionMode(true);
		AVQuery<MiaoUser> query = AVObject.getQuery(MiaoUser.class);
		query.whereEqualTo("objectId", userId);
		List<MiaoUser> users = query.find();

		// Returns null instead of throwing when no user has this id.
		return users.size() > 0 ? users.get(0) : null;
	}

	/**
	 * Looks up the sound stored in one slot for a sender; if several rows share the slot the first
	 * returned is used, and no row gives null.
	 */
	public static String findUserSoundUrl(String sendUserId, int index) throws AVException {
		AVCloud.setProductionMode(true);
		AVQuery<UserSound> query = AVObject.getQuery(UserSound.class);
		query.whereEqualTo("sendUserId", sendUserId);
		query.whereEqualTo("soundIndex", index);
		List<UserSound> sounds = query.find();

		return sounds != null && sounds.size() > 0 ? sounds.get(0).getSoundUrl() : null;
	}

	/**
	 * Fetches a PushType by objectId and posts it, or the exception, to back.
	 */
	public static void getPushTypeById(Context context, String id, final MiaoUICallBack back) {
		AVCloud.setProductionMode(true);
		AVQuery<PushType> query = AVObject.getQuery(PushType.class);
		query.getInBackground(id, new GetCallback<PushType>() {
			@Override
			public void done(PushType result, AVException e) {
				Message msg;
				if (e != null) {
					msg = Message.obtain();
					msg.what = -1;
					msg.obj = e;
					if (back != null)
						back.handleMessage(msg);

				} else {
					msg = Message.obtain();
					msg.what = 0;
					msg.obj = result;
					if (back != null)
						back.handleMessage(msg);
				}
			}
		});
	}

	/**
	 * Posts the size of the current user's friends relation as an Integer in obj; needs a
	 * logged-in user.
	 */
	public static void countFriends(Context context, final MiaoUICallBack back) {
		AVCloud.setProductionMode(true);
		AVRelation<MiaoUser> relation = (AVRelation<MiaoUser>) TWUserCenter.getInstance().getCurrentUser().getRelation("friends");
		// An empty target class is treated as no friends, so 0 is posted without a server request.
		if (TextUtils.isEmpty(relation.getTargetClass())) {
			Message msg = Message.obtain();
			msg.what = 0;
			msg.obj = 0;
			if (back != null)
				back.handleMessage(msg);
		} else {
			try {
				AVQuery<MiaoUser> query = relation.getQuery();
				query.countInBackground(new CountCallback() {
					public void done(int count, AVException e) {
						Message msg = Message.obtain();
						if (e == null) {
							msg.what = 0;
							msg.obj = count;
						} else {
							msg.what = -1;
							msg.obj = e;
						}
						if (back != null)
							back.handleMessage(msg);
					}
				});
			} catch (Exception e) {
				Message msg = Message.obtain();
				msg.what = -1;
				msg.obj = e;
				if (back != null)
					back.handleMessage(msg);
			}
		}
	}

	/**
	 * Reads the whole file into memory; a null read is treated as too large, shown as a message
	 * through SoftinfoUtil, and back is never called.
	 */
	public static void uploadFile(final Activity activity, final Bundle bundle, File file, final MiaoUICallBack back) {
		byte[] data = FileServices.readBytes(file);
		if (data == null) {
			SoftinfoUtil.showMessage(activity, "文件太大，上传失败.");
			return;
		}

		AVCloud.setProductionMode(true);
		final AVFile avFile = new AVFile(file.getName(), data);
		avFile.saveInBackground(new SaveCallback() {
			@Override
			public void done(AVException e) {
				Message msg = Message.obtain();
				if (e == null) {
					String url = avFile.getUrl();
					String objectId = avFile.getObjectId();
					// On success the url and objectId go into the caller's bundle, which is
					// attached with setData while obj stays null, unlike the other success
					// messages here.
					bundle.putString("fileUrl", url);
					bundle.putString("fileObjectId", objectId);
					msg.setData(bundle);
					msg.what = 0;
				} else {
					msg.what = -1;
					msg.obj = e;
				}
				if (back != null)
					back.handleMessage(msg);
			}
		}, new ProgressCallback() {
			@Override
			public void done(Integer percentDone) {
				// Upload progress is only logged, never passed to back.
				LogUtil.log.d("uploading: " + percentDone);
			}
		});
	}

	/**
	 * Blocking form of uploadFile: writes fileUrl and fileObjectId into bundle, and throws for a
	 * null read or a failed save.
	 */
	public static void uploadFileSync(Bundle bundle, File file) throws Exception {
		byte[] data = FileServices.readBytes(file);
		if (data == null) {
			throw new Exception("the file is too big !");
		}

		AVCloud.setProductionMode(true);
		AVFile avFile = new AVFile(file.getName(), data);

		avFile.save();
		String url = avFile.getUrl();
		String objectId = avFile.getObjectId();
		bundle.putString("fileUrl", url);
		bundle.putString("fileObjectId", objectId);

	}

	public static void downloadFile(Context ctx, String fileName, String url, final MiaoUICallBack back) {
		// With no url, nothing is downloaded and back is never called.
		if (TextUtils.isEmpty(url)) {
			Log.d("com.brivorix.miao", "文件下载失败");
			return;
		}
		AVCloud.setProductionMode(true);
		// Builds an AVFile from the url only for reading; on success the bytes arrive in obj.
		AVFile avFile = new AVFile(fileName, url, null);

		avFile.getDataInBackground(new GetDataCallback() {
			@Override
			public void done(byte[] data, AVException e) {
				Message msg = Message.obtain();
				if (e == null) {
					msg.obj = data;
					msg.what = 0;
				} else {
					msg.what = -1;
					msg.obj = e;
				}
				if (back != null)
					back.handleMessage(msg);
			}
		});
	}

	/**
	 * Passes null for the head image, which updateUserProfile leaves unchanged.
	 */
	public static void updateProfile(String nickName, final SoftInfoSex sex, String zone) throws AVException {
		updateUserProfile(nickName, sex, zone, null);
	}

	/**
	 * Passes null for name, sex and zone, so only the head image can change.
	 */
	public static void updateProfileExtra(String headImgUrl) throws AVException {
		updateUserProfile(null, null, null, headImgUrl);
	}

	/**
	 * Only non-empty strings and a non-null sex overwrite fields, and a new nickName also
	 * refreshes its pinyin form; the user is saved even when nothing changed, and nothing happens
	 * without a logged-in user.
	 */
	public static void updateUserProfile(String nickName, final SoftInfoSex sex, String zone, String headImgUrl) throws AVException {
		AVCloud.setProductionMode(true);
		MiaoUser currUser = TWUserCenter.getInstance().getCurrentUser();
		if (currUser != null) {
			if (!TextUtils.isEmpty(nickName)) {
				currUser.setNickName(nickName);
				currUser.setNickNamePinyin(SoftinfoUtil.toPinyin(nickName));
			}

			if (sex != null)
				currUser.setSex(sex.toString());
			if (!TextUtils.isEmpty(zone))
				currUser.setZone(zone);
			if (!TextUtils.isEmpty(headImgUrl))
				currUser.setHeadImgUrl(headImgUrl);
			currUser.save();
		}
	}

	/**
	 * Calls the cloud function getAddressMiaoFriends with the list under mobiles and posts
	 * whatever it returns unchanged in obj.
	 */
	public static void fetchFriendsByMobiles(final Activity activity, List<String> contacts, final MiaoUICallBack back) {
		AVCloud.setProductionMode(true);
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("mobiles", contacts);

		AVCloud.callFunctionInBackground("getAddressMiaoFriends", params, new FunctionCallback<Object>() {
			public void done(Object obj, AVException e) {
				Message msg = Message.obtain();
				if (e == null) {
					msg.obj = obj;
					msg.what = 0;
				} else {
					msg.what = -1;
					msg.obj = e;
				}

				if (back != null)
					back.handleMessage(msg);
			}
		});
	}

	/**
	 * Stores the selected key as push token with device type Android; skipped when no user is
	 * logged in or the key is empty.
	 */
	public static void updateCurrentUserDevice() throws AVException {
		AVCloud.setProductionMode(true);
		MiaoUser currUser = TWUserCenter.getInstance().getCurrentUser();
		if (currUser != null) {
			String selectedKey = TWUserCenter.getInstance().getSelectedKey();
			if (!TextUtils.isEmpty(selectedKey)) {
				currUser.setDeviceType(DeviceType.Android);
				currUser.setPushToken(selectedKey);
				TextUtils.isEmpty(currUser.getMobilePhoneNumber());
				currUser.save();
			}
		}
	}

	/**
	 * Each call saves a new MapVoice; nothing merges rows by sender or position.
	 */
	public static void saveMapVoice(String sendUserId, String soundUrl, AVGeoPoint gp) throws AVException {
		AVCloud.setProductionMode(true);
		MapVoice mapVoice = new MapVoice();
		mapVoice.setSendUserId(sendUserId);
		mapVoice.setSoundUrl(soundUrl);
		mapVoice.setPosition(gp);

		mapVoice.save();
	}

	/**
	 * The first pair is the southwest corner, the second the northeast; results are newest-updated
	 * first and paged, so limit 20 with offset 40 returns the third page of 20.
	 */
	public static List<MapVoice> findNearbyVoices(double latitude1, double longitude1, double latitude2, double longitude2, int limit, int offset)
			throws AVException {
		AVCloud.setProductionMode(true);
		AVGeoPoint southwest = new AVGeoPoint(latitude1, longitude1);
		AVGeoPoint northeast = new AVGeoPoint(latitude2, longitude2);

		AVQuery<MapVoice> query = new AVQuery<MapVoice>("MapVoice");
		query.orderByDescending("updatedAt");
		query.setLimit(limit);
		query.setSkip(offset);

		query.whereWithinGeoBox("position", southwest, northeast);
		return query.find();
	}

	/**
	 * Calls the addFriend cloud function synchronously with both ids and returns its raw result.
	 */
	public static Object addFriend(String senderId, String receiverId) throws AVException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("fromUserId", senderId);
		params.put("toUserId", receiverId);
		return AVCloud.callFunction("addFriend", params);
	}

}
