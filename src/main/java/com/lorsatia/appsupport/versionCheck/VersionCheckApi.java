package com.lorsatia.appsupport.versionCheck;

import retrofit2.Call;
import retrofit2.http.GET;

public interface VersionCheckApi
{
	/**
	 * A relative path, so it is appended to the base URL's trailing slash.
	 */
	@GET("api/v1/mdmapp/latest_version/")
	Call<UpdateResponse> getLatestVersion();
}
