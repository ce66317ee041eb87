/*
 * Base for the square actions: holds the parameter map and the Handler that subclasses report to,
 * and gives prepare an empty default.
 */
package com.brivorix.miao.ui.tabmain;

import android.os.Handler;

import java.util.Map;

import junit.framework.Assert;

public abstract class BaseSquareAction
  implements IEventAction
{
  protected Map params = null;

  protected Handler handler = null;

  protected BaseSquareAction(Map params, Handler handler)
  {
    Assert.assertTrue(params != null);

    Assert.assertTrue(handler != null);

    this.params = params;
    this.handler = handler;
  }

  @Override
  public void prepare()
  {
  }
}
