package com.brivorix.miao.ui.tabmain;

import android.view.MotionEvent;
import android.view.View;

class AdapterMainWork$3
  implements View.OnTouchListener
{
  final AdapterMainWork adapter;
  private final AdapterMainWork$ViewHolder holder;

  AdapterMainWork$3(AdapterMainWork adapter, AdapterMainWork$ViewHolder holder)
  {
    this.adapter = adapter;
    this.holder = holder;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    // 0 is MotionEvent.ACTION_DOWN, and every other action clears the pressed state. Returning
    // false lets the layout still receive its own touch handling.
    if (event.getAction() == 0)
    {
      this.holder.photo.setPressed(true);
      this.holder.photo.invalidate();
      return false;
    }
    this.holder.photo.setPressed(false);
    this.holder.photo.invalidate();
    return false;
  }
}
