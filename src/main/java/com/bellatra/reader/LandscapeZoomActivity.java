/*
 * Shows two PDF pages side by side as one zoomable spread and replaces the blurry zoomed image
 * with sharp tiles rendered for the visible area. setup must run before the activity starts,
 * because onCreate reads the static pages, bitmaps and sizes it stores. onCreate joins the two
 * bitmaps, hands them to a PDFCombinedPageView and listens for its zoom reports. Each report
 * cancels queued zoom renders, then works out which page or pages the window covers. It queues
 * PDFHandler renders into a Renderer, which crops and joins the tiles. The joined bitmap reaches
 * the view only if no newer zoom has started since.
 */
package com.bellatra.reader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bellatra.handler.PDFHandler;
import com.bellatra.handler.PDFHandlerAdapter;
import com.bellatra.handler.PDFHandlerTask;
import com.cyraren.hcknewsstand.R;

import java.util.ArrayList;

public class LandscapeZoomActivity extends Activity{

	/**
	 * Static so that setup can hand the pages over before the activity exists, and onCreate and
	 * the listener can then read them.
	 */
	static PDFActivity parent = null;
	static PDF pdf1 = null;
	static PDF pdf2 = null;
	static Bitmap map1 = null;
	static Bitmap map2 = null;
	static Rect pdf1Size = null;
	static Rect pdf2Size = null;
	
	/**
	 * Generation number of zoom requests. Each onScaled call raises it, and a Renderer shows its
	 * result only if its id still matches, so tiles from an older zoom are dropped.
	 */
	int zoomCount = 0;
	
	public static void setup(PDFActivity parent, PDF pa1,PDF pa2, Bitmap m1,Bitmap m2, Rect s1, Rect s2){
		LandscapeZoomActivity.parent = parent;
		pdf1 = pa1;
		pdf2 = pa2;
		map1 = m1;
		map2 = m2;
		pdf1Size = s1;
		pdf2Size = s2;
	}
	
	/**
	 * Draws bmap2 directly to the right of bmap1 in a new RGB_565 bitmap. The height comes from
	 * bmap1 alone. Example: two 600x800 bitmaps give 1200x800.
	 */
	Bitmap combineBitmap(Bitmap bmap1, Bitmap bmap2){
	    int width;
	    int height; 
	    int bmap1Width = bmap1.getWidth();
	    int bmap2Width = bmap2.getWidth();
	    int bmap1height = bmap1.getHeight();
	    
	    width = bmap1Width + bmap2Width; 
	    height = bmap1height;
	    
	    Bitmap comboBitmap = Bitmap.createBitmap(width, height, Config.RGB_565);
	    Canvas comboCanvas = new Canvas(comboBitmap);
	    comboCanvas.drawBitmap(bmap1, new Matrix(), null);
	    comboCanvas.drawBitmap(bmap2, bmap1Width, 0f, null);

	    return comboBitmap;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_zoom);

        
        // The unzoomed spread: page one on the left, page two on the right.
        Bitmap b = combineBitmap(map1,map2);
        
        
        // A local class, so it can reach zoomCount and the static pages. attachView must be called
        // before any gesture, since onScaled uses the view.
        class Listener implements PDFCombinePageViewInterface{
        	PDFCombinedPageView view = null;
        	
        	public void attachView(PDFCombinedPageView view){
        		this.view = view;
        	}
        	
