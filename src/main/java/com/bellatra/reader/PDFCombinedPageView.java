/*
 * Shows a side-by-side spread that the user can pinch to zoom and then pan. The spread is kept
 * prescaled to screen size in m_map. Each pinch step and each pan move crops a window of m_map,
 * sized by scaleFactor and clamped inside it, and stretches that window to full size for onDraw.
 * When a pinch ends, or a finger lifts while zoomed, the window origin and factor go to the
 * listener. The listener can then hand back a sharp bitmap through overrideBitmap.
 */
package com.bellatra.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.cyraren.hcknewsstand.core.Engine;

public class PDFCombinedPageView extends ImageView{
	
	/**
	 * m_map is the spread scaled to screen size. CurrentBitmap is what onDraw paints: a stretched
	 * crop of m_map, the full m_map, or a bitmap from overrideBitmap.
	 */
	private Bitmap m_map = null;
	private Bitmap CurrentBitmap = null;
	
	/**
	 * Current zoom. At 1 the view is unzoomed and touches go to the plain gesture detector.
	 */
	public float scaleFactor = 1.f;
	
	/**
	 * Time of the last pinch step. Pans are ignored until 200 ms after it.
	 */
	long lastScaleTime = 0;
	float scaledUp = Engine.ZALTERO_PDF_RENDER_SCALE;
	
	/**
	 * Screen pixels per PDF pixel, set in setBitmap.
	 */
	float pdfScaleWidth = 0;
	float pdfScaleHeight = 0;
	Rect screenSize;
	
	private ScaleGestureDetector scaleGestureDetector;
	GestureDetector gestureDetector;
	
	float oldX = 0;
	float oldY = 0;
	float newX = 0;
	float newY = 0;
	
	/**
	 * Top-left of the visible window in m_map pixels. It is also the origin reported to the
	 * listener.
	 */
	float rectCurX = 0f;
    float rectCurY = 0f;
    boolean reset = false;
	
	PDFCombinePageViewInterface listener = null;
	
	public Bitmap getBitmap(){
		return Bitmap.createBitmap(m_map);
	}
	
	/**
	 * The rendered bitmap is shown as given until the next pan or pinch step replaces it with a
	 * crop of m_map.
	 */
	public void overrideBitmap(Bitmap bitmap){
		CurrentBitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
	}
	
	/**
	 * Returns to the full unzoomed spread and clears the window origin and the touch positions.
	 */
	public void resetBitmap(boolean reset){
		scaleFactor = 1f;
		rectCurX = 0;
	    rectCurY = 0;
	    oldX = 0;
	    oldY = 0;
	    newX = 0;
	    newY = 0;
	    CurrentBitmap = m_map;
	    this.reset = true;
	}
	
	public PDFCombinedPageView(Context context) {
		super(context);
	}

	/**
	 * screenSize is the size the spread is scaled to, and the listener receives the zoom reports.
	 */
	public PDFCombinedPageView(Context context, PDFCombinePageViewInterface listener,Rect screenSize) {
		super(context);
		this.screenSize = screenSize;
		this.listener = listener;
		
		this.setScaleType(ScaleType.FIT_CENTER);
        
        // Scale detector.
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        
        gestureDetector = new GestureDetector(context, new DocGestureDetector());
	}

	/**
	 * m_map is made at screenSize, so all window math uses those pixels. The blank ARGB image
	 * gives the ImageView that size for layout. Example: a screen width of 1200 and pdfWidth 2400
	 * give pdfScaleWidth 0.5.
	 */
	public void setBitmap(Bitmap bmap, int pdfWidth, int pdfHeight){
		
		m_map = bmap.copy(Bitmap.Config.RGB_565, false);
		m_map = Bitmap.createScaledBitmap(m_map, screenSize.width(), screenSize.height(), true);
		setImageBitmap(Bitmap.createBitmap(screenSize.width(), screenSize.height(), Bitmap.Config.ARGB_8888)); 
		
		pdfScaleWidth = (float) screenSize.width() / (float) pdfWidth;
		pdfScaleHeight = (float) screenSize.height() / (float) pdfHeight;
		
		CurrentBitmap = m_map;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(m_map!=null){
            canvas.drawBitmap(CurrentBitmap, 0, 0, null);    
		}
	}

	public Bitmap GetCurBitmap()
    {
        return m_map;
    }
	
