/*
 * Receives a decoded cover bitmap and stores it on the issue as either the colour or the greyscale
 * cover. It then increments the handler's step count and reruns the handler, which loads the next
 * cover or reports that loading has finished.
 */
package com.cyraren.hcknewsstand.core.object;

import android.graphics.Bitmap;

import com.cyraren.hcknewsstand.core.BitmapLoaderInterface;

class CoverBitmapCallback implements BitmapLoaderInterface {
	final CoverLoadHandler handler;
	boolean isGreyScaled = false;
	
	public CoverBitmapCallback(CoverLoadHandler loadHandler, boolean isGreyScaled){
		handler = loadHandler;
		this.isGreyScaled = isGreyScaled;
	}

	@Override
	public void onBitMapLoaded(Bitmap bmp) {
		if (!isGreyScaled){
			handler.issue.setCachedCover(bmp);
		}else{
			handler.issue.setCachedGreyscaledCover(bmp);
		}

		handler.coverLoadingCount++;
		
		if (handler.coverLoadingCount <= 2){
			handler.execute();
		}
	}

	@Override
	public void onBitMapLoaded() {
	}
}
