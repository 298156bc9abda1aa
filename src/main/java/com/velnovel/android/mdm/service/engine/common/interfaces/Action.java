/*
 * Declares a single callback with no arguments and no result, run through perform.
 */
package com.velnovel.android.mdm.service.engine.common.interfaces;

public interface Action {
	void perform();
}
