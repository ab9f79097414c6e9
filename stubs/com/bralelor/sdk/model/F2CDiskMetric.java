package com.bralelor.sdk.model;

/** Stand-in for the host's plug-in SDK, which no registry serves: only the members the plug-in calls. */
public class F2CDiskMetric {

    private String diskId;

    private Long timepoint;

    private double BPSWrite;

    private double BPSRead;

    private double IOPSWrite;

    private double IOPSRead;

    public String getDiskId() {
        return diskId;
    }

    public void setDiskId(String diskId) {
        this.diskId = diskId;
    }

    public Long getTimepoint() {
        return timepoint;
    }

    public void setTimepoint(Long timepoint) {
        this.timepoint = timepoint;
    }

    public double getBPSWrite() {
        return BPSWrite;
    }

    public void setBPSWrite(double BPSWrite) {
        this.BPSWrite = BPSWrite;
    }

    public double getBPSRead() {
        return BPSRead;
    }

    public void setBPSRead(double BPSRead) {
        this.BPSRead = BPSRead;
    }

    public double getIOPSWrite() {
        return IOPSWrite;
    }

    public void setIOPSWrite(double IOPSWrite) {
        this.IOPSWrite = IOPSWrite;
    }

    public double getIOPSRead() {
        return IOPSRead;
    }

    public void setIOPSRead(double IOPSRead) {
        this.IOPSRead = IOPSRead;
    }
}
