/*
 * Callbacks from PDFHandler: render and search results arrive on the worker thread, onPDFLoaded on
 * the loader's thread.
 */
package com.bellatra.handler;

import android.graphics.Bitmap;

import com.zaltero.search.PDFSearchResult;

public interface PDFHandlerInterface {
	public void onRendered(Bitmap bmp);
	public void onRendered(Bitmap bmp, int width, int height);
	public void onSearchDone(PDFSearchResult res);
	public void onPDFLoaded();
}
