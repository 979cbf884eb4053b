/*
 * Supplies ViewPager pages, one per PDF in the list, each a PDFPageView inside an inflated layout
 * with a progress overlay. instantiateItem records each page in viewContainers and queues a full
 * render through PDFHandler; the Renderer callback posts the bitmap back through a Handler, hides
 * the overlay and draws the page. Pinch zoom on a page removes queued zoom render tasks and queues
 * a new one, whose result is applied only while it still matches the latest request. Page size
 * comes from fitting a fixed aspect ratio into the display metrics, and onDestroy stops further
 * results and clears pending render tasks.
 */
package com.bellatra.reader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.bellatra.handler.PDFHandler;
import com.bellatra.handler.PDFHandlerAdapter;
import com.bellatra.handler.PDFHandlerTask;
import com.cyraren.hcknewsstand.R;
import com.cyraren.hcknewsstand.core.Engine;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DocViewAdapter extends PagerAdapter {

    ArrayList<PDF> documents;
    PDFPageViewInterface listener;
    int actionBarHeight = 0;
    ExecutorService pool = Executors
            .newFixedThreadPool(4);
    Context context;
    float scale = 1.0f;
    /**
     * Multiplier on the fitted page size for full renders, both on first display and in
     * refreshView; zoom renders use the unscaled size.
     */
    float scaledUp = Engine.ZALTERO_PDF_RENDER_SCALE;
    int rotation;
    boolean isDestroyed = false;
    Display display;

    /**
     * These hold the latest zoom request and are shared by every page's listener, so a newer zoom
     * on any page makes older pending zoom results stale.
     */
    float currentScale = 1.0f;
    int currentX = 0;
    int currentY = 0;

    public ArrayList<ViewContainer> viewContainers;

    /**
     * Resolves the theme's action bar size to pixels once; getRealHeight subtracts it from the
     * screen height.
     */
    public DocViewAdapter(Activity activity, ArrayList<PDF> documents, PDFPageViewInterface listener, int rotation) {
        this.documents = documents;
        context = activity.getBaseContext();
        this.rotation = rotation;
        this.listener = listener;
        viewContainers = new ArrayList<ViewContainer>();

        display = Engine.getDisplay(activity);

        TypedValue tv = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,activity.getResources().getDisplayMetrics());
    }

    @Override
    public float getPageWidth(int position) {
       // In landscape each page takes half the pager width, so two pages show side by side.
       return this.rotation == Configuration.ORIENTATION_LANDSCAPE ? 0.5f : 1f;
    }

    @Override
    public int getCount() {
        return documents.size();
    }

    @Override
    public Object instantiateItem(View collection, final int position) {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.pdf_pageview, null);
        final PDFPageView page = new PDFPageView(context, listener, new Rect(0, 0, getWidth(), getHeight()),
                this.rotation);
        final RelativeLayout progressLayout = (RelativeLayout) view.findViewById(R.id.layoutProgress);
        // Records the position with its view and progress overlay so refreshView, isViewRendered
        // and destroyItem can find them later; the inflated view itself is returned as the pager
        // key.
        viewContainers.add(new ViewContainer(position, page, progressLayout));
        ((ViewPager) collection).addView(view, 0);

        final PDF doc = documents.get(position);

        class PDFViewListener extends PDFPageViewAdapter
        {
            @Override
            public void onDoubleTap(float x, float y) {
                page.SetMatrix(x,y);
            }

            @Override
            public boolean onScaled(final float scale, final int x, final int y) {

                // Drops queued zoom renders before queuing this one, so only the newest gesture
                // gets rendered.
                PDFHandler.removeRenderTaskByType(PDFHandlerTask.RENDER_ZOOM, true);

                currentScale = scale;
                currentX = x;
                currentY = y;

                class ZoomRenderer extends PDFHandlerAdapter {

                    Bitmap bitmap;
                    Float scale;
                    int x;
                    int y;

                    /**
                     * The Handler is bound to the Looper of the thread that builds the renderer,
                     * so the bitmap swap runs there whatever thread calls onRendered.
                     */
                    Handler handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            try {
                                page.overrideBitmap(bitmap);
                                page.invalidate();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    });

                    public ZoomRenderer(float scale, int x, int y) {
                        this.scale = scale;
                        this.x = x;
                        this.y = y;
                    }

                    @Override
                    public void onRendered(Bitmap bitmap) {
                        // Only apply the result if it still matches the latest zoom request
                        if (this.scale == currentScale && this.x == currentX && this.y == currentY && page.reset == false) {
                            this.bitmap = bitmap;
                            handler.sendEmptyMessage(0);
                        }
                    }

                }

                // Renders from offset x, y at the on-screen page size, not the scaledUp size of
                // full renders, with the same scale on both axes.
                PDFHandler.renderPDF(doc.path, x, y,
                        getWidth(), getHeight(), scale, scale,
                        PDFHandlerTask.RENDER_ZOOM,
                        new ZoomRenderer(scale, x, y));

                return true;
            }

        }

        page.attachListener(new PDFViewListener());

        final RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.layout);

        if(this.rotation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Landscape padding goes by slot: position 0 gets 10 on both sides, odd positions a
            // left pad equal to the half-screen width minus the page width, and other even
            // positions 10 on the right. For example, a 1280-pixel half-screen and a 1066-pixel
            // page give a left pad of 214.
            int pos = position % 2;
            if(position == 0)
            {

                layout.setPadding(10,0,10,0);
            }
            else if(pos == 1)
            {
                int margin = (getDisplayWidth() - getWidth());
                layout.setPadding(margin,0,0,0);
            }
            else if(pos == 0)
            {
                layout.setPadding(0,0,10,0);
            }
        }
        else
        {
            layout.setPadding(10,0,10,0);
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        page.setLayoutParams(lp);

        // Each page starts with an empty bitmap of the fitted size; blank documents keep it and
        // queue no render, so no Renderer ever hides their progress overlay.
        Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        if(doc.isBlank()) {
            page.setImageBitmap(b);
        }
        else {
            page.setImageBitmap(b);
            // Full render at the fitted size times scaledUp; the Renderer later hides the overlay
            // and installs the result.
            PDFHandler.renderPDF(doc.path,0,0,(int) (getWidth() * scaledUp), (int) (getHeight() * scaledUp), scale, scale, PDFHandlerTask.RENDER_PDF, new Renderer(position,page,progressLayout));
        }

        layout.addView(page);

        return view;
    }

    public void refreshView(int index, String filePath)
    {
        // Queues a fresh full render from the given file for every container at this index,
        // reusing that container's view and overlay.
        for(int i = 0; i < viewContainers.size(); i++)
        {
            ViewContainer container = viewContainers.get(i);
            if(container.index == index)
            {
                final PDFPageView page = container.view;
                final RelativeLayout progressLayout = container.bar;
                PDFHandler.renderPDF(filePath,0,0,(int) (getWidth() * scaledUp), (int) (getHeight() * scaledUp), scale, scale, PDFHandlerTask.RENDER_PDF, new Renderer(index,page,progressLayout));
            }
        }
    }

    public boolean isViewRendered(int index)
    {
        boolean viewRendered = false;

        // A page counts as rendered once its overlay is no longer VISIBLE, which the Renderer's
        // handler sets to GONE.
        for(int i = 0; i < viewContainers.size(); i++)
        {
            ViewContainer container = viewContainers.get(i);
            if(container.index == index && container.bar.getVisibility() != View.VISIBLE)
            {
                viewRendered = true;
                break;
            }
        }

        return viewRendered;
    }

    /**
     * Carries a full-page render back to its page: onRendered stores the bitmap and its size, then
     * posts to a Handler bound to the constructing thread's Looper, which hides the overlay and
     * installs the bitmap.
     */
    class Renderer extends PDFHandlerAdapter {

        Bitmap bitmap = null;
        int id;
        PDFPageView page;
        RelativeLayout bar;

        int width = 0;
        int height = 0;

        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    bar.setVisibility(View.GONE);
                    page.setBitmap(bitmap, width, height);
                    page.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        public Renderer(int id, PDFPageView page, RelativeLayout bar) {
            this.id = id;
            this.page = page;
            this.bar = bar;
        }

        @Override
        public void onRendered(Bitmap bitmap, int width, int height ) {
            // Results arriving after onDestroy are dropped, so pages torn down with the adapter
            // are not touched.
            if(!isDestroyed) {
                this.bitmap = bitmap;
                this.width = width;
                this.height = height;
                handler.sendEmptyMessage(0);
            }
        }
    }

    public void onDestroy()
    {
        // Set before the task queues are emptied, so a render that finishes meanwhile is ignored
        // by Renderer.
        isDestroyed = true;
        viewContainers.clear();
        PDFHandler.removeRenderTaskByType(PDFHandlerTask.RENDER_PDF,false);
        PDFHandler.removeRenderTaskByType(PDFHandlerTask.RENDER_ZOOM,false);
    }

    /**
     * Width available to one page: the screen width divided by 2.4 in landscape, which is narrower
     * than the half-screen slot, and the screen width less 10 in portrait. For example, 2560
     * pixels in landscape gives 1066.
     */
    int getRealWidth()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int width = 0;
        if(this.rotation == Configuration.ORIENTATION_LANDSCAPE)
        {
            width = (int) (metrics.widthPixels/ 2.4);
        }
        else
        {
            width = metrics.widthPixels - 10;
        }

        return width;

    }

    /**
     * Width of one pager slot: half the screen in landscape, matching getPageWidth, and the screen
     * width less 10 in portrait; it is used only for the landscape left padding.
     */
    int getDisplayWidth()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int width = 0;
        if(this.rotation == Configuration.ORIENTATION_LANDSCAPE)
        {
            width = (int)(metrics.widthPixels/ 2.0);
        }
        else
        {
            width = metrics.widthPixels - 10;
        }

        return width;
    }

    /**
     * True for the large and xlarge screen-size buckets.
     */
    public boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Height available to a page: the screen height minus the action bar, and 30 pixels more on
     * screens that are not large or xlarge.
     */
    int getRealHeight()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);


        if(isTablet(context))
        {
            return  metrics.heightPixels - actionBarHeight;
        }
        else {
            return metrics.heightPixels - actionBarHeight - 30;
        }


    }

    /**
     * Fits a page of ratio 1650/1200 (1.375) into the available area. If either limit exceeds the
     * 1200x1650 start, the fit starts from 3200x4400 instead; width then drops by 1 and height by
     * 1.375 per step. For example, limits of 1070x1722 stop after 2130 steps at 1070x1471.25,
     * returned as 1070x1471.
     */
    Rect getWidthHeight()
    {

        double maxWidth = getRealWidth();
        double maxHeight = getRealHeight();

        double width = 1200;
        double height = 1650;

        double percent = height / width;

        if(width < maxWidth || height < maxHeight)
        {
            width = 3200;
            height = 4400;
        }

        // Shrink while keeping the page aspect ratio until it fits the available area
        while(width > maxWidth || height > maxHeight)
        {
            width--;
            height = height - percent;
        }

        return new Rect(0,0,(int)width,(int)height);
    }

    /**
     * getWidth and getHeight each rerun the whole fit against the current display metrics.
     */
    int getWidth()
    {
        Rect rect = getWidthHeight();
        return rect.width();
    }

    int getHeight()
    {
        Rect rect = getWidthHeight();
        return rect.height();
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {

        PDF doc = documents.get(position);
        // The removal key is the size the full render was queued with, multiplied by scaledUp.
        PDFHandler.removeRenderTask(doc.path,(int) (getWidth() * scaledUp),(int) (getHeight() * scaledUp));

        // Removes only the first container recorded for this position.
        for(int i = 0; i < viewContainers.size(); i++) {
            ViewContainer holder = viewContainers.get(i);
            if(holder.index == position) {
                viewContainers.remove(i);
                break;
            }
        }

        ((ViewPager) collection).removeView((View) view);
        System.gc();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * No adapter state is saved, and restoreState ignores whatever it is given.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View container) {
    }

    /**
     * Ties a pager position to its page view and progress overlay.
     */
    static class ViewContainer
    {
        public ViewContainer(int index, PDFPageView view, RelativeLayout bar)
        {
            this.index = index;
            this.view = view;
            this.bar = bar;
        }

        int index;
        PDFPageView view;
        RelativeLayout bar;
    }
}
