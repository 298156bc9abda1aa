/*
 * Lists three report states, declared in order Pending, Sending, Sent.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.entities;

public enum ReportStatusEnum {

    Pending,
    Sending,
    Sent;

}
