/*
 * Implements an OpenStack provider plugin on top of openstack4j. Each public method parses its
 * request, builds an OSClient through the request classes, then calls the compute, block storage,
 * image, networking or telemetry services and converts the results with OpenStackUtils. Slow
 * operations such as boot, stop, resize, volume create, attach or extend, snapshots and images are
 * followed by private polling helpers that sleep, re-read the resource and give up after MAX_COUNT
 * rounds. Listing methods walk every region known to identity and switch one shared client with
 * useRegion, and non-admin callers are served per project through clients scoped to each of their
 * projects. Cloning chains several of these steps, and a finally block rolls back new volumes,
 * removes temporary snapshots and restarts the source server.
 */
package com.bralelor.openstack;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.openstack.internal.CheckStatusResult;
import com.bralelor.openstack.request.AllocateResourceRequest;
import com.bralelor.openstack.request.FlavorRequest;
import com.bralelor.openstack.request.InstanceRequest;
import com.bralelor.openstack.request.LaunchInstanceRequest;
import com.bralelor.openstack.request.OpenStackRequest;
import com.bralelor.openstack.request.OpenStackResourceRequest;
import com.bralelor.openstack.request.OpenstackDiskRequest;
import com.bralelor.openstack.utils.JSchSshClient;
import com.bralelor.openstack.utils.OpenStackUtils;
import com.bralelor.openstack.utils.ValidUtils;
import com.bralelor.sdk.F2CPlugin;
import com.bralelor.sdk.PluginException;
import com.bralelor.sdk.constants.InitMethod;
import com.bralelor.sdk.model.CreateImageRequest;
import com.bralelor.sdk.model.DeleteImageRequest;
import com.bralelor.sdk.model.DiskRequest;
import com.bralelor.sdk.model.ExecuteScriptRequest;
import com.bralelor.sdk.model.F2CCapacity;
import com.bralelor.sdk.model.F2CDataStore;
import com.bralelor.sdk.model.F2CDatastoreMetric;
import com.bralelor.sdk.model.F2CDisk;
import com.bralelor.sdk.model.F2CDiskMetric;
import com.bralelor.sdk.model.F2CEntityPerfMetric;
import com.bralelor.sdk.model.F2CEntityType;
import com.bralelor.sdk.model.F2CHost;
import com.bralelor.sdk.model.F2CImage;
import com.bralelor.sdk.model.F2CImageSyncSetting;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.sdk.model.F2CInstanceSize;
import com.bralelor.sdk.model.F2CSnapshot;
import com.bralelor.sdk.model.GetDiskMetricRequest;
import com.bralelor.sdk.model.GetMetricsRequest;
import com.bralelor.sdk.model.GetRemoteConsoleRequest;
import com.bralelor.sdk.model.RebootOSRequest;
import com.bralelor.sdk.model.Request;
import com.bralelor.sdk.model.RequestWithParam;
import com.bralelor.sdk.model.StartInstanceRequest;
import com.bralelor.sdk.model.StopInstanceRequest;
import com.bralelor.sdk.model.TerminateInstanceRequest;
import com.bralelor.sdk.model.VmDisksRequest;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.api.compute.ServerService;
import org.openstack4j.api.types.ServiceType;
import org.openstack4j.model.common.ActionResponse;
import org.openstack4j.model.compute.Action;
import org.openstack4j.model.compute.Address;
import org.openstack4j.model.compute.BDMDestType;
import org.openstack4j.model.compute.BDMSourceType;
import org.openstack4j.model.compute.Flavor;
import org.openstack4j.model.compute.HostResource;
import org.openstack4j.model.compute.Image;
import org.openstack4j.model.compute.InterfaceAttachment;
import org.openstack4j.model.compute.RebootType;
import org.openstack4j.model.compute.Server;
import org.openstack4j.model.compute.ServerCreate;
import org.openstack4j.model.compute.VNCConsole;
import org.openstack4j.model.compute.builder.ServerCreateBuilder;
import org.openstack4j.model.compute.ext.Hypervisor;
import org.openstack4j.model.identity.v3.Project;
import org.openstack4j.model.identity.v3.Region;
import org.openstack4j.model.network.NetFloatingIP;
import org.openstack4j.model.storage.block.Volume;
import org.openstack4j.model.storage.block.VolumeAttachment;
import org.openstack4j.model.storage.block.VolumeSnapshot;
import org.openstack4j.model.telemetry.Resource;
import org.openstack4j.model.telemetry.SampleCriteria;
import org.openstack4j.model.telemetry.Statistics;
import org.openstack4j.openstack.compute.domain.NovaAddresses;
import org.openstack4j.openstack.storage.block.domain.VolumeBackendPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@F2CPlugin
public class OpenStackCloudProvider extends AbstractOpenStackProvider {
    /**
     * Logger bound to the runtime class. It records the disk-deletion trace in terminateInstance
     * and the image polling in createImage.
     */
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Separator for the composite flavor id read by getInstanceSizeInfo. A value such as
     * "2,4096,40" splits into CPU count, memory in MB and disk in GB.
     */
    public static String FLAVOR_SPLIT = ",";
    /**
     * Shared cap on poll rounds, so each timeout depends on the loop's sleep. With 40 rounds that
     * is about 2 minutes at 3 s (checkServerStatus and the volume, snapshot and image checks),
     * about 3.3 minutes at 5 s (checkDiskStatus, waitStatus, the SSH wait), 10 minutes at 15 s
     * (createImage) and about 13 minutes at 20 s (resize).
     */
    private static int MAX_COUNT = 40;
    /**
     * Bytes per gigabyte, 1073741824. The int product 1024*1024*1024 still fits in int before it
     * widens to long, and the datastore metric builders multiply GB counts by it, so 500 GB
     * becomes 536870912000 bytes.
     */
    private static final long GB = 1024 * 1024 * 1024;

    @Override
    public List<InitMethod> getSupportedInitMethod(String request) {
        // The same three init methods are returned for every request; the argument is not read.
        return Arrays.asList(InitMethod.ALLOCATE_IP, InitMethod.SET_HOSTNAME, InitMethod.SET_PASSWORD);
    }

    @Override
    public boolean validateCredential(String credential) throws PluginException {
        // A credential counts as valid when convert2OpenStackRequest yields a request whose client
        // is non-null. Any failure while authenticating is printed and rethrown as a
        // PluginException that carries only the message.
        try {
            Request request = new Request();
            request.setCredential(credential);
            OpenStackRequest openStackRequest = OpenStackUtils.convert2OpenStackRequest(request);
            return openStackRequest.getOpenStackClient() != null;
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginException("Failed to valid credential：" + e.getMessage());
        }
    }

    @Override
    public void validateLaunchInstanceConfiguration(String launchInstanceConfiguration) throws PluginException {
        // Checks a launch configuration before any resource is created. A role of "admin" (any
        // case) skips the password, flavor, IP, disk size and image checks. Network and security
        // groups are checked for every caller. The availability zone is checked only when the
        // project-scoped client itself reports admin rights, which is decided separately from the
        // role field.
        LaunchInstanceRequest request = new Gson().fromJson(launchInstanceConfiguration, LaunchInstanceRequest.class);
        boolean isUser = true;
        if("admin".equalsIgnoreCase(request.getRole())){
            isUser = false;
        }
        // The project id is checked first because the client on the next line is scoped to that
        // project and cannot be built without it.
        if(StringUtils.isBlank(request.getProjectId())){
            throw new PluginException("Project ID is required");
        }
        // 初始化客户端
        OSClient osClient = request.getOpenStackClient(request.getProjectId());
        if(isUser){
            // 校验密码
            ValidUtils.password(osClient,request.getLoginPassword());
            // 校验实例机型
            ValidUtils.flavor(osClient,request.getFlavorId());
            // 校验IP地址
            ValidUtils.ipAddress(osClient,request.getIpAddress());
            //校验磁盘容量
            ValidUtils.diskSize(osClient, request.getDiskSize());
            // 校验镜像
            ValidUtils.image(osClient,request.getImageId());
        }

        //校验网络
        ValidUtils.network(osClient, request.getNetworkId());
        // 校验安全组
        ValidUtils.securityGroups(osClient, request.getSecurityGroupNames());

        //仅系统管理员可用
        if (OpenStackUtils.isAdmin(osClient)) {
            // 校验可用区
            ValidUtils.availabilityZone(osClient, request.getAvailabilityZone());
        }
    }

    @Override
    public void editDisk(String request) throws PluginException {
        // Applies disk edits to an existing server. The server and the disk list must both be
        // present before any change is made.
        DiskRequest editDiskRequest = new Gson().fromJson(request, DiskRequest.class);
        OpenStackRequest openStackRequest = OpenStackUtils.convert2OpenStackRequest(editDiskRequest);
        OSClient osClient = openStackRequest.getOpenStackClient();
        try {
            Server server = osClient.compute().servers().get(editDiskRequest.getResourceId());
            if (null == server) {
                throw new PluginException(String.format("Virtual Machine: %s not found", editDiskRequest.getResourceId()));
            }
            List<F2CDisk> disks = editDiskRequest.getDisks();
            if (CollectionUtils.isEmpty(disks)) {
                throw new PluginException("Disk is required");
            }
            // Only the disks returned by getDiskChange are acted on. An entry with a disk id is
            // treated as an existing volume to grow, and an entry without one as a new volume to
            // create and attach.
            List<F2CDisk> changeDisks = OpenStackUtils.getDiskChange(disks);

            for (F2CDisk disk : changeDisks) {
                if (StringUtils.isNotEmpty(disk.getDiskId())) {
                    Volume volume = osClient.blockStorage().volumes().get(disk.getDiskId());
                    if (volume == null) {
                        throw new PluginException(String.format("Disk: %s not found", disk.getDiskId()));
                    }
                    //扩容
                    extendVolumeForVm(osClient, volume, server, (int) disk.getNewSize());
                } else {
                    //新增
                    createVolumeForVm(osClient, server.getName() + "-" + UUID.randomUUID().toString().substring(0, 5),
                            server.getId(), null, (int) disk.getNewSize(), disk.getDevice());
                }
            }
        } catch (Exception e) {
            // Every failure in the loop, including the not-found PluginExceptions above, is
            // rewrapped with the resource id and the message only, without attaching the cause.
            throw new PluginException(String.format("Failed to edit disk for virtual machine: %s, error: %s", editDiskRequest.getResourceId(), e.getMessage()));
        }
    }

    @Override
    public F2CInstance launchInstance(String launchInstanceRequest) throws PluginException {
        LaunchInstanceRequest request = new Gson().fromJson(launchInstanceRequest, LaunchInstanceRequest.class);
        try {
            // 获取创建实例对象
            ServerCreateBuilder serverCreateBuilder = request.toServerCreateModel();

            OSClient osClient = request.getOpenStackClient(request.getProjectId());
            // The flavor is resolved from the full flavor list through OpenStackUtils.getFlavor
            // instead of a direct get, so the request's flavor id is interpreted there. The
            // resolved flavor's own id is then put into the boot model.
            Flavor flavor = OpenStackUtils.getFlavor(osClient.compute().flavors().list(), request.getFlavorId());
            if (flavor == null) {
                throw new PluginException(String.format("Flavor: %s not found", request.getFlavorId()));
            }

            ServerCreate serverCreate = serverCreateBuilder.flavor(flavor.getId())
                    .build();
            // Nova accepts the boot and returns the server before it is running, which is why the
            // ACTIVE poll follows and why a null reply is treated as an outright failure.
            Server server = osClient.compute().servers().boot(serverCreate);
            if (server == null) {
                throw new Exception("Launch openStack server error, boot result is null");
            }
            String instanceId = server.getId();
            //wait for ACTIVE
            CheckStatusResult result = checkServerStatus(osClient, server, Server.Status.ACTIVE);
            if (!result.isSuccess()) {
                throw new PluginException(String.format("Failed to get status of virtual machine, error: %s", result.getFault()));
            }

            String publicIp = null;
            // Steps after the server is ACTIVE run in their own try block. If creating the data
            // volume or associating the floating IP fails, the server is deleted and its
            // termination errors are ignored, so the caller sees the original cause.
            try {
                // 创建数据盘
                if (request.getDiskSize() > 0) {
                    createVolumeForVm(osClient, request.getVmName() + "_volume", instanceId, request.getDiskType(), request.getDiskSize(), null);
                }
                if (request.isHasFloatIp()) {
                    //关联浮动IP
                    publicIp = attachOrCreateFloatIpForVm(osClient, server);
                }
            } catch (Exception e) {
                try {
                    TerminateInstanceRequest terminateInstanceRequest = new TerminateInstanceRequest();
                    terminateInstanceRequest.setInstanceId(instanceId);
                    // customData is set to the launch JSON because the private terminateInstance
                    // parses customData as a JSON object to read its "diskIds" array.
                    terminateInstanceRequest.setCustomData(launchInstanceRequest);
                    terminateInstance(osClient, terminateInstanceRequest);
                } catch (Exception ex) {
                    //ignore
                }
                throw new PluginException(e);
            }
            // checkAddress polls until the address map is filled. When its last read is null, the
            // server captured at the ACTIVE check is converted instead.
            server = Optional.ofNullable(checkAddress(osClient, instanceId)).orElse(result.getServer());
            F2CInstance f2cInstance = OpenStackUtils.toF2CInstance(server, flavor, OpenStackUtils.getRegion(osClient), osClient);
            // The remote IP comes only from the association step above and stays null when no
            // floating IP was requested.
            f2cInstance.setRemoteIP(publicIp);
            // The region id from the request overwrites whatever region toF2CInstance derived from
            // the client.
            f2cInstance.setRegion(request.getRegionId());
            return f2cInstance;
        } catch (Exception e) {
            throw new PluginException(String.format("Failed to create virtual machine, exception: %s, error: %s", e.getClass().getName(), e.getMessage()), e);
        }
    }

    //====================CLONE==========================
    @Override
    public boolean isSupportCloneInstance() {
        return true;
    }

