/*
 * Turns usage series into summary pages fixed at construction: Wifi series get a Wifi summary
 * page, shared plans a shared-plan page and other plans a mobile page. The fragments are created
 * up front, returned by getItem and refreshed together by refreshFragments. Page titles and
 * display titles come from each page's plan mode and shared flag.
 */
package com.velnovel.android.mdm.client.common.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velnovel.android.mdm.client.common.fragments.BaseSummaryFragment;
import com.velnovel.android.mdm.client.common.fragments.MobileSummaryFragment;
import com.velnovel.android.mdm.client.common.fragments.SharedPlanSummaryFragment;
import com.velnovel.android.mdm.client.common.fragments.WifiSummaryFragment;
import com.velnovel.android.mdm.client.common.data.SummarySeries;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.client.common.interfaces.IRefreshable;
import com.velnovel.android.mdm.client.common.utils.ViewHelper;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;

import java.util.ArrayList;
import java.util.List;

public final class UsagePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private Context context;

    private List<PagerItem> items;

    /**
     * Set once any page is shared; getPageTitle passes it for every page, so a non-shared page's
     * title can depend on whether a shared page exists.
     */
    private boolean hasSharedSeries = false;

    public UsagePagerAdapter(Context context, FragmentManager fm, List<IUsageSeries> series) {
        super(fm);

        this.context = context;
        this.items = new ArrayList<>();

        // Only data series get a page
        for (IUsageSeries iUsageSeries : series) {

            // Every element must be a SummarySeries, since the cast throws ClassCastException for
            // any other IUsageSeries.
            SummarySeries item = (SummarySeries) iUsageSeries;
            if (item.getCategory() == UsageCategoryEnum.Data) {
                PlanModeTypeEnum planMode = item.getPlanMode();
                PagerItem pagerItem = new PagerItem(planMode);
                BaseSummaryFragment summary;

                // Wifi is checked first, so a Wifi series is never asked for its plan config.
                if (planMode == PlanModeTypeEnum.Wifi) {
                    summary = WifiSummaryFragment.newInstance(planMode);
                } else {
                    if (item.getPlanConfig().getIsShared()) {
                        hasSharedSeries = true;
                        pagerItem.markShared();
                        summary = SharedPlanSummaryFragment.newInstance(planMode);
                    } else {
                        summary = MobileSummaryFragment.newInstance(planMode);
                    }
                }
                // The fragment is stored as IRefreshable, so refreshFragments and getItem use the
                // same instance.
                pagerItem.setFragment(summary);

                items.add(pagerItem);
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        // The stored instance is cast back to Fragment; position must lie between 0 and getCount()
        // - 1.
        IRefreshable fragment = items.get(position).getFragment();
        return (Fragment) fragment;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Example: with pages for a shared plan and a Wifi series, hasSharedSeries is true for
        // both calls, while the last argument is true only for the shared page.
        return ViewHelper.getPlanModeTitleDetailed(context, items.get(position).getPlanMode(), hasSharedSeries, items.get(position).isShared());
    }

    public CharSequence getDisplayTitle(int position) {
        return ViewHelper.getPlanModeIconByShared(context, items.get(position).getPlanMode(), items.get(position).isShared());
    }

    /**
     * Calls refresh on each page's fragment in page order.
     */
    public void refreshFragments() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).getFragment().refresh();
        }
    }

    /**
     * Pairs a page's fragment with its plan mode and a shared flag that starts false and is only
     * ever set to true.
     */
    private final class PagerItem {

        IRefreshable fragment;

        PlanModeTypeEnum planMode;

        boolean shared;

        public PagerItem(PlanModeTypeEnum planMode) {
            this.planMode = planMode;
            this.shared = false;
        }

        public void setFragment(IRefreshable value) {
            this.fragment = value;
        }

        public void markShared() {
            this.shared = true;
        }

        public boolean isShared() {
            return this.shared;
        }

        public IRefreshable getFragment() {
            return this.fragment;
        }

        public PlanModeTypeEnum getPlanMode() {
            return this.planMode;
        }
    }
}
