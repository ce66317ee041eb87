// Stand-in for LeanCloud's Android SDK and server: the online config listener. It is a stand-in.
package com.avos.avoscloud;

import org.json.JSONObject;

public interface AVOnlineConfigureListener {
	void onDataReceived(JSONObject data);
}
