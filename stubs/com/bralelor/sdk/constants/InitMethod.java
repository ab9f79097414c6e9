package com.bralelor.sdk.constants;

/** Stand-in for the host's plug-in SDK, which no registry serves: only the members the plug-in calls. */
public enum InitMethod {
    ALLOCATE_IP, SET_HOSTNAME, SET_PASSWORD
}
