/*
 * Switches an image view between two states. It either sets one of two resource images given in
 * XML or, when neither is given, runs the TransitionDrawable already set as the view's drawable.
 * showingFirst records the current state, so a request for that same state does nothing.
 */
package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.velnovel.android.beta_mdm.R;

public class TransitionImageView extends AppCompatImageView {
    private int firstImageRes;
    private int secondImageRes;
    private boolean transitionEnabled = false;

    private boolean showingFirst = true;

    public TransitionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
      TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
              R.styleable.TransitionImageView, 0, 0);
      try {
        // -1 marks an image that was not given.
        firstImageRes = a.getResourceId(R.styleable.TransitionImageView_firstImage, -1);
        secondImageRes = a.getResourceId(R.styleable.TransitionImageView_secondImage, -1);
      } finally {
        a.recycle();
      }

      // Either resource alone turns on resource swapping, and the view starts on the first image
      // if that image exists.
      transitionEnabled = ((firstImageRes != -1) || (secondImageRes != -1));
      if (transitionEnabled) {
        showImage(showingFirst);
      }
    }

    public final void transitionTo(boolean showFirstImage, boolean fadeTransition) {
        if (showingFirst != showFirstImage) {
            if (!transitionEnabled) {
              crossFade(showFirstImage, fadeTransition);
            } else {
              showImage(showFirstImage);
            }
            showingFirst = showFirstImage;
        }
    }

    private void crossFade(boolean fadeIntoFirst, boolean enabled) {
        // Here the view's drawable must be a TransitionDrawable, or the cast throws
        // ClassCastException.
        TransitionDrawable drawable = (TransitionDrawable) getDrawable();
        drawable.setCrossFadeEnabled(enabled);
        if (fadeIntoFirst) {
            // A 1 ms duration makes the switch effectively immediate; setCrossFadeEnabled above
            // decides whether the first layer also fades out.
            drawable.reverseTransition(1);
        } else {
            drawable.startTransition(1);
        }
    }

    private void showImage(boolean fadeIntoFirst) {
      // If only one resource was given, the other is -1 and is not set.
      int imageRes = fadeIntoFirst ? firstImageRes : secondImageRes;
      if (imageRes != -1) {
        setImageResource(imageRes);
      }
    }
}
