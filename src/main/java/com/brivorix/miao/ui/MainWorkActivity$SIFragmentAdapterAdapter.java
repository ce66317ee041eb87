package com.brivorix.miao.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages come from the shared fragment list, so a page position equals its tab index. The pager
 * calls getItem only for fragments not yet added.
 */
class MainWorkActivity$SIFragmentAdapterAdapter extends FragmentPagerAdapter
{
  final MainWorkActivity activity;
  List<Fragment> fragments;

  public MainWorkActivity$SIFragmentAdapterAdapter(MainWorkActivity activity, FragmentManager manager, List<Fragment> fragments)
  {
    super(manager);
    this.activity = activity;
    this.fragments = fragments;
  }

  @Override
  public int getCount()
  {
    return this.fragments.size();
  }

  @Override
  public Fragment getItem(int position)
  {
    return this.fragments.get(position);
  }
}
