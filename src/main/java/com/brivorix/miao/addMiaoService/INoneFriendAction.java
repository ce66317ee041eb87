/*
 * Callback fired on the UI thread once a friend is added.
 */
package com.brivorix.miao.addMiaoService;

public interface INoneFriendAction {
    public void onFriendAdded();
}
