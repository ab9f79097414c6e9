/*
 * Stateless static helpers that answer small questions about an authenticated client and convert
 * openstack4j models into the SDK's F2C models. isAdmin, getRegion and getUserProjects read the
 * client's v3 token, so they need an authenticated client. isAdmin and getRegion cast to
 * OSClientV3 and throw ClassCastException for any other client. Converters take the region from
 * the caller and build one new model per call, while getUserProjects drives OpenStackRequest's
 * per-project client search.
 */
package com.bralelor.openstack.utils;

import com.bralelor.openstack.OpenStackCloudProvider;
import com.bralelor.openstack.request.OpenStackRequest;
import com.bralelor.sdk.model.F2CDataStore;
import com.bralelor.sdk.model.F2CDisk;
import com.bralelor.sdk.model.F2CHost;
import com.bralelor.sdk.model.F2CImage;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.sdk.model.F2CSnapshot;
import com.bralelor.sdk.model.Request;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.openstack4j.api.OSClient;
import org.openstack4j.api.types.ServiceType;
import org.openstack4j.model.compute.Address;
import org.openstack4j.model.compute.Flavor;
import org.openstack4j.model.compute.Image;
import org.openstack4j.model.compute.Server;
import org.openstack4j.model.compute.ext.Hypervisor;
import org.openstack4j.model.identity.v3.Endpoint;
import org.openstack4j.model.identity.v3.Project;
import org.openstack4j.model.identity.v3.Role;
import org.openstack4j.model.identity.v3.Service;
import org.openstack4j.model.storage.block.Volume;
import org.openstack4j.model.storage.block.VolumeAttachment;
import org.openstack4j.openstack.storage.block.domain.VolumeBackendPool;

public class OpenStackUtils {

    /**
     * Copies only the credential and region id, so the result can build clients but carries none
     * of the source request's other fields.
     */
    public static OpenStackRequest convert2OpenStackRequest(Request request) {
        OpenStackRequest openStackRequest = new OpenStackRequest();
        openStackRequest.setCredential(request.getCredential());
        openStackRequest.setRegionId(request.getRegionId());
        return openStackRequest;
    }

