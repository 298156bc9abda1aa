/*
 * Supplies onboarding pages, each an optional SVG image over a description text, to a ViewPager
 * whose reported page count is Integer.MAX_VALUE, so swiping seems endless. The pager position is
 * folded back onto the real pages with modulo count, so svgs and descriptions must each hold at
 * least count entries.
 */
package com.velnovel.android.mdm.client.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.view.CustomTextView;

public final class OnboardingPagerAdapter extends PagerAdapter {

    private Context context;

    private LayoutInflater inflater;

    private SVG[] svgs;

    private String[] descriptions;

    /**
     * Number of real pages; it must be above zero, because the modulo in instantiateItem throws
     * ArithmeticException on zero.
     */
    private int count;

    public OnboardingPagerAdapter(Context context, SVG[] svgs, String[] descriptions, int count) {

        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.svgs = svgs;
        this.descriptions = descriptions;
        this.count = count;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Example: with count 3, positions 0, 3 and 7 show pages 0, 0 and 1.
        int localPosition = position % count;
        View view = this.inflater.inflate(R.layout.view_flipper_onboarding, container, false);

        // A null SVG leaves the background container empty; the description is still set.
        if (svgs[localPosition] != null) {
            ViewGroup imageViewContainer = (ViewGroup) view.findViewById(R.id.img_background);
            SVGImageView imageView = new SVGImageView(context);
            imageView.setSVG(svgs[localPosition]);
            imageViewContainer.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        CustomTextView txtDescription = (CustomTextView) view.findViewById(R.id.txt_description);
        txtDescription.setText(descriptions[localPosition]);
        // The page is added to the container here, and destroyItem removes it again.
        container.addView(view);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }
}
