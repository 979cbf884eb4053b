/*
 * Decodes an image byte array into a Bitmap on its own thread, then hands the result to each
 * registered callback in the order added.
 */
package com.cyraren.hcknewsstand.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

public class BitmapLoader extends Thread {
	
	ArrayList<BitmapLoaderInterface> callback = new ArrayList<BitmapLoaderInterface>();
	byte[] image;
	public BitmapLoader(byte[] image, BitmapLoaderInterface callback) {
		this.image = image;
		this.callback.add(callback);
	}
	public void addCallback(BitmapLoaderInterface callback) {
		this.callback.add(callback);
	}
	public void run() {
		// If decoding fails, BitmapFactory gives null, and that null is still passed to every
		// callback.
		Bitmap bMap = BitmapFactory.decodeByteArray(image, 0, image.length);
		for (int i = 0; i < callback.size(); i++) {
			callback.get(i).onBitMapLoaded(bMap);
		}
	}
	
}
