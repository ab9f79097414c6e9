/*
 * Adds an instance id to OpenStackRequest, inheriting its credential-based client helpers.
 */
package com.bralelor.openstack.request;

public class InstanceRequest extends OpenStackRequest {

    private String instanceId;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
