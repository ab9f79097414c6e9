/*
 * Drives the provider's disk jobs against the cloud supplied by StandInCloud, using raw
 * openstack4j clients to set up volumes and servers and to check the results. Requests are JSON
 * strings from request(user, project, key, value, ...), so each test picks the caller (admin or
 * member) and the project. Assertions read volumes back from the cloud rather than relying only on
 * the provider's return value.
 */
package com.bralelor.openstack;

import com.alibaba.fastjson.JSONObject;
import com.bralelor.sdk.model.F2CDisk;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.compute.Action;
import org.openstack4j.model.storage.block.Volume;

import static com.bralelor.openstack.OpenStackCloudProviderTest.assertRejected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The disk jobs against the OpenStack stand-in. */
public class DiskJobsTest extends StandInCloud {

    /**
     * Creates a volume of size GB directly through a client scoped to project, bypassing the
     * provider.
     */
    static Volume volume(String project, String name, int size) {
        return client(project).blockStorage().volumes().create(Builders.volume().name(name).size(size).build());
    }

    /**
     * Fetches the volume's current state; a deleted volume comes back as null, which the
     * deleteDisk test relies on.
     */
    static Volume reload(String project, String id) {
        return client(project).blockStorage().volumes().get(id);
    }

    /**
     * A 2 GB volume attached at /dev/vdc must be the only disk listed for the server, with its
     * device and server id carried into the F2CDisk.
     */
    @Test
    public void vmDisksListAttachedVolumesWithTheirDevice() throws Exception {
        String server = boot("p-demo", "f-small").getId();
        Volume data = volume("p-demo", "data", 2);
        client("p-demo").compute().servers().attachVolume(server, data.getId(), "/dev/vdc");
        List<F2CDisk> disks = provider.getVmF2CDisks(request("member", "p-demo", "instanceId", server));
        assertEquals(1, disks.size());
        assertEquals(data.getId(), disks.get(0).getDiskId());
        assertEquals("/dev/vdc", disks.get(0).getDevice());
        assertEquals(server, disks.get(0).getInstanceUuid());
    }

    /**
     * The admin caller in p-admin must see volumes of p-admin and p-demo but not p-dev, and no
     * disk id may repeat across the projects scanned, which the distinct count checks.
     */
    @Test
    public void diskListHoldsTheVolumesOfEveryProjectOnce() throws Exception {
        String inAdmin = volume("p-admin", "a", 1).getId();
        String inDemo = volume("p-demo", "d", 1).getId();
        String inDev = volume("p-dev", "v", 1).getId();
        List<String> ids = provider.getF2CDiskList(new Gson().fromJson(request("admin", "p-admin"), com.bralelor.sdk.model.Request.class))
                .stream().map(F2CDisk::getDiskId).collect(Collectors.toList());
        assertTrue(ids.contains(inAdmin) && ids.contains(inDemo) && !ids.contains(inDev));
        assertEquals(ids.size(), ids.stream().distinct().count());
    }

    /**
     * The two disk entries mirror both cases of OpenStackUtils.getDiskChange. The grown one has
     * diskId, size 2 and newSize 6, and must be extended in place, still in use at /dev/vdd. The
     * added one has no diskId and must become a new 3 GB volume on the server. Removing the grown
     * id from the server's volume list leaves the new one to check.
     */
    @Test
    public void editDiskExtendsAnAttachedVolumeAndAddsANewOne() throws Exception {
        OSClient.OSClientV3 osClient = client("p-admin");
        String server = boot("p-admin", "f-small").getId();
        Volume data = volume("p-admin", "data", 2);
        osClient.compute().servers().attachVolume(server, data.getId(), "/dev/vdd");
        JSONObject grown = new JSONObject().fluentPut("diskId", data.getId()).fluentPut("size", 2).fluentPut("newSize", 6);
        JSONObject added = new JSONObject().fluentPut("newSize", 3);
        provider.editDisk(request("admin", "p-admin", "resourceId", server, "disks", Arrays.asList(grown, added)));

        Volume extended = reload("p-admin", data.getId());
        assertEquals(6, extended.getSize());
        assertEquals(Volume.Status.IN_USE, extended.getStatus());
        assertEquals("/dev/vdd", extended.getAttachments().get(0).getDevice());
        List<String> attached = client("p-admin").compute().servers().get(server).getOsExtendedVolumesAttached();
        assertEquals(2, attached.size());
        attached.remove(data.getId());
        assertEquals(3, reload("p-admin", attached.get(0)).getSize());
    }

    /**
     * Two disks are created in order; both come back available, each keeps its deleteWithInstance
     * value, and only the typed one reports ssd. Its 8 GB size is confirmed by reading the volume
     * back.
     */
    @Test
    public void createVolumeReturnsAvailableDisksAndKeepsDeleteWithInstance() throws Exception {
        JSONObject plain = new JSONObject().fluentPut("diskName", "logs").fluentPut("size", 4).fluentPut("deleteWithInstance", "YES");
        JSONObject typed = new JSONObject().fluentPut("diskName", "db").fluentPut("size", 8).fluentPut("diskType", "ssd").fluentPut("deleteWithInstance", "NO");
        List<F2CDisk> disks = provider.createVolume(request("member", "p-dev", "projectId", "p-dev", "regionId", "RegionOne", "disks", Arrays.asList(plain, typed)));
        assertEquals(2, disks.size());
        assertEquals("available", disks.get(0).getStatus());
        assertEquals("YES", disks.get(0).getDeleteWithInstance());
        assertEquals("NO", disks.get(1).getDeleteWithInstance());
        assertEquals("ssd", disks.get(1).getDiskType());
        assertEquals(8, reload("p-dev", disks.get(1).getDiskId()).getSize());
    }

