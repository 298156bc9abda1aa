package com.velnovel.android.mdm.client.common.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.interfaces.ISharedPlanView;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanQuotaTypeEnum;
import com.velnovel.android.mdm.common.util.BinaryUnit;
import com.velnovel.android.mdm.common.util.SharedPlanUtil;

import java.util.List;

/**
 * Displays a budget management interface for share plans
 */
public final class DataAllocationFragment extends BaseFragment
{
    /**
     * This list is all of the possible "steps" you can increment/decrement the
     * budget by. Keep in mind that the last value in the list is treated as a
     * "max" number.
     */
    private static final double[] budgetSteps = {
            0.01d, 0.05d, 0.10d, 0.25d, 0.50d, 2.0d, 4.0d, 16.0d, 64.0d, 128.0d, 512.0d
    };

    //region Members

    /**
     * The callback interface implemented by the hosting Activity
     */
    private ISharedPlanView                     callbacks;

    /**
     * The plan limit of the plan, and the max allocation of the devices
     */
    private long                                usageLimit;

    /**
     * The units formatter, based on the size of the limit
     */
    private BinaryUnit                          formatter;

    /**
     * The list of devices in the current shared plan
     */
    private List<SharedPlanDevice>              devices;

    /**
     * The list of quotas from the start. Used to determine if quota has changed.
     */
    private long[]                              initialQuotas;

    /**
     * The quota type of the plan
     */
    private SharedPlanQuotaTypeEnum             quotaType;

    /**
     * The running total of the budget that has been allocated to devices
     */
    private long                                allocatedTotal;

    /**
     * Finds out whether or not the allocation for the shared plan is even, or
     * non-existent
     */
    private boolean                             fullyAllocated;

    /**
     * Initial quota state. Even split, unallocated, unevenly allocated
     */
    private boolean                             allocationsConsistent;

    /**
     * The max progress of the seek bars for the absolute budget type
     */
    private int                                 maxProgress;

    /**
     * Needed for the absolute type of budget to determine how much "budget"
     * each point on the seek bar is worth.
     */
    private long                                stepAmount;

    // Views and graphics
    private LayoutInflater                      inflater;
    private LinearLayout                        devicesContainer;
    private TextView                            allocatedText;
    private TextView                            remainingText;

    // Colors. Need to be grabbed from the theme
    private int                                 defaultColor;
    private int                                 warningColor;

    //endregion

