// Stand-in for LeanCloud's Android SDK and server: the SDK's checked error. It is a stand-in.
package com.avos.avoscloud;

/** A refusal of the server carries its message; a failed read or write carries the IOException as cause. */
public class AVException extends Exception {
	public AVException(String message) {
		super(message);
	}

	public AVException(String message, Throwable cause) {
		super(message, cause);
	}
}
