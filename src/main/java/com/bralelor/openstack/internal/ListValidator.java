/*
 * Declares the contract for a check that inspects a whole list of values against an OpenStack
 * client and returns a ValidResult.
 */
package com.bralelor.openstack.internal;

import com.bralelor.sdk.PluginException;

import java.util.List;

import org.openstack4j.api.OSClient;

public interface ListValidator<T> {

    ValidResult valid(OSClient osClient, List<T> data) throws PluginException;
}
