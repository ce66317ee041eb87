package com.brivorix.miao.ui.tabmain;

import android.os.Message;
import android.view.animation.Animation;

import com.avos.avoscloud.LogUtil;
import com.brivorix.miao.MiaoException;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.util.RefreshHandlerUtils;
import com.brivorix.miao.util.SoftinfoUtil;

/**
 * Drives a row's progress view. friendId is that row's "sendUserId".
 */
class AdapterMainWork$4
  implements Animation.AnimationListener
{
  final AdapterMainWork adapter;
  private final AdapterMainWork$ViewHolder holder;
  private final String friendId;

  AdapterMainWork$4(AdapterMainWork adapter, AdapterMainWork$ViewHolder holder, String friendId)
  {
    this.adapter = adapter;
    this.holder = holder;
    this.friendId = friendId;
  }

  @Override
  public void onAnimationEnd(Animation animation)
  {
    // 4 is View.INVISIBLE. The view is shown (0, VISIBLE) when the animation starts.
    this.holder.processView.setVisibility(4);
    try
    {
      // If the database write fails, the error is only logged. The list and the red dot are still
      // refreshed below.
      DBServices.savePushRecord(this.friendId, -1, -1, SoftinfoUtil.getCurrentTime(), null, null, null, null, true, false);
    }
    catch (MiaoException e)
    {
      e.printStackTrace();
      LogUtil.log.e("更新本地数据库出错", e);
    }
    // 刷新整个列表界面
    this.adapter.notifyDataSetChanged();
    // 刷新主界面的红点
    Message message = Message.obtain();
    message.what = -1;
    RefreshHandlerUtils.getInstance().dispatchMessage(message, FragmentMain.class);
  }

  @Override
  public void onAnimationRepeat(Animation animation)
  {
  }

  @Override
  public void onAnimationStart(Animation animation)
  {
    this.holder.processView.setVisibility(0);
  }
}
