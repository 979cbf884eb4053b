/*
 * Listener for PDFDownloadHandler: first told the saved page has loaded, then given the scaled
 * thumbnail, both on threads the handler drives rather than the UI thread.
 */
package com.cyraren.hcknewsstand.core;

import android.graphics.Bitmap;

public interface PDFDownloadHandlerInterface {
    void OnFileLoaded();
    void OnRendered(Bitmap pageThumbnail);
}
