/*
 * Callback a thumbnail grid item uses to report its clicked position.
 */
package com.bellatra.reader;

public interface ThumbnailViewInterface
{
    public void OnThumbnailClicked( int position );
}
