/*
 * Declares storage of WidgetConfig entities. Single saves, batch saves and updates return
 * booleans, a widget is looked up by its integer id, and all widgets can be listed.
 */
package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.WidgetConfig;

import java.util.List;

/**
 * interface for widget config dao
 * 
 * 
 */
public interface WidgetConfigDao
{

  public boolean saveWidget(WidgetConfig widget);

  public boolean updateWidget(WidgetConfig widget);

  public WidgetConfig findWidget(int widgetId);

  public boolean saveWidgets(List<WidgetConfig> widgets);
  
  public List<WidgetConfig> findAllWidgets();
}
