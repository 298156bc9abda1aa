/*
 * Writes a JSON report of build settings as two nested objects, "client" then "common", inside one
 * top-level object. Nearly every value is a literal fixed in the code. Only api_app_id is
 * computed, by xor-decoding a byte constant through CommonUtils. Nothing is read from the context,
 * so every serialization gives the same content.
 */
package com.velnovel.android.mdm.client.common.report;

import android.content.Context;
import android.util.JsonWriter;

import com.velnovel.android.mdm.common.ByteConstants;
import com.velnovel.android.mdm.common.util.CommonUtils;

import java.io.IOException;

public final class BuildConfigurationReport extends JsonReport
{
	public BuildConfigurationReport(Context context)
	{
		super(context);
	}

	@Override
	protected final void writeJson(JsonWriter writer) throws IOException
	{
		writer.beginObject();

		writeClient(writer);
		writeCommon(writer);

		writer.endObject();
	}

	@Override
	public final String getFileName()
	{
		return "build_configuration.json";
	}

	// region - Private Methods -
	private static void writeCommon(JsonWriter writer) throws IOException
	{
		writer.name("common");

		writer.beginObject();

		{
	        // This is the one derived value: the byte constant is decoded again on each serialize
	        // call rather than kept as text.
	        writer.name("api_app_id").value(CommonUtils.xorDecode(ByteConstants.firstBytes));
	        writer.name("application_id").value("com.velnovel.android.mdm.common");
	        writer.name("build_type").value("release");
	        writer.name("debug").value(false);
	        writer.name("flavour").value("beta");
	        writer.name("force_tos_accepted").value(false);
	        writer.name("is_beta").value(true);
	        writer.name("is_sdk").value(false);
	        writer.name("join_shared_plan_uri_scheme").value("com.velnovel.mdm.invitation");
	        writer.name("narwhal_invitation_url_format").value("http://plans-qa.example:12715/plans/sharepin?group_pin=%s");
	        writer.name("narwhal_server").value("plans-qa.example");
	        writer.name("server_public_wifi_test_url").value("wifi-test.example/invalid_url_for_testing_public_wifi_access_points");
	        writer.name("service_api_key").value("com.velnovel.android.mdm.ApiKey");
		}

		writer.endObject();
	}

	/**
	 * Static and context-free, it only appends a name and an object, so the caller must already
	 * have opened the enclosing object before calling it.
	 */
	private static void writeClient(JsonWriter writer) throws IOException
	{
		writer.name("client");

		writer.beginObject();

		{
	        writer.name("allow_classic_summary").value(true);
	        writer.name("allow_create_shared_plan").value(true);
	        writer.name("allow_novel_summary").value(true);
	        writer.name("feedback_email").value("");
	        writer.name("privacy_policy_url").value("http://www.product-site.example/privacy-policy/");
	        writer.name("terms_of_use_url").value("http://www.product-site.example/disclaimer/");
	        writer.name("use_google_products").value(true);
	        writer.name("zendesk_url").value("https://helpdesk.example");
	        // Uses the long overload of JsonWriter.value, so the version code appears as a bare
	        // JSON number, not a string.
	        writer.name("version_code").value(1907091043L);
	        writer.name("version_name").value("");
		}

		writer.endObject();
	}
	// endregion
}
