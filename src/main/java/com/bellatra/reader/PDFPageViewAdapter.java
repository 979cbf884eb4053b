/*
 * No-op PDFPageViewInterface, so a listener can override only the callbacks it needs; onScaled
 * returns true so later listeners still hear the scale.
 */
package com.bellatra.reader;

public class PDFPageViewAdapter implements PDFPageViewInterface     
{
    @Override
    public void setViewPagerScrolling( boolean allow )
    {
    }

    @Override
    public void onSingleTapConfirmed()
    {
    }

    @Override
    public boolean onScaled( float scaleFactor, int x, int y )
    {
        return true;
    }        
    
    @Override
    public void onDoubleTap( float x, float y )
    {
    }    

    @Override
    public void onLandscapeScaled()
    {        
    }
}
