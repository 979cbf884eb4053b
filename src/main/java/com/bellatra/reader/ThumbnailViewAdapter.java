/*
 * Feeds a ViewPager with one thumbnail view per entry of list, each page taking a fixed share of
 * the pager's width. instantiateItem inflates a view and shows the page's bitmap if it already has
 * one. It then records the page index and image in holders, so refreshView can put in a bitmap
 * that arrives later. destroyItem drops that record again. A tap forwards the page's position to
 * the listener.
 */
package com.bellatra.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyraren.hcknewsstand.R;
import com.cyraren.hcknewsstand.core.object.IssuePageThumbnail;

import java.util.ArrayList;

/**
 * The page strip under the reader: one thumbnail per page, several in view at once; a tap reports
 * the page's index to the listener.
 */
class ThumbnailViewAdapter extends PagerAdapter
{
    Context                         context;
    ArrayList<IssuePageThumbnail>   list;
    ThumbnailViewInterface          listener;
    /**
     * One holder per page view that currently exists: added in instantiateItem, removed in
     * destroyItem, and searched by refreshView.
     */
    ArrayList<ThumbnailHolder>      holders     = new ArrayList<ThumbnailHolder>();

    public ThumbnailViewAdapter( Context context, ArrayList<IssuePageThumbnail> list, ThumbnailViewInterface listener )
    {
        this.context    = context;
        this.list       = list;
        this.listener   = listener;
    }

    @Override
    public float getPageWidth( int position )
    {
        // Each page is 15% of the pager's width, so 1 / 0.15 ≈ 6.7 thumbnails are visible at once.
        return 0.15f;
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object instantiateItem( ViewGroup collection, final int position )
    {
        View view = LayoutInflater.from( context ).inflate( R.layout.thumbnail_item, collection, false );
        ImageView image = (ImageView)view.findViewById( R.id.image );
        // A null bitmap leaves the layout's default image; refreshView sets the real one once it
        // exists.
        Bitmap bitmap = list.get( position ).getBitmap();
        if( bitmap != null )
        {
            image.setImageBitmap( bitmap );
        }
        view.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // position is final and captured per view, so each view reports the index it was
                // created for.
                listener.OnThumbnailClicked( position );
            }
        });
        // Without this record, refreshView could not find the view for a bitmap that arrives
        // later.
        holders.add( new ThumbnailHolder( position, image ) );
        collection.addView( view );
        return view;
    }

    /**
     * Shows a newly rendered thumbnail on the page's view, if that page is in the strip now.
     */
    public void refreshView( int index, Bitmap bitmap )
    {
        for( int i = 0; i < holders.size(); i++ )
        {
            if( holders.get( i ).index == index )
            {
                holders.get( i ).view.setImageBitmap( bitmap );
            }
        }
    }

    @Override
    public void destroyItem( ViewGroup collection, int position, Object view )
    {
        for( int i = 0; i < holders.size(); i++ )
        {
            if( holders.get( i ).index == position )
            {
                // Only the first holder for the position is removed, and the break ends the loop
                // before the shifted indices are read.
                holders.remove( i );
                break;
            }
        }
        ((ViewPager)collection).removeView( (View)view );
    }

    @Override
    public boolean isViewFromObject( View view, Object object )
    {
        // instantiateItem returns the view itself as the page key, so identity is the match.
        return view == object;
    }
}
