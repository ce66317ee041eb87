// Stand-in for LeanCloud's Android SDK and server: a callback, called on the main thread. It is a stand-in.
package com.avos.avoscloud;

public abstract class CountCallback {
	public abstract void done(int count, AVException e);
}
