/*
 * Deletes the local push record for params' friendId and reports to the Handler. On success it
 * sends what 100 with the row position in arg1. On failure it sends what -2 with the exception in
 * obj and the wrong-operation string id in arg1.
 */
package com.brivorix.miao.ui.tabmain;

import android.os.Handler;
import android.os.Message;

import com.avos.avoscloud.LogUtil;
import com.brivorix.miao.R;
import com.brivorix.miao.db.DBServices;

import java.util.Map;

public class MiaoDeleteSquareAction extends BaseSquareAction
{
  /**
   * -1 until the constructor sets it; sent back unchanged in arg1.
   */
  private int position = -1;

  protected MiaoDeleteSquareAction(Map params, Handler handler, int position)
  {
    super(params, handler);
    this.position = position;
  }

  @Override
  public void execute()
  {
    if (this.params != null)
    {
      String friendId = (String)this.params.get("friendId");
      try
      {
        DBServices.deletePushRecord(friendId, false);
        Message message = Message.obtain();
        message.what = 100;
        message.arg1 = this.position;
        this.handler.sendMessage(message);
        return;
      }
      catch (Exception e)
      {
        LogUtil.log.e("删除本地表失败", e);
        Message message = Message.obtain();
        message.what = -2;
        message.obj = e;
        message.arg1 = R.string.wrong_operation;
        this.handler.sendMessage(message);
      }
    }
  }
}
