package com.bralelor.sdk.model;

/** Stand-in for the host's plug-in SDK, which no registry serves: only the members the plug-in calls. */
public class DiskRequest extends Request {

    private String resourceId;

    private java.util.List<F2CDisk> disks;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public java.util.List<F2CDisk> getDisks() {
        return disks;
    }

    public void setDisks(java.util.List<F2CDisk> disks) {
        this.disks = disks;
    }
}
