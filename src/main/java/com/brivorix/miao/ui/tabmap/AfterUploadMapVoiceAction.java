package com.brivorix.miao.ui.tabmap;

/**
 * Notifications with no payload: the upload was saved, or it failed; no error details reach the
 * caller.
 */
public interface AfterUploadMapVoiceAction {
	public void onUploaded();
	public void onFailed();
}
