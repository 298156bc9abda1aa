package com.lorsatia.appsupport.permission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.widget.Toast;

import com.velnovel.android.beta_mdm.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Watches the usage-stats app op and, once it is granted, shows a toast and opens the activity
 * named by targetClassName. The activity is held weakly so the watcher does not keep it alive.
 */
@SuppressLint("NewApi")
public final class UsageStatsWatcher
{
	private WeakReference<Activity> activityRef;
	private String targetClassName;
	private AppOpsManager.OnOpChangedListener listener;

	public UsageStatsWatcher(final String targetClassName,
							 final Activity activity)
	{
		this.targetClassName = targetClassName;
		activityRef = new WeakReference<>(activity);
	}

	public final void startWatching()
	{
		// Does nothing once the activity is gone or while a listener is already registered, so
		// repeated calls register at most one listener.
		if ( activityRef != null && activityRef.get() != null && listener == null)
		{
			final AppOpsManager appOps = (AppOpsManager) activityRef.get().getSystemService( Context.APP_OPS_SERVICE );

			if(appOps != null)
			{
				listener = new AppOpsManager.OnOpChangedListener()
				{
					@Override
					public void onOpChanged(final String op,
											final String packageName)
					{
						// Reacts only when the usage-stats op is now allowed for this process's
						// uid and the activity still exists.
						if ("android:get_usage_stats".equals(op) &&
							appOps.checkOpNoThrow(op, Process.myUid(), packageName) == AppOpsManager.MODE_ALLOWED &&
							UsageStatsWatcher.this.activityRef != null &&
							UsageStatsWatcher.this.activityRef.get() != null)
						{
							final Handler uiHandler = new Handler(Looper.getMainLooper());

							// The callback may arrive on another thread, so the toast and
							// startActivity are posted to the main looper.
							uiHandler.post( new Runnable()
							{
								@Override
								public void run()
								{
									String.format( Locale.CANADA,
												  "<-> onUapGranted(auto-return class: %s, Thread: %s)",
												  targetClassName,
												  Thread.currentThread().getName() );

									Toast.makeText( UsageStatsWatcher.this.activityRef.get(),
													UsageStatsWatcher.this.activityRef.get().getString(R.string.app_support_permission_granted),
													Toast.LENGTH_SHORT).show();

									try
									{
										final Class clazz = Class.forName( targetClassName );

										UsageStatsWatcher.this.activityRef.get().startActivity(new Intent(UsageStatsWatcher.this.activityRef.get(), clazz));
									}
									catch ( ClassNotFoundException exception )
									{
										String.format( Locale.CANADA,
													   "Could not find auto-return class %s",
													   targetClassName );
									}
								}
							});
						}

						// The listener unregisters itself after its first callback, even when that
						// callback was not a grant.
						appOps.stopWatchingMode( this );
					}
				};

				appOps.startWatchingMode( "android:get_usage_stats", null, listener);
			}
		}
	}

	public final void stopWatching()
	{
		if ( activityRef != null && activityRef.get() != null &&
			 listener != null)
		{
			final AppOpsManager appOps = (AppOpsManager) activityRef.get().getSystemService( Context.APP_OPS_SERVICE );

			if ( appOps != null )
			{
				appOps.stopWatchingMode( listener );
			}

			listener = null;
		}
	}
}
