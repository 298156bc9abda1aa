package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

import java.util.List;

/**
 * Storage for alerts raised under shared plan alert rules.
 */
public interface SharedPlanTriggeredAlertDao {

	/**
	 * Boolean result reports whether the save succeeded.
	 */
	public boolean saveTriggeredAlert(SharedPlanTriggeredAlert triggeredAlert);

	/**
	 * Boolean result reports whether the update succeeded.
	 */
	public boolean updateTriggeredAlert(SharedPlanTriggeredAlert triggeredAlert);

	/**
	 * Boolean result reports whether the delete succeeded.
	 */
	public boolean deleteTriggeredAlert(SharedPlanTriggeredAlert triggeredAlert);

	/**
	 * Returns every stored alert, without filtering by rule or time.
	 */
	public List<SharedPlanTriggeredAlert> findAllTriggeredAlerts();

	/**
	 * Retrieves all the triggeredAlert entities matching criteria.
	 * 
	 * @param alertRule
	 *            The alertRule under which to filter.
	 * @param lowerTxRxTs
	 *            The lower bound of the transaction timestamp.
	 * @param upperTxRxTs
	 *            The upper bound of the transaction timestamp.
	 * @return The list of resolved and filtered alerts.
	 */
	public List<SharedPlanTriggeredAlert> findTriggeredAlerts(SharedPlanAlertRule alertRule,
			long lowerTxRxTs, long upperTxRxTs);

	/**
	 * Compares the plan configs {@code first} and {@code second}.
	 */
	public boolean comparePlans(IPlanConfig first, boolean checkUseDownRx,
			IPlanConfig second);
}
