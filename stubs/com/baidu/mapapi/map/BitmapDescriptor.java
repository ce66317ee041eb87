// Stand-in for Baidu's map SDK: a marker icon. It is a stand-in.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptor {
	/** null when the resource is no bitmap. */
	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
