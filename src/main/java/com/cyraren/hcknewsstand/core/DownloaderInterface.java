/*
 * Callbacks Downloader fires for each accepted page and when its queue empties.
 */
package com.cyraren.hcknewsstand.core;

import com.cyraren.hcknewsstand.core.object.PDFPage;

public interface DownloaderInterface {
	void OnDownloadComplete(PDFPage data);
	void OnDownloadQueueEmpty();
}
