/*
 * Builds the report for a ReportType and serializes it at once. It returns null for an unhandled
 * type or a failed serialization, so any non-null result already has its file written for backup.
 */
package com.velnovel.android.mdm.client.common.report;

import android.content.Context;

import com.velnovel.android.mdm.common.util.Logger;

public final class ReportFactory
{
	public static Report create(ReportType reportType, Context context)
	{
		Report report = null;

		switch (reportType)
		{
			case BuildConfiguration:
				report = new BuildConfigurationReport(context);
				break;
			case AppsFlyer:
				report = new AppsFlyerReport(context);
				break;
			case Leanplum:
				report = new LeanplumReport(context);
				break;
			case Network:
				report = new NetworkReport(context);
				break;
			default:
				// Each of the four constants has a case, so this runs only for a constant added
				// without one.
				Logger.logFault("ReportFactory", "We shouldn't be here! reportType: " + String.valueOf(reportType));
		}

		if (report == null)
		{
			return null;
		}
		
		if (!report.serialize())
		{
			return null;
		}
		
		return report;
	}
}
