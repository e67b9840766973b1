/*
 * Kinds of permission, one item each in PermissionsViewModel's list.
 */
package com.nornevan.androidclockwidgets.permissions;

public enum PermissionType {
    LOCATION,
    EXACT_ALARM,
    BATTERY_OPTIMIZATION
}
