// Stand-in for Baidu's map SDK: the map shown by a MapView. It is a stand-in: it keeps the status,
// markers, my-location data and listeners, and draws plain shapes instead of a map.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaiduMap {
	private static final float MIN_ZOOM = 3;
	private static final float MAX_ZOOM = 19;

	final MapView view;
	MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12);
	/** Drawn in this order, ordered by zIndex: the last one is on top. */
	final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
	private final Projection projection = new Projection(this);
	private final UiSettings uiSettings = new UiSettings();
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;
	private OnMapStatusChangeListener statusChangeListener;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);

		boolean onMapPoiClick(MapPoi mapPoi);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public static class UiSettings {
		/** The stand-in draws no compass. */
		public void setCompassEnabled(boolean enabled) {
		}
	}

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		redraw();
	}

	/** Whatever the configuration, the stand-in draws my location as a plain dot. */
	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
		redraw();
	}

	/** Moves the map at once and tells the status listener: start, change, finish. */
	public void setMapStatus(MapStatusUpdate update) {
		startChange();
		moveTo(update.target != null ? update.target : status.target, update.zoom != null ? update.zoom : status.zoom);
		finishChange();
	}

	/** The stand-in does not animate: the map moves at once. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public Projection getProjection() {
		return projection;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addOverlay(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		int index = markers.size();
		while (index > 0 && markers.get(index - 1).zIndex > marker.zIndex)
			index--;
		markers.add(index, marker);
		redraw();
		return marker;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusChangeListener = listener;
	}

	void startChange() {
		if (statusChangeListener != null)
			statusChangeListener.onMapStatusChangeStart(status);
	}

	/** The zoom is kept within the map's limits. */
	void moveTo(LatLng target, float zoom) {
		status = new MapStatus(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
		redraw();
		if (statusChangeListener != null)
			statusChangeListener.onMapStatusChange(status);
	}

	void finishChange() {
		if (statusChangeListener != null)
			statusChangeListener.onMapStatusChangeFinish(status);
	}

	/** A tap on the view: the topmost marker under it is clicked, else the map. */
	void tap(float x, float y) {
		for (int i = markers.size() - 1; i >= 0; i--) {
			if (markers.get(i).area().contains(x, y)) {
				if (markerClickListener != null)
					markerClickListener.onMarkerClick(markers.get(i));
				return;
			}
		}
		if (mapClickListener != null)
			mapClickListener.onMapClick(projection.fromScreen(x, y));
	}

	void redraw() {
		view.surface.postInvalidate();
	}

	/** Markers as orange ovals over their icons' areas, my location as a blue dot. */
	void draw(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFFFF8C00);
		for (Marker marker : markers)
			canvas.drawOval(marker.area(), paint);
		if (myLocationEnabled && myLocationData != null) {
			Point point = projection.toScreenLocation(new LatLng(myLocationData.latitude, myLocationData.longitude));
			paint.setColor(0xFF1E78FF);
			canvas.drawCircle(point.x, point.y, 12, paint);
		}
	}
}