    @Override
    public String cloneInstance(String cloneResourceRequest) throws PluginException {
        LaunchInstanceRequest request = new Gson().fromJson(cloneResourceRequest, LaunchInstanceRequest.class);
        F2CInstance f2CInstance = null;
        //clone failed to deal with
        OSClient osClient = null;
        // deleteFlag is set only in the catch block. The finally block uses it to decide whether
        // to delete the volumes created here, while removing snapshots and the temporary image and
        // restarting the source happen on every outcome.
        boolean deleteFlag = false;
        Server server = null;
        List<Volume> newVolumes = new ArrayList<Volume>();
        List<VolumeSnapshot> volumeSnapshots = new ArrayList<>();
        Volume bootVolume = null;
        String bootSnapshotId = null;
        Server.Status startStatus = null;
        try {
            osClient = request.getOpenStackClient(request.getProjectId());
            //get clone source instance
            server = getInstance(osClient, request.getImageId());
            if (server == null) {
                throw new PluginException("[clone]:clone server is not exist,server Id:" + request.getImageId());
            }
            // The starting status is saved so that the finally block restarts only a source that
            // was ACTIVE at the start and is SHUTOFF afterwards.
            startStatus = server.getStatus();
            //stop instance
            if (null != server.getStatus() && server.getStatus().equals(Server.Status.ACTIVE)) {
                ActionResponse response = osClient.compute().servers().action(server.getId(), Action.STOP);
                if (!response.isSuccess()) {
                    throw new PluginException("[clone]:Failed to stop virtual machine，fault:" + response.getFault());
                }
                //check stop
                CheckStatusResult result = checkServerStatus(osClient, server, Server.Status.SHUTOFF);
                if (!result.isSuccess()) {
                    throw new PluginException("[clone]:Failed to stop virtual machine，fault:" + result.getFault());
                }
            }
            //find volumes
            List<String> diskIds = server.getOsExtendedVolumesAttached();
            List<Volume> volumes = new ArrayList<>();
            if (!CollectionUtils.isEmpty(diskIds)) {
                for (String diskId : diskIds) {
                    Volume volume = osClient.blockStorage().volumes().get(diskId);
                    if (volume == null) {
                        throw new PluginException(String.format("The volume: %s of virtual machine: %s not found", diskId, server.getId()));
                    }
                    if (volume.getStatus().equals(Volume.Status.IN_USE)) {
                        volumes.add(volume);
                    }
                }
            }
            //create snapshot
            Map<String, String> deviceMaps = new HashMap<>();
            for (Volume volume : volumes) {
                // force(true) lets Cinder snapshot a volume that is still attached. The snapshot
                // name is the volume id plus "_snapshot".
                VolumeSnapshot volumeSnapshot = osClient.blockStorage().snapshots().create(Builders.volumeSnapshot()
                        .name(volume.getId() + "_snapshot")
                        .description("clone_vm_use")
                        .volume(volume.getId())
                        .force(true)
                        .build());
                // A fixed 20-second pause comes before checkVolumeSnapshotStatus starts its own
                // polling of up to about two more minutes. A snapshot that never becomes available
                // aborts the clone.
                Thread.sleep(20000);
                volumeSnapshots.add(volumeSnapshot);
                if (CollectionUtils.isNotEmpty(volume.getAttachments())) {
                    // Records where the source volume was mounted, taken from its first attachment
                    // (for example "/dev/vdb"), keyed by snapshot id. The copy can then be
                    // attached at the same device.
                    deviceMaps.put(volumeSnapshot.getId(), volume.getAttachments().get(0).getDevice());
                }
                if (!checkVolumeSnapshotStatus(osClient, volumeSnapshot, Volume.Status.AVAILABLE)) {
                    throw new PluginException("check snapshot status fail.");
                }
            }
            //find -->create volumes
            Map<String, String> newDeviceMaps = new HashMap<>();
            for (VolumeSnapshot volumeSnapshot : volumeSnapshots) {
                // Each snapshot becomes a new volume with the snapshot's name. newDeviceMaps
                // re-keys the recorded device by the new volume id, so the attach loop can look it
                // up.
                Volume volume = osClient.blockStorage().volumes().create(Builders.volume()
                        .snapshot(volumeSnapshot.getId())
                        .name(volumeSnapshot.getName())
                        .build());
                Thread.sleep(20000);
                newDeviceMaps.put(volume.getId(), deviceMaps.get(volumeSnapshot.getId()));
                // A bootable copy becomes the clone's root disk through a block-device mapping.
                // Non-bootable copies are collected for attachment after boot and for rollback.
                if (volume.bootable()) {
                    bootVolume = volume;
                } else {
                    newVolumes.add(volume);
                }
                if (!checkVolumeStatus(osClient, volume, Volume.Status.AVAILABLE)) {
                    throw new PluginException("check volume status fail.");
                }
            }
            // When no bootable copy exists, the source boots from an image-backed root disk. A
            // Nova snapshot image of the whole server is taken instead, waited on until ACTIVE,
            // and written into the request as the image to boot from.
            if (bootVolume == null) {
                bootSnapshotId = osClient.compute().servers().createSnapshot(server.getId(), server.getName() + "_snapshot", new HashMap<>());
                Thread.sleep(20000);
                if (!checkImageStatus(osClient, bootSnapshotId, Image.Status.ACTIVE)) {
                    throw new PluginException("check image snapshot status fail.");
                }
                request.setImageId(bootSnapshotId);
            }
            // 创建vm
            f2CInstance = createInstanceByVolume(new Gson().toJson(request), bootVolume);
            if (newVolumes.size() > 0) {
                // Each data copy is attached at the device recorded for its source, then polled
                // until in-use. A copy with no recorded device is passed a null device.
                for (Volume volume : newVolumes) {
                    String device = newDeviceMaps.get(volume.getId());
                    osClient.compute().servers().attachVolume(f2CInstance.getInstanceId(), volume.getId(), device);
                    Thread.sleep(20000);
                    if (!checkVolumeStatus(osClient, volume, Volume.Status.IN_USE)) {
                        throw new PluginException("check volume status fail.");
                    }
                }
            }
            // 创建数据盘
            if (request.getDiskSize() > 0) {
                Volume volume = null;
                if (StringUtils.isBlank(request.getDiskType())) {
                    volume = osClient.blockStorage().volumes().create(Builders.volume().name(request.getVmName() + "_volume").size(request.getDiskSize()).build());
                } else {
                    volume = osClient.blockStorage().volumes().create(Builders.volume().name(request.getVmName() + "_volume").size(request.getDiskSize()).volumeType(request.getDiskType()).build());
                }
                Thread.sleep(20000);
                newVolumes.add(volume);
                if (!checkVolumeStatus(osClient, volume, Volume.Status.AVAILABLE)) {
                    throw new PluginException("check volume status fail.");
                }
                osClient.compute().servers().attachVolume(f2CInstance.getInstanceId(), volume.getId(), null);
                Thread.sleep(20000);
                if (!checkVolumeStatus(osClient, volume, Volume.Status.IN_USE)) {
                    throw new PluginException("check volume status fail.");
                }
            }
            //get vm storage space data
            int totalSize = 0;
            if (CollectionUtils.isNotEmpty(newVolumes)) {
                for (Volume volume : newVolumes) {
                    totalSize = totalSize + volume.getSize();
                }
            }
            if (bootVolume != null) {
                totalSize = totalSize + bootVolume.getSize();
            }
            Flavor flavor = OpenStackUtils.getFlavor(osClient.compute().flavors().list(), request.getFlavorId());
            if (flavor != null) {
                totalSize = totalSize + flavor.getDisk();
            }
            f2CInstance.setDisk(totalSize);
            // The reported image id is the source server's name, not an image id.
            f2CInstance.setImageId(server.getName());
        } catch (Exception e) {
            e.printStackTrace();
            deleteFlag = true;
            throw new PluginException(e.getMessage());
        } finally {
            // Rollback deletes only the volumes this call created. A clone server that was already
            // booted is not deleted here.
            if (deleteFlag && (osClient != null)) {
                //delete new disk
                if (bootVolume != null) {
                    osClient.blockStorage().volumes().delete(bootVolume.getId());
                }
                if (CollectionUtils.isNotEmpty(newVolumes) && newVolumes.size() > 0) {
                    for (Volume volume : newVolumes) {
                        osClient.blockStorage().volumes().delete(volume.getId());
                    }
                }
            }
            // Temporary volume snapshots are deleted whether cloning succeeded or failed, after
            // every copy has already been made from them.
            if (CollectionUtils.isNotEmpty(volumeSnapshots) && volumeSnapshots.size() > 0
                    && (osClient != null)) {
                for (VolumeSnapshot volumeSnapshot : volumeSnapshots) {
                    osClient.blockStorage().snapshots().delete(volumeSnapshot.getId());
                }
            }
            //delete temp bootVolume snapshot
            if ((osClient != null) && StringUtils.isNotBlank(bootSnapshotId)) {
                osClient.compute().images().delete(bootSnapshotId);
            }
            //rest instance status
            if (server != null && osClient != null) {
                // The source is re-read to get its current status. An exception thrown while
                // restarting it replaces any exception already leaving the catch block, because it
                // is raised inside finally.
                server = osClient.compute().servers().get(server.getId());
                if (startStatus != null && startStatus.equals(Server.Status.ACTIVE) && server.getStatus().equals(Server.Status.SHUTOFF)) {
                    ActionResponse response = osClient.compute().servers().action(server.getId(), Action.START);
                    if (!response.isSuccess()) {
                        throw new PluginException("[clone]:Failed to start virtual machine，fault:" + response.getFault());
                    }
                    //check start
                    CheckStatusResult result = checkServerStatus(osClient, server, Server.Status.ACTIVE);
                    if (!result.isSuccess()) {
                        throw new PluginException("[clone]:Failed to start virtual machine，fault:" + result.getFault());
                    }
                }
            }
        }
        if (f2CInstance != null) {
            // On success the clone's description is returned as JSON. Every failure above has
            // already thrown.
            return new Gson().toJson(f2CInstance);
        }
        return null;
    }

    //====================SNAPSHOT==========================

    /**
     * 创建虚拟机快照
     *
     * @param resourceRequest
     * @return
     * @throws PluginException
     */
    private String createSnapshot(OpenStackResourceRequest resourceRequest) throws PluginException {
        // Creates a Nova snapshot image of the server found by resource id. A name is required,
        // the description is stored as image metadata, and the returned image id is what the
        // public createSnapshot tests.
        OpenStackRequest openstackRequest = OpenStackUtils.convert2OpenStackRequest(resourceRequest);
        OSClient osClient = openstackRequest.searchOpenStackClientByInstanceId(resourceRequest.getResourceId());
        Map<String, String> metadata = new HashMap<>();
        String snapshotName = resourceRequest.getName();
        // Both an empty string and null are rejected before Nova is called.
        if (!"".equals(snapshotName) && snapshotName != null) {
            metadata.put("description", resourceRequest.getDescription());
            return osClient.compute().servers().createSnapshot(resourceRequest.getResourceId(), snapshotName, metadata);
        } else {
            throw new PluginException("snapshot name is null");
        }
    }

    /**
     * 删除虚拟机快照
     * 1. 查看镜像中的"block_device_mapping"属性中的snapshot_id
     * 2. 如果"block_device_mapping"存在，将存在的snapshot_id对应的volume snapshot删除
     * 3. 删除镜像
     *
     * @param osClient
     * @param snapshotId
     * @return
     */
    private boolean deleteSnapshot(OSClient osClient, String snapshotId) {
        // Deletes a server snapshot image together with any Cinder snapshots it references. The
        // image's "block_device_mapping" property is a JSON array string, and every entry with a
        // snapshot_id has that volume snapshot deleted before the image itself. For example,
        // [{"snapshot_id":"s1","boot_index":0}] deletes s1 and then the image.
        org.openstack4j.model.image.v2.Image snapshot = osClient.imagesV2().get(snapshotId);

        String blockDeviceMapping = snapshot.getAdditionalPropertyValue("block_device_mapping");
        if (StringUtils.isNotEmpty(blockDeviceMapping)) {
            JSONArray blockDeviceMappingJson = JSONArray.parseArray(blockDeviceMapping);
            for (Object o : blockDeviceMappingJson) {
                JSONObject blockDeviceMappingObj = JSONObject.parseObject(o.toString());
                if (StringUtils.isNotEmpty(blockDeviceMappingObj.getString("snapshot_id"))) {
                    osClient.blockStorage().snapshots().delete(blockDeviceMappingObj.getString("snapshot_id"));
                }
            }
        }
        // The return value reflects only the image deletion; the results of the volume snapshot
        // deletions are not checked.
        ActionResponse actionResponse = osClient.imagesV2().delete(snapshotId);
        return actionResponse.isSuccess();
    }

    @Override
    public boolean createSnapshot(String snapshotRequest) throws PluginException {

        OpenStackResourceRequest resourceRequest = new Gson().fromJson(snapshotRequest, OpenStackResourceRequest.class);
        String snapshotId = createSnapshot(resourceRequest);
        return snapshotId != null;
    }

    @Override
    public boolean deleteSnapshot(String snapshotRequest) throws PluginException {
        OpenStackResourceRequest resourceRequest = new Gson().fromJson(snapshotRequest, OpenStackResourceRequest.class);
        OpenStackRequest openstackRequest = OpenStackUtils.convert2OpenStackRequest(resourceRequest);
        OSClient osClient = openstackRequest.getOpenStackClient();
        return deleteSnapshot(osClient, resourceRequest.getSnapshotId());
    }

