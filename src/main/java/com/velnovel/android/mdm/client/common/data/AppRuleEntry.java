package com.velnovel.android.mdm.client.common.data;

import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedAppRule;

/**
 * Represents an entry object between an AppVersion and its corresponding ZeroRatedAppRule
 * entity (if any).
 */
public final class AppRuleEntry 
{
	/**
	 * Either field may stay null; a null rule means the app version has no zero-rated rule.
	 */
	private AppVersion appVersion;
	private ZeroRatedAppRule zeroRatedRule;
	
	public AppVersion getAppVersion()
	{
		return this.appVersion;
	}
	
	public void setAppVersion(AppVersion appVersion)
	{
		this.appVersion = appVersion;
	}
	
	public ZeroRatedAppRule getZeroRatedRule()
	{
		return this.zeroRatedRule;
	}
	
	public void setZeroRatedRule(ZeroRatedAppRule zeroRatedRule)
	{
		this.zeroRatedRule = zeroRatedRule;
	}
}
