/*
 * Loads every MiaoSettings record from the cloud on a background thread and copies each row whose
 * key and value are both non-empty into ConfigService. Push send and secret keys go to
 * MiaoPushService, and topic rows subscribe the app to a topic. After a successful load,
 * publishProgress hands control to the UI thread, where the optional afterAction callback runs.
 * The state field moves from beforeRun to running to afterRun, and it falls back to beforeRun when
 * the query throws.
 */
package com.brivorix.miao.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.brivorix.miao.avos.model.MiaoSettings;
import com.brivorix.miao.mipush.MiaoPushService;
import com.brivorix.miao.services.ConfigService;

import java.util.List;

public class GetMiaoSettingAsyncTask extends AsyncTask {
    List<MiaoSettings> settings;
    Activity activity;

    /**
     * Must be set before the task reaches onProgressUpdate, which is the only place afterAction is
     * read.
     */
    public void setAfterAction(IAfterGetMiaoSettingAction afterAction) {
        this.afterAction = afterAction;
    }

    IAfterGetMiaoSettingAction afterAction = null;
    GetMiaoSettingAsyncTaskState state;

    public GetMiaoSettingAsyncTask(Activity activity) {
        this.activity = activity;
        state = GetMiaoSettingAsyncTaskState.beforeRun;
    }

    @Override
    protected Object doInBackground(Object... objects) {

        // Production mode is switched on before the query is built and run.
        AVCloud.setProductionMode(true);
        AVQuery<MiaoSettings> query = AVObject.getQuery(MiaoSettings.class);

        try {
            state = GetMiaoSettingAsyncTaskState.running;
            // Blocking network call; it runs here because doInBackground is off the UI thread.
            settings = query.find();
            int mipushCount = 0;

            for (MiaoSettings setting : settings) {
                // A row missing either field is skipped completely, so it neither reaches
                // ConfigService nor triggers any push action.
                if (!TextUtils.isEmpty(setting.getString("setting")) && !TextUtils.isEmpty(setting.getString("value"))) {
                    ConfigService.getInstance().setOption(setting.getString("setting"), setting.getString("value"));
                    if (setting.getString("setting").equals("mipushAndroidKey")) {
                        MiaoPushService.setSendKey(setting.getString("value"));
                        mipushCount++;
                    } else if (setting.getString("setting").equals("mipushIphoneKey")) {
                        MiaoPushService.setSecretKey(setting.getString("value"));
                        mipushCount++;
                    } else if (setting.getString("setting").equals("android_topic")) {
                        // The android_topic and topic keys both lead to a subscription with their
                        // value, so each row present adds one subscription.
                        MiaoPushService.subscribeTopic(activity.getApplicationContext(), setting.getString("value"));
                    } else if (setting.getString("setting").equals("topic")) {
                        MiaoPushService.subscribeTopic(activity.getApplicationContext(), setting.getString("value"));
                    }
                }
            }

            // Reached only when find() succeeds, so afterAction is never called after an
            // AVException.
            publishProgress((Object[]) null);
            state = GetMiaoSettingAsyncTaskState.afterRun;
        } catch (AVException e) {
            e.printStackTrace();
            state = GetMiaoSettingAsyncTaskState.beforeRun;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        // Runs on the UI thread; when no action is set, the loaded settings are applied with no
        // notification.
        if (this.afterAction != null)
            this.afterAction.onAfterGetSettings();
    }
}