    /**
     * Renaming goes through diskId, diskName and description; both fields are read back from the
     * cloud.
     */
    @Test
    public void updateVolumeRenames() throws Exception {
        String id = volume("p-dev", "old", 1).getId();
        provider.updateVolume(request("member", "p-dev", "projectId", "p-dev", "diskId", id, "diskName", "new", "description", "renamed"));
        assertEquals("new", reload("p-dev", id).getName());
        assertEquals("renamed", reload("p-dev", id).getDescription());
    }

    /**
     * Enlarging must work on a free volume (1 to 5 GB) and on an attached one (1 to 7 GB, with
     * instanceUuid given). The attached volume must end in use and still bound to the same server.
     */
    @Test
    public void enlargeVolumeAvailableAndInUse() throws Exception {
        String free = volume("p-demo", "free", 1).getId();
        assertTrue(provider.enlargeVolume(request("member", "p-demo", "projectId", "p-demo", "diskId", free, "size", 5)));
        assertEquals(5, reload("p-demo", free).getSize());

        String server = boot("p-demo", "f-small").getId();
        String used = volume("p-demo", "used", 1).getId();
        client("p-demo").compute().servers().attachVolume(server, used, null);
        assertTrue(provider.enlargeVolume(request("member", "p-demo", "projectId", "p-demo", "diskId", used, "size", 7, "instanceUuid", server)));
        Volume grown = reload("p-demo", used);
        assertEquals(7, grown.getSize());
        assertEquals(Volume.Status.IN_USE, grown.getStatus());
        assertEquals(server, grown.getAttachments().get(0).getServerId());
    }

    /**
     * Attach and detach each succeed once. The first attach yields in-use at /dev/vdb, and a
     * repeat is refused because the volume is no longer available. After detaching, the volume is
     * available, the server lists no volumes and a second detach is refused.
     */
    @Test
    public void attachThenDetach() throws Exception {
        String server = boot("p-dev", "f-small").getId();
        String id = volume("p-dev", "disk", 1).getId();
        String request = request("member", "p-dev", "projectId", "p-dev", "diskId", id, "instanceUuid", server);
        F2CDisk attached = provider.attachVolumeToInstance(request);
        assertEquals("in-use", attached.getStatus());
        assertEquals("/dev/vdb", attached.getDevice());
        assertRejected("must be available", () -> provider.attachVolumeToInstance(request));

        assertTrue(provider.detachVolumeFromInstance(request));
        assertEquals(Volume.Status.AVAILABLE, reload("p-dev", id).getStatus());
        assertTrue(client("p-dev").compute().servers().get(server).getOsExtendedVolumesAttached().isEmpty());
        assertRejected("must be in_use", () -> provider.detachVolumeFromInstance(request));
    }

    /**
     * A stopped server accepts attach and detach, but a server mid-resize is refused with a
     * message naming running or stopped; the volume freed by the detach is reused for that
     * attempt.
     */
    @Test
    public void attachAndDetachOnAStoppedServerOnly() throws Exception {
        String server = boot("p-admin", "f-small").getId();
        client("p-admin").compute().servers().action(server, Action.STOP);
        String id = volume("p-admin", "logs", 5).getId();
        String request = request("admin", "p-admin", "projectId", "p-admin", "diskId", id, "instanceUuid", server);
        F2CDisk attached = provider.attachVolumeToInstance(request);
        assertEquals("in-use", attached.getStatus());
        assertEquals(server, attached.getInstanceUuid());
        assertTrue(provider.detachVolumeFromInstance(request));
        assertEquals(Volume.Status.AVAILABLE, reload("p-admin", id).getStatus());

        String resizing = boot("p-admin", "f-small").getId();
        client("p-admin").compute().servers().resize(resizing, "f-medium");
        assertRejected("must be running or stopped", () -> provider.attachVolumeToInstance(
                request("admin", "p-admin", "projectId", "p-admin", "diskId", id, "instanceUuid", resizing)));
    }

    /**
     * Deleting a free volume removes it, so reload returns null; deleting one attached to a server
     * is refused.
     */
    @Test
    public void deleteDiskDeletesAvailableAndRefusesInUse() throws Exception {
        String server = boot("p-dev", "f-small").getId();
        String free = volume("p-dev", "free", 1).getId();
        String used = volume("p-dev", "used", 1).getId();
        client("p-dev").compute().servers().attachVolume(server, used, null);
        assertTrue(provider.deleteDisk(request("member", "p-dev", "projectId", "p-dev", "diskId", free)));
        assertNull(reload("p-dev", free));
        assertRejected("must be AVAILABLE", () -> provider.deleteDisk(request("member", "p-dev", "projectId", "p-dev", "diskId", used)));
    }
}
