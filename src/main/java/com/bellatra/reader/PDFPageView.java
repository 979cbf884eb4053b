/*
 * Shows one rendered PDF page stretched to the screen, with pinch zoom, panning and taps reported
 * to listeners. setBitmap stores a screen-sized RGB_565 copy in m_map, which stays the unzoomed
 * source. Each zoom or pan crops a window of m_map, of size width/scaleFactor by
 * height/scaleFactor at rectCurX, rectCurY, and stretches it back to full size into CurrentBitmap.
 * onDraw paints CurrentBitmap and the highlight overlays on top. Every touch goes to the scale
 * detector; at scale 1 it also goes to the tap detector, otherwise it pans. setBitmap reads
 * screenSize, which only the four-argument constructor sets.
 */
package com.bellatra.reader;

import ZalteroEMBSDK.EMBJavaSupport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.cyraren.hcknewsstand.core.Engine;

import java.util.ArrayList;

public class PDFPageView extends ImageView
{
    /**
     * Unzoomed source, scaled to screenSize; every zoom and pan crops from this bitmap, never from
     * CurrentBitmap.
     */
    private Bitmap                           m_map                    = null;
    /**
     * What onDraw paints: m_map itself, a zoomed crop of it, or a bitmap given to overrideBitmap.
     */
    private Bitmap                           CurrentBitmap            = null;
    /**
     * Order matters: the onScaled loops stop at the first listener that returns false.
     */
    private ArrayList<PDFPageViewInterface>  listeners                = new ArrayList<PDFPageViewInterface>();
    private ScaleGestureDetector             scaleGestureDetector; 
    /**
     * 1 means unzoomed; onScale keeps it inside the engine's minimum and maximum zoom.
     */
    public float                             scaleFactor              = 1.0f;
    /**
     * Time of the last successful onScale step; panning is ignored for 200 ms after it.
     */
    long                                     lastScaleTime            = 0;
    float                                    scaledUp                 = Engine.ZALTERO_PDF_RENDER_SCALE;
    /**
     * Overlays drawn over the page at their rect's left and top; each onScale step clears them.
     */
    public ArrayList<HighlightedBitmap>      highlightedBitmap        = new ArrayList<PDFPageView.HighlightedBitmap>();
    /**
     * Screen pixels per PDF unit, e.g. a 1080-pixel-wide screen and a 540-unit-wide page give 2.0.
     */
    float                                    pdfScaleWidth            = 0;
    float                                    pdfScaleHeight           = 0;
    int                                      pdfWidth                 = 0;
    int                                      pdfHeight                = 0;
    /**
     * Last touch position; each move's delta is measured from here and then it is updated.
     */
    float                                    oldX                     = 0;
    float                                    oldY                     = 0;
    float                                    newX                     = 0;
    float                                    newY                     = 0;
    /**
     * Top-left of the zoom window, in m_map pixels.
     */
    float                                    rectCurX                 = 0;
    float                                    rectCurY                 = 0;
    /**
     * Set by resetBitmap and cleared at the end of each pinch.
     */
    boolean                                  reset                    = false;

    Rect                                     screenSize;

    /**
     * The value 2 makes pinches send onLandscapeScaled instead of zooming.
     */
    int                                      rotation;

    GestureDetector                          gestureDetector; 

    /**
     * Returns a bitmap made by Bitmap.createBitmap from m_map rather than the field; null before
     * setBitmap.
     */
    public Bitmap getBitmap()
    {
        return m_map == null? null : Bitmap.createBitmap( m_map );
    }

    public void attachListener( PDFPageViewInterface listener )
    {
        // Inserted at the front, so the newest listener hears events first and can stop the
        // onScaled chain.
        listeners.add( 0, listener );
    }

    /**
     * Changes only what is shown; the next zoom, pan or reset rebuilds CurrentBitmap from m_map.
     */
    public void overrideBitmap( Bitmap bitmap )
    {
        CurrentBitmap = bitmap.copy( Bitmap.Config.RGB_565, false );
    }
    
    /**
     * Returns to the unzoomed page. With blocking true the pager is not told it may scroll here,
     * but the next onDraw at scale 1 tells it anyway.
     */
    public void resetBitmap( boolean blocking )
    {
        scaleFactor = 1.0f;
        rectCurX    = 0;
        rectCurY    = 0;
        oldX        = 0;
        oldY        = 0;
        newX        = 0;
        newY        = 0;
        
        CurrentBitmap = m_map;        
        reset = true;
        
        if( !blocking )
        {
            for( int i = 0; i < listeners.size(); i++ )
            {
                PDFPageViewInterface lis = listeners.get( i );
                lis.setViewPagerScrolling( true );
            }
        }
    }

