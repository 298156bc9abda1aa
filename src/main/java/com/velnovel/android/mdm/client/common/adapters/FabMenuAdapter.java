/*
 * Renders PopupMenuItem entries as rows of the fab_popup_menu_item layout, each with a title and
 * an icon text. getView reuses an offered view only when it carries this adapter's ViewHolder tag.
 * Otherwise it inflates a new row, then fills the row from the item at that position.
 */
package com.velnovel.android.mdm.client.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.PopupMenuItem;
import com.velnovel.android.mdm.client.common.view.IcomoonIcon;

import java.util.List;

public final class FabMenuAdapter extends ArrayAdapter<PopupMenuItem> {
    
    public FabMenuAdapter(Context context,
            List<PopupMenuItem> items) {
        super(context, R.layout.fab_popup_menu_item, items);
        
        // getCount and getView read these stored fields, not ArrayAdapter's own accessors.
        this.context = context;
        this.items = items;
        this.layoutRes = R.layout.fab_popup_menu_item;
    }

    private Context context;
    private List<PopupMenuItem> items;
    private int layoutRes;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A recycled view tagged with anything other than this ViewHolder is not reused, and a
        // fresh row is inflated and tagged.
        if(convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layoutRes, parent, false);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder)convertView.getTag();
        }
        
        PopupMenuItem item = items.get(position);
        vh.titleView.setText(item.getTitle());
        // getIconRes must be a string resource id, because its resolved text is set on the
        // IcomoonIcon view.
        vh.iconView.setText(context.getString(item.getIconRes()));
        
        return convertView;
    }
    
    @Override
    public int getCount() {
        return items.size();
    }
    
    private final class ViewHolder {
        TextView titleView;
        IcomoonIcon iconView;
        
        ViewHolder(View row) {
            // title/icon
            titleView = (TextView)row.findViewById(R.id.title);
            iconView = (IcomoonIcon )row.findViewById(R.id.icon);
        }
    }
}
