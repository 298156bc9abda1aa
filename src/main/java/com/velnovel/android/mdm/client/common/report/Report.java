package com.velnovel.android.mdm.client.common.report;

public interface Report
{
	boolean serialize();
	
	/**
	 * Back up the json report to external storage
	 */
	void backup();
}
