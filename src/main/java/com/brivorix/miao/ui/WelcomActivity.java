/*
 * Shows three full-screen welcome images in a ViewPager with a row of indicator dots. initViews
 * inflates one page per image up front, builds the dots, and wires the page listener so the dot
 * matching the selected page turns on. The adapter adds and removes those prebuilt pages rather
 * than creating new ones. Tapping the image on the last page opens LoginActivity, sets the start
 * mark to NotLogin and closes the welcome screen.
 */
package com.brivorix.miao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivorix.miao.R;
import com.brivorix.miao.StartMark;
import com.brivorix.miao.StartMarkEnum;

import java.util.ArrayList;
import java.util.List;

public class WelcomActivity extends BaseActivity {
	int[] pageImages;
	List<View> pageViews;
	ImageView[] indicatorDots;
	ImageView[] thumbnails;
	ViewPager viewPager;
	ViewGroup indicatorGroup;
	LayoutInflater inflater;

	/**
	 * Turns on only the dot at position and turns off the others; a position outside the array
	 * leaves all dots off.
	 */
	private void selectIndicator(int position) {
		for (int i = 0; i < indicatorDots.length; i++) {
			if (i == position) {
				indicatorDots[i].setBackgroundResource(R.drawable.dian_on);
			} else {
				indicatorDots[i].setBackgroundResource(R.drawable.dian_off);
			}
		}
	}

	private void initViews() {
		pageViews = new ArrayList<View>();
		inflater = LayoutInflater.from(this);
		viewPager = (ViewPager) findViewById(R.id.welcom_viewpager);
		indicatorGroup = (ViewGroup) findViewById(R.id.welcom_viewgroup);
		pageImages = new int[] { R.drawable.welcome_1, R.drawable.welcome_2,
				R.drawable.welcome_3 };
		// Dots and thumbnails are sized from pageImages, so adding an image adds a page, a dot and
		// a thumbnail together.
		indicatorDots = new ImageView[pageImages.length];
		thumbnails = new ImageView[pageImages.length];
		for (int i = 0; i < pageImages.length; i++) {
			RelativeLayout layout = (RelativeLayout) inflater.inflate(
					R.layout.page_viewpager, null);
			ImageView image = (ImageView) layout
					.findViewById(R.id.welcom_pageritem_imageview);
			image.setImageResource(pageImages[i]);
			// tapping the last page leads on to the login screen
			if (i == pageImages.length - 1) {
				image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(WelcomActivity.this,
								LoginActivity.class);

						startActivity(intent);
						StartMark.writeStartMark(StartMarkEnum.NotLogin);
						finish();
					}
				});
			}
			pageViews.add(layout);
		}

		for (int i = 0; i < indicatorDots.length; i++) {
			ImageView dotView = new ImageView(this);
			// These 10 by 10 params are replaced by the LinearLayout params passed to addView
			// below, so each dot ends up wrap_content with 5-pixel side margins.
			dotView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
			indicatorDots[i] = dotView;
			// The first dot starts on, matching setCurrentItem(0) at the end of initViews.
			if (i == 0) {
				indicatorDots[i].setBackgroundResource(R.drawable.dian_on);
			} else {
				indicatorDots[i].setBackgroundResource(R.drawable.dian_off);
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;

			indicatorGroup.addView(dotView, layoutParams);
		}

		// The thumbnails are not added to any layout; only their count is used, as the modulus in
		// onPageSelected.
		for (int i = 0; i < thumbnails.length; i++) {
			thumbnails[i] = new ImageView(this);
			thumbnails[i].setBackgroundResource(pageImages[i]);
		}

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				// With three pages the position is already 0 to 2, so the modulus leaves it
				// unchanged; for example page 2 lights dot 2.
				selectIndicator(position % thumbnails.length);

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		viewPager.setAdapter(new WelcomAdapter());
		viewPager.setCurrentItem(0);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_welcome);

		initViews();

	}

	class WelcomAdapter extends PagerAdapter {

		@Override
		public int getCount() {

			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view == object;
		}

		@Override
		public Parcelable saveState() {

			return null;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// Removes the prebuilt view for the page; it stays in pageViews and is added again
			// when the page comes back.
			container.removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView(pageViews.get(position), 0);
			return pageViews.get(position);
		}

		@Override
		public void finishUpdate(View view) {

		}

	}

}
