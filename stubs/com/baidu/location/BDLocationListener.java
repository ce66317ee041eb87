// Stand-in for Baidu's location SDK: receives fixes. It is a stand-in.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
