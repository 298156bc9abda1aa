package com.velnovel.android.mdm.service.engine.common.debug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.velnovel.android.mdm.common.sdk.entities.AppMarketTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.AppVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Needs no service. Only the package manager lookup is used.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketTypeResolverTest {

    @Test
    public void anInstalledSuperAppIsStoredAsPseudo() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.velnovel.phoenix";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // The package must be installed for the resolver to find it. The AppVersion starts with no
        // market type.
        shadowOf(packageManager).installPackage(info);

        AppVersion version = new AppVersion();
        MarketTypeResolver.resolveMarketType(packageManager, info.packageName, version);
        assertEquals(AppMarketTypeEnum.Pseudo, version.getMarketType());
    }
}