    //region Public methods

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ISharedPlanView) {
            callbacks = (ISharedPlanView)context;
        }
    }

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Depends on onAttach having found an ISharedPlanView host; otherwise callbacks is still
        // null here and this line throws.
        usageLimit = callbacks.getSharedPlanConfig().getUsageLimit();
        formatter = BinaryUnit.unitFor(usageLimit);

        devices = callbacks.getDevices();
        quotaType = callbacks.getSharedPlanConfig().getSharedPlanGroup().getQuotaType();

        if (quotaType.equals(SharedPlanQuotaTypeEnum.Absolute)) {
            stepAmount = computeStepAmount();
            // Integer division happens before ceil, so ceil has no effect; the extra 1 leaves room
            // for a final partial step. Example: limit 1000, step 300 gives 3 + 1 = 4. A zero
            // stepAmount (limit under 20 units, or a tiny multiplier) throws ArithmeticException
            // here.
            maxProgress = (int)Math.ceil(usageLimit / stepAmount) + 1;

        }

        defaultColor = resolveThemeAttribute(R.attr.color_text_default);
        warningColor = resolveThemeAttribute(R.attr.color_warning);

        // Store the initial quotas so will be able to find out if changes have
        // been made or not
        initialQuotas = new long[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            initialQuotas[i] = devices.get(i).getQuota();
        }

        // What the initial state of allocations is
        allocationsConsistent = !SharedPlanUtil.hasAnyQuota(devices) || SharedPlanUtil.isQuotaEvenlySplit(devices, usageLimit);
    }

    /**
     * Inflates the layout for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        this.inflater = inflater;
        return inflater.inflate(R.layout.data_allocation_fragment, container, false);
    }

    /**
     * Populates the budget allocation UI elements
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Get the top level views
        TextView totalText = (TextView) view.findViewById(R.id.txtTotal);
        TextView planLimitText = (TextView) view.findViewById(R.id.txtPlanLimit);
        devicesContainer = (LinearLayout) view.findViewById(R.id.devices_container);
        allocatedText = (TextView)view.findViewById(R.id.txtAllocated);
        remainingText = (TextView)view.findViewById(R.id.txtRemaining);

        // Must run before updateTotals, because building the rows is what sums allocatedTotal from
        // the device quotas.
        allocatedTotal = 0;
        buildDeviceRows();
        updateTotals();


        // Fill in the top level TextViews
        totalText.setText(String.format(getString(R.string.Timer_Total), ""));
        planLimitText.setText(BinaryUnit.formatBytesTwoDecimals(callbacks.getContext(), usageLimit,formatter));
    }

    //endregion

    //region Public Getters

    public List<SharedPlanDevice> getDevices() {
        return devices;
    }

    /**
     * Finds if the quota has been changed on any device. Also has behavior
     * based on the initial quota state of devices. If the budget was initially
     * unallocated, everything different from 0 will be a change. If the
     * allocations were initially split evenly and this split is kept, no changes
     * are made. If the allocations were initially unevenly allocated, a default
     * allocation will have to be made to complete the budget, so this is counted
     * as a change.
     * @return Boolean true if the quota has been changed since initialized
     */
    public boolean hasQuotaChanges() {
        // Find if any changes have been made to quotas
        if (!(isFullyAllocated() && allocationsConsistent)) {
            // Reached whenever the plan is not fully allocated or started inconsistent; a
            // per-device comparison against the snapshot taken in onCreate decides the result.
            boolean hasChanged = false;
            for (int i = 0; i < devices.size(); i++) {
                if (initialQuotas[i] != devices.get(i).getQuota()) {
                    hasChanged = true;
                }
            }
            return hasChanged;
        } else {
            return false;
        }
    }

    public boolean isFullyAllocated() {
        return fullyAllocated;
    }

    //endregion

    public void clearAllocations() {
        for (SharedPlanDevice device : devices) {
            device.setQuota(0);
        }
        // Reset before rebuilding because buildDeviceRows adds every device quota onto the running
        // total.
        allocatedTotal = 0;
        devicesContainer.removeAllViews();
        buildDeviceRows();
        updateTotals();
    }

    //region Private Methods

    public long getAllocatedTotal() {
        return allocatedTotal;
    }
    private void updateTotals() {

        // Change the color if necessary

        if (quotaType.equals(SharedPlanQuotaTypeEnum.Relative)) {
            // Update the allocated amount label
            updateAllocatedText(allocatedTotal < 100, allocatedTotal * usageLimit / 100);
            // In Relative mode allocatedTotal is a percentage from 0 to 100, so it is scaled by
            // the limit. Example: 40% of 2000 gives 800 allocated and 1200 remaining.
            updateRemainingText(allocatedTotal < 100, (100 - allocatedTotal) * usageLimit / 100);
        } else {
            // Update the allocated amount label
            updateAllocatedText(allocatedTotal < usageLimit, allocatedTotal);
            updateRemainingText(allocatedTotal < usageLimit, usageLimit - allocatedTotal);
        }
    }

    private void updateRemainingText(boolean budgetRemaining, long remainingData) {
        if (budgetRemaining) {
            if (remainingText.getVisibility() == View.INVISIBLE) {
                remainingText.setVisibility(View.VISIBLE);
            }
            remainingText.setText(String.format(getString(R.string.Summary_BudgetRemainingAmount_Lowercase),
                                                BinaryUnit.formatBytesTwoDecimals(callbacks.getContext(), remainingData, formatter)));
        } else {
            remainingText.setVisibility(View.INVISIBLE);
        }
    }

    private void updateAllocatedText(boolean budgetRemaining, long allocatedData) {
        allocatedText.setText(String.format(getString(R.string.Allocated_Format),
                              BinaryUnit.formatBytesTwoDecimals(callbacks.getContext(), allocatedData, formatter)));
        if (budgetRemaining) {
            allocatedText.setTextColor(warningColor);
        } else {
            allocatedText.setTextColor(defaultColor);
        }
    }

    /**
     * Builds and displays the rows of devices and their allocation UI.
     */
    private void buildDeviceRows() {
        // Perform the majority of work using initial values
        long initialToAllocate = 0;
        long initialRemainder = 0;

        // Defaults are assigned only when no device has any quota; otherwise the existing quotas
        // are kept.
        if (!(SharedPlanUtil.hasAnyQuota(devices))) {
            // Start over or set up for the first time!
            if (quotaType.equals(SharedPlanQuotaTypeEnum.Relative)) {
                // The integer remainder goes to the first device so the shares add up to the
                // whole. Example: 100% over 3 devices gives 34, 33, 33. With no devices this
                // divides by zero.
                initialToAllocate = 100 / devices.size();
                initialRemainder = 100 - (initialToAllocate * devices.size());
            } else {
                initialToAllocate = usageLimit / devices.size();
                initialRemainder = usageLimit - (initialToAllocate * devices.size());
            }
        }

        for (final SharedPlanDevice device : devices) {

            // Handle allocation for new plans
            if (initialToAllocate > 0) {
                // When the share per device rounds down to 0 (for example more than 100 devices in
                // Relative mode), this branch is skipped and every device keeps a quota of 0.
                fullyAllocated = true; // If there are any defaults to assign, there are no allocations already being made
                if (initialRemainder > 0) {
                    device.setQuota(initialToAllocate + initialRemainder);
                    initialRemainder = 0; // No longer need remainder
                } else {
                    device.setQuota(initialToAllocate);
                }
            } else {
                fullyAllocated = SharedPlanUtil.isQuotaEvenlySplit(devices, quotaType
                        .equals(SharedPlanQuotaTypeEnum.Relative) ? 100 : usageLimit);
            }

            // Called once per row, so the host is refreshed after every device in turn and not
            // once at the end.
            this.callbacks.refreshPlan();

            View deviceRow = inflater.inflate(R.layout.data_allocation_item, devicesContainer, false);
            TextView deviceNameText = deviceRow.findViewById(R.id.device_name);
            final SeekBar deviceAllocationSeekBar = deviceRow.findViewById(R.id.device_allocation_seek_bar);
            final TextView deviceAllocationText = deviceRow.findViewById(R.id.device_allocation_text);

            // Populate the fields
            deviceNameText.setText(device.getDeviceFullName());

            // Running sum across all rows; the seek bar listeners below rely on it to stop the
            // total from going past the budget.
            allocatedTotal += device.getQuota(); // Keep this new allocation reflected in the allocation total

            if (quotaType.equals(SharedPlanQuotaTypeEnum.Relative)) {
                // Populate the amount field
                deviceAllocationText.setText(BinaryUnit.formatBytesTwoDecimals(callbacks.getContext(), device.getQuota()
                        * usageLimit / 100, formatter));

                // Configure the seek bar
                deviceAllocationSeekBar.setMax(100);
                deviceAllocationSeekBar.setProgress((int)device.getQuota());
                deviceAllocationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    int lastProgress;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser)
                    {
                        int change = progress - lastProgress;

                        // Clamps the total at 100%. The bar is pushed back to the last accepted
                        // value, which calls this listener again with no change.
                        if (allocatedTotal + change > 100) {
                            // Don't allow the new total to go over the budget
                            if (allocatedTotal < 100) {
                                // Set the new step to just what's left in the budget
                                lastProgress += (int)(100 - allocatedTotal);
                                allocatedTotal = 100;
                            }
                            // Reset to an acceptable value
                            seekBar.setProgress(lastProgress);
                        } else {
                            allocatedTotal += change;
                            lastProgress = progress;
                        }

                        deviceAllocationText.setText(BinaryUnit.formatBytesTwoDecimals(callbacks.getContext(),
                                lastProgress * usageLimit / 100, formatter));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // lastProgress is only set when a touch starts, so a progress change made
                        // in code before any touch is measured from 0.
                        lastProgress = seekBar.getProgress();
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Saves the bar position itself and not lastProgress; the two are equal
                        // after any clamp, because the bar was pushed back to lastProgress.
                        setDeviceQuota(device, seekBar.getProgress(), 100);

                        lastProgress = 0;
                    }
                });
            } else {
                // Populate the amount field
                deviceAllocationText.setText(BinaryUnit.formatBytesTwoDecimals(callbacks.getContext(), device.getQuota(), formatter));

                // Configure the seek bar
                deviceAllocationSeekBar.setMax(maxProgress);
                deviceAllocationSeekBar.setProgress(quotaToProgress(device.getQuota()));
                deviceAllocationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    long lastQuota;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser)
                    {
                        // Quota moves in whole steps of stepAmount, so the amounts shown are
                        // multiples of the step except when a clamp gives the device what is left.
                        long newQuotaAmount = progress * stepAmount;
                        long change = newQuotaAmount - lastQuota;

                        if (allocatedTotal + change > usageLimit) {
                            // Don't allow the new total to go over the budget
                            if (allocatedTotal < usageLimit) {
                                // Set the new step to just what's left in the budget
                                long remainder = usageLimit - allocatedTotal;
                                // Gives the device exactly the budget that is left, which may not
                                // be a whole number of steps.
                                lastQuota += remainder;
                                allocatedTotal = usageLimit;
                            }
                            // Reset to an acceptable value
                            seekBar.setProgress(quotaToProgress(lastQuota));
                        } else {
                            allocatedTotal += change;
                            lastQuota = newQuotaAmount;
                        }

                        deviceAllocationText.setText(BinaryUnit.formatBytesTwoDecimals(callbacks.getContext(), lastQuota, formatter));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        lastQuota = device.getQuota();
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        setDeviceQuota(device, lastQuota, usageLimit);
                        lastQuota = 0;
                    }
                });
            }

            devicesContainer.addView(deviceRow);
        }
    }

    private void setDeviceQuota(SharedPlanDevice device, long amount, long max) {
        device.setQuota(amount);
        // Even split is measured against max: 100 in Relative mode, usageLimit in Absolute mode.
        fullyAllocated = SharedPlanUtil.isQuotaEvenlySplit(devices, max);
        callbacks.refreshPlan();
        updateTotals();
    }

    /**
     * Picks the value from budgetSteps, in the formatter's unit, that is closest
     * to 1/20 of the budget, to be used as the step size.
     * @return long Budget value for the step based on current budget size.
     */
    private long computeStepAmount() {
        // 1/20 of the limit, the target size for one step.
        long targetStep = usageLimit / 20;
        for (int i = 0; i < budgetSteps.length - 1; i++) {
            double lower = budgetSteps[i] * formatter.getBytes();
            double upper = budgetSteps[i+1] * formatter.getBytes();
            // The i == length-1 test can never be true inside this loop, so a target above the
            // largest pair falls through to the return after the loop.
            if ((lower <= targetStep && targetStep < upper) || i == budgetSteps.length-1) {
                // Takes the nearer bound; ties go to upper. Example: with a multiplier of 1000,
                // 300 lies between 250 and 500 and is nearer 250.
                if (targetStep - lower < upper - targetStep) {
                    return (long) lower;
                } else {
                    return (long) upper;
                }
            }
        }
        // Used when the target is below the smallest step or at or above the largest, so a very
        // small budget also gets the 512-unit step.
        return ((long)budgetSteps[budgetSteps.length-1]) * formatter.getBytes();
    }

    private int quotaToProgress(long quota) {
        // Rounds up so any nonzero quota shows at least one tick.
        return (int)Math.ceil((double)quota / stepAmount);
    }

    //endregion
}
