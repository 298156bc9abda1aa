/*
 * Fills home-screen widget RemoteViews from a WidgetData snapshot, either as one summary panel for
 * a single plan mode or as one bar row per mode. Each entry in the data's series map supplies
 * usage, limit and plan config. From these, the binders compute the current period's start and end
 * from the snapshot timestamp and compare the share of the limit used with the share of the period
 * elapsed. That comparison decides which progress bar, icon and label views are shown. Icons are
 * Icomoon font glyphs rendered into bitmaps, time-left text is worded by magnitude, and a separate
 * helper creates a notification channel once per id.
 */
package com.velnovel.android.mdm.common.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.velnovel.android.mdm.common.font.FontCache;
import com.velnovel.android.mdm.common.font.FontFace;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.WidgetData;
import com.velnovel.android.mdm.common.sdk.entities.WidgetSeries;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

import java.security.InvalidParameterException;
import java.util.Date;
import java.util.Map;

public final class WidgetRenderer
{
    /** Updates RemoteViews for a specific PlanMode. */
    public static void updateForMode(Context applicationContext, RemoteViews views, WidgetData data, PlanModeTypeEnum mode) throws InvalidParameterException
    {
        if (data == null) {
            throw new InvalidParameterException("data");
        }
        // A null mode is treated as Mobile.
        if (mode == null) {
            mode = PlanModeTypeEnum.Mobile;
        }

        // The first series whose key equals the mode is rendered as the summary, and the method
        // then returns. If the map holds no series for that mode, the views are left untouched.
        for (Map.Entry<PlanModeTypeEnum, WidgetSeries> seriesEntry : data.getSeriesMap().entrySet()) {
            PlanModeTypeEnum planModeType = seriesEntry.getKey();
            WidgetSeries series = seriesEntry.getValue();

            if (planModeType == mode) {
                bindSummary(applicationContext, views, series, data.getTimestamp());
                return;
            }
        }
    }

    /** Updates RemoteViews with how far we've used and how far we've gone of days/time. */
    public static void updateAllSeries(Context applicationContext, RemoteViews views, WidgetData data) throws InvalidParameterException
    {
        // Both arguments are required here. Each series is bound to its own row, and the map key
        // decides which row's view ids are written.
        if (views == null) {
            throw new InvalidParameterException("views");
        }
        if (data == null) {
            throw new InvalidParameterException("data");
        }

        for (Map.Entry<PlanModeTypeEnum, WidgetSeries> seriesEntry : data.getSeriesMap().entrySet()) {
            PlanModeTypeEnum planModeType = seriesEntry.getKey();
            WidgetSeries series = seriesEntry.getValue();

            bindSeries(applicationContext, views, series, data.getTimestamp(), planModeType);
        }
    }

    // Gets a percentage value in whole number.
    private static int percentOf(long of, long total)
    {
        int percent;
        // A zero total would divide by zero. Instead the method reports 0 when nothing has elapsed
        // and 100 otherwise.
        if (total == 0) {
            percent = of == 0 ? 0 : 100;
        } else {
            // Rounds to the nearest whole percent: of 45 and total 60 gives 0.75 and then 75.
            // Nothing caps the value, so an of larger than total yields more than 100.
            percent = (int) Math.round(((double) of / (double) total) * 100);
        }

        return percent;
    }

