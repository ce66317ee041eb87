// Stand-in for Baidu's map SDK: the map view. It is a stand-in: no tiles, a plain surface that
// draws the markers and my location as shapes, a logo, and taps and drags handled by the view.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

public class MapView extends ViewGroup {
	private final BaiduMap map = new BaiduMap(this);
	/** Child 0 draws the map; child 1 is the logo. */
	final View surface;
	private final int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		surface = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				map.draw(canvas);
			}
		};
		surface.setBackgroundColor(0xFFEEEAE0);
		addView(surface);
		TextView logo = new TextView(context);
		logo.setText("地图");
		addView(logo);
	}

	public BaiduMap getMap() {
		return map;
	}

	/** The stand-in has no zoom controls. */
	public void showZoomControls(boolean show) {
	}

	/** The stand-in holds no engine to pause, resume or free. */
	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) == surface)
				surface.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
			else
				getChildAt(i).measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		}
	}

	/** The surface fills the view; other children sit at its bottom left. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == surface)
				child.layout(0, 0, right - left, bottom - top);
			else
				child.layout(0, bottom - top - child.getMeasuredHeight(), child.getMeasuredWidth(), bottom - top);
		}
	}

	/** A drag moves the map (status change start, change..., finish); a tap clicks a marker or the map. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
				dragging = true;
				map.startChange();
			}
			if (dragging) {
				map.moveTo(map.getProjection().fromScreen(getWidth() / 2.0 + lastX - event.getX(), getHeight() / 2.0 + lastY - event.getY()), map.status.zoom);
				lastX = event.getX();
				lastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging)
				map.finishChange();
			else
				map.tap(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragging)
				map.finishChange();
			break;
		}
		return true;
	}
}
