package com.brivorix.miao.ui.tabmain;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.brivorix.miao.avos.SavePushTypeTask;
import com.brivorix.miao.avos.model.PushTypeSendType;
import com.brivorix.miao.ui.MainWorkActivity;
import com.brivorix.miao.usercenter.TWUserCenter;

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
  private Bundle params2 = new Bundle();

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
      MiaoRecordSquareAction$SavePushTypeCallBack callBack = new MiaoRecordSquareAction$SavePushTypeCallBack(this);
      SavePushTypeTask task = new SavePushTypeTask(this.activity, callBack, false);
      Bundle[] bundles = new Bundle[1];
      bundles[0] = this.params2;
      // This runs on the thread pool, so it is not queued behind other AsyncTasks on the serial
      // executor.
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundles);
    }
  }

  @Override
  public void execute()
  {
    if (this.activity != null)
    {
      this.params2.putString("sendUserId", TWUserCenter.getInstance().getCurrentUser().getObjectId());
      String friendId = (String)this.params.get("friendId");
      this.params2.putString("receiveUserId", friendId);
      // The friend id is stored under both "receiveUserId" and "friendid".
      this.params2.putString("friendid", friendId);
      this.activity.beginRecord(this.params2, this);
    }
  }

  // 保存完成后由回调调用父类的 execute
  void superExecute()
  {
    super.execute();
  }
}
