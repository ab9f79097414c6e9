/*
 * An InstanceRequest that also carries the flavor ID chosen for the instance.
 */
package com.bralelor.openstack.request;

public class AllocateResourceRequest extends InstanceRequest {

    private String flavorId;

    public String getFlavorId() {
        return flavorId;
    }

    public void setFlavorId(String flavorId) {
        this.flavorId = flavorId;
    }
}
