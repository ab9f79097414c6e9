/*
 * Runs the image, snapshot and clone jobs of OpenStackCloudProvider against the cloud that
 * StandInCloud starts once per class. Each test sets up servers and volumes straight through
 * openstack4j and calls the provider with JSON from request(...) or with SDK request objects. It
 * then checks the outcome both through the provider and through a client() view of the cloud.
 * Every test in the class shares that cloud, so tests look for their own ids rather than totals.
 * The exception is the clone test, which compares image and snapshot counts taken within its own
 * run.
 */
package com.bralelor.openstack;

import com.alibaba.fastjson.JSONObject;
import com.bralelor.sdk.model.CreateImageRequest;
import com.bralelor.sdk.model.DeleteImageRequest;
import com.bralelor.sdk.model.F2CImage;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.sdk.model.F2CSnapshot;
import com.bralelor.sdk.model.Request;
import com.bralelor.sdk.model.RequestWithParam;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.compute.BDMDestType;
import org.openstack4j.model.compute.BDMSourceType;
import org.openstack4j.model.compute.Server;
import org.openstack4j.model.storage.block.Volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The image, snapshot and clone jobs against the OpenStack stand-in. */
public class ImageJobsTest extends StandInCloud {

    /**
     * Ids of the snapshots the provider lists for one server, asked as admin of p-admin with the
     * server id passed as resourceId.
     */
    static List<String> snapshotIds(OpenStackCloudProvider provider, String serverId) throws Exception {
        return provider.getVmF2CSnapshots(request("admin", "p-admin", "resourceId", serverId)).stream()
                .map(F2CSnapshot::getSnapshotId).collect(Collectors.toList());
    }

    @Test
    public void snapshotOfAVolumeBackedServerIsListedThenDeletedWithItsVolumeSnapshots() throws Exception {
        OSClient.OSClientV3 osClient = client("p-admin");
        // A 20 GB volume made from img-centos becomes the root disk, so the server below boots
        // from a volume at boot index 0 instead of from an image.
        Volume root = osClient.blockStorage().volumes().create(Builders.volume().name("root").size(20).imageRef("img-centos").build());
        Server server = osClient.compute().servers().boot(Builders.server().name("from-volume").flavor("f-small")
                .networks(Collections.singletonList("net-private")).blockDevice(Builders.blockDeviceMapping().bootIndex(0)
                        .uuid(root.getId()).sourceType(BDMSourceType.VOLUME).destinationType(BDMDestType.VOLUME).build()).build());
        Volume data = osClient.blockStorage().volumes().create(Builders.volume().name("data").size(2).build());
        // A null device leaves the device name to the cloud; after this the server has two
        // volumes, root and data.
        osClient.compute().servers().attachVolume(server.getId(), data.getId(), null);
        // A server booted from an image, used to show that the new snapshot is listed for no other
        // server.
        String other = boot("p-admin", "f-small").getId();

        // The description passed here must come back on the listed snapshot.
        assertTrue(provider.createSnapshot(request("admin", "p-admin", "resourceId", server.getId(), "name", "nightly", "description", "before upgrade")));
        List<F2CSnapshot> snapshots = provider.getVmF2CSnapshots(request("admin", "p-admin", "resourceId", server.getId()));
        assertEquals(1, snapshots.size());
        assertEquals("before upgrade", snapshots.get(0).getDescription());
        assertTrue("a data volume's mapping entry has no boot_index", snapshotIds(provider, other).isEmpty());

        // The snapshot id is an image id, which is why it can be read through imagesV2 below.
        String imageId = snapshots.get(0).getSnapshotId();
        osClient = client("p-admin");
        // The image's block_device_mapping property is a JSON array, and each entry's snapshot_id
        // names one volume snapshot; two are expected, one for each attached volume.
        List<String> volumeSnapshots = JSONObject.parseArray(osClient.imagesV2().get(imageId).getAdditionalPropertyValue("block_device_mapping"))
                .stream().map(o -> ((JSONObject) o).getString("snapshot_id")).collect(Collectors.toList());
        assertEquals(2, volumeSnapshots.size());
        // Deleting by the image id must remove the image and every volume snapshot it names,
        // leaving the server with no snapshots.
        assertTrue(provider.deleteSnapshot(request("admin", "p-admin", "snapshotId", imageId)));
        osClient = client("p-admin");
        assertNull(osClient.imagesV2().get(imageId));
        for (String id : volumeSnapshots) {
            assertNull(osClient.blockStorage().snapshots().get(id));
        }
        assertTrue(snapshotIds(provider, server.getId()).isEmpty());
    }

