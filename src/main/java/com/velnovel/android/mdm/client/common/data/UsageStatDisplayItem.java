/*
 * Adapts a usage stat into a map cluster item for one plan mode. Its position comes from the
 * stat's location, its title and snippet are the stat's total bytes formatted through BinaryUnit,
 * and its identity rests on the mode plus the stat's name.
 */
package com.velnovel.android.mdm.client.common.data;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.velnovel.android.mdm.client.common.map.PlanClusterItem;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.util.BinaryUnit;

public final class UsageStatDisplayItem implements PlanClusterItem
{
	private final Context context;
	private final IUsageStat usageStat;
	private final PlanModeTypeEnum planMode;
	
	public UsageStatDisplayItem(final Context context, final IUsageStat usageStat, final PlanModeTypeEnum planMode)
	{
		this.context = context;
		this.usageStat = usageStat;
		this.planMode = planMode;
	}
	
	@Override
	public final LatLng getPosition()
	{
		// The stat must carry a location, because it is dereferenced here without a check.
		return this.usageStat.getLocation().getLatLng();
	}
	
	@Override
	public final String getTitle()
	{
		return BinaryUnit.formatBytes(this.context, this.getUsage().getBytesTotal());
	}

	@Override
	public final String getSnippet()
	{
		return getTitle();
	}

	@Override
	public final PlanModeTypeEnum getMode()
	{
		return this.planMode;
	}
	
	@Override
	public final IUsageStat getUsage()
	{
		return this.usageStat;
	}
	
	@Override
	public final boolean equals(final Object obj)
	{
		boolean result = false;
		
		if (obj != null && obj instanceof UsageStatDisplayItem)
		{
			final UsageStatDisplayItem other = (UsageStatDisplayItem)obj;
			
			// Two items match when their modes are the same and the names of their stats are
			// equal.
			result = this.getMode() == other.getMode() && this.getUsage().getName().equals(other.getUsage().getName());
		}
		
		return result;
	}
	
	@Override
	public final int hashCode()
	{
		// Mode is left out of the hash, which still agrees with equals because matching items
		// always share a name.
		return this.getUsage().getName().hashCode();
	}
}
