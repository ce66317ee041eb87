package com.brivorix.miao.ui;

import android.graphics.Bitmap;

import com.brivorix.miao.ui.components.AfterSelectPictureListener;

/**
 * Shows a picked picture as the avatar in the Me tab.
 */
class MainWorkActivity$3
  implements AfterSelectPictureListener
{
  final MainWorkActivity activity;

  MainWorkActivity$3(MainWorkActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onPictureSelected(Bitmap bitmap)
  {
    this.activity.meFragment.updateAvatar(bitmap);
  }
}
