// Stand-in for com.crashlytics.android.ndk.CrashlyticsNdk (Crashlytics NDK kit, not served by any registry):
// a kit object handed to Fabric.with; it does nothing itself.
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
