// Stand-in for leanchatlib (a chat UI library that is not served): a chat user's display data. It is a stand-in.
package com.avoscloud.leanchatlib.model;

public class UserInfo {
	private String username;
	private String avatarUrl;

	/** setUsername */
	public void a(String username) {
		this.username = username;
	}

	/** setAvatarUrl */
	public void b(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
}
