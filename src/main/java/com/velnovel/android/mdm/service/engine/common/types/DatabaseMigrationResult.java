package com.velnovel.android.mdm.service.engine.common.types;

public enum DatabaseMigrationResult {
    PhoenixVersion,
    InvalidFile,
    /** The version could not be determined due to error or it did not match any of the expected values */
    InvalidVersion,
    /** The legacy database was copied ready for the background import. */
    LegacyDatabaseReady,
    /** The legacy database was not copied due to an error */
    LegacyCopyError,
    /** There was an error of some kind during the process of migration. */
    Error;

    /**
     * Only PhoenixVersion and LegacyDatabaseReady count as success; any value added later is a
     * failure unless listed here.
     */
    public boolean isFailure() {
        switch (this) {
            case PhoenixVersion:
            case LegacyDatabaseReady:
                return false;
            case InvalidFile:
            case InvalidVersion:
            case LegacyCopyError:
            case Error:
            default:
                return true;
        }
    }
}
