package com.velnovel.android.mdm.service.engine.common.interfaces;

import com.velnovel.android.mdm.service.engine.common.types.TimerType;

import java.util.concurrent.TimeUnit;

/**
 * timing policy interface
 * 
 * 
 */
public interface TimingPolicy {

	/**
	 * @return getInitialDelay
	 */
	public long getInitialDelay();

	/**
	 * @return getPeriod
	 */
	public long getPeriod();

	/**
	 * @return getTimeUnit
	 */
	public TimeUnit getTimeUnit();

	/**
	 * @return getRetryStrategy
	 */
	public TimerType getRetryStrategy();
}
