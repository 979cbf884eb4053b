/*
 * Holds a page thumbnail. getBytes Base64-decodes data, while getBitmap returns only the bitmap
 * field (null when unset) and never decodes data.
 */
package com.cyraren.hcknewsstand.core.object;

import android.graphics.Bitmap;
import android.util.Base64;

public class IssuePageThumbnail {
	public int issueID;
	public int issuePage;
	public String data;
	public boolean drawOutline = false;
	public Bitmap bitmap;
	
	public byte[] getBytes ( ){
		return Base64.decode( data, Base64.DEFAULT);
	}
	
	public Bitmap getBitmap (){
		if (this.bitmap != null){
			return this.bitmap;
		}else{
			return null;
		}
	}
}
