/*
 * Takes the raw bytes of a cover image read from the package and starts a BitmapLoader to decode
 * them. It passes the greyscale flag on, so the decoded bitmap is stored in the matching slot.
 */
package com.cyraren.hcknewsstand.core.object;

import com.cyraren.hcknewsstand.core.BitmapLoader;
import com.cyraren.hcknewsstand.core.FileLoaderInterface;

class CoverFileCallback implements FileLoaderInterface {
	final CoverLoadHandler handler;
	boolean isGreyScaled = false;
	
	public CoverFileCallback(CoverLoadHandler loadHandler, boolean isGreyScaled){
		handler = loadHandler;
		this.isGreyScaled = isGreyScaled;
	}

	@Override
	public void onFileLoaded(byte[] coverData) {
		BitmapLoader bitmapLoader = new BitmapLoader( coverData , new CoverBitmapCallback(handler, isGreyScaled) );
		bitmapLoader.start( );
	}
}