    // Binds series to RemoteViews that represent progress of time period and data periods.
    private static void bindSeries(Context context, RemoteViews views, WidgetSeries series, long timestamp, PlanModeTypeEnum planModeType)
    {
        String iconResourceName;
        String barResourceName;
        String normalResourceName;
        String overageResourceName;
        String daysResourceName;
        String warnResourceName;
        String dataTextResourceName;
        String daysLeftTextResourceName;
        String unlimitedResourceName;
        String labelLayoutResourceName;

        Date currentTimestamp = new Date(timestamp);
        // Both boundaries come from the series' base plan config at the snapshot time. The start
        // is used for elapsed time and for detecting a period that has not begun; the end is used
        // for time left.
        Date periodStart = series.getBasePlanConfig().clampToPeriodBoundary(currentTimestamp, PeriodBoundary.StartBoundary);
        Date periodEnd = series.getBasePlanConfig().clampToPeriodBoundary(currentTimestamp, PeriodBoundary.EndBoundary);
        long usage = series.getTotalUsage();
        long limit = series.getUsageLimit();
        IPlanConfig config = series.getBasePlanConfig();

        // The mode argument, which is the series map key, selects the set of view names. Mobile
        // and any mode without its own case use the mobile names, and Wifi has no days or warn bar
        // names.
        switch (planModeType) {
            case Wifi:
                iconResourceName = "ic_widget_wifi";
                barResourceName = "wifi_bar";
                normalResourceName = "progress_bar_normal_wifi";
                overageResourceName = "progress_bar_overage_wifi";
                daysResourceName = "";
                warnResourceName = "";
                dataTextResourceName = "wifi_text_data";
                daysLeftTextResourceName = "wifi_text_days_left";
                unlimitedResourceName = "icon_unlimited_wifi";
                labelLayoutResourceName = "wifi_label";
                break;
            case Roaming:
                iconResourceName = "ic_widget_roaming";
                barResourceName = "roam_bar";
                normalResourceName = "progress_bar_normal_roaming";
                overageResourceName = "progress_bar_overage_roaming";
                daysResourceName = "progress_bar_days_roaming";
                warnResourceName = "progress_bar_warn_roaming";
                dataTextResourceName = "roaming_text_data";
                daysLeftTextResourceName = "roaming_text_days_left";
                unlimitedResourceName = "icon_unlimited_roaming";
                labelLayoutResourceName = "roam_label";
                break;
            default:
                iconResourceName = "ic_widget_mobile";
                barResourceName = "home_bar";
                normalResourceName = "progress_bar_normal_mobile";
                overageResourceName = "progress_bar_overage_mobile";
                daysResourceName = "progress_bar_days_mobile";
                warnResourceName = "progress_bar_warn_mobile";
                dataTextResourceName = "mobile_text_data";
                daysLeftTextResourceName = "mobile_text_days_left";
                unlimitedResourceName = "icon_unlimited_mobile";
                labelLayoutResourceName = "home_label";
                break;
        }

        int widgetIconSizeDp = 90;
        int widgetIconSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widgetIconSizeDp, context.getResources().getDisplayMetrics());
        // The same name serves as both the string resource holding the glyph and the id of the
        // ImageView that receives the bitmap.
        Bitmap widgetBitmap = createIconBitmap(context, ResourceUtils.getString(context, iconResourceName), widgetIconSizePx, Color.WHITE, 0, 0);
        views.setImageViewBitmap(ResourceUtils.getId(context, iconResourceName), widgetBitmap);

        int barContainerResourceId = ResourceUtils.getId(context, barResourceName);
        int labelLayoutResourceId = ResourceUtils.getId(context, labelLayoutResourceName);
        int unlimitedResourceId = ResourceUtils.getId(context, unlimitedResourceName);
        int normalResourceId = ResourceUtils.getId(context, normalResourceName);
        int overageResourceId = ResourceUtils.getId(context, overageResourceName);
        int warnResourceId = ResourceUtils.getId(context, warnResourceName);
        int daysResourceId = ResourceUtils.getId(context, daysResourceName);

        CharSequence dataText = formatUsage(context, usage);
        int dataTextId = ResourceUtils.getId(context, dataTextResourceName);
        views.setTextViewText(dataTextId, dataText);

        int daysLeftTextResourceId = ResourceUtils.getId(context, daysLeftTextResourceName);

