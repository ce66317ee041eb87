// Stand-in for Baidu's map SDK: converts between points on the map view and coordinates. It is a
// stand-in: a Web-Mercator projection whose world is 256 * 2^zoom pixels wide, centred on the map's
// target in the middle of the view.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {
	private final BaiduMap map;

	Projection(BaiduMap map) {
		this.map = map;
	}

	public LatLng fromScreenLocation(Point point) {
		return fromScreen(point.x, point.y);
	}

	public Point toScreenLocation(LatLng latLng) {
		double size = worldSize();
		LatLng target = map.status.target;
		return new Point((int) Math.round((x(latLng.longitude) - x(target.longitude)) * size + map.view.getWidth() / 2.0),
				(int) Math.round((y(latLng.latitude) - y(target.latitude)) * size + map.view.getHeight() / 2.0));
	}

	LatLng fromScreen(double screenX, double screenY) {
		double size = worldSize();
		LatLng target = map.status.target;
		double x = x(target.longitude) + (screenX - map.view.getWidth() / 2.0) / size;
		double y = y(target.latitude) + (screenY - map.view.getHeight() / 2.0) / size;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	private double worldSize() {
		return 256 * Math.pow(2, map.status.zoom);
	}

	/** Share of the world's width west of the longitude. */
	private static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Share of the world's height north of the latitude. */
	private static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
