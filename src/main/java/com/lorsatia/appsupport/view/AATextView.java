/*
 * A text view that, when inflated, reads an integer typeface attribute and loads the matching font
 * through TypefaceLoader, then enables linear and subpixel text on its paint.
 */
package com.lorsatia.appsupport.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.velnovel.android.beta_mdm.R;

import java.util.Locale;

/**
 * A {@link AppCompatTextView} that applies a custom typeface selected by the typeface attribute.
 */

public class AATextView extends AppCompatTextView {

    public AATextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // The value is read out before the array is recycled, so recycling after applyTypeface
        // does not affect the font that was chosen.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AATextView);
        // When the attribute is absent, 0 is passed on as the font id.
        int typefaceValue = typedArray.getInt(R.styleable.AATextView_typeface, 0);
        applyTypeface(context, typefaceValue);
        typedArray.recycle();
    }

    private void applyTypeface(Context context, int fontId) {
        TextPaint textPaint = getPaint();
        Typeface typeface = com.lorsatia.appsupport.typeface.TypefaceLoader.getTypeface(context, fontId);
        // With no typeface the view keeps the superclass's typeface, and the paint flags below are
        // still applied either way.
        if (typeface == null) {
            String.format(Locale.CANADA, "Unable to load custom font [%s]", fontId);
        } else {
            setTypeface(typeface);
        }

        textPaint.setLinearText(true);
        textPaint.setSubpixelText(true);
    }
}
