package com.velnovel.android.mdm.client.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.velnovel.android.mdm.client.common.adapters.UsageStatAdapter;
import com.velnovel.android.mdm.client.common.data.UsageStat;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.common.sdk.entities.Usage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The summary page's most used apps of the current period, largest first, in the app list's rows.
 */
public final class RecentAppsFragment extends Fragment {

    private LinearLayout root;
    private BaseSummaryFragment.UsageData usageData;

    public static RecentAppsFragment newInstance() {
        return new RecentAppsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Shows data handed in before the view existed.
        showApps();
        return root;
    }

    public void setUsageData(BaseSummaryFragment.UsageData usageData) {
        this.usageData = usageData;
        showApps();
    }

    private void showApps() {
        // Called from both onCreateView and setUsageData; whichever runs last finds both set.
        if (root == null || usageData == null || usageData.getRecentApps() == null) {
            return;
        }
        List<IUsageStat> stats = new ArrayList<>();
        long total = 0;
        long max = 0;
        for (Usage usage : usageData.getRecentApps()) {
            UsageStat stat = new UsageStat(usage);
            stat.setUsage(usageData.getDetailsTarget(), stat.getBytesTotal());
            stats.add(stat);
            total += stat.getBytesTotal();
            max = Math.max(max, stat.getBytesTotal());
        }
        // reverseOrder needs the stats to be Comparable; their natural order reversed puts the
        // largest first.
        Collections.sort(stats, Collections.reverseOrder());
        UsageStatAdapter adapter = new UsageStatAdapter(requireContext(), null, stats, total, max, 0, true);
        // Clears the rows of earlier data before adding the new ones.
        root.removeAllViews();
        // Rows go straight into the layout with no recycling, so every recent app is built at
        // once.
        for (int i = 0; i < adapter.getCount(); i++) {
            root.addView(adapter.getView(i, null, root));
        }
    }
}
