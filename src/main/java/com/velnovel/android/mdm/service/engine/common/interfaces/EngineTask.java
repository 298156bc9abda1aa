package com.velnovel.android.mdm.service.engine.common.interfaces;

import com.velnovel.android.mdm.service.engine.common.exception.ImportException;

/**
 * interface that an engine entry point must follow
 * 
 * 
 */
public interface EngineTask {
	/**
	 * execute on the engine context
	 * 
	 * @param engineContext
	 * @throws ImportException
	 */
	void execute(EngineContext engineContext) throws ImportException;
}
