package com.brivorix.miao.ui.tabmain;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.brivorix.miao.R;
import com.brivorix.miao.avos.IAvosUICallBack;
import com.brivorix.miao.avos.SavePushTypeTask;
import com.brivorix.miao.avos.model.PushTypeSendType;
import com.brivorix.miao.netflow.NetFlowService;
import com.brivorix.miao.ui.MainWorkActivity;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.SoftinfoUtil;

import java.util.Map;

/**
 * execute starts recording through the activity. prepare shows loading and runs SavePushTypeTask,
 * whose callback then runs the parent execute when the sound is saved.
 */
public class MiaoRecordSquareAction extends MiaoSendSquareAction
{
  MainWorkActivity activity = null;
  /**
   * execute fills this same Bundle, and prepare hands it to the task.
   */
  private Bundle recordParams = new Bundle();

  protected MiaoRecordSquareAction(MainWorkActivity activity, Map params, Handler handler, int position, PushTypeSendType sendType)
  {
    super(params, handler, position, sendType);
    this.activity = activity;
  }

  @Override
  public void prepare()
  {
    super.prepare();
    // Without an activity, only the parent prepare runs.
    if (this.activity != null)
    {
      this.activity.showDefaultWaitDialog();
      SavePushTypeCallBack callBack = new SavePushTypeCallBack(this);
      SavePushTypeTask task = new SavePushTypeTask(this.activity, callBack, false);
      // This runs on the thread pool, so it is not queued behind other AsyncTasks on the serial
      // executor.
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.recordParams);
    }
  }

  @Override
  public void execute()
  {
    if (this.activity != null)
    {
      this.recordParams.putString("sendUserId", TWUserCenter.getInstance().getCurrentUser().getObjectId());
      String friendId = (String)this.params.get("friendId");
      this.recordParams.putString("receiveUserId", friendId);
      // The friend id is stored under both "receiveUserId" and "friendid".
      this.recordParams.putString("friendid", friendId);
      this.activity.beginRecord(this.recordParams, this);
    }
  }

  // 保存完成后由回调调用父类的 execute
  void superExecute()
  {
    super.execute();
  }

  /**
   * Called when the save task finishes.
   */
  static class SavePushTypeCallBack
    implements IAvosUICallBack
  {
    final MiaoRecordSquareAction action;

    SavePushTypeCallBack(MiaoRecordSquareAction action)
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
}
