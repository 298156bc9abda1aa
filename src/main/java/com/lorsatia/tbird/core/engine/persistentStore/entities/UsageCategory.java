package com.lorsatia.tbird.core.engine.persistentStore.entities;

/**
 * The category in which usage occurred.
 */
public enum UsageCategory {
    /**
     * Declaration order gives the ordinal, so new values belong at the end if a category is stored
     * by ordinal.
     */
    Data, Voice, Sms, Mms, Message, FaceTime
}
