/*
 * Runs once per app process at startup and sets up the app's services in this order: cloud
 * storage, the crash handler, database and file services, device info, WeChat registration,
 * network-flow tracking, push registration in the main process only, push SDK logging, a shared
 * push message handler and the image loader. Several of these calls sit in try blocks whose
 * exceptions are ignored, so one failure does not stop the rest of startup.
 */
package com.brivorix.miao;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.avos.avoscloud.AVCloud;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.mipush.MiaoPushMessageHandler;
import com.brivorix.miao.mipush.MiaoPushService;
import com.brivorix.miao.netflow.NetFlowService;
import com.brivorix.miao.services.DeviceBasicServices;
import com.brivorix.miao.services.FileServices;
import com.brivorix.miao.util.SoftinfoUtil;
import com.brivorix.miao.wxapi.WXEntryActivity;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class MiaoApplication extends Application {

    /**
     * Static and shared; stays null until onCreate runs in this process.
     */
    private static MiaoPushMessageHandler pushMessageHandler = null;

    public static MiaoPushMessageHandler getPushMessageHandler() {
        return pushMessageHandler;
    }

    /**
     * 初始化图片加载类
     */
    public static void initImageLoader(Context context) {
        // Three loader threads run below normal priority; LIFO loads the most recently requested
        // images first, and denyCacheImageMultipleSizesInMemory keeps only one size of each image
        // in the memory cache.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * True only when a running process entry matches both this pid and the package name, which is
     * the default name of the app's main process.
     */
    private boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //设置调试模式
        AVCloud.setProductionMode(false);

        //初始化LeanCloud云存储
        AvosService.initCloudService(this);

        //注册android未捕获异常处理器.
        CrashHandler crashHandler = CrashHandler.getInstance();
        // Registered early so that crashes in the startup steps below reach CrashHandler.
        crashHandler.init(this);

        //初始化数据库
        DBServices.init(this);
        FileServices.init(this);

        SoftinfoUtil.setAppContext(this);
        // Exceptions are caught and ignored so that a failure here does not stop the remaining
        // setup.
        try {
            DeviceBasicServices.setAppContext(this);
        } catch (Exception e) {
        }

        try {
            FileServices.init(this);
        } catch (Exception e) {
        }

        try {
            WXEntryActivity.registerApp(this);
        } catch (Exception e) {
        }

        try {
            NetFlowService.init(this);
        } catch (Exception e) {
        }


        //初始化小米推送
        if (MiaoApplication.this.isMainProcess()) {
            MiaoPushService.registerPush(this);
        }
        // Sends the push SDK's log output to Logcat under the app's tag.
        Logger.setLogger(this, new LoggerInterface() {
            @Override
            public void log(String content, Throwable t) {
                Log.d("com.brivorix.miao", content, t);
            }

            @Override
            public void log(String content) {
                Log.d("com.brivorix.miao", content);
            }
        });
        // Keeps any handler already created in this process.
        if (pushMessageHandler == null) {
            pushMessageHandler = new MiaoPushMessageHandler(getApplicationContext());
        }

        //初始化图片加载类
        initImageLoader(this);

    }

    /**
     * Android calls onTerminate only in emulated environments, so on devices these unregister
     * calls are not reached from here.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        MiPushClient.unregisterPush(this);
        WXEntryActivity.unregisterApp(this);
    }

}
