package com.bralelor.sdk.model;

/** Stand-in for the host's plug-in SDK, which no registry serves: only the members the plug-in calls. */
public class F2CDatastoreMetric {

    private String cloudUniqueId;

    private String datastoreName;

    private long dataStoreTotalSpace;

    private long dataStoreFreeSize;

    private long dataStoreSpaceUsed;

    public String getCloudUniqueId() {
        return cloudUniqueId;
    }

    public void setCloudUniqueId(String cloudUniqueId) {
        this.cloudUniqueId = cloudUniqueId;
    }

    public String getDatastoreName() {
        return datastoreName;
    }

    public void setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName;
    }

    public long getDataStoreTotalSpace() {
        return dataStoreTotalSpace;
    }

    public void setDataStoreTotalSpace(long dataStoreTotalSpace) {
        this.dataStoreTotalSpace = dataStoreTotalSpace;
    }

    public long getDataStoreFreeSize() {
        return dataStoreFreeSize;
    }

    public void setDataStoreFreeSize(long dataStoreFreeSize) {
        this.dataStoreFreeSize = dataStoreFreeSize;
    }

    public long getDataStoreSpaceUsed() {
        return dataStoreSpaceUsed;
    }

    public void setDataStoreSpaceUsed(long dataStoreSpaceUsed) {
        this.dataStoreSpaceUsed = dataStoreSpaceUsed;
    }
}
