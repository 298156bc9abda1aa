package com.velnovel.android.mdm.client.common.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.WidgetConfig;
import com.velnovel.android.mdm.common.sdk.entities.WidgetData;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.WidgetRenderer;
import com.velnovel.android.mdm.service.engine.MdmBroadcastReceiver;

import java.security.InvalidParameterException;
import java.util.List;

public class WidgetPlans extends WidgetAbstract
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Logger.format("<-> onReceive(%s)", intent.getAction());
		super.onReceive(context, intent);
		
		// Update the widgets.
		if ("com.velnovel.android.mdm.WIDGET_UPDATE".equals(intent.getAction()))
		{
			if (intent.hasExtra("widget_data") && intent.hasExtra("widget_configs"))
			{
				WidgetData widgetData = intent.getParcelableExtra("widget_data");
				List<WidgetConfig> widgetConfigs = intent.getParcelableArrayListExtra("widget_configs");
				if ((widgetData != null) && (widgetConfigs != null) && (widgetConfigs.size() > 0))
				{
					updateWidgets(context, widgetConfigs, widgetData);
				}
			}
		}

		// Switch to next page for plan usage
		if ("com.velnovel.android.mdm.WIDGET_NEXT_PAGE".equals(intent.getAction()))
		{
			if (intent.hasExtra("widget_config"))
			{
				WidgetConfig config = intent.getParcelableExtra("widget_config");
                int nextPage = config.getPage() + 1; 
	            // There are three pages (mobile, wifi, roaming), so wrap around
	            config.setPage((nextPage > 2) ? 0 : nextPage);
				sendConfigChanged(context, config);
			}
		}

		// Switch to previous page for plan usage
		if ("com.velnovel.android.mdm.WIDGET_PREV_PAGE".equals(intent.getAction()))
		{
			if (intent.hasExtra("widget_config"))
			{
				WidgetConfig config = intent.getParcelableExtra("widget_config");
                int prevPage = config.getPage() - 1; 
	            // There are three pages (mobile, wifi, roaming), so wrap around
	            config.setPage((prevPage < 0) ? 2 : prevPage);
				sendConfigChanged(context, config);
			}
		}
	}

	private void updateWidgets(Context context, List<WidgetConfig> configs, WidgetData data)
	{
		AppWidgetManager appWidgetManager = getAppWidgetManager(context);
		int[] appWidgetIds = getAppWidgetManager(context).getAppWidgetIds(new ComponentName(context, WidgetPlans.class));

		if (appWidgetIds != null)
		{
			if (appWidgetIds.length > 0)
			{
				Logger.format("<--> update(Widgets [%d]", appWidgetIds.length);

				// Iterate over the widget configs.
				for (WidgetConfig config : configs)
				{
					// Only "plans" widgets are used in this mode.
					if (config.getType() == 1)
					{
						// See if the specified config still exists.
						boolean configExists = false;
						for (int i = 0; i < appWidgetIds.length; i++)
						{
							if (appWidgetIds[i] == config.getId())
							{
								configExists = true;
								break;
							}
						}
						
						// The config has no corresponding widget, skip it.
						if (!configExists)
						{
							Logger.logFault("WidgetPlans", Logger.format("Widget no longer exists (%s)", config.toString()));
							continue;
						}

						// Obtain the appropriate layout id and create the views to be updated.
						RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(config));

						// Update the widget mode before page updates.
						PlanModeTypeEnum mode = getPlanMode(config);
						try
                        {
                            WidgetRenderer.updateForMode(context, views, data, mode);
                        } catch (InvalidParameterException e)
                        {
                            Logger.logFault("WidgetPlans", Logger.format("Error [%s]", e.getMessage()));
                        }

						// Setup the right tap intent
						Intent rightTapIntent = new Intent(context, WidgetPlans.class);
						rightTapIntent.setAction("com.velnovel.android.mdm.WIDGET_NEXT_PAGE");
						rightTapIntent.setData(Uri.parse(String.valueOf(config.getId())));
						rightTapIntent.putExtra("widget_config", config);
						views.setOnClickPendingIntent(R.id.tap_area_right, PendingIntent.getBroadcast(context, 0, rightTapIntent, PendingIntent.FLAG_UPDATE_CURRENT));

						// Setup the left tap intent
						Intent leftTapIntent = new Intent(context, WidgetPlans.class);
						leftTapIntent.setAction("com.velnovel.android.mdm.WIDGET_PREV_PAGE");
						leftTapIntent.setData(Uri.parse(String.valueOf(config.getId())));
						leftTapIntent.putExtra("widget_config", config);
						views.setOnClickPendingIntent(R.id.tap_area_left, PendingIntent.getBroadcast(context, 1, leftTapIntent, PendingIntent.FLAG_UPDATE_CURRENT));

						// Setup middle widget tap to go to mdm
						Intent launchMdmIntent = new Intent(Intent.ACTION_MAIN);
						launchMdmIntent.setComponent(new ComponentName(CommonUtils.getPackageName(context),
								"com.velnovel.android.mdm.client.common.activity.LauncherActivity"));
						views.setOnClickPendingIntent(R.id.tap_area_middle, PendingIntent.getActivity(context, 2, launchMdmIntent,
								PendingIntent.FLAG_UPDATE_CURRENT));

						// Push the updated views to the widget
						appWidgetManager.updateAppWidget(config.getId(), views);
					}
				}
			}
		}
	}

	private static void sendConfigChanged(Context context, WidgetConfig config)
	{
		Intent configChangedIntent = new Intent("com.velnovel.android.mdm.WIDGET_CONFIG_CHANGED");
		configChangedIntent.setClass(context, MdmBroadcastReceiver.class);
		configChangedIntent.putExtra("widget_config", config);
		context.sendBroadcast(configChangedIntent);
	}

	/**
	 * This method works out the correct layout to be used for the supplied widget config. For example; if a width hint has been supplied you can
	 * swap out layouts as appropriate.
	 */
	private static int getLayoutId(WidgetConfig config)
	{
		// Switch the layout for smaller widgets.
		if (config.getWidth() > 0 && 
		        config.getWidth() < 180) {
			return R.layout.widget_plans_small;
		}
		return R.layout.widget_plans;
	}

	private static PlanModeTypeEnum getPlanMode(WidgetConfig config)
	{
		// Return the mode based on the current page
		switch (config.getPage())
		{
			case 0:
				return PlanModeTypeEnum.Mobile;
			case 1:
				return PlanModeTypeEnum.Wifi;
			case 2:
				return PlanModeTypeEnum.Roaming;
			default:
				return PlanModeTypeEnum.Mobile;
		}
	}
}
