package com.bralelor.openstack.request;

import com.bralelor.sdk.model.Request;

/**
 * Carries a target resource id with a name, description and snapshot id. It extends the SDK
 * Request directly rather than OpenStackRequest, so it has no client-building helpers;
 * OpenStackUtils.convert2OpenStackRequest can copy its credential and region into one that has.
 */
public class OpenStackResourceRequest extends Request {

    private String resourceId;
    private String name;
    private String description;
    private String snapshotId;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public void setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
    }
}
