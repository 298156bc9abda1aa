/*
 * Renders stacked bar charts of byte usage per time interval into one cached bitmap, then copies
 * that bitmap onto the drawing canvas. Callers fill it through reset, addSeries and setRange.
 * setRange has to run before the first render, because bar positions, tick positions and labels
 * all depend on the interval, startTime and timeSpan it sets. renderChart builds each primary
 * series' bars as unit-square paths, stacking them through the shared stackedTotals map. It then
 * draws the x-axis labels, grid lines, bars, y-axis labels and, when nothing was stacked, a
 * no-usage message, in that order. drawXAxisLabels records minX and maxX, which drawGridLines
 * reads afterwards, so the labels must be drawn first.
 */
package com.velnovel.android.mdm.client.common.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.activity.GraphActivity;
import com.velnovel.android.mdm.client.common.data.BarGraphSeries;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.client.common.utils.DateFormatCache;
import com.velnovel.android.mdm.client.common.utils.RowViewFactory;
import com.velnovel.android.mdm.common.font.FontCache;
import com.velnovel.android.mdm.common.font.FontFace;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.util.BinaryUnit;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.PeriodBoundary;
import com.velnovel.android.mdm.common.util.ResourceUtils;

import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class BarChartDrawable extends Drawable {
    /**
     * Fractions of yAxisMax at which horizontal grid lines and byte labels are drawn: the halfway
     * mark and the top of the scale.
     */
    private static final float AXIS_FRACTIONS[] = { 0.5f, 1.0f };
    /**
     * Multipliers of the binary unit, tried in ascending order by getYAxisMax to find the smallest
     * scale that covers the tallest stack.
     */
    private static final int SCALE_STEPS[] = { 2, 4, 6, 8, 10, 20, 40, 60, 80, 100, 200, 400, 600, 800, 1024 };

    private GraphActivity activity;
    private Paint _paint;
    /**
     * Pixel x of the leftmost and rightmost x-axis tick, written by drawXAxisLabels and read by
     * drawGridLines to set the extent of the grid lines.
     */
    private float minX, maxX;
    private Typeface typeface;
    private LinearLayout emptyView;
    private String noUsageText;

    private Date anchorDate;
    private Bitmap sunBitmap, moonBitmap;
    private String midnightLabel;
    private String noonLabel;
    /**
     * Start of the charted range in epoch seconds, the origin for the x coordinate in addPoint.
     */
    private double startTime;
    /**
     * Length of the charted range in seconds, inclusive of the end second. Zero suppresses axis
     * labels and grid lines in renderChart.
     */
    private double timeSpan;
    /**
     * Seconds in one data interval, which is also the width of one bar slot. For Monthly and other
     * intervals it is the range divided by six.
     */
    private double tickInterval;
    /**
     * Seconds between consecutive x-axis labels, derived in setRange from tickInterval and the
     * desired tick count.
     */
    private double tickSpacing;
    private IntervalTypeEnum interval;
    private List<BarGraphSeries> seriesList;
    private long yAxisMax;
    /**
     * Tallest per-interval sum of bytes across primary series. Zero means it has not been computed
     * yet, so it is recomputed on the next read.
     */
    private long maxStackedTotal;
    private float xLabelHeight, bottomPadding, rightPadding, leftPadding;
    private float chartPadding, minDataPointSize, bubbleRadius, tickHeight, separatorWidth;
    private float yAxisTextHorizontalPadding, yAxisTextVerticalPadding, topPadding;
    private boolean showXLabels;
    private boolean showGridLines;
    /**
     * Byte value equal to minDataPointSize pixels of chart height. Bars are raised to at least
     * this value so very small usage stays visible.
     */
    private long minBarValue;
    /**
     * Current top of the stack, in bytes, for each interval start in seconds. It is rebuilt on
     * every render, so each later series sits on top of the earlier ones.
     */
    private HashMap<Double, Long> stackedTotals;
    /**
     * Highest stack top reached in the last render. Zero means no bar was drawn, which hides the
     * grid lines and y labels and shows the no-usage message instead.
     */
    private long maxCumulative;
    /**
     * Rendered chart. It is reused on every draw until clearBitmapCache recycles it.
     */
    private Bitmap cachedBitmap;
    private Format labelFormat;

    public BarChartDrawable(GraphActivity activity) {
        this.activity = activity;
        this.initDimensions();
    }

    /**
     * The chart is rendered only when no cached bitmap exists, so later bounds or data changes
     * appear only after clearBitmapCache. Zero-sized bounds skip rendering and draw nothing.
     */
    @Override
    public void draw(Canvas canvas) {
        if (this.seriesList == null || this.seriesList.size() <= 0)
            return;

        if (this.cachedBitmap == null) {
            Rect bounds = this.copyBounds();
            if (bounds.width() > 0 && bounds.height() > 0) {
                this.cachedBitmap = this.renderChart(bounds.width(), bounds.height());
            }
        }

        if (this.cachedBitmap != null)
            canvas.drawBitmap(this.cachedBitmap, 0, 0, this.getPaint());
    }

    /**
     * One Paint is shared by every drawing step, and each step sets its own style, colour and text
     * size before use, so no step can rely on settings left by another.
     */
    private Paint getPaint() {
        if (_paint == null) {
            _paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }
        return _paint;
    }

    private int getBackgroundColor() {
        return this.activity.resolveThemeAttribute(R.attr.activity_background);
    }

    private int getMobileColor() {
        return RowViewFactory.resolveThemeInt(this.activity, R.attr.mobile);
    }

    private int getRoamingColor() {
        return RowViewFactory.resolveThemeInt(this.activity, R.attr.roaming);
    }

    private int getWifiColor() {
        return RowViewFactory.resolveThemeInt(this.activity, R.attr.wifi);
    }

    private int getAxisColor() {
        return this.activity.resolveThemeAttribute(R.attr.graph_axis_color);
    }

    private int getAxisLabelColor() {
        return this.activity.resolveThemeAttribute(R.attr.graph_axis_label_color);
    }

    /**
     * The pattern is chosen once per interval: hour only for Hourly, month and year for Monthly,
     * month and day otherwise. setRange clears it when the interval or span changes.
     */
    private Format getDateFormat() {
        if (this.labelFormat == null) {
            String sdf = "MMMd";
            switch (this.interval) {
                case Hourly:
                    sdf = "h";
                break;
                case Monthly:
                    sdf = "MMMyyyy";
                break;
            }
            this.labelFormat = DateFormatCache.getFormat(sdf);
        }
        return this.labelFormat;
    }

    private String getNoUsageText() {
        if (this.noUsageText == null)
            this.noUsageText = this.activity.getResources().getString(R.string.NoUsage);
        return this.noUsageText;
    }

    /**
     * For Hourly charts this formats the start of today with the hour pattern, lower-cased the
     * same way the tick labels are, so a tick label equal to it gets the moon icon.
     */
    @SuppressLint("DefaultLocale")
    private String getMidnightLabel() {
        if (this.midnightLabel == null) {
            if (this.interval == IntervalTypeEnum.Hourly) {
                Date midnight = DateUtils.clampToIntervalBoundary(new Date(), IntervalTypeEnum.Daily, 1, null,
                        PeriodBoundary.StartBoundary);
                this.midnightLabel = getDateFormat().format(midnight).toLowerCase();
            }
            else
                this.midnightLabel = "";
        }
        return this.midnightLabel;
    }

    private Bitmap getMoonBitmap() {
        if (this.moonBitmap == null)
            this.moonBitmap = ResourceUtils.loadBitmap(this.activity.getApplicationContext(), "ic_graph_moon",
                    "drawable");
        return this.moonBitmap;
    }

    /**
     * Built like the midnight label but twelve hours later, so a matching hourly tick label is
     * drawn with the sun icon instead of text.
     */
    @SuppressLint("DefaultLocale")
    private String getNoonLabel() {
        if (this.noonLabel == null) {
            if (this.interval == IntervalTypeEnum.Hourly) {
                Date midnight = DateUtils.clampToIntervalBoundary(new Date(), IntervalTypeEnum.Daily, 1, null,
                        PeriodBoundary.StartBoundary);
                // 12 hours after midnight
                Date noon = new Date(midnight.getTime() + 43200000L);
                this.noonLabel = getDateFormat().format(noon).toLowerCase();
            }
            else
                this.noonLabel = "";
        }
        return this.noonLabel;
    }

    /**
     * Matches any default-locale language code that contains "en".
     */
    private static boolean isEnglish() {
        return Locale.getDefault().getLanguage().contains("en");
    }

    /**
     * Upper-cases x-axis label text only in English locales and leaves other languages as
     * formatted.
     */
    @SuppressLint("DefaultLocale")
    private static String toDisplayCase(String s) {

        return isEnglish() ? s.toUpperCase() : s;
    }

    private Bitmap getSunBitmap() {
        if (this.sunBitmap == null)
            this.sunBitmap = ResourceUtils.loadBitmap(this.activity.getApplicationContext(), "ic_graph_noon",
                    "drawable");
        return this.sunBitmap;
    }

    /**
     * Starts at the unit size for the tallest stack and steps through SCALE_STEPS until the scale
     * reaches that stack. For a unit size u and a tallest stack of 5u, it tries u, 2u, 4u and
     * stops at 6u. The result is cached until reset or addSeries zeroes it.
     */
    private long getYAxisMax() {
        if (this.yAxisMax == 0) {
            long maxStacked = getMaxStackedTotal();
            long unitSize = BinaryUnit.unitFor(maxStacked).getBytes();
            this.yAxisMax = unitSize;
            for (int i = 0; i < SCALE_STEPS.length; i++) {
                if (this.yAxisMax >= maxStacked)
                    break;
                this.yAxisMax = SCALE_STEPS[i] * unitSize;
            }
        }
        return this.yAxisMax;
    }

    /**
     * Adds the bytes of every stat from each primary series into the slot of its aligned interval
     * start, and keeps the largest running sum. The filter matches buildSeriesPaths, so the scale
     * fits the bars that are actually drawn.
     */
    private long getMaxStackedTotal() {
        if (this.maxStackedTotal == 0) {
            HashMap<Double, Long> stacks = new LinkedHashMap<Double, Long>();
            for (BarGraphSeries series : this.seriesList) {
                if (!series.isPrimary())
                    continue;

                for (IUsageStat stat : series.getStats(UsageFilterEnum.NonZeroRatedOnly)) {
                    double position = this.alignToInterval(stat.getDate());
                    long previousTotal = stacks.containsKey(position) ? stacks.get(position) : 0;
                    long newTotal = previousTotal + stat.getBytesTotal();
                    this.maxStackedTotal = Math.max(this.maxStackedTotal, newTotal);
                    stacks.put(position, newTotal);
                }
            }
        }

        return this.maxStackedTotal;
    }

    private int getAxisTextSize() {
        return this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_axis_text_size);
    }

    /**
     * Falls back to a thin system sans-serif when the font cache yields no typeface.
     */
    private Typeface getTypeface() {
        if (this.typeface == null) {
            this.typeface = FontCache.getTypeface(this.activity, FontFace.Regular);
            if (this.typeface == null)
                this.typeface = Typeface.create("sans-serif-thin", Typeface.NORMAL);
        }
        return this.typeface;
    }

    @Override
    public void setAlpha(int alpha) {
        // not implemented
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // not implemented
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /**
     * Removes any existing data sets
     */
    public void reset() {
        // Zeroing both cached scale values makes the next render recompute them from the new
        // series. The bitmap is kept until clearBitmapCache is called.
        this.seriesList = new ArrayList<BarGraphSeries>();
        this.maxStackedTotal = 0;
        this.yAxisMax = 0;
    }

    /**
     * Clears out the bitmap cache
     */
    public void clearBitmapCache() {
        // flush the bitmap from the cache
        if (this.cachedBitmap != null) {
            // Recycling frees the bitmap's pixel memory, and the null makes the next draw render
            // again, which invalidateSelf then requests.
            this.cachedBitmap.recycle();
            this.cachedBitmap = null;
        }
        this.invalidateSelf();
    }

    /**
     * Appends to the list created by reset, which the constructor already calls. Clearing the
     * scale caches lets the y axis grow to fit the new series.
     */
    public void addSeries(BarGraphSeries series) {
        this.maxStackedTotal = 0;
        this.yAxisMax = 0;
        this.seriesList.add(series);
    }

    /**
     * Sets the time window and tick spacing. For Daily over one full week, range is 604800 s, so
     * spacing starts at 604800 / 6 = 100800 and is trimmed by 100800 % 86400 to 86400, giving one
     * label per day. For Hourly over one day, 86400 / 8 = 10800, an exact multiple of 3600, so
     * there is a label every three hours.
     */
    public void setRange(Date startDate, Date endDate, IntervalTypeEnum interval, Date anchorDate) {
        // The +1 counts the end second itself, so an end of 23:59:59 makes a whole day or week.
        long range = ((endDate.getTime() - startDate.getTime()) / 1000) + 1;
        long maxTicks;

        switch (interval) {
            case Hourly:
                maxTicks = 8;
                this.tickInterval = 3600.0;
            break;
            case Daily:
                maxTicks = 6;
                this.tickInterval = 86400.0;
            break;
            case Weekly:
                maxTicks = 6;
                this.tickInterval = 604800.0;
            break;
            default:
                maxTicks = 6;
                this.tickInterval = (double) range / (double) maxTicks;
            break;
        }

        this.startTime = startDate.getTime() / 1000L;
        // Formats, cached labels and spacing are recomputed only when the span or interval
        // changes. startTime and anchorDate are updated on every call.
        if (this.timeSpan != range || this.interval != interval) {
            this.labelFormat = null;
            this.midnightLabel = null;
            this.noonLabel = null;
            this.timeSpan = range;
            this.interval = interval;

            // Calculated the proposed tick spacing based on the number of ticks we would like to see.
            this.tickSpacing = this.timeSpan / maxTicks;

            // If there are too many ticks that we want to show,
            // then just space them as far apart as possible
            // (per the tick interval).
            if (this.tickInterval > this.tickSpacing) {
                this.tickSpacing = this.tickInterval;
            }
            // Otherwise, the tick spacing should be closest to the maximum number of ticks
            // that we'd like to show based on the given time range.
            else {
                // Trims the spacing down to a whole multiple of the interval. The remainder is
                // taken in float precision above API level 22 and in double precision otherwise.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    this.tickSpacing -= ((float) this.tickSpacing % (float) this.tickInterval);
                } else {
                    this.tickSpacing -= this.tickSpacing % this.tickInterval;
                }
            }
        }
        this.anchorDate = anchorDate;
    }

    private void initDimensions() {
        this.showGridLines = true;
        this.showXLabels = true;

        this.chartPadding = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_padding);

        this.topPadding = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_default_top_padding);
        this.bottomPadding = this.activity.getResources().getDimensionPixelSize(
                R.dimen.bar_chart_default_bottom_padding);
        this.leftPadding = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_default_left_padding);
        this.rightPadding = this.activity.getResources()
                .getDimensionPixelSize(R.dimen.bar_chart_default_right_padding);

        this.minDataPointSize = this.activity.getResources()
                .getDimensionPixelSize(R.dimen.bar_chart_min_data_point_size);
        this.bubbleRadius = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_major_bubble_radius);
        this.tickHeight = this.activity.getResources().getDimensionPixelSize(R.dimen.bar_chart_major_tick_height);
        this.separatorWidth = this.activity.getResources()
                .getDimensionPixelSize(R.dimen.bar_chart_separator_line_width);

        this.yAxisTextHorizontalPadding = this.activity.getResources().getDimensionPixelSize(
                R.dimen.bar_chart_y_axis_text_horizontal_padding);
        this.yAxisTextVerticalPadding = this.activity.getResources().getDimensionPixelSize(
                R.dimen.bar_chart_y_axis_text_vertical_padding);

        // height reserved below the chart area for the x-axis labels
        this.xLabelHeight = 2 * (this.getAxisTextSize() + this.chartPadding) + this.separatorWidth + this.tickHeight;

        // Creates the empty series list, so addSeries can be called straight after construction.
        this.reset();
    }

    /**
     * Plan modes other than Mobile, Roaming and Wifi get colour 0, which is fully transparent.
     */
    private int getColorForPlanMode(PlanModeTypeEnum planMode) {
        int color = 0;
        switch (planMode) {
            case Mobile:
                color = this.getMobileColor();
            break;
            case Roaming:
                color = this.getRoamingColor();
            break;
            case Wifi:
                color = this.getWifiColor();
            break;
        }
        return color;
    }

    /**
     * Series paths are built in list order, so bars of later primary series stack on earlier ones
     * through stackedTotals. The merged path is used by renderChart only for its bounds.
     */
    private Path buildCombinedPath() {
        Path totalPath = new Path();
        for (BarGraphSeries series : this.seriesList) {
            if (!series.isPrimary())
                continue;

            this.buildSeriesPaths(series);
            totalPath.addPath(series.getPath());
        }
        return totalPath;
    }

    private void buildSeriesPaths(BarGraphSeries series) {
        series.setPath(new Path());
        for (IUsageStat value : series.getStats(UsageFilterEnum.NonZeroRatedOnly)) {
            // Stats with no bytes add no bar. Positive values below minBarValue are raised to it
            // on the next line.
            if (value.getBytesTotal() <= 0)
                continue;

            Path barPath = new Path();
            this.addBar(barPath, this.alignToInterval(value.getDate()), Math.max(value.getBytesTotal(), this.minBarValue));
            series.getPath().addPath(barPath);
        }
    }

    /**
     * Draws a closed rectangle from the current stack top up by bytesTotal, then records the new
     * top for the next series. The bar starts 10% into its interval slot and spans 80% of it. For
     * Daily slots that is 8640 s in and 69120 s wide.
     */
    private void addBar(Path path, double position, long bytesTotal) {
        long lowerBound = this.stackedTotals.containsKey(position) ? this.stackedTotals.get(position) : 0;
        double left = position + (this.tickInterval * 0.1f);
        this.moveToPoint(path, left, lowerBound);
        long upperBound = lowerBound + bytesTotal;
        this.addPoint(path, left, upperBound, true);
        double right = left + (this.tickInterval * 0.8f);
        this.addPoint(path, right, upperBound, true);
        this.addPoint(path, right, lowerBound, true);
        this.stackedTotals.put(position, upperBound);
        this.maxCumulative = Math.max(this.maxCumulative, upperBound);
        path.close();
    }

    private void moveToPoint(Path path, double position, long bytesTotal) {
        this.addPoint(path, position, bytesTotal, false);
    }

    private void addPoint(Path path, double position, long bytesTotal, boolean makeLine) {
        // Maps time and bytes into a unit square, with y flipped so 0 bytes is at 1 and yAxisMax
        // is at 0. A point halfway through the span at a quarter of yAxisMax lands at (0.5, 0.75).
        // renderBars scales this square to pixels.
        double x = (position - this.startTime) / this.timeSpan;
        double y = 1 - (bytesTotal / (double) this.getYAxisMax());
        if (makeLine)
            path.lineTo((float) x, (float) y);
        else
            path.moveTo((float) x, (float) y);
    }

    /**
     * Returns the start of the interval containing the date, in epoch seconds, using anchorDate
     * for alignment. Stats in the same interval therefore share one stackedTotals key.
     */
    private double alignToInterval(Date date) {
        return DateUtils.clampToIntervalBoundary(date, this.interval, 1, this.anchorDate, PeriodBoundary.StartBoundary)
                .getTime() / 1000L;
    }

    /**
     * @return an instance of a Bitmap object representing the rendered BarChartDrawable
     */
    private Bitmap renderChart(float width, float height) {
        final Canvas canvas;
        final Bitmap bmp;
        final RectF bounds = new RectF();
        // The full-size bitmap holds axes and labels. The bars are drawn on a smaller bitmap
        // placed inside the paddings.
        bmp = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bmp);

        float chartWidth = width - 0 - this.leftPadding - this.rightPadding;
        float chartHeight = height - this.topPadding - this.bottomPadding;

        // Stack state must be cleared before buildCombinedPath, or bars would stack on top of the
        // previous render's totals.
        this.stackedTotals = new LinkedHashMap<Double, Long>();
        this.maxCumulative = 0;
        // Uses the height before the label area is subtracted. With minDataPointSize 4, yAxisMax
        // 1000000 and chartHeight 200, the smallest bar is 20000 bytes.
        this.minBarValue = (long) (this.minDataPointSize * this.getYAxisMax() / chartHeight);

        if (this.showXLabels)
            chartHeight -= this.xLabelHeight + 0;

        // Non-hourly charts lose a second leftPadding from the bar width, and drawXAxisLabels
        // narrows its tick width the same way, so bars and ticks stay aligned.
        if (this.interval == IntervalTypeEnum.Hourly)
            chartWidth -= 0;
        else
            chartWidth -= this.leftPadding;
        final Path seriesPath = this.buildCombinedPath();
        seriesPath.computeBounds(bounds, true);

        // When the merged bars span more than one unit of height, the bar bitmap height is divided
        // by that span.
        if (bounds.height() > 1)
            chartHeight /= bounds.height();

        if (chartWidth > 0 && chartHeight > 0) {
            Paint paint = this.getPaint();

            Bitmap chartBitmap = this.renderBars(chartWidth, chartHeight);
            // Labels come before grid lines because drawXAxisLabels sets the minX and maxX that
            // drawGridLines uses.
            if (this.timeSpan > 0) {
                if (this.showXLabels)
                    this.drawXAxisLabels(canvas, width, height);

                if (this.showGridLines) {
                    this.drawGridLines(canvas, height);
                }
            }

            // Bars are drawn over the grid lines, and the y labels and empty message are drawn
            // afterwards so they stay on top of the bars.
            canvas.drawBitmap(chartBitmap, this.leftPadding, this.topPadding, paint);

            if (this.timeSpan > 0) {
                this.drawYAxisLabels(canvas, height);
                this.drawNoUsageMessage(canvas, width, height);
            }

            // The bar bitmap is only an intermediate, so it is freed once copied.
            chartBitmap.recycle();
        }
        return bmp;
    }

    /**
     * Renders the chart's bars to a bitmap
     * 
     * @param chartWidth
     *            the chart element's width
     * @param chartHeight
     *            the chart element's height
     * 
     * @return the bitmap on which the bars were drawn
     */
    private Bitmap renderBars(float chartWidth, float chartHeight) {
        Bitmap bmp = Bitmap.createBitmap((int) chartWidth, (int) chartHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint paint = this.getPaint();
        // Scaling by the chart size turns the unit-square path coordinates into pixels across the
        // whole bitmap.
        canvas.scale(chartWidth, chartHeight);
        paint.setStyle(Paint.Style.FILL);

        // Each primary series is filled in its plan mode's colour, and a series without a built
        // path is skipped.
        for (BarGraphSeries series : this.seriesList) {
            if (!series.isPrimary())
                continue;

            paint.setColor(this.getColorForPlanMode(series.getPlanMode()));
            Path path = series.getPath();
            if (path != null) {
                canvas.drawPath(path, paint);
            }
        }
        return bmp;
    }

    /**
     * Recomputes the unscaled chart height the same way as renderChart. With topPadding 10 and
     * chartHeight 200, lines fall at y 110 and 10 and the baseline at 210. Stroke width 0 gives
     * hairlines.
     */
    private void drawGridLines(Canvas canvas, float height) {
        final Paint paint;
        float chartHeight;

        chartHeight = height - this.topPadding - this.bottomPadding;
        if (this.showXLabels)
            chartHeight -= this.xLabelHeight + 0;

        paint = this.getPaint();

        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTypeface(this.getTypeface());
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(this.getAxisTextSize());

        paint.setColor(this.getAxisColor());
        // The half and full scale lines appear only when some bar was stacked. The baseline below
        // them is always drawn.
        if (this.maxCumulative != 0) {
            for (float fraction : AXIS_FRACTIONS) {
                float top = this.topPadding + 0 + (1 - fraction) * chartHeight;
                canvas.drawLine(this.minX, top, this.maxX, top, paint);
            }
        }
        float top = this.topPadding + 0 + chartHeight;
        canvas.drawLine(this.minX, top, this.maxX, top, paint);
    }

    /**
     * Draws each AXIS_FRACTIONS byte value at the left edge, just above its grid line, over a
     * backing rectangle in the background colour.
     */
    private void drawYAxisLabels(Canvas canvas, float height) {
        final Paint paint;
        float chartHeight;

        chartHeight = height - this.topPadding - this.bottomPadding;
        if (this.showXLabels)
            chartHeight -= this.xLabelHeight + 0;

        paint = this.getPaint();

        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTypeface(this.getTypeface());
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(this.getAxisTextSize());

        if (this.maxCumulative != 0) {
            for (float fraction : AXIS_FRACTIONS) {
                String message = BinaryUnit.formatBytes(this.activity, (long) (this.getYAxisMax() * fraction));
                float top = this.topPadding + 0 + (1 - fraction) * chartHeight;
                paint.setColor(this.getBackgroundColor());
                // The alpha must follow setColor, because setColor replaces the alpha. 0.75 × 255
                // truncates to 191.
                paint.setAlpha((int) (0.75f * 255));
                float textWidth = paint.measureText(message);
                float textLeft = this.yAxisTextHorizontalPadding;
                float textRight = textLeft + textWidth;
                float textTop = top - this.separatorWidth - this.yAxisTextVerticalPadding - this.getAxisTextSize();
                float textBottom = textTop + this.getAxisTextSize() + this.separatorWidth;
                canvas.drawRect(textLeft, textTop, textRight, textBottom, paint);
                paint.setColor(this.getAxisLabelColor());
                // Re-setting the colour also restores full opacity for the label text after the
                // translucent backing rectangle.
                canvas.drawText(message, 0, message.length(), this.yAxisTextHorizontalPadding, top - this.separatorWidth
                        - this.yAxisTextVerticalPadding - this.separatorWidth, paint);
            }
        }
    }

    /**
     * The view is built once and reused, so it keeps the size given on its first render. The
     * TextView is shifted up by topPadding and shortened by the same amount.
     */
    private void drawNoUsageMessage(Canvas canvas, float width, float height) {
        if (this.maxCumulative == 0) {
            if (this.emptyView == null) {
                int paddingH = this.activity.getResources().getDimensionPixelSize(R.dimen.padding_1x);
                TextView view = new TextView(this.activity);
                view.setVisibility(View.VISIBLE);
                view.setTypeface(this.getTypeface());
                view.setText(this.getNoUsageText());
                view.setWidth((int) width);
                view.setHeight((int) (height - this.topPadding));
                view.setY(-1 * this.topPadding);
                view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getAxisTextSize());
                view.setTextColor(this.getAxisLabelColor());
                view.setPadding(paddingH, 0, paddingH, 0);

                this.emptyView = new LinearLayout(this.activity);
                this.emptyView.addView(view);
                // The layout is never attached to a window, so it is measured and laid out by hand
                // before drawing it onto the bitmap canvas.
                this.emptyView.measure((int) width, (int) height);
                this.emptyView.layout(0, 0, (int) width, (int) height);
            }
            this.emptyView.draw(canvas);
        }
    }

    /**
     * Draws the label for the x-axis
     * 
     * @param canvas
     *            the canvas on which the labels will be rendered
     * @param width
     *            the chart's width
     * @param height
     *            the chart's height
     */
    @SuppressLint("DefaultLocale")
    private void drawXAxisLabels(final Canvas canvas, float width, float height) {
        // Walks ticks across the range, places a bubble and either an icon or text under each
        // tick, then draws every text label at one shared size. It also records minX and maxX for
        // drawGridLines.
        final List<AxisLabel> finals;
        final RectF rect;
        float previous;
        Bitmap icon;

        rect = new RectF();
        finals = new ArrayList<AxisLabel>();
        // Holds the smallest fitted text size among all text labels, so every label is drawn at
        // the same size.
        previous = Float.MAX_VALUE;

        float tickWidth = width - this.leftPadding - this.rightPadding;
        // Reset so the min and max below track only this render's ticks.
        this.minX = Float.MAX_VALUE;
        this.maxX = Float.MIN_VALUE;

        final Paint paint = this.getPaint();
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTypeface(this.getTypeface());
        paint.setTextSize(this.getAxisTextSize());

        if (this.interval == IntervalTypeEnum.Hourly)
            tickWidth -= 0;
        else
            tickWidth -= this.leftPadding;

        final Path path = new Path();

        // horizontal space available to each label
        float tickSpace = tickWidth / ((int) Math.ceil(this.timeSpan / this.tickSpacing) + 1);
        // Each label gets an equal share of the width across the tick count plus one. With 600 px
        // and 86400 / 10800 = 8 ticks, that is 600 / 9 ≈ 66.7 px, minus padding on both sides.
        float labelSpace = tickSpace - this.chartPadding * 2.0f;
        float labelTop = height - this.xLabelHeight + this.separatorWidth;
        rect.top = labelTop + this.tickHeight + this.chartPadding;
        rect.bottom = rect.top + (this.xLabelHeight - this.chartPadding * 2.0f - this.separatorWidth - this.tickHeight);

        double tick;
        // Each step aligns the point half an interval past i to its interval start, so the tick
        // lands on the interval containing that point. The next i is that tick plus tickSpacing.
        for (double i = this.startTime; i <= this.startTime + this.timeSpan; i = tick + this.tickSpacing) {
            tick = this.alignToInterval(new Date((long) ((i + this.tickInterval / 2.0) * 1000.0f)));
            // && binds tighter than ||, so ticks before the start are always skipped, while ticks
            // past the end are skipped only for non-hourly charts.
            if (tick < this.startTime || tick > this.startTime + this.timeSpan && this.interval != IntervalTypeEnum.Hourly) {
                continue;
            }
            final Date date = new Date((long) (tick * 1000.0f));
            String label = this.getDateFormat().format(date);
            // Lower-casing hourly labels makes them comparable with the lower-cased midnight and
            // noon labels used for the icon match below.
            if (this.interval == IntervalTypeEnum.Hourly) {
                label = label.toLowerCase();
            }

            // An icon replaces the text, and its bitmap width becomes the label width.
            icon = label.compareTo(this.getMidnightLabel()) == 0 ? this.getMoonBitmap() : label.compareTo(this
                    .getNoonLabel()) == 0 ? this.getSunBitmap() : null;

            List<String> labels = null;
            float labelWidth;
            if (icon != null) {
                labelWidth = icon.getWidth();
            }
            else {
                labels = splitLabelLines(label);

                labelWidth = 0;
                for (String s : labels)
                    labelWidth = Math.max(labelWidth, paint.measureText(s));
            }

            // Converts the tick time to a pixel x. With tickWidth 600 and a tick a quarter of a
            // day into a one-day span, x is leftPadding + 150.
            final float midpoint = (float) (this.leftPadding + (tick - this.startTime) * tickWidth / this.timeSpan);

            this.minX = Math.min(midpoint, this.minX);
            this.maxX = Math.max(midpoint, this.maxX);

            final Path circlePath = new Path();
            // The bubble sits on the chart baseline, just above the area reserved for x labels.
            circlePath.addCircle(midpoint, height - this.bottomPadding - (this.showXLabels ? (this.xLabelHeight + 0)
                    : 0), this.bubbleRadius, Path.Direction.CW);
            path.addPath(circlePath);

            Paint.Align alignment;
            // Icons are centred on the tick, non-hourly text starts at the tick and reads to the
            // right, and hourly text is centred within its labelSpace.
            if (icon != null) {
                alignment = Paint.Align.CENTER;
                rect.left = midpoint - labelWidth / 2.0f;
            }
            else if (this.interval != IntervalTypeEnum.Hourly) {
                alignment = Paint.Align.LEFT;
                rect.left = midpoint;
            }
            else {
                alignment = Paint.Align.CENTER;
                rect.left = midpoint - labelSpace / 2.0f;
            }

            paint.setTextAlign(alignment);

            if (icon != null) {
                float iconTop = rect.top + this.getAxisTextSize() + paint.ascent() / 2.0f
                        - icon.getHeight() / 2;
                canvas.drawBitmap(icon, rect.left, iconTop, paint);
            }
            else {
                float position = rect.left;
                float heightOffset = rect.top;

                // The label's size is fitted before the overflow check, so even a skipped label
                // can lower the shared size.
                previous = Math.min(previous, this.fitTextSize(labels, labelSpace));

                // A label is dropped only when its box overflows both the left and right edges of
                // the chart.
                if (rect.left < this.leftPadding && rect.left + labelSpace > width - this.rightPadding) {
                    continue;
                }

                if (alignment == Paint.Align.CENTER) {
                    position += labelSpace / 2.0f;
                }

                for (String s : labels) {
                    heightOffset += this.getAxisTextSize();
                    finals.add(new AxisLabel(s, new PointF(position, heightOffset), alignment));
                }
            }
        }

        // Text is drawn after the loop because the shared size in previous is known only once
        // every label has been fitted.
        paint.setColor(this.getAxisLabelColor());
        paint.setTextSize(previous);
        paint.setStrokeWidth(0);
        // Each stored line is drawn at its own baseline and alignment, with toDisplayCase applied
        // to the text.
        for (AxisLabel xLabel : finals) {
            paint.setTextAlign(xLabel.alignment);
            canvas.drawText(toDisplayCase(xLabel.text), 0,
                    xLabel.text.length(), xLabel.position.x, xLabel.position.y, paint);
        }

        paint.setColor(this.getAxisColor());
        canvas.drawPath(path, paint);
    }

    /**
     * English labels stay on one line. Otherwise, with two or more spaces, the label is split at
     * the space nearest its middle: for "ab cd ef", with the middle at 4 and spaces at 2 and 5, it
     * splits at 5 into "ab cd" and "ef".
     */
    private static List<String> splitLabelLines(String label) {
        List<String> labels;

        List<Integer> spaces;

        spaces = new ArrayList<>();

        if (isEnglish()) {
            labels = Collections.singletonList(label);
        } else {
            for (int i = 0; i < label.length(); ++i) {
                if (label.charAt(i) == ' ') {
                    spaces.add(i);
                }
            }
            if (spaces.size() > 1) {
                final int point = label.length() / 2;
                int bestSp = 0;
                int smallestDif = Integer.MAX_VALUE;
                for (int i : spaces) {
                    int val = (i < point ? point - i : i - point);
                    if (val < smallestDif) {
                        bestSp = i;
                        smallestDif = val;
                    }
                }
                labels = Arrays.asList(label.substring(0, bestSp), label.substring(bestSp + 1, label.length()));
            } else {

                // With one space or fewer, this splits at the first whitespace into at most two
                // lines. A label with no whitespace stays as one line.
                labels = Arrays.asList(label.split("\\s", 2));
            }
        }
        return labels;
    }

    /**
     * Returns the longest String from a supplied List of Strings
     * 
     * @param list
     *            the list to perform the check on
     * @return the longest String
     */
    private static String longestLine(List<String> list) {
        // On a tie in length the earlier line is kept, and an empty list yields an empty string.
        String longest = "";
        int max = 0;

        for (String s : list) {
            if (s.length() > max) {
                max = s.length();
                longest = s;
            }
        }
        return longest;

    }

    /**
     * Calculates the ideal text size for a piece of text given a width
     * 
     * @param lines
     *            the lines of text to check
     * @param width
     *            the available width
     * @return the ideal text size
     */
    private float fitTextSize(List<String> lines, float width) {
        // reset from the last label - no point starting from somewhere beyond where we started
        float size = this.getAxisTextSize();
        final Paint paint = this.getPaint();
        paint.setTextSize(size);

        final String longest = longestLine(lines);
        float measurement;
        if (longest != null) {
            // Starts at the axis text size and lowers it one pixel at a time until the longest
            // line fits the width. The paint is left at the returned size.
            do {
                measurement = paint.measureText(longest);
                if (measurement > width) {
                    paint.setTextSize(--size);
                }
            } while (measurement > width);
        }
        return size;
    }

    /**
     * Containerizes information about Path labels on the x-axis
     */
    private final class AxisLabel {
        /**
         * Holds one line of x-axis text with its baseline point and alignment, collected so all
         * lines can be drawn after the shared text size is known.
         */
        private PointF position;
        private Paint.Align alignment;
        private String text;

        AxisLabel(String text, PointF position, Paint.Align alignment) {
            this.text = text;
            this.position = position;
            this.alignment = alignment;
        }
    }
}
