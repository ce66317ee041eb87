// Stand-in for LeanCloud's Android SDK and server: the user (class _User). It is a stand-in.
package com.avos.avoscloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

/**
 * The current user is kept in memory and, like on a device, in a file of the app's files dir
 * (written at logIn, signUp and its saves, read back after a restart, deleted at logOut).
 */
public class AVUser extends AVObject {
	static AVUser current;

	static File currentUserFile() {
		return AVStore.context == null ? null : new File(AVStore.context.getFilesDir(), "avoscloud-current-user");
	}

	/** Writes the current user to its file. */
	static void keep() {
		File file = currentUserFile();
		if (file != null) {
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
				out.writeObject(current);
			} catch (Exception e) {
				file.delete();
			}
		}
	}

	public String getUsername() {
		return getString("username");
	}

	public void setUsername(String username) {
		put("username", username);
	}

	public void setPassword(String password) {
		put("password", password);
	}

	public String getMobilePhoneNumber() {
		return getString("mobilePhoneNumber");
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		put("mobilePhoneNumber", mobilePhoneNumber);
	}

	/** Creates the user (a taken username is an error) and makes it the current user. */
	public void signUp() throws AVException {
		save();
		current = this;
		keep();
	}

	public static <T extends AVUser> T logIn(String username, String password, Class<T> c) throws AVException {
		Map<String, Object> row = null;
		T user;
		synchronized (AVStore.class) {
			for (Map<String, Object> r : AVStore.table("_User").values())
				if (username != null && username.equals(r.get("username")))
					row = r;
			if (row == null)
				throw new AVException("Could not find user");
			if (password == null || !password.equals(row.get("password")))
				throw new AVException("The username and password mismatch.");
			user = AVStore.toObject("_User", c, row);
		}
		current = user;
		keep();
		return user;
	}

	public static AVUser getCurrentUser() {
		File file = currentUserFile();
		if (current == null && file != null && file.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				current = (AVUser) in.readObject();
			} catch (Exception e) {
				file.delete();
			}
		}
		return current;
	}

	@SuppressWarnings("unchecked")
	public static <T extends AVUser> T getCurrentUser(Class<T> c) {
		AVUser user = getCurrentUser();
		return user == null || c.isInstance(user) ? (T) user : cast(user, c);
	}

	public static void logOut() {
		current = null;
		File file = currentUserFile();
		if (file != null)
			file.delete();
	}

	/** A copy of the user as an object of c. */
	public static <T extends AVUser> T cast(AVUser user, Class<T> c) {
		try {
			T copy = c.getDeclaredConstructor().newInstance();
			copy.objectId = user.objectId;
			copy.data.putAll(user.data);
			copy.dirty.addAll(user.dirty);
			return copy;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static AVQuery<AVUser> getQuery() {
		return new AVQuery<AVUser>("_User", AVUser.class);
	}

	/** Texts a reset code to a verified mobilePhoneNumber. */
	public static void requestPasswordResetBySmsCode(String phone) throws AVException {
		AVStore.userByPhone(phone, true);
		AVStore.sendSmsCode(phone);
	}

	public static void resetPasswordBySmsCodeInBackground(final String code, final String password, final UpdatePasswordCallback callback) {
		AVStore.inBackground(() -> {
			synchronized (AVStore.class) {
				Map<String, Object> row = AVStore.userByPhone(AVStore.useSmsCode(code, null), true);
				row.put("password", password);
				row.put("updatedAt", new java.util.Date());
			}
			return null;
		}, (r, e) -> callback.done(e));
	}

	/** Texts a verification code to the mobilePhoneNumber of a user. */
	public static void requestMobilePhoneVerify(String phone) throws AVException {
		AVStore.userByPhone(phone, false);
		AVStore.sendSmsCode(phone);
	}

	public static void verifyMobilePhoneInBackground(final String code, final AVMobilePhoneVerifyCallback callback) {
		AVStore.inBackground(() -> {
			synchronized (AVStore.class) {
				AVStore.userByPhone(AVStore.useSmsCode(code, null), false).put("mobilePhoneVerified", true);
			}
			return null;
		}, (r, e) -> callback.done(e));
	}
}
