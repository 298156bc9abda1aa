/*
 * A triggered alert record with get and set pairs for its id, its linked IAlertRule, a trigger
 * timestamp with an int offset, a description and an acknowledged flag.
 */
package com.velnovel.android.mdm.common.sdk.interfaces;

import java.util.Date;

public interface ITriggeredAlert {

	public int getId();
	public IAlertRule getAlertRule();
	public Date getTriggerTimestamp();
	public int getTimestampOffset();
	public String getDescription();
	public boolean getAcknowledged();
	
	public void setId(int pValue);
	public void setAlertRule(IAlertRule pValue);
	public void setTriggerTimestamp(Date pValue);
	public void setTimestampOffset(int pValue);
	public void setDescription(String pValue);
	public void setAcknowledged(boolean pValue);
}
