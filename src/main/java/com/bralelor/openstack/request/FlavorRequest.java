/*
 * An instance request that also carries a project id; accessors only.
 */
package com.bralelor.openstack.request;

public class FlavorRequest extends InstanceRequest {

    private String projectId;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }
}
