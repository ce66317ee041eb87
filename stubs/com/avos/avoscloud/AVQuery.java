// Stand-in for LeanCloud's Android SDK and server: a query, evaluated on AVStore's rows. It is a stand-in.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public class AVQuery<T extends AVObject> {
	final String className;
	final Class<T> type;
	final List<Predicate<Map<String, Object>>> conditions = new ArrayList<Predicate<Map<String, Object>>>();
	/**
	 * A limit of -1 means none, so find returns every matching row after skip; LeanCloud's own
	 * query returns at most 100 rows when no limit is set.
	 */
	int limit = -1;
	int skip;
	String orderDescending;

	public AVQuery(String className) {
		this(className, null);
	}

	AVQuery(String className, Class<T> type) {
		this.className = className;
		this.type = type;
	}

	public static <T extends AVObject> AVQuery<T> getQuery(String className) {
		return new AVQuery<T>(className);
	}

	/** Rows matching any of the queries (their conditions only). */
	public static <T extends AVObject> AVQuery<T> or(final List<AVQuery<T>> queries) {
		AVQuery<T> query = new AVQuery<T>(queries.get(0).className, queries.get(0).type);
		query.conditions.add(row -> queries.stream().anyMatch(q -> q.matches(row)));
		return query;
	}

	boolean matches(Map<String, Object> row) {
		for (Predicate<Map<String, Object>> condition : conditions)
			if (!condition.test(row))
				return false;
		return true;
	}

	public AVQuery<T> whereEqualTo(final String key, final Object value) {
		conditions.add(row -> {
			Object v = row.get(key);
			return v instanceof Number && value instanceof Number ? ((Number) v).doubleValue() == ((Number) value).doubleValue() : Objects.equals(v, value);
		});
		return this;
	}

	public AVQuery<T> whereContains(final String key, final String substring) {
		conditions.add(row -> row.get(key) instanceof String && ((String) row.get(key)).contains(substring));
		return this;
	}

	public AVQuery<T> whereWithinGeoBox(final String key, final AVGeoPoint southwest, final AVGeoPoint northeast) {
		conditions.add(row -> {
			AVGeoPoint p = row.get(key) instanceof AVGeoPoint ? (AVGeoPoint) row.get(key) : null;
			return p != null && p.getLatitude() >= southwest.getLatitude() && p.getLatitude() <= northeast.getLatitude()
					&& p.getLongitude() >= southwest.getLongitude() && p.getLongitude() <= northeast.getLongitude();
		});
		return this;
	}

	public AVQuery<T> orderByDescending(String key) {
		orderDescending = key;
		return this;
	}

	public AVQuery<T> setLimit(int limit) {
		this.limit = limit;
		return this;
	}

	public AVQuery<T> setSkip(int skip) {
		this.skip = skip;
		return this;
	}

	public List<T> find() throws AVException {
		return AVStore.find(this, true);
	}

	public int count() throws AVException {
		return AVStore.find(this, false).size();
	}

	public T get(String objectId) throws AVException {
		whereEqualTo("objectId", objectId);
		List<T> found = AVStore.find(this, false);
		if (found.isEmpty())
			throw new AVException("Object not found.");
		return found.get(0);
	}

	public void findInBackground(final FindCallback<T> callback) {
		AVStore.inBackground(this::find, callback::done);
	}

	public void getInBackground(final String objectId, final GetCallback<T> callback) {
		AVStore.inBackground(() -> get(objectId), callback::done);
	}

	public void countInBackground(final CountCallback callback) {
		AVStore.inBackground(this::count, (n, e) -> callback.done(n == null ? 0 : n, e));
	}
}
