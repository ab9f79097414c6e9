/*
 * Declares the contract for a check on one value against an OpenStack client.
 */
package com.bralelor.openstack.internal;

import com.bralelor.sdk.PluginException;

import org.openstack4j.api.OSClient;

public interface Validator<T> {

    ValidResult valid(OSClient osClient,T data) throws PluginException;
}