    @Test
    public void imagesAreListedOnce() throws Exception {
        // getF2CImages takes a Request object, so the JSON from request() is read into one with
        // Gson.
        List<String> ids = provider.getF2CImages(new Gson().fromJson(request("admin", "p-admin"), Request.class)).stream()
                .map(F2CImage::getId).collect(Collectors.toList());
        assertTrue(ids.containsAll(java.util.Arrays.asList("img-centos", "img-ubuntu", "img-windows")));
        // No image id may appear twice.
        assertEquals(ids.size(), ids.stream().distinct().count());
    }

    @Test
    public void imagesWithParamKeepOnlyMatchingMetadata() throws Exception {
        RequestWithParam request = new Gson().fromJson(request("member", "p-demo"), RequestWithParam.class);
        // The param is a JSON object of lists; RegionOne, Linux and public together match only
        // img-centos, whose os is Linux.
        request.setParam("{\"regionId\":[\"RegionOne\"],\"osType\":[\"Linux\"],\"imageType\":[\"public\"]}");
        List<F2CImage> images = provider.getF2CImagesWithParam(request);
        assertEquals(1, images.size());
        assertEquals("img-centos", images.get(0).getId());
        assertEquals("Linux", images.get(0).getOs());
        request.setParam("{\"regionId\":[\"RegionOne\"],\"osType\":[\"Windows\"]}");
        assertEquals("img-windows", provider.getF2CImagesWithParam(request).get(0).getId());
        // An empty regionId list matches no region, so the result is empty even though Linux
        // images exist.
        request.setParam("{\"regionId\":[],\"osType\":[\"Linux\"]}");
        assertTrue(provider.getF2CImagesWithParam(request).isEmpty());
    }

    @Test
    public void createImageThenDeleteImage() throws Exception {
        String server = boot("p-demo", "f-small").getId();
        CreateImageRequest create = new CreateImageRequest();
        create.setCredential(credential("member", "p-demo"));
        create.setRegionId("RegionOne");
        create.setInstanceId(server);
        create.setImageName("golden");
        assertTrue(provider.isSupportCreateImage());
        // The returned image is already ACTIVE and carries the name and region from the request.
        F2CImage image = provider.createImage(create);
        assertEquals("ACTIVE", image.getStatus());
        assertEquals("golden", image.getName());
        assertEquals("RegionOne", image.getRegion());

        DeleteImageRequest delete = new DeleteImageRequest();
        delete.setCredential(create.getCredential());
        delete.setImageId(image.getId());
        assertTrue(provider.deleteImage(delete));
        assertNull(client("p-demo").compute().images().get(image.getId()));
    }

    @Test
    public void cloneOfARunningServerGetsACopyOfItsDataVolume() throws Exception {
        OSClient.OSClientV3 osClient = client("p-admin");
        Server source = boot("p-admin", "f-small");
        Volume data = osClient.blockStorage().volumes().create(Builders.volume().name("data").size(3).build());
        osClient.compute().servers().attachVolume(source.getId(), data.getId(), "/dev/vdc");
        // Counts taken before the clone; equal counts after it show the clone leaves no extra
        // images or volume snapshots behind.
        int images = osClient.compute().images().list().size();
        int snapshots = osClient.blockStorage().snapshots().list().size();

        // The server to copy is passed as imageId; the flavor triple is 1 CPU, 2048 MB and a 20 GB
        // disk.
        String json = provider.cloneInstance(request("admin", "p-admin", "regionId", "RegionOne", "projectId", "p-admin", "vmName", "copy",
                "flavorId", "1,2048,20", "imageId", source.getId(), "networkId", "net-private", "securityGroupNames", Collections.singletonList("default")));
        assertTrue(provider.isSupportCloneInstance());
        F2CInstance clone = new Gson().fromJson(json, F2CInstance.class);
        assertNotEquals(source.getId(), clone.getInstanceId());
        // 23 GB is the flavor's 20 GB plus the 3 GB data volume copied along with the server.
        assertEquals(23, clone.getDisk());
        osClient = client("p-admin");
        // The clone has exactly one attached volume, a 3 GB copy on the same /dev/vdc device,
        // while the source stays ACTIVE.
        List<String> attached = osClient.compute().servers().get(clone.getInstanceId()).getOsExtendedVolumesAttached();
        assertEquals(1, attached.size());
        Volume copy = osClient.blockStorage().volumes().get(attached.get(0));
        assertEquals(3, copy.getSize());
        assertEquals("/dev/vdc", copy.getAttachments().get(0).getDevice());
        assertEquals(Server.Status.ACTIVE, osClient.compute().servers().get(source.getId()).getStatus());
        assertEquals(images, osClient.compute().images().list().size());
        assertEquals(snapshots, osClient.blockStorage().snapshots().list().size());
    }
}
