package com.bralelor.sdk.model;

/** Stand-in for the host's plug-in SDK, which no registry serves: only the members the plug-in calls. */
public enum F2CEntityType {
    VIRTUALMACHINE
}
