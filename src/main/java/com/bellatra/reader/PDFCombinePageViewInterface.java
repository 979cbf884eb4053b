/*
 * Callback through which the zoom view reports its zoom factor and window origin.
 */
package com.bellatra.reader;

public interface PDFCombinePageViewInterface {
	void onScaled(float factor, int x, int y);
}
