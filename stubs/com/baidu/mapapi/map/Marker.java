// Stand-in for Baidu's map SDK: a marker on the map. It is a stand-in.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.graphics.RectF;

import com.baidu.mapapi.model.LatLng;

public class Marker {
	/** Size of a marker whose icon holds no bitmap. */
	static final int DEFAULT_SIZE = 40;

	private final BaiduMap map;
	final LatLng position;
	final int zIndex;
	BitmapDescriptor icon;

	Marker(BaiduMap map, MarkerOptions options) {
		this.map = map;
		this.position = options.position;
		this.zIndex = options.zIndex;
		this.icon = options.icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		map.redraw();
	}

	public void remove() {
		map.markers.remove(this);
		map.redraw();
	}

	/** The icon's area on screen: its bottom centre stands on the marker's position. */
	RectF area() {
		Point point = map.getProjection().toScreenLocation(position);
		boolean sized = icon != null && icon.bitmap != null;
		float width = sized ? icon.bitmap.getWidth() : DEFAULT_SIZE;
		float height = sized ? icon.bitmap.getHeight() : DEFAULT_SIZE;
		return new RectF(point.x - width / 2, point.y - height, point.x + width / 2, point.y);
	}
}
