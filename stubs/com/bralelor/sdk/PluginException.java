package com.bralelor.sdk;

/** Stand-in for the host's plug-in SDK, which no registry serves: only the members the plug-in calls. */
public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }

    public PluginException(Throwable cause) {
        super(cause);
    }
}
