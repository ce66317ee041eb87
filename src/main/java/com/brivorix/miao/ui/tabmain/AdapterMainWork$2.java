package com.brivorix.miao.ui.tabmain;

import android.widget.AbsListView;

class AdapterMainWork$2
  implements AbsListView.OnScrollListener
{
  final AdapterMainWork adapter;

  AdapterMainWork$2(AdapterMainWork adapter)
  {
    this.adapter = adapter;
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
  {
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState)
  {
    // These are AbsListView states: 0 idle, 1 touch scroll, 2 fling. Idle loads the visible rows.
    // Touch scroll and fling both pause, with case 2 falling through to the pause after the
    // switch.
    switch (scrollState)
    {
    default:
      return;
    case 0:
      this.adapter.loadVisibleImages();
      return;
    case 1:
      this.adapter.imageLoader.pauseLoading();
      return;
    case 2:
    }
    this.adapter.imageLoader.pauseLoading();
  }
}
