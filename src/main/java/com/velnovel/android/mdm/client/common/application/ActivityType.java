/*
 * Names each screen with a display label and its activity class, and maps a fully qualified
 * activity class name back to its screen. Unknown is the fallback when no class matches. Lookups
 * scan the constants in declaration order and log each result.
 */
package com.velnovel.android.mdm.client.common.application;

import com.velnovel.android.mdm.client.common.activity.AboutActivity;
import com.velnovel.android.mdm.client.common.activity.AlarmsActivity;
import com.velnovel.android.mdm.client.common.activity.AlarmsOnlyActivity;
import com.velnovel.android.mdm.client.common.activity.AppsActivity;
import com.velnovel.android.mdm.client.common.activity.BatterySamsungWhitelistActivity;
import com.velnovel.android.mdm.client.common.activity.DataRolloverActivity;
import com.velnovel.android.mdm.client.common.activity.DebugActivity;
import com.velnovel.android.mdm.client.common.activity.FeedbackActivity;
import com.velnovel.android.mdm.client.common.activity.GraphActivity;
import com.velnovel.android.mdm.client.common.activity.LauncherActivity;
import com.velnovel.android.mdm.client.common.activity.MapsActivity;
import com.velnovel.android.mdm.client.common.activity.PlanActivity;
import com.velnovel.android.mdm.client.common.activity.SafeInternetActivity;
import com.velnovel.android.mdm.client.common.activity.SetHourActivity;
import com.velnovel.android.mdm.client.common.activity.SettingsActivity;
import com.velnovel.android.mdm.client.common.activity.SummaryActivity;
import com.velnovel.android.mdm.client.common.activity.SurveyActivity;
import com.velnovel.android.mdm.client.common.activity.WebViewActivity;
import com.velnovel.android.mdm.client.common.activity.WelcomeActivity;
import com.velnovel.android.mdm.client.common.activity.WhatsNewActivity;
import com.velnovel.android.mdm.client.common.activity.ZeroRateAppActivity;
import com.velnovel.android.mdm.common.util.Logger;

public enum ActivityType {
  /**
   * Declared first and sharing LauncherActivity's class, so a lookup of LauncherActivity's name
   * matches here and returns Unknown, never Launcher.
   */
  Unknown("Unknown", LauncherActivity.class),
  Launcher("Launcher", LauncherActivity.class),
  Welcome("Welcome", WelcomeActivity.class),
  SafeInternet("Safe Internet", SafeInternetActivity.class),
  Summary("Summary", SummaryActivity.class),
  About("About", AboutActivity.class),
  Alarms("Alarms", AlarmsActivity.class),
  AlarmsOnly("Alarms Only", AlarmsOnlyActivity.class),
  Graph("Graph", GraphActivity.class),
  Apps("Apps", AppsActivity.class),
  Settings("Settings", SettingsActivity.class),
  Maps("Map", MapsActivity.class),
  Plan("Plan", PlanActivity.class),
  WebView("WebView", WebViewActivity.class),
  SetHour("SetHour", SetHourActivity.class),
  /**
   * Mapped to the app zero-rating screen. ZeroRatedTimeActivity has no constant, so its name
   * resolves to Unknown.
   */
  ZeroRate("ZeroRate", ZeroRateAppActivity.class),
  DataRollover("DataRollover", DataRolloverActivity.class),
  Feedback("Feedback", FeedbackActivity.class),
  Survey("Survey", SurveyActivity.class),
  Debug("Debug", DebugActivity.class),
  WhatsNew("WhatsNew", WhatsNewActivity.class),
  /**
   * The label here differs from the constant's name.
   */
  BatterySamsungWhitelist("BatterySamsungWhitelistActivity", BatterySamsungWhitelistActivity.class);

  private final String label;
  /**
   * A raw Class, exposed as Class<?> by getActivityClass.
   */
  private final Class activityClass;

  ActivityType(String label, Class activityClass) {
    this.label = label;
    this.activityClass = activityClass;
  }

  private String getClassName() {
    // Returns the fully qualified name, such as
    // com.velnovel.android.mdm.client.common.activity.AboutActivity, which is the form
    // fromActivityClassName compares against.
    return activityClass.getName();
  }

  public final String getLabel() { return label; }

  public final Class<?> getActivityClass() {
    return activityClass;
  }

  /**
   * Returns the first constant whose class name equals the argument exactly. For example, the
   * simple name "AboutActivity" matches nothing and gives Unknown. A null argument throws
   * NullPointerException at equals.
   */
  public static ActivityType fromActivityClassName(String activityClassName) {
    ActivityType currentActivityType = Unknown;
    for (ActivityType activityType : values()) {
      if (activityClassName.equals(activityType.getClassName())) {
        currentActivityType = activityType;
        break;
      }
    }
    Logger.format("<--> fromActivity([%s] => [%s])", currentActivityType.name(), activityClassName);
    return currentActivityType;
  }

}
