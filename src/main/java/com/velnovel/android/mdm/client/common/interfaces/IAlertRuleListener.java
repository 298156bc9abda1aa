/*
 * Callback that receives one IAlertRule per onAlertRule call.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.common.sdk.interfaces.IAlertRule;

public interface IAlertRuleListener
{
	public void onAlertRule(IAlertRule rule);
}
