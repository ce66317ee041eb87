/*
 * Which of two options the dialog marks with its point.
 */
package com.brivorix.miao.ui.tabmain;

public enum FourSquareState
{
  custom, miao;
}
