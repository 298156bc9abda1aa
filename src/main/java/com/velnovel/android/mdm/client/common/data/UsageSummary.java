/*
 * Mutable holder for a usage summary: event and session counts, total bytes, average rate,
 * category and label, each with a plain getter and setter and no checks.
 */
package com.velnovel.android.mdm.client.common.data;

import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;

/**
 * Represents a usage summary entity.
 */
public final class UsageSummary 
{
  /**
   * Fields start at zero or null until their setters run, and nothing here ties totalBytes,
   * averageRate and the counts to one another.
   */
  private int eventCount, sessionCount;
  private long totalBytes;  
  private double averageRate;
  private UsageCategoryEnum category;
  private String label;
  
  public int getEventCount()
  {
     return eventCount; 
  }
  
  public void setEventCount(int eventCount)
  {
     this.eventCount = eventCount; 
  }
  
  public int getSessionCount()
  {
     return sessionCount; 
  }
  
  public void setSessionCount(int sessionCount)
  {
     this.sessionCount = sessionCount; 
  }
  
  public long getTotalBytes()
  {
     return totalBytes; 
  }
  
  public void setTotalBytes(long totalBytes)
  {
     this.totalBytes = totalBytes; 
  }
  
  public double getAverageRate()
  {
     return averageRate; 
  }
  
  public void setAverageRate(double averageRate)
  {
     this.averageRate = averageRate; 
  }
  
  public UsageCategoryEnum getCategory()
  {
     return category; 
  }
  
  public void setCategory(UsageCategoryEnum category)
  {
     this.category = category; 
  }
  
  public String getLabel()
  {
     return label; 
  }
  
  public void setLabel(String label)
  {
     this.label = label; 
  }  
  
}
