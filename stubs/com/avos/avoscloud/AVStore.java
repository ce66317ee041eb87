// Stand-in for LeanCloud's Android SDK and server: the server's in-process store. It is a stand-in.
package com.avos.avoscloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The server side, process-wide: rows by class name and objectId (each row a map holding objectId,
 * createdAt, updatedAt and the fields; a relation is a Rel), files under java.io.tmpdir, SMS codes
 * and cloud functions. Background calls run on EXECUTOR, callbacks on the main looper.
 */
public final class AVStore {
	public static final String SMS_TAG = "AVOSCloudSMS";
	public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "avoscloud");
		t.setDaemon(true);
		return t;
	});
	static Context context;
	static final Map<String, Map<String, Map<String, Object>>> tables = new HashMap<>();
	static final Map<String, Class<? extends AVObject>> subclasses = new HashMap<>();
	static final Map<String, String> smsCodes = new HashMap<>();
	static final Random random = new Random();

	/** A relation as the server keeps it: the target class and the related objectIds. */
	public static final class Rel {
		public final String targetClass;
		public final Set<String> ids = new LinkedHashSet<>();

		Rel(String targetClass) {
			this.targetClass = targetClass;
		}
	}

	public interface Call<T> {
		T run() throws AVException;
	}

	public interface Done<T> {
		void done(T result, AVException e);
	}

	/** Runs call on EXECUTOR and hands its result or error to done (if any) on the main thread. */
	public static <T> void inBackground(Call<T> call, Done<T> done) {
		EXECUTOR.execute(() -> {
			T result = null;
			AVException error = null;
			try {
				result = call.run();
			} catch (AVException e) {
				error = e;
			}
			final T r = result;
			final AVException err = error;
			if (done != null)
				new Handler(Looper.getMainLooper()).post(() -> done.done(r, err));
		});
	}

	public static String className(Class<?> c) {
		if (AVUser.class.isAssignableFrom(c))
			return "_User";
		AVClassName name = c.getAnnotation(AVClassName.class);
		return name != null ? name.value() : c.getSimpleName();
	}

	/** A new client object of the class (or else the registered subclass) filled from a row. */
	@SuppressWarnings("unchecked")
	public static <T extends AVObject> T toObject(String className, Class<T> c, Map<String, Object> row) {
		Class<?> type = c != null ? c : subclasses.get(className);
		if (type == null)
			type = className.equals("_User") ? AVUser.class : AVObject.class;
		try {
			T o = (T) type.getDeclaredConstructor().newInstance();
			o.className = className;
			o.fill(row);
			return o;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized Map<String, Map<String, Object>> table(String className) {
		Map<String, Map<String, Object>> t = tables.get(className);
		if (t == null)
			tables.put(className, t = new LinkedHashMap<>());
		return t;
	}

	public static synchronized Map<String, Object> row(String className, String objectId) throws AVException {
		Map<String, Object> row = table(className).get(objectId);
		if (row == null)
			throw new AVException("Object not found.");
		return row;
	}

	/** Adds a row with a new objectId and both dates. */
	public static synchronized Map<String, Object> insert(String className, Map<String, Object> fields) {
		Date now = new Date();
		Map<String, Object> row = new HashMap<>(fields);
		row.put("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
		row.put("createdAt", now);
		row.put("updatedAt", now);
		table(className).put((String) row.get("objectId"), row);
		return row;
	}

	/** Adds id to the relation key of a row. */
	public static synchronized void relate(Map<String, Object> row, String key, String targetClass, String id) {
		Rel rel = row.get(key) instanceof Rel ? (Rel) row.get(key) : new Rel(targetClass);
		rel.ids.add(id);
		row.put(key, rel);
		row.put("updatedAt", new Date());
	}

	static synchronized Set<String> relatedIds(String className, String objectId, String key) {
		Map<String, Object> row = table(className).get(objectId);
		return row != null && row.get(key) instanceof Rel ? ((Rel) row.get(key)).ids : new LinkedHashSet<String>();
	}

	/** Writes the object's changed keys to its row (a new row when it has no objectId). */
	static synchronized void save(AVObject o) throws AVException {
		boolean isNew = o.objectId == null;
		Map<String, Object> row = isNew ? new HashMap<String, Object>() : row(o.className, o.objectId);
		if (o.className.equals("_User")) {
			Object name = o.data.get("username");
			for (Map<String, Object> r : table("_User").values())
				if (o.dirty.contains("username") && r != row && name != null && name.equals(r.get("username")))
					throw new AVException("Username has already been taken.");
			Object phone = o.data.get("mobilePhoneNumber");
			if (o.dirty.contains("mobilePhoneNumber") && !Objects.equals(phone, row.get("mobilePhoneNumber"))) {
				// A number given at sign-up counts as verified; one set later is texted a code.
				if (!isNew)
					sendSmsCode((String) phone);
				row.put("mobilePhoneVerified", isNew);
			}
		}
		for (String key : o.dirty) {
			Object v = o.data.get(key);
			if (v instanceof AVRelation) {
				AVRelation<?> relation = (AVRelation<?>) v;
				for (String id : relation.added)
					relate(row, key, relation.targetClass, id);
				relation.added.clear();
			} else {
				row.put(key, v instanceof AVGeoPoint ? new AVGeoPoint(((AVGeoPoint) v).getLatitude(), ((AVGeoPoint) v).getLongitude()) : v);
			}
		}
		if (isNew)
			row = insert(o.className, row);
		row.put("updatedAt", new Date());
		o.dirty.clear();
		o.data.remove("password");
		o.objectId = (String) row.get("objectId");
		o.data.put("createdAt", row.get("createdAt"));
		o.data.put("updatedAt", row.get("updatedAt"));
		if (o.fetchWhenSave)
			o.fill(row);
		if (o == AVUser.current)
			AVUser.keep();
	}

	static synchronized <T extends AVObject> List<T> find(AVQuery<T> q, boolean paged) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> row : table(q.className).values())
			if (q.matches(row))
				rows.add(row);
		if (q.orderDescending != null)
			rows.sort((a, b) -> compare(b.get(q.orderDescending), a.get(q.orderDescending)));
		List<T> result = new ArrayList<>();
		for (int i = paged ? q.skip : 0; i < rows.size() && (!paged || q.limit < 0 || result.size() < q.limit); i++)
			result.add(toObject(q.className, q.type, rows.get(i)));
		return result;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	static int compare(Object a, Object b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		return ((Comparable) a).compareTo(b);
	}

	/** Keeps the bytes in a file under java.io.tmpdir and gives the file an objectId and a file: URL. */
	static void saveFile(AVFile file) throws AVException {
		String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
		int dot = file.name == null ? -1 : file.name.lastIndexOf('.');
		File dir = new File(System.getProperty("java.io.tmpdir"), "avoscloud-files");
		File out = new File(dir, id + (dot >= 0 ? file.name.substring(dot) : ""));
		dir.mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			stream.write(file.data);
		} catch (IOException e) {
			throw new AVException(e.getMessage(), e);
		}
		file.objectId = id;
		file.url = out.toURI().toString();
	}

	/** Makes a new code for the phone and logs it as the phone would receive it. */
	public static synchronized void sendSmsCode(String phone) throws AVException {
		if (phone == null || phone.isEmpty())
			throw new AVException("Invalid mobile phone number.");
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		Log.i(SMS_TAG, "SMS to " + phone + ": code " + code);
	}

	/** The phone the code was sent to, which uses it up; an unknown code is an error. */
	public static synchronized String useSmsCode(String code, String phone) throws AVException {
		for (Map.Entry<String, String> e : smsCodes.entrySet())
			if (e.getValue().equals(code) && (phone == null || phone.equals(e.getKey()))) {
				smsCodes.remove(e.getKey());
				return e.getKey();
			}
		throw new AVException("Invalid SMS code.");
	}

	/** The user row with this mobilePhoneNumber, verified if asked. */
	public static synchronized Map<String, Object> userByPhone(String phone, boolean verified) throws AVException {
		for (Map<String, Object> row : table("_User").values())
			if (phone != null && phone.equals(row.get("mobilePhoneNumber")) && (!verified || Boolean.TRUE.equals(row.get("mobilePhoneVerified"))))
				return row;
		throw new AVException("Could not find user with the mobile phone number.");
	}
}
