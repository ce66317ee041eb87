// Stand-in for LeanCloud's Android SDK and server: a callback, called on the main thread. It is a stand-in.
package com.avos.avoscloud;

public abstract class SaveCallback {
	public abstract void done(AVException e);
}
