package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.client.common.data.MissingData;
import com.velnovel.android.mdm.client.common.data.SummarySeries;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

import java.util.List;

/**
 * Usage report built from plans, series and missing data.
 */
public interface IUsageReport
{

	public boolean clearPlans();
	
	public void refreshReport();

	public List<IUsageSeries> getReportSeries();

	public boolean isReportEmpty();

	/**
	 * invertElapsed is passed through to control how elapsed values are computed in the summary.
	 */
	public SummarySeries getSummarySeries(PlanModeTypeEnum planMode, UsageCategoryEnum category,
			boolean invertElapsed);

	public void addMissingData(MissingData missingData);

	public void setReportMode(PlanModeTypeEnum planMode);

	/**
	 * Returns the missing data for one plan configuration.
	 */
	public MissingData getMissingData(IPlanConfig planConfig);

    public boolean getSlots();
}
