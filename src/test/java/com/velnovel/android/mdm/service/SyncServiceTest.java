package com.velnovel.android.mdm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.RuleTypeEnum;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Round trips through the ISyncService of a started service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class SyncServiceTest {

    private ServiceController<MyDataManagerService> controller;

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void savesAndReadsPlansAlertRulesAndPreferences() throws Exception {
        controller = ServiceTestSupport.start();
        ISyncService sync = ServiceTestSupport.bindSync(controller.get());

        // Assumes the store already holds at least one mobile plan.
        PlanConfig plan = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        plan.setUsageLimit(2000000000L);
        assertTrue(sync.updatePlan(plan));
        // Read back from the store, not from the edited object.
        assertEquals(2000000000L, sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0).getUsageLimit());

        AlertRule rule = new AlertRule();
        rule.setRuleName("half");
        rule.setPlanConfig(plan);
        rule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
        rule.setThreshold(1000000000L);
        rule.setEnabled(true);
        rule.setIntervalType(IntervalTypeEnum.Monthly);
        // The plan may carry other rules, so the saved one is looked up by name and threshold.
        assertTrue(sync.addAlertRuleToPlan(rule));
        List<AlertRule> rules = sync.fetchAlertRulesForPlan(plan);
        boolean found = false;
        for (AlertRule saved : rules) {
            // 1,000,000,000 is half of the 2,000,000,000 limit set above.
            found |= "half".equals(saved.getRuleName()) && saved.getThreshold() == 1000000000L;
        }
        assertTrue(found);

        assertTrue(sync.updatePreference("wifi_alignment", "mobile"));
        assertEquals("mobile", sync.fetchPreference("wifi_alignment", ""));
    }
}
