package com.velnovel.android.mdm.common.util;

/**
 * Denotes start or end boundary
 */
public enum PeriodBoundary {
	StartBoundary,		// 0
	EndBoundary			// 1
}
