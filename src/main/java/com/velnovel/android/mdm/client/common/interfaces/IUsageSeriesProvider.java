/*
 * Provides a list of IUsageSeries, the UsageFilterEnum in use, and a way to add a series.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;

import java.util.List;

public interface IUsageSeriesProvider
{

	public List<IUsageSeries> getSeriesList();
	
	public UsageFilterEnum getFilter();

	public void addSeries(IUsageSeries connectionSeries);
}
