package com.bralelor.sdk.model;

/** Stand-in for the host's plug-in SDK, which no registry serves: only the members the plug-in calls. */
public class F2CEntityPerfMetric {

    private F2CEntityType entityType;

    private String virtualMachineName;

    private String cloudUniqueId;

    private String powerState;

    private double cpuUsage;

    private int memoryUsage;

    private int bytesReceivedPerSecond;

    private int bytesTransmittedPerSecond;

    public F2CEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(F2CEntityType entityType) {
        this.entityType = entityType;
    }

    public String getVirtualMachineName() {
        return virtualMachineName;
    }

    public void setVirtualMachineName(String virtualMachineName) {
        this.virtualMachineName = virtualMachineName;
    }

    public String getCloudUniqueId() {
        return cloudUniqueId;
    }

    public void setCloudUniqueId(String cloudUniqueId) {
        this.cloudUniqueId = cloudUniqueId;
    }

    public String getPowerState() {
        return powerState;
    }

    public void setPowerState(String powerState) {
        this.powerState = powerState;
    }

    public double getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(double cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public int getMemoryUsage() {
        return memoryUsage;
    }

    public void setMemoryUsage(int memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    public int getBytesReceivedPerSecond() {
        return bytesReceivedPerSecond;
    }

    public void setBytesReceivedPerSecond(int bytesReceivedPerSecond) {
        this.bytesReceivedPerSecond = bytesReceivedPerSecond;
    }

    public int getBytesTransmittedPerSecond() {
        return bytesTransmittedPerSecond;
    }

    public void setBytesTransmittedPerSecond(int bytesTransmittedPerSecond) {
        this.bytesTransmittedPerSecond = bytesTransmittedPerSecond;
    }
}
