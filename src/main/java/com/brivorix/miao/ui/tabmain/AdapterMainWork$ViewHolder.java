package com.brivorix.miao.ui.tabmain;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

 /**
  * Holds the views of one inflated row. It is stored as the row's tag and passed to the image
  * loader as its tag.
  */
 class AdapterMainWork$ViewHolder
{
  public ImageView animationView;
  public RelativeLayout layout; // 按下的效果
  public TextView name;
  public TextView info;
  public TextView time;
  public TextView signature;
  public ImageView photo;
  public ImageView redPoint;
  public View processView; // 显示进度的View
  final AdapterMainWork adapter;

  AdapterMainWork$ViewHolder(AdapterMainWork adapter)
  {
    this.adapter = adapter;
  }
}
