/*
 * Checked exception that carries a message describing an import failure.
 */
package com.velnovel.android.mdm.service.engine.common.exception;

public final class ImportException extends Exception
{

	public ImportException(String detailMessage)
	{
		super(detailMessage);
	}

}
