/*
 * Has setters only, recording the installer package, its AppMarketTypeEnum market type and a
 * localized installer display name.
 */
package com.velnovel.android.mdm.common.sdk.interfaces;

import com.velnovel.android.mdm.common.sdk.entities.AppMarketTypeEnum;

public interface IInstalledPackage {
	
	public void setInstallerPackage(String pValue);
	public void setMarketType(AppMarketTypeEnum pValue);
	public void setInstallerLocalizedDisplayName(String pValue);
	
}
