/*
 * Receives IPlanConfig change events for addition, update, removal and selection, plus
 * onPlanIndexed, which also carries an int index.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

public interface IPlanConfigListener
{

	public void onPlanAdded(IPlanConfig planConfig);

	public void onPlanIndexed(IPlanConfig planConfig, int index);

	public void onPlanUpdated(IPlanConfig planConfig);

	public void onPlanRemoved(IPlanConfig planConfig);

	public void onPlanSelected(IPlanConfig planConfig);
}
