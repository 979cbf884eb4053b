/*
 * Pairs a page index with the ImageView that shows that page.
 */
package com.bellatra.reader;

import android.widget.ImageView;

public class ThumbnailHolder
{
    public int          index;
    public ImageView    view;
    
    public ThumbnailHolder( int index, ImageView view )
    {
        this.index = index;
        this.view = view;
    }
}
