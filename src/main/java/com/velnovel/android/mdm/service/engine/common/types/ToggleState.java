/*
 * Three-valued toggle state: Unknown first, then On and Off.
 */
package com.velnovel.android.mdm.service.engine.common.types;

public enum ToggleState {
	Unknown,
	On,
	Off
}
