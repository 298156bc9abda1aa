package com.velnovel.android.mdm.client.common.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.application.MyDataManagerApplication;
import com.velnovel.android.mdm.client.common.data.BasePeriod;
import com.velnovel.android.mdm.client.common.fragments.AlertRuleFragment;
import com.velnovel.android.mdm.client.common.interfaces.IAlertRuleListener;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.util.BinaryUnit;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.velnovel.android.mdm.common.util.PlanRule;

/**
 * This activity handles the custom alarms screen of a plan.
 */
public class AlarmsActivity extends DrawerActivity implements IAlertRuleListener
{
   /**
    * The plan type for this activity
    */
   private PlanModeTypeEnum planType;

   /** Flag to indicate if this is a shared plan */
   private boolean shared;

   /** The alarms fragment handles the lists display */
   private AlertRuleFragment alarmsFragment;

   /** Alert rule for the plan lower threshold */
   private IAlertRule planLowerRule;
   /** Alert rule for the plan upper threshold */
   private IAlertRule planUpperRule;
   /** Alert rule for the daily average threshold */
   private IAlertRule dailyRule;

   public AlarmsActivity()
   {
      super(R.string.PlansAndAlarms_Mobile_Header_CustomAlarms, true, false, R.layout.phone_layout_empty, false);
   }

