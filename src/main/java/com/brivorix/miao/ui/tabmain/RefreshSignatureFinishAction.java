/*
 * Callback that RefreshSignature runs on the UI thread after saving a fetched signature locally.
 */
package com.brivorix.miao.ui.tabmain;

public interface RefreshSignatureFinishAction {
	public void onFinished();
}
