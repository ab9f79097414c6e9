/*
 * Outcome of a server status check: success() carries the found server, while fail() carries a
 * fault text and leaves success false and server null.
 */
package com.bralelor.openstack.internal;

import org.openstack4j.model.compute.Server;

public class CheckStatusResult {

    private boolean success;
    private String fault;
    private Server server;

    public static CheckStatusResult success(Server server) {
        CheckStatusResult result = new CheckStatusResult();
        result.success = true;
        result.server = server;
        return result;
    }

    /**
     * success keeps its default false here, so callers should test isSuccess() rather than whether
     * fault is null.
     */
    public static CheckStatusResult fail(String fault) {
        CheckStatusResult result = new CheckStatusResult();
        result.fault = fault;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFault() {
        return fault;
    }

    public Server getServer() {
        return server;
    }
}
