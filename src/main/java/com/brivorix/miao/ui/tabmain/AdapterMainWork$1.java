package com.brivorix.miao.ui.tabmain;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.brivorix.miao.services.SyncImageLoader;

/**
 * Receives avatar load results for rows bound in getView.
 */
class AdapterMainWork$1
  implements SyncImageLoader.OnImageLoadListener
{
  final AdapterMainWork adapter;

  AdapterMainWork$1(AdapterMainWork adapter)
  {
    this.adapter = adapter;
  }

  @Override
  public void onImageLoaded(Integer position, Object tag, Drawable drawable)
  {
    // The tag is the ViewHolder passed to loadImageAsync, and the drawable must be a
    // BitmapDrawable.
    AdapterMainWork$ViewHolder holder = (AdapterMainWork$ViewHolder)tag;
    // If either is null, the default photo from getView stays.
    if ((holder == null) || (drawable == null))
      return;
    holder.photo.setImageBitmap(((BitmapDrawable)drawable).getBitmap());
    this.adapter.notifyDataSetChanged();
  }

  @Override
  public void onLoadFailed(Integer position, Object tag)
  {
    // A failure leaves the default photo set in getView.
    if ((AdapterMainWork$ViewHolder)tag == null)
      return;
  }
}
