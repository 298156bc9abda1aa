/*
 * Reports home-screen widget changes to MdmBroadcastReceiver through explicit broadcasts, and
 * gives subclasses one cached AppWidgetManager. Resizes send the widget's id and minimum size as a
 * WidgetConfig. Deletions send the removed ids together in a single broadcast.
 */
package com.velnovel.android.mdm.client.common.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnovel.android.mdm.common.sdk.entities.WidgetConfig;
import com.velnovel.android.mdm.service.engine.MdmBroadcastReceiver;

public abstract class WidgetAbstract extends AppWidgetProvider
{
	/**
	 * Created on the first getAppWidgetManager call and reused for the rest of this provider
	 * instance's life.
	 */
	private AppWidgetManager appWidgetManager;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.appwidget.AppWidgetProvider#onAppWidgetOptionsChanged(android.content.Context, android.appwidget.AppWidgetManager, int,
	 * android.os.Bundle)
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
	{
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		
		// A default of -1 marks a missing key, so the check below skips a missing size as well as
		// a zero one: width 0 and height 110 sends nothing.
		int widgetMinWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1);
		int widgetMinHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1);
		
		if ((widgetMinWidth > 0) && (widgetMinHeight > 0))
		{
			WidgetConfig config = new WidgetConfig();
			config.setId(appWidgetId);
			config.setWidth(widgetMinWidth);
			config.setHeight(widgetMinHeight);
			
			// Broadcast change to widget configuration
			Intent configChangedIntent = new Intent("com.velnovel.android.mdm.WIDGET_CONFIG_CHANGED");
			// Setting the class makes the broadcast explicit, so only MdmBroadcastReceiver gets
			// it.
			configChangedIntent.setClass(context, MdmBroadcastReceiver.class);
			configChangedIntent.putExtra("widget_config", config);
			context.sendBroadcast(configChangedIntent);
		}
	}

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);

        // Broadcast deleted widget configs
        Intent configChangedIntent = new Intent("com.velnovel.android.mdm.WIDGET_REMOVED");
        configChangedIntent.setClass(context, MdmBroadcastReceiver.class);
        // Every deleted id goes in this one broadcast rather than one broadcast per widget.
        configChangedIntent.putExtra("widget_config_ids", appWidgetIds);
        context.sendBroadcast(configChangedIntent);
    }

	/**
	 * The context from the first call creates the manager, and later calls return that same
	 * instance.
	 */
	protected final AppWidgetManager getAppWidgetManager(Context context)
	{
		if (appWidgetManager == null)
		{
			appWidgetManager = AppWidgetManager.getInstance(context);
		}
		return appWidgetManager;
	}
}
