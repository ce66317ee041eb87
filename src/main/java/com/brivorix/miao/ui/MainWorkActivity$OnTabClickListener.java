package com.brivorix.miao.ui;

import android.view.View;

/**
 * Switches the pager to this tab. The page change listener then moves the highlight.
 */
class MainWorkActivity$OnTabClickListener
  implements View.OnClickListener
{
  final MainWorkActivity activity;
  int tabIndex = 0;

  public MainWorkActivity$OnTabClickListener(MainWorkActivity activity, int tabIndex)
  {
    this.activity = activity;
    this.tabIndex = tabIndex;
  }

  @Override
  public void onClick(View view)
  {
    this.activity.viewPager.setCurrentItem(this.tabIndex);
  }
}
