package com.brivorix.miao.ui;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVOnlineConfigureListener;
import com.brivorix.miao.mipush.MiaoPushService;

import org.json.JSONObject;

class MainWorkActivity$5
  implements AVOnlineConfigureListener
{
  final MainWorkActivity activity;

  MainWorkActivity$5(MainWorkActivity activity)
  {
    this.activity = activity;
  }

  /**
   * Runs each time online config arrives. It copies the iOS chat flag into a static field and
   * passes both push keys to MiaoPushService.
   */
  @Override
  public void onDataReceived(JSONObject data)
  {
    MainWorkActivity.supportIosChat = AVAnalytics.getConfigParams(this.activity, "isSupportIOSChat");
    MiaoPushService.setSendKey(AVAnalytics.getConfigParams(this.activity, "MiPushAndroidKey"));
    MiaoPushService.setSecretKey(AVAnalytics.getConfigParams(this.activity, "MiPushIOSKey"));
  }
}
