/*
 * Fills a grid with page thumbnails. Each item is inflated fresh and shows the page's bitmap, or a
 * blank placeholder while it has none. A click reports the item's position to the
 * ThumbnailViewInterface listener. The current page's item gets a pressed background, and in
 * landscape the next page's item does too, so both pages of a spread are marked.
 */
package com.bellatra.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyraren.hcknewsstand.R;
import com.cyraren.hcknewsstand.core.object.IssuePageThumbnail;

import java.util.ArrayList;

class ThumbnailGridAdapter extends ArrayAdapter<IssuePageThumbnail>     
{
    private Context                             context     = null;        
    /**
     * Zero-based current page, compared with issuePage - 1, e.g. index 4 marks issuePage 5 and, in
     * landscape, issuePage 6.
     */
    int                                         index       = 0;
    ArrayList<IssuePageThumbnail>               list        = null;
    ThumbnailViewInterface                      listener    = null;
    
    public ThumbnailGridAdapter( Context context, int textViewResourceId, ArrayList<IssuePageThumbnail> list, int index, ThumbnailViewInterface listener )
    {        
        super( context, textViewResourceId, list );
        this.context    = context;            
        this.list       = list;
        this.listener   = listener;
        this.index      = index;
    }

    @Override 
    public View getView( final int position, View convertView, ViewGroup parent )
    {         
        View view = convertView;
        
        try
        {   
            LayoutInflater vi = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // A new item is inflated on every call, so a highlight from an earlier row cannot
            // carry over into this one.
            view = vi.inflate( R.layout.thumbnail_griditem, null );

            view.setOnClickListener( new View.OnClickListener()
            {            
                @Override
                public void onClick( View v )
                {
                    // The position is captured when the item is built, so the listener gets this
                    // item's grid position, not its page number.
                    listener.OnThumbnailClicked( position );
                }
            });
                        
            IssuePageThumbnail thumbnail = list.get( position );         
            
            ImageView img = (ImageView)view.findViewById(R.id.image);
         
            if( thumbnail.getBitmap() == null )
            {
                img.setImageResource(R.drawable.blank_thumbnail);
            }
            else
            {
                img.setImageBitmap( thumbnail.getBitmap() );
            }
            
            // issuePage counts from 1 and index from 0, hence the - 1.
            if( thumbnail.issuePage - 1 == this.index )
            {
                RelativeLayout rl = (RelativeLayout)view.findViewById( R.id.layout );
                rl.setBackgroundResource( R.drawable.abc_list_pressed_holo_light );
            }
            
            int orientation = context.getResources().getConfiguration().orientation;
            
            if( orientation == Configuration.ORIENTATION_LANDSCAPE )
            {
                // In landscape two pages are shown together, so the page after the current one is
                // marked as well.
                if( thumbnail.issuePage - 1 == this.index + 1 )
                {
                    RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.layout);
                    rl.setBackgroundResource( R.drawable.abc_list_pressed_holo_light );
                }
            }   
        }
        catch( Exception e )
        {            
        }
        
        // After an exception this is convertView, or the new item only partly filled in.
        return view;
    }
}
