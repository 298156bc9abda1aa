/*
 * Contract for a usage report. It exposes every IUsageSeries and summary series looked up by plan
 * mode and category. It also offers paused and setup-needed states, a report mode setter, a
 * launcher for the apps activity, a warning flag, and MissingData records that are added and
 * looked up per plan configuration.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.client.common.data.MissingData;
import com.velnovel.android.mdm.client.common.data.SummarySeries;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

import java.util.List;

public interface IUsageReport
{

	public boolean isPaused();

	public boolean isUsageSetupNeeded();

	public void launchAppsActivity();

	public List<IUsageSeries> getAllSeries();

	public boolean shouldShowWifiAlignmentWarning();

	/**
	 * The series of this mode and category whose plan is shared or not, as the flag says.
	 */
	public SummarySeries getSummarySeries(PlanModeTypeEnum planMode, UsageCategoryEnum category,
			boolean isSharedPlan);

	public void addMissingData(MissingData missingData);

	public void setReportMode(PlanModeTypeEnum planMode);

	public MissingData getMissingData(IPlanConfig planConfig);

}
