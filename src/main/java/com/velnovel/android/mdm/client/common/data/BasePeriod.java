package com.velnovel.android.mdm.client.common.data;

/**
 * The key of a usage fetch: screens compare the key of their last fetch with the current one
 * (equals) to tell whether data must be fetched again.
 */
public abstract class BasePeriod {
}
