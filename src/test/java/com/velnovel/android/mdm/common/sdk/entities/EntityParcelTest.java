package com.velnovel.android.mdm.common.sdk.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class EntityParcelTest {

    private static <T> T throughParcel(android.os.Parcelable value, android.os.Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void planConfigCrossesTheBinder() {
        MobileSubscriber subscriber = new MobileSubscriber();
        subscriber.setHashedIMSI("imsi-hash");
        PlanConfig plan = new PlanConfig();
        plan.setId(7);
        plan.setSubscriber(subscriber);
        plan.setPlanModeType(PlanModeTypeEnum.Roaming);
        plan.setUsageCategory(UsageCategoryEnum.Data);
        plan.setUsageLimit(5L << 30);
        plan.setIntervalType(IntervalTypeEnum.Weekly);
        plan.setIntervalCount(2);
        plan.setIsRecurring(true);
        plan.setIsConfigured(true);
        plan.setIsRollover(true);
        plan.setStartDate(new Date(1767225600000L));
        plan.setCost(9.5f);

        PlanConfig back = throughParcel(plan, PlanConfig.CREATOR);
        assertEquals(plan.toString(), back.toString());
        assertEquals("imsi-hash", back.getSubscriber().getHashedIMSI());
        assertEquals(PlanModeTypeEnum.Roaming, back.getPlanModeType());
        assertEquals(IntervalTypeEnum.Weekly, back.getIntervalType());
        assertEquals(5L << 30, back.getUsageLimit());
        assertEquals(1767225600000L, back.getStartDate().getTime());
        assertNull(back.getUsageLimitAdjustmentDate());
    }

    @Test
    public void usageResponseBringsItsUsageThroughTheMarshaller() {
        Usage first = new Usage();
        first.setUsageCategory(UsageCategoryEnum.Data);
        first.setUsageTimestamp(new Date(1767225600000L));
        first.setIngressUsage(1200);
        first.setEgressUsage(34);
        Usage second = new Usage();
        second.setUsageCategory(UsageCategoryEnum.Data);
        second.setUsageTimestamp(new Date(1767229200000L));
        second.setIngressUsage(80);

        UsageResponse response = new UsageResponse();
        response.setGuid("request-1");
        response.setContentType(UsageResponseTypeEnum.LocationUsage);
        response.setFilterType(UsageFilterEnum.NonZeroRatedOnly);
        response.setUsageCategory(UsageCategoryEnum.Data);
        response.setTotalUsage(1314);
        response.setLocationUsage(Arrays.asList(first, second));

        UsageResponse back = throughParcel(response, UsageResponse.CREATOR);
        assertEquals("request-1", back.getGuid());
        assertEquals(UsageResponseTypeEnum.LocationUsage, back.getContentType());
        assertEquals(UsageFilterEnum.NonZeroRatedOnly, back.getFilterType());
        assertEquals(1314, back.getTotalUsage());
        assertEquals(2, back.getLocationUsage().size());
        assertEquals(1234, back.getLocationUsage().get(0).getTotalUsage());
        assertEquals(1767229200000L, back.getLocationUsage().get(1).getUsageTimestamp().getTime());
    }

    @Test
    public void appVersionFromTheBinderIsFoundAmongTheKnownVersions() {
        App app = new App();
        app.setPackageName("com.example.mail");
        AppVersion version = new AppVersion();
        version.setApp(app);
        version.setVersionString("2.1");
        version.setLocale("en_US");
        version.setLocalizedDisplayName("Mail");
        version.setMarketType(AppMarketTypeEnum.Store);
        version.setInstallerPackage("com.android.vending");
        Set<AppVersion> known = new HashSet<>();
        known.add(version);

        AppVersion back = throughParcel(version, AppVersion.CREATOR);
        assertEquals(version, back);
        assertTrue(known.contains(back));
    }

    @Test
    public void locationKeepsItsAccuracyThroughTheParcel() {
        Location location = new Location(52520008, 13404954, 3);
        location.setAccuracy(25f);

        Location back = throughParcel(location, Location.CREATOR);
        assertEquals(25f, back.getAccuracy(), 0f);
        assertEquals(location, back);
    }
}
