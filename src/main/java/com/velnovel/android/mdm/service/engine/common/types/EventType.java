/*
 * Seven event kinds: operator, SIM, survey, version, removal, terms acceptance.
 */
package com.velnovel.android.mdm.service.engine.common.types;

public enum EventType {
    Operator,
    NewSim,
    SimChanged,
    Survey,
    NewVersionAvailable,
    DeviceRemoved,
    AcceptTos

}
