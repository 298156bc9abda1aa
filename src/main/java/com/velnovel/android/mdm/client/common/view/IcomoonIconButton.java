/*
 * Builds a clickable compound button from XML attributes: an icon-font glyph view and a
 * single-line, end-ellipsized text view inside a RelativeLayout. All setup happens once in the
 * constructor. The styled attributes pick the text view subclass, font, sizes, padding and colour,
 * and the iconPosition bit flags set the RelativeLayout rules for both children. After that, only
 * setText, setIcon and setEnabled touch the children.
 */
package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.velnovel.android.beta_mdm.R;

public class IcomoonIconButton extends RelativeLayout
{
    /**
     * Gets a generated id in readAttributes so that the text view's BELOW or ABOVE rule can refer
     * to it.
     */
    private IcomoonIcon iconView;
    private CustomTextView textView;

    public IcomoonIconButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs)
    {
        // Makes the container itself take clicks, as a button does.
        setClickable(true);
        
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.IcomoonIconButton);
        
        // Defaults to false, which gives a plain CustomTextView; true swaps in the
        // AutoSizeTextView subclass, and both are then set up the same way.
        boolean autoSizeText = attributes.getBoolean(R.styleable.IcomoonIconButton_autoSizeText, false);

        if(autoSizeText)
        {
            textView = new AutoSizeTextView(context);
        }
        else
        {
            textView = new CustomTextView(context);
        }

        textView.applyFont(context, attributes.getInt(R.styleable.IcomoonIconButton_fontFace, 0));
        textView.setGravity(attributes.getInt(R.styleable.IcomoonIconButton_android_gravity, Gravity.CENTER));
        // Sizes are read in pixels and applied with COMPLEX_UNIT_PX, so density is not applied a
        // second time; a missing size gives 0.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributes.getDimensionPixelSize(R.styleable.IcomoonIconButton_android_textSize, 0));
        textView.setText(attributes.getString(R.styleable.IcomoonIconButton_android_text));
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);

        iconView = new IcomoonIcon(context);
        // The id must exist before the layout rules below, since BELOW and ABOVE refer to it.
        iconView.setId(View.generateViewId());
        iconView.applyIconFont(context);
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributes.getDimensionPixelSize(R.styleable.IcomoonIconButton_iconTextSize, 0));
        iconView.setText(attributes.getString(R.styleable.IcomoonIconButton_iconGlyph));
        iconView.setPadding(attributes.getDimensionPixelSize(R.styleable.IcomoonIconButton_iconPaddingLeft, 0), attributes.getDimensionPixelSize(R.styleable.IcomoonIconButton_iconPaddingTop, 0), attributes.getDimensionPixelSize(R.styleable.IcomoonIconButton_iconPaddingRight, 0), attributes.getDimensionPixelSize(R.styleable.IcomoonIconButton_iconPaddingBottom, 0));
        
        int tint = attributes.getColor(R.styleable.IcomoonIconButton_android_textColor, 0);

        // A colour state list takes precedence over a single colour, so both children follow
        // pressed and disabled states. A tint of 0, which includes fully transparent, leaves both
        // children with their default colours.
        ColorStateList tints = attributes.getColorStateList(R.styleable.IcomoonIconButton_android_textColor);
        if(tints != null)
        {
            iconView.setTextColor(tints);
            textView.setTextColor(tints);
        }
        else if(tint != 0)
        {
            iconView.setTextColor(tint);
            textView.setTextColor(tint);
        }

        LayoutParams textViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LayoutParams iconViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Icon position flags: 1 left, 2 right, 4 top, 8 bottom
        int iconPostition = attributes.getInteger(R.styleable.IcomoonIconButton_iconPosition, 1);

        // Example: iconPosition 5 sets left and top, so the icon gets ALIGN_PARENT_LEFT and
        // ALIGN_PARENT_TOP with no centering. A value of 0 sets no flag, so the icon gets no rules
        // and sits at the top-left.
        boolean alignLeft = (iconPostition & 1) > 0;
        boolean alignRight = (iconPostition & 2) > 0;
        boolean alignTop = (iconPostition & 4) > 0;
        boolean alignBottom = (iconPostition & 8) > 0;

        textViewParams.addRule(RelativeLayout.CENTER_VERTICAL);

        if(alignLeft)
        {
            iconViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            if(!alignBottom && !alignTop)
            {
                iconViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
            }
        }

        // Left takes precedence when both left and right are set.
        if(alignRight && !alignLeft)
        {
            iconViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            if(!alignBottom && !alignTop)
            {
                iconViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
            }
        }

        if(alignTop)
        {
            iconViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            // Only a top-centred icon pushes the text below it; a corner icon leaves the
            // full-width text vertically centred.
            if(!alignLeft && !alignRight)
            {
                iconViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                textViewParams.addRule(RelativeLayout.BELOW, iconView.getId());
            }
        }

        // Top takes precedence when both top and bottom are set.
        if(alignBottom && !alignTop)
        {
            iconViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            if(!alignLeft && !alignRight)
            {
                iconViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                textViewParams.addRule(RelativeLayout.ABOVE, iconView.getId());
            }
        }

        // The icon is added first, so the full-width text view is drawn over it where the two
        // overlap.
        addView(iconView, iconViewParams);
        addView(textView, textViewParams);

        attributes.recycle();
    }

    public void setText(String text)
    {
        textView.setText(text);
    }

    public void setIcon(String icon)
    {
        iconView.setText(icon);
    }

    /**
     * The button and its two children all change their enabled state, so the children's state
     * colours show.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        iconView.setEnabled(enabled);
        textView.setEnabled(enabled);
    }

}
