/*
 * Callbacks for bitmap loading; BitmapLoader only ever calls the Bitmap-taking one.
 */
package com.cyraren.hcknewsstand.core;

import android.graphics.Bitmap;

public interface BitmapLoaderInterface {
	void onBitMapLoaded();
	void onBitMapLoaded(Bitmap bitmap);
}
