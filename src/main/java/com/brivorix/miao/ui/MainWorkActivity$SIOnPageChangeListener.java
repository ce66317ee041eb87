package com.brivorix.miao.ui;

import android.support.v4.view.ViewPager;
import android.view.animation.Animation;

import com.brivorix.miao.R;

class MainWorkActivity$SIOnPageChangeListener
  implements ViewPager.OnPageChangeListener
{
  final MainWorkActivity activity;
  Animation animation = null;

  MainWorkActivity$SIOnPageChangeListener(MainWorkActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onPageScrollStateChanged(int state)
  {
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
  {
  }

  /**
   * Moves the highlight from the old tab to the new one: the old tab shows icon 2*i and the new
   * one icon 2*i+1. For example, selecting tab 2 shows index 5, miao_map2.
   */
  @Override
  public void onPageSelected(int position)
  {
    if (this.activity.currentTabIndex != position)
    {
      this.activity.getCurrentFragment();
      this.activity.tabIconViews.get(this.activity.currentTabIndex).setImageResource(this.activity.tabIconResIds.get(2 * this.activity.currentTabIndex));
      this.activity.currentTabTextView.setTextColor(this.activity.getResources().getColor(R.color.normal));
      this.activity.tabIconViews.get(position).setImageResource(this.activity.tabIconResIds.get(1 + position * 2));
      // 2003828736 is 0x77700000, the same value as highlightColor.
      this.activity.tabTextViews.get(position).setTextColor(2003828736);
      this.activity.currentTabTextView = this.activity.tabTextViews.get(position);
      // Updated last, because the lines above still read the old index.
      this.activity.currentTabIndex = position;
    }
  }
}
