/*
 * Shows each AppRuleEntry as a list row with the app's icon, its localized display name and a
 * checkbox that is ticked when the entry has a zero-rated rule. A row comes from convertView when
 * the list supplies one and is inflated otherwise, and every row reports itself enabled.
 */
package com.velnovel.android.mdm.client.common.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.AppRuleEntry;
import com.velnovel.android.mdm.client.common.utils.UiResources;

import java.util.List;

public final class AppCheckboxAdapter extends ArrayAdapter<AppRuleEntry> {

    private Context context;

    private LayoutInflater inflater;

    private int layoutId = R.layout.row_checkbox_icon;

    public AppCheckboxAdapter(Context context, final List<AppRuleEntry> items) {
        super(context, R.layout.row_checkbox_icon, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Inflating with attachToRoot false applies the parent's layout params while leaving
            // it to the list to add the row.
            row = getInflater().inflate(layoutId, parent, false);
        }

        AppRuleEntry item = getItem(position);
        if (item != null) {
            TextView title = (TextView) row.findViewById(R.id.title);
            CheckBox checkbox = (CheckBox) row.findViewById(R.id.checkbox);
            ImageView icon = (ImageView) row.findViewById(R.id.icon);

            // The checkbox only mirrors state; making it non-focusable lets the row itself keep
            // receiving list clicks instead of the checkbox taking focus.
            checkbox.setChecked(item.getZeroRatedRule() != null);
            checkbox.setFocusable(false);
            checkbox.setFocusableInTouchMode(false);
            title.setText(item.getAppVersion().getLocalizedDisplayName());
            icon.setImageDrawable(loadIcon(item));
        }

        row.setEnabled(true);
        return row;
    }

    /**
     * Created on first use and kept for later rows.
     */
    private LayoutInflater getInflater() {
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        return inflater;
    }

    private Drawable loadIcon(AppRuleEntry rule) {
        // The icon is looked up by the app's package name.
        String packageName = rule.getAppVersion().getApp().getPackageName();
        return UiResources.getAppIcon(context, packageName);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
