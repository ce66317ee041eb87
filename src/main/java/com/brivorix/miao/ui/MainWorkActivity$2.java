package com.brivorix.miao.ui;

import android.view.MotionEvent;
import android.view.View;

import com.brivorix.miao.R;
import com.brivorix.miao.util.SoftinfoUtil;

/**
 * Press-and-hold recording. A press starts the progress bar. A release, or a gesture the system
 * cancels, stops recording, and the listen view opens only if the bar had reported its start.
 */
class MainWorkActivity$2
  implements View.OnTouchListener
{
  final MainWorkActivity activity;

  MainWorkActivity$2(MainWorkActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    switch (event.getAction())
    {
    case MotionEvent.ACTION_DOWN:
      this.activity.beforeRecordImageView.setImageResource(R.drawable.microphone_black);
      this.activity.beforeRecordImageView.invalidate();
      this.activity.processBar.start();
      break;
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_UP:
      // Errors from stopping are ignored, so the bar and the icon are always reset.
      try
      {
        this.activity.recordPlay.stopRecording();
      }
      catch (Exception e)
      {
      }
      this.activity.processBar.stop();
      this.activity.processBar.reset();
      this.activity.beforeRecordImageView.setImageResource(R.drawable.microphone_white);
      this.activity.beforeRecordImageView.invalidate();
      if (this.activity.recordedEnough)
      {
        this.activity.recordState = 2;
        this.activity.beforeRecordLayout.setVisibility(View.INVISIBLE);
        this.activity.afterRecordLayout.setVisibility(View.VISIBLE);
        this.activity.beforeRecordLayout.invalidate();
        this.activity.afterRecordLayout.invalidate();
        this.activity.titleTextView.setText(this.activity.getString(R.string.title_try_listen));
      }
      else
      {
        SoftinfoUtil.showMessage(this.activity, "喵~录音时间太短啦~");
      }
      // Cleared on every release, so each new press starts out as too short.
      this.activity.recordedEnough = false;
      break;
    default:
      break;
    }
    // Returning false leaves the event unconsumed.
    return false;
  }
}
