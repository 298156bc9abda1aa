package com.lorsatia.appsupport.versionCheck;

import android.os.PersistableBundle;

/**
 * Holds resource names, not ids; they are resolved when the notification is built.
 */
public final class VersionDescriptor
{
	private String titleName;
	private String descriptionName;
	private String backgroundColorName;
	private String iconName;

	public VersionDescriptor(final PersistableBundle jobParams)
	{
		// A null bundle leaves every name null, yet the descriptor itself still counts as
		// configured.
		if ( jobParams != null )
		{
			titleName = jobParams.getString( "new_version_title_name" );
			descriptionName = jobParams.getString( "new_version_description_name" );
			backgroundColorName = jobParams.getString( "background_color_name" );
			iconName = jobParams.getString( "default_notification_icon_name" );
		}
	}

	final String getTitleName()
	{
		return titleName;
	}

	final String getDescriptionName()
	{
		return descriptionName;
	}

	final String getBackgroundColorName()
	{
		return backgroundColorName;
	}

	final String getIconName()
	{
		return iconName;
	}
}
