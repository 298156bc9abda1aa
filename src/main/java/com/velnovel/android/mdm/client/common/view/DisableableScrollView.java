package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Scroll view that can stop passing touch events on to its children.
 * <br>
 */
public class DisableableScrollView
	extends ScrollView
{


	/**	Flag set to show whether touch events are enabled. */
	private boolean touchEventsEnabled;


	public DisableableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		touchEventsEnabled = true;
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		if (touchEventsEnabled) {
			return super.onInterceptTouchEvent(ev);
		} else {
			// Taking every event keeps children from ever seeing a touch; the ScrollView's own
			// onTouchEvent gets them instead.
			return true;
		}
	}

	/**
	 * Takes effect on the next intercepted event.
	 */
	public void setTouchEventsEnabled(boolean bEnabled) {

		touchEventsEnabled = bEnabled;
	}
}
