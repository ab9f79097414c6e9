/*
 * Declares the jobs a cloud plug-in provides as abstract methods only: lookups, launch and power
 * changes, disks, images, snapshots, metrics, capability flags and validation. Each takes a JSON
 * string or an SDK request object, and most are declared to throw PluginException; this stub has
 * no bodies, fields or shared state.
 */
package com.bralelor.sdk;

import com.bralelor.sdk.constants.InitMethod;
import com.bralelor.sdk.model.*;

import java.util.List;
import java.util.Map;

/** Stand-in for the host's plug-in SDK, which no registry serves: only the members the plug-in calls. */
public abstract class AbstractCloudProvider {

    public abstract F2CCapacity getCapacity(String launchInstanceRequest) throws PluginException;

    public abstract F2CDisk attachVolumeToInstance(String request) throws PluginException;

    public abstract F2CDiskMetric getF2CDiskMetric(GetDiskMetricRequest metricsRequest) throws PluginException;

    public abstract F2CImage createImage(CreateImageRequest createImageRequest) throws PluginException;

    public abstract F2CInstance allocateResource(String allocateResourceRequest, String type) throws PluginException;

    public abstract F2CInstance getF2CInstance(String getInstanceRequest) throws PluginException;

    public abstract F2CInstance launchInstance(String launchInstanceRequest) throws PluginException;

    public abstract F2CInstance startInstance(StartInstanceRequest startInstanceRequest) throws PluginException;

    public abstract F2CInstanceSize getInstanceSizeInfo(String launchInstanceRequest) throws PluginException;

    public abstract List<F2CDataStore> getF2CDataStores(Request getF2CDataStoresRequest) throws PluginException;

    public abstract List<F2CDatastoreMetric> getF2CDatastoreMetrics(GetMetricsRequest request) throws PluginException;

    public abstract List<F2CDisk> createVolume(String request) throws PluginException;

    public abstract List<F2CDisk> getF2CDiskList(Request disksRequest) throws PluginException;

    public abstract List<F2CDisk> getVmF2CDisks(String vmDisksRequest) throws PluginException;

    public abstract List<F2CEntityPerfMetric> getF2CPerfMetricList(GetMetricsRequest perfMetricsRequest);

    public abstract List<F2CHost> getF2CHosts(Request getHostsRequest) throws PluginException;

    public abstract List<F2CImage> getF2CImageWithParam(RequestWithParam getImagesRequest, F2CImageSyncSetting f2CImageSyncSetting) throws PluginException;

    public abstract List<F2CImage> getF2CImages(Request getImagesRequest) throws PluginException;

    public abstract List<F2CImage> getF2CImagesWithParam(RequestWithParam getImagesRequest) throws PluginException;

    public abstract List<F2CInstance> getF2CInstances(String getInstancesRequest) throws PluginException;

    public abstract List<F2CSnapshot> getVmF2CSnapshots(String snapshotRequest) throws PluginException;

    public abstract List<InitMethod> getSupportedInitMethod(String request);

    public abstract List<Map<String, String>> getDeleteWithInstance(String request) throws PluginException;

    public abstract String cloneInstance(String cloneResourceRequest) throws PluginException;

    public abstract String getRemoteConsoleUrl(String getRemoteConsoleRequest) throws PluginException;

    public abstract boolean checkDiskSize(String request) throws PluginException;

    public abstract boolean createSnapshot(String snapshotRequest) throws PluginException;

    public abstract boolean deleteDisk(String request) throws PluginException;

    public abstract boolean deleteImage(DeleteImageRequest deleteImageRequest) throws PluginException;

    public abstract boolean deleteSnapshot(String snapshotRequest) throws PluginException;

    public abstract boolean detachVolumeFromInstance(String request) throws PluginException;

    public abstract boolean enlargeVolume(String request) throws PluginException;

    public abstract boolean isSupportCloneInstance();

    public abstract boolean isSupportCreateImage();

    public abstract boolean isSupportSetThreshold();

    public abstract boolean rebootInstance(RebootOSRequest rebootInstanceRequest) throws PluginException;

    public abstract boolean stopInstance(StopInstanceRequest stopInstanceRequest) throws PluginException;

    public abstract boolean terminateInstance(TerminateInstanceRequest terminateInstanceRequest) throws PluginException;

    public abstract boolean updateVolume(String request) throws PluginException;

    public abstract boolean validateCredential(String credential) throws PluginException;

    public abstract void editDisk(String request) throws PluginException;

    public abstract void executeScript(String executeScriptRequest) throws PluginException;

    public abstract void validateLaunchInstanceConfiguration(String launchInstanceConfiguration) throws PluginException;
}
