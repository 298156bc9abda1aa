/*
 * Selects which report ReportFactory.create builds; each constant has a case there.
 */
package com.velnovel.android.mdm.client.common.report;

public enum ReportType
{
	BuildConfiguration,
	AppsFlyer,
	Leanplum,
	Network,
}
