package com.cyraren.hcknewsstand.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

/**
 * The cover images of the library: grey covers for issues not downloaded, and covers in colour
 * as far as the download has come.
 */
public class Imaging {

	/**
	 * Each pixel becomes its luminance (0.299 R + 0.587 G + 0.114 B); alpha is kept.
	 */
	public static Bitmap toGrayscale(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// The weights add up to 1000, so white stays 255; integer division truncates, so pure
			// red (255) gives 76.
			int grey = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
			pixels[i] = Color.argb(Color.alpha(p), grey, grey, grey);
		}
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	/**
	 * The grey cover with its left share progress (0 to 1) taken from the colour cover, like a
	 * bar filling from left to right. Both covers are the same size.
	 */
	public static Bitmap toPartialGrayscale(Bitmap colour, Bitmap grey, double progress) {
		// A mutable copy, so the canvas can draw on it while grey stays unchanged.
		Bitmap result = grey.copy(Bitmap.Config.ARGB_8888, true);
		// Example: progress 0.5 on a 300-pixel cover gives 150 colour columns; at 0 nothing is
		// drawn.
		int width = (int) Math.round(colour.getWidth() * progress);
		if (width > 0) {
			Rect share = new Rect(0, 0, width, colour.getHeight());
			new Canvas(result).drawBitmap(colour, share, share, null);
		}
		return result;
	}
}
