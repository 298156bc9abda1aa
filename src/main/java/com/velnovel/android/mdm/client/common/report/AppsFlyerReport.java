/*
 * Writes a JSON report holding one nested object with the app's store link and store channel, both
 * read from AppUtils through the context kept by the base class.
 */
package com.velnovel.android.mdm.client.common.report;

import android.content.Context;
import android.util.JsonWriter;

import com.velnovel.android.mdm.client.common.utils.AppUtils;

import java.io.IOException;

public final class AppsFlyerReport extends JsonReport
{
	public AppsFlyerReport(Context context)
	{
		super(context);
	}

	@Override
	protected final void writeJson(JsonWriter writer) throws IOException
	{
		writer.beginObject();

		writeAppsFlyer(writer);

		writer.endObject();
	}

	@Override
	public final String getFileName()
	{
		return "apps_flyer.json";
	}

	private void writeAppsFlyer(JsonWriter writer) throws IOException
	{
		writer.name("apps_flyer");
		writer.beginObject();

		// Both values are read when serialize runs, not when the report is constructed.
		writer.name("app_store_link").value(AppUtils.getStoreUrl(context));
		writer.name("app_store_channel").value(AppUtils.getChannel(context));

		writer.endObject();
	}
}