    @Override
    public List<F2CSnapshot> getVmF2CSnapshots(String snapshotRequest) throws PluginException {
        List<F2CSnapshot> f2CSnapshots = new ArrayList<>();
        OpenStackResourceRequest resourceRequest = new Gson().fromJson(snapshotRequest, OpenStackResourceRequest.class);
        OpenStackRequest openstackRequest = OpenStackUtils.convert2OpenStackRequest(resourceRequest);
        OSClient osClient = openstackRequest.searchOpenStackClientByInstanceId(resourceRequest.getResourceId());
        // 获取所有镜像, 将镜像中instanceUuid与虚拟机ID一致的镜像过滤出来，或者通过镜像的"block_device_mapping"属性获取镜像中的snapshot_id, 然后通过snapshot获取volume,
        // 再通过volume获取该volume关联到的虚拟机
        List<? extends org.openstack4j.model.image.v2.Image> images = osClient.imagesV2().list();
        for (org.openstack4j.model.image.v2.Image image : images) {
            // Image-backed server snapshots carry the source server id in instance_uuid, so they
            // match without further calls.
            if (StringUtils.isNotEmpty(image.getInstanceUuid()) && image.getInstanceUuid().equals(resourceRequest.getResourceId())) {
                f2CSnapshots.add(OpenStackUtils.convert2F2CSnapshot(image, resourceRequest.getResourceId()));
            } else {
                // 通过镜像的"block_device_mapping"属性获取镜像中的snapshot_id
                String blockDeviceMapping = image.getAdditionalPropertyValue("block_device_mapping");
                if (StringUtils.isEmpty(blockDeviceMapping)) {
                    continue;
                }
                JSONArray blockDeviceMappingJson = JSONArray.parseArray(blockDeviceMapping);
                for (Object o : blockDeviceMappingJson) {
                    JSONObject blockDeviceMappingObj = JSONObject.parseObject(o.toString());
                    // Only the entry with boot_index 0 is followed. Its snapshot leads to a
                    // volume, and the volume's first attachment gives a server id. For example,
                    // snapshot s1 of volume v1 attached to server X makes the image a snapshot of
                    // X.
                    if (Integer.valueOf(0).equals(blockDeviceMappingObj.getInteger("boot_index")) && StringUtils.isNotEmpty(blockDeviceMappingObj.getString("snapshot_id"))) {
                        // 通过snapshot获取volume
                        VolumeSnapshot snapshot = osClient.blockStorage().snapshots().get(blockDeviceMappingObj.getString("snapshot_id"));
                        if (snapshot != null && !StringUtils.isEmpty(snapshot.getVolumeId())) {
                            Volume volume = osClient.blockStorage().volumes().get(snapshot.getVolumeId());
                            List<? extends VolumeAttachment> attachments = volume.getAttachments();
                            if (CollectionUtils.isNotEmpty(attachments)) {
                                String serverId = attachments.get(0).getServerId();
                                if (StringUtils.isNotEmpty(serverId)
                                        && serverId.equals(resourceRequest.getResourceId())) {
                                    f2CSnapshots.add(OpenStackUtils.convert2F2CSnapshot(image, resourceRequest.getResourceId()));
                                }
                            }
                        }
                    }
                }
            }
        }
        return f2CSnapshots;
    }


    //===================查询===============================

    private Server getInstance(OSClient osClient, String instanceId) throws PluginException {
        // A missing server comes back as null, while lookup errors are wrapped in a
        // PluginException that keeps the cause.
        try {
            return osClient.compute().servers().get(instanceId);
        } catch (Exception e) {
            throw new PluginException(e.getMessage(), e);
        }
    }

    @Override
    public boolean terminateInstance(TerminateInstanceRequest terminateInstanceRequest)
            throws PluginException {
        // If no client can be found for the instance, the instance is treated as already gone and
        // true is returned. Repeating a termination therefore does not fail at this step.
        OpenStackRequest openStackRequest = OpenStackUtils.convert2OpenStackRequest(terminateInstanceRequest);
        OSClient osClient = null;
        try {
            osClient = openStackRequest.searchOpenStackClientByInstanceId(terminateInstanceRequest.getInstanceId());
        } catch (PluginException e) {
            return true;
        }
        return terminateInstance(osClient, terminateInstanceRequest);
    }

    @Override
    public F2CInstance startInstance(StartInstanceRequest startInstanceRequest) throws PluginException {
        // Starts a server and waits until it is ACTIVE. An already ACTIVE server is returned as it
        // is without any action. A SHUTOFF server, or one whose status is null, is started, and
        // any other status is rejected so that transitional states are not interrupted.
        try {
            OpenStackRequest openStackRequest = OpenStackUtils.convert2OpenStackRequest(startInstanceRequest);
            OSClient osClient = openStackRequest.searchOpenStackClientByInstanceId(startInstanceRequest.getInstanceId());

            Server server = osClient.compute().servers().get(startInstanceRequest.getInstanceId());
            if (null == server) {
                throw new PluginException(String.format("Virtual machine: %s not found", startInstanceRequest.getInstanceId()));
            }
            // The flavor is read once from the original server and reused for the converted result
            // after start.
            Flavor flavor = osClient.compute().flavors().get(server.getFlavorId());
            if (null != server.getStatus() && server.getStatus().equals(Server.Status.ACTIVE)) {
                return OpenStackUtils.toF2CInstance(server, flavor, null, osClient);
            } else if (null != server.getStatus() && !server.getStatus().equals(Server.Status.SHUTOFF)) {
                throw new PluginException(String.format("The status of virtual machine: %s is %s, Please wait " +
                        "for the virtual machine to be in a normal state before starting the virtual machine", startInstanceRequest.getInstanceId(), server.getStatus()));
            }
            ActionResponse response = osClient.compute().servers().action(startInstanceRequest.getInstanceId(), Action.START);
            if (!response.isSuccess()) {
                throw new PluginException("Failed to start virtual machine，fault:" + response.getFault());
            }
            CheckStatusResult result = checkServerStatus(osClient, server, Server.Status.ACTIVE);
            if (!result.isSuccess()) {
                throw new PluginException("Failed to start virtual machine，fault:" + result.getFault());
            }
            // The request's region id is both passed to the converter and set again on the result.
            F2CInstance f2CInstance = OpenStackUtils.toF2CInstance(result.getServer(), flavor, startInstanceRequest.getRegionId(), osClient);
            f2CInstance.setRegion(startInstanceRequest.getRegionId());
            return f2CInstance;
        } catch (Exception e) {
            throw new PluginException(e.getMessage(), e);
        }
    }

    @Override
    public boolean stopInstance(StopInstanceRequest stopInstanceRequest) throws PluginException {
        try {
            OpenStackRequest openStackRequest = OpenStackUtils.convert2OpenStackRequest(stopInstanceRequest);
            OSClient osClient = openStackRequest.searchOpenStackClientByInstanceId(stopInstanceRequest.getInstanceId());

            Server server = osClient.compute().servers().get(stopInstanceRequest.getInstanceId());
            if (null == server) {
                throw new PluginException(String.format("Virtual machine: %s not found", stopInstanceRequest.getInstanceId()));
            }
            if (null != server.getStatus() && Server.Status.SHUTOFF.equals(server.getStatus())) {
                return true;
            } else if (null != server.getStatus() && !Server.Status.ACTIVE.equals(server.getStatus())) {
                throw new PluginException(String.format("The status of virtual machine: %s " +
                        "is %s, Please wait for the virtual machine to be in a normal state before starting the virtual machine", stopInstanceRequest.getInstanceId(), server.getStatus()));
            }
            ActionResponse response = osClient.compute().servers().action(stopInstanceRequest.getInstanceId(), Action.STOP);
            if (!response.isSuccess()) {
                throw new PluginException("Failed to stop virtual machine，fault:" + response.getFault());
            }
            CheckStatusResult result = checkServerStatus(osClient, server, Server.Status.SHUTOFF);
            if (!result.isSuccess()) {
                throw new PluginException("Failed to stop virtual machine，fault:" + result.getFault());
            }
            return true;
        } catch (Exception e) {
            throw new PluginException(e.getMessage(), e);
        }
    }

    @Override
    public boolean rebootInstance(RebootOSRequest rebootInstanceRequest) throws PluginException {
        try {
            OpenStackRequest openStackRequest = OpenStackUtils.convert2OpenStackRequest(rebootInstanceRequest);
            OSClient osClient = openStackRequest.searchOpenStackClientByInstanceId(rebootInstanceRequest.getInstanceId());

            Server server = osClient.compute().servers().get(rebootInstanceRequest.getInstanceId());
            if (null == server) {
                throw new PluginException(String.format("Virtual machine: %s not found", rebootInstanceRequest.getInstanceId()));
            }
            if (null != server.getStatus() && !Server.Status.ACTIVE.equals(server.getStatus())) {
                throw new PluginException(String.format("The status of virtual machine: %s " +
                        "is %s, Please wait for the virtual machine to be in a normal state before starting the virtual machine", rebootInstanceRequest.getInstanceId(), server.getStatus()));
            }
            ActionResponse response = osClient.compute().servers().reboot(rebootInstanceRequest.getInstanceId(), RebootType.SOFT);
            if (!response.isSuccess()) {
                throw new PluginException("Failed to reboot virtual machine，fault:" + response.getFault());
            }
            CheckStatusResult result = checkServerStatus(osClient, server, Server.Status.ACTIVE);
            if (!result.isSuccess()) {
                throw new PluginException("Failed to reboot virtual machine，fault:" + result.getFault());
            }
            return true;
        } catch (Exception e) {
            throw new PluginException(e.getMessage(), e);
        }
    }

    @Override
    public List<F2CInstance> getF2CInstances(String getInstancesRequest) throws PluginException {
        try {
            List<F2CInstance> servers = new ArrayList<>();
            OpenStackRequest openStackRequest = new Gson().fromJson(getInstancesRequest, OpenStackRequest.class);
            OSClient.OSClientV3 osClient = openStackRequest.getOpenStackClient();
            List<? extends Region> regions = osClient.identity().regions().list();
            List<? extends Flavor> flavors = osClient.compute().flavors().list();

            if (OpenStackUtils.isAdmin(osClient)) {
                if (!CollectionUtils.isEmpty(regions)) {
                    for (Region region : regions) {
                        // useRegion switches the shared client, so every later call through
                        // osClient in this loop, including the flavor lookup below, targets this
                        // region.
                        osClient.useRegion(region.getId());
                        List<? extends Server> instances = osClient.compute().servers().listAll(true);
                        for (Server server : instances) {
                            Flavor flavor = osClient.compute().flavors().get(server.getFlavorId());
                            OSClient.OSClientV3 projectOsClient = null;
                            try {
                                // A client scoped to the server's own project is handed to the
                                // converter. If it cannot be built, null is passed and the server
                                // is still listed.
                                projectOsClient = openStackRequest.getOpenStackClient(server.getTenantId());
                                projectOsClient.useRegion(region.getId());
                            } catch (Exception e) {
                                //ignore
                            }
                            servers.add(OpenStackUtils.toF2CInstance(server, flavor, region.getId(), projectOsClient));
                        }
                    }
                } else {
                    List<? extends Server> instances = osClient.compute().servers().listAll(true);
                    String region = OpenStackUtils.getRegion(osClient);
                    for (Server server : instances) {
                        // Without regions, flavors come from the list fetched before the loop. A
                        // server whose flavor id is not in that list is not added, and the id
                        // comparison ignores case.
                        for (Flavor flavor : flavors) {
                            if (flavor.getId().equalsIgnoreCase(server.getFlavorId())) {
                                OSClient.OSClientV3 projectOsClient = null;
                                try {
                                    projectOsClient = openStackRequest.getOpenStackClient(server.getTenantId());
                                } catch (Exception e) {
                                    //ignore
                                }
                                servers.add(OpenStackUtils.toF2CInstance(server, flavor, region, projectOsClient));
                            }
                        }
                    }
                }
            } else {
                //多regionId
                if (!CollectionUtils.isEmpty(regions)) {
                    for (Region region : regions) {
                        osClient.useRegion(region.getId());
                        // The shared client is switched to each region before the per-project
                        // listing, which builds its own project clients for that region.
                        servers.addAll(getUserProjectF2CInstances(openStackRequest, osClient, region.getId()));
                    }
                } else {
                    servers = getUserProjectF2CInstances(openStackRequest, osClient, OpenStackUtils.getRegion(osClient));
                }
            }
            return servers;
        } catch (Exception e) {
            throw new PluginException(e.getMessage(), e);
        }
    }

    @Override
    public F2CInstance getF2CInstance(String getInstanceRequest) throws PluginException {
        try {
            InstanceRequest openStackRequest = new Gson().fromJson(getInstanceRequest, InstanceRequest.class);
            OSClient osClient = openStackRequest.searchOpenStackClientByInstanceId(openStackRequest.getInstanceId());

            Server server = osClient.compute().servers().get(openStackRequest.getInstanceId());
            if (server == null) {
                return null;
            }
            Flavor flavor = osClient.compute().flavors().get(server.getFlavorId());
            return OpenStackUtils.toF2CInstance(server, flavor, OpenStackUtils.getRegion(osClient),
                    openStackRequest.getOpenStackClient(server.getTenantId()));
        } catch (Exception e) {
            throw new PluginException(e.getMessage(), e);
        }
    }

    @Override
    public List<F2CImage> getF2CImages(Request getImagesRequest) throws PluginException {
        try {
            OpenStackRequest openStackRequest = OpenStackUtils.convert2OpenStackRequest(getImagesRequest);
            OSClient.OSClientV3 osClient = openStackRequest.getOpenStackClient();
            List<? extends Region> regions = osClient.identity().regions().list();
            List<F2CImage> result = new ArrayList<>();
            if (!CollectionUtils.isEmpty(regions)) {
                regions.forEach(region -> result.addAll(getUserProjectImages(openStackRequest, osClient, region.getId())));
            } else {
                result.addAll(getUserProjectImages(openStackRequest, osClient, OpenStackUtils.getRegion(osClient)));
            }
            return result;
        } catch (Exception e) {
            throw new PluginException("Failed to get image list, error: " + e.getMessage());
        }
    }

    @Override
    public List<F2CImage> getF2CImagesWithParam(RequestWithParam getImagesRequest) throws PluginException {
        List<F2CImage> images = new ArrayList<>();
        JSONObject detailArrays = JSONObject.parseObject(getImagesRequest.getParam());
        JSONArray regionIds = detailArrays.getJSONArray("regionId");
        JSONArray osTypes = detailArrays.getJSONArray("osType");
        JSONArray imageTypes = detailArrays.getJSONArray("imageType");
        if (regionIds == null || regionIds.size() == 0) {
            return Collections.emptyList();
        }
        if (osTypes == null || osTypes.size() == 0) {
            osTypes = new JSONArray();
            osTypes.add(null);
        }
        if (imageTypes == null || imageTypes.size() == 0) {
            imageTypes = new JSONArray();
            imageTypes.add(null);
        }
        // One setting object is reused and overwritten for each combination. Each call completes
        // before the next overwrite, and results are concatenated without removing duplicates
        // across calls.
        F2CImageSyncSetting f2CImageSyncSetting = new F2CImageSyncSetting();
        for (int i = 0; i < regionIds.size(); i++) {
            for (int j = 0; j < osTypes.size(); j++) {
                for (int k = 0; k < imageTypes.size(); k++) {
                    f2CImageSyncSetting.setRegionId(regionIds.getString(i));
                    f2CImageSyncSetting.setOsType(osTypes.getString(j));
                    f2CImageSyncSetting.setImageType(imageTypes.getString(k));
                    images.addAll(getF2CImageWithParam(getImagesRequest, f2CImageSyncSetting));
                }
            }

        }
        return images;
    }

