// Stand-in for LeanCloud's Android SDK and server: a callback, called on the main thread. It is a stand-in.
package com.avos.avoscloud;

import java.util.List;

public abstract class FindCallback<T extends AVObject> {
	public abstract void done(List<T> objects, AVException e);
}
