/*
 * Renders each PlanListItem as a plan card in a RecyclerView and turns taps on the card, its
 * options area, its edit icon and its PIN area into IPlanConfigListener callbacks. Each view
 * holder builds its two popup menus and reads their label arrays once in its constructor. bind
 * then rewires clicks, fills texts and refills the menus each time a recycled holder gets a new
 * plan. Shared plans show device count and PIN and offer editing only to the group owner, and menu
 * item ids map to fixed listener calls.
 */
package com.velnovel.android.mdm.client.common.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.PlanListItem;
import com.velnovel.android.mdm.client.common.interfaces.IPlanConfigListener;
import com.velnovel.android.mdm.client.common.utils.ViewHelper;
import com.velnovel.android.mdm.common.font.FontCache;
import com.velnovel.android.mdm.common.font.FontFace;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.BinaryUnit;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class PlanCardAdapter extends RecyclerView.Adapter<PlanCardAdapter.PlanCardViewHolder> {

    /**
     * Held by reference; getItemCount and binding read it directly.
     */
    private List<PlanListItem> plans;

    private Context context;

    private LayoutInflater inflater;

    /**
     * May be null, in which case onClick ignores every tap.
     */
    private IPlanConfigListener listener;

    public PlanCardAdapter(Context context, List<PlanListItem> plans, IPlanConfigListener listener) {
        this.listener = listener;
        this.context = context;
        this.plans = plans;
    }

    private LayoutInflater getInflater() {
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(context);
        }

        return this.inflater;
    }

    @Override
    public PlanCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateCard(parent);
    }

    private PlanCardViewHolder inflateCard(ViewGroup parent) {
        View view = getInflater().inflate(R.layout.plan_card, parent, false);
        return new PlanCardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlanCardViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    private void bindHolder(PlanCardViewHolder holder, int position) {
        PlanListItem plan = plans.get(position);

        holder.bind(plan);
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    /**
     * Holds one card's views plus the plan bound to it; click handlers and menu listeners read the
     * plan field at tap time, so they act on the latest bound plan.
     */
    public final class PlanCardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final View root;

        private final TextView planIcon;

        private final TextView planTitle;

        private final TextView cycleInfo;

        private final TextView usedThisCycle;

        private final View planOptions;

        private final TextView additionalOptionsText;

        private final TextView additionalOptionsIcon;

        private final View editIcon;

        private final View devicesContainer;

        private final TextView connectedDevices;

        private final View pinContainer;

        private final TextView pin;

        private final TextView planPin;

        /**
         * Anchored to the edit icon; item id 0 selects the plan and id 1 removes it.
         */
        private final PopupMenu overflowMenu;

        /**
         * Anchored to the options area; item ids 0 to 4 are passed on as indexes to onPlanIndexed.
         */
        private final PopupMenu additionalOptionsMenu;

        /**
         * Labels are indexed by menu item id, so this array needs at least two entries and
         * additionalOptionsItems at least five.
         */
        private final String[] overflowMenuItems;

        private final String[] additionalOptionsItems;

        private PlanListItem plan;

        public PlanCardViewHolder(View itemView) {
            super(itemView);

            this.root = itemView.findViewById(R.id.root);

            this.planIcon = (TextView) itemView.findViewById(R.id.plan_icon);
            this.planTitle = (TextView) itemView.findViewById(R.id.plan_title);
            this.cycleInfo = (TextView) itemView.findViewById(R.id.cycle_info);
            this.usedThisCycle = (TextView) itemView.findViewById(R.id.used_this_cycle);

            this.planOptions = itemView.findViewById(R.id.plan_options);
            this.additionalOptionsText = (TextView) itemView.findViewById(R.id.additional_options_text);
            this.additionalOptionsIcon = (TextView) itemView.findViewById(R.id.additional_options_icon);

            this.editIcon = itemView.findViewById(R.id.edit_icon);

            this.devicesContainer = itemView.findViewById(R.id.devices_container);
            this.connectedDevices = (TextView) itemView.findViewById(R.id.connected_devices);

            this.pinContainer = itemView.findViewById(R.id.pin_container);
            this.pin = (TextView) itemView.findViewById(R.id.pin);
            this.planPin = (TextView) itemView.findViewById(R.id.plan_pin);

            this.overflowMenu = new PopupMenu(context, this.editIcon);
            this.additionalOptionsMenu = new PopupMenu(context, this.planOptions);

            this.overflowMenuItems = context.getResources().getStringArray(R.array.Set_Plan_Overflow_Menu);
            this.additionalOptionsItems = context.getResources().getStringArray(R.array.Set_Plan_Additional_Options_Menu);
        }

        /**
         * bindDetails installs the menu listeners and the options label; bindMenus and
         * bindAdditionalOptions then clear and refill the items, so a recycled holder carries no
         * items from the plan it showed before.
         */
        public void bind(PlanListItem planListItem) {
            this.plan = planListItem;
            configureClicks();
            bindDetails();
            bindMenus();
            bindAdditionalOptions();
        }

        /**
         * Each view's listener is set or cleared on every bind, since a recycled holder would
         * otherwise keep its previous plan's choice. For a shared plan the PIN area is tappable
         * and the edit icon only for the group owner; for an own plan the PIN area is not tappable
         * and the edit icon is.
         */
        private void configureClicks() {
            this.root.setOnClickListener(this);
            if (this.plan.getConfig().getIsShared()) {
                boolean groupOwner = this.plan.getSharedDevice().getAmGroupOwner();
                this.pinContainer.setOnClickListener(this);
                this.editIcon.setOnClickListener(groupOwner ? this : null);
            } else {
                this.pinContainer.setOnClickListener(null);
                this.editIcon.setOnClickListener(this);
            }
            this.planOptions.setOnClickListener(this);
        }

        /**
         * Taps are told apart by view identity. On the options area, owners and non-shared plans
         * get the additional options menu, while a shared member who is not the owner goes
         * straight to onPlanRemoved, matching the leave label set in setupAdditionalOptionsMenu.
         */
        @Override
        public void onClick(View view) {
            if (listener != null) {
                if (view == root) {
                    listener.onPlanAdded(plan.getConfig());
                } else if (view == planOptions) {
                    if (!plan.getConfig().getIsShared() || plan.getSharedDevice().getAmGroupOwner()) {
                        additionalOptionsMenu.show();
                    } else {
                        listener.onPlanRemoved(plan.getConfig());
                    }
                } else if (view == editIcon) {
                    overflowMenu.show();
                } else if (view == pinContainer) {
                    listener.onPlanUpdated(plan.getConfig());
                }
            }
        }

        /**
         * Visibility is set in both branches so a recycled card drops the device and PIN rows of a
         * shared plan it showed earlier; the edit icon hides for non-owner members, matching their
         * null click listener.
         */
        private void bindDetails() {
            bindPlanIcon();
            bindPlanTitle();
            bindCycleInfo();
            bindUsage();
            setupOverflowMenu();
            setupAdditionalOptionsMenu();

            if (plan.getConfig().getIsShared()) {
                bindDevices();
                bindPin();
                this.devicesContainer.setVisibility(View.VISIBLE);
                this.pinContainer.setVisibility(View.VISIBLE);
                this.editIcon.setVisibility(plan.getSharedDevice().getAmGroupOwner() ? View.VISIBLE : View.GONE);
            } else {
                this.devicesContainer.setVisibility(View.GONE);
                this.pinContainer.setVisibility(View.GONE);
                this.editIcon.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Example: a non-shared, non-roaming plan gets items 0 and 1; a shared or roaming plan
         * gets only item 1, the remove entry.
         */
        private void bindMenus() {

            overflowMenu.getMenu().clear();

            IPlanConfig config = plan.getConfig();
            boolean shared = config.getIsShared();
            boolean roaming = config.getIsRoaming();

            if (!shared && !roaming) {
                overflowMenu.getMenu().add(0, 0, 0, overflowMenuItems[0]);
            }

            overflowMenu.getMenu().add(0, 1, 0, overflowMenuItems[1]);
        }

        private void bindAdditionalOptions() {

            additionalOptionsMenu.getMenu().clear();

            IPlanConfig config = plan.getConfig();

            // True only for a recurring plan renewing every single day; such a plan gets no item
            // 0.
            boolean isDailyOpinion = config.getIntervalCount() == 1 && config.getIsRecurring() && config.getIntervalType() == IntervalTypeEnum.Daily;
            boolean isMobile = config.getPlanModeType() == PlanModeTypeEnum.Mobile;
            boolean isRoaming = config.getPlanModeType() == PlanModeTypeEnum.Roaming;
            // Only -1 counts as no limit here, while bindPlanTitle treats any negative limit as
            // unlimited.
            boolean hasLimit = config.getUsageLimit() != -1;
            boolean isRecurring = config.getIsRecurring();
            boolean isShared = config.getIsShared();

            if (!isDailyOpinion) {
                additionalOptionsMenu.getMenu().add(0, 0, 0, additionalOptionsItems[0]);
            }

            // Worked cases: a non-shared recurring Mobile plan with a limit gets items 0, 1, 2 and
            // 3; a non-shared Roaming plan gets 0 and 2; a shared plan with a limit gets 0 and 4;
            // item 0 drops out for a one-day recurring plan.
            boolean showGroupLimit = isShared && hasLimit;
            boolean showOldRecordsMobile = false;
            boolean showOldRecordsRoaming = false;
            boolean showIndividualLimit = false;
            if (!isShared) {
                showOldRecordsMobile = isMobile;
                showOldRecordsRoaming = isMobile || isRoaming;
                showIndividualLimit = isMobile && hasLimit && isRecurring;
            }

            if (showOldRecordsMobile) {
                additionalOptionsMenu.getMenu().add(0, 1, 0, additionalOptionsItems[1]);
            }

            if (showOldRecordsRoaming) {
                additionalOptionsMenu.getMenu().add(0, 2, 0, additionalOptionsItems[2]);
            }

            if (showIndividualLimit) {
                additionalOptionsMenu.getMenu().add(0, 3, 0, additionalOptionsItems[3]);
            }

            if (showGroupLimit) {
                additionalOptionsMenu.getMenu().add(0, 4, 0, additionalOptionsItems[4]);
            }
        }

        private void bindPlanIcon() {

            IPlanConfig config = plan.getConfig();
            int icon;

            // Only Roaming gets its own glyph; Mobile and any other mode get the shared or mobile
            // glyph by isShared. The glyphs are string resources set as text.
            switch (config.getPlanModeType()) {
                case Roaming:
                    icon = R.string.ic_roaming;
                    break;
                case Mobile:
                default:
                    icon = config.getIsShared() ? R.string.ic_shared : R.string.ic_mobile;
                    break;
            }

            this.planIcon.setText(icon);
        }

        private void bindPlanTitle() {

            IPlanConfig config = plan.getConfig();
            int textColor = this.planTitle.getCurrentTextColor();

            Typeface fontLight = FontCache.getTypeface(context, FontFace.Light);
            // The SemiBold face is the font used for the highlighted data amount.
            Typeface fontSemiBold = FontCache.getTypeface(context, FontFace.SemiBold);
            boolean mobilePlan = config.getPlanModeType() == PlanModeTypeEnum.Mobile;
            String description = "";

            // Non-recurring plans take the prepaid template; recurring ones take the daily,
            // every-X-days, weekly or monthly one, with shared Mobile monthly plans using the
            // join-plan text.
            if (config.getIsRecurring()) {
                switch (config.getIntervalType()) {
                    case Daily:
                        if (config.getIntervalCount() == 1) {
                            description = mobilePlan ?
                                    context.getString(R.string.OnBoarding_Caption_PlanHeader_DescriptionMobileDaily_SingleLine) :
                                    context.getString(R.string.OnBoarding_Caption_PlanHeader_DescriptionRoamingDaily_SingleLine);
                        } else {
                            // The first format argument is a literal "%s", so one placeholder
                            // survives this pass for later filling while the interval count fills
                            // the other.
                            description = String.format(
                                    mobilePlan ?
                                            context.getString(R.string.XDayRecurringMobile_Format_SingleLine) :
                                            context.getString(R.string.XDayRecurringRoaming_Format_SingleLine),
                                    "%s",
                                    String.valueOf(config.getIntervalCount()));
                        }
                        break;
                    case Weekly:
                        description = mobilePlan ?
                                context.getString(R.string.OnBoarding_Caption_PlanHeader_DescriptionMobileWeekly_SingleLine) :
                                context.getString(R.string.OnBoarding_Caption_PlanHeader_DescriptionRoamingWeekly_SingleLine);
                        break;
                    case Monthly:
                    default:
                        description = mobilePlan ?
                                (config.getIsShared() ?
                                        context.getString(R.string.OnBoarding_Shared_JoinPlan) :
                                        context.getString(R.string.OnBoarding_Caption_PlanHeader_DescriptionMobileMonthly_SingleLine)) :
                                context.getString(R.string.OnBoarding_Caption_PlanHeader_DescriptionRoamingMonthly_SingleLine);
                        break;
                }
            } else {
                description = mobilePlan ?
                        context.getString(R.string.OnBoarding_Caption_PlanHeader_DescriptionMobilePrepaid_SingleLine) :
                        context.getString(R.string.OnBoarding_Caption_PlanHeader_DescriptionRoamingPrepaid_SingleLine);
            }

            // Example: a limit of -1 shows the unlimited text; a non-negative limit is formatted
            // as bytes by BinaryUnit.
            String data = config.getUsageLimit() < 0 ?
                    context.getString(R.string.PlanConfigScreen_Unlimited) :
                    BinaryUnit.formatBytes(context, config.getUsageLimit());

            // Both colors are the title's current text color, so the data amount stands out only
            // by typeface.
            CharSequence formatted = ViewHelper.formatHighlightedText(description, data, textColor, textColor, fontLight, fontSemiBold);
            this.planTitle.setText(formatted);
        }

        /**
         * Recurring plans get a renewal description and one-off plans a start-to-end date range,
         * prefixed with the expired text once ViewHelper reports the plan expired.
         */
        private void bindCycleInfo() {

            IPlanConfig config = plan.getConfig();
            Date start = config.getStartDate();
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(start);
            String label = "";

            if (config.getIsRecurring()) {

                String format;
                String value;

                switch (config.getIntervalType()) {
                    case Daily:
                        if (config.getIntervalCount() == 1) {
                            List<String> labels = ViewHelper.getHourLabels();
                            format = context.getString(R.string.OnBoarding_Caption_DailyRenewal_Description);
                            // HOUR_OF_DAY runs 0 to 23, so the hour label list needs 24 entries; a
                            // plan starting at 18:30 shows label 18.
                            value = labels.get(startCalendar.get(Calendar.HOUR_OF_DAY));
                        } else {
                            format = context.getString(R.string.RenewingEveryXDays_Format);
                            value = ViewHelper.formatDateLabel(startCalendar.getTime());
                            // The count is filled first and "%s" passed back in, so the remaining
                            // placeholder takes the start date label in the final format below.
                            format = String.format(format, String.valueOf(config.getIntervalCount()), "%s");
                        }
                        break;
                    case Weekly:
                        format = context.getString(R.string.OnBoarding_Caption_Renewal_Description_Weekly);
                        value = ViewHelper.formatWeekday(startCalendar.getTime());
                        break;
                    case Monthly:
                    default:
                        format = context.getString(R.string.OnBoarding_Caption_Renewal_Description);
                        // Example: a start on the 5th passes 5 to getDayOrdinal.
                        value = String.valueOf(ViewHelper.getDayOrdinal(context, startCalendar.get(Calendar.DAY_OF_MONTH)));
                        break;
                }

                label = String.format(format, value);
            } else {
                // Gives "<start> - <end>", or "<expired text> - <start> - <end>" once the plan has
                // expired.
                String dates = String.format(
                        "%s - %s",
                        ViewHelper.formatMonthDayYear(startCalendar.getTime()),
                        ViewHelper.formatMonthDayYear(getEndDateCalendar(config).getTime()));

                label = ViewHelper.isPlanExpired(plan.getConfig()) ? String.format("%s - %s", context.getString(R.string.Plan_Summary_Expired_Exclamation), dates) : dates;
            }

            this.cycleInfo.setText(label);
        }

        private void bindUsage() {

            String format = plan.getConfig().getIsRecurring() ?
                    context.getString(R.string.Summary_Usage_UsedThisCycle_Lowercase) :
                    context.getString(R.string.Summary_Usage_UsedThisPeriod_Lowercase);

            // Gives "<bytes used> <suffix>", the suffix naming a cycle for recurring plans and a
            // period otherwise.
            this.usedThisCycle.setText(String.format("%s %s", BinaryUnit.formatBytes(context, plan.getUsage()), format));
        }

        private void bindDevices() {

            // Example: a count of 3 gives "3 " plus the plural form chosen for 3, which then fills
            // the connected-devices template.
            String devices = Integer.toString(plan.getDeviceCount()) +
                    " " +
                    context.getResources().getQuantityString(R.plurals.Device_Quantity, plan.getDeviceCount());

            this.connectedDevices.setText(String.format(context.getString(R.string.MyPlans_Devices_Connected), devices));
        }

        private void bindPin() {
            // An expired PIN shows the expired caption and the generate-new label in place of the
            // PIN; otherwise the PIN is upper-cased, and a null PIN passes through unchanged.
            if (plan.getSharedDevice().getHasPinExpired()) {
                this.pin.setText(context.getString(R.string.OnBoarding_Shared_PinExpired2));
                this.planPin.setText(context.getString(R.string.SharePlan_Button_GenerateNewPIN));
            } else {
                this.pin.setText(context.getString(R.string.OnBoarding_Shared_Pin_Caps));
                String pin = plan.getSharedDevice().getGroupPin();
                this.planPin.setText(pin != null ? pin.toUpperCase() : pin);
            }
        }

        private void setupOverflowMenu() {

            // Set again on every bind; the listener reads plan at tap time, so item 0 calls
            // onPlanSelected and item 1 onPlanRemoved for the card's current plan.
            this.overflowMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case 0:
                            listener.onPlanSelected(plan.getConfig());
                            break;
                        case 1:
                            listener.onPlanRemoved(plan.getConfig());
                            break;
                    }

                    return false;
                }
            });
        }

        private void setupAdditionalOptionsMenu() {

            // Non-owner members of a shared plan see the leave label without the menu icon, since
            // tapping the options area removes them instead of opening the menu.
            if (plan.getConfig().getIsShared() && !plan.getSharedDevice().getAmGroupOwner()) {
                this.additionalOptionsText.setText(context.getString(R.string.SharePlan_Button_LeaveSharedPlan));
                this.additionalOptionsIcon.setVisibility(View.GONE);
            } else {
                this.additionalOptionsText.setText(context.getString(R.string.Settings_AdditionalOptions));
                this.additionalOptionsIcon.setVisibility(View.VISIBLE);
            }

            this.additionalOptionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Each item id is forwarded unchanged as the index, so ids 0 to 4 from
                    // bindAdditionalOptions become indexes 0 to 4.
                    switch (item.getItemId()) {
                        case 0:
                            listener.onPlanIndexed(plan.getConfig(), 0);
                            break;
                        case 1:
                            listener.onPlanIndexed(plan.getConfig(), 1);
                            break;
                        case 2:
                            listener.onPlanIndexed(plan.getConfig(), 2);
                            break;
                        case 3:
                            listener.onPlanIndexed(plan.getConfig(), 3);
                            break;
                        case 4:
                            listener.onPlanIndexed(plan.getConfig(), 4);
                            break;
                    }

                    return false;
                }
            });
        }

        /**
         * Ends a one-off plan at start plus intervalCount days of 86,400 seconds plus one hour,
         * truncated to that day's start by DateUtils. Example: a 00:00 start with intervalCount 7
         * gives 01:00 seven days on, truncated to that midnight. The extra hour keeps a sum
         * landing up to an hour before midnight from truncating to the previous day.
         */
        private Calendar getEndDateCalendar(IPlanConfig planConfig) {

            long fallbackDuration = 86400L * planConfig.getIntervalCount();
            long endMillisWithFallback = planConfig.getStartDate().getTime() + (fallbackDuration * 1000L);
            Calendar endCalendar = Calendar.getInstance();
            Date endDate = DateUtils.getDayStart(new Date(endMillisWithFallback + 3600000));
            endCalendar.setTime(endDate);

            return endCalendar;
        }
    }
}