    @Override
    public List<F2CImage> getF2CImageWithParam(RequestWithParam getImagesRequest, F2CImageSyncSetting f2CImageSyncSetting) throws PluginException {
        try {
            OpenStackRequest openStackRequest = OpenStackUtils.convert2OpenStackRequest(getImagesRequest);
            OSClient.OSClientV3 osClient = openStackRequest.getOpenStackClient();
            List<? extends Region> allRegions = osClient.identity().regions().list();
            List<Region> regions = new ArrayList<>();
            if(ObjectUtils.isNotEmpty(f2CImageSyncSetting.getRegionId()) && !"ALL".equalsIgnoreCase(f2CImageSyncSetting.getRegionId())){
                List<? extends Region> collect = allRegions.stream().filter(r -> r.getId().equalsIgnoreCase(f2CImageSyncSetting.getRegionId())).collect(Collectors.toList());
                regions.addAll(collect);
            } else {
                regions.addAll(allRegions);
            }
            List<F2CImage> result = new ArrayList<>();
            // When the named region matches no region, or identity lists none, the client's
            // default region is queried instead of returning nothing.
            if (!CollectionUtils.isEmpty(regions)) {
                regions.forEach(region -> result.addAll(getUserProjectImagesWithParam(openStackRequest, osClient, region.getId(), f2CImageSyncSetting)));
            } else {
                result.addAll(getUserProjectImagesWithParam(openStackRequest, osClient, OpenStackUtils.getRegion(osClient), f2CImageSyncSetting));
            }
            return result;
        } catch (Exception e) {
            throw new PluginException("Failed to get image list, error: " + e.getMessage());
        }
    }

    @Override
    public List<F2CHost> getF2CHosts(Request getHostsRequest) throws PluginException {
        List<F2CHost> list = new ArrayList<>();
        try {
            OpenStackRequest openstackRequest = OpenStackUtils.convert2OpenStackRequest(getHostsRequest);
            OSClient.OSClientV3 osClient = openstackRequest.getOpenStackClient();
            List<? extends Region> regions = osClient.identity().regions().list();
            if (OpenStackUtils.isAdmin(osClient)) {
                if (!CollectionUtils.isEmpty(regions)) {
                    regions.forEach(region -> {
                        osClient.useRegion(region.getId());
                        List<? extends Hypervisor> hypervisors = osClient.compute().hypervisors().list();
                        for (Hypervisor hypervisor : hypervisors) {
                            //Removes the hypervisor from computational resources upon entering 'ironic' mode
                            if(hypervisor.getType().equalsIgnoreCase("ironic")){
                                continue;
                            }
                            list.add(OpenStackUtils.toF2CHost(hypervisor, region.getId()));
                        }
                    });
                } else {
                    List<? extends Hypervisor> hypervisors = osClient.compute().hypervisors().list();
                    String region = OpenStackUtils.getRegion(osClient);
                    for (Hypervisor hypervisor : hypervisors) {
                        //Removes the hypervisor from computational resources upon entering 'ironic' mode
                        if(hypervisor.getType().equalsIgnoreCase("ironic")){
                            continue;
                        }
                        list.add(OpenStackUtils.toF2CHost(hypervisor, region));
                    }
                }
            }
            return list;
        } catch (Exception e) {
            throw new PluginException("Failed to get host list, error: " + e.getMessage());
        }
    }

    @Override
    public List<F2CDataStore> getF2CDataStores(Request getF2CDataStoresRequest) throws PluginException {
        List<F2CDataStore> datastores = new ArrayList<>();
        try {
            OpenStackRequest openstackRequest = OpenStackUtils.convert2OpenStackRequest(getF2CDataStoresRequest);
            OSClient.OSClientV3 osClient = openstackRequest.getOpenStackClient();
            List<? extends Region> regions = osClient.identity().regions().list();
            if (OpenStackUtils.isAdmin(osClient)) {
                if (!CollectionUtils.isEmpty(regions)) {
                    if(OpenStackUtils.isSupport(osClient, ServiceType.BLOCK_STORAGE)){
                        regions.forEach(region -> {
                            osClient.useRegion(region.getId());
                            List<? extends VolumeBackendPool> backendPools = osClient.blockStorage().schedulerStatsPools().pools();

                            for (VolumeBackendPool volumeBackendPool : backendPools) {
                                if (volumeBackendPool.getCapabilities() != null) {
                                    VolumeBackendPool.Capabilities capabilities = volumeBackendPool.getCapabilities();
                                    if (capabilities.getTotalCapacityGb() != null && capabilities.getFreeCapacityGb() != null) {
                                        datastores.add(OpenStackUtils.toF2CDatastore(volumeBackendPool, region.getId()));
                                    }
                                }
                            }
                        });
                    }
                    else {
                        regions.forEach(region -> {
                            osClient.useRegion(region.getId());
                            List<? extends Hypervisor> hypervisors = osClient.compute().hypervisors().list();
                            for (Hypervisor hypervisor : hypervisors) {
                                //Removes the hypervisor from computational resources upon entering 'ironic' mode
                                if (hypervisor.getType().equalsIgnoreCase("ironic")) {
                                    continue;
                                }
                                datastores.add(OpenStackUtils.toF2CDatastore(hypervisor, region.getId()));
                            }
                        });
                    }
                } else {
                    String region = OpenStackUtils.getRegion(osClient);
                    if(OpenStackUtils.isSupport(osClient, ServiceType.BLOCK_STORAGE)){
                        List<? extends VolumeBackendPool> backendPools = osClient.blockStorage().schedulerStatsPools().pools();
                        for (VolumeBackendPool volumeBackendPool : backendPools) {
                            if (volumeBackendPool.getCapabilities() != null) {
                                VolumeBackendPool.Capabilities capabilities = volumeBackendPool.getCapabilities();
                                if (capabilities.getTotalCapacityGb() != null && capabilities.getFreeCapacityGb() != null) {
                                    datastores.add(OpenStackUtils.toF2CDatastore(volumeBackendPool, region));
                                }
                            }
                        }
                    }
                    else {
                        List<? extends Hypervisor> hypervisors = osClient.compute().hypervisors().list();
                        for (Hypervisor hypervisor : hypervisors) {
                            //Removes the hypervisor from computational resources upon entering 'ironic' mode
                            if (hypervisor.getType().equalsIgnoreCase("ironic")) {
                                continue;
                            }
                            datastores.add(OpenStackUtils.toF2CDatastore(hypervisor, region));
                        }
                    }
                }
            }
            return datastores;
        } catch (Exception e) {
            throw new PluginException(e.getMessage(), e);
        }
    }

    /**
     * 获取主机存储指标数据
     *
     * @param hypervisor
     * @return
     */
    private F2CDatastoreMetric toF2CDatastoreMetric(Hypervisor hypervisor) {
        F2CDatastoreMetric f2CDatastoreMetric = new F2CDatastoreMetric();
        f2CDatastoreMetric.setCloudUniqueId(hypervisor.getId());
        f2CDatastoreMetric.setDatastoreName(hypervisor.getHypervisorHostname());
        f2CDatastoreMetric.setDataStoreTotalSpace(hypervisor.getLocalDisk() * GB);
        f2CDatastoreMetric.setDataStoreFreeSize(hypervisor.getFreeDisk() * GB);
        f2CDatastoreMetric.setDataStoreSpaceUsed(hypervisor.getLocalDiskUsed() * GB);
        return f2CDatastoreMetric;
    }

    /**
     * Pool metrics set total and free bytes but no used value. Without capabilities the metric
     * stays empty, so callers check capacity fields before calling this.
     */
    private F2CDatastoreMetric toF2CDatastoreMetric(VolumeBackendPool volumeBackendPool) {
        F2CDatastoreMetric f2CDatastoreMetric = new F2CDatastoreMetric();
        if (volumeBackendPool != null && volumeBackendPool.getCapabilities() != null) {
            VolumeBackendPool.Capabilities capabilities = volumeBackendPool.getCapabilities();

            if (capabilities.getTotalCapacityGb() != null && capabilities.getFreeCapacityGb() != null) {
                f2CDatastoreMetric.setCloudUniqueId(volumeBackendPool.getName());
                f2CDatastoreMetric.setDatastoreName(volumeBackendPool.getName());
                f2CDatastoreMetric.setDataStoreTotalSpace(volumeBackendPool.getCapabilities().getTotalCapacityGb() * GB);
                f2CDatastoreMetric.setDataStoreFreeSize(volumeBackendPool.getCapabilities().getFreeCapacityGb() * GB);
            }
        }
        return f2CDatastoreMetric;
    }

