/*
 * Supplies a scheduled job's Context and debug flag, and receives whether the job succeeded.
 */
package com.lorsatia.tbird.core;

import android.content.Context;

public interface JobCallback {
    Context getContext();

    void onJobDone(boolean success);

    boolean isDebugCommand();
}
