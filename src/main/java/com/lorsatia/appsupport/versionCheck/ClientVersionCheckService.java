package com.lorsatia.appsupport.versionCheck;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lorsatia.appsupport.util.AppUtil;
import com.lorsatia.appsupport.util.ResourceUtil;
import com.lorsatia.appsupport.util.StringUtil;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Periodic job that fetches the latest version from the server and posts a notification when it is
 * newer than the installed one.
 */
public class ClientVersionCheckService
		extends JobService
{
	/**
	 * Vibration timings in milliseconds, alternating pause and vibrate, starting with a pause.
	 */
	private static final long[] vibratePattern = new long[]
										  {100, 80, 120, 50, 150, 50, 350, 300};

	/**
	 * Static so the static methods can read it; it is set in onStartJob, so those methods must not
	 * run before a job has started.
	 */
	private static SharedPreferences prefs;
	private JobParameters jobParams;
	private VersionCheckApi versionApi;
	private NotificationManagerCompat notificationManager;

	private String angelfishServer;
	private String guid;
	private VersionDescriptor descriptor;
	private String serverProtocol;
	private int serverPort;
	private long checkInterval;

	/** Job id of the version check; differs from the app's other job ids. */
	public static final int JOB_ID = 13375;

	/**
	 * Schedules the daily version check against the server named by the system property
	 * mdm.server.url; without it no version server is known and nothing is scheduled. A check
	 * already scheduled is left as it is, so its period is not reset.
	 */
	public static void schedule(final Context context, final String guid)
	{
		// The default "" parses to a Uri with no host, so nothing is scheduled.
		final Uri server = Uri.parse( System.getProperty( "mdm.server.url", "" ) );
		final JobScheduler scheduler = (JobScheduler) context.getSystemService( Context.JOB_SCHEDULER_SERVICE );

		// Any pending job with this id causes a return, even one scheduled with another server or
		// guid.
		for ( final JobInfo pending : scheduler.getAllPendingJobs() )
		{
			if ( pending.getId() == JOB_ID )
			{
				return;
			}
		}

		if ( server.getHost() != null )
		{
			final PersistableBundle notificationDescriptor = new PersistableBundle();
			notificationDescriptor.putString( "new_version_title_name", "version_notification_title" );
			notificationDescriptor.putString( "new_version_description_name", "version_notification_description" );
			notificationDescriptor.putString( "background_color_name", "version_notification_background" );
			notificationDescriptor.putString( "default_notification_icon_name", "ic_stat_version_update" );

			// 86400000 ms is 24 hours.
			final long interval = 86400000L;
			final PersistableBundle extras = new PersistableBundle();
			extras.putString( "guid", guid );
			extras.putPersistableBundle( "notification_descriptor", notificationDescriptor );
			extras.putString( "angelfish_server", server.getHost() );
			extras.putString( "angelfish_server_protocol", server.getScheme() );
			extras.putInt( "angelfish_server_port", server.getPort() != -1 ? server.getPort() : 443 );
			extras.putLong( "version_check_interval", interval );

			final JobInfo job = new JobInfo.Builder( JOB_ID, new ComponentName( context, ClientVersionCheckService.class ) )
					.setExtras( extras )
					.setPeriodic( interval )
					.setRequiredNetworkType( JobInfo.NETWORK_TYPE_ANY )
					.build();
			scheduler.schedule( job );
		}
	}

	@Override
	public boolean onStartJob(final JobParameters params)
	{
		boolean returnValue = false;
		// Assigned before anything else in the job reads the preferences.
		prefs = getSharedPreferences( "app_version_preference", Context.MODE_PRIVATE );

		if ( params != null )
		{
			jobParams = params;
			PersistableBundle extras = jobParams.getExtras();
			guid = extras.getString( "guid" );
			descriptor = new VersionDescriptor( extras.getPersistableBundle( "notification_descriptor" ) );
			angelfishServer = extras.getString( "angelfish_server" );
			serverProtocol = extras.getString( "angelfish_server_protocol" );
			serverPort = extras.getInt( "angelfish_server_port", 443 );
			// 300000 ms, i.e. 5 minutes, applies only when the extra is missing.
			checkInterval = extras.getLong( "version_check_interval", 300000L );

			if ( isConfigured() )
			{
				versionApi = new VersionApiBuilder( angelfishServer, serverProtocol, serverPort ).build();
				checkForUpdate();
				// true tells the system that work goes on asynchronously; both network callbacks
				// call jobFinished. false ends the job at once.
				returnValue = true;
			}
		}

		return returnValue;
	}

	@Override
	public boolean onStopJob(final JobParameters params)
	{
		// The interrupted run is not retried; the periodic schedule still applies.
		return false;
	}

	private void checkForUpdate()
	{
		final UpdateRequest updateRequest = buildRequest( guid );
		Boolean.valueOf( updateRequest.isInstallerPackagePresent() );
		final Call<UpdateResponse> call = versionApi.getLatestVersion();
		call.enqueue( new Callback<UpdateResponse>()
		{
			public void onResponse(final Call<UpdateResponse> call,
								   final Response<UpdateResponse> response)
			{
				try
				{
					// Status codes without their own constant map to Unknown and never trigger a
					// notification.
					ServerResponseCodeEnum responseCode = ServerResponseCodeEnum.fromCode( response.code() );
					String.format( Locale.CANADA, "<--> onResponse(%s)", responseCode.name() );

					// Retrofit gives a body only for 2xx responses, so only those are stored, but
					// only 200 goes on to the notification check.
					if ( response.body() != null )
					{
						storeServerResponse( response.body() );
					}

					if ( responseCode == ServerResponseCodeEnum.Ok )
					{
						notifyIfNewVersionAvailable();
					}
				}
				catch ( IllegalArgumentException exception )
				{
					new StringBuilder( "Parser error. " ).append( exception.getMessage() );
				}

				// No retry is requested; the next attempt is the next period.
				jobFinished( jobParams, false );
			}

			public void onFailure(final Call<UpdateResponse> call,
								  final Throwable throwable)
			{
				jobFinished( jobParams, false );
			}
		} );
	}

	private UpdateRequest buildRequest(final String guid)
	{
		String.format( Locale.CANADA, "--> buildCheckForUpdateRequest(GUID: %s)", guid );
		UpdateRequest updateRequest = new UpdateRequest();
		String versName = "";
		String installerPackage = "";
		updateRequest.setOsVersion( "Android OS " + android.os.Build.VERSION.RELEASE );

		try
		{
			versName = getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName;
		}
		catch ( final PackageManager.NameNotFoundException e )
		{
			e.getMessage();
		}

		updateRequest.setMdmVersion( versName );
		updateRequest.setMdmPackage( getPackageName() );
		installerPackage = AppUtil.getInstallerPackageName( this, getPackageName() );
		updateRequest.setInstallerPackage( installerPackage );

		// The presence flag is set only for a non-empty installer name; otherwise it keeps its
		// default.
		if ( !StringUtil.isEmpty( installerPackage ) )
		{
			updateRequest.setInstallerPackagePresent( AppUtil.isPackageInstalled( this, installerPackage ) );
		}

		updateRequest.setDefaultInstallerPackage( AppUtil.getMarketPackageName( this ) );
		updateRequest.setGuid( guid );

		return updateRequest;
	}

	private void notifyIfNewVersionAvailable()
	{
		// The ignore flag is cleared again by storeServerResponse when the server reports a
		// different version.
		if ( !prefs.getBoolean( "ignore_version_update", false ) )
		{
			String localMdmVersion = "";
			String latestMdmVersion;
			String lastPromotedVersion;
			long lastNotificationTime;
			long timeNow;
			long timeSinceLastNotification;

			try
			{
				localMdmVersion = getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName;
			}
			catch ( final PackageManager.NameNotFoundException e )
			{
				e.getMessage();
			}

			latestMdmVersion = prefs.getString( "latest_mdm_version_display_name", "" );
			lastPromotedVersion = prefs.getString( "last_promoted_version", "" );
			lastNotificationTime = prefs.getLong( "last_app_update_system_notification_time", 0L );
			timeNow = System.currentTimeMillis();
			timeSinceLastNotification = timeNow - lastNotificationTime;
			// 604800000 ms is 7 days. A negative gap, from the clock moving back, counts as
			// outside the week.
			boolean isWithinOneWeek = timeSinceLastNotification < 604800000 && timeSinceLastNotification >= 0 ? true : false;

			// The same version was already promoted less than a week ago.
			boolean wasRecentlyPromoted = lastPromotedVersion.equalsIgnoreCase( latestMdmVersion ) && isWithinOneWeek;

			// Example: "3.1" promoted 3 days ago and still the latest gives no notification; after
			// 8 days it is shown again.
			if ( !wasRecentlyPromoted && AppUtil.isVersionNewer( latestMdmVersion, localMdmVersion ) )
			{
				prefs.edit().putString( "last_promoted_version", latestMdmVersion ).apply();
				prefs.edit().putBoolean( "app_update_available", true ).apply();
				prefs.edit().putLong( "last_app_update_system_notification_time", timeNow ).apply();
				showUpdateNotification();
			}
		}
	}

	protected static void storeServerResponse(final UpdateResponse updateResponse)
	{
		String latestMdmDispVersion = updateResponse.getLatestVersionDisplayString();
		String latestMdmInstallUri = updateResponse.getInstallUri();

		// Both fields are required; otherwise the stored preferences stay unchanged.
		if ( StringUtil.isEmpty( latestMdmDispVersion ) || StringUtil.isEmpty( latestMdmInstallUri ) )
		{
			new StringBuilder( "Ignore this update response due to missing fields. response: " ).append( updateResponse );
		}
		else
		{
			prefs.edit().putString( "latest_mdm_version_display_name", latestMdmDispVersion ).apply();
			String lastCheckedVersion = prefs.getString( "last_promoted_version", "" );

			// A version other than the last promoted one clears the ignore flag and the app
			// notification time. This comparison is case-sensitive, unlike the one in
			// notifyIfNewVersionAvailable.
			if ( !lastCheckedVersion.equals( latestMdmDispVersion ) )
			{
				prefs.edit().putLong( "last_app_update_app_notification_time", 0 ).apply();
				prefs.edit().putBoolean( "ignore_version_update", false ).apply();
			}

			prefs.edit().putString( "latest_mdm_install_uri", latestMdmInstallUri ).apply();
		}
	}

	private void showUpdateNotification()
	{
		final String title = ResourceUtil.getString( this, descriptor.getTitleName() );
		final int resourceId = ResourceUtil.getIdentifier( this, descriptor.getIconName(), "drawable" );
		final int bgColor = ResourceUtil.getColor( this, descriptor.getBackgroundColorName() );
		final String description = ResourceUtil.getString( this, descriptor.getDescriptionName() );
		final NotificationCompat.Builder notificationBuilder = buildNotification( this );
		notificationBuilder.setTicker( title );
		// Replaces the mipmap icon set in buildNotification with the drawable of the same name; a
		// missing drawable gives id 0.
		notificationBuilder.setSmallIcon( resourceId );
		notificationBuilder.setColor( bgColor );
		notificationBuilder.setStyle( new NotificationCompat.BigTextStyle().bigText( description ) );
		final PendingIntent pendingIntent = createInstallPendingIntent( this );
		notificationBuilder.setContentTitle( (CharSequence) title );
		notificationBuilder.setContentText( (CharSequence) description );
		notificationBuilder.setContentIntent( pendingIntent );
		// null replaces the vibrate pattern set in buildNotification.
		notificationBuilder.setVibrate( (long[]) null );
		// A fixed id, so a later update notification replaces the earlier one.
		getNotificationManager().notify( 13376, notificationBuilder.build() );
	}

	private NotificationCompat.Builder buildNotification(final Context context)
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			AppUtil.createNotificationChannel( context );
		}

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( context, "version.notification.channel.id" );
		notificationBuilder.setSmallIcon( ResourceUtil.getIdentifier( context, descriptor.getIconName(), "mipmap" ) );
		notificationBuilder.setWhen( System.currentTimeMillis() );
		notificationBuilder.setVibrate( vibratePattern );
		notificationBuilder.setAutoCancel( true );
		// 5 is DEFAULT_SOUND | DEFAULT_LIGHTS, 1 is VISIBILITY_PUBLIC and 2 is PRIORITY_MAX.
		notificationBuilder.setDefaults( 5 );
		notificationBuilder.setVisibility( 1 );
		notificationBuilder.setPriority( 2 );

		return notificationBuilder;
	}

	private static PendingIntent createInstallPendingIntent(final Context context)
	{
		// Without a stored install URI the intent carries an empty Uri.
		final Uri apkPackageUri = Uri.parse( prefs.getString( "latest_mdm_install_uri", "" ) );
		final Intent intent = new Intent( "android.intent.action.VIEW", apkPackageUri );
		final int intentId = 0;
		final int intentFlags = 0;
		PendingIntent intentToGo;

		try
		{
			intentToGo = PendingIntent.getActivity( context, intentId, intent, intentFlags );
		}
		catch ( ActivityNotFoundException exception )
		{
			final String url = "http://play.google.com/store/apps/details?id=" + context.getPackageName();
			final Uri uri = Uri.parse( url );
			intentToGo = PendingIntent.getActivity( context, intentId, new Intent( "android.intent.action.VIEW", uri ), intentFlags );
		}

		return intentToGo;
	}

	private NotificationManagerCompat getNotificationManager()
	{
		if ( notificationManager == null )
		{
			notificationManager = NotificationManagerCompat.from( this );
		}

		return notificationManager;
	}

	private boolean isConfigured()
	{
		// The port is not checked because it always has a default of 443.
		return guid != null && descriptor != null && angelfishServer != null && serverProtocol != null;
	}
}
