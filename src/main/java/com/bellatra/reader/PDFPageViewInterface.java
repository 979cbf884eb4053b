/*
 * Callbacks a PDFPageView sends its listeners; returning false from onScaled stops the remaining
 * listeners hearing that scale.
 */
package com.bellatra.reader;

public interface PDFPageViewInterface
{
    public void setViewPagerScrolling( boolean allow );
    public void onSingleTapConfirmed();
    public boolean onScaled(float scaleFactor, int x, int y);
    public void onLandscapeScaled();
    public void onDoubleTap( float x, float y );
}
