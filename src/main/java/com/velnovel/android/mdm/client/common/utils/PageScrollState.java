package com.velnovel.android.mdm.client.common.utils;

/**
 * Scroll position of a view pager: the page and its offset in pixels.
 */
public final class PageScrollState {

    public final int position;
    public final int offset;

    public PageScrollState(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        // Holds the pixel offset, not the fraction. For example, page 2 scrolled by 120 px gives
        // position 2 and offset 120.
        this.offset = positionOffsetPixels;
    }
}
