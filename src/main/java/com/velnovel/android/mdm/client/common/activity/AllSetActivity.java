/*
 * Shows the closing checklist of a plan setup flow and then returns to the summary screen.
 * onCreate reads the setup source from the intent before filling the checklist from it.
 * onEngineConnected turns notifications off and keeps the returned value, which Done and Back both
 * pass back to the same call. Done also stores which summary page to reopen and restarts the task
 * on the summary screen, while Back only finishes with a slide-out animation.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.caverock.androidsvg.SVGImageView;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.application.ActivityType;
import com.velnovel.android.mdm.client.common.view.CustomTextView;
import com.velnovel.android.mdm.client.common.view.CustomTypeFaceButton;

public class AllSetActivity extends UsageViewBaseActivity
{
   /** Plan setup flow which opened this screen, passed in as an intent extra */
   private int planSource;
   /**
    * Value returned when notifications were switched off. It stays false if the engine never
    * connected, and false is then what Done and Back pass back.
    */
   private boolean notificationsWereEnabled;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      Intent i = getIntent();
      if (i != null)
      {
         // A missing extra gives 0, which takes the default branches below. The extra is then
         // removed so the intent no longer carries it.
         planSource = i.getIntExtra("extra.plan.p", 0);
         i.removeExtra("extra.plan.p");
      }
      setContentView(R.layout.activity_all_set);

      CustomTypeFaceButton doneButton = (CustomTypeFaceButton) findViewById(R.id.done_button);

      // Must follow the planSource read, since the text chosen depends on it.
      populateChecklist();

      doneButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public final void onClick(View v)
         {
            onDoneClicked();
         }
      });
   }

   @Override
   protected final void onEngineConnected()
   {
      super.onEngineConnected();

      // Make sure the application is bound to the service before doing anything
      if (checkEngineConnection())
         notificationsWereEnabled = syncEnableOrDisableNotifications(false);
   }

   public final void onDoneClicked()
   {
      syncEnableOrDisableNotifications(notificationsWereEnabled);
      SharedPreferences settings = getSharedPreferences("mdm_preferences", MODE_PRIVATE);
      SharedPreferences.Editor prefsEditor = settings.edit();
      // Page index offset while a shared plan is active
      int incrementOnce = (syncGetIsSharedPlanActive()) ? 1 : 0;
      syncGetIsSharedPlanActive();

      switch (planSource)
      {
         case 1:
            // Set last page viewed preference
            prefsEditor.putInt("SummaryLastPageViewed", 0 + incrementOnce);
            prefsEditor.commit();
            break;

         case 2:
            prefsEditor.putInt("SummaryLastPageViewed", 2 + incrementOnce);
            prefsEditor.commit();
            break;
         case 3:
         case 4:
            prefsEditor.putInt("SummaryLastPageViewed", 0);
            prefsEditor.commit();
         default: // Do nothing
            break;
      } // end switch

      // CLEAR_TASK together with NEW_TASK empties the current task so the summary screen starts as
      // its root; finish() then closes this screen.
      Intent openSummaryScreenIntent = new Intent(AllSetActivity.this, ActivityType.Summary.getActivityClass());
      openSummaryScreenIntent.putExtra("activity_drawer_id", ActivityType.fromActivityClassName(ActivityType.Summary.getActivityClass().getName()).getLabel());

      openSummaryScreenIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      openSummaryScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      openSummaryScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      openSummaryScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      startActivity(openSummaryScreenIntent);
      finish();
   }

   private void populateChecklist()
   {
      CustomTextView checkListItem2 = (CustomTextView) findViewById(R.id.checklist_item_text_2);
      SVGImageView checkListImage = (SVGImageView) findViewById(R.id.checklist_item_image_3);

      switch (planSource)
      {
         // Source 2 shows the roaming bullet, source 3 the shared plan bullet, and every other
         // source the default one.
         case 2:
            checkListItem2.setText(getResources().getString(R.string.OnBoarding_Alert_PlanSet_Bullet_Roaming));
            break;
         case 3:
            checkListItem2.setText(getResources().getString(R.string.OnBoarding_Alert_PlanSet_Bullet_Sharedplan));
            break;
         default:
            checkListItem2.setText(getResources().getString(R.string.OnBoarding_Alert_PlanSet_Bullet));
            break;
      }

      // Hidden with INVISIBLE, so the checklist keeps its spacing; a missing preference counts as
      // enabled.
      if (!getBooleanPreferenceDefaultTrue("alerts_enabled"))
         checkListImage.setVisibility(View.INVISIBLE);
   }

   // ////////////////////////////////////////////////////////////
   // OVERRIDDEN BASE ACTIVITY METHODS
   // ////////////////////////////////////////////////////////////

   @Override
   final protected void fetchData()
   {
      // There is nothing to load here.
      setActiveState(false);
   }

   @Override
   public void onBackPressed()
   {
      // Back restores notifications but writes no page preference and does not open the summary
      // screen.
      syncEnableOrDisableNotifications(notificationsWereEnabled);
      finish();
      overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
   }

   @Override
   protected final boolean onComplete()
   {
      // Not needed for this Activity
      return false;
   }

   @Override
   protected final boolean shouldFetchAlerts()
   {
      // Not needed for this Activity
      return false;
   }
}
