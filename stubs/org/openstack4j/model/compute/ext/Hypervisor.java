package org.openstack4j.model.compute.ext;

import org.openstack4j.model.ModelEntity;

/**
 * Replacement for openstack4j's Hypervisor model, which lacks the allocation ratios: the members the
 * plug-in calls, plus the CPU and RAM allocation ratios that the hypervisor JSON carries.
 */
public interface Hypervisor extends ModelEntity {

    String getId();

    String getHypervisorHostname();

    String getHostIP();

    String getType();

    String getState();

    int getVirtualCPU();

    int getVirtualUsedCPU();

    int getLocalMemory();

    int getLocalMemoryUsed();

    int getLocalDisk();

    int getLocalDiskUsed();

    int getFreeDisk();

    float getCpuAllocationRatio();

    float getRamAllocationRatio();
}
