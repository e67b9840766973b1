package com.nornevan.androidclockwidgets.permissions;

import androidx.core.app.ActivityOptionsCompat;

/** One permission the screen lists, with its state when it was read. */
public class PermissionItem {

    private final PermissionType type;
    private final String name;
    private final boolean granted;
    private final String[] permissionsToRequest;

    public PermissionItem(PermissionType type, String name, boolean granted, String[] permissionsToRequest) {
        this.type = type;
        this.name = name;
        this.granted = granted;
        this.permissionsToRequest = permissionsToRequest;
    }

    public PermissionType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean isGranted() {
        return granted;
    }

    /** The runtime permissions asked for this item (LOCATION only). */
    public String[] getPermissionsToRequest() {
        return permissionsToRequest;
    }

    /** Launch options of the request: none, the system's default. */
    public ActivityOptionsCompat getRequestOptions() {
        return null;
    }
}