    @Override
    public List<F2CDatastoreMetric> getF2CDatastoreMetrics(GetMetricsRequest request) throws PluginException {
        List<F2CDatastoreMetric> f2CDatastoreMetrics = new ArrayList<>();
        OpenStackRequest openstackRequest = OpenStackUtils.convert2OpenStackRequest(request);
        OSClient.OSClientV3 osClient = openstackRequest.getOpenStackClient();
        List<? extends Region> regions = osClient.identity().regions().list();
        try {
            if (OpenStackUtils.isAdmin(osClient)) {
                if (!CollectionUtils.isEmpty(regions)) {
                    regions.forEach(region -> {
                        osClient.useRegion(region.getId());
                        List<? extends Hypervisor> hypervisors = osClient.compute().hypervisors().list();
                        for (Hypervisor hypervisor : hypervisors) {
                            //Removes the hypervisor from computational resources upon entering 'ironic' mode
                            if(hypervisor.getType().equalsIgnoreCase("ironic")){
                                continue;
                            }
                            f2CDatastoreMetrics.add(toF2CDatastoreMetric(hypervisor));
                        }
                    });
                    if(OpenStackUtils.isSupport(osClient, ServiceType.BLOCK_STORAGE)){
                        regions.forEach(region -> {
                            osClient.useRegion(region.getId());
                            List<? extends VolumeBackendPool> backendPools = osClient.blockStorage().schedulerStatsPools().pools();
                            for (VolumeBackendPool volumeBackendPool : backendPools) {
                                if (volumeBackendPool.getCapabilities() != null) {
                                    VolumeBackendPool.Capabilities capabilities = volumeBackendPool.getCapabilities();
                                    if (capabilities.getTotalCapacityGb() != null && capabilities.getFreeCapacityGb() != null) {
                                        f2CDatastoreMetrics.add(toF2CDatastoreMetric(volumeBackendPool));
                                    }
                                }
                            }
                        });
                    }

                } else {
                    List<? extends Hypervisor> hypervisors = osClient.compute().hypervisors().list();
                    for (Hypervisor hypervisor : hypervisors) {
                        //Removes the hypervisor from computational resources upon entering 'ironic' mode
                        if(hypervisor.getType().equalsIgnoreCase("ironic")){
                            continue;
                        }
                        f2CDatastoreMetrics.add(toF2CDatastoreMetric(hypervisor));
                    }
                    if(OpenStackUtils.isSupport(osClient, ServiceType.BLOCK_STORAGE)){
                        List<? extends VolumeBackendPool> backendPools = osClient.blockStorage().schedulerStatsPools().pools();
                        for (VolumeBackendPool volumeBackendPool : backendPools) {
                            if (volumeBackendPool.getCapabilities() != null) {
                                VolumeBackendPool.Capabilities capabilities = volumeBackendPool.getCapabilities();
                                if (capabilities.getTotalCapacityGb() != null && capabilities.getFreeCapacityGb() != null) {
                                    f2CDatastoreMetrics.add(toF2CDatastoreMetric(volumeBackendPool));
                                }
                            }
                        }
                    }
                }
            }
            return f2CDatastoreMetrics;
        } catch (Exception e) {
            // An existing PluginException is rethrown as it is to avoid nesting one wrapper inside
            // another.
            if (e instanceof PluginException) {
                throw (PluginException) e;
            }
            throw new PluginException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isSupportSetThreshold() {
        return true;
    }

    @Override
    public F2CCapacity getCapacity(String launchInstanceRequest) throws PluginException {
        LaunchInstanceRequest request = new Gson().fromJson(launchInstanceRequest, LaunchInstanceRequest.class);
        OSClient osClient = request.getOpenStackClient();
        if(!OpenStackUtils.isAdmin(osClient)){
            throw new PluginException("Non-administrators cannot get capacity information");
        }

        F2CCapacity f2CCapacity = new F2CCapacity();
        f2CCapacity.setCpuUnit("Cores");
        f2CCapacity.setMemUnit("MB");
        f2CCapacity.setStorageUnit("GB");
        try {
            List<? extends Hypervisor> hypervisors = osClient.compute().hypervisors().list();
            // An empty hypervisor list is reported as an error; it is caught below and rewrapped
            // with the generic message.
            if (CollectionUtils.isEmpty(hypervisors)) {
                throw new PluginException("The list of hosts is empty");
            }

            boolean supportCinder = OpenStackUtils.isSupport(osClient, ServiceType.BLOCK_STORAGE);
            if (supportCinder) {
                List<? extends VolumeBackendPool> backendPools = osClient.blockStorage().schedulerStatsPools().pools();
                for (VolumeBackendPool volumeBackendPool : backendPools) {
                    if (volumeBackendPool.getCapabilities() != null) {
                        VolumeBackendPool.Capabilities capabilities = volumeBackendPool.getCapabilities();
                        if (capabilities.getTotalCapacityGb() != null && capabilities.getFreeCapacityGb() != null) {
                            // Used storage is each pool's total minus free, added up. A pool of
                            // 1000 GB with 400 GB free adds 600 used and 1000 total.
                            f2CCapacity.setStorageUsed(f2CCapacity.getStorageUsed() + (capabilities.getTotalCapacityGb() - capabilities.getFreeCapacityGb()));
                            f2CCapacity.setStorageTotal(f2CCapacity.getStorageTotal() + capabilities.getTotalCapacityGb());
                        }
                    }
                }
            }


            for (Hypervisor hypervisor : hypervisors) {
                //Removes the hypervisor from computational resources upon entering 'ironic' mode
                if(hypervisor.getType().equalsIgnoreCase("ironic")){
                    continue;
                }
                // hostDescribe returns rows whose project field labels them. Rows containing
                // "used_now" add to used, rows containing "total" add to total, and per-project
                // rows are ignored.
                List<? extends HostResource> hostResources = osClient.compute().host().hostDescribe(hypervisor.getHypervisorHostname());
                if (CollectionUtils.isEmpty(hostResources)) {
                    continue;
                }
                for (HostResource hostResource : hostResources) {
                    if (hostResource.getProject().contains("used_now")) {
                        f2CCapacity.setCpuUsed(f2CCapacity.getCpuUsed() + hostResource.getCpu());
                        f2CCapacity.setMemUsed(f2CCapacity.getMemUsed() + hostResource.getMemoryInMb());
                        // Host disk figures count toward storage only when no Cinder pools were
                        // summed, so storage is never taken from both sources.
                        if (!supportCinder) {
                            f2CCapacity.setStorageUsed(f2CCapacity.getStorageUsed() + hostResource.getDiskInGb());
                        }
                    }
                    if (hostResource.getProject().contains("total")) {
                        // Totals are scaled by the allocation ratio. For example, 16 cores × 16.0
                        // = 256 schedulable cores and 65536 MB × 1.5 = 98304 MB. A ratio of 0 uses
                        // the raw figure.
                        if (hypervisor.getCpuAllocationRatio() == 0) {
                            f2CCapacity.setCpuTotal(f2CCapacity.getCpuTotal() + hostResource.getCpu());
                        }
                        else {
                            f2CCapacity.setCpuTotal(f2CCapacity.getCpuTotal() + hostResource.getCpu()*hypervisor.getCpuAllocationRatio());
                        }
                        if (hypervisor.getRamAllocationRatio() == 0) {
                            f2CCapacity.setMemTotal(f2CCapacity.getMemTotal() + hostResource.getMemoryInMb());
                        }
                        else {
                            f2CCapacity.setMemTotal(f2CCapacity.getMemTotal() + hostResource.getMemoryInMb()*hypervisor.getRamAllocationRatio());
                        }
                        if (!supportCinder) {
                            f2CCapacity.setStorageTotal(f2CCapacity.getStorageTotal() + hostResource.getDiskInGb());
                        }
                    }
                }
            }
            f2CCapacity.setCpuUnUsed(f2CCapacity.getCpuTotal() - f2CCapacity.getCpuUsed());
            f2CCapacity.setMemUnUsed(f2CCapacity.getMemTotal() - f2CCapacity.getMemUsed());
            f2CCapacity.setStorageUnUsed(f2CCapacity.getStorageTotal() - f2CCapacity.getStorageUsed());

            // Percentages are rounded from used or unused over total. For example, 64 used of 256
            // cores gives 25, and 192 unused gives 75.
            f2CCapacity.setCpuUsedPercentage(Math.round(f2CCapacity.getCpuUsed() * 100.00 / f2CCapacity.getCpuTotal()));
            f2CCapacity.setMemUsedPercentage(Math.round(f2CCapacity.getMemUsed() * 100.00 / f2CCapacity.getMemTotal()));
            f2CCapacity.setStorageUsedPercentage(Math.round(f2CCapacity.getStorageUsed() * 100.00 / f2CCapacity.getStorageTotal()));
            f2CCapacity.setCpuUnUsedPercentage(Math.round(f2CCapacity.getCpuUnUsed() * 100.00 / f2CCapacity.getCpuTotal()));
            f2CCapacity.setMemUnUsedPercentage(Math.round(f2CCapacity.getMemUnUsed() * 100.00 / f2CCapacity.getMemTotal()));
            f2CCapacity.setStorageUnUsedPercentage(Math.round(f2CCapacity.getStorageUnUsed() * 100.00 / f2CCapacity.getStorageTotal()));
            return f2CCapacity;
        } catch (Exception e) {
            throw new PluginException("Unable to get capacity information", e);
        }
    }

    @Override
    public List<F2CDisk> getVmF2CDisks(String vmDisksRequest) throws PluginException {
        try {
            VmDisksRequest request = new Gson().fromJson(vmDisksRequest, VmDisksRequest.class);
            OSClient osClient = OpenStackUtils.convert2OpenStackRequest(request).searchOpenStackClientByInstanceId(request.getInstanceId());
            Server server = osClient.compute().servers().get(request.getInstanceId());
            if (server == null) {
                throw new PluginException(String.format("Virtual machine: %s not found", request.getInstanceId()));
            }
            List<String> diskIds = server.getOsExtendedVolumesAttached();
            List<F2CDisk> disks = new ArrayList<>();

            if (!CollectionUtils.isEmpty(diskIds)) {
                for (String diskId : diskIds) {
                    Volume volume = osClient.blockStorage().volumes().get(diskId);
                    if (volume == null) {
                        throw new PluginException(String.format("The volume: %s of virtual machine: %s not found", diskId, request.getInstanceId()));
                    }
                    disks.add(OpenStackUtils.toF2CVolume(volume, server, request.getRegionId()));
                }
            }
            return disks;
        } catch (Exception e) {
            throw new PluginException(e.toString());
        }
    }

    @Override
    public List<F2CDisk> getF2CDiskList(Request disksRequest) throws PluginException {
        try {
            OpenStackRequest openstackRequest = OpenStackUtils.convert2OpenStackRequest(disksRequest);
            OSClient.OSClientV3 osClient = openstackRequest.getOpenStackClient();
            List<? extends Region> regions = osClient.identity().regions().list();
            List<F2CDisk> result = new ArrayList<>();
            if (!CollectionUtils.isEmpty(regions)) {
                regions.forEach(region -> result.addAll(getUserProjectVolumes(openstackRequest, osClient, region.getId())));
            } else {
                result.addAll(getUserProjectVolumes(openstackRequest, osClient, OpenStackUtils.getRegion(osClient)));
            }
            return result;
        } catch (Exception e) {
            throw new PluginException(e.getMessage(), e);
        }
    }

    @Override
    public F2CInstance allocateResource(String allocateResourceRequest, String type) throws PluginException {
        try {
            AllocateResourceRequest request = new Gson().fromJson(allocateResourceRequest, AllocateResourceRequest.class);
            OSClient osClient = request.searchOpenStackClientByInstanceId(request.getInstanceId());
            // 仅支持实例类型调整
            if (!"vm".equals(type)) {
                return null;
            }
            changeVmConfig(request, osClient);
            return getF2CInstance(allocateResourceRequest);
        } catch (Exception e) {
            throw new PluginException(e.getMessage(), e);
        }
    }

    @Override
    public String getRemoteConsoleUrl(String getRemoteConsoleRequest) throws PluginException {
        try {
            GetRemoteConsoleRequest request = new Gson().fromJson(getRemoteConsoleRequest, GetRemoteConsoleRequest.class);
            OpenStackRequest openstackRequest = OpenStackUtils.convert2OpenStackRequest(request);
            OSClient osClient = openstackRequest.searchOpenStackClientByInstanceId(request.getResourceId());
            VNCConsole vncConsole = osClient.compute().servers().getVNCConsole(request.getResourceId(), VNCConsole.Type.NOVNC);
            return vncConsole.getURL();
        } catch (Exception e) {
            throw new PluginException(e.toString());
        }
    }

    @Override
    public List<F2CEntityPerfMetric> getF2CPerfMetricList(GetMetricsRequest perfMetricsRequest) {
        List<F2CEntityPerfMetric> f2CEntityPerfMetrics = new ArrayList<>();
        OpenStackRequest openstackRequest = OpenStackUtils.convert2OpenStackRequest(perfMetricsRequest);
        OSClient.OSClientV3 osClient = openstackRequest.getOpenStackClient();
        boolean isAdmin = OpenStackUtils.isAdmin(osClient);
        SampleCriteria sc = new SampleCriteria();
        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();
        // Calendar is lenient by default, so subtracting 15 minutes rolls the hour back. For
        // example, 10:05 becomes 09:50.
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) - 15);
        Date before = calendar.getTime();

        // The two timestamp parameters stay in the shared criteria throughout. Each server appends
        // exactly one resource parameter, and that parameter is removed before moving on, so the
        // list returns to two entries every iteration.
        sc.timestamp(SampleCriteria.Oper.LTE, now);
        sc.timestamp(SampleCriteria.Oper.GTE, before);


        List<? extends Server> servers;
        if (isAdmin) {
            servers = osClient.compute().servers().listAll(true);
        }else {
            //Non-admin users collect the instances of their own projects.
            servers = getUserProjectInstances(openstackRequest, osClient);
        }
        for (Server server : servers) {
            boolean hasData = false;
            F2CEntityPerfMetric f2CEntityPerfMetric = new F2CEntityPerfMetric();
            f2CEntityPerfMetric.setEntityType(F2CEntityType.VIRTUALMACHINE);
            f2CEntityPerfMetric.setVirtualMachineName(server.getName());
            f2CEntityPerfMetric.setCloudUniqueId(server.getId());
            // A power state of "1" maps to poweredOn, and any other value, including null, maps to
            // poweredOff.
            f2CEntityPerfMetric.setPowerState("1".equals(server.getPowerState()) ? "poweredOn" : "poweredOff");

            sc.resource(server.getId());
            List<? extends Statistics> cpuUtils = osClient.telemetry().meters().statistics("cpu_util", sc);
            List<? extends Statistics> memoryUsages = osClient.telemetry().meters().statistics("memory.usage", sc);
            if (!CollectionUtils.isEmpty(cpuUtils)) {
                //CPU usage rate
                f2CEntityPerfMetric.setCpuUsage(cpuUtils.get(0).getAvg() * 100);
                hasData = true;
            }
            if (!CollectionUtils.isEmpty(memoryUsages) && server.getFlavor() != null) {
                //Memory usage rate
                f2CEntityPerfMetric.setMemoryUsage((int) (memoryUsages.get(0).getAvg() * 10000 / server.getFlavor().getRam()));
                hasData = true;
            }
            List<? extends InterfaceAttachment> interfaces = osClient.compute().servers().interfaces().list(server.getId());
            String resourceId;
            // A null resource id skips the network block, while CPU and memory figures found above
            // still count.
            if (CollectionUtils.isEmpty(interfaces)) {
                // A server with no interfaces has no network figures. Its CPU and memory figures
                // are still reported.
                resourceId = null;
            } else if(isAdmin){
                // Admin clients build the interface resource prefix from the instance name.
                // Non-admin clients read that name from the telemetry resource metadata.
                resourceId = server.getInstanceName() + "-" + server.getId() + "-tap";
            }else {
                Resource resource = osClient.telemetry().resources().get(server.getId());
                if (null == resource) {
                    // Before each early continue, the server's resource parameter is removed so
                    // the shared criteria go back to the two timestamp entries.
                    sc.getCriteriaParams().remove(sc.getCriteriaParams().size() - 1);
                    continue;
                }
                Map<String, Object> metaData = resource.getMeataData();
                if (null == metaData) {
                    sc.getCriteriaParams().remove(sc.getCriteriaParams().size() - 1);
                    continue;
                }
                resourceId = metaData.get("name") == null ? null : metaData.get("name").toString() + "-" + server.getId() + "-tap";
            }
            if (StringUtils.isNotEmpty(resourceId)) {
                // The id is cut just after the first "tap". For each interface, the last parameter
                // is replaced by that prefix plus the first 11 characters of the port id, for
                // example "...-tap" + "1a2b3c4d-5e". Rates from all interfaces are added up after
                // truncating each average to int.
                resourceId = resourceId.substring(0, resourceId.indexOf("tap") + 3);
                for (InterfaceAttachment interfaceAttachment : interfaces) {
                    sc.getCriteriaParams().remove(sc.getCriteriaParams().size() - 1);
                    sc.resource(resourceId + interfaceAttachment.getPortId().substring(0, 11));
                    List<? extends Statistics> networkIns = osClient.telemetry().meters().statistics("network.incoming.bytes.rate", sc);
                    List<? extends Statistics> networkOuts = osClient.telemetry().meters().statistics("network.outgoing.bytes.rate", sc);
                    if (null != networkIns && !networkIns.isEmpty()) {
                        //Byte receive rate
                        f2CEntityPerfMetric.setBytesReceivedPerSecond(f2CEntityPerfMetric.getBytesReceivedPerSecond() + networkIns.get(0).getAvg().intValue());
                        hasData = true;
                    }
                    if (null != networkOuts && !networkOuts.isEmpty()) {
                        //Byte send rate
                        f2CEntityPerfMetric.setBytesTransmittedPerSecond(f2CEntityPerfMetric.getBytesTransmittedPerSecond() + networkOuts.get(0).getAvg().intValue());
                        hasData = true;
                    }
                }
            }
            // Removes the last resource parameter, which is the final port-specific one when
            // interfaces were walked or the server id otherwise.
            sc.getCriteriaParams().remove(sc.getCriteriaParams().size() - 1);
            if (hasData) {
                f2CEntityPerfMetrics.add(f2CEntityPerfMetric);
            }
        }

        return f2CEntityPerfMetrics;
    }

