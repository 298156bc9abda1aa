package com.lorsatia.tbird.sdk.constants;

/**
 * Job ids of the SDK's scheduled jobs (the debug job uses 13371337, the app's battery job 7).
 */
public final class JobConstants {
    /**
     * These ids must stay distinct from the other job ids named above.
     */
    public static final int COLLECTION_JOB_ID = 1337;
    public static final int CONSENT_SYNC_JOB_ID = 1338;
}