   @Override
   protected void onCreate(Bundle savedInstance)
   {
      super.onCreate(savedInstance);

      hasDateHeader = false;
      legendVisible = false;
      progressEnabled = false;
      Bundle extras = savedInstance;
      if (extras == null)
         extras = getIntent().getExtras();
      if (extras != null)
      {
         // The saved state is read before the intent extras, so a restored activity keeps the plan
         // type it had rather than the one it was launched with.
         planType = (PlanModeTypeEnum) extras.get("PlanType");
         shared = extras.getBoolean("Shared");
      }
      else
      {
         // Without any extras the screen falls back to the mobile, non-shared plan.
         planType = PlanModeTypeEnum.Mobile;
         shared = false;
      }
      alarmsFragment = new AlertRuleFragment();
      // The fragment is added here, but it gets its rules only later in fetchData once the
      // engine is connected.
      getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, alarmsFragment).commit();
   }

   @Override
   protected void onPostCreate(Bundle savedInstance)
   {
      super.onPostCreate(savedInstance);

      // Plan types other than the three listed leave the default action bar title unchanged.
      switch (planType)
      {
         case Mobile:
            getSupportActionBar().setTitle(resources.getString(R.string.PlansAndAlarms_MobileAlarms));
            break;
         case Wifi:
            getSupportActionBar().setTitle(resources.getString(R.string.PlansAndAlarms_WiFiAlarms));
            break;
         case Roaming:
            getSupportActionBar().setTitle(resources.getString(R.string.PlansAndAlarms_RoamingAlarms));
            break;
         default:
            break;
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // Only the plan type is saved; on restore the shared flag reads as false from the saved
      // bundle.
      outState.putParcelable("PlanType", planType);
   }

   // ////////////////////////////////////////////////////////////
   // OVERRIDDEN BASE ACTIVITY METHODS
   // ////////////////////////////////////////////////////////////

   @Override
   final protected void fetchData()
   {

      // Make sure the application is bound to the service before doing anything
      if (checkEngineConnection())
      {
         //Get the plan config
         IPlanConfig planConfig = fetchPlanConfig(planType);

         // Get the alert rules for this config
         if (planConfig.getIsShared())
         {
            // Rules are fetched by their legacy key names; the shared and non-shared paths need
            // different config casts and calls, and the last argument is true in both.
            planLowerRule = syncFetchSharedPlanAlertRuleForSharedPlanByName((SharedPlanPlanConfig) planConfig, PlanRule.formatConfigRuleKey(planConfig, PlanRule.LEGACY_RULE_PLAN_LOWER), true);
            planUpperRule = syncFetchSharedPlanAlertRuleForSharedPlanByName((SharedPlanPlanConfig) planConfig, PlanRule.formatConfigRuleKey(planConfig, PlanRule.LEGACY_RULE_PLAN_UPPER), true);
            dailyRule = syncFetchSharedPlanAlertRuleForSharedPlanByName((SharedPlanPlanConfig) planConfig, PlanRule.formatConfigRuleKey(planConfig, PlanRule.LEGACY_RULE_DAILY), true);
         }
         else
         {
            planLowerRule = syncFetchAlertRuleForPlanByName((PlanConfig) planConfig, PlanRule.formatConfigRuleKey(planConfig, PlanRule.LEGACY_RULE_PLAN_LOWER), true);
            planUpperRule = syncFetchAlertRuleForPlanByName((PlanConfig) planConfig, PlanRule.formatConfigRuleKey(planConfig, PlanRule.LEGACY_RULE_PLAN_UPPER), true);
            dailyRule = syncFetchAlertRuleForPlanByName((PlanConfig) planConfig, PlanRule.formatConfigRuleKey(planConfig, PlanRule.LEGACY_RULE_DAILY), true);
         }
         // All three rules are passed together, in lower, upper, daily order.
         alarmsFragment.setRules(planLowerRule, planUpperRule, dailyRule);
      } // end if - checking for connectivity

      setActiveState(false);
   } // end fetchData()

   // ////////////////////////////////////////////////////////////
   // IMPLEMENTED BASE ACTIVITY METHODS
   // ////////////////////////////////////////////////////////////

   @Override
   protected final boolean onComplete()
   {
      // Not used for this Activity
      return false;
   }

   @Override
   protected final BasePeriod updateLastActivityFlag()
   {
      // Not needed for this Activity
      return null;
   }

   // ////////////////////////////////////////////////////////////
   // IMPLEMENTED METHODS
   // ////////////////////////////////////////////////////////////

   @Override
   public final void onAlertRule(IAlertRule r)
   {

      // The toast is shown only in debuggable builds; saving the rule happens either way.
      if (CommonUtils.isDebuggable(getApplicationContext()))
      {
         String msg = "";
         if (r.getEnabled())
         {
            msg = "Alarm has been saved with a threshold of " + BinaryUnit.formatBytes(this, r.getThreshold());
         }
         else
         {
            msg = "Alarm has been removed";
         }

         Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
      }

      // Save the changed rule
      if (r.getPlanConfig().getIsShared())
      {
         syncUpdateSharedPlanAlertRuleForSharedPlan((SharedPlanAlertRule) r);
      }
      else
      {
         syncUpdateAlertRuleForPlan((AlertRule) r);
      }

      // The preference stored under this rule's key is reset to "0" every time the rule changes.
      syncUpdatePreference(buildPreferenceKey(r), "0");

      MyDataManagerApplication myApp = getMyApplication();

      // Tell the application whether any alarm is still enabled
      if (r.getEnabled())
      {
         myApp.setDebugMode(true);
      }
      else
      {
         boolean tmpEnabled = false;
         // Indexes 1 and 2 map to the lower and upper rules, and every other index maps to the
         // daily rule, so 3 to 9 all check the same rule again.
         for (int i = 1; i <= 9; i++)
         {
            if (getRuleForIndex(i).getEnabled())
            {
               tmpEnabled = true;
               break;
            }
         }
         myApp.setDebugMode(tmpEnabled);
      }
   }

   private static String buildPreferenceKey(IAlertRule r)
   {
      // Key is hashed IMSI, plan mode name and rule name, e.g. "abc/Mobile/ruleName".
      return String.format("%s/%s/%s", r.getPlanConfig().getSubscriber().getHashedIMSI(), r.getPlanConfig().getPlanModeType().name(), r.getRuleName());
   }

   private IAlertRule getRuleForIndex(int index)
   {
      // Any index other than 1 or 2 yields the daily rule.
      return index == 1 ? planLowerRule : index == 2 ? planUpperRule : dailyRule;
   }

   /**
    * Fetches the plan configuration for the provided plan type.
    *
    * @param planType sdk meta plan mode
    * @return plan configuration for plan type
    */
   private IPlanConfig fetchPlanConfig (PlanModeTypeEnum planType)
   {
      IPlanConfig planConfig;

      // If is current shared plan then fetch shared plan config
      if (planType == PlanModeTypeEnum.Mobile && syncGetIsSharedPlanActive())
         planConfig = syncFetchSharedPlanConfigForPlanModeType(planType);

      // Fetch the first database plan config for plan type
      else
         planConfig = syncFetchPlanByType(planType).get(0);

      return planConfig;
   }

}