    @Override
    public F2CDiskMetric getF2CDiskMetric(GetDiskMetricRequest metricsRequest) throws PluginException {
        F2CDiskMetric f2CDiskMetric = new F2CDiskMetric();
        OpenStackRequest openstackRequest = OpenStackUtils.convert2OpenStackRequest(metricsRequest);
        OSClient osClient = openstackRequest.searchOpenStackClientByVolumeId(metricsRequest.getDiskId());
        Volume volume = osClient.blockStorage().volumes().get(metricsRequest.getDiskId());
        if (null == volume) {
            return null;
        }
        String instanceId = null;
        if (!CollectionUtils.isEmpty(volume.getAttachments())) {
            instanceId = volume.getAttachments().get(0).getServerId();
        }
        if (null == instanceId) {
            return null;
        }
        boolean hasData = false;
        SampleCriteria sc = new SampleCriteria();

        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) - 15);
        Date before = calendar.getTime();

        sc.timestamp(SampleCriteria.Oper.LTE, now);
        sc.timestamp(SampleCriteria.Oper.GTE, before);

        f2CDiskMetric.setDiskId(metricsRequest.getDiskId());
        f2CDiskMetric.setTimepoint(metricsRequest.getTimepoint());
        sc.resource(instanceId);
        List<? extends Statistics> writeRates = osClient.telemetry().meters().statistics("disk.write.bytes.rate", sc);
        List<? extends Statistics> readRates = osClient.telemetry().meters().statistics("disk.read.bytes.rate", sc);
        List<? extends Statistics> writeRequestRates = osClient.telemetry().meters().statistics("disk.write.requests.rate", sc);
        List<? extends Statistics> readRequestRates = osClient.telemetry().meters().statistics("disk.read.requests.rate", sc);
        if (!CollectionUtils.isEmpty(writeRates)) {
            f2CDiskMetric.setBPSWrite(writeRates.get(0).getAvg());
            hasData = true;
        }
        if (!CollectionUtils.isEmpty(readRates)) {
            f2CDiskMetric.setBPSRead(readRates.get(0).getAvg());
            hasData = true;
        }
        if (!CollectionUtils.isEmpty(writeRequestRates)) {
            f2CDiskMetric.setIOPSWrite(writeRequestRates.get(0).getAvg());
            hasData = true;
        }
        if (!CollectionUtils.isEmpty(readRequestRates)) {
            f2CDiskMetric.setIOPSRead(readRequestRates.get(0).getAvg());
            hasData = true;
        }
        if (!hasData) {
            return null;
        }
        return f2CDiskMetric;
    }

    @Override
    public void executeScript(String executeScriptRequest) throws PluginException {
        JSchSshClient jSchSshClient = null;
        try {
            ExecuteScriptRequest request = new Gson().fromJson(executeScriptRequest, ExecuteScriptRequest.class);
            OpenStackRequest openstackRequest = OpenStackUtils.convert2OpenStackRequest(request);
            OSClient osClient = openstackRequest.searchOpenStackClientByInstanceId(request.getResourceId());
            Server server = osClient.compute().servers().get(request.getResourceId());
            if (null == server) {
                throw new PluginException(String.format("Virtual machine: %s not found", request.getResourceId()));
            }
            if (server.getAddresses() == null || MapUtils.isEmpty(server.getAddresses().getAddresses())) {
                throw new PluginException("execute script error, no ip available");
            }

            String ip = null;
            String floatingIp = null;
            for (List<? extends Address> addresses : server.getAddresses().getAddresses().values()) {
                if (addresses.size() > 0) {
                    for (Address address : addresses) {
                        NovaAddresses.NovaAddress novaAddress = (NovaAddresses.NovaAddress) address;
                        // Only IPv4 entries are used. ip keeps the first one seen, and floatingIp
                        // keeps the last entry typed "floating", which wins below.
                        if (novaAddress.getVersion() == 4) {
                            ip = ip == null ? novaAddress.getAddr() : ip;
                            if ("floating".equals(novaAddress.getType().trim().toLowerCase())) {
                                floatingIp = novaAddress.getAddr();
                            }
                        }
                    }
                }
            }
            ip = floatingIp == null ? ip : floatingIp;
            if (ip == null) {
                throw new PluginException("execute script error, no ip available");
            }
            //等待ssh 服务
            int count = MAX_COUNT;
            // Up to 40 probes are made 5 s apart. count ends at -1 only when every probe failed:
            // after 40 failures the final test sees 0 and decrements it, while a success on any
            // round breaks with count at 0 or above.
            while (count-- > 0) {
                try {
                    TimeUnit.MILLISECONDS.sleep(5000);
                    Socket socket = new Socket(ip, request.getLoginPort());
                    socket.close();
                } catch (IOException e) {
                    continue;
                } catch (InterruptedException e) {
                    throw new PluginException(e);
                }
                break;
            }
            if (count == -1) {
                throw new PluginException("execute script error when waiting ssh service, ssh connect time out for " + ip + ":" + request.getLoginPort());
            }
            //server: ssh success connect
            //test jsch connect
            count = 5;
            String errorMessage = null;
            // A TCP-open port can still refuse SSH for a while, so login is retried five times at
            // 5-second intervals and the last error message is kept for the report.
            while (count-- > 0) {
                try {
                    TimeUnit.MILLISECONDS.sleep(5000);
                    jSchSshClient = new JSchSshClient(ip, request.getLoginPort(), request.getLoginUser(), request.getLoginPassword());
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                    continue;
                }
                break;
            }
            if (jSchSshClient == null) {
                throw new PluginException("execute script error when waiting ssh service, jsch connect failed, message:" + errorMessage);
            }
            String script = new String(Base64.decodeBase64(request.getScript()), StandardCharsets.UTF_8);
            String scriptFileName = "/tmp/script" + UUID.randomUUID();
            // The quoted heredoc delimiter keeps the shell from expanding anything inside the
            // script. The file is made executable and run with stderr merged into stdout, and only
            // an exception recorded in the result is treated as failure.
            String command = "cat >" + scriptFileName + "<< 'EOFBralelor' \n" + script + "\nEOFBralelor\n" +
                    "chmod a+x " + scriptFileName + " && " + scriptFileName + " 2>&1";
            JSchSshClient.SshCommandResult result = jSchSshClient.runCommandWithExitStatus(command);
            if (result.getException() != null) {
                throw new PluginException("execute script error, Exception:" + result.getException().getMessage() + ", output:" + result.getOutput());
            }
        } catch (Exception e) {
            throw new PluginException(e.getMessage(), e);
        } finally {
            if (jSchSshClient != null) {
                jSchSshClient.close();
            }
        }
    }

    @Override
    public F2CInstanceSize getInstanceSizeInfo(String launchInstanceRequest) throws PluginException {
        F2CInstanceSize result = new F2CInstanceSize();
        try {
            LaunchInstanceRequest request = new Gson().fromJson(launchInstanceRequest, LaunchInstanceRequest.class);
            String flavor = request.getFlavorId();
            String[] split = flavor.split(FLAVOR_SPLIT);
            result.setCpu(Integer.parseInt(split[0]));
            result.setMem(Math.round((double) Integer.parseInt(split[1]) / 1024));
            result.setDisk(Integer.parseInt(split[2]) + request.getDiskSize());
            return result;
        } catch (Exception e) {
            throw new PluginException(e);
        }
    }

    /**
     * Polls a server every 3 s for up to 40 reads. It succeeds with the fresh server on the
     * expected status and fails early on ERROR, including Nova's fault message when one exists. A
     * null server or status keeps polling, and exceptions, including interruption, become failure
     * results instead of throwing.
     */
    private CheckStatusResult checkServerStatus(OSClient osClient, Server server, Server.Status expect) {
        int count = 0;
        try {
            do {
                Thread.sleep(3000);
                Server newServer = osClient.compute().servers().get(server.getId());
                if (newServer != null && newServer.getStatus() != null) {
                    if (expect.equals(newServer.getStatus())) {
                        return CheckStatusResult.success(newServer);
                    } else if (Server.Status.ERROR.equals(newServer.getStatus())) {
                        return CheckStatusResult.fail("The virtual machine is in the ERROR，message:" + (newServer.getFault() == null ? "" : newServer.getFault().getMessage()));
                    }
                }
                count++;
            } while (count < MAX_COUNT);
            return CheckStatusResult.fail("check server status timeout!");
        } catch (Exception e) {
            return CheckStatusResult.fail("Virtual machine: " + server.getId() + ", error: " + e.getMessage());
        }
    }

    /**
     * Polls a volume snapshot every 3 s against a Volume.Status value. It returns false on ERROR,
     * timeout or any exception, so callers cannot tell these apart.
     */
    private boolean checkVolumeSnapshotStatus(OSClient osClient, VolumeSnapshot volumeSnapshot, Volume.Status expect) {
        int count = 0;
        try {
            do {
                Thread.sleep(3000);
                VolumeSnapshot newVolumeSnapshot = osClient.blockStorage().snapshots().get(volumeSnapshot.getId());
                if (newVolumeSnapshot != null && newVolumeSnapshot.getStatus() != null) {
                    if (expect.equals(newVolumeSnapshot.getStatus())) {
                        return true;
                    } else if (Volume.Status.ERROR.equals(newVolumeSnapshot.getStatus())) {
                        return false;
                    }
                }
                count++;
            } while (count < MAX_COUNT);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Polls an image through the compute images API every 3 s. It returns true on the requested
     * status and false on ERROR, timeout or exception.
     */
    private boolean checkImageStatus(OSClient osClient, String snapshotId, Image.Status status) {
        int count = 0;
        try {
            do {
                Thread.sleep(3000);
                Image image = osClient.compute().images().get(snapshotId);
                if (image != null && image.getStatus() != null) {
                    if (status.equals(image.getStatus())) {
                        return true;
                    } else if (Image.Status.ERROR.equals(image.getStatus())) {
                        return false;
                    }
                }
                count++;
            } while (count < MAX_COUNT);
            return false;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Polls a volume every 3 s for up to 40 reads. The clone uses it for both the available and
     * in-use checks.
     */
    private boolean checkVolumeStatus(OSClient osClient, Volume volume, Volume.Status expect) {
        int count = 0;
        try {
            do {
                Thread.sleep(3000);
                Volume newVolume = osClient.blockStorage().volumes().get(volume.getId());
                if (newVolume != null && newVolume.getStatus() != null) {
                    if (expect.equals(newVolume.getStatus())) {
                        return true;
                    } else if (Volume.Status.ERROR.equals(newVolume.getStatus())) {
                        return false;
                    }
                }
                count++;
            } while (count < MAX_COUNT);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Boots a clone the same way launchInstance boots a server, but optionally from an existing
     * volume. No data disk is created here, and a floating IP failure is rethrown without removing
     * the server.
     */
    private F2CInstance createInstanceByVolume(String launchInstanceRequest, Volume volume) throws
            PluginException {
        LaunchInstanceRequest request = new Gson().fromJson(launchInstanceRequest, LaunchInstanceRequest.class);

        try {
            // 获取创建实例对象
            ServerCreateBuilder serverCreateBuilder = request.toServerCreateModel();

            if (volume != null) {
                serverCreateBuilder.blockDevice(Builders.blockDeviceMapping()
                        .bootIndex(0)
                        .uuid(volume.getId())
                        .sourceType(BDMSourceType.VOLUME)
                        .destinationType(BDMDestType.VOLUME)
                        .volumeSize(volume.getSize())
                        .build());
                // The image reference set by toServerCreateModel is cleared so that the server
                // boots from the volume mapping with boot index 0 alone.
                serverCreateBuilder.image("");
            }

            OSClient osClient = request.getOpenStackClient(request.getProjectId());
            Flavor flavor = OpenStackUtils.getFlavor(osClient.compute().flavors().list(), request.getFlavorId());
            if (flavor == null) {
                throw new PluginException(String.format("Flavor: %s not found", request.getFlavorId()));
            }

            ServerCreate serverCreate = serverCreateBuilder.flavor(flavor.getId())
                    .build();
            Server server = osClient.compute().servers().boot(serverCreate);
            if (server == null) {
                throw new Exception("Launch openStack server error, boot result is null");
            }
            String instanceId = server.getId();
            //wait for ACTIVE
            CheckStatusResult result = checkServerStatus(osClient, server, Server.Status.ACTIVE);
            if (!result.isSuccess()) {
                throw new PluginException(String.format("Failed to get status of virtual machine, error: %s", result.getFault()));
            }
            String publicIp = null;
            try {
                if (request.isHasFloatIp()) {
                    //关联浮动IP
                    publicIp = attachOrCreateFloatIpForVm(osClient, server);
                }
            } catch (Exception e) {
                throw new PluginException(e);
            }
            server = Optional.ofNullable(checkAddress(osClient, instanceId)).orElse(result.getServer());
            F2CInstance f2cInstance = OpenStackUtils.toF2CInstance(server, flavor, OpenStackUtils.getRegion(osClient), osClient);
            f2cInstance.setRemoteIP(publicIp);
            f2cInstance.setRegion(request.getRegionId());
            return f2cInstance;
        } catch (Exception e) {
            throw new PluginException(String.format("Failed to clone virtual machine, exception: %s, error: %s", e.getClass().getName(), e.getMessage()), e);
        }
    }

    /**
     * Polls every 3 s until the server's address map is non-empty. count lives outside the outer
     * loop, so an interrupted sleep restarts polling without resetting the cap. After the cap it
     * returns the last read, which may lack addresses or be null.
     */
    private Server checkAddress(OSClient osClient, String id) {
        int count = 0;
        while (true) {
            try {
                Server newServer;
                do {
                    Thread.sleep(3000);
                    newServer = osClient.compute().servers().get(id);
                    if (newServer != null && newServer.getAddresses() != null && !MapUtils.isEmpty(newServer.getAddresses().getAddresses())) {
                        return newServer;
                    }
                    count++;
                } while (count < MAX_COUNT);
                return newServer;
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * 以租户管理员获取租户下所有虚拟机
     *
     * @param openStackRequest
     * @param osClient
     * @return
     */
    private List<F2CInstance> getUserProjectF2CInstances(OpenStackRequest openStackRequest, OSClient.OSClientV3 osClient, String region) {
        // Uses the project list from getUserProjects, replaces the osClient parameter with a
        // client scoped to each project, switches it to the given region and converts that
        // project's servers with their flavors.
        List<F2CInstance> result = new ArrayList<>();
        List<? extends Project> projects = OpenStackUtils.getUserProjects(osClient);
        if (!CollectionUtils.isEmpty(projects)) {
            for (Project project : projects) {
                osClient = openStackRequest.getOpenStackClient(project.getId());
                osClient.useRegion(region);
                List<? extends Server> instances = osClient.compute().servers().list(true);
                if (!CollectionUtils.isEmpty(instances)) {
                    for (Server server : instances) {
                        Flavor flavor = osClient.compute().flavors().get(server.getFlavorId());
                        result.add(OpenStackUtils.toF2CInstance(server, flavor, region, osClient));
                    }
                }
            }
        }
        return result;
    }

    /**
     * 以租户管理员获取租户下所有虚拟机
     *
     * @param openStackRequest
     * @param osClient
     * @return
     */
    private List<Server> getUserProjectInstances(OpenStackRequest openStackRequest, OSClient.OSClientV3 osClient) {
        // Collects raw servers from every user project. No region is set on the project clients,
        // so each one uses its default region.
        List<Server> result = new ArrayList<>();
        List<? extends Project> projects = OpenStackUtils.getUserProjects(osClient);
        if (!CollectionUtils.isEmpty(projects)) {
            for (Project project : projects) {
                osClient = openStackRequest.getOpenStackClient(project.getId());
                List<? extends Server> instances = osClient.compute().servers().list(true);
                if (!CollectionUtils.isEmpty(instances)) {
                    result.addAll(instances);
                }
            }
        }
        return result;
    }

    /**
     * 以租户管理员获取租户下所有镜像
     *
     * @param openStackRequest
     * @param osClient
     * @return
     */
    private List<F2CImage> getUserProjectImages(OpenStackRequest openStackRequest, OSClient.OSClientV3 osClient, String region) {
        // Images are merged across the user's projects, and an id seen earlier in the same call is
        // skipped, since the same image can be visible from several projects. Null conversions are
        // dropped.
        List<F2CImage> f2cImages = new ArrayList<F2CImage>();
        Set<String> ids = new HashSet<>();
        List<? extends Project> projects = OpenStackUtils.getUserProjects(osClient);
        if (!CollectionUtils.isEmpty(projects)) {
            for (Project project : projects) {
                osClient = openStackRequest.getOpenStackClient(project.getId());
                osClient.useRegion(region);
                List<? extends Image> images = osClient.compute().images().list();
                for (Image image : images) {
                    F2CImage f2cImage = OpenStackUtils.toF2cImage(image, region);
                    if (f2cImage != null && !ids.contains(f2cImage.getId())) {
                        f2cImages.add(f2cImage);
                        ids.add(f2cImage.getId());
                    }
                }
            }
        }
        return f2cImages;
    }

    /**
     * Like getUserProjectImages, but with filters applied first. An osType or imageType that is
     * empty or "ALL" does not filter. Otherwise the image metadata "__platform" or "__imagetype"
     * must match ignoring case, so "Linux" matches "linux".
     */
    private List<F2CImage> getUserProjectImagesWithParam(OpenStackRequest openStackRequest, OSClient.OSClientV3 osClient, String region, F2CImageSyncSetting f2CImageSyncSetting) {
        List<F2CImage> f2cImages = new ArrayList<F2CImage>();
        Set<String> ids = new HashSet<>();
        List<? extends Project> projects = OpenStackUtils.getUserProjects(osClient);
        if (!CollectionUtils.isEmpty(projects)) {
            for (Project project : projects) {
                osClient = openStackRequest.getOpenStackClient(project.getId());
                osClient.useRegion(region);
                List<? extends Image> images = osClient.compute().images().list();
                for (Image image : images) {
                    Map<String, Object> metaData = image.getMetaData();
                    if ((ObjectUtils.isNotEmpty(f2CImageSyncSetting.getOsType()) && !"ALL".equalsIgnoreCase(f2CImageSyncSetting.getOsType()) && !f2CImageSyncSetting.getOsType().equalsIgnoreCase((String) metaData.get("__platform"))) ||
                            ((ObjectUtils.isNotEmpty(f2CImageSyncSetting.getImageType()) && !"ALL".equalsIgnoreCase(f2CImageSyncSetting.getImageType()) && !f2CImageSyncSetting.getImageType().equalsIgnoreCase((String) metaData.get("__imagetype"))))) {
                        // OS Type or Image Type not match
                        continue;
                    }
                    F2CImage f2cImage = OpenStackUtils.toF2cImage(image, region);
                    if (f2cImage != null && !ids.contains(f2cImage.getId())) {
                        f2cImages.add(f2cImage);
                        ids.add(f2cImage.getId());
                    }
                }
            }
        }
        return f2cImages;
    }

    //获取租户下所有云盘
    private List<F2CDisk> getUserProjectVolumes(OpenStackRequest openStackRequest, OSClient.OSClientV3 osClient, String region) {
        List<F2CDisk> result = new ArrayList<F2CDisk>();
        Set<String> ids = new HashSet<>();
        List<? extends Project> projects = OpenStackUtils.getUserProjects(osClient);
        if (!CollectionUtils.isEmpty(projects)) {
            for (Project project : projects) {
                osClient = openStackRequest.getOpenStackClient(project.getId());
                osClient.useRegion(region);
                List<? extends Volume> allVolume = osClient.blockStorage().volumes().list();
                for (Volume volume : allVolume) {
                    if (!ids.contains(volume.getId())) {
                        result.add(OpenStackUtils.toF2CVolume(volume, null, region));
                        ids.add(volume.getId());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Resizes a server to another flavor and confirms the resize. The flavor must resolve to
     * something other than the current one, and the server must be ACTIVE. The server is fetched
     * before the flavor check but null-checked only after it.
     */
    private void changeVmConfig(AllocateResourceRequest request, OSClient osClient) throws
            PluginException {
        ServerService serverService = osClient.compute().servers();
        String instanceId = request.getInstanceId();
        if (StringUtils.isBlank(request.getInstanceId())) {
            throw new PluginException("InstanceId is required");
        }
        if (StringUtils.isBlank(request.getFlavorId())) {
            throw new PluginException("Flavor is required");
        }

        Server server = osClient.compute().servers().get(instanceId);

        Flavor flavor = OpenStackUtils.getFlavor(osClient.compute().flavors().list(), request.getFlavorId());
        if (flavor == null) {
            throw new PluginException(String.format("Flavor: %s not found", request.getFlavorId()));
        }

        if (server == null) {
            throw new PluginException(String.format("Virtual machine: %s not found", instanceId));
        }
        String flavorId = flavor.getId();
        if (server.getFlavorId().equalsIgnoreCase(flavorId)) {
            throw new PluginException("Failed to adjust instance type, the specified type is the same as the current type");
        }
        if (!(server.getStatus().equals(Server.Status.ACTIVE))) {
            throw new PluginException(String.format("Failed to adjust instance type, virtual machine is in %s state", server.getStatus()));
        }

        ActionResponse response = serverService.resize(instanceId, flavorId);
        if (!response.isSuccess()) {
            throw new PluginException("Failed to adjust instance type, error: " + response.getFault());
        }

        // 等待TimeOut min
        int retry = MAX_COUNT;
        int period = 20; // 20S轮旬
        // prevent NullPointerException
        while (retry-- > 0) {
            try {
                TimeUnit.SECONDS.sleep(period);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the wait stops.
                Thread.currentThread().interrupt();
                break;
            }
            server = osClient.compute().servers().get(instanceId);

            if (null != server && Server.Status.VERIFY_RESIZE.equals(server.getStatus())) {
                response = serverService.confirmResize(instanceId);
                if (!response.isSuccess()) {
                    String fault = response.getFault();
                    response = serverService.revertResize(instanceId);
                    if (!response.isSuccess()) {
                        throw new PluginException("Failed to restore instance type, please manually restore type, fault:" + response.getFault());
                    } else {
                        throw new PluginException("Confirm that the adjustment instance type failed. Please confirm the adjustment type manually, fault:" + fault);
                    }
                } else {
                    return;
                }
            } else if (null != server && server.getStatus().equals(Server.Status.ACTIVE)) {
                throw new PluginException(String.format("Does not support adjustment from flavor: %s to flavor: %s", server.getFlavorId(), flavorId));
            } else if (null != server && server.getStatus().equals(Server.Status.ERROR)) {
                // On ERROR the state is reset to ACTIVE, and the method throws whether or not the
                // reset succeeds, adding the reset's fault when it fails.
                ActionResponse actionResponse = osClient.compute().servers().resetState(instanceId, Server.Status.ACTIVE);
                if (actionResponse.isSuccess()) {
                    throw new PluginException("Failed to restore instance type, error: " + server.getFault());
                } else {
                    throw new PluginException("Failed to restore instance type, error: " + server.getFault() + ", Attempt to recover virtual machine state failed, error: " + actionResponse.getFault());
                }
            }
        }
        // Reached after 40 polls without a decisive status, or after an interrupt.
        throw new PluginException("Unable to determine virtual machine status, please confirm adjustment or recovery type manually");
    }

    /**
     * Generic poll that sleeps 5 s before each read, up to 40 reads. Once the check is true it
     * runs the action once and returns. An exception from the action propagates unchanged, and a
     * timeout throws a plain Exception with the given message.
     */
    private <T> void waitStatus(Supplier<T> supplier, Function<T, Boolean> function, Runnable action, String errorMessage) throws Exception {
        int count = 0;
        do {
            Thread.sleep(5000);
            count++;
            T obj = supplier.get();
            if (function.apply(obj)) {
                action.run();
                return;
            }
        } while (count < MAX_COUNT);
        throw new Exception(errorMessage);
    }

    /**
     * 创建并挂载数据盘
     *
     * @param osClient
     * @param volumeName
     * @param instanceId
     * @param diskType
     * @param diskSize
     * @throws Exception
     */
    private void createVolumeForVm(OSClient osClient, String volumeName, String instanceId, String diskType, int diskSize, String device) throws
            Exception {
        // Creates a volume of the given size in GB, using the default type when diskType is blank.
        // It waits until the volume is available, attaches it at the given device and then waits
        // until it is in-use, failing after about 3.3 minutes per wait.
        Volume volume;
        if (StringUtils.isBlank(diskType)) {
            volume = osClient.blockStorage().volumes().create(Builders.volume().name(volumeName).size(diskSize).build());
        } else {
            volume = osClient.blockStorage().volumes().create(Builders.volume().name(volumeName).size(diskSize).volumeType(diskType).build());
        }
        if (volume == null) {
            throw new PluginException("Failed to create volume");
        }
        checkDiskStatus((OSClient.OSClientV3) osClient, volume.getId(), "available", null);
        // 挂载云盘
        osClient.compute().servers().attachVolume(instanceId, volume.getId(), device);

        checkDiskStatus((OSClient.OSClientV3) osClient, volume.getId(), Volume.Status.IN_USE.toString(), null);
    }

    /**
     * 扩容虚拟机磁盘
     *
     * @param osClient
     * @param volume
     * @param server
     * @param newSize
     * @throws Exception
     */
    private void extendVolumeForVm(OSClient osClient, Volume volume, Server server, int newSize) throws
            Exception {
        // Growing a volume is done detached. The detach uses the first attachment's id, and the
        // same volume object, read before detaching, still holds the original device for the
        // reattach.
        if (CollectionUtils.isEmpty(volume.getAttachments())) {
            throw new PluginException(String.format("Failed to expand the disk and cannot obtain the mount information of the disk: %s", volume.getId()));
        }
        //卸载磁盘
        ActionResponse actionResponse = osClient.compute().servers().detachVolume(server.getId(), volume.getAttachments().get(0).getId());
        if (!actionResponse.isSuccess()) {
            throw new PluginException(String.format("Unable to unmount disk：%s, message：%s", volume.getId(), actionResponse.getFault()));
        }

        // 等待磁盘卸载完成
        Supplier<Volume> volumeSupplier = () -> osClient.blockStorage().volumes().get(volume.getId());
        waitStatus(volumeSupplier, v -> Volume.Status.AVAILABLE.equals(v.getStatus()), () -> {//扩容
            ActionResponse response = osClient.blockStorage().volumes().extend(volume.getId(), newSize);
            if (!response.isSuccess()) {
                throw new RuntimeException(String.format("Unable to modify disk：%s, message: %s", volume.getId(), response.getFault()));
            }
        }, String.format("wait volume %s status timeout", volume.getId()));

        // 扩容完成后再次挂载
        waitStatus(volumeSupplier, v -> Volume.Status.AVAILABLE.equals(v.getStatus()), () -> osClient.compute().servers().attachVolume(server.getId(), volume.getId(), volume.getAttachments().get(0).getDevice()), String.format("wait volume %s status timeout", volume.getId()));
    }

    /**
     * 将项目下未绑定的浮动IP关联到虚拟机，没有可用的浮动IP时抛出异常
     *
     * @param osClient
     * @param instance
     * @return
     * @throws PluginException
     */
    private String attachOrCreateFloatIpForVm(OSClient osClient, Server instance) throws PluginException {
        // Associates a floating IP of the server's project that has no fixed address. The first
        // one found is used and none is ever allocated. With no free address, or if association
        // fails, a PluginException is thrown, and the chosen address string is returned.
        try {
            List<? extends NetFloatingIP> floatingIPs = osClient.networking().floatingip().list(new HashMap<String, String>() {{
                put("project_id", instance.getTenantId());
            }});
            if (CollectionUtils.isEmpty(floatingIPs)) {
                throw new PluginException("No available floating ip");
            }
            NetFloatingIP availableIp = null;
            for (NetFloatingIP ip : floatingIPs) {
                if (ip.getFixedIpAddress() == null) {
                    availableIp = ip;
                    break;
                }
            }
            if (availableIp == null) {
                throw new PluginException("No available floating ip");
            }
            ActionResponse actionResponse = osClient.compute().floatingIps().addFloatingIP(instance, availableIp.getFloatingIpAddress());
            if (!actionResponse.isSuccess()) {
                throw new PluginException("Trying to allocate floating ip failed, error: " + actionResponse.getFault());
            }
            return availableIp.getFloatingIpAddress();
        } catch (Exception e) {
            throw new PluginException(e.getMessage());
        }
    }

    /**
     * 删除虚拟机
     *
     * @param osClient
     * @param terminateInstanceRequest
     * @return
     * @throws PluginException
     */
    private boolean terminateInstance(OSClient osClient, TerminateInstanceRequest terminateInstanceRequest) throws
            PluginException {
        //删除实例
        Server instance = osClient.compute().servers().get(terminateInstanceRequest.getInstanceId());
        if (instance == null) {
            return true;
        }
        List<? extends InterfaceAttachment> attachments = osClient.compute().servers().interfaces().list(terminateInstanceRequest.getInstanceId());
        for (InterfaceAttachment interfaceAttachment : attachments) {
            osClient.networking().port().delete(interfaceAttachment.getPortId());
        }
        // customData must parse as a JSON object. When it has no "diskIds" array, attached volumes
        // are only detached and kept.
        JSONArray diskIds = JSONObject.parseObject(terminateInstanceRequest.getCustomData()).getJSONArray("diskIds");
        log.info("to delete disks: " + new Gson().toJson(diskIds));
        List<String> volumeAttachments = instance.getOsExtendedVolumesAttached();
        log.info("attached disks: " + new Gson().toJson(volumeAttachments));
        if(volumeAttachments.size() > 0){
            for(String volumeAttachmentId : volumeAttachments){
                osClient.compute().servers().detachVolume(terminateInstanceRequest.getInstanceId(), volumeAttachmentId);
                // Only listed volumes are waited on and deleted. A wait that times out is ignored
                // and deletion is still attempted.
                if(diskIds != null && diskIds.contains(volumeAttachmentId)){
                    try {
                        checkDiskStatus((OSClient.OSClientV3) osClient, volumeAttachmentId, "available", null);
                    } catch(Exception ignored){}
                    osClient.blockStorage().volumes().delete(volumeAttachmentId);
                }
            }
        }

        // The server is deleted last, and a failed delete is the only error reported from this
        // point on.
        ActionResponse response = osClient.compute().servers().delete(terminateInstanceRequest.getInstanceId());
        if (!response.isSuccess()) {
            throw new PluginException("Deleting a virtual machine failed, error: " + response.getFault());
        }
        return true;
    }

    //查询某个虚拟机是否存在
    public boolean checkIfExistInstance(String request) {
        // Reports whether the server exists in the given project. Any error, such as an
        // authentication or lookup failure, is reported as absent.
        try {
            FlavorRequest openStackRequest = new Gson().fromJson(request, FlavorRequest.class);
            OSClient osClient = openStackRequest.getOpenStackClient(openStackRequest.getProjectId());
            Server server = osClient.compute().servers().get(openStackRequest.getInstanceId());
            if(server==null){
                return  false;
            }
            return true;
        } catch (Exception e) {
            //接口异常认为虚拟机不存在
            return false;
        }
    }

    private F2CDisk checkDiskStatus(OSClient.OSClientV3 osClient, String diskId, String expectStatus, String region) throws
            Exception {
        try {
            int count = 0;
            do {
                Thread.sleep(5000);
                Volume volume = osClient.blockStorage().volumes().get(diskId);
                if (volume != null && volume.getStatus().toString().equalsIgnoreCase(expectStatus)) {
                    return OpenStackUtils.toF2CVolume(volume, null, region);
                }
                count++;
            } while (count < MAX_COUNT);
            throw new Exception("Timeout in detecting cloud disk status！");
        } catch (Exception e) {
            throw new PluginException(e.getMessage(), e);
        }
    }

    @Override
    public List<F2CDisk> createVolume(String request) throws PluginException {
        // Creates each requested volume and waits until it is available, keeping its
        // delete-with-instance flag. On any failure, the disks already confirmed in this call are
        // deleted before rethrowing.
        List<F2CDisk> f2CDisks = new ArrayList<>();
        OpenstackDiskRequest diskRequest = new Gson().fromJson(request, OpenstackDiskRequest.class);
        OSClient.OSClientV3 osClient = diskRequest.getOpenStackClient(diskRequest.getProjectId());

        try {
            for(F2CDisk disk : diskRequest.getDisks()){
                Volume volume;
                if (StringUtils.isBlank(disk.getDiskType())) {
                    volume = osClient.blockStorage().volumes().create(Builders.volume().name(disk.getDiskName()).size((int) disk.getSize()).build());
                } else {
                    volume = osClient.blockStorage().volumes().create(Builders.volume().name(disk.getDiskName()).size((int) disk.getSize()).volumeType(disk.getDiskType()).build());
                }
                if (volume == null) {
                    throw new PluginException("Failed to create volume");
                }
                F2CDisk f2CDisk = checkDiskStatus(osClient, volume.getId(), "available", diskRequest.getRegionId());
                f2CDisk.setDeleteWithInstance(disk.getDeleteWithInstance());
                f2CDisks.add(f2CDisk);
            }
            return f2CDisks;
        } catch (Exception e) {
            if(CollectionUtils.isNotEmpty(f2CDisks)){
                for(F2CDisk f2CDisk : f2CDisks){
                    osClient.blockStorage().volumes().delete(f2CDisk.getDiskId());
                }
            }
            throw new PluginException(e.getMessage(), e);
        }
    }

    @Override
    public boolean updateVolume(String request) throws PluginException {
        try {
            OpenstackDiskRequest diskRequest = new Gson().fromJson(request, OpenstackDiskRequest.class);
            OSClient.OSClientV3 osClient = diskRequest.getOpenStackClient(diskRequest.getProjectId());
            osClient.blockStorage().volumes().update(diskRequest.getDiskId(), diskRequest.getDiskName(), diskRequest.getDescription());
            return true;
        } catch (Exception e) {
            throw new PluginException(e.getMessage(), e);
        }
    }

    @Override
    public boolean enlargeVolume(String request) throws PluginException {
        try {
            OpenstackDiskRequest diskRequest = new Gson().fromJson(request, OpenstackDiskRequest.class);
            OSClient.OSClientV3 osClient = diskRequest.getOpenStackClient(diskRequest.getProjectId());

            Volume volume = osClient.blockStorage().volumes().get(diskRequest.getDiskId());
            if (volume == null) {
                throw new PluginException("Volume not found！");
            }
            String diskStatus = volume.getStatus().toString();
            Supplier<Volume> volumeSupplier = () -> osClient.blockStorage().volumes().get(volume.getId());
            if(diskStatus.equalsIgnoreCase(Volume.Status.AVAILABLE.toString())){
                waitStatus(volumeSupplier, v -> Volume.Status.AVAILABLE.equals(v.getStatus()), () -> {//扩容
                    ActionResponse response = osClient.blockStorage().volumes().extend(volume.getId(), diskRequest.getSize());
                    if (!response.isSuccess()) {
                        throw new RuntimeException(String.format("Unable to modify disk：%s, message: %s", volume.getId(), response.getFault()));
                    }
                }, String.format("wait volume %s status timeout", volume.getId()));
            }
            if(diskStatus.equalsIgnoreCase(Volume.Status.IN_USE.toString())){
                if (CollectionUtils.isEmpty(volume.getAttachments())) {
                    throw new PluginException(String.format("Failed to expand the disk and cannot obtain the mount information of the disk: %s", volume.getId()));
                }
                // The server comes from the request's instance id rather than the volume's
                // attachment, while the detach uses the attachment's id.
                Server server = osClient.compute().servers().get(diskRequest.getInstanceUuid());
                if (server == null) {
                    throw new PluginException("Instance not found！");
                }
                //卸载磁盘
                ActionResponse actionResponse = osClient.compute().servers().detachVolume(server.getId(), volume.getAttachments().get(0).getId());
                if (!actionResponse.isSuccess()) {
                    throw new PluginException(String.format("Unable to unmount disk：%s, message：%s", volume.getId(), actionResponse.getFault()));
                }

                // 等待磁盘卸载完成
                waitStatus(volumeSupplier, v -> Volume.Status.AVAILABLE.equals(v.getStatus()), () -> {//扩容
                    ActionResponse response = osClient.blockStorage().volumes().extend(volume.getId(), diskRequest.getSize());
                    if (!response.isSuccess()) {
                        throw new RuntimeException(String.format("Unable to modify disk：%s, message: %s", volume.getId(), response.getFault()));
                    }
                }, String.format("wait volume %s status timeout", volume.getId()));

                // 扩容完成后再次挂载
                waitStatus(volumeSupplier, v -> Volume.Status.AVAILABLE.equals(v.getStatus()), () -> osClient.compute().servers().attachVolume(server.getId(), volume.getId(), volume.getAttachments().get(0).getDevice()), String.format("wait volume %s status timeout", volume.getId()));
            }
            return true;
        } catch (Exception e) {
            throw new PluginException(e.getMessage(), e);
        }
    }

    @Override
    public F2CDisk attachVolumeToInstance(String request) throws PluginException {
        try {
            OpenstackDiskRequest diskRequest = new Gson().fromJson(request, OpenstackDiskRequest.class);
            OSClient.OSClientV3 osClient = diskRequest.getOpenStackClient(diskRequest.getProjectId());

            Volume volume = osClient.blockStorage().volumes().get(diskRequest.getDiskId());
            if (volume == null) {
                throw new PluginException("Volume not found！");
            }
            String diskStatus = volume.getStatus().toString();
            if(!diskStatus.equalsIgnoreCase(Volume.Status.AVAILABLE.toString())){
                throw new PluginException("The status of the cloud disk must be available！");
            }

            Server server = osClient.compute().servers().get(diskRequest.getInstanceUuid());
            if (server == null) {
                throw new PluginException("Instance not found！");
            }
            String instanceStatus = server.getStatus().toString();
            if(!instanceStatus.equalsIgnoreCase("active") && !instanceStatus.equalsIgnoreCase("shutoff")){
                throw new PluginException("The state of the instance must be running or stopped.");
            }

            osClient.compute().servers().attachVolume(server.getId(), volume.getId(), null);

            return checkDiskStatus(osClient, diskRequest.getDiskId(), Volume.Status.IN_USE.toString(), diskRequest.getRegionId());
        } catch (Exception e) {
            throw new PluginException(e.getMessage(), e);
        }
    }

    @Override
    public boolean detachVolumeFromInstance(String request) throws PluginException {
        try {
            OpenstackDiskRequest diskRequest = new Gson().fromJson(request, OpenstackDiskRequest.class);
            OSClient.OSClientV3 osClient = diskRequest.getOpenStackClient(diskRequest.getProjectId());

            Volume volume = osClient.blockStorage().volumes().get(diskRequest.getDiskId());
            if (volume == null) {
                throw new PluginException("Volume not found！");
            }
            String diskStatus = volume.getStatus().toString();
            if(!diskStatus.equalsIgnoreCase(Volume.Status.IN_USE.toString())){
                throw new PluginException("The status of the cloud disk must be in_use！");
            }
            Server server = osClient.compute().servers().get(diskRequest.getInstanceUuid());
            if (server == null) {
                throw new PluginException("Instance not found！");
            }
            String instanceStatus = server.getStatus().toString();
            if(!instanceStatus.equalsIgnoreCase("active") && !instanceStatus.equalsIgnoreCase("shutoff")){
                throw new PluginException("The state of the instance must be running or stopped.");
            }
            osClient.compute().servers().detachVolume(server.getId(), volume.getAttachments().get(0).getId());
            checkDiskStatus(osClient, diskRequest.getDiskId(), Volume.Status.AVAILABLE.toString(), diskRequest.getRegionId());
            return true;
        } catch (Exception e) {
            throw new PluginException(e.getMessage(), e);
        }
    }

    @Override
    public boolean deleteDisk(String request) throws PluginException {
        try {
            OpenstackDiskRequest diskRequest = new Gson().fromJson(request, OpenstackDiskRequest.class);
            OSClient.OSClientV3 osClient = diskRequest.getOpenStackClient(diskRequest.getProjectId());

            Volume volume = osClient.blockStorage().volumes().get(diskRequest.getDiskId());
            if (volume == null) {
                throw new PluginException("Volume not found！");
            }
            String diskStatus = volume.getStatus().toString();
            if(!diskStatus.equalsIgnoreCase(Volume.Status.AVAILABLE.toString())){
                throw new PluginException("The status of the cloud disk must be AVAILABLE！");
            }
            ActionResponse actionResponse = osClient.blockStorage().volumes().delete(diskRequest.getDiskId());
            return actionResponse.isSuccess();
        } catch (Exception e) {
            throw new PluginException(e.getMessage(), e);
        }
    }

    @Override
    public boolean checkDiskSize(String request) throws PluginException {
        return true;
    }

    @Override
    public boolean isSupportCreateImage() {
        return true;
    }

    @Override
    public F2CImage createImage(CreateImageRequest createImageRequest) throws PluginException {
        try {
            OpenStackRequest openStackRequest = OpenStackUtils.convert2OpenStackRequest(createImageRequest);
            OSClient osClient = openStackRequest.getOpenStackClient();

            // Take snapshot
            String snapshotId = osClient.compute().servers().createSnapshot(createImageRequest.getInstanceId(), createImageRequest.getImageName());
            if(snapshotId != null){
                log.info("Snapshot created successfully!");
            }

            //Verify status
            int count = 0;
            Image image = null;
            while (true) {
                Thread.sleep(1000 * 15);
                try {
                    // The counter is increased in this log line before the read, so failed reads
                    // also count toward the cap.
                    log.info("check for image[" + snapshotId + "] status for " + (++count) + " times!");
                    image = osClient.compute().images().get(snapshotId);
                    if (image == null) {
                        log.info("Error verifying image status! image : " + snapshotId);
                        break;
                    }
                    Image.Status status = null;
                    if (image.getStatus() != null) {
                        status = image.getStatus();
                        log.info("image[" + snapshotId + "] current status :: " + status);
                    }
                    if (Image.Status.ACTIVE.equals(status)) {
                        log.info("success to create Image! image : " + snapshotId);
                        break;
                    }
                } catch(Exception e){
                    log.info("Error verifying image status! image : " + snapshotId);
                }
                if (count >= MAX_COUNT) {
                    log.info("Error verifying image status timeout!");
                    break;
                }
            }

            if(image != null){
                return OpenStackUtils.toF2cImage(image, createImageRequest.getRegionId());
            }
        }catch(Exception e){
            e.printStackTrace();
            throw new PluginException("Error creating image:" + e.getMessage());
        }
        return null;
    }

    @Override
    public boolean deleteImage(DeleteImageRequest deleteImageRequest) throws PluginException {
        try{
            OpenStackRequest openStackRequest = OpenStackUtils.convert2OpenStackRequest(deleteImageRequest);
            OSClient osClient = openStackRequest.getOpenStackClient();
            deleteSnapshot(osClient, deleteImageRequest.getImageId());
        }catch (Exception e){
            e.printStackTrace();
            throw new PluginException("Error deleting image:" + e.getMessage());
        }
        return true;
    }

    @Override
    public List<Map<String, String>> getDeleteWithInstance(String request) throws PluginException {
        List<Map<String, String>> deleteWithInstance = new ArrayList<>();
        Map<String, String> yes = new HashMap<>();
        yes.put("key", "YES");
        yes.put("value", "YES");
        deleteWithInstance.add(yes);
        Map<String, String> no = new HashMap<>();
        no.put("key", "NO");
        no.put("value", "NO");
        deleteWithInstance.add(no);
        return deleteWithInstance;
    }
}
