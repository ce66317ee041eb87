/*
 * Shows a swipeable guide of three full-screen images in a ViewPager. The inner adapter builds
 * each page on demand as a cropped ImageView, and tapping the last page closes the activity.
 */
package com.brivorix.miao.learn;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.brivorix.miao.R;
import com.brivorix.miao.ui.BaseActivity;

/**
 * 使用引导：左右滑动翻页，点最后一页关闭
 */
public class LearnScrollActivity extends BaseActivity {
	int[] pageImages = { R.drawable.welcome_1, R.drawable.welcome_2, R.drawable.welcome_3 };
	ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features that are
		// requested after the content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_learn_scroll);
		viewPager = (ViewPager) findViewById(R.id.learn_viewpager);
		viewPager.setAdapter(new LearnAdapter());
	}

	class LearnAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageImages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so a page matches only
			// its own view.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(LearnScrollActivity.this);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setImageResource(pageImages[position]);
			// Only the last page gets a click listener; with three images that is position 2.
			if (position == pageImages.length - 1) {
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
			// The adapter adds each page itself, and destroyItem removes that same view when the
			// pager drops it.
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
