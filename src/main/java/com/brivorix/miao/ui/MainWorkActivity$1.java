package com.brivorix.miao.ui;

import com.brivorix.miao.ui.components.CustomProcessBarListener;

/**
 * When the progress bar reports its start, this begins recording and marks the take as long enough
 * to keep.
 */
class MainWorkActivity$1
  implements CustomProcessBarListener
{
  final MainWorkActivity activity;

  MainWorkActivity$1(MainWorkActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onTrigger()
  {
    this.activity.recordPlay.startRecording(this.activity.voicePath);
    this.activity.recordedEnough = true;
  }
}