			@Override
			public void onScaled(float factor, int x, int y) {
				
				zoomCount++;
				
				// Factor 1 means no zoom, so the view returns to the full spread and nothing is
				// rendered.
				if(factor == 1)
					view.resetBitmap(true);
				else{
					// Drops queued zoom renders from earlier gestures before new ones are queued.
					PDFHandler.removeRenderTaskByType(PDFHandlerTask.RENDER_ZOOM,true);
					
					// x and the seam are in unzoomed spread pixels, and multiplying by factor puts
					// both in zoomed pixels. endX is the window's right edge, one spread width
					// past nx. Example: map1 600 wide, factor 2, x 400 gives separator 1200, nx
					// 800, endX 2000, so the seam is in view.
					float separator = map1.getWidth() * factor;
					float nx = x * factor;
					
					int width = getWidth();
					int endX = (int)nx+width;
					
					// Seam inside the window: the view shows dwr zoomed pixels of page one, then
					// dwl of page two, and each part is rendered in tiles at most w wide.
					if((int)separator >= (int)nx && (int)separator <= endX)
					{
						Log.d("LOG","Both");
						int w = getW();
						int h = getH();
						int dwr = (int)separator - (int)nx;
						int dwl = endX - (int)separator;
						
						
						// Page one's share is wider than a tile. The first tile at x is cropped to
						// the leftover dwr-w, and a full second tile starts realX later so that it
						// ends at the seam. Example: dwr 1500, w 1000, factor 2 crops the first
						// tile to 500 and starts the second 250 units after x.
						if(dwr > w){
							Renderer renderer = new Renderer(view,3,zoomCount);
							if(view!=null){
								// Crop rects match rendered bitmaps by position, in the order the
								// bitmaps reach onRendered. A null rect keeps its tile whole.
								renderer.addCustomRect(new Rect(0,0,dwr-w,h));
								renderer.addCustomRect(null);
								renderer.addCustomRect(new Rect(0,0,dwl,h));
								
								float realX = (dwr - w) / factor;
								PDFHandler.renderPDF(pdf1.path, x, y, w, h, factor, factor, PDFHandlerTask.RENDER_ZOOM,renderer);
								PDFHandler.renderPDF(pdf1.path, (int)realX+x, y, w, h, factor, factor, PDFHandlerTask.RENDER_ZOOM,renderer);
								PDFHandler.renderPDF(pdf2.path, 0, y, w, h, factor, factor, PDFHandlerTask.RENDER_ZOOM,renderer);
							}
						}else if(dwl > w){
							Renderer renderer = new Renderer(view,3,zoomCount);
							if(view!=null){
								renderer.addCustomRect(new Rect(0,0,dwr,h));
								renderer.addCustomRect(null);
								renderer.addCustomRect(new Rect(0,0,dwl-w,h));
								
								float realX = w / factor;
								
								PDFHandler.renderPDF(pdf1.path, x, y, w, h, factor, factor, PDFHandlerTask.RENDER_ZOOM,renderer);
								PDFHandler.renderPDF(pdf2.path, 0, y, w, h, factor, factor, PDFHandlerTask.RENDER_ZOOM,renderer);
								PDFHandler.renderPDF(pdf2.path, (int)realX, y, w, h, factor, factor, PDFHandlerTask.RENDER_ZOOM,renderer);
							}
						}else{
							Renderer renderer = new Renderer(view,2,zoomCount);
							if(view!=null){
								// Each page fits in one tile: page one is cut at the seam, and page
								// two starts at its own left edge, cut where the view ends.
								renderer.addCustomRect(new Rect(0,0,dwr,h));
								renderer.addCustomRect(new Rect(0,0,dwl,h));
								
								PDFHandler.renderPDF(pdf1.path, x, y, w, h, factor, factor, PDFHandlerTask.RENDER_ZOOM,renderer);
								PDFHandler.renderPDF(pdf2.path, 0, y, w, h, factor, factor, PDFHandlerTask.RENDER_ZOOM,renderer);
							}
						}
					}else if((int)separator <= (int)nx && (int)separator < endX){
						Log.d("LOG","Right");
						Renderer renderer = new Renderer(view,2,zoomCount);
						if(view!=null){
							int newLeft = x - map1.getWidth();
							
							int w = getW();
							int h = getH();
							
							// One tile of w zoomed pixels covers w/factor unzoomed pixels, so the
							// next tile starts that far on. Example: w 1000 at factor 2 gives 500.
							float realX = w / factor;
							
							PDFHandler.renderPDF(pdf2.path, newLeft, y, w, h, factor, factor, PDFHandlerTask.RENDER_ZOOM,renderer);
							PDFHandler.renderPDF(pdf2.path, (int)realX+newLeft, y, w, h, factor, factor, PDFHandlerTask.RENDER_ZOOM,renderer);
						}
					}else if((int)separator > (int)nx && (int)separator >= endX){
						// Seam at or right of the window end: only page one is visible, rendered
						// as two adjacent tiles starting at x.
						Log.d("LOG","Left");
						
						Renderer renderer = new Renderer(view,2,zoomCount);
						if(view!=null){
							int w = getW();
							int h = getH();
							
							float realX = w / factor;
							
							PDFHandler.renderPDF(pdf1.path, x, y, w, h, factor, factor, PDFHandlerTask.RENDER_ZOOM,renderer);
							PDFHandler.renderPDF(pdf1.path, (int)realX+x, y, w, h, factor, factor, PDFHandlerTask.RENDER_ZOOM,renderer);
						}
					}
				}
			}
        }
        
        Listener l = new Listener();
        
