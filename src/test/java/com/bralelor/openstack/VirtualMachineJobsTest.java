/*
 * Runs the virtual-machine jobs of OpenStackCloudProvider against the shared cloud: launch,
 * listing and lookup, power changes, resize, console, termination, and the credential and
 * launch-configuration checks. Most tests create servers with boot, act on them through the
 * provider, and then read the cloud again through client() to see the effect. Requests are either
 * JSON from request(...) or SDK request objects that carry the same credential string.
 */
package com.bralelor.openstack;

import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.sdk.model.RebootOSRequest;
import com.bralelor.sdk.model.StartInstanceRequest;
import com.bralelor.sdk.model.StopInstanceRequest;
import com.bralelor.sdk.model.TerminateInstanceRequest;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.compute.Server;
import org.openstack4j.model.storage.block.Volume;

import static com.bralelor.openstack.OpenStackCloudProviderTest.assertRejected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The virtual-machine jobs against the OpenStack stand-in. */
public class VirtualMachineJobsTest extends StandInCloud {

    @Test
    public void launchInstanceWithDataDiskAndFloatingIp() throws Exception {
        // hasFloatIp asks for a floating IP, and diskSize asks for a 10 GB data volume beside the
        // flavor's 40 GB disk.
        F2CInstance instance = provider.launchInstance(request("admin", "p-admin", "regionId", "RegionOne", "projectId", "p-admin",
                "vmName", "web", "flavorId", "2,4096,40", "imageId", "img-centos", "networkId", "net-private",
                "securityGroupNames", Collections.singletonList("default"), "loginUser", "root", "loginPassword", "Passw0rd",
                "diskSize", 10, "hasFloatIp", true));
        // Private addresses are expected from 127.0.10.x and floating ones from 127.0.20.x.
        assertTrue(instance.getPrivateIP().startsWith("127.0.10."));
        assertTrue(instance.getRemoteIP().startsWith("127.0.20."));
        assertEquals("RegionOne", instance.getRegion());
        // 40 GB from the flavor plus the 10 GB data disk gives 50.
        assertEquals(50, instance.getDisk());
        OSClient.OSClientV3 osClient = client("p-admin");
        Server server = osClient.compute().servers().get(instance.getInstanceId());
        // The server's first attached volume is the data disk, already IN_USE and 10 GB in size.
        Volume volume = osClient.blockStorage().volumes().get(server.getOsExtendedVolumesAttached().get(0));
        assertEquals(Volume.Status.IN_USE, volume.getStatus());
        assertEquals(10, volume.getSize());
    }

    @Test
    public void instancesAsAdminAndAsMember() throws Exception {
        String adminOnly = boot("p-admin", "f-small").getId();
        String shared = boot("p-demo", "f-small").getId();
        // The admin list holds servers of both projects, while the p-demo member sees only
        // p-demo's.
        List<String> admin = provider.getF2CInstances(request("admin", "p-admin")).stream().map(F2CInstance::getInstanceId).collect(Collectors.toList());
        List<String> member = provider.getF2CInstances(request("member", "p-demo")).stream().map(F2CInstance::getInstanceId).collect(Collectors.toList());
        assertTrue(admin.contains(adminOnly) && admin.contains(shared));
        assertTrue(member.contains(shared));
        assertFalse(member.contains(adminOnly));

        F2CInstance one = provider.getF2CInstance(request("member", "p-demo", "instanceId", shared));
        // The server booted with flavor f-small reports its type as m1.small.
        assertEquals("m1.small", one.getInstanceType());
        assertEquals("p-demo", one.getProjectId());
        // The lookup goes by the projectId in the request, not the credential's project: a p-dev
        // member finds the p-demo server under p-demo but not under p-dev.
        assertTrue(provider.checkIfExistInstance(request("member", "p-dev", "projectId", "p-demo", "instanceId", shared)));
        assertFalse(provider.checkIfExistInstance(request("member", "p-dev", "projectId", "p-dev", "instanceId", shared)));
    }

    @Test
    public void stopStartAndReboot() throws Exception {
        String id = boot("p-demo", "f-small").getId();
        StopInstanceRequest stop = new StopInstanceRequest();
        stop.setCredential(credential("member", "p-demo"));
        stop.setInstanceId(id);
        assertTrue(provider.stopInstance(stop));
        assertEquals(Server.Status.SHUTOFF, client("p-demo").compute().servers().get(id).getStatus());
        RebootOSRequest reboot = new RebootOSRequest();
        reboot.setCredential(stop.getCredential());
        reboot.setInstanceId(id);
        // A reboot of a stopped server is rejected with a message naming the SHUTOFF state. The
        // same request succeeds after the start below, so the order of these steps matters.
        assertRejected("is SHUTOFF", () -> provider.rebootInstance(reboot));

        StartInstanceRequest start = new StartInstanceRequest();
        start.setCredential(stop.getCredential());
        start.setInstanceId(id);
        start.setRegionId("RegionOne");
        // Start returns the instance as ACTIVE, with the region taken from the request.
        F2CInstance started = provider.startInstance(start);
        assertEquals("ACTIVE", started.getInstanceStatus());
        assertEquals("RegionOne", started.getRegion());
        assertTrue(provider.rebootInstance(reboot));
    }

