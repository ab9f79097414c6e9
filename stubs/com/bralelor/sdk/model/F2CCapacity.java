package com.bralelor.sdk.model;

/** Stand-in for the host's plug-in SDK, which no registry serves: only the members the plug-in calls. */
public class F2CCapacity {

    private String cpuUnit;

    private String memUnit;

    private String storageUnit;

    private float cpuTotal;

    private float cpuUsed;

    private float cpuUnUsed;

    private float memTotal;

    private float memUsed;

    private float memUnUsed;

    private long storageTotal;

    private long storageUsed;

    private long storageUnUsed;

    private long cpuUsedPercentage;

    private long memUsedPercentage;

    private long storageUsedPercentage;

    private long cpuUnUsedPercentage;

    private long memUnUsedPercentage;

    private long storageUnUsedPercentage;

    public String getCpuUnit() {
        return cpuUnit;
    }

    public void setCpuUnit(String cpuUnit) {
        this.cpuUnit = cpuUnit;
    }

    public String getMemUnit() {
        return memUnit;
    }

    public void setMemUnit(String memUnit) {
        this.memUnit = memUnit;
    }

    public String getStorageUnit() {
        return storageUnit;
    }

    public void setStorageUnit(String storageUnit) {
        this.storageUnit = storageUnit;
    }

    public float getCpuTotal() {
        return cpuTotal;
    }

    public void setCpuTotal(float cpuTotal) {
        this.cpuTotal = cpuTotal;
    }

    public float getCpuUsed() {
        return cpuUsed;
    }

    public void setCpuUsed(float cpuUsed) {
        this.cpuUsed = cpuUsed;
    }

    public float getCpuUnUsed() {
        return cpuUnUsed;
    }

    public void setCpuUnUsed(float cpuUnUsed) {
        this.cpuUnUsed = cpuUnUsed;
    }

    public float getMemTotal() {
        return memTotal;
    }

    public void setMemTotal(float memTotal) {
        this.memTotal = memTotal;
    }

    public float getMemUsed() {
        return memUsed;
    }

    public void setMemUsed(float memUsed) {
        this.memUsed = memUsed;
    }

    public float getMemUnUsed() {
        return memUnUsed;
    }

    public void setMemUnUsed(float memUnUsed) {
        this.memUnUsed = memUnUsed;
    }

    public long getStorageTotal() {
        return storageTotal;
    }

    public void setStorageTotal(long storageTotal) {
        this.storageTotal = storageTotal;
    }

    public long getStorageUsed() {
        return storageUsed;
    }

    public void setStorageUsed(long storageUsed) {
        this.storageUsed = storageUsed;
    }

    public long getStorageUnUsed() {
        return storageUnUsed;
    }

    public void setStorageUnUsed(long storageUnUsed) {
        this.storageUnUsed = storageUnUsed;
    }

    public long getCpuUsedPercentage() {
        return cpuUsedPercentage;
    }

    public void setCpuUsedPercentage(long cpuUsedPercentage) {
        this.cpuUsedPercentage = cpuUsedPercentage;
    }

    public long getMemUsedPercentage() {
        return memUsedPercentage;
    }

    public void setMemUsedPercentage(long memUsedPercentage) {
        this.memUsedPercentage = memUsedPercentage;
    }

    public long getStorageUsedPercentage() {
        return storageUsedPercentage;
    }

    public void setStorageUsedPercentage(long storageUsedPercentage) {
        this.storageUsedPercentage = storageUsedPercentage;
    }

    public long getCpuUnUsedPercentage() {
        return cpuUnUsedPercentage;
    }

    public void setCpuUnUsedPercentage(long cpuUnUsedPercentage) {
        this.cpuUnUsedPercentage = cpuUnUsedPercentage;
    }

    public long getMemUnUsedPercentage() {
        return memUnUsedPercentage;
    }

    public void setMemUnUsedPercentage(long memUnUsedPercentage) {
        this.memUnUsedPercentage = memUnUsedPercentage;
    }

    public long getStorageUnUsedPercentage() {
        return storageUnUsedPercentage;
    }

    public void setStorageUnUsedPercentage(long storageUnUsedPercentage) {
        this.storageUnUsedPercentage = storageUnUsedPercentage;
    }
}
