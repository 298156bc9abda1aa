/*
 * Classifies an installed package by where it came from, as Pseudo, System, Oem, Store, SideLoaded
 * or Unknown, and writes the result onto the given IInstalledPackage. It first checks the
 * super-app list, then looks up the installer and its display label for packages that are not
 * super-apps. Last, it uses the package's ApplicationInfo flags and APK path to settle the type.
 * Each lookup swallows its own exceptions, so the method always returns normally with a market
 * type recorded.
 */
package com.velnovel.android.mdm.service.engine.common.debug;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.common.sdk.SuperApps;
import com.velnovel.android.mdm.common.sdk.entities.AppMarketTypeEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IInstalledPackage;

public final class MarketTypeResolver
{
    /**
     * Ascertain if the current package was loaded from an OEM, Pseudo, System, Store or from a SideLoaded source. 
     */
    public static void resolveMarketType(PackageManager packageManager, String packageName, IInstalledPackage installedPackageInfo)
    {
        // Unknown survives only when getApplicationInfo throws for a package that is not a
        // super-app; a super-app in that case keeps Pseudo.
        AppMarketTypeEnum appMarketType = AppMarketTypeEnum.Unknown;
        Logger.format("--> getMarketType(%s)", new Object[]{packageName});
        PackageInfo packageInfo;

        // Is it a super-app?
        SuperApps.SuperAppEnum[] superApps = SuperApps.SuperAppEnum.values();
        for (SuperApps.SuperAppEnum superApp : superApps)
        {
            // Case-sensitive exact match; the first matching enum constant ends the scan.
            if (superApp.getPackageName().equals(packageName))
            {
                appMarketType = AppMarketTypeEnum.Pseudo;
                break;
            }
        }

        // this is the installer
        String installer = null;

        // Determine the installer of the package unless it is a super-app
        if (appMarketType != AppMarketTypeEnum.Pseudo)
        {
            String installerLabel = null;
            try
            {
                // PackageManager returns null here when no installer is recorded for the package.
                installer = packageManager.getInstallerPackageName(packageName);
                
                // for the installer, get the app name
                if (!StringUtils.isEmpty(installer))
                {
                    packageInfo = packageManager.getPackageInfo(installer, 0);
                    installerLabel = getApplicationLabel(packageManager, packageInfo);                        
                }
            } catch (Exception ex)
            {
            }
            // If getPackageInfo fails after the installer is found, the installer name is still
            // stored but the label stays null. Super-apps never reach these setters.
            installedPackageInfo.setInstallerPackage(installer);
            installedPackageInfo.setInstallerLocalizedDisplayName(installerLabel);
        }

        try
        {
            // System or user?
            try
            {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                // The system flag wins over the super-app check, so a super-app installed as a
                // system app ends up as System or Oem, not Pseudo.
                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                {
                    String apkLocation = applicationInfo.sourceDir;
                    // For example, a sourceDir of "/data/app/x.apk" gives Oem and
                    // "/system/app/x.apk" gives System.
                    if (applicationInfo.sourceDir.startsWith("/data"))
                    {
                        appMarketType = AppMarketTypeEnum.Oem;
                    } else
                    {
                        appMarketType = AppMarketTypeEnum.System;
                    }
                } else
                {
                    // Is not a system app, so unless it is a super-app it either came from a store, or was side loaded.
                    if (appMarketType == AppMarketTypeEnum.Pseudo)
                    {
                        // A super-app keeps its Pseudo type.
                    } else if (StringUtils.isEmpty(installer))
                    {
                        // The installer is also empty when its lookup above threw before the
                        // assignment, so such packages count as SideLoaded.
                        appMarketType = AppMarketTypeEnum.SideLoaded;
                    } else
                    {
                        appMarketType = AppMarketTypeEnum.Store;
                    }
                }

            } catch (Exception ex)
            {
                // The market type stays at its earlier value, Unknown or Pseudo.
                Logger.logWarning("AppVersionController", Logger.format("Package [%s] not found", new Object[]{packageName}));
            }

        } finally
        {
            // Running this in finally records a market type even if an unchecked exception escapes
            // the block above.
            installedPackageInfo.setMarketType(appMarketType);
            Logger.format("<-- getMarketType(%s)", new Object[]{appMarketType.name()});
        }

    }
    
    /**
     * Returns the label as a String, or null after logging a warning when the lookup fails, for
     * example when info carries no applicationInfo.
     */
    public static String getApplicationLabel(PackageManager pm, PackageInfo info)
    {
        String appName = null;
        try
        {
            ApplicationInfo applicationInfo = info.applicationInfo;
            appName = pm.getApplicationLabel(applicationInfo).toString();
        } catch (Exception ex)
        {
            Logger.logWarning("AppVersionController", Logger.format("Failed to ascertain application label for [%s]", new Object[]{info.packageName}));
        }
        return appName;
    }
}