    @Test
    public void allocateResourceResizesToTheFlavorOfTheTriple() throws Exception {
        String id = boot("p-admin", "f-medium").getId();
        // The triple 4,8192,80 picks flavor f-large, named m1.large, for a server on f-medium. A
        // second call with the same triple is rejected because the flavor would not change.
        F2CInstance resized = provider.allocateResource(request("admin", "p-admin", "instanceId", id, "flavorId", "4,8192,80"), "vm");
        assertEquals("m1.large", resized.getInstanceType());
        assertEquals("f-large", client("p-admin").compute().servers().get(id).getFlavorId());
        assertRejected("same as the current type", () -> provider.allocateResource(request("admin", "p-admin", "instanceId", id, "flavorId", "4,8192,80"), "vm"));
    }

    @Test
    public void remoteConsoleUrl() throws Exception {
        String id = boot("p-demo", "f-small").getId();
        // The console URL ends in the URL-encoded text token= followed by the server id.
        assertTrue(provider.getRemoteConsoleUrl(request("member", "p-demo", "resourceId", id)).endsWith("token%3D" + id));
    }

    @Test
    public void terminateRemovesServerPortAndListedVolume() throws Exception {
        OSClient.OSClientV3 osClient = client("p-admin");
        String id = boot("p-admin", "f-small").getId();
        Volume kept = osClient.blockStorage().volumes().create(Builders.volume().name("kept").size(1).build());
        Volume gone = osClient.blockStorage().volumes().create(Builders.volume().name("gone").size(1).build());
        osClient.compute().servers().attachVolume(id, kept.getId(), null);
        osClient.compute().servers().attachVolume(id, gone.getId(), null);
        TerminateInstanceRequest terminate = new TerminateInstanceRequest();
        terminate.setCredential(credential("admin", "p-admin"));
        terminate.setInstanceId(id);
        // diskIds names only gone, so terminating must delete the server, its ports and gone,
        // while kept is detached and left AVAILABLE.
        terminate.setCustomData("{\"diskIds\":[\"" + gone.getId() + "\"]}");
        assertTrue(provider.terminateInstance(terminate));

        osClient = client("p-admin");
        assertNull(osClient.compute().servers().get(id));
        assertTrue(osClient.compute().servers().interfaces().list(id).isEmpty());
        assertNull(osClient.blockStorage().volumes().get(gone.getId()));
        assertEquals(Volume.Status.AVAILABLE, osClient.blockStorage().volumes().get(kept.getId()).getStatus());
        // A second terminate on the deleted server still returns true.
        assertTrue("a server that is gone counts as terminated", provider.terminateInstance(terminate));
    }

    @Test
    public void credentialIsCheckedAgainstIdentity() throws Exception {
        assertTrue(provider.validateCredential(credential("member", "p-dev")));
        // A wrong password is rejected, and so is the member credential scoped to p-admin.
        assertRejected("Failed to valid credential", () -> provider.validateCredential(credential("member", "p-dev").replace("member-secret", "wrong")));
        assertRejected("Failed to valid credential", () -> provider.validateCredential(credential("member", "p-admin")));
    }

    @Test
    public void launchConfigurationRejectsUnknownNetworkAndSecurityGroup() throws Exception {
        // This configuration names an existing network, security group and zone, so it passes
        // without an exception; each case below swaps in one unknown name.
        String ok = request("admin", "p-admin", "projectId", "p-admin", "role", "admin", "networkId", "net-private",
                "securityGroupNames", Collections.singletonList("default"), "availabilityZone", "nova");
        provider.validateLaunchInstanceConfiguration(ok);
        // The lambdas return null to fit assertRejected's Callable, because
        // validateLaunchInstanceConfiguration returns nothing.
        assertRejected("Network: nope not found", () -> {
            provider.validateLaunchInstanceConfiguration(ok.replace("net-private", "nope"));
            return null;
        });
        assertRejected("Security Group: [\"web\"] not found", () -> {
            // Matching with the quotes changes only the security-group entry. The credential is
            // embedded as an escaped JSON string, so its domainId value default is followed by a
            // backslash and is left alone.
            provider.validateLaunchInstanceConfiguration(ok.replace("\"default\"", "\"web\""));
            return null;
        });
        assertRejected("Availability Zone: elsewhere not found", () -> {
            provider.validateLaunchInstanceConfiguration(ok.replace("nova", "elsewhere"));
            return null;
        });
    }
}
