/*
 * Callback for the map-voice tasks, given an untyped result whose type depends on the task and
 * action.
 */
package com.brivorix.miao.ui.tabmap;

public interface AfterGetMapVoiceTaskAction {
	void onResult(Object result);
}
