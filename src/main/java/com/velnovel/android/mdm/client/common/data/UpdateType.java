/*
 * Classifies an app version string into an update stage by comparing its parsed number against
 * fixed thresholds.
 */
package com.velnovel.android.mdm.client.common.data;

import com.velnovel.android.mdm.common.util.AppVersionUtils;

public enum UpdateType
{
	Unknown,
	
	PreThemeUpdate,
	
	PreFourPointZero,
	
	PreSharedPlanUpdate,
	
	PreZeroRateUpdate,
	
	ThemeUpdate,
	
	SharedPlanUpdate,
	
	ZeroRateUpdate,
	
	PlanMatcherUpdate,
	
	FutureUpdate;
	
	public static UpdateType fromVersion(final String version)
	{
		UpdateType type = UpdateType.Unknown;
		final float versionNumber = AppVersionUtils.parseVersionNumber(version);
		
		// A parse result of -1 leaves the type Unknown. Otherwise the first upper bound the number
		// falls under wins: 4.5 passes 4.0 and 4.02, stops below 5.0, and gives
		// PreSharedPlanUpdate.
		if (versionNumber != -1)
		{
			if (versionNumber < 4.0F)
			{
				type = UpdateType.PreFourPointZero;
			}
			else if (versionNumber < 4.02F)
			{
				type = UpdateType.PreThemeUpdate;
			}
			else if (versionNumber < 5.0F)
			{
				type = UpdateType.PreSharedPlanUpdate;
			}
			else if (versionNumber < 5.05F)
			{
				type = UpdateType.PreZeroRateUpdate;
			}
			else if (versionNumber < 7.01F)
			{
				type = UpdateType.PlanMatcherUpdate;
			}
			else
			{
				type = UpdateType.FutureUpdate;
			}
		}
		
		return type;
	}
}
