/*
 * Contract for a store of HistoricalUsageInterval values. Callers query its loaded, syncing,
 * empty, stale and complete states, and walk from the latest interval backward or forward with
 * getPreviousInterval and getNextInterval. They can also attach labels and notes to an interval,
 * and set per-mode enablement along with several history flags.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.common.sdk.entities.HistoricalUsageInterval;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

public interface IHistoricalUsageStore
{
    public boolean isHistoryLoaded();

    public boolean isHistoryEmpty();

    public boolean isHistorySyncing();

    /**
     * Members written without the public keyword are still public, as every interface method is.
     */
    boolean isHistoryAvailable();

    public HistoricalUsageInterval getLatestInterval();

    public boolean isHistoryStale();

    public HistoricalUsageInterval getPreviousInterval(HistoricalUsageInterval interval);

    public void setIntervalLabel(HistoricalUsageInterval interval, String label);

    public void setModeEnabled(PlanModeTypeEnum mode, boolean enabled);

    public boolean isModeEnabled(PlanModeTypeEnum mode);

    public HistoricalUsageInterval getNextInterval(HistoricalUsageInterval interval);

    public void setIntervalNote(HistoricalUsageInterval interval, String note);

    public void setHistoryVisible(boolean enabled);

    void setHistoryCached(boolean b);

    void setHistoryLocked(boolean b);

    void setHistoryDirty(boolean b);

    boolean isHistoryComplete();
}
