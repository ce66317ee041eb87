// Stand-in for Baidu's map SDK: how the my-location layer shows. It is a stand-in: whatever the
// mode, its map draws the location as a plain dot, so nothing here is kept.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
	public enum LocationMode {
		NORMAL
	}

	public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
	}
}
