/*
 * Callback through which the custom pager reports a new page position.
 */
package com.bellatra.reader;

public interface CustomViewPagerInterface {
    public void onPageChanged(int position);
}
