// Stand-in for Baidu's location SDK: the client's options. It is a stand-in: the coordinate type is
// not applied, fixes come in the device's coordinates.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
	}

	/** Milliseconds between fixes; 0 gives one fix. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
