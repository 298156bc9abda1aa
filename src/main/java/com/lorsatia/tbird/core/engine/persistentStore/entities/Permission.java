/*
 * Pairs each permission constant with its string value. PermissionStates indexes an array by the
 * constants' ordinal, so reordering the constants changes which slot each one uses.
 */
package com.lorsatia.tbird.core.engine.persistentStore.entities;

public enum Permission {
    GetUsageStats("android:get_usage_stats"),
    ReadPhoneState("android:read_phone_state");

    private String permission;

    Permission(String permission) {
        this.permission = permission;
    }

    public final String getPermission() {
        return this.permission;
    }
}
