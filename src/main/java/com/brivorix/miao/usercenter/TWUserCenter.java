/*
 * Holds process-wide session state for the signed-in user in a single instance. The state covers
 * the current user, an avatar the garbage collector may reclaim, known users kept in both a list
 * and a map by objectId, and push types and messages per user id. Users and push settings are
 * written through DBServices.saveLocalUser. logout clears the in-memory state, signs out of
 * MiaoUser and, when present, the Tencent session, and records a NotLogin start mark.
 */
package com.brivorix.miao.usercenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.openapi.models.User;
import com.brivorix.miao.MiaoException;
import com.brivorix.miao.StartMark;
import com.brivorix.miao.StartMarkEnum;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.avos.model.PushType;
import com.brivorix.miao.avos.model.PushTypeSendType;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.model.HomePushLog;
import com.brivorix.miao.model.LocalMiaoUser;
import com.brivorix.miao.model.ReceiveMessage;
import com.brivorix.miao.services.SyncImageLoader;
import com.brivorix.miao.ui.tabmain.FragmentMain;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.Tencent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TWUserCenter {
	private static TWUserCenter instance = null;
	/**
	 * Static, and logout never clears it, so the Tencent object set through setTencent stays after
	 * logout.
	 */
	private static Tencent tencent = null;
	private static IWeiboShareAPI weiboShareApi = null;
	private static Context appContext = null;

	private MiaoUser currentUser = null; // 当前用户
	/**
	 * A soft reference, so getAvatar returns null once the bitmap has been reclaimed.
	 */
	private SoftReference<Bitmap> avatarCache = null; // 当前用户的头像
	/**
	 * userList keeps insertion order and userMap gives lookup by objectId. addUser and addUsers
	 * check userMap before they change userList.
	 */
	private List<MiaoUser> userList = new ArrayList<MiaoUser>();
	private Map<String, MiaoUser> userMap = new HashMap<String, MiaoUser>();
	private Map<String, PushType> pushTypeMap = new HashMap<String, PushType>();
	private Map<String, List<ReceiveMessage>> messageMap = new HashMap<String, List<ReceiveMessage>>();
	private List<MiaoUser> cachedUsers = null;
	private List<HomePushLog> homePushLogs = null;
	private String selectedKey = "";
	private List<LocalMiaoUser> localUsers = null;
	private SyncImageLoader imageLoader = new SyncImageLoader();
	private UserInfo qqUserInfo = null;
	private User weiboUser = null;
	private List<Activity> activities = new ArrayList<Activity>();

	private TWUserCenter() {

	}

	/**
	 * The first call creates the instance, and every later call returns that same object.
	 */
	public static TWUserCenter getInstance() {
			if (instance == null) {
				instance = new TWUserCenter();
			}
			return instance;
		}

	public PushType getPushType(String userid) {
		if (pushTypeMap.containsKey(userid))
			return pushTypeMap.get(userid);
		return null;
	}

	/**
	 * 从本地数据库中加载所有的本地用户；为 true 且已加载过时返回缓存的列表
	 *
	 * @throws MiaoException
	 */
	public List<LocalMiaoUser> loadLocalUsers(boolean cached)
			throws MiaoException {
		// With cached true, the database is read only on the first call or after logout has
		// cleared localUsers; false always reloads.
		if (!cached || localUsers == null)
			localUsers = DBServices.getLocalUsers();
		return localUsers;
	}

	/**
	 * 退出登录
	 *
	 * @param context
	 */
	public void logout(Context context) {
		if (currentUser != null) {
			MiaoUser.logOut();
			currentUser = null;
		}
		if (avatarCache != null) {
			avatarCache.clear();
			avatarCache = null;
		}

		userList.clear();
		userMap.clear();
		pushTypeMap.clear();

		if (cachedUsers != null) {
			cachedUsers.clear();
			cachedUsers = null;
		}
		if (homePushLogs != null) {
			homePushLogs.clear();
			homePushLogs = null;
		}
		localUsers = null;

		if (tencent != null && tencent.a()) {
			tencent.logout(context);
		}

		qqUserInfo = null;
		weiboUser = null;

		// The callback ignores both the client and any error.
		if (ChatManager.getInstance() != null) {
			ChatManager.getInstance().a(new AVIMClientCallback() {
				@Override
				public void done(AVIMClient avimClient,  AVException e) {
				}
			});
		}
		FragmentMain.chatConnected = false;

		StartMark.writeStartMark(StartMarkEnum.NotLogin);
	}

	public void setAvatar(Bitmap bmp) {
		if (avatarCache != null) {
			avatarCache.clear();
		}
		// The old reference is cleared first, so it no longer holds the previous bitmap.
		avatarCache = new SoftReference<Bitmap>(bmp);
	}

	public void setWeiboUser(User user) {
		weiboUser = user;
	}

	public void setTencent(Tencent tencent) {
		TWUserCenter.tencent = tencent;
	}

	public void addUser(MiaoUser mu) {
		// Null is ignored. For a known objectId the list keeps its earlier entry, and only the map
		// value is replaced.
		if (mu != null) {
			if (!userMap.containsKey(mu.getObjectId()))
				userList.add(mu);
			userMap.put(mu.getObjectId(), mu);
		}
	}

	public void saveUser(MiaoUser user, int fromType) throws MiaoException {
		// Users without an objectId are skipped, because the objectId is the push-type lookup key.
		if (user != null && user.getObjectId() != null) {
			String objectId = user.getObjectId();
			String remark = null;
			String remarkPinYin = null;
			String soundUrl = null;
			int sendType = PushTypeSendType.PushTypeSendTypeDefult1.ordinal(); // send type ordinal used when no push type is stored

			PushType pushType = TWUserCenter.getInstance().getPushType(
					objectId);
			// Stored push settings override the defaults one by one: remark and pinyin when
			// non-null, the sound URL only when non-empty, and the send type always.
			if (pushType != null) {
				remark = pushType.getRemark() != null ? pushType.getRemark()
						: remark;
				remarkPinYin = pushType.getRemarkPinYin() != null ? pushType
						.getRemarkPinYin() : remarkPinYin;
				soundUrl = !TextUtils.isEmpty(pushType.getSoundUrl()) ? pushType
						.getSoundUrl() : soundUrl;
				sendType = pushType.getSendType().ordinal();
			}
			// The enums are passed as ordinals, so reordering PushTypeSendType or the device-type
			// enum changes the numbers written here.
			DBServices.saveLocalUser(user.getUsername(),
					user.getNickName(), user.getLoginType(),
					user.getNickNamePinyin(), user.getHeadImgUrl(),
					user.getMobile(), user.getObjectId(), fromType,
					remark, remarkPinYin, soundUrl,
					user.getPushToken(), sendType,
					user.getZone(), user.getDeviceType().ordinal(), user.getSex(),user.getSignature());
		}
	}

	public void putPushType(String userid, PushType pushType) {
		pushTypeMap.put(userid, pushType);
	}

	public void updatePushInfo(String mqttFrom, String soundUrl, int sendType,
							   String pushToken) {
		try {
			// Only soundUrl, pushToken and sendType carry values, with mqttFrom in the objectId
			// slot; the other slots get null or -1. A MiaoException is printed, not thrown.
			DBServices.saveLocalUser(null, null, -1, null, null, null,
					mqttFrom, -1, null, null, soundUrl, pushToken, sendType,
					null, -1, null, null);
		} catch (MiaoException e) {
			e.printStackTrace();
		}

	}

	public void updatePushType(String mqttFrom, String remark,
							   String remarkPinYin) {
		try {
			// Same call shape as updatePushInfo, but only remark and remarkPinYin carry values.
			DBServices.saveLocalUser(null, null, -1, null, null, null,
					mqttFrom, -1, remark, remarkPinYin, null, null, -1, null, -1,
					null, null);
		} catch (MiaoException e) {
			e.printStackTrace();
		}
	}

	public void addActivity(Activity activity) {
		// The list only grows here, and logout does not clear it.
		activities.add(activity);
	}

	public void addUsers(List<MiaoUser> users) {
		for (MiaoUser user : users) {
			// Unlike addUser, the existing entry is removed from the list and the new one is
			// appended, so [A, B] plus a new B gives [A, B'].
			if (userMap.containsKey(user.getObjectId())) {
				MiaoUser mu = userMap.get(user.getObjectId());
				userList.remove(mu);
			}
			userList.add(user);
			userMap.put(user.getObjectId(), user);
		}
	}

	public void saveUsers(List<MiaoUser> users, int fromType)
			throws MiaoException {
		for (MiaoUser user : users)
			saveUser(user, fromType);
	}

	public SyncImageLoader getImageLoader() {
		return this.imageLoader;
	}

	public List<ReceiveMessage> getMessages(String senderId) {
		if (messageMap.containsKey(senderId))
			return messageMap.get(senderId);
		return null;
	}

	public void setCurrentUser(MiaoUser currentUser) {
		this.currentUser = currentUser;
		// currentUser must be non-null, since its objectId is read here.
		if (!TextUtils.isEmpty(currentUser.getObjectId())) {
			this.currentUser.setObjectId(currentUser.getObjectId());
		}
	}

	public int getPushTypeCount() {
		return pushTypeMap.size();
	}

	public MiaoUser getUser(String userid) {
		MiaoUser result = null;
		// Null, empty and unknown ids all give null.
		if (!TextUtils.isEmpty(userid) && userMap.containsKey(userid))
			result = userMap.get(userid);
		return result;
	}

	public Bitmap getAvatar() {
		Bitmap bmp = null;
		if (avatarCache != null) {
			bmp = avatarCache.get();
		}
		return bmp;
	}

	public void setSelectedKey(String selectedKey) {
		this.selectedKey = selectedKey;
	}

	public List<MiaoUser> getUsers() {
		// Returns the live list, so changes that callers make to it bypass userMap.
		return this.userList;
	}

	public String getSelectedKey() {
		return this.selectedKey;
	}

	public MiaoUser getCurrentUser() {
		// When the field is null, falls back to MiaoUser.getCurrentUser and keeps that result in
		// the field.
		if (currentUser == null && MiaoUser.getCurrentUser() != null)
			currentUser = (MiaoUser) MiaoUser.getCurrentUser();
		return currentUser;
	}

}
