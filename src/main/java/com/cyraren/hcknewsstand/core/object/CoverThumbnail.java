/*
 * Holds a thumbnail as Base64 text or raw bytes. getBytes prefers bData when it is set and
 * otherwise decodes data, and getBitmap decodes those bytes into a Bitmap.
 */
package com.cyraren.hcknewsstand.core.object;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class CoverThumbnail {
	public int issueID;
	public int issuePage;
	public String data;
	public byte[] bData = null;
	
	public byte[] getBytes ( ){
		if ( bData != null ){
			return bData;
		}
		
		return Base64.decode(data, Base64.DEFAULT);
	}
	
	public Bitmap getBitmap (){
		byte[] imageTile = getBytes();
		return BitmapFactory.decodeByteArray(imageTile, 0, imageTile.length);
	}
}
