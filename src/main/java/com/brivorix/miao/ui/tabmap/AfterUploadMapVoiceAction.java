package com.brivorix.miao.ui.tabmap;

/**
 * A notification with no payload, so no result or error details reach the caller.
 */
public interface AfterUploadMapVoiceAction {
	public void onUploaded();
}
