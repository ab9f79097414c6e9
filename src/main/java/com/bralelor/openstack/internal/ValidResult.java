/*
 * Shared success marker; success() returns the one static instance every time.
 */
package com.bralelor.openstack.internal;

public class ValidResult {

    private static final ValidResult SUCCESS = new ValidResult();

    public static ValidResult success() {
        return SUCCESS;
    }
}
