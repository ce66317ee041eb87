/*
 * Abstract base for UI callbacks that keeps a Context; handleMessage does nothing unless
 * overridden.
 */
package com.brivorix.miao.ui;

import android.content.Context;
import android.os.Message;

public abstract class MiaoUICallBack
{
  protected Context context = null;

  public MiaoUICallBack(Context context)
  {
    this.context = context;
  }

  public void handleMessage(Message message)
  {
  }
}
