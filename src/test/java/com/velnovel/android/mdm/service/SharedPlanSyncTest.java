package com.velnovel.android.mdm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorsatia.tbird.ShadowTetheringManager;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.common.sdk.IAsyncService;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.implementation.AsyncHandler;
import com.velnovel.android.mdm.common.sdk.implementation.Callback;
import com.velnovel.android.mdm.common.sdk.implementation.EngineEventListener;
import com.velnovel.android.mdm.common.sdk.enums.AsyncMessageEnum;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.service.engine.manager.sharedPlan.SharedPlanManager;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;

import localserver.LocalServer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class SharedPlanSyncTest {

    private ServiceController<MyDataManagerService> controller;
    private final BlockingQueue<SharedPlanResponse> responses = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        controller.destroy();
        Callback.getInstance().setHandler(AsyncHandler.getInstance());
        EngineEventListener.getInstance().setHandler(AsyncHandler.getInstance());
        LocalServer.stop();
        LocalServer.reset();
    }

    private final BlockingQueue<ServerResponseCodeEnum> usageUpdates = new LinkedBlockingQueue<>();
    private Handler handler;

    private Callback callback() {
        HandlerThread thread = new HandlerThread("responses");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj instanceof SharedPlanResponse) {
                    responses.add((SharedPlanResponse) msg.obj);
                } else if (msg.what == AsyncMessageEnum.SharedPlanUsageUpdated.toMessageCode()) {
                    usageUpdates.add((ServerResponseCodeEnum) msg.obj);
                }
            }
        };
        return Callback.getInstance().setHandler(handler);
    }

    private ServerResponseCodeEnum usageUpdate() throws InterruptedException {
        ServerResponseCodeEnum code = usageUpdates.poll(20, TimeUnit.SECONDS);
        assertNotNull("usage update", code);
        return code;
    }

    private ServerResponseCodeEnum next() throws InterruptedException {
        SharedPlanResponse response = responses.poll(20, TimeUnit.SECONDS);
        assertNotNull("plan server answered", response);
        return response.getServerResponseCode();
    }

    @Test
    public void aSecondDeviceJoinsTheAppsGroupWithThePinAndTheServerSumsTheirUsage() throws Exception {
        LocalServer.start();
        controller = ServiceTestSupport.start();
        ISyncService sync = ServiceTestSupport.bindSync(controller.get());
        IAsyncService async = ServiceTestSupport.bindAsync(controller.get());
        Callback cb = callback();
        sync.registerEventListener(EngineEventListener.getInstance().setHandler(handler));
        sync.acceptTermsOfService(true);
        sync.updateSharedPlanDeviceAndUserDisplayName("Me");

        async.sendGroupCreateRequest(sync.fetchPreference("guid", ""), cb);
        assertEquals(ServerResponseCodeEnum.Ok, next());
        SharedPlanGroup group = sync.fetchSharedPlanDevice().getSharedPlanUser().getSharedPlanGroup();
        assertTrue(group.getAmGroupOwner());

        Phone phone = new Phone("0123456789abcdef0123456789abcdef", "310-260-0123456789abcdef0123456789abcdef");
        phone.join(group.getGroupPin());
        phone.report(5000);

        SharedPlanPlanConfig plan = sync.fetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile);
        plan.setIsConfigured(true);
        assertTrue(sync.updateSharedPlanConfig(plan));
        assertTrue(sync.getIsSharedPlanActive());
        Usage usage = new Usage();
        usage.setPlanConfig(sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0));
        usage.setUsageCategory(UsageCategoryEnum.Data);
        usage.setAppVersion(sync.fetchAllAppVersions().get(0));
        usage.setUsageTimestamp(new Date());
        usage.setIngressUsage(3000);
        usage.setEgressUsage(500);
        PersistentStoreManager.getInstance().createUsage(usage);

        async.sendStatsReportRequest(cb);
        assertEquals(ServerResponseCodeEnum.Ok, next());
        async.sendGenericSyncRequest(false); // group details, then the group's stats
        assertEquals(ServerResponseCodeEnum.Ok, usageUpdate());

        assertEquals(2, sync.fetchAllSharedPlanDevices().size());
        long now = System.currentTimeMillis();
        async.fetchUsageForSharedPlanGroup("test", group, now - 40L * 86400000L, now + 3600000L, cb);
        assertEquals(8500L, (long) responses.poll(20, TimeUnit.SECONDS).getUsage());
    }

    @Test
    public void thePlanOfAGroupWithAPinIsSavedAfterAWifiStateChange() throws Exception {
        LocalServer.start();
        controller = ServiceTestSupport.start();
        ISyncService sync = ServiceTestSupport.bindSync(controller.get());
        IAsyncService async = ServiceTestSupport.bindAsync(controller.get());
        sync.acceptTermsOfService(true);
        sync.updateSharedPlanDeviceAndUserDisplayName("Me");
        async.sendGroupCreateRequest(sync.fetchPreference("guid", ""), callback());
        assertEquals(ServerResponseCodeEnum.Ok, next());
        SharedPlanPlanConfig plan = sync.fetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile);

        // as the network context monitor tells its listeners, while the plan screen is open
        SharedPlanManager.getInstance().onWifiStateChanged();
        plan.setIsConfigured(true);
        assertTrue(sync.updateSharedPlanConfig(plan));
        assertTrue(sync.fetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile).getIsConfigured());
    }

    @Test
    public void creatingAGroupWhileTheServerIsDownFailsAndLeavesNoSharedPlan() throws Exception {
        LocalServer.start();
        LocalServer.stop();
        controller = ServiceTestSupport.start();
        ISyncService sync = ServiceTestSupport.bindSync(controller.get());
        IAsyncService async = ServiceTestSupport.bindAsync(controller.get());

        async.sendGroupCreateRequest(sync.fetchPreference("guid", ""), callback());
        SharedPlanResponse failed = responses.poll(20, TimeUnit.SECONDS);
        assertNotNull("the handler called back", failed);
        assertFalse(failed.getWasSuccessful());
        assertEquals(ServerResponseCodeEnum.Unknown, failed.getServerResponseCode());
        assertTrue(sync.getRemoteRequestComplete());
        assertNull(sync.fetchSharedPlanDevice().getSharedPlanUser().getSharedPlanGroup().getServerGroupId());
    }

    @Test
    public void anUnknownPinAndARemovedDeviceGetTheServersErrorAnswers() throws Exception {
        LocalServer.start();
        Phone owner = new Phone("fedcba9876543210fedcba9876543210", "310-260-fedcba9876543210fedcba9876543210");
        String pin = owner.createGroup("owner-password");
        controller = ServiceTestSupport.start();
        ISyncService sync = ServiceTestSupport.bindSync(controller.get());
        IAsyncService async = ServiceTestSupport.bindAsync(controller.get());
        Callback cb = callback();
        String guid = sync.fetchPreference("guid", "");
        sync.updateSharedPlanDeviceAndUserDisplayName("Me");

        async.sendGroupFetchServerIdOnlyRequestWithPin(pin.equals("000000") ? "000001" : "000000", cb);
        assertEquals(ServerResponseCodeEnum.NotFound, next());

        async.sendGroupFetchServerIdOnlyRequestWithPin(pin, cb);
        assertEquals(ServerResponseCodeEnum.Ok, next());
        async.sendGroupFetchRequestWithPin(guid, pin, cb);
        assertEquals(ServerResponseCodeEnum.Ok, next());
        async.sendCombinedJoinAndRegisterRequest(cb);
        assertEquals(ServerResponseCodeEnum.Ok, next());
        assertFalse(sync.fetchSharedPlanDevice().getSharedPlanUser().getSharedPlanGroup().getAmGroupOwner());
        async.sendStatsReportRequest(cb);
        assertEquals(ServerResponseCodeEnum.Ok, next());

        owner.removeOtherDevices("owner-password");
        async.sendStatsReportRequest(cb);
        assertEquals(ServerResponseCodeEnum.NotFound, next());
    }

    @Test
    public void aPlanListLedByAnInterfaceTypeUnknownHereStillGivesTheMobilePlan() throws Exception {
        LocalServer.start();
        Phone owner = new Phone("fedcba9876543210fedcba9876543210", "310-260-fedcba9876543210fedcba9876543210");
        String pin = owner.createGroup("owner-password", "[{\"interface_type\":\"satellite\"},%s]");
        controller = ServiceTestSupport.start();
        ISyncService sync = ServiceTestSupport.bindSync(controller.get());
        IAsyncService async = ServiceTestSupport.bindAsync(controller.get());
        sync.updateSharedPlanDeviceAndUserDisplayName("Me");

        async.sendGroupFetchRequestWithPin(sync.fetchPreference("guid", ""), pin, callback());
        assertEquals(ServerResponseCodeEnum.Ok, next());
        assertEquals(2000000000L, sync.fetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile).getUsageLimit());
    }

    /** Another handset: talks to the plan server as the app's handlers do, with its own 32 + 40 character ids. */
    public static final class Phone {
        private final OkHttpClient http = new OkHttpClient();
        private final String deviceId;
        private final String simId;
        private String groupId;

        public Phone(String deviceId, String simId) {
            this.deviceId = deviceId;
            this.simId = simId;
        }

        JsonObject call(String method, String path, JsonObject body) throws Exception {
            Request.Builder request = new Request.Builder().url(System.getProperty("mdm.server.url") + "/plans/" + path);
            request.method(method, body == null ? null
                    : RequestBody.create(MediaType.get("application/json; charset=utf-8"), body.toString()));
            try (Response response = http.newCall(request.build()).execute()) {
                assertEquals(path, 200, response.code());
                String text = response.body().string();
                return text.isEmpty() ? null : JsonParser.parseString(text).getAsJsonObject();
            }
        }

        public String createGroup(String password) throws Exception {
            return createGroup(password, "%s");
        }

        /** planConfig: the plan config as sent, with %s standing for the mobile plan. */
        public String createGroup(String password, String planConfig) throws Exception {
            String start = DateUtils.formatHourKey(DateUtils.getCurrentMonthStart());
            JsonObject plan = new JsonObject();
            plan.addProperty("interface_type", "mobile");
            plan.addProperty("usage_limit", 2000000000L);
            plan.addProperty("usage_limit_adjustment", 0);
            plan.addProperty("usage_limit_adjustment_date", start);
            plan.addProperty("interval_type", "month");
            plan.addProperty("interval_count", 1);
            plan.addProperty("is_recurring", true);
            plan.addProperty("start_date", start);
            JsonObject group = ids();
            group.addProperty("user_display_name", "Owner");
            group.addProperty("device_display_name", "Owner's phone");
            group.addProperty("admin_password", password);
            group.addProperty("plan_config", String.format(planConfig, plan));
            JsonObject created = call("POST", "group", group);
            groupId = created.get("group_id").getAsString();
            return created.get("group_pin").getAsString();
        }

        public void join(String pin) throws Exception {
            groupId = call("GET", "group?group_pin=" + pin, null).get("group_id").getAsString();
            JsonObject user = new JsonObject();
            user.addProperty("group_id", groupId);
            user.addProperty("user_display_name", "Second");
            String userId = call("POST", "user", user).get("user_id").getAsString();
            JsonObject device = ids();
            device.addProperty("user_id", userId);
            device.addProperty("device_display_name", "Second phone");
            call("PUT", "device", device);
        }

        void report(long bytes) throws Exception {
            JsonObject usage = new JsonObject();
            usage.addProperty("mobile_usage", bytes);
            usage.addProperty("wifi_usage", 0);
            usage.addProperty("roaming_usage", 0);
            JsonObject entries = new JsonObject();
            entries.add(DateUtils.formatHourKey(new Date()), usage);
            JsonObject report = ids();
            report.add("entries", entries);
            call("PUT", "detail", report);
        }

        /** As the group's owner, removes every device but its own, by the ids the server lists. */
        void removeOtherDevices(String password) throws Exception {
            JsonObject group = call("GET", "group?group_id=" + groupId + "&admin_password=" + password, null);
            for (JsonElement user : group.getAsJsonArray("users")) {
                for (String key : user.getAsJsonObject().getAsJsonObject("devices").keySet()) {
                    if (!key.equals(deviceId + simId)) {
                        String device = StringUtils.left(key, 32);
                        String sim = StringUtils.lastFortyChars(key);
                        call("DELETE", "device?group_id=" + groupId + "&device_id=" + device + "&sim_id=" + sim
                                + "&admin_password=" + password, null);
                    }
                }
            }
        }

        private JsonObject ids() {
            JsonObject ids = new JsonObject();
            ids.addProperty("group_id", groupId);
            ids.addProperty("device_id", deviceId);
            ids.addProperty("sim_id", simId);
            return ids;
        }
    }
}
