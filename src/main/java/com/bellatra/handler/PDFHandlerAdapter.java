/*
 * No-op implementation of every PDFHandlerInterface callback, so a listener can override only
 * those it needs.
 */
package com.bellatra.handler;

import android.graphics.Bitmap;

import com.zaltero.search.PDFSearchResult;

public class PDFHandlerAdapter implements PDFHandlerInterface {

	public void onRendered(Bitmap bmp) {
	}

	public void onRendered(Bitmap bmp, int width, int height) {
	}

	public void onSearchDone(PDFSearchResult res) {
	}

	public void onPDFLoaded() {
	}

}
