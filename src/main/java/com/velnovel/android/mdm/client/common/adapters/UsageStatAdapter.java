/*
 * Shows per-app data usage rows, each with an app icon, the app name, total bytes with their share
 * of totalUsage, and Mobile, Wifi and Roaming bars sized against maxUsage. When freeUsageCount is
 * positive, the first freeUsageCount rows form a free-usage section. Position 0 shows its header,
 * position freeUsageCount shows the regular-apps header, and bars inside the section use the
 * zero-rated color. The setters only update fields, so new values appear when rows are next bound.
 * App icons are cached by package name, and every row is disabled.
 */
package com.velnovel.android.mdm.client.common.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.client.common.utils.DoubleFormatter;
import com.velnovel.android.mdm.client.common.utils.RowViewFactory;
import com.velnovel.android.mdm.client.common.utils.UiResources;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.util.BinaryUnit;

import java.util.List;

public final class UsageStatAdapter extends ArrayAdapter<IUsageStat> {

    /**
     * hasFreeUsage is true exactly when a positive free count was given. For a non-positive count
     * the constructor leaves this flag false and the count 0.
     */
    private boolean hasFreeUsage;
    private final Resources resources;
    private InfoClickListener listener;
    private LruCache<String, Drawable> iconCache;
    private long totalUsage;
    private long maxUsage;
    private boolean hideFreeUsageInfo;
    private int freeUsageCount;
    private Context context;
    /**
     * The zero-rated color stays null until a bar in the free section first asks for it, and is
     * then resolved once and reused.
     */
    private Integer zeroRatedColor;

    public UsageStatAdapter(Context context, InfoClickListener listener,
                            List<IUsageStat> mobileUsage, long totalUsage, long maxUsage,
                            int freeUsageCount, boolean hideFreeUsageInfo) {
        super(context, R.layout.app_list_row, mobileUsage);
        this.hideFreeUsageInfo = hideFreeUsageInfo;
        if (freeUsageCount > 0) {
            this.hasFreeUsage = true;
            this.freeUsageCount = freeUsageCount;

        }
        this.maxUsage = maxUsage;
        this.totalUsage = totalUsage;
        this.context = context;
        this.resources = context.getResources();
        this.listener = listener;
        // LruCache counts entries by default, because sizeOf returns 1, so 524288 limits the
        // number of cached icons, not their bytes.
        iconCache = new LruCache<String, Drawable>(524288);
    }

    /**
     * Set the total usage value - this is used to calculate percentage
     *
     * @param totalUsage total usage
     */
    public void setTotalUsage(long totalUsage) {
        this.totalUsage = totalUsage;
    }
    
    /**
     * Set the max usage value - this is used to calculate progress bar width
     *
     * @param maxUsage max usage
     */
    public void setMaxUsage(long maxUsage) {
        this.maxUsage = maxUsage;
    }
    
    /**
     * Set the flag which controls the visibility of the info icon in the free usage header
     *
     * @param hideFreeUsageInfo if true the info icon of the free usage section is hidden
     */
    public void setHideFreeUsageInfo(boolean hideFreeUsageInfo) {
        this.hideFreeUsageInfo = hideFreeUsageInfo;
    }
    
    /**
     * Set the number of free usage apps
     *
     * @param count free usage apps count
     */
    public void setFreeUsageCount(int count) {
        // A count of zero or less turns the free section off completely, removing both headers and
        // the zero-rated bar color.
        if (count > 0) {
            this.hasFreeUsage = true;
            this.freeUsageCount = count;
        } else {
            this.hasFreeUsage = false;
            this.freeUsageCount = 0;
        }
    }

