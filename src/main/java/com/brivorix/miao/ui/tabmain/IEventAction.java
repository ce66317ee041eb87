/*
 * Action with a setup step and a run step; DialogFourSquare calls only execute.
 */
package com.brivorix.miao.ui.tabmain;

public abstract interface IEventAction
{
  public abstract void prepare();

  public abstract void execute();
}
