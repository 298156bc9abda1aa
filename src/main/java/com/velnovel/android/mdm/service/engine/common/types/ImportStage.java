package com.velnovel.android.mdm.service.engine.common.types;

/**
 * The order follows the import sequence: synchronous stages come before SynchronousImportComplete,
 * then the historic usage import runs asynchronously.
 */
public enum ImportStage {
    NotStarted,
    NotRequired,
    DatabaseVersionTooOld,
    ImportingOperators, /* import stages to track... */
    ImportingPlans,
    ImportingContextValues,
    ImportingLocations,
    ImportingPackages,
    ImportingWifiNetworks,
    SynchronousImportComplete, /* all sync import stages complete */
    ImportingHistoricUsage, /* import stages to track... */
    AsynchronousImportComplete, /* all async import stages complete */
    Error
}
