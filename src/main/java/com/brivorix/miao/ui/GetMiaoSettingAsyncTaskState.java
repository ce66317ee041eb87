/*
 * States that GetMiaoSettingAsyncTask records, from before its run to after its run.
 */
package com.brivorix.miao.ui;

public enum GetMiaoSettingAsyncTaskState {
    beforeRun,
    running,
    afterRun
}
