/*
 * Feeds a list view with search results, one Bundle per row holding strings under "name", "area",
 * "sex", "isAdded", "headImageUrl" and "username". getView fills a recycled or newly inflated row
 * from the Bundle at its position. The avatar comes straight from the shared image loader's cache
 * on a hit. On a miss it comes from an asynchronous load whose listener later sets the bitmap on
 * the ImageView passed as the tag.
 */
package com.brivorix.miao.ui.tabfriend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivorix.miao.R;
import com.brivorix.miao.services.SyncImageLoader;
import com.brivorix.miao.services.SyncImageLoader.OnImageLoadListener;
import com.brivorix.miao.usercenter.TWUserCenter;

import java.util.List;

/**
 * 查找结果列表：昵称、地区、性别、头像和添加状态（"isAdded" 0 未添加，1 已添加，2 自己）
 */
public class AdapterSearchNewFriend extends BaseAdapter {
	/**
	 * Indexed by the parsed "isAdded" string, so only "0", "1" and "2" map to a label; for example
	 * "1" picks the second text.
	 */
	static final String[] ADDED_TEXTS = {"添加", "已添加", "我自己"};

	List<Bundle> items;
	LayoutInflater inflater;
	/**
	 * Taken from the user-center singleton, so its cache is shared with any other screen using the
	 * same loader.
	 */
	SyncImageLoader imageLoader;

	public AdapterSearchNewFriend(Context context, List<Bundle> items, ListView listView) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = TWUserCenter.getInstance().getImageLoader();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so they change whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, so the root layout params from the XML are not applied.
			convertView = inflater.inflate(R.layout.item_search_new_friend, null);
		}
		Bundle item = items.get(position);
		((TextView) convertView.findViewById(R.id.name)).setText(item.getString("name"));
		((TextView) convertView.findViewById(R.id.area)).setText(item.getString("area"));
		((ImageView) convertView.findViewById(R.id.image_sex)).setImageResource(
				"F".equals(item.getString("sex")) ? R.drawable.girl_1 : R.drawable.boy_1);
		((TextView) convertView.findViewById(R.id.added_state)).setText(
				ADDED_TEXTS[Integer.parseInt(item.getString("isAdded"))]);

		// 头像：有缓存直接显示，否则先显示默认头像再异步加载
		ImageView photoView = (ImageView) convertView.findViewById(R.id.photo);
		String headImageUrl = item.getString("headImageUrl");
		// A null or empty URL skips the cache lookup and leaves bitmap null, which leads to the
		// default photo with no async load.
		Bitmap bitmap = TextUtils.isEmpty(headImageUrl) ? null : imageLoader.getCachedBitmap(headImageUrl);
		if (bitmap != null) {
			photoView.setImageBitmap(bitmap);
		} else {
			// The default photo is set first, so a recycled row does not keep the previous user's
			// avatar while the load runs.
			photoView.setImageResource(R.drawable.default_photo);
			if (!TextUtils.isEmpty(headImageUrl)) {
				// Passes the position, the photo view (handed back later as the tag) and the row's
				// username.
				imageLoader.loadImageAsync(position, photoView, headImageUrl, imageLoadListener,
						item.getString("username"));
			}
		}
		return convertView;
	}

	/**
	 * One listener serves all rows; it relies on the tag being the ImageView given to
	 * loadImageAsync.
	 */
	OnImageLoadListener imageLoadListener = new OnImageLoadListener() {

		@Override
		public void onLoadFailed(Integer position, Object tag) {
		}

		@Override
		public void onImageLoaded(Integer position, Object tag, Drawable drawable) {
			// A null drawable leaves the default photo in place; a non-null one must be a
			// BitmapDrawable for the cast to hold.
			if (drawable != null) {
				((ImageView) tag).setImageBitmap(((BitmapDrawable) drawable).getBitmap());
			}
		}
	};
}
