package com.velnovel.android.mdm.client.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velnovel.android.mdm.client.common.adapters.UsageStatAdapter;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps screen's list: zero-rated apps under their own header first, then the other apps, each
 * with its share of the total.
 */
public final class UsageListFragment extends Fragment {

    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        return listView;
    }

    /**
     * @param hideFreeUsageInfo hides the info icon of the zero-rated header
     */
    public void updateUsage(boolean hideFreeUsageInfo, List<IUsageStat> apps, long total, long max,
                            List<IUsageStat> zeroRated, long zeroRatedTotal, long zeroRatedMax) {
        if (listView == null) {
            return;
        }
        // Zero-rated rows come first; the adapter is told their count, zeroRated.size(), for the
        // header.
        List<IUsageStat> rows = new ArrayList<>(zeroRated);
        rows.addAll(apps);
        // Total and max cover both groups, so shares are of all usage. The activity must implement
        // InfoClickListener, or the cast throws.
        listView.setAdapter(new UsageStatAdapter(requireContext(), (UsageStatAdapter.InfoClickListener) getActivity(),
                rows, total + zeroRatedTotal, Math.max(max, zeroRatedMax), zeroRated.size(), hideFreeUsageInfo));
    }
}
