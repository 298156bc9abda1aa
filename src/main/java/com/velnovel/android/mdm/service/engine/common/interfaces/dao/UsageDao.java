package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PersistentContext;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.service.engine.persistentStore.entities.LegacyUsageItem;

import java.util.Date;
import java.util.List;

/**
 * interface for usage dao
 * 
 * 
 */
public interface UsageDao
{

  /**
   * Boolean result reports whether the save succeeded.
   */
  public boolean saveUsage(Usage usage);

  /**
   * Boolean result reports whether the delete succeeded.
   */
  public boolean deleteUsage(Usage usage);

  /**
   * 
   * @param startDate
   * @param endDate
   * @param planConfigList
   * @param usageInterval
   * @param count
   * @param usageFilter
   * @return
   */
  public List<Usage> findUsageList(long startDate, long endDate,
      List<PlanConfig> planConfigList, IntervalTypeEnum usageInterval,
      int count, UsageFilterEnum usageFilter);

  /**
   * 
   * @param startDate
   * @param endDate
   * @param planConfigList
   * @param usageFilter
   * @param usageCategory
   * @return
   */
  public long sumUsage(long startDate, long endDate,
      List<PlanConfig> planConfigList, UsageFilterEnum usageFilter,
      UsageCategoryEnum usageCategory);

  /**
   * 
   * @param planConfigList
   * @param usageCategory
   * @param hasWifiData
   * @return
   */
  public Date findStartDate(List<PlanConfig> planConfigList,
      UsageCategoryEnum usageCategory, boolean hasWifiData);

  /**
   * 
   * @param legacyUsageList
   * @param context
   * @return
   */
  public boolean migrateLegacyUsage(List<LegacyUsageItem> legacyUsageList,
      PersistentContext context);
}
