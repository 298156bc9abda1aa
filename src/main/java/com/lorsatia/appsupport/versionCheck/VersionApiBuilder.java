package com.lorsatia.appsupport.versionCheck;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

final class VersionApiBuilder
{
	private String baseUrl;
	private String host;
	private String protocol;
	private int port;

	VersionApiBuilder(final String host,
			 final String protocol,
			 final int port)
	{
		this.host = host;
		this.protocol = protocol;
		this.port = port;
		baseUrl = this.protocol + "://" + this.host + ":" + this.port + "/";
	}

	final VersionCheckApi build()
	{
		// A 30 s connect or 8 s read timeout, with no retry, ends in the caller's onFailure.
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout( 30, TimeUnit.SECONDS ).readTimeout( 8, TimeUnit.SECONDS )
				.retryOnConnectionFailure( false ).build();
		Retrofit retrofit = new Retrofit.Builder().baseUrl( baseUrl ).client( client ).addConverterFactory( GsonConverterFactory.create() ).build();
		return retrofit.create( VersionCheckApi.class );
	}
}