        // This branch and the later visibility branches test the mode stored in the series'
        // config, not the map key that chose the view names above. For a Wifi config, only the
        // unlimited icon is hidden and no bar progress is set.
        if (config.getPlanModeType() == PlanModeTypeEnum.Wifi) {
            views.setViewVisibility(unlimitedResourceId, View.GONE);
        } else if (!config.getIsConfigured()) {
            views.setViewVisibility(labelLayoutResourceId, View.VISIBLE);
            views.setViewVisibility(barContainerResourceId, View.VISIBLE);
            views.setViewVisibility(unlimitedResourceId, View.GONE);
            views.setViewVisibility(normalResourceId, View.VISIBLE);
            views.setViewVisibility(overageResourceId, View.GONE);
            views.setViewVisibility(warnResourceId, View.GONE);
            views.setViewVisibility(daysResourceId, View.GONE);

            views.setProgressBar(normalResourceId, 100, 0, false);
        } else if (limit == -1) {
            views.setViewVisibility(normalResourceId, View.GONE);
            views.setViewVisibility(overageResourceId, View.VISIBLE);
            views.setProgressBar(overageResourceId, 100, 100, false);

            views.setViewVisibility(labelLayoutResourceId, View.VISIBLE);
            views.setViewVisibility(barContainerResourceId, View.VISIBLE);
            views.setViewVisibility(unlimitedResourceId, View.VISIBLE);
        } else {
            if (usage > limit) {
                views.setViewVisibility(normalResourceId, View.GONE);
                views.setViewVisibility(overageResourceId, View.VISIBLE);

                // When usage is over the limit, the overage bar is filled to the limit's share of
                // usage. For example, a 2 GB limit with 2.5 GB used gives 0.8 and progress 80.
                float overageRatio = (float) limit / (float) usage;
                int limitProgress = Math.round(100 * overageRatio);
                views.setProgressBar(overageResourceId, 100, limitProgress, false);
            } else {
                views.setViewVisibility(overageResourceId, View.GONE);

                // Usage is taken as a whole percent of the limit, e.g. 3 GB of 4 GB gives 75. If
                // limit and usage are both zero, the ratio is NaN, and Math.round turns that into
                // 0.
                float usageRatio = (float) usage / (float) limit;
                int usageProgress = Math.round(100 * usageRatio);

                // Only compare usage against elapsed time in mobile and roaming modes.
                if (!PlanModeTypeEnum.Wifi.equals(planModeType)) {
                    // Elapsed time runs from the period start to the snapshot time and is measured
                    // against the plan period duration. For example, 15 days into a 30-day period
                    // gives 50.
                    long elapsedPeriodTime = timestamp - periodStart.getTime();
                    long planPeriodDuration = series.getBasePlanConfig().getPlanPeriodDuration();
                    int timeProgress = percentOf(elapsedPeriodTime, planPeriodDuration);

                    // When usage runs ahead of elapsed time, the warn bar replaces the normal bar
                    // at the usage percentage. Otherwise the days bar shows elapsed time behind
                    // the normal bar. For example, 75 percent used at 50 percent elapsed shows the
                    // warn bar.
                    if (usageProgress > timeProgress) {
                        views.setViewVisibility(daysResourceId, View.GONE);
                        views.setViewVisibility(warnResourceId, View.VISIBLE);
                        views.setViewVisibility(normalResourceId, View.GONE);
                        views.setProgressBar(warnResourceId, 100, usageProgress, false);
                    } else {
                        views.setViewVisibility(daysResourceId, View.VISIBLE);
                        views.setViewVisibility(warnResourceId, View.GONE);
                        views.setViewVisibility(normalResourceId, View.VISIBLE);
                        views.setProgressBar(daysResourceId, 100, timeProgress, false);
                    }
                } else {
                    views.setViewVisibility(normalResourceId, View.VISIBLE);
                    views.setViewVisibility(overageResourceId, View.GONE);
                }

                // In this branch the normal bar always receives the usage percentage, even when
                // the warn bar has hidden it.
                views.setProgressBar(normalResourceId, 100, usageProgress, false);
            }

            // After either the overage or the normal path, the row and bar are made visible and
            // the unlimited icon is hidden. This undoes an earlier unconfigured or unlimited
            // state.
            views.setViewVisibility(labelLayoutResourceId, View.VISIBLE);
            views.setViewVisibility(barContainerResourceId, View.VISIBLE);
            views.setViewVisibility(unlimitedResourceId, View.GONE);
        }

        if (config.getIsConfigured()) {
            // Before the period starts, the text counts down to its start; otherwise it counts to
            // its end. The end countdown goes negative once the period is over, which makes
            // formatTimeLeft choose the expired wording.
            boolean isPeriodPending = currentTimestamp.compareTo(periodStart) < 0;
            long timeUntilExpirationOrStart = (isPeriodPending ? periodStart.getTime() : periodEnd.getTime()) - currentTimestamp.getTime();
            CharSequence daysLeftText = formatTimeLeft(context, isPeriodPending, timeUntilExpirationOrStart);

            views.setTextViewText(daysLeftTextResourceId, daysLeftText);
            views.setViewVisibility(daysLeftTextResourceId, View.VISIBLE);
        } else {
            views.setViewVisibility(daysLeftTextResourceId, View.GONE);
        }

