// Stand-in for LeanCloud's Android SDK and server: cloud functions, run on AVStore. It is a stand-in.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVCloud {
	static boolean productionMode;

	public static void setProductionMode(boolean productionMode) {
		AVCloud.productionMode = productionMode;
	}

	@SuppressWarnings("unchecked")
	public static <T> T callFunction(String name, Map<String, ?> params) throws AVException {
		synchronized (AVStore.class) {
			if (name.equals("addFriend")) {
				// Each user joins the other's friends.
				String from = (String) params.get("fromUserId"), to = (String) params.get("toUserId");
				Map<String, Object> fromRow = AVStore.row("_User", from), toRow = AVStore.row("_User", to);
				AVStore.relate(fromRow, "friends", "_User", to);
				AVStore.relate(toRow, "friends", "_User", from);
				return null;
			} else if (name.equals("getAddressMiaoFriends")) {
				// The users whose mobile is among the numbers.
				List<AVUser> users = new ArrayList<AVUser>();
				for (Map<String, Object> row : AVStore.table("_User").values())
					if (row.get("mobile") != null && ((List<?>) params.get("mobiles")).contains(row.get("mobile")))
						users.add(AVStore.toObject("_User", AVUser.class, row));
				return (T) users;
			} else if (name.equals("updateRegIdThenSaveLog")) {
				// Stores the send type on uid's PushType for fid, logs the push and returns fid's push token.
				Object uid = params.get("uid"), fid = params.get("fid"), pt = params.get("pt");
				Object token = AVStore.row("_User", (String) fid).get("uPushToken");
				for (Map<String, Object> row : AVStore.table("PushType").values())
					if (uid.equals(row.get("sendUserId")) && fid.equals(row.get("receiveUserId"))) {
						row.put("sendType", pt);
						row.put("updatedAt", new Date());
					}
				Map<String, Object> log = new HashMap<String, Object>();
				log.put("sendUserId", uid);
				log.put("receiveUserId", fid);
				log.put("sendType", pt);
				AVStore.insert("PushLog", log);
				return (T) (token == null ? "" : token);
			}
			throw new AVException("Cloud function not found: " + name);
		}
	}

	public static <T> void callFunctionInBackground(final String name, final Map<String, ?> params, final FunctionCallback<T> callback) {
		AVStore.<T>inBackground(() -> callFunction(name, params), callback::done);
	}
}