    public static boolean isAdmin(OSClient osClient) {
        // True if any token role is named admin ignoring case: Admin or ADMIN count, a role merely
        // containing admin does not.
        for (Role role : ((OSClient.OSClientV3) osClient).getToken().getRoles()) {
            if ("admin".equalsIgnoreCase(role.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 用户可切换到的项目
     */
    public static List<? extends Project> getUserProjects(OSClient.OSClientV3 osClient) {
        // Lists by the token's user id, so the result depends on who authenticated, not on the
        // project the client is scoped to.
        return osClient.identity().users().listUserProjects(osClient.getToken().getUser().getId());
    }

    /**
     * 客户端令牌目录中的区域
     */
    public static String getRegion(OSClient osClient) {
        // Returns the first non-blank endpoint region in catalog order, or null when no endpoint
        // names one; any later regions are ignored.
        for (Service service : ((OSClient.OSClientV3) osClient).getToken().getCatalog()) {
            for (Endpoint endpoint : service.getEndpoints()) {
                if (StringUtils.isNotBlank(endpoint.getRegion())) {
                    return endpoint.getRegion();
                }
            }
        }
        return null;
    }

    /**
     * 按 "cpu,内存MB,磁盘GB" 查找实例规格
     */
    public static Flavor getFlavor(List<? extends Flavor> flavors, String cpuRamDisk) {
        // The separator OpenStackCloudProvider.FLAVOR_SPLIT is used as a regular expression by
        // split. Parts are trimmed and read in cpu, ram, disk order; fewer than three throw
        // ArrayIndexOutOfBoundsException, non-numeric ones NumberFormatException, and extra parts
        // are ignored.
        String[] split = cpuRamDisk.split(OpenStackCloudProvider.FLAVOR_SPLIT);
        int cpu = Integer.parseInt(split[0].trim());
        int ram = Integer.parseInt(split[1].trim());
        int disk = Integer.parseInt(split[2].trim());
        // All three values must match exactly and the first such flavor in list order wins: 2
        // vCPUs, 4096 MB, 40 GB matches only a flavor with exactly those, and null comes back when
        // none does.
        for (Flavor flavor : flavors) {
            if (flavor.getVcpus() == cpu && flavor.getRam() == ram && flavor.getDisk() == disk) {
                return flavor;
            }
        }
        return null;
    }

    /**
     * 需要新增(无diskId)或扩容(新容量大于原容量)的磁盘
     */
    public static List<F2CDisk> getDiskChange(List<F2CDisk> disks) {
        List<F2CDisk> changes = new ArrayList<>();
        for (F2CDisk disk : disks) {
            // No diskId with newSize 3 is kept as a new disk. diskId set with size 2 and newSize 6
            // is kept for extension. diskId set with size 6 and newSize 6 or 4 is dropped, so a
            // shrink is never requested. An empty input gives an empty list.
            if (StringUtils.isEmpty(disk.getDiskId()) || disk.getNewSize() > disk.getSize()) {
                changes.add(disk);
            }
        }
        return changes;
    }

    public static boolean isSupport(OSClient osClient, ServiceType serviceType) {
        return osClient.getSupportedServices().contains(serviceType);
    }

    /**
     * flavor and osClient may be null: a null flavor leaves type, cpu and memory unset, and a null
     * client counts no attached volumes.
     */
    public static F2CInstance toF2CInstance(Server server, Flavor flavor, String region, OSClient osClient) {
        F2CInstance instance = new F2CInstance();
        instance.setInstanceId(server.getId());
        instance.setName(server.getName());
        instance.setInstanceStatus(server.getStatus() == null ? null : server.getStatus().name());
        instance.setImageId(server.getImageId());
        instance.setZone(server.getAvailabilityZone());
        instance.setProjectId(server.getTenantId());
        instance.setRegion(region);
        if (server.getCreated() != null) {
            instance.setCreated(server.getCreated().getTime());
        }
        // disk totals the flavor's root disk plus each attached volume found: flavor disk 20 with
        // volumes of 2 and 3 gives 25; with no flavor it starts at 0.
        int disk = 0;
        if (flavor != null) {
            instance.setInstanceType(flavor.getName());
            instance.setCpu(flavor.getVcpus());
            instance.setMemory(flavor.getRam());
            disk = flavor.getDisk();
        }
        // 有客户端时计入挂载云盘的容量
        if (osClient != null && server.getOsExtendedVolumesAttached() != null) {
            for (String volumeId : server.getOsExtendedVolumesAttached()) {
                // One block-storage lookup per attached volume; an id that returns null is skipped
                // rather than failing the conversion.
                Volume volume = osClient.blockStorage().volumes().get(volumeId);
                if (volume != null) {
                    disk += volume.getSize();
                }
            }
        }
        instance.setDisk(disk);
        List<String> ips = new ArrayList<>();
        if (server.getAddresses() != null && server.getAddresses().getAddresses() != null) {
            // Every address of every network goes into ips. The last floating address becomes the
            // remote IP and the first non-floating one the private IP: fixed A, floating B, fixed
            // C gives private A and remote B.
            for (List<? extends Address> addresses : server.getAddresses().getAddresses().values()) {
                for (Address address : addresses) {
                    ips.add(address.getAddr());
                    if ("floating".equalsIgnoreCase(address.getType())) {
                        instance.setRemoteIP(address.getAddr());
                    } else if (instance.getPrivateIP() == null) {
                        instance.setPrivateIP(address.getAddr());
                    }
                }
            }
        }
        instance.setIpArray(ips);
        return instance;
    }

    public static F2CImage toF2cImage(Image image, String region) {
        // A null image maps to null instead of throwing.
        if (image == null) {
            return null;
        }
        F2CImage f2CImage = new F2CImage();
        f2CImage.setId(image.getId());
        f2CImage.setName(image.getName());
        f2CImage.setRegion(region);
        f2CImage.setStatus(image.getStatus() == null ? null : image.getStatus().name());
        f2CImage.setDiskSize(image.getMinDisk());
        if (image.getMetaData() != null) {
            // Metadata values are cast to String, so a non-string value under either key throws
            // ClassCastException; a missing key yields null.
            f2CImage.setOs((String) image.getMetaData().get("__platform"));
            f2CImage.setDescription((String) image.getMetaData().get("description"));
        }
        if (image.getCreated() != null) {
            f2CImage.setCreated(image.getCreated().getTime());
        }
        return f2CImage;
    }

    /**
     * Field-for-field copy of a hypervisor, in whatever units the hypervisor reports.
     */
    public static F2CHost toF2CHost(Hypervisor hypervisor, String region) {
        F2CHost host = new F2CHost();
        host.setHostId(hypervisor.getId());
        host.setHostName(hypervisor.getHypervisorHostname());
        host.setHostIp(hypervisor.getHostIP());
        host.setHypervisorType(hypervisor.getType());
        host.setStatus(hypervisor.getState());
        host.setCpuTotal(hypervisor.getVirtualCPU());
        host.setCpuUsed(hypervisor.getVirtualUsedCPU());
        host.setMemoryTotal(hypervisor.getLocalMemory());
        host.setMemoryUsed(hypervisor.getLocalMemoryUsed());
        host.setRegion(region);
        return host;
    }

    public static F2CDataStore toF2CDatastore(VolumeBackendPool pool, String region) {
        F2CDataStore dataStore = new F2CDataStore();
        // A pool has no separate id, so its name serves as both id and name; capacities are copied
        // as the pool reports them in GB.
        dataStore.setDataStoreId(pool.getName());
        dataStore.setDataStoreName(pool.getName());
        dataStore.setType("volume-pool");
        dataStore.setCapacity(pool.getCapabilities().getTotalCapacityGb());
        dataStore.setFreeSpace(pool.getCapabilities().getFreeCapacityGb());
        dataStore.setRegion(region);
        return dataStore;
    }

    public static F2CDataStore toF2CDatastore(Hypervisor hypervisor, String region) {
        F2CDataStore dataStore = new F2CDataStore();
        dataStore.setDataStoreId(hypervisor.getId());
        dataStore.setDataStoreName(hypervisor.getHypervisorHostname());
        dataStore.setType("local");
        dataStore.setCapacity(hypervisor.getLocalDisk());
        dataStore.setFreeSpace(hypervisor.getFreeDisk());
        dataStore.setRegion(region);
        return dataStore;
    }

    public static F2CDisk toF2CVolume(Volume volume, Server server, String region) {
        F2CDisk disk = new F2CDisk();
        disk.setDiskId(volume.getId());
        disk.setDiskName(volume.getName());
        disk.setDiskType(volume.getVolumeType());
        disk.setSize(volume.getSize());
        disk.setStatus(volume.getStatus() == null ? null : volume.getStatus().value());
        disk.setZone(volume.getZone());
        disk.setBootable(volume.bootable());
        disk.setRegion(region);
        if (volume.getAttachments() != null) {
            for (VolumeAttachment attachment : volume.getAttachments()) {
                // With no server the first attachment is taken; with a server only the attachment
                // to that server id counts. The loop stops at the first match, and with none the
                // instance and device stay unset.
                if (server == null || server.getId().equals(attachment.getServerId())) {
                    disk.setInstanceUuid(attachment.getServerId());
                    disk.setDevice(attachment.getDevice());
                    break;
                }
            }
        }
        return disk;
    }

    /**
     * Maps an Image service v2 image to a snapshot tied to the caller's instanceId, taking the
     * description from the image's additional properties; size and creation time are set only when
     * present.
     */
    public static F2CSnapshot convert2F2CSnapshot(org.openstack4j.model.image.v2.Image image, String instanceId) {
        F2CSnapshot snapshot = new F2CSnapshot();
        snapshot.setSnapshotId(image.getId());
        snapshot.setSnapshotName(image.getName());
        snapshot.setDescription(image.getAdditionalPropertyValue("description"));
        snapshot.setInstanceId(instanceId);
        snapshot.setStatus(image.getStatus() == null ? null : image.getStatus().value());
        if (image.getSize() != null) {
            snapshot.setSize(image.getSize());
        }
        if (image.getCreatedAt() != null) {
            snapshot.setCreated(image.getCreatedAt().getTime());
        }
        return snapshot;
    }
}