        // Roaming and Wifi rows, with their spacer views, follow the series' visibility flag. The
        // mobile row is not hidden by this step.
        if (config.getPlanModeType() == PlanModeTypeEnum.Roaming) {
            setRoamingBarVisible(context, views, series.getIsVisible());
        } else if (config.getPlanModeType() == PlanModeTypeEnum.Wifi) {
            setWifiBarVisible(context, views, series.getIsVisible());
        }
    }

    private static void setRoamingBarVisible(Context context, RemoteViews views, boolean isVisible)
    {
        // Applies one visibility to the roaming bar, its label and the two spacer views around
        // them, so the row and its gaps appear or vanish together.
        final int visibility = isVisible ? View.VISIBLE : View.GONE;

        final int roamingBarResourceId = ResourceUtils.getId(context, "roam_bar");
        final int roamingBarPaddingResourceId = ResourceUtils.getId(context, "bar_space_roam_wifi");
        final int roamingLabelLayoutResourceId = ResourceUtils.getId(context, "roam_label");
        final int roamingLabelLayoutPaddingResourceId = ResourceUtils.getId(context, "text_space_roam_wifi");

        views.setViewVisibility(roamingBarResourceId, visibility);
        views.setViewVisibility(roamingLabelLayoutResourceId, visibility);
        views.setViewVisibility(roamingBarPaddingResourceId, visibility);
        views.setViewVisibility(roamingLabelLayoutPaddingResourceId, visibility);
    }

    private static void setWifiBarVisible(Context context, RemoteViews views, boolean isVisible)
    {
        // Does the same as setRoamingBarVisible, for the Wifi bar, its label and their spacers.
        final int visibility = isVisible ? View.VISIBLE : View.GONE;

        final int wifiBarResourceId = ResourceUtils.getId(context, "wifi_bar");
        final int wifiBarPaddingResourceId = ResourceUtils.getId(context, "bar_space_wifi");
        final int wifiLabelLayoutResourceId = ResourceUtils.getId(context, "wifi_label");
        final int wifiLabelLayoutPaddingResourceId = ResourceUtils.getId(context, "text_space_wifi");

        views.setViewVisibility(wifiBarResourceId, visibility);
        views.setViewVisibility(wifiLabelLayoutResourceId, visibility);
        views.setViewVisibility(wifiBarPaddingResourceId, visibility);
        views.setViewVisibility(wifiLabelLayoutPaddingResourceId, visibility);
    }

    private static void bindSummary(Context context, RemoteViews views, WidgetSeries series, long timestamp)
    {
        // Renders the single-plan summary: the app and plan icons, a header chosen from the plan
        // state, either a progress area or an unlimited icon, the usage text and the time-left
        // text.
        long usage = series.getTotalUsage();
        long limit = series.getUsageLimit();
        IPlanConfig config = series.getBasePlanConfig();

        int white = ResourceUtils.getColor(context, "widget_text");
        int shadow = ResourceUtils.getColor(context, "widget_drop_shadow");

        int appIconSizeDp = 60;
        int appIconSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appIconSizeDp, context.getResources().getDisplayMetrics());
        Bitmap appIconBitmap = createIconBitmap(context, ResourceUtils.getString(context, "ic_app_logo"), appIconSizePx, white, 0, 0);
        views.setImageViewBitmap(ResourceUtils.getId(context, "icon_app"), appIconBitmap);

        String planIconResourceName;
        switch (config.getPlanModeType()) {
            case Roaming:
                planIconResourceName = "ic_widget_roaming";
                break;
            case Wifi:
                planIconResourceName = "ic_widget_wifi";
                break;
            default:
                planIconResourceName = "ic_widget_mobile";
        }

        int planIconSizeDp = 90;
        int planIconSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, planIconSizeDp, context.getResources().getDisplayMetrics());
        Bitmap planIconBitmap = createIconBitmap(context, ResourceUtils.getString(context, planIconResourceName), planIconSizePx, white, 0, 0);
        views.setImageViewBitmap(ResourceUtils.getId(context, "icon_plan"), planIconBitmap);

        // These defaults cover unconfigured plans, whose boundaries are never computed. The values
        // are later read only by branches that require a configured plan.
        long timeUntilExpirationOrStart = 0;
        boolean isPeriodPending = false;
        if (config.getIsConfigured()) {
            Date currentTimestamp = new Date(timestamp);
            Date periodStart = config.clampToPeriodBoundary(currentTimestamp, PeriodBoundary.StartBoundary);
            Date periodEnd = config.clampToPeriodBoundary(currentTimestamp, PeriodBoundary.EndBoundary);

            isPeriodPending = currentTimestamp.compareTo(periodStart) < 0;
            timeUntilExpirationOrStart = (isPeriodPending ? periodStart.getTime() : periodEnd.getTime()) - currentTimestamp.getTime();
        }

        String headerResourceKey;
        boolean showUnlimited;
        boolean showProgressBar;

        // Header precedence runs: Wifi first, then, for configured plans, expired, not started,
        // unlimited and usage level, in that order. An expired unlimited plan therefore reads as
        // expired and keeps the bar hidden.
        if (config.getPlanModeType() == PlanModeTypeEnum.Wifi) {
            headerResourceKey = "Widget_WifiUsage";
            showUnlimited = false;
            showProgressBar = false;
        } else if (config.getIsConfigured()) {
            boolean isUnlimited = limit == -1;

            // A plan counts as expired when its period end lies behind the snapshot time. A
            // pending period counts down to its start, so it never takes this branch.
            if (timeUntilExpirationOrStart < 0 && !isPeriodPending) {
                headerResourceKey = "Summary_Plan_Expired_Plan";
                showProgressBar = !isUnlimited;
                showUnlimited = false;
            } else if (isPeriodPending) {
                headerResourceKey = "Widget_PlanNotStarted";
                showProgressBar = !isUnlimited;
                showUnlimited = false;
            } else if (isUnlimited) {
                headerResourceKey = "Widget_UnlimitedData";
                showUnlimited = true;
                showProgressBar = false;
            } else {
                if (usage > limit) {
                    headerResourceKey = "Alarm_Title_PlanLimitExceeded";
                } else if ((float) usage / limit > 0.8f) {
                    headerResourceKey = "Widget_NearingPlanLimit";
                } else {
                    switch (config.getPlanModeType()) {
                        case Roaming:
                            headerResourceKey = "Widget_RoamingUsage";
                            break;
                        default:
                            headerResourceKey = "Widget_MobileUsage";
                            break;
                    }
                }
                showUnlimited = false;
                showProgressBar = true;
            }
        } else {
            headerResourceKey = "Widget_NoPlanSet";
            showUnlimited = false;
            showProgressBar = false;
        }

        int progressBarContainerId = ResourceUtils.getId(context, "progress_bar_container");
        int unlimitedIconId = ResourceUtils.getId(context, "icon_unlimited");
        // INVISIBLE keeps the progress area's layout space when it is hidden, while the unlimited
        // icon uses GONE and frees its space.
        views.setViewVisibility(progressBarContainerId, showProgressBar ? View.VISIBLE : View.INVISIBLE);
        views.setViewVisibility(unlimitedIconId, showUnlimited ? View.VISIBLE : View.GONE);

        String header = ResourceUtils.getString(context, headerResourceKey);
        int headerId = ResourceUtils.getId(context, "text_header");
        views.setTextViewText(headerId, header);

        if (showUnlimited) {
            int infiniteIconShadowSizeDp = 1;
            int infiniteIconShadowSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, infiniteIconShadowSizeDp, context.getResources().getDisplayMetrics());
            int infiniteIconSizeDp = 50;
            int infiniteIconSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, infiniteIconSizeDp, context.getResources().getDisplayMetrics());
            // The infinite glyph gets a 1 dp shadow, which createIconBitmap draws offset from the
            // main glyph.
            Bitmap unlimitedIconBitmap = createIconBitmap(context, ResourceUtils.getString(context, "ic_infinite"), infiniteIconSizePx, white, infiniteIconShadowSizePx, shadow);
            views.setImageViewBitmap(unlimitedIconId, unlimitedIconBitmap);
        }

        if (showProgressBar) {
            int normalResourceId = ResourceUtils.getId(context, "progress_bar_normal");
            int overageResourceId = ResourceUtils.getId(context, "progress_bar_overage");
            int daysResourceId = ResourceUtils.getId(context, "progress_bar_days");
            int warnResourceId = ResourceUtils.getId(context, "progress_bar_warn");

            // Expired and not-started limited plans also reach this block. The elapsed-time
            // comparison below then uses the period start computed again for the snapshot time.
            if (usage > limit) {
                views.setViewVisibility(normalResourceId, View.GONE);
                views.setViewVisibility(overageResourceId, View.VISIBLE);

                // This uses the same arithmetic as bindSeries: over the limit, the overage bar
                // shows the limit's share of usage.
                float overageRatio = (float) limit / (float) usage;
                int limitProgress = Math.round(100 * overageRatio);
                views.setProgressBar(overageResourceId, 100, limitProgress, false);
            } else {
                views.setViewVisibility(normalResourceId, View.VISIBLE);
                views.setViewVisibility(overageResourceId, View.GONE);

                float usageRatio = (float) usage / (float) limit;
                int usageProgress = Math.round(100 * usageRatio);

                Date currentTimestamp = new Date(timestamp);
                Date periodStart = config.clampToPeriodBoundary(currentTimestamp, PeriodBoundary.StartBoundary);
                long elapsedPeriodTime = timestamp - periodStart.getTime();
                int timeProgress = percentOf(elapsedPeriodTime, series.getBasePlanConfig().getPlanPeriodDuration());

                // Unlike bindSeries, the normal bar's progress is set only when that bar stays
                // visible.
                if (usageProgress > timeProgress) {
                    views.setViewVisibility(daysResourceId, View.GONE);
                    views.setViewVisibility(warnResourceId, View.VISIBLE);
                    views.setViewVisibility(normalResourceId, View.GONE);
                    views.setProgressBar(warnResourceId, 100, usageProgress, false);
                } else {
                    views.setViewVisibility(daysResourceId, View.VISIBLE);
                    views.setViewVisibility(warnResourceId, View.GONE);
                    views.setViewVisibility(normalResourceId, View.VISIBLE);
                    views.setProgressBar(daysResourceId, 100, timeProgress, false);
                    views.setProgressBar(normalResourceId, 100, usageProgress, false);
                }
            }
        }

        CharSequence usageText = formatUsage(context, usage);
        int usageTextId = ResourceUtils.getId(context, "text_usage");
        views.setTextViewText(usageTextId, usageText);

        int daysLeftTextId = ResourceUtils.getId(context, "text_progress");
        int daysLeftTextDividerId = ResourceUtils.getId(context, "text_progress_divider");
        // Unconfigured plans hide the time-left text and its divider with INVISIBLE, so the usage
        // text keeps its position.
        if (config.getIsConfigured()) {
            CharSequence daysLeftText = formatTimeLeft(context, isPeriodPending, timeUntilExpirationOrStart);
            views.setTextViewText(daysLeftTextId, daysLeftText);
            views.setViewVisibility(daysLeftTextId, View.VISIBLE);
            views.setViewVisibility(daysLeftTextDividerId, View.VISIBLE);
        } else {
            views.setViewVisibility(daysLeftTextId, View.INVISIBLE);
            views.setViewVisibility(daysLeftTextDividerId, View.INVISIBLE);
        }
    }

    private static Bitmap createIconBitmap(Context context, String unicodeText, int textSizePx, int textColor, int shadowSizePx, int shadowColor)
    {
        // The bitmap is square, one glyph size plus the shadow offset along each side. ARGB_4444
        // stores two bytes per pixel.
        Bitmap bitmap = Bitmap.createBitmap(textSizePx + shadowSizePx, textSizePx + shadowSizePx, Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint();
        p.setTypeface(FontCache.getTypeface(context, FontFace.Icomoon));
        p.setFlags(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(textSizePx);

        // A null glyph string leaves the freshly created, fully transparent bitmap.
        if (unicodeText != null) {
            if (shadowSizePx > 0) {
                p.setColor(shadowColor);
                // The shadow is drawn shadowSizePx to the right, on the full-size baseline. The
                // glyph is drawn at x 0 with its baseline raised by the same amount, so the shadow
                // falls down and to the right. With no shadow, both offsets are 0.
                canvas.drawText(unicodeText, shadowSizePx, textSizePx, p);
            }

            p.setColor(textColor);
            canvas.drawText(unicodeText, 0, textSizePx - shadowSizePx, p);
        }

        return bitmap;
    }

    private static CharSequence formatUsage(Context context, long bytes)
    {
        // The usage pattern is lowercased before formatting, so the byte string keeps its own
        // case. The bold span covers the first byteString.length() characters, so it lines up with
        // the amount only when the pattern begins with its slot.
        String byteString = BinaryUnit.formatBytes(context, bytes);
        String formatString = ResourceUtils.getString(context, "Summary_PlanUsedAmount").toLowerCase();
        final SpannableStringBuilder usageText = new SpannableStringBuilder(String.format(formatString, byteString));
        usageText.setSpan(new StyleSpan(Typeface.BOLD), 0, byteString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return usageText;
    }

    private static CharSequence formatTimeLeft(Context context, boolean isPeriodPending, long timeUntilExpirationOrStart)
    {
        // Picks the largest fitting unit and fills a singular or plural pattern with the truncated
        // count plus one, so partial units round up. For example, 3.5 days truncates to 3 and
        // shows 4.
        long timeLeftCount = 0;
        String formatSource;

        // The expired wording applies only when counting toward the end and already past it. The
        // -1 count is what the expired pattern receives.
        if (!isPeriodPending && (timeUntilExpirationOrStart < 0)) {
            formatSource = ResourceUtils.getString(context, "Summary_Plan_Expired");
            timeLeftCount = -1;
        } else if (timeUntilExpirationOrStart > DateUtils.MILLISECONDS_IN_DAY) {
            int timeLeft = (int) (timeUntilExpirationOrStart / DateUtils.MILLISECONDS_IN_DAY);
            timeLeftCount = timeLeft + 1;

            if (timeLeft == 0) {
                formatSource = isPeriodPending
                        ? ResourceUtils.getString(context, "Summary_Plan_OneDayTillPlanStart")
                        : ResourceUtils.getString(context, "Summary_Plan_1DayLeft");
            } else {
                formatSource = isPeriodPending
                        ? ResourceUtils.getString(context, "Summary_Plan_DaysTillPlanStart")
                        : ResourceUtils.getString(context, "Summary_Plan_NDaysLeft");
            }
        } else if (timeUntilExpirationOrStart > 5400000L) {
            // More than an hour and a half left: count in hours.
            int timeLeft = (int) (timeUntilExpirationOrStart / DateUtils.MILLISECONDS_IN_HOUR);
            // For example, 5 hours 20 minutes truncates to 5 and passes 6. A truncated value of 1
            // selects the one-hour wording.
            timeLeftCount = timeLeft + 1;

            if (timeLeft == 1) {
                formatSource = isPeriodPending
                        ? ResourceUtils.getString(context, "Summary_Plan_OneHourTillPlanStart")
                        : ResourceUtils.getString(context, "Summary_Plan_1HourLeft");
            } else {
                formatSource = isPeriodPending
                        ? ResourceUtils.getString(context, "Summary_Plan_HoursTillPlanStart")
                        : ResourceUtils.getString(context, "Summary_Plan_NHoursLeft");
            }
        } else {
            // An hour and a half or less counts in minutes: 40 minutes passes 41, and zero time
            // left passes 1.
            int timeLeft = (int) (timeUntilExpirationOrStart / DateUtils.MILLISECONDS_IN_MINUTE);
            timeLeftCount = timeLeft + 1;

            if (timeLeft == 1) {
                formatSource = isPeriodPending
                        ? ResourceUtils.getString(context, "Summary_Plan_OneMinuteTillPlanStart")
                        : ResourceUtils.getString(context, "Summary_Plan_1MinuteLeft");
            } else {
                formatSource = isPeriodPending
                        ? ResourceUtils.getString(context, "Summary_Plan_MinutesTillPlanStart")
                        : ResourceUtils.getString(context, "Summary_Plan_NMinutesLeft");
            }
        }

        // The whole formatted text is lowercased after formatting.
        return new SpannableStringBuilder(String.format(formatSource, timeLeftCount).toLowerCase());
    }

    public static void createNotificationChannel(Context context, String channelId, int channelName, int channelDescription, int importance)
    {
        // If getSystemService returns null, no channel is created.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // An existing channel with this id is kept as it is, so later calls do not change its
            // name, description or importance. channelName and channelDescription are string
            // resource ids, resolved only when a channel is created.
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                CharSequence name = context.getString(channelName);
                String description = context.getString(channelDescription);
                channel = new NotificationChannel(channelId, name, importance);
                channel.setDescription(description);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
