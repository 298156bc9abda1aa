/*
 * Hosts a legend image whose drawable is a PieLegendDrawable. It passes that drawable a theme
 * highlight colour, the selected pager index and three usage summaries.
 */
package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.UsageSummary;
import com.velnovel.android.mdm.client.common.interfaces.IKeyedValueHolder;
import com.velnovel.android.mdm.client.common.utils.RowViewFactory;

public class PieLegendView extends LinearLayout {

    private ImageView legendImage;
    private PieLegendDrawable legendDrawable;

    public PieLegendView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run after the layout's children exist, since it looks up the legend ImageView. It must
     * also run before setPagerIndex or setSlices, which use the drawable it creates.
     */
    public final void bindLegend(IKeyedValueHolder listener) {
        legendImage = (ImageView) findViewById(R.id.legend);
        legendDrawable = new PieLegendDrawable(this.getContext(), listener);
        legendImage.setImageDrawable(legendDrawable);
        legendDrawable.setColor(RowViewFactory.resolveThemeInt(getContext(), R.attr.color_text_highlight));
    }

    public void setPagerIndex(int index) {
        legendDrawable.setPosition(index);
    }

    public final void setSlices(UsageSummary end, UsageSummary start, UsageSummary flagged) {
        legendDrawable.setData(end, start, flagged);
    }
}
