/*
 * Builds the shared-plan summary: one tile per user, each listing that user's devices with usage,
 * a last-updated caption and progress/overage bars, plus an invite tile at the end. clearViewTree
 * caches the tile container, and updateViews first refreshes the base summary and then rebuilds
 * every tile from the dataSeries supplied by the base class. Tiles are grouped by user via
 * SharedPlanGrouper and ordered by the user key, with admin rows and single-device admin tiles
 * moved to the top. Each device row gets bars scaled against the largest device usage in the
 * series, so all rows share one scale.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.activity.SummaryActivity;
import com.velnovel.android.mdm.client.common.utils.SharedPlanGrouper;
import com.velnovel.android.mdm.client.common.utils.ViewHelper;
import com.velnovel.android.mdm.client.common.view.CustomTypeFaceButton;
import com.velnovel.android.mdm.client.common.view.IcomoonIcon;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanUser;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Inflated/controlled by {@link com.velnovel.android.mdm.client.common.activity.SummaryActivity}
 * <p>
 * Provides a summary view of shared plan usage per user and device.
 *
 */
public final class SharedPlanSummaryFragment
        extends SummaryCycleUsageFragment {
    // Fields
    private LinearLayout sharedUserContainer;

    /**
     * Required no-arg constructor
     */
    public SharedPlanSummaryFragment() {
    }

    /**
     * Names the layout resource for this summary; clearViewTree later looks up
     * shared_user_container inside the resulting view tree.
     */
    @Override
    protected final int getLayoutId() {
        return R.layout.summary_shared;
    }

    /**
     * Reports that plan usage is tracked here, unlike the Wi-Fi summary, which returns false.
     */
    @Override
    protected final boolean isPlanUsageTracked() {
        return true;
    }

    /**
     * Instantiates a new SharedPlanSummaryFragment
     *
     * @param aPlanMode
     *         The current plan mode
     *
     * @return A new instance of SharedPlanSummaryFragment, with the appropriate arguments
     */
    public static SharedPlanSummaryFragment newInstance(final PlanModeTypeEnum aPlanMode) {
        // Arguments go through setArguments rather than a constructor so the required no-arg
        // constructor stays usable when the framework recreates the fragment.
        SharedPlanSummaryFragment f = new SharedPlanSummaryFragment();
        f.setArguments(createBundle(aPlanMode));
        return f;
    }

    @Override
    protected final void clearViewTree(View rootView) {
        // The base class binds its views first; the container is then cached for updateDaysLeft,
        // which returns early while it is still null.
        super.clearViewTree(rootView);
        this.sharedUserContainer = (LinearLayout)rootView.findViewById(R.id.shared_user_container);
    }

    @Override
    protected final void updateViews() {
        // Base views are refreshed before the per-user tiles are rebuilt.
        super.updateViews();
        this.updateDaysLeft();
    }

    private void updateDaysLeft() {
        if (this.sharedUserContainer == null) {
            return;
        }

        // Clearing first keeps repeated updates from stacking duplicate tiles.
        this.sharedUserContainer.removeAllViews();

        // Copying into a TreeMap orders the groups by their String key in natural, case-sensitive
        // order, e.g. keys "Bob" and "amy" come out as Bob then amy because uppercase letters sort
        // first.
        Map<String, List<SharedPlanDevice>> deviceNamesToDevicesList =
                new TreeMap<String, List<SharedPlanDevice>>(
                SharedPlanGrouper.groupDevicesByUser(this.dataSeries.getDevices()));

        for (Map.Entry<String, List<SharedPlanDevice>> nameToDevices : deviceNamesToDevicesList.entrySet()) {
            // attachToRoot is false so the tile gets a parent only when addView runs below, which
            // decides its position.
            View sharedTile = this.inflater.inflate(R.layout.summary_shared_user, this.sharedUserContainer, false);

            LinearLayout deviceContainer = (LinearLayout)sharedTile.findViewById(R.id.device_container);
            this.addDeviceRows(nameToDevices.getValue(), deviceContainer);

            // Only a user with exactly one device can be moved: if that device is the admin, the
            // tile is inserted at index 0, so sorted users A, B (single admin device), C end up as
            // B, A, C. A multi-device user keeps its sorted place even when one of its devices is
            // the admin.
            if (nameToDevices.getValue().size() == 1) {
                // A single-device user who is the admin goes to the top
                if (nameToDevices.getValue().get(0).getIsAdmin()) {
                    this.sharedUserContainer.addView(sharedTile, 0);
                }
                else {
                    this.sharedUserContainer.addView(sharedTile);
                }
            }
            else {
                this.sharedUserContainer.addView(sharedTile);
            }
        }

        // Offer invites only while the group PIN has not expired
        SummaryActivity activity = (SummaryActivity)this.getActivity();
        // The current device's user decides whether the invite tile appears; with no user, or a
        // group whose PIN has expired, nothing more is added.
        SharedPlanDevice currentDevice = activity.syncFetchSharedPlanDevice();
        SharedPlanUser user = currentDevice.getSharedPlanUser();
        if (user != null) {
            SharedPlanGroup planGroup = user.getSharedPlanGroup();
            if (!planGroup.getHasPinExpired()) {
                // Appended after every user tile, so the invite tile is always last in the
                // container.
                View inviteTile = this.inflater.inflate(R.layout.summary_invite_other_members, this.sharedUserContainer, false);

                CustomTypeFaceButton inviteButton = (CustomTypeFaceButton)inviteTile.findViewById(R.id.invite_container);
                ViewHelper.noop();
                inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The PIN is read and upper-cased at tap time from the group captured when
                        // the tile was built.
                        ViewHelper.sharePlanPin(v.getContext(), planGroup.getGroupPin().toUpperCase());
                    }
                });

                this.sharedUserContainer.addView(inviteTile);
            }
        }
    }

    /**
     * Rows for one user's devices go into that user's device_container; bars are sized against the
     * largest device usage in the whole series, not just this user's.
     */
    private void addDeviceRows(List<SharedPlanDevice> devices, LinearLayout container) {
        long maxDeviceUsage = this.dataSeries.getMaxDeviceUsage();

        // Write out the usage for each user on a new line
        for (SharedPlanDevice device : devices) {
            // Both maps need an entry for every device: each value is unboxed into a long, so a
            // missing (null) entry would throw NullPointerException.
            long deviceUsage = this.dataSeries.getDeviceUsage().get(device);
            long deviceAllocation = this.dataSeries.getDeviceAllocations().get(device);

            View deviceRow = this.inflater.inflate(R.layout.summary_shared_user_row, container, false);

            // Populate the text in the row
            this.bindDeviceRow(device, deviceRow, deviceUsage);

            // Update the progress and overage bars
            SharedPlanSummaryFragment.updateProgressBars(deviceRow, maxDeviceUsage, deviceAllocation, deviceUsage);
            this.updateOverageBar(deviceRow, deviceAllocation, deviceUsage);

            // The admin's row goes to the top
            if (device.getIsAdmin()) {
                // Inserting at index 0 puts the admin's row first in its tile, ahead of rows added
                // earlier.
                container.addView(deviceRow, 0);
            }
            else {
                container.addView(deviceRow);
            }
        }
    }

    /**
     * Fills in the usage number and unit, the device name and the last-updated caption. Admin rows
     * also switch the plan icon to the admin glyph and show the settings cog; other rows keep
     * whatever the row layout sets for those two views.
     */
    private void bindDeviceRow(final SharedPlanDevice device, View deviceRow, long deviceUsage) {
        IcomoonIcon planTypeIcon = (IcomoonIcon)deviceRow.findViewById(R.id.ic_mobile);
        IcomoonIcon rowSettingsButton = (IcomoonIcon)deviceRow.findViewById(R.id.ic_cog);

        this.showSplitValue(
                deviceUsage,
                (TextView)deviceRow.findViewById(R.id.usage),
                (TextView)deviceRow.findViewById(R.id.usageUnits));

        if (device.getIsAdmin()) {
            planTypeIcon.setText(this.getString(R.string.ic_admin));
            rowSettingsButton.setVisibility(View.VISIBLE);
        }

        TextView deviceNameTextView = (TextView)deviceRow.findViewById(R.id.device_name);
        deviceNameTextView.setText(device.getDeviceFullName());

        // Show when the usage was last updated, if applicable
        TextView lastUpdatedTextView = (TextView)deviceRow.findViewById(R.id.last_updated_text_view);
        String lastUpdated = this.formatLastUpdated(device.getLastUpdateTimestamp());

        // A null caption hides the view rather than showing empty text.
        if (lastUpdated != null) {
            lastUpdatedTextView.setText(lastUpdated);
            lastUpdatedTextView.setVisibility(View.VISIBLE);
        }
        else {
            lastUpdatedTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Scales the grey background bar so a device's allocation (or its usage, if that is higher) is
     * drawn in proportion to the largest device usage. When no device used more than this
     * allocation, the layout's own weights are left untouched.
     */
    private static void updateProgressBars(View deviceRow, long maxDeviceUsage, long deviceAllocation, long deviceUsage) {
        // Scaling applies only when some device used more than this allocation and the allocation
        // is not -1; the -1 case is handled separately below.
        if (maxDeviceUsage > deviceAllocation && deviceAllocation != -1) {
            float progressPercentage;
            if (deviceUsage >= deviceAllocation) {
                // Over allocation: max 1000, allocation 400, usage 600 gives 600 / 1000 * 100 =
                // 60.
                progressPercentage = ((float)deviceUsage / (float)maxDeviceUsage) * 100;
            }
            else {
                // Under allocation: max 1000, allocation 400, usage 200 gives 400 / 1000 * 100 =
                // 40.
                progressPercentage = ((float)deviceAllocation / (float)maxDeviceUsage) * 100;
            }

            LinearLayout progressBarBackground = (LinearLayout)deviceRow.findViewById(R.id.progress_bar_background);
            LayoutParams layoutParams = (LayoutParams)progressBarBackground.getLayoutParams();
            // Background and filler weights always sum to 100, so the background takes
            // progressPercentage of the row width.
            layoutParams.weight = progressPercentage;
            progressBarBackground.setLayoutParams(layoutParams);

            View progressBarFiller = deviceRow.findViewById(R.id.progress_bar_empty_filler);
            layoutParams = (LayoutParams)progressBarFiller.getLayoutParams();
            layoutParams.weight = 100 - progressPercentage;
            progressBarFiller.setLayoutParams(layoutParams);
        }
        else if (deviceAllocation == -1) {
            // If this device has unlimited allocation, don't display the progress bar
            LinearLayout progressBarBackground = (LinearLayout)deviceRow.findViewById(R.id.progress_bar_background);
            progressBarBackground.setBackground(null);
        }
    }

    /**
     * Splits the row between the normal bar and the overage bar. With an allocation of -1 the bar
     * is relative to the largest device usage and there is no overage. Otherwise it is relative to
     * the allocation, and any usage past it becomes the overage share.
     */
    private void updateOverageBar(View deviceRow, long deviceAllocation, long deviceUsage) {
        View progressBar = deviceRow.findViewById(R.id.progress_bar);
        View overageProgressBar = deviceRow.findViewById(R.id.overage_progress_bar);

        float barWeight;
        float overages;

        if (deviceAllocation == -1) {
            barWeight = ((float)deviceUsage / (float)this.dataSeries.getMaxDeviceUsage()) * 100f;
            overages = 0;
        }
        else if (deviceUsage > deviceAllocation) {
            // Example: usage 600, allocation 400 gives overages 200 / 600 * 100 ≈ 33.3 and
            // barWeight ≈ 66.7.
            overages = ((float)(deviceUsage - deviceAllocation) / (float)deviceUsage) * 100f;
            barWeight = 100f - overages;
        }
        else {
            // Example: usage 200, allocation 400 gives barWeight 50 and no overage.
            barWeight = ((float)deviceUsage / (float)deviceAllocation) * 100f;
            overages = 0;
        }

        // LayoutParams(0, -1, weight) means zero width, MATCH_PARENT height and the given weight,
        // so the two bars share the row in the ratio barWeight : overages.
        progressBar.setLayoutParams(new LayoutParams(0, -1, barWeight));
        overageProgressBar.setLayoutParams(new LayoutParams(0, -1, overages));
    }

    @SuppressLint("DefaultLocale")
    private String formatLastUpdated(Date lastUpdate) {
        String toReturn;

        if (lastUpdate == null) {
            toReturn = this.resources.getString(R.string.SharedPlan_Caption_Updated_Never);
        }
        else {
            // A timestamp in the future gives a negative period and therefore falls into the first
            // branch.
            long timePeriodInMilliseconds = System.currentTimeMillis() - lastUpdate.getTime();

            // Anything under two minutes, including zero, uses the one-minute caption, so the
            // N-minute caption starts at 2.
            if (timePeriodInMilliseconds < 1000 * 60 * 2) {
                toReturn = this.resources.getString(R.string.SharedPlan_Caption_Updated_1MinuteAgo);
            }
            else if (timePeriodInMilliseconds < 1000 * 60 * 60) {
                // Integer division truncates, e.g. 59 min 59 s gives 59.
                int minutes = (int)(timePeriodInMilliseconds / (1000 * 60));
                toReturn =
                        String
                                .format(this.resources.getString(R.string.SharedPlan_Caption_Updated_NMinuteSAgo),
                                        String.format("%d", minutes));
            }
            else if (timePeriodInMilliseconds < 1000 * 60 * 60 * 2) {
                toReturn = this.resources.getString(R.string.SharedPlan_Caption_Updated_1HourAgo);
            }
            else if (timePeriodInMilliseconds < 1000 * 60 * 60 * 24) {
                // Truncates as well: 23 h 59 min gives 23.
                int hours = (int)(timePeriodInMilliseconds / (1000 * 60 * 60));
                toReturn =
                        String
                                .format(this.resources.getString(R.string.SharedPlan_Caption_Updated_NHoursAgo),
                                        String.format("%d", hours));
            }
            else if (timePeriodInMilliseconds < 1000 * 60 * 60 * 24 * 2) {
                toReturn = this.resources.getString(R.string.SharedPlan_Caption_Updated_1DayAgo);
            }
            else {
                // Example: 2 days 23 hours gives 2.
                int days = (int)(timePeriodInMilliseconds / (1000 * 60 * 60 * 24));
                toReturn =
                        String.format(this.resources.getString(R.string.SharedPlan_Caption_Updated_NDaysAgo),
                                String.format("%d", days));
            }
        }

        return toReturn;
    }

}
