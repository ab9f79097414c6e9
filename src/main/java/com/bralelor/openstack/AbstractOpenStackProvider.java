/*
 * Abstract base for OpenStack providers; adds nothing to AbstractCloudProvider.
 */
package com.bralelor.openstack;

import com.bralelor.sdk.AbstractCloudProvider;

public abstract class AbstractOpenStackProvider extends AbstractCloudProvider {
}
