package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;

import java.util.List;

/**
 * Storage for alerts raised under plan alert rules.
 */
public interface TriggeredAlertDao {

	/**
	 * Boolean result reports whether the save succeeded.
	 */
	public boolean saveTriggeredAlert(TriggeredAlert triggeredAlert);

	/**
	 * Boolean result reports whether the update succeeded.
	 */
	public boolean updateTriggeredAlert(TriggeredAlert triggeredAlert);

	/**
	 * Boolean result reports whether the delete succeeded.
	 */
	public boolean deleteTriggeredAlert(TriggeredAlert triggeredAlert);

	/**
	 * Returns every stored alert, without filtering by rule or time.
	 */
	public List<TriggeredAlert> findAllTriggeredAlerts();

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
	public List<TriggeredAlert> findTriggeredAlerts(AlertRule alertRule,
			long lowerTxRxTs, long upperTxRxTs);
}
