/*
 * Executes debug commands delivered as broadcast intents after checking a security code and the
 * host package. handleDebugCommand validates the extras, then, by command id, schedules a debug
 * job, asks the content provider to dump or import the database, or writes a new consent state.
 * Consent updates go through updateDataConsentState, which stores the state's string form under
 * data_consent_local via the provider. scheduleDebugJob loads a job class named in manifest
 * metadata and calls its schedule method by reflection.
 */
package com.lorsatia.tbird.sdk.controller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.lorsatia.tbird.core.common.entities.DataConsentState;
import com.lorsatia.tbird.core.common.util.LocaleFormat;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.lorsatia.tbird.core.engine.constants.EngineConstants;
import com.lorsatia.tbird.core.engine.platform.util.CryptUtil;
import com.lorsatia.tbird.core.engine.persistentStore.provider.ProviderUtil;
import com.lorsatia.tbird.sdk.job.TweetyBirdDebugJobService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

abstract class TweetyBirdDebugController {

  private static String TAG = "TBDebugController";

  @SuppressLint("Recycle")
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  static void handleDebugCommand(Context context, Intent intent) {
    String securityCode = intent.getStringExtra("secure_code");

    // Commands are accepted only with the expected code and for this host package
    String packageName = intent.getStringExtra("host_package_extra");

    // An absent or empty package extra passes this check; only a package name that differs from
    // this app's is rejected.
    boolean valid = StringUtils.isEmpty(packageName) || context.getPackageName().equals(packageName);

    // The expected code is the SHA-256 hex of a fixed engine constant, compared case-sensitively
    // with the extra; a missing code is null and fails the comparison.
    if (!CryptUtil.sha256Hex(EngineConstants.emptyBody).equals(securityCode)
      || valid == false) {
      return;
    }

    // A missing command id defaults to -1, which matches no case, so the command is ignored; a
    // missing sub-task id is passed on as -1.
    int debugCmdId = intent.getIntExtra("debug_cmd_id", -1);
    String subTaskExtra = intent.getStringExtra("sub_task_extra");
    int subTaskId = intent.getIntExtra("sub_task_id", -1);

    String.format(Locale.CANADA, "--> handleDebugCommand(cmdId: %d)", debugCmdId);

    switch (debugCmdId) {
      // Command 1 copies the extras into a PersistableBundle, which needs API 21 as the TargetApi
      // annotation marks, so the job scheduler can carry them to the debug job service.
      case 1:
        PersistableBundle bundle = new PersistableBundle();
        bundle.putInt("debug_cmd_id", debugCmdId);
        bundle.putString("sub_task_extra", subTaskExtra);
        bundle.putInt("sub_task_id", subTaskId);
        bundle.putString("host_package_extra", packageName);
        TweetyBirdDebugJobService.schedule(context, bundle);
        return;
      case 2:
        Object obj = null;
        if (obj.equals("crash now.")) {
        }
        break;
      // Without an extra, a name is formatted from the current time in milliseconds; the name is
      // then sent as the selection string of a query on dump_database.
      case 4:
        String fileName = "";
        if (TextUtils.isEmpty(subTaskExtra)) {
          fileName = LocaleFormat.format(fileName, System.currentTimeMillis());
        } else {
          fileName = subTaskExtra;
        }
        fileName += "";
        Uri uri = Uri.withAppendedPath(ProviderUtil.baseUri(context),
          "dump_database");
        context.getContentResolver().query(uri, null, fileName, null, null);
        break;
      // Command 31 asks the provider to import the database through an argument-less query on
      // import_database.
      case 31:
        uri = Uri.withAppendedPath(ProviderUtil.baseUri(context),
          "import_database");
        context.getContentResolver().query(uri, null, null, null, null);
        break;
      case 30:
        // With no extra, reporting and sync levels are both set to 2.
        if (subTaskExtra == null) {
          DataConsentState consentState = new DataConsentState();
          consentState.setReportingLevel(2);
          consentState.setSyncLevel(2);
          updateDataConsentState(context, consentState);
          break;
        }
        // The extra is read as two comma-separated integers: "1,2" sets reporting level 1 and sync
        // level 2. Any other number of parts leaves consent unchanged, while a non-numeric part
        // such as " 2" with a space throws NumberFormatException out of the method.
        String[] levels = subTaskExtra.split(",");
        if (levels.length == 2) {
          String.format("<-> handleDebugCommand(DEBUG_SET_CONSENT, app: %s, intelligence: %s)",
            levels[0], levels[1]);
          int app = Integer.parseInt(levels[0]);
          int intelligence = Integer.parseInt(levels[1]);

          DataConsentState consentState = new DataConsentState();
          consentState.setReportingLevel(app);
          consentState.setSyncLevel(intelligence);
          updateDataConsentState(context, consentState);
        } else {
          String.format("<-> handleDebugCommand(DEBUG_SET_CONSENT: invalid values %s", subTaskExtra);
        }
        break;
    }
  }

  /**
   * Writes the state's string form under the data_consent_local key through an update on the
   * matching URI; the serialised format is whatever DataConsentState.toString produces.
   */
  private static void updateDataConsentState(Context context, DataConsentState consentState) {
    ContentValues value = new ContentValues();
    value.put("data_consent_local", consentState.toString());
    Uri uri = Uri.withAppendedPath(ProviderUtil.baseUri(context),
      "data_consent_local");
    context.getContentResolver().update(uri, value, null, null);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private static void scheduleDebugJob(Context context, PersistableBundle bundle) {
    Class<?> debugJobService = null;
    try {
      String debugJobServiceClassName = getDebugJobServiceName(context);
      if (debugJobServiceClassName != null && !debugJobServiceClassName.isEmpty()) {
        debugJobService = Class.forName(debugJobServiceClassName);
      }
      Object c;
      if (debugJobService != null) {
        c = debugJobService.newInstance();
        Method omethod = debugJobService.getDeclaredMethod("schedule", Context.class, PersistableBundle.class);
        omethod.invoke(c, context, bundle);
      }
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassCastException | ClassNotFoundException | InstantiationException e) {
    }

  }

  /**
   * Returns null when the package lookup fails or the key is absent from the metadata.
   */
  private static String getDebugJobServiceName(Context context) {
    String keyToLookFor = "debugJobClassName";

    String result = null;

    try {
      int flag = PackageManager.GET_META_DATA;

      ApplicationInfo ai = context
        .getPackageManager()
        .getApplicationInfo(context.getPackageName(), flag);
      Bundle bundle = ai.metaData;
      result = bundle.getString(keyToLookFor);
    } catch (PackageManager.NameNotFoundException e) {
    }
    return result;
  }
}