	/**
	 * Moves the window against the finger, so the content follows it. The window is m_map divided
	 * by scaleFactor and is kept inside m_map. Example: m_map 2000 wide at scale 2 gives a window
	 * 1000 wide with rectCurX in 0..1000. A move of 100 px to the right lowers rectCurX by 50.
	 */
	public void SetMatrix(float changesX, float changesY)
    {
        if(m_map != null)
        {
        	int mWidth = m_map.getWidth();
            int mHeight = m_map.getHeight();
            
            // The window is stretched by scaleFactor on screen, so the finger's movement is
            // divided by it.
            rectCurX -= changesX / scaleFactor;
            rectCurY -= changesY / scaleFactor;
             
            float sizeX = mWidth / scaleFactor;
            float sizeY = mHeight / scaleFactor;
           
            if (rectCurX < 0)
                rectCurX = 0;
            
            if (rectCurY < 0)
                rectCurY = 0;
            if (rectCurX + sizeX > mWidth)
                rectCurX = mWidth - sizeX;
            if (rectCurY + sizeY > mHeight)
                rectCurY = mHeight - sizeY;

            // If the crop fails, the previous image stays.
            try
            {
                Bitmap tmp = Bitmap.createBitmap(m_map, (int)rectCurX, (int)rectCurY, (int)sizeX, (int)sizeY);
                CurrentBitmap = Bitmap.createScaledBitmap(tmp, mWidth, mHeight, true);
            }
            catch (Exception ex) { }
        }
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	
		// Every event goes to the scale detector first, so a pinch can start at any zoom.
		scaleGestureDetector.onTouchEvent(event);
		
		if (scaleFactor == 1.f) {
			gestureDetector.onTouchEvent(event);
        } else {
        	// Events within 200 ms of the last pinch step are ignored, so the tail of a pinch does
        	// not pan.
        	if (System.currentTimeMillis() - lastScaleTime > 200) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        oldX = event.getX();
                        oldY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                    	
                    	float x = rectCurX;
                	    float y = rectCurY;
                	    
                	    // When the finger lifts, the current window origin goes to the listener so
                	    // that it can render that area at full detail.
                	    listener.onScaled(scaleFactor, (int)x, (int)y);
                    	
                    	break;
                    case MotionEvent.ACTION_MOVE:
                        newX = event.getX();
                        newY = event.getY();
                           
                        float changesX = newX - oldX;
                        float changesY = newY - oldY;
                        
                        SetMatrix(changesX, changesY);
                        
                        invalidate();
                        
                        // The next move is measured from this point.
                        oldX = newX;
                        oldY = newY;
                        break;
                }
            }
        }
        return true;
	}
	
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        
		@Override
        public boolean onScale(ScaleGestureDetector detector) {
            try
            {
                if (m_map != null) {
                    // The factor builds up across steps and is clamped to Engine's minimum and
                    // maximum zoom.
                    scaleFactor *= detector.getScaleFactor();
                    
                    scaleFactor = Math.max(Engine.ZALTERO_PDF_MIN_ZOOM, Math.min(scaleFactor, Engine.ZALTERO_PDF_MAX_ZOOM));

                    int mWidth = m_map.getWidth();
                    int mHeight = m_map.getHeight();

                    // The window's top-left is put at the focus point, then clamped so the window
                    // stays inside m_map.
                    rectCurX = detector.getFocusX();
                    rectCurY = detector.getFocusY();
                    
                    float sizeX = mWidth / scaleFactor;
                    float sizeY = mHeight / scaleFactor;
                    
                    if (rectCurX < 0)
                        rectCurX = 0;
                    if (rectCurY < 0)
                    	rectCurY = 0;
                    if (rectCurX + sizeX > mWidth)
                    	rectCurX = mWidth - sizeX;
                    if (rectCurY + sizeY > mHeight)
                    	rectCurY = mHeight - sizeY;
                    
                    
                    // An error here is rethrown to the outer catch. That skips the timestamp and
                    // the redraw and keeps the previous image.
                    try
                    {
                        Bitmap tmp = Bitmap.createBitmap(m_map, (int)rectCurX, (int)rectCurY, (int)sizeX, (int)sizeY);
                        CurrentBitmap = Bitmap.createScaledBitmap(tmp, mWidth, mHeight, true);
                    }
                    catch (Exception ex) { 
                    	throw ex; 
                    }
                    
                    lastScaleTime = System.currentTimeMillis();
                    invalidate();
                }
            }
            catch (Exception ex) { }
            
            return true;
        }
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
            
        	try
            {
                if (m_map != null)
                {
                    reset = false;
                    // A finger still down pans from where it is now.
                    oldX = detector.getFocusX();
                    oldY = detector.getFocusY();
                    // At factor 1 nothing is reported.
                    if (scaleFactor != 1.f)
                    {
                        float x = rectCurX;
                        float y = rectCurY;
                        
                        // The origin is moved into zoomed pixels. If one m_map width from there
                        // runs past the zoomed spread's edge, it is pulled back by the overflow,
                        // and the same is done vertically. It is then scaled back and clamped at
                        // 0. Example: m_map 2000 wide, factor 2, x 1100 gives 2200+2000=4200, 200
                        // over 4000, so 2000, then 1000.
                        x *= scaleFactor;
                        y *= scaleFactor;
                        
                        float sizeX = x + m_map.getWidth();
                        float sizeY = y + m_map.getHeight();
                        float scaledX = scaleFactor * m_map.getWidth();
                        float scaledY = scaleFactor * m_map.getHeight();
                                                
                        float xDiff = 0;
                        float yDiff = 0;
                        
                        if (sizeX > scaledX)
                            xDiff = sizeX - scaledX;
                        if (sizeY > scaledY)
                            yDiff = sizeY - scaledY;
                        
                        x -= xDiff;
                        y -= yDiff;
                        
                        x /= scaleFactor;
                        y /= scaleFactor;
                    	
                        if(x < 0)
                        	x = 0;
                        if(y < 0)
                        	y = 0;
                        
                        listener.onScaled(scaleFactor, (int)x, (int)y);
                    }
                }
            }
            catch (Exception ex) { }
    	}
    }
	
	
	/**
	 * Every handler returns true, and taps have no effect.
	 */
	class DocGestureDetector extends GestureDetector.SimpleOnGestureListener {
        
		@Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            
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
}
