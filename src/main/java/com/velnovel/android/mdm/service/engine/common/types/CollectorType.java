/*
 * Names the two kinds of collector: data usage and IP/port.
 */
package com.velnovel.android.mdm.service.engine.common.types;

public enum CollectorType {
	DataUsageCollector,
    IpPortCollector
}