    /**
     * The page is stretched to exactly screenSize, so its aspect ratio is not kept.
     */
    public void setBitmap( Bitmap bitmap, float pdfWidth, float pdfHeight )
    {
        m_map = bitmap.copy( Bitmap.Config.RGB_565, false );
        
        m_map = Bitmap.createScaledBitmap( m_map, screenSize.width(), screenSize.height(), true );
        // The ImageView's own drawable is a blank screen-sized bitmap; the page itself is painted
        // in onDraw.
        setImageBitmap( Bitmap.createBitmap( screenSize.width(), screenSize.height(), Bitmap.Config.ARGB_8888 ) );

        pdfScaleWidth  = (float)screenSize.width() / pdfWidth;
        pdfScaleHeight = (float)screenSize.height() / pdfHeight;
        
        this.pdfWidth   = (int)pdfWidth;
        this.pdfHeight  = (int)pdfHeight;
        
        CurrentBitmap = m_map;
    }

    /**
     * Only fed touches while scaleFactor is 1; a confirmed single tap goes to every listener in
     * list order.
     */
    class DocGestureDetector extends GestureDetector.SimpleOnGestureListener 
    { 
        @Override 
        public boolean onSingleTapConfirmed( MotionEvent e ) 
        { 
            for( int i = 0; i < listeners.size(); i++ )
            {
                PDFPageViewInterface lis = listeners.get( i );
                lis.onSingleTapConfirmed();
            }
            return true; 
        } 
        
        @Override 
        public boolean onDown(MotionEvent e) { 
            return true; 
        }         

        @Override 
        public boolean onSingleTapUp(MotionEvent e) { 
            return true; 
        } 
    } 

