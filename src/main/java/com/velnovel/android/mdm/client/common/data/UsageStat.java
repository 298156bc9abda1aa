package com.velnovel.android.mdm.client.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.common.sdk.entities.App;
import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.common.sdk.entities.Location;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.Usage;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Per-app, per-location byte counts at one timestamp; received and sent bytes are kept apart and
 * summed for comparisons.
 */
public class UsageStat implements IUsageStat
{			
	protected long ingressUsage;
	
	protected long egressUsage;
	
	protected Date usageTimestamp;
	
	protected App app;
	
	protected Location location;
	
	/**
     * Usage data tied to different planModes
     */
    protected Map<PlanModeTypeEnum, Long> planModeUsage = new HashMap<PlanModeTypeEnum, Long>();
	
	/**
     * Call the internal compare
     * @return an integer comparison result between the bytes total of the two stats.
     */
    @Override
    public int compareTo(final IUsageStat obj)
    {
    	return compareStats(obj);
    }
    
    /**
     * Compare the bytes total of our UsageStat object to another.
     * @return an integer comparison result between the bytes total of the two stats.
     */
    private int compareStats(final IUsageStat accountUsageStat)
    {
    	// A null argument ranks this stat first (-1), so a null is treated as larger.
    	int iCompare = -1;

        if (accountUsageStat != null)
        {
			// Totals are ingress plus egress, so 10 received and 5 sent equals 15 sent and 0
			// received.
			if (this.getBytesTotal() > accountUsageStat.getBytesTotal())
			{
				iCompare = 1;
			} else if (this.getBytesTotal() == accountUsageStat.getBytesTotal()) {
				iCompare = 0;
			}
        }

        return iCompare;
    }
	
    public UsageStat(final Parcel parcel)
    {
    	// Fields are read in the same order writeToParcel writes them; the two methods must change
    	// together.
    	this.ingressUsage = parcel.readLong();
        this.egressUsage = parcel.readLong();
        // The timestamp travels as epoch milliseconds.
        this.usageTimestamp = new Date(parcel.readLong());
        // App and location are read with their own classes' loaders and arrive null when they were
        // written as null.
        this.app = (App) parcel.readParcelable(App.class.getClassLoader());
        this.location = (Location) parcel.readParcelable(Location.class.getClassLoader());
    }
	
	/**
	 * Constructs a new UsageStat, copying all fields from the "other" object
	 */
	public UsageStat(final IUsageStat other)
	{
		this.setBytesReceived(other.getBytesReceived());
		this.setBytesSent(other.getBytesSent());
		this.setTimestamp(other.getDate());
		this.setApp(other.getApp());
		this.setLocation(other.getLocation());
	}
	
	/**
	 * Constructs a new UsageStat using the data found in "usage".
	 */
	public UsageStat (final Usage usage)
	{
		final AppVersion appVer = usage.getAppVersion();
		
		ingressUsage = usage.getIngressUsage();
		egressUsage = usage.getEgressUsage();
		usageTimestamp = usage.getUsageTimestamp();
		
		// Without an app version the app stays null, and getName then uses an empty segment for
		// it.
		if(appVer != null)
		{
			app = appVer.getApp();
		}
		
		location = usage.getLocation();
	}
	
	/**
	 * A string that can be used to identify the usage stat object.
	 */
	@Override
	public final String getName()
	{
		// The name has the form "millis/package/key", for example "1000/pkg/k1"; any missing part
		// leaves an empty segment such as "//".
		final String date = (usageTimestamp == null) ? "" : String.valueOf(usageTimestamp.getTime());
		final String app = (this.app == null) ? "" : this.app.getPackageName();
		final String location = (this.location == null) ? "" : this.location.getKey();
		
		return String.format(Locale.getDefault(), "%s/%s/%s", date, app, location);
	}
	
	@Override
	public final Date getDate()
	{
		return usageTimestamp;
	}
	
	private void setTimestamp(Date timestamp)
	{
		this.usageTimestamp = timestamp;
	}
	
	@Override
	public final long getBytesSent ()
	{
		return egressUsage;
	}
	
	@Override
	public final void setBytesSent(long bytes)
	{
		this.egressUsage = bytes;
	}
	
	@Override
	public final long getBytesReceived ()
	{
		return ingressUsage;
	}
	
	@Override
	public final void setBytesReceived(long bytes)
	{
		this.ingressUsage = bytes;
	}
	
	@Override
	public final long getBytesTotal ()
	{
		return ingressUsage + egressUsage;
	}
	
	@Override
	public final App getApp()
	{
		return app;
	}
	
	private void setApp(App app)
	{
		this.app = app;
	}
	
	@Override
	public final Location getLocation()
	{
		return location;
	}
	
	private void setLocation(Location location)
	{
		this.location = location;
	}
	
	/**
	 * Set the usage data tied to the different planModes.
	 * @param planMode Network
	 * @param usage usage value (via Total bytes) 
	 */
	@Override
	public final void setUsage(PlanModeTypeEnum planMode, long usage) 
	{
		// Calls accumulate: setting 100 and then 50 for one mode leaves 150 stored.
		Long currentUsage = planModeUsage.get(planMode);
		if(currentUsage != null)
		{
			// already in map, add new usage
			currentUsage += usage;
			planModeUsage.put(planMode, currentUsage);
		} else {
			// not in map, set pair
			planModeUsage.put(planMode, usage);
		}
	}
	
	/**
	 * Get the plan usage usage data tied to the different planModes.
	 * @param planMode Network
	 * @return usage value (via Total bytes)
	 */
	@Override
	public final long getUsage(PlanModeTypeEnum planMode)
	{
		// A mode with nothing recorded reads as 0 rather than null.
		Long usage = planModeUsage.get(planMode);
		if(usage == null)
		{
			// none, return 0;
			return 0;
		} else {
			// return the stored value
			return usage;
		}
	}
	
	public static final Parcelable.Creator<UsageStat> CREATOR = new Parcelable.Creator<UsageStat>()
    {
        public UsageStat createFromParcel(Parcel parcel) 
        {
            return new UsageStat(parcel);
        }

        public UsageStat[] newArray(int size)
        {
            return new UsageStat[size];
        }
    };
    
    @Override
    public void writeToParcel(Parcel parcel, int flag)
    {
       	parcel.writeLong(ingressUsage);
       	parcel.writeLong(egressUsage);
       	// The timestamp must be non-null here; writing throws when it is null.
       	parcel.writeLong(usageTimestamp.getTime());
       	parcel.writeParcelable(this.app, 0);  
       	parcel.writeParcelable(this.location, 0);
      
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