        // The view and its blank placeholder are sized to the whole spread: map1 plus map2 wide,
        // map1 high.
        PDFCombinedPageView view = new PDFCombinedPageView(this,l,new Rect(0,0,getWidth(),getHeight()));
        l.attachView(view);
        // The view scales the spread to that size and works out its scale against the summed PDF
        // page widths and page one's height.
        view.setBitmap(b,pdf1Size.width()+pdf2Size.width(),pdf1Size.height());
        Bitmap initBit = Bitmap.createBitmap(getWidth(), getHeight(), Config.ARGB_8888);
        view.setImageBitmap(initBit); 
        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        view.setLayoutParams(lp);
   
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout);
        layout.addView(view);
        
        final ImageView buttonCancel = (ImageView)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
	}
	
	/**
	 * Unzoomed spread size. Both methods use map1's height only.
	 */
	int getWidth(){
		return map1.getWidth()+map2.getWidth();
	}
	
	int getHeight(){
		return map1.getHeight();
	}
	
	
	/**
	 * Tile width limit: the display width divided by 1.2, so 1920 gives 1600.
	 */
	int getRealWidth(){
		DisplayMetrics dm = new DisplayMetrics();
		
		parent.mDocViewAdapter.display.getMetrics(dm);
		
		int width = dm.widthPixels;
		
		int showedWidth = (int) (width / 1.2);
		
		return showedWidth;
	}
	
	/**
	 * The full display width, without the 1.2 reduction.
	 */
	int getDisplayWidth(){
		DisplayMetrics dm = new DisplayMetrics();
		
		parent.mDocViewAdapter.display.getMetrics(dm);
		
		return dm.widthPixels;
	}

	/**
	 * True for the large and xlarge screen layout classes.
	 */
	public boolean isTablet(Context context) 
	{
	    boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	    return (xlarge || large);
	}
	
	/**
	 * Display height less the parent's action bar height. Phones lose 30 more pixels.
	 */
	int getRealHeight(){
		DisplayMetrics dm = new DisplayMetrics();
		
		parent.mDocViewAdapter.display.getMetrics(dm);
		
		int height = dm.heightPixels;
		if(isTablet(this))
			height -= parent.mDocViewAdapter.actionBarHeight;
		else
			height -= parent.mDocViewAdapter.actionBarHeight + 30;
		
		return height;
	}
	
	/**
	 * Tile size. It starts at 1200x1650, or at 3200x4400 if the available area is larger in either
	 * direction. Each step then takes 1 from the width and 1.375 from the height until both fit,
	 * which keeps the aspect. Example: an area of 1000x1500 keeps the first start and ends near
	 * 1000x1375 after 200 steps.
	 */
	Rect getWidthHeight(){
		double showedWidth = getRealWidth();
		double showedHeight = getRealHeight();
		
		double newWidth = 1200;
		double newHeight = 1650;
		double ratio = newHeight / newWidth;
		
		if(newWidth < showedWidth || newHeight < showedHeight){
			newWidth = 3200;
			newHeight = 4400;
		}
		
		while(newWidth > showedWidth || newHeight > showedHeight){
			newWidth -= 1;
			newHeight -= ratio;	
		}
		
		return new Rect(0,0,(int)newWidth,(int)newHeight);
	}
	
	/**
	 * getW and getH each recompute the whole tile size.
	 */
	int getW(){
		Rect rect = getWidthHeight();
		return rect.width();
	}
	
	int getH(){
		Rect rect = getWidthHeight();
		return rect.height();
	}
	
	
	
	/**
	 * Collects the tiles of one zoom request and joins them left to right into one bitmap for the
	 * view.
	 */
	class Renderer extends PDFHandlerAdapter{
		
		PDFCombinedPageView view = null;
		
		Bitmap bitmap = null;
		/**
		 * list holds tiles in arrival order. rects holds the crop rects added before rendering
		 * starts.
		 */
		ArrayList<Bitmap> list = new ArrayList<Bitmap>();
		ArrayList<Rect> rects = new ArrayList<Rect>();
		
		/**
		 * count is the number of tiles received, size the number expected, and id the zoomCount
		 * when the request was made.
		 */
		int count = 0;
		int size = 0;
		int id;
		
		public Renderer(PDFCombinedPageView view, int size,int id){
			this.view = view;
			this.size = size;
			this.id = id;
		}
		
		/**
		 * Bound to the thread that creates the Renderer, the UI thread in onScaled, so the view is
		 * changed there and not on whatever thread calls onRendered.
		 */
		Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				try{
					// Only the newest request may update the view. An older id means the user
					// zoomed or panned since.
					if(id == zoomCount){
						view.overrideBitmap(bitmap);
						view.invalidate();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				return true;
			}
		});
		
		public void addCustomRect(Rect rect){
			rects.add(rect);
		}
		
		@Override
		public synchronized void onRendered(Bitmap b, int w, int h) {
			if(!isDestroyed){
				list.add(b);
				count++;
				if(count == size){
					
					
					// A single expected tile is shown uncropped.
					if(size != 1){
						
						if(rects.size() != 0){
							for(int i=0;i<list.size();i++){
								// A null rect keeps that tile at full size.
								if(rects.get(i) != null)
									list.set(i, Bitmap.createBitmap(list.get(i), rects.get(i).left, rects.get(i).top, rects.get(i).width(), rects.get(i).height()));
							}
						}
						
						// Tiles are joined left to right in list order, and each join keeps the
						// height of the first tile.
						Bitmap combined = list.get(0);
						for(int i=1;i<list.size();i++){
							combined = combineBitmap(combined,list.get(i));
						}
						bitmap = combined; 
					}else bitmap = list.get(0);
					
					handler.sendEmptyMessage(0);
				}	
			}
		}	
	}
	/**
	 * Set in onDestroy. Renderer checks it, so tiles that finish after the screen closes are
	 * ignored.
	 */
	public boolean isDestroyed = false;
	
	@Override
	protected void onDestroy() {
		// Renders still pending for this screen are dropped, and one that finishes anyway is ignored.
		isDestroyed = true;
		PDFHandler.removeRenderTaskByType(PDFHandlerTask.RENDER_ZOOM,false);
		super.onDestroy();
	}
}
