package com.velnovel.android.mdm.client.common.activity;

import android.os.Bundle;

import com.lorsatia.tbird.sdk.TweetyBird;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.BasePeriod;
import com.velnovel.android.mdm.client.common.fragments.AboutFragment;

/**
 * This activity handles the "About" screen
 */
public class AboutActivity extends DrawerActivity
{

   private static final String TAG = "AboutActivity";

   /** Fragment which shows the privacy policy page (About Info) */
   private AboutFragment privacyFragment;

   // ////////////////////////////////////////////////////////////
   // OVERRIDDEN ACTIVITY METHODS
   // ////////////////////////////////////////////////////////////

   public AboutActivity()
   {
      // Arguments are passed straight to the drawer base class; this screen shows the empty phone
      // layout and fills it with a fragment later.
      super(R.string.Title_About, true, true, R.layout.phone_layout_empty, true);
   }

   @Override
   protected void onCreate(Bundle savedInstance)
   {
      super.onCreate(savedInstance);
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
         // The fragment is created only once the engine connection check passes, so without a
         // bound service the content frame stays empty.
         privacyFragment = AboutFragment.newInstance("http://www.company.example/privacy-policy/", TweetyBird.getGuid(this));
         getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, privacyFragment).commit();
      } // end if - checking for connectivity

      // Runs whether or not the engine was connected, so the screen never stays in its active
      // state.
      setActiveState(false);
   } // end fetchData()

   @Override
   protected final boolean onComplete()
   {
      // Not needed for this Activity
      return false;
   }



   @Override
   protected final BasePeriod updateLastActivityFlag()
   {
      // Not needed for this Activity
      return null;
   }
} // end class
