/*
 * Writes a JSON report of remote configuration. It starts with a flag saying whether
 * RemoteConfigManager has started. The same eleven settings then appear twice: under "defaults",
 * taken from getRemoteConfig, and under "overrides", taken from getCachedRemoteConfig. Both blocks
 * use identical keys, so adding a setting means adding it to both methods. All reads go through
 * static RemoteConfigManager calls, and the context is not used.
 */
package com.velnovel.android.mdm.client.common.report;

import android.content.Context;
import android.util.JsonWriter;

import com.velnovel.android.mdm.client.common.utils.RemoteConfig;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;

import java.io.IOException;

public final class LeanplumReport extends JsonReport
{
	public LeanplumReport(Context context)
	{
		super(context);
	}

	@Override
	protected final void writeJson(JsonWriter writer) throws IOException
	{
		writer.beginObject();

		// The key name differs from the call, but the value is exactly
		// RemoteConfigManager.isStarted().
		writer.name("isVariablesSynced").value(RemoteConfigManager.isStarted());

		writeDefaults(writer);
		writeOverrides(writer);

		writer.endObject();
	}

	@Override
	public final String getFileName()
	{
		return "leanplum.json";
	}

	// region - Private Methods -

	private static void writeDefaults(JsonWriter writer) throws IOException
	{
		writer.name("defaults");

		writer.beginObject();
		{
			// If getRemoteConfig returns null, the first getter call throws. serialize catches it
			// and returns false, so ReportFactory returns null instead of a report.
			RemoteConfig remoteConfig = RemoteConfigManager.getRemoteConfig();
			
	        writer.name("appsWithoutUsageAccessStyle").value(remoteConfig.getAppsWithoutUsageAccessStyle());
	        writer.name("appUsageAccessSkipSecondPopup").value(remoteConfig.getAppUsageAccessSkipSecondPopup());
	        writer.name("onboardingQuestionnaireExistingUserSurveyID").value(remoteConfig.getOnboardingQuestionnaireExistingUserSurveyID());
	        writer.name("onboardingQuestionnaireNewUserSurveyID").value(remoteConfig.getOnboardingQuestionnaireNewUserSurveyID());
	        writer.name("startSurveyButtonTextID").value(remoteConfig.getStartSurveyButtonTextID());
	        writer.name("startSurveyDescriptionID").value(remoteConfig.getStartSurveyDescriptionID());
	        writer.name("startSurveyTitleID").value(remoteConfig.getStartSurveyTitleID());
	        writer.name("suppressAutoUsageAccessPopup").value(remoteConfig.getSuppressAutoUsageAccessPopup());
	        writer.name("usagePermissionPopupVersion").value(remoteConfig.getUsagePermissionPopupVersion());
	        writer.name("usagePermissionSummaryNotificationStyle").value(remoteConfig.getUsagePermissionSummaryNotificationStyle());
	        // Each getter's return type picks the matching JsonWriter.value overload, and that
	        // overload decides how the value appears in the JSON.
	        writer.name("defaultHourlyCollapsingDuration").value(remoteConfig.getDefaultHourlyCollapsingDuration());
		}
		writer.endObject();
	}
	
	private static void writeOverrides(JsonWriter writer) throws IOException
	{
		writer.name("overrides");

		writer.beginObject();
		{
			// Same shape as the defaults block but read from the cached config, so comparing the
			// two objects shows where the cached values differ.
			RemoteConfig remoteConfig = RemoteConfigManager.getCachedRemoteConfig();

	        writer.name("appsWithoutUsageAccessStyle").value(remoteConfig.getAppsWithoutUsageAccessStyle());
	        writer.name("appUsageAccessSkipSecondPopup").value(remoteConfig.getAppUsageAccessSkipSecondPopup());
	        writer.name("onboardingQuestionnaireExistingUserSurveyID").value(remoteConfig.getOnboardingQuestionnaireExistingUserSurveyID());
	        writer.name("onboardingQuestionnaireNewUserSurveyID").value(remoteConfig.getOnboardingQuestionnaireNewUserSurveyID());
	        writer.name("startSurveyButtonTextID").value(remoteConfig.getStartSurveyButtonTextID());
	        writer.name("startSurveyDescriptionID").value(remoteConfig.getStartSurveyDescriptionID());
	        writer.name("startSurveyTitleID").value(remoteConfig.getStartSurveyTitleID());
	        writer.name("suppressAutoUsageAccessPopup").value(remoteConfig.getSuppressAutoUsageAccessPopup());
	        writer.name("usagePermissionPopupVersion").value(remoteConfig.getUsagePermissionPopupVersion());
	        writer.name("usagePermissionSummaryNotificationStyle").value(remoteConfig.getUsagePermissionSummaryNotificationStyle());
	        // This key list must match writeDefaults key for key, or the two objects stop being
	        // directly comparable.
	        writer.name("defaultHourlyCollapsingDuration").value(remoteConfig.getDefaultHourlyCollapsingDuration());
		}
		writer.endObject();
	}
	
	// endregion
}
