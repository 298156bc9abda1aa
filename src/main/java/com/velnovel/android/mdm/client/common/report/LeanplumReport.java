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
			RemoteConfig remoteConfig = RemoteConfigManager.getRemoteConfig();
			
	        writer.name("appsWithoutUsageAccessStyle").value(remoteConfig.getSampleRate());
	        writer.name("appUsageAccessSkipSecondPopup").value(remoteConfig.getEnabled());
	        writer.name("onboardingQuestionnaireExistingUserSurveyID").value(remoteConfig.getSessionLimit());
	        writer.name("onboardingQuestionnaireNewUserSurveyID").value(remoteConfig.getPollInterval());
	        writer.name("startSurveyButtonTextID").value(remoteConfig.getPriority());
	        writer.name("startSurveyDescriptionID").value(remoteConfig.getReadTimeout());
	        writer.name("startSurveyTitleID").value(remoteConfig.getConnectTimeout());
	        writer.name("suppressAutoUsageAccessPopup").value(remoteConfig.getDebugMode());
	        writer.name("usagePermissionPopupVersion").value(remoteConfig.getMaxAttempts());
	        writer.name("usagePermissionSummaryNotificationStyle").value(remoteConfig.getBatchSize());
	        writer.name("defaultHourlyCollapsingDuration").value(remoteConfig.getEndpointUrl());
		}
		writer.endObject();
	}
	
	private static void writeOverrides(JsonWriter writer) throws IOException
	{
		writer.name("overrides");

		writer.beginObject();
		{
			RemoteConfig remoteConfig = RemoteConfigManager.getCachedRemoteConfig();

	        writer.name("appsWithoutUsageAccessStyle").value(remoteConfig.getSampleRate());
	        writer.name("appUsageAccessSkipSecondPopup").value(remoteConfig.getEnabled());
	        writer.name("onboardingQuestionnaireExistingUserSurveyID").value(remoteConfig.getSessionLimit());
	        writer.name("onboardingQuestionnaireNewUserSurveyID").value(remoteConfig.getPollInterval());
	        writer.name("startSurveyButtonTextID").value(remoteConfig.getPriority());
	        writer.name("startSurveyDescriptionID").value(remoteConfig.getReadTimeout());
	        writer.name("startSurveyTitleID").value(remoteConfig.getConnectTimeout());
	        writer.name("suppressAutoUsageAccessPopup").value(remoteConfig.getDebugMode());
	        writer.name("usagePermissionPopupVersion").value(remoteConfig.getMaxAttempts());
	        writer.name("usagePermissionSummaryNotificationStyle").value(remoteConfig.getBatchSize());
	        writer.name("defaultHourlyCollapsingDuration").value(remoteConfig.getEndpointUrl());
		}
		writer.endObject();
	}
	
	// endregion
}
