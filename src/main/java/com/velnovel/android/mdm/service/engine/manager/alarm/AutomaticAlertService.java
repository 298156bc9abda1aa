/*
 * Declares a service that supports listeners and offers a single parameterless refresh.
 */
package com.velnovel.android.mdm.service.engine.manager.alarm;

import com.velnovel.android.mdm.service.engine.common.event.ListenerAware;

public interface AutomaticAlertService extends ListenerAware {
	public void refresh();
}
