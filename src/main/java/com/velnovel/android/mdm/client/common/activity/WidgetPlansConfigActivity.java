/*
 * Configures a newly placed home-screen widget. The result stays cancelled until a valid widget id
 * arrives, then becomes OK with that id. The widget config gets type 1, page 0 and the normal
 * minimum size in dp, and it is saved through the sync service once the engine connects. After
 * that the activity finishes, whether or not saving worked.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.entities.WidgetConfig;
import com.velnovel.android.mdm.common.util.Logger;

public class WidgetPlansConfigActivity extends UsageViewBaseActivity
{
    private static final String LOG_TAG = "WidgetPlansConfig";
    private final WidgetConfig widgetConfig = new WidgetConfig();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Cancelled by default, so the widget host discards the widget if the activity ends before
        // a valid id is found.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            Resources resources = getResources();
            widgetConfig.setType(1);
            widgetConfig.setId(extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
            widgetConfig.setPage(0);
            // Pixel dimensions are divided by density and floored to dp; for example, 250.5 px at
            // density 1.5 gives 167.
            widgetConfig.setWidth((int) Math.floor(resources.getDimension(R.dimen.widget_normal_min_width) / resources.getDisplayMetrics().density));
            widgetConfig.setHeight((int) Math.floor(resources.getDimension(R.dimen.widget_normal_min_height) / resources.getDisplayMetrics().density));

            if (widgetConfig.getId() != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
                Intent resultValue = new Intent();
                // The same id is re-read from the extras and returned, as the widget host expects.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
                setResult(RESULT_OK, resultValue);
            }
            else
            {
                Logger.logFault(LOG_TAG, "Invalid widget id");
                finish();
            }
        }
        else
        {
            Logger.logFault(LOG_TAG, "No widget extras");
            finish();
        }
    }

    @Override
    protected final void onEngineConnected()
    {
        super.onEngineConnected();

        // A RemoteException from the sync service is logged with the config's text and does not
        // stop the finish below.
        try
        {
            Logger.format("Saving new widget (%s)", new Object[]{widgetConfig.toString()});
            getSyncService()
            .addWidgetConfig(widgetConfig);
        }
        catch (RemoteException e)
        {
            Logger.logFault(LOG_TAG, Logger.format("Error saving widget (%s)", new Object[]{widgetConfig.toString()}));
        }

        // Finishes after the save attempt, whether it failed or not.
        finish();
    }
}
