/*
 * Loads an issue's two cover images one after the other, using coverLoadingCount as the step. Step
 * 0 reads "cover.jpg", step 1 reads "cover_grey.jpg", and 2 or more reports completion through the
 * caller's callback. CoverBitmapCallback advances the step after each bitmap arrives.
 */
package com.cyraren.hcknewsstand.core.object;

import com.cyraren.hcknewsstand.core.BitmapLoaderInterface;
import com.cyraren.hcknewsstand.core.FileLoaderBS;

class CoverLoadHandler {
		final Issue issue;
		private final BitmapLoaderInterface callback;
		int coverLoadingCount;
		
		CoverLoadHandler(Issue issue, BitmapLoaderInterface callback) {
			this.issue = issue;
			this.callback = callback;
			coverLoadingCount = 0; 
		}
		
		public void execute(){
			if (coverLoadingCount >= 2){
				callback.onBitMapLoaded();
			}else if(coverLoadingCount == 1){
				FileLoaderBS loader = new FileLoaderBS(issue.fileCover, "cover_grey.jpg", new CoverFileCallback(this, true));
				loader.start();
			}else{
				FileLoaderBS loader = new FileLoaderBS(issue.fileCover, "cover.jpg", new CoverFileCallback(this, false));
				loader.start();
			}
		}
	}
