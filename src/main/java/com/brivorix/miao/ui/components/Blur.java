package com.brivorix.miao.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Blurs a bitmap in plain Java: a box blur across the rows, then down the columns.
 */
public class Blur {

	/**
	 * Returns a blurred copy; the source stays as it is.
	 */
	public static Bitmap blur(Context context, Bitmap source, int radius) {
		int w = source.getWidth();
		int h = source.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawBitmap(source, 0, 0, null);
		int[] pixels = new int[w * h];
		int[] temp = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		boxBlur(pixels, temp, w, h, radius, 1, w);
		boxBlur(temp, pixels, h, w, radius, w, 1);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Sets each pixel to the mean of the pixels within radius on its line. There are lines
	 * lines of n pixels; step is the distance between pixels of a line, lineStep between lines.
	 */
	private static void boxBlur(int[] in, int[] out, int n, int lines, int radius, int step, int lineStep) {
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int i = 0; i < n; i++) {
				int a = 0, r = 0, g = 0, b = 0;
				int from = Math.max(0, i - radius);
				int to = Math.min(n - 1, i + radius);
				for (int k = from; k <= to; k++) {
					int p = in[base + k * step];
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
				}
				int count = to - from + 1;
				out[base + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
			}
		}
	}
}
