/*
 * An empty interface that extends ViewPager's page-change listener and adds no methods of its own.
 */
package com.velnovel.android.mdm.client.common.view;

import androidx.viewpager.widget.ViewPager;

public interface PagerListener extends ViewPager.OnPageChangeListener
{
}
