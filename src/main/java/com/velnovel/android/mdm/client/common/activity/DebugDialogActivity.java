package com.velnovel.android.mdm.client.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.dialog.DialogType;

/**
 * Debug screen (from DebugActivity): lists every DialogType and shows the one tapped.
 */
public class DebugDialogActivity extends DrawerActivity {

    public DebugDialogActivity() {
        super(R.string.OK, true, true, R.layout.phone_layout_empty, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("DIALOGS");

        // Added to content_frame, which phone_layout_empty must keep as a LinearLayout.
        ListView list = new ListView(this);
        // Rows are the DialogType constants in declaration order, labelled by toString.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, DialogType.values()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps back through the same values() order the adapter uses.
                showDialog(DialogType.values()[position]);
            }
        });
        ((LinearLayout) findViewById(R.id.content_frame)).addView(list,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }
}