    /**
     * Every row reports itself disabled, so list rows cannot be selected or clicked. Only the
     * header's info icon takes taps.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Rows tagged with anything other than this ViewHolder are not reused, and a fresh
        // app_list_row is inflated.
        if ((convertView == null) || !(convertView.getTag() instanceof ViewHolder)) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_list_row, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        IUsageStat usageStat = getItem(position);
        if(usageStat != null) {
            // The header is hidden first because a recycled row may still show a header from its
            // earlier position.
            viewHolder.headerContainer.setVisibility(View.GONE);
            if (this.hasFreeUsage) {
                // For example, with freeUsageCount 3, position 0 gets the FreeUsage header,
                // positions 1 and 2 get none, position 3 gets the RegularUseApps header, and later
                // rows get none.
                if (position == 0) {
                    viewHolder.headerText.setText(resources.getString(R.string.FreeUsage));
                    viewHolder.headerContainer.setVisibility(View.VISIBLE);
                    if (hideFreeUsageInfo) {
                        viewHolder.editIcon.setVisibility(View.GONE);
                    } else {
                        viewHolder.editIcon.setVisibility(View.VISIBLE);
                        // The listener field is read when the tap happens, and a null listener
                        // makes the tap do nothing.
                        viewHolder.editIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onInfoClick();
                                }
                            }
                        });
                    }

                } else if (position == freeUsageCount) {
                    viewHolder.headerText.setText(resources.getString(R.string.RegularUseApps));
                    viewHolder.editIcon.setVisibility(View.GONE);
                    viewHolder.headerContainer.setVisibility(View.VISIBLE);
                }
            }
            viewHolder.icon.setImageDrawable(getAppIcon(usageStat));

            // All three bars are sized from the same maxUsage, so their widths compare across
            // rows.
            bindProgressBar(viewHolder.mobileBar, usageStat, PlanModeTypeEnum.Mobile, position);
            bindProgressBar(viewHolder.wifiBar, usageStat, PlanModeTypeEnum.Wifi, position);
            bindProgressBar(viewHolder.roamingBar, usageStat, PlanModeTypeEnum.Roaming, position);

            viewHolder.appName.setText(usageStat.getApp().getDisplayName());

            // This is the row's share of totalUsage as a percentage, so 512 of 2048 bytes gives
            // 25. If IntParseUtils.parseOrZero yields 0 or less for the formatted text, "< 1" is
            // shown instead.
            String percent = DoubleFormatter.formatDouble(((double) usageStat.getBytesTotal()) * 100 / totalUsage);
            if (com.velnovel.android.mdm.common.util.IntParseUtils.parseOrZero(percent) <= 0) {
                percent = "< 1";
            }
            viewHolder.amountUsed.setText(BinaryUnit.formatBytes(context, usageStat.getBytesTotal()) + " - " + percent
                            + "%");
        }
        // Disabling the row view matches isEnabled returning false for every position.
        convertView.setEnabled(false);
        return convertView;
    }

    /**
     * The percentage becomes the layout weight with a width of 0, so each bar takes room by weight
     * within its row. The color comes from getBarColor.
     */
    private void bindProgressBar(View progressBar, IUsageStat usageStat, PlanModeTypeEnum planMode, int position) {
        long barWidth = getBarWidth(usageStat, maxUsage, planMode);
        LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, barWidth);
        progressBar.setLayoutParams(progressBarParams);
        progressBar.setBackgroundColor(getBarColor(position, planMode));
    }

    /**
     * Each package's icon is loaded through UiResources once, then served from iconCache until it
     * is evicted.
     */
    private Drawable getAppIcon(IUsageStat usageStat) {
        String pkgName = usageStat.getApp().getPackageName();
        Drawable appIcon = iconCache.get(pkgName);
        if(appIcon == null) {
            appIcon = UiResources.getAppIcon(context, pkgName);
            iconCache.put(pkgName, appIcon);
        }
        return appIcon;
    }

    private final class ViewHolder {
        View editIcon;
        TextView headerText;
        ViewGroup headerContainer;
        ImageView icon;
        TextView appName;
        TextView amountUsed;
        View mobileBar;
        View wifiBar;
        View roamingBar;

        ViewHolder(View row) {
            editIcon = row.findViewById(R.id.edit_icon);
            headerText = (TextView) row.findViewById(R.id.header_text_view);
            headerContainer = (ViewGroup) row.findViewById(R.id.header_text_view_container);
            icon = (ImageView) row.findViewById(R.id.icon);
            appName = (TextView) row.findViewById(R.id.app_name);
            amountUsed = (TextView) row.findViewById(R.id.amount_used);
            mobileBar = row.findViewById(R.id.progress_bar_mobile);
            wifiBar = row.findViewById(R.id.progress_bar_wifi);
            roamingBar = row.findViewById(R.id.progress_bar_roaming);
        }
    }

    /**
     * Callback for taps on the info icon in the free-usage header. The adapter checks for a null
     * listener before calling it.
     */
    public static interface InfoClickListener {
        void onInfoClick();
    }

    /**
     * Integer percentage of maxUsage, rounded down, with a floor of 1 for any nonzero usage. For
     * example, usage 30 of max 1000 gives 3, and usage 4 computes 0 and is raised to 1. Zero usage
     * gives 0.
     */
    private static long getBarWidth(IUsageStat usageStat, long maxUsage,
                                    PlanModeTypeEnum planMode) {
        long usageValue = usageStat.getUsage(planMode);
        long min = usageValue != 0 ? 1 : 0;
        return Math.max(min, 100 * usageValue / maxUsage);
    }

    /**
     * Resolved from the theme on the first call and kept in zeroRatedColor after that.
     */
    private Integer getZeroRatedColor() {
        if (zeroRatedColor == null) {
            this.zeroRatedColor = RowViewFactory.resolveThemeInt(getContext(), R.attr.zero_rated);
        }
        return this.zeroRatedColor;
    }

    /**
     * Unlike the zero-rated color, mode colors are resolved from the theme on every call. Any mode
     * other than the three falls back to the mobile color.
     */
    private Integer getModeColor(PlanModeTypeEnum planMode) {

        switch (planMode) {
            case Mobile:
                return RowViewFactory.resolveThemeInt(getContext(), R.attr.mobile);
            case Wifi:
                return RowViewFactory.resolveThemeInt(getContext(), R.attr.wifi);
            case Roaming:
                return RowViewFactory.resolveThemeInt(getContext(), R.attr.roaming);
            default:
                return RowViewFactory.resolveThemeInt(getContext(), R.attr.mobile);
        }

    }

    /**
     * Rows before freeUsageCount belong to the free section. With freeUsageCount 3, positions 0 to
     * 2 get the zero-rated color and position 3 onward gets the mode color.
     */
    private int getBarColor(int currentPosition, PlanModeTypeEnum planMode) {
        if (this.hasFreeUsage && currentPosition < freeUsageCount) {
            return getZeroRatedColor();
        } else {
            return getModeColor(planMode);
        }
    }

}
