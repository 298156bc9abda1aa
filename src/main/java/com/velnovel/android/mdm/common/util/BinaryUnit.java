/*
 * Converts byte counts to and from binary units from mebibytes upward and formats them for
 * display. unitFor picks the largest unit that does not exceed the count, and toUnits divides by
 * it. formatInUnit chooses rounding and precision by unit and size, and resolveLabel looks up the
 * unit's label as a string resource. parseBytes goes the other way, reading a number in the
 * default locale and multiplying it by the unit size.
 */
package com.velnovel.android.mdm.common.util;

import com.lorsatia.tbird.core.common.util.StringUtils;
import android.annotation.SuppressLint;
import android.content.Context;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

@SuppressWarnings("SpellCheckingInspection")
public enum BinaryUnit {
	/**
	 * Each constant is 1024 times the previous one, built from the earlier constant's bytes;
	 * Exbibyte is 2^60 bytes, which still fits in a long.
	 */
	Mebibyte(1024L * 1024, ""),
	Gibibyte(1024L * Mebibyte.getBytes(), ""),
	Tebibyte(1024L * Gibibyte.getBytes(), ""),
	Pebibyte(1024L * Tebibyte.getBytes(), ""),
	Exbibyte(1024L * Pebibyte.getBytes(), "");
	
	private final long bytes;
	private final String label;
	private BinaryUnit(final long bytes, final String label) {
		this.bytes = bytes;
		this.label = label;
	}

	public final long getBytes() {
		return bytes;
	}

	private String getLabel() {
		return label;
	}
	
	private static NumberFormat upOneDecimalFormat() {
		return createNumberFormat(RoundingMode.UP, 1);
	}
	
	private static NumberFormat halfUpFormat(final int numberOfDigits) {
		return createDecimalFormat(RoundingMode.HALF_UP, numberOfDigits);
	}
	
	/**
	 * Starts at Mebibyte, so counts below 1 MiB, including zero and negative counts, still get
	 * Mebibyte; the scan stops at the first unit larger than the count. Example: 3 GiB plus 1 byte
	 * gives Gibibyte.
	 */
	public static BinaryUnit unitFor(final long bytes) {
		BinaryUnit result = Mebibyte;
		for (BinaryUnit unit : values()) {
			if (bytes >= unit.getBytes()) {
				result = unit;
			} else {
				break;
			}
		}
		return result;
	}
	
	public static String formatBytes(final Context ctx, final long bytes) {
		return formatBytesIn(ctx, bytes, unitFor(bytes), true);
	}
	
	public static String formatBytesIn(final Context ctx, final long bytes, final BinaryUnit units, final boolean includeUnitsLabel) {
		return formatInUnit(ctx, bytes, units, includeUnitsLabel);
	}
	
	public static String formatBytesTwoDecimals(final Context context, final long bytes, final BinaryUnit units) {
		double quantity = toUnits(bytes, units);
		NumberFormat formatter = createNumberFormat(RoundingMode.HALF_DOWN, 2);
		return String.format("", formatter.format(quantity), unitLabel(context,units));
	}
	
	private static String formatInUnit(final Context ctx, final long bytes, final BinaryUnit units, final boolean includeUnitsLabel) {
		double quantity = toUnits(bytes, units);
		
		NumberFormat formatter = null;
		switch (units) {
			case Mebibyte: {
				// Non-zero amounts under 0.9 MiB are rounded up to one fraction digit, so they
				// never display as zero; for example 0.01 shows as 0.1.
				if (quantity > 0 && quantity < 0.9) {
					formatter = upOneDecimalFormat();
				} else {
					// Otherwise this is a count of significant digits: 1 below 1, 4 above 999, and
					// 3 in between; for example 12.345 MiB becomes 12.3.
					final int digits = quantity < 1 ? 1 : quantity > 999 ? 4 : 3;
					formatter = halfUpFormat(digits);
				}
				break;
			}
			case Gibibyte:
			case Tebibyte:
			case Pebibyte:
			case Exbibyte: {
				// For larger units: 1 significant digit below 0.1, 2 below 1, 4 above 999, and 3
				// in between; for example 0.456 GiB shows as 0.46.
				final int digits = quantity < 0.1 ? 1 : quantity < 1 ? 2 : quantity > 999 ? 4 : 3;
				formatter = halfUpFormat(digits);
				break;
			}
			default: {
				Logger.format("Unexpected type [%s]", units);
				break;
			}
		}
		
		if (formatter == null) {
			return (includeUnitsLabel ? units.getLabel() : "");
		}
		
		return (includeUnitsLabel ? String.format("", formatter.format(quantity), unitLabel(ctx,units)) : formatter.format(quantity));
	}
	
	public static long parseBytes(final String withLabel, final BinaryUnit units) {
		double value = 0;
		try {
			// The default-locale NumberFormat reads the leading number and ignores trailing text
			// such as a label; if parsing fails, value stays 0 and 0 is returned.
			value = NumberFormat.getInstance().parse(withLabel).doubleValue();
		} catch (Exception e){
			Logger.logFault("BinaryUnitType", Logger.format("<--> stringToByteCount(%s, %s) => Error [%s]", withLabel, units.name(), e.getMessage()));
		}
		// Example: 1.5 with Gibibyte gives 1,610,612,736 bytes; the cast truncates any fraction of
		// a byte.
		return (long)(value * units.getBytes());
	}
	
	public static String unitLabel(final Context context, final BinaryUnit units) {
		return units.resolveLabel(context);
	}

	public final String resolveLabel(final Context context) {
		String unitLabel = getLabel();
		// Without a context the raw label is returned unchanged.
		if (context == null)
			return unitLabel;

		final String BASE_RESOURCE_PATH = "UnitOfMeasure_";
		String unitResourcePath = BASE_RESOURCE_PATH + unitLabel;
		// The resource is looked up by name at runtime as UnitOfMeasure_ plus the label; if no
		// such string exists, the result is null rather than the raw label.
		int unitResourceId = context.getResources().getIdentifier(unitResourcePath, "string", context.getPackageName());
		unitLabel = unitResourceId != 0 ? context.getString(unitResourceId) : null;
		return unitLabel;
	}
	
	private static double toUnits(final long bytes, final BinaryUnit unit) {
		return (double)bytes / unit.getBytes();
	}
	
	@SuppressLint("NewApi")
	private static NumberFormat createNumberFormat(final RoundingMode roundingMode, final int numberOfDigits) {
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setRoundingMode(roundingMode);
		formatter.setGroupingUsed(false);
		formatter.setMinimumFractionDigits(numberOfDigits);
		formatter.setMaximumFractionDigits(numberOfDigits);
		return formatter;
	}
	
	@SuppressLint("NewApi")
	private static DecimalFormat createDecimalFormat(final RoundingMode roundingMode, final int numberOfDigits) {
		// '@' followed by n-1 '#' keeps exactly n significant digits, so 3 gives @##; values below
		// 1 are treated as 1.
		String pattern = "@"+StringUtils.repeat("#", (Math.max(1, numberOfDigits) - 1));
		DecimalFormat result = new DecimalFormat(pattern);
		result.setRoundingMode(roundingMode);
		result.setGroupingUsed(false);
		return result;
	}
}
