package com.brivorix.miao.ui.tabmain;

import com.brivorix.miao.R;
import com.brivorix.miao.avos.IAvosUICallBack;
import com.brivorix.miao.netflow.NetFlowService;
import com.brivorix.miao.util.SoftinfoUtil;

/**
 * Called when the save task finishes.
 */
class MiaoRecordSquareAction$SavePushTypeCallBack
  implements IAvosUICallBack
{
  final MiaoRecordSquareAction action;

  MiaoRecordSquareAction$SavePushTypeCallBack(MiaoRecordSquareAction action)
  {
    this.action = action;
  }

  @Override
  public void onResult(Object result)
  {
    // Only with an activity, it hides loading and calls loadPackage with the page label. It then
    // runs the parent execute once the sound is saved; a failed save (null) is told and sends nothing.
    if (this.action.activity != null)
    {
      this.action.activity.dismissWaitDialog();
      NetFlowService.loadPackage(this.action.activity, "录制语音页面");
      if (result != null)
      {
        this.action.superExecute();
      }
      else
      {
        SoftinfoUtil.showMessage(this.action.activity, this.action.activity.getString(R.string.wrong_operation));
      }
    }
  }
}
