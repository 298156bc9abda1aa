/*
 * Builds list row views by inflating a row layout and filling in its title and, when given, its
 * description. The public FromResource methods look up string resources and delegate to typed
 * wrappers, and every non-header row ends in createRow, the single place that decides description
 * visibility; header rows take their own path. Two theme helpers resolve a theme attribute to an
 * int or to a drawable.
 */
package com.velnovel.android.mdm.client.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velnovel.android.beta_mdm.R;

public final class RowViewFactory {
    /**
     * Inflated against the parent with attachToRoot false, so the row gets the parent's layout
     * params but the caller still has to add it; the layout must contain a TextView with id title.
     */
    public static View createHeaderRow(String title, LayoutInflater inflater, ViewGroup parent) {
        View rowView = inflater.inflate(R.layout.row_header, parent, false);
        ((TextView) rowView.findViewById(R.id.title)).setText(title);
        return rowView;
    }

    public static View createHeaderRowFromResource(Context context, int titleResourceId, LayoutInflater inflater, ViewGroup parent) {
        Resources resources = context.getResources();
        String title = resources.getString(titleResourceId);
        return createHeaderRow(title, inflater, parent);
    }

    private static View createRow(String title, String msg, int layoutResource, LayoutInflater inflater) {
        // Inflated with a null root, unlike header rows, so layout_* attributes on the layout's
        // root element are ignored. Every layout passed here must contain TextViews with ids title
        // and description.
        View rowView = inflater.inflate(layoutResource, null);
        ((TextView) rowView.findViewById(R.id.title)).setText(title);
        TextView description = (TextView) rowView.findViewById(R.id.description);
        // A null or empty message hides the description with GONE, so the row takes no space for
        // it.
        if (msg == null || msg.isEmpty()) {
            description.setVisibility(View.GONE);
        } else {
            description.setText(msg);
            // Set to VISIBLE explicitly so the result does not depend on the layout's default
            // visibility.
            description.setVisibility(View.VISIBLE);
        }
        return rowView;
    }

    public static View createTextRow(String title, String msg, LayoutInflater inflater) {
        return createRow(title, msg, R.layout.row_text, inflater);
    }

    public static View createTextRowFromResource(Context context, int titleResourceId, LayoutInflater inflater) {
        Resources resources = context.getResources();
        String title = resources.getString(titleResourceId);
        return createTextRow(title, "", inflater);
    }

    private static View createSwitchRow(String title, String msg, LayoutInflater inflater) {
        return createRow(title, msg, R.layout.row_switch, inflater);
    }

    /**
     * Pairs the fixed battery optimizations title and description strings with the switch row
     * layout.
     */
    public static View createBatteryOptimizationsRow(Context context, LayoutInflater inflater) {
        Resources resources = context.getResources();
        String title = resources.getString(R.string.Settings_BatteryOptimizations_Title);
        String msg = resources.getString(R.string.Settings_BatteryOptimizations_Description);
        return createSwitchRow(title, msg, inflater);
    }

    public static View createCheckboxRow(String title, String msg, LayoutInflater inflater) {
        return createRow(title, msg, R.layout.row_checkbox, inflater);
    }

    public static View createCheckboxRowFromResource(Context context, int resourceId, LayoutInflater inflater) {
        Resources resources = context.getResources();
        String title = resources.getString(resourceId);
        return createCheckboxRow(title, "", inflater);
    }

    public static View createCheckboxRowWithDescription(Context context, int titleId, int descriptionId, LayoutInflater inflater) {
        Resources resources = context.getResources();
        String title = resources.getString(titleId);
        String description = resources.getString(descriptionId);
        return createCheckboxRow(title, description, inflater);
    }

    private static View createDropdownRow(String title, String msg, LayoutInflater inflater) {
        return createRow(title, msg, R.layout.row_dropdown, inflater);
    }

    public static View createDropdownRowFromResource(Context context, int titleId, int descriptionId, LayoutInflater inflater) {
        Resources resources = context.getResources();
        String title = resources.getString(titleId);
        String description = resources.getString(descriptionId);
        return createDropdownRow(title, description, inflater);
    }

    private static View createRadioRow(String title, String msg, LayoutInflater inflater) {
        return createRow(title, msg, R.layout.row_radio, inflater);
    }

    public static View createRadioRowFromResource(Context context, int titleId, LayoutInflater inflater) {
        Resources resources = context.getResources();
        String title = resources.getString(titleId);
        return createRadioRow(title, "", inflater);
    }

    private static View createAlarmRow(String title, String msg, LayoutInflater inflater) {
        return createRow(title, msg, R.layout.row_alarm, inflater);
    }

    public static View createAlarmRowFromResource(Context context, int titleId, LayoutInflater inflater) {
        Resources resources = context.getResources();
        String title = resources.getString(titleId);
        return createAlarmRow(title, "", inflater);
    }


    /**
     * The boolean from resolveAttribute is not checked, so an attribute missing from the theme
     * returns the fresh TypedValue's data of 0; with resolveRefs true, a reference is followed to
     * its final value.
     */
    public static int resolveThemeInt(Context context, int attrResId) {
        final Resources.Theme theme = context.getTheme();
        final TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(attrResId, typedValue, true);
        return typedValue.data;
    }

    /**
     * Reads the attribute as a resource id, with 0 when the theme does not define it, and loads
     * that drawable through ContextCompat.
     */
    public static Drawable getThemeDrawable(Context context, int attrResId) {
        final Resources.Theme theme = context.getTheme();
        int[] attribute = new int[] { attrResId };
        final TypedArray array = theme.obtainStyledAttributes(attribute);
        final Drawable drawable = ContextCompat.getDrawable(context, array.getResourceId(0, 0));
        // Recycled after the id is read and before returning; the array must not be used after
        // this call.
        array.recycle();
        return drawable;
    }

}
