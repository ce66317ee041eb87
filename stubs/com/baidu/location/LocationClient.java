// Stand-in for Baidu's location SDK: the client. It is a stand-in: it reports the location that
// Android's LocationManager knows (the last known fix of GPS, when opened, else of the network), or
// while it knows none, the next fix it gets; always on the main thread, and as a device's client
// does, not before the next frame after start() has been drawn.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable fix = new Runnable() {
		@Override
		public void run() {
			report();
		}
	};

	/** Reports a fix, then again every scanSpan ms when scanSpan > 0. */
	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			report();
			if (option.scanSpan > 0)
				handler.postDelayed(this, option.scanSpan);
		}
	};

	/** Starts the scan once the frame being drawn is done. */
	private final Choreographer.FrameCallback frame = new Choreographer.FrameCallback() {
		@Override
		public void doFrame(long frameTimeNanos) {
			handler.post(scan);
		}
	};

	/** The device's next fix, awaited while it knows none. */
	private final LocationListener nextFix = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			manager().removeUpdates(this);
			report(location);
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started)
			return;
		started = true;
		Choreographer.getInstance().postFrameCallback(frame);
	}

	/** A fix follows; before start() nothing is located. */
	public void requestLocation() {
		if (started)
			handler.post(fix);
	}

	public void stop() {
		started = false;
		Choreographer.getInstance().removeFrameCallback(frame);
		handler.removeCallbacks(scan);
		handler.removeCallbacks(fix);
		manager().removeUpdates(nextFix);
	}

	private LocationManager manager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private void report() {
		Location known = option.openGps ? manager().getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
		if (known == null)
			known = manager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (known != null)
			report(known);
		else
			manager().requestLocationUpdates(option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, 0, 0, nextFix, Looper.getMainLooper());
	}

	private void report(Location location) {
		for (BDLocationListener listener : listeners)
			listener.onReceiveLocation(new BDLocation(location));
	}
}
