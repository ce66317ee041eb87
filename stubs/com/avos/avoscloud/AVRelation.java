// Stand-in for LeanCloud's Android SDK and server: a relation field. It is a stand-in.
package com.avos.avoscloud;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Objects added here join the owner's relation on the server when the owner is saved. */
public class AVRelation<T extends AVObject> implements Serializable {
	final AVObject parent;
	final String key;
	String targetClass;
	final List<String> added = new ArrayList<String>();

	AVRelation(AVObject parent, String key, String targetClass) {
		this.parent = parent;
		this.key = key;
		this.targetClass = targetClass;
	}

	public void add(T object) {
		targetClass = object.className;
		added.add(object.getObjectId());
		parent.put(key, this);
	}

	public String getTargetClass() {
		return targetClass;
	}

	public AVQuery<T> getQuery() {
		return getQuery(null);
	}

	/** The related objects, as objects of c when given. */
	public <M extends AVObject> AVQuery<M> getQuery(Class<M> c) {
		AVQuery<M> query = new AVQuery<M>(targetClass, c);
		query.conditions.add(row -> AVStore.relatedIds(parent.className, parent.objectId, key).contains(row.get("objectId")));
		return query;
	}
}
