/*
 * Callback invoked on the UI thread after settings load successfully.
 */
package com.brivorix.miao.ui;

public interface IAfterGetMiaoSettingAction {
    public void onAfterGetSettings();
}
