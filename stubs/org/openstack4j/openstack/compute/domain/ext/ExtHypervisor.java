package org.openstack4j.openstack.compute.domain.ext;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.openstack4j.model.compute.ext.Hypervisor;
import org.openstack4j.openstack.common.ListResult;

/**
 * Replacement for openstack4j's Jackson hypervisor model, which the served hypervisor service reads
 * /os-hypervisors/detail into: the standard fields plus cpu_allocation_ratio and ram_allocation_ratio.
 */
public class ExtHypervisor implements Hypervisor {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike openstack4j's own ExtHypervisor, no field here maps running_vms, free_ram_mb,
     * current_workload, cpu_info or hypervisor_version, so those values in the JSON are not kept.
     */
    private String id;
    @JsonProperty("hypervisor_hostname")
    private String hypervisorHostname;
    @JsonProperty("host_ip")
    private String hostIP;
    @JsonProperty("hypervisor_type")
    private String type;
    private String state;
    @JsonProperty("vcpus")
    private int virtualCPU;
    @JsonProperty("vcpus_used")
    private int virtualUsedCPU;
    @JsonProperty("memory_mb")
    private int localMemory;
    @JsonProperty("memory_mb_used")
    private int localMemoryUsed;
    @JsonProperty("local_gb")
    private int localDisk;
    @JsonProperty("local_gb_used")
    private int localDiskUsed;
    @JsonProperty("free_disk_gb")
    private int freeDisk;
    @JsonProperty("cpu_allocation_ratio")
    private float cpuAllocationRatio;
    @JsonProperty("ram_allocation_ratio")
    private float ramAllocationRatio;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getHypervisorHostname() {
        return hypervisorHostname;
    }

    @Override
    public String getHostIP() {
        return hostIP;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public int getVirtualCPU() {
        return virtualCPU;
    }

    @Override
    public int getVirtualUsedCPU() {
        return virtualUsedCPU;
    }

    @Override
    public int getLocalMemory() {
        return localMemory;
    }

    @Override
    public int getLocalMemoryUsed() {
        return localMemoryUsed;
    }

    @Override
    public int getLocalDisk() {
        return localDisk;
    }

    @Override
    public int getLocalDiskUsed() {
        return localDiskUsed;
    }

    @Override
    public int getFreeDisk() {
        return freeDisk;
    }

    @Override
    public float getCpuAllocationRatio() {
        return cpuAllocationRatio;
    }

    @Override
    public float getRamAllocationRatio() {
        return ramAllocationRatio;
    }

    public static class Hypervisors extends ListResult<ExtHypervisor> {

        private static final long serialVersionUID = 1L;

        @JsonProperty("hypervisors")
        private List<ExtHypervisor> hypervisors;

        @Override
        protected List<ExtHypervisor> value() {
            return hypervisors;
        }
    }
}
