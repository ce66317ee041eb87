package com.brivorix.miao.ui;

import android.text.TextUtils;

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
   * passes each push key that is set to MiaoPushService.
   */
  @Override
  public void onDataReceived(JSONObject data)
  {
    MainWorkActivity.supportIosChat = AVAnalytics.getConfigParams(this.activity, "isSupportIOSChat");
    String sendKey = AVAnalytics.getConfigParams(this.activity, "MiPushAndroidKey");
    String secretKey = AVAnalytics.getConfigParams(this.activity, "MiPushIOSKey");
    if (!TextUtils.isEmpty(sendKey))
      MiaoPushService.setSendKey(sendKey);
    if (!TextUtils.isEmpty(secretKey))
      MiaoPushService.setSecretKey(secretKey);
  }
}
