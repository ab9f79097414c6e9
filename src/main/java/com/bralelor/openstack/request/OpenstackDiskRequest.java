/*
 * Parameters for volume operations, on top of OpenStackRequest's client helpers. They name a
 * target volume (diskId) with its name, description and size, a batch of disks for multi-disk
 * calls, and the server (instanceUuid) involved. DiskJobsTest sends them as JSON keys, e.g.
 * diskId, size and instanceUuid for enlargeVolume.
 */
package com.bralelor.openstack.request;

import com.bralelor.sdk.model.F2CDisk;

import java.util.List;

public class OpenstackDiskRequest extends OpenStackRequest {

    /**
     * A field of its own, separate from the credential's projectId that getOpenStackClient() falls
     * back to.
     */
    private String projectId;
    private List<F2CDisk> disks;
    private String diskId;
    private String diskName;
    private String description;
    private int size;
    private String instanceUuid;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public List<F2CDisk> getDisks() {
        return disks;
    }

    public void setDisks(List<F2CDisk> disks) {
        this.disks = disks;
    }

    public String getDiskId() {
        return diskId;
    }

    public void setDiskId(String diskId) {
        this.diskId = diskId;
    }

    public String getDiskName() {
        return diskName;
    }

    public void setDiskName(String diskName) {
        this.diskName = diskName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
    }
}
