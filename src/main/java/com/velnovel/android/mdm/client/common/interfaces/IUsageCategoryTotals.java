/*
 * Gives usage, limit and remaining amounts as longs for each UsageCategoryEnum.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;

public interface IUsageCategoryTotals
{
    public long getCategoryUsage(UsageCategoryEnum category);
    public long getCategoryLimit(UsageCategoryEnum category);
    public long getCategoryRemaining(UsageCategoryEnum category);
}