    /**
     * Each draw tells every listener whether the pager may scroll: only when the page is unzoomed.
     */
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );

        if( m_map != null )
        {
            if( scaleFactor != 1.0 )
            {
                for( int i = 0; i < listeners.size(); i++ )
                {
                    PDFPageViewInterface lis = listeners.get( i );
                    lis.setViewPagerScrolling( false );
                }
            }
            else
            {
                for( int i = 0; i < listeners.size(); i++ )
                {
                    PDFPageViewInterface lis = listeners.get( i );
                    lis.setViewPagerScrolling( true );
                }
            }
            
            canvas.drawBitmap( CurrentBitmap, 0, 0, null );

            // Overlays come after the page so they sit on top; their positions do not follow zoom
            // or pan.
            for( int i = 0; i < highlightedBitmap.size(); i++ )
            {
                HighlightedBitmap map = highlightedBitmap.get( i );
                canvas.drawBitmap( map.bitmap, map.rect.left, map.rect.top, null );                
            }                        
        }        
    }

    /**
     * Returns the source bitmap itself, not CurrentBitmap, so the caller shares it with this view.
     */
    public Bitmap GetCurBitmap()
    {
        return m_map;

    }

    /**
     * Pans the zoom window against the finger: the window is stretched by scaleFactor on screen,
     * so at 2x a drag of +30 px moves the window origin 15 px left. The window is then clamped
     * inside the source. At 2x on 1080x1920 the window is 540x960 and its origin stays in 0..540,
     * 0..960.
     */
    public void SetMatrix( float changesX, float changesY )
    {
        if( m_map != null )
        {
            int mWidth   = m_map.getWidth();
            int mHeight  = m_map.getHeight();  

            rectCurX = rectCurX -changesX / scaleFactor;  
            rectCurY = rectCurY -changesY / scaleFactor;  

            float sizeX = (float)mWidth  / scaleFactor;
            float sizeY = (float)mHeight / scaleFactor;

            if( rectCurX < 0 )
            {
                rectCurX = 0;
            }       
            if( rectCurY < 0 )
            {
                rectCurY = 0;    
            }  
            if( rectCurX + sizeX > mWidth )
            {
                rectCurX = (float)mWidth - sizeX;
            }                    
            if( rectCurY + sizeY > mHeight  )
            {
                rectCurY = (float)mHeight - sizeY;    
            }            
            
            // Window sizes are truncated to int, e.g. 1000 / 1.5 gives a 666-pixel crop; if
            // cropping throws, CurrentBitmap keeps the previous frame.
            try
            {                
                CurrentBitmap = Bitmap.createScaledBitmap( Bitmap.createBitmap(m_map, (int)rectCurX, (int)rectCurY, (int)sizeX, (int)sizeY), mWidth, mHeight, true);
            }
            catch ( Exception e )
            {                
            }                    
        }
    }

    /**
     * Always consumes the event. Panning needs a zoom above or below 1 and at least 200 ms since
     * the last scale step.
     */
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        scaleGestureDetector.onTouchEvent( event );
        
        if( scaleFactor == 1 )
        {
            gestureDetector.onTouchEvent( event );            
        }        
        else
        {
            long e = System.currentTimeMillis();
            
            if( e - lastScaleTime > 200 )
            {
                // The raw action is compared, so a second finger's down and up events match no
                // case, while moves still do.
                int action = event.getAction(); 
                switch (action)
                {
                case MotionEvent.ACTION_DOWN: 
                    oldX = event.getX();
                    oldY = event.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                {
                    newX = event.getX();
                    newY = event.getY();

                    float changesX = newX - oldX;
                    float changesY = newY - oldY;   
                   
                    SetMatrix( changesX, changesY );        
                    
                    invalidate();

                    oldX = newX;
                    oldY = newY;
                }
                    break;

                // On lifting the finger, listeners get the scale and the window origin in m_map
                // pixels, until one returns false.
                case MotionEvent.ACTION_UP:
                    
                    float x = rectCurX;
                    float y = rectCurY;
                                     
                    for( int i = 0; i < listeners.size(); i++ )
                    {
                        PDFPageViewInterface lis = listeners.get( i );
                        
                        if( !lis.onScaled( scaleFactor, (int)x, (int)y ) ) break;
                    }
                    
                    break;
                }                
            }            
        }        

        return true;
    }

    /**
     * Leaves screenSize null and rotation 0, so setBitmap cannot be used with a view built this
     * way.
     */
    public PDFPageView( Context ctx )
    {
        super( ctx );
        scaleGestureDetector = new ScaleGestureDetector( ctx, new ScaleListener() );
        gestureDetector      = new GestureDetector( ctx, new DocGestureDetector() );
    }    

    /**
     * Turns pinch steps into a new scaleFactor and zoom window, and at the end of a pinch reports
     * the result to listeners.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        /**
         * Per listener instance, so the 1.5 s limit counts only this view's landscape pinches.
         */
        long lastLandscapeScaleTime = 0;
        
        @Override
        public boolean onScale( ScaleGestureDetector detector )
        {                       
            // In rotation 2 (landscape) the page itself doesn't zoom: onScale returns false at
            // once, and at most every 1.5 s the listeners hear onLandscapeScaled.
            if( rotation == 2 )
            {                
                long t = System.currentTimeMillis();
                
                if( lastLandscapeScaleTime + 1500 <= t )
                {                                               
                    lastLandscapeScaleTime = t;
                    
                    for( int i = 0; i < listeners.size(); i++ )                
                    {
                        listeners.get( i ).onLandscapeScaled();
                    }
                }
                
                return false;
            }
            
            try 
            {
                // Without a page there is nothing to zoom, but true still counts the step as
                // handled.
                if ( m_map == null )
                {
                    return true;                    
                }                

                highlightedBitmap.clear();
                
                // Scale steps multiply, e.g. 1.0 then 1.1 then 1.2 gives 1.32, before the clamp.
                scaleFactor *= detector.getScaleFactor();                                    
                scaleFactor = Math.max( Engine.ZALTERO_PDF_MIN_ZOOM, Math.min( scaleFactor, Engine.ZALTERO_PDF_MAX_ZOOM ) );                 

                int     mWidth   = m_map.getWidth();
                int     mHeight  = m_map.getHeight();  
                Bitmap  renderBitmap;
                
                // The focus point itself becomes the window's top-left corner, then it is clamped.
                // At 2x on 1080x1920 with focus (900, 500) the window is 540x960, x is pulled back
                // to 540 and y stays 500.
                rectCurX = detector.getFocusX();
                rectCurY = detector.getFocusY();

                float sizeX = (float)mWidth  / scaleFactor;
                float sizeY = (float)mHeight / scaleFactor;
                
                if( rectCurX < 0 )
                {
                    rectCurX = 0;
                }       
                if( rectCurY < 0 )
                {
                    rectCurY = 0;    
                }  
                if( rectCurX + sizeX > mWidth )
                {
                    rectCurX = (float)mWidth - sizeX;
                }                    
                if( rectCurY + sizeY > mHeight  )
                {
                    rectCurY = (float)mHeight - sizeY;    
                }
                
                // A failed crop goes to the outer catch, which leaves CurrentBitmap as it was and
                // skips both the timestamp and the redraw.
                try
                {
                    renderBitmap = Bitmap.createBitmap( m_map, (int)rectCurX, (int)rectCurY, (int)sizeX, (int)sizeY );
                    CurrentBitmap = Bitmap.createScaledBitmap( renderBitmap, mWidth, mHeight, true );    
                }
                catch ( Exception e )
                {
                    throw e;
                }                

                lastScaleTime = System.currentTimeMillis();
                invalidate();                              
            } 
            catch ( Exception e ) 
            {             
            }

            // Returning true makes the detector measure the next step from this one; the false
            // returned in rotation 2 lets the factor build up instead.
            return true;
        }
        
        /**
         * Reports only when zoomed. The origin is mapped into zoomed-page pixels, pulled back so
         * that one screen width and height still fit inside the zoomed page, mapped back to m_map
         * pixels and floored at 0. At 2x on 1080 wide with rectCurX 540 this gives x = 1080 and a
         * right edge of 2160, which equals the zoomed width, so x stays at 540.
         */
        @Override
        public void onScaleEnd( ScaleGestureDetector detector )
        {                                        
            try
            {        
                if ( m_map != null )
                {
                    reset = false;
                    // A finger still down pans from where it is now, not from where an earlier
                    // gesture left off.
                    oldX = detector.getFocusX();
                    oldY = detector.getFocusY();
                    
                    if( scaleFactor != 1.0 )
                    {
                        float x = rectCurX;
                        float y = rectCurY;
                        
                        x *= scaleFactor;
                        y *= scaleFactor;
                        
                        float rightX    = x + m_map.getWidth();
                        float bottomY   = y + m_map.getHeight();
                        
                        float scaledW = m_map.getWidth() * scaleFactor;
                        float scaledH = m_map.getHeight() * scaleFactor;
                        
                        float maxRightX     = 0;
                        float maxBottomY    = 0;
                        
                        if( rightX > scaledW )
                        {
                            maxRightX = rightX - scaledW;
                        }
                        
                        if( bottomY > scaledH )
                        {
                            maxBottomY = bottomY - scaledH;
                        }
                        
                        x -= maxRightX;
                        y -= maxBottomY;

                        x /= scaleFactor;
                        y /= scaleFactor;
                        
                        if( x < 0 )
                        {
                            x = 0;
                        }

                        if( y < 0 )
                        {
                            y = 0;
                        }
                        
                        for( int i = 0; i < listeners.size(); i++ )
                        {
                            PDFPageViewInterface lis = listeners.get( i );                       
                            if( !lis.onScaled( scaleFactor, (int)x, (int)y ) )
                            {
                                break;
                            }
                        }
                    }                    
                }
            }
            catch ( Exception e )
            {                
            }            
        }        
    }
    
    /**
     * An overlay bitmap and the rectangle it belongs to; onDraw uses only the rectangle's left and
     * top, in view pixels.
     */
    public static class HighlightedBitmap
    {
        EMBJavaSupport.RectangleF rect;
        Bitmap bitmap;

        public HighlightedBitmap( EMBJavaSupport.RectangleF rect, Bitmap bitmap )
        {
            this.rect   = rect;
            this.bitmap = bitmap;
        }
    }

    /**
     * The given listener goes to the end of the list, after any attached later with
     * attachListener.
     */
    public PDFPageView( Context ctx, PDFPageViewInterface listener, Rect screenSize, int rotation )
    {
        super( ctx );
        this.screenSize = screenSize;
        listeners.add( listener );
        setScaleType( ImageView.ScaleType.FIT_CENTER );

        scaleGestureDetector = new ScaleGestureDetector( ctx, new ScaleListener() );
        gestureDetector      = new GestureDetector( ctx, new DocGestureDetector() );
        this.rotation        = rotation;
    }
}
