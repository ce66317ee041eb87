// Stand-in for LeanCloud's Android SDK and server: a cloud object. It is a stand-in.
package com.avos.avoscloud;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A local copy of a row: put marks a key changed, save writes the changed keys to AVStore, and
 * has/containsKey look at this copy only.
 */
public class AVObject implements Serializable {
	String className = AVStore.className(getClass());
	String objectId;
	final HashMap<String, Object> data = new HashMap<String, Object>();
	final HashSet<String> dirty = new HashSet<String>();
	boolean fetchWhenSave;

	public static void registerSubclass(Class<? extends AVObject> c) {
		AVStore.subclasses.put(AVStore.className(c), c);
	}

	public static <T extends AVObject> AVQuery<T> getQuery(Class<T> c) {
		return new AVQuery<T>(AVStore.className(c), c);
	}

	/** Takes all fields of a server row but the password. */
	void fill(Map<String, Object> row) {
		data.clear();
		dirty.clear();
		objectId = (String) row.get("objectId");
		for (Map.Entry<String, Object> e : row.entrySet()) {
			Object v = e.getValue();
			if (v instanceof AVStore.Rel)
				v = new AVRelation<AVObject>(this, e.getKey(), ((AVStore.Rel) v).targetClass);
			else if (v instanceof AVGeoPoint)
				v = new AVGeoPoint(((AVGeoPoint) v).getLatitude(), ((AVGeoPoint) v).getLongitude());
			if (!e.getKey().equals("password"))
				data.put(e.getKey(), v);
		}
	}

	public void put(String key, Object value) {
		data.put(key, value);
		dirty.add(key);
	}

	public String getString(String key) {
		Object v = data.get(key);
		return v instanceof String ? (String) v : null;
	}

	public int getInt(String key) {
		Object v = data.get(key);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	public AVGeoPoint getAVGeoPoint(String key) {
		Object v = data.get(key);
		return v instanceof AVGeoPoint ? (AVGeoPoint) v : null;
	}

	public boolean has(String key) {
		return data.containsKey(key);
	}

	public boolean containsKey(String key) {
		return data.containsKey(key);
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	/** Raw, as callers both assign and cast it to typed relations. */
	@SuppressWarnings("rawtypes")
	public AVRelation getRelation(String key) {
		Object v = data.get(key);
		return v instanceof AVRelation ? (AVRelation) v : new AVRelation<AVObject>(this, key, null);
	}

	public void save() throws AVException {
		AVStore.save(this);
	}

	public void saveInBackground(final SaveCallback callback) {
		AVStore.inBackground(() -> {
			save();
			return null;
		}, (r, e) -> callback.done(e));
	}

	/** Saves in the background; a failure is dropped. */
	public void saveEventually() {
		AVStore.inBackground(() -> {
			save();
			return null;
		}, null);
	}

	/** When set, save refreshes this copy with all fields of the saved row. */
	public void setFetchWhenSave(boolean fetchWhenSave) {
		this.fetchWhenSave = fetchWhenSave;
	}
}
