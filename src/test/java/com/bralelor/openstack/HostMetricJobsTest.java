/*
 * Checks the provider's host, data store, capacity, performance metric, disk metric and script
 * jobs against the StandInCloud environment. Tests seed state with raw clients, booting servers,
 * creating volumes and posting telemetry samples through post. They then compare the provider's
 * figures with values recomputed from that state, such as allocated volume space and used vCPUs,
 * so those expectations follow whatever the shared cloud already holds. The last test drives
 * JSchSshClient directly.
 */
package com.bralelor.openstack;

import com.bralelor.openstack.utils.JSchSshClient;
import com.bralelor.sdk.model.F2CCapacity;
import com.bralelor.sdk.model.F2CDataStore;
import com.bralelor.sdk.model.F2CDatastoreMetric;
import com.bralelor.sdk.model.F2CDiskMetric;
import com.bralelor.sdk.model.F2CEntityPerfMetric;
import com.bralelor.sdk.model.F2CHost;
import com.bralelor.sdk.model.GetDiskMetricRequest;
import com.bralelor.sdk.model.GetMetricsRequest;
import com.bralelor.sdk.model.Request;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.compute.Server;
import org.openstack4j.model.compute.ext.Hypervisor;
import org.openstack4j.model.telemetry.MeterSample;
import org.openstack4j.model.storage.block.Volume;
import org.openstack4j.openstack.telemetry.domain.CeilometerMeterSample;

import static com.bralelor.openstack.OpenStackCloudProviderTest.assertRejected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The host, capacity, metric and script jobs against the OpenStack stand-in. */
public class HostMetricJobsTest extends StandInCloud {

    /**
     * Starting with 1024L makes every product long: 1000 * GB is 1,073,741,824,000, well past the
     * int limit of 2,147,483,647.
     */
    static final long GB = 1024L * 1024 * 1024;

    /**
     * Parses the JSON from request(user, project) into a typed SDK request, so jobs taking
     * Request, GetMetricsRequest or GetDiskMetricRequest share one builder.
     */
    static <T extends Request> T sdkRequest(String user, String project, Class<T> type) {
        return new Gson().fromJson(request(user, project), type);
    }

    /**
     * Posts one Ceilometer sample per given value, all under the same resource id and meter; the
     * tests expect the provider to average them.
     */
    static void post(String project, String meter, String resourceId, float... volumes) {
        List<MeterSample> samples = new ArrayList<>();
        for (float volume : volumes) {
            CeilometerMeterSample sample = new CeilometerMeterSample();
            sample.setResourceId(resourceId);
            sample.setCounterVolume(volume);
            samples.add(sample);
        }
        client(project).telemetry().meters().putSamples(samples, meter);
    }

    /**
     * The admin must see compute-1 and compute-2 in that order, with the ironic hypervisor left
     * out, while a member gets an empty list rather than an error.
     */
    @Test
    public void hostsSkipIronicAndAreAdminOnly() throws Exception {
        List<String> names = provider.getF2CHosts(sdkRequest("admin", "p-admin", Request.class)).stream()
                .map(F2CHost::getHostName).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("compute-1", "compute-2"), names);
        assertTrue(provider.getF2CHosts(sdkRequest("member", "p-demo", Request.class)).isEmpty());
    }

    /**
     * allocated sums the volume sizes of p-admin and p-demo after a 30 GB volume is added, and the
     * single pool must report 1000 GB with 1000 - allocated free. The metrics must list three
     * stores, among them compute-1 and the pool, in bytes: compute-1's 500 GB becomes 500 * GB.
     */
    @Test
    public void dataStoresAndTheirMetricsInBytes() throws Exception {
        client("p-admin").blockStorage().volumes().create(Builders.volume().name("v").size(30).build());
        int allocated = client("p-admin").blockStorage().volumes().list().stream().mapToInt(Volume::getSize).sum()
                + client("p-demo").blockStorage().volumes().list().stream().mapToInt(Volume::getSize).sum();
        List<F2CDataStore> stores = provider.getF2CDataStores(sdkRequest("admin", "p-admin", Request.class));
        assertEquals(1, stores.size());
        assertEquals("storage@lvm#lvm", stores.get(0).getDataStoreName());
        assertEquals(1000, stores.get(0).getCapacity());
        assertEquals(1000 - allocated, stores.get(0).getFreeSpace());

        Map<String, F2CDatastoreMetric> metrics = provider.getF2CDatastoreMetrics(sdkRequest("admin", "p-admin", GetMetricsRequest.class))
                .stream().collect(Collectors.toMap(F2CDatastoreMetric::getDatastoreName, m -> m));
        assertEquals(3, metrics.size());
        assertEquals(500 * GB, metrics.get("compute-1").getDataStoreTotalSpace());
        assertEquals(1000 * GB, metrics.get("storage@lvm#lvm").getDataStoreTotalSpace());
        assertEquals((1000 - allocated) * GB, metrics.get("storage@lvm#lvm").getDataStoreFreeSize());
    }

    /**
     * cpuUsed sums used vCPUs over non-ironic hypervisors after an f-large server boots. The
     * expected totals are plain arithmetic: 16 * 4 + 8 = 72 vCPUs and 65536 * 1.5 + 32768 = 131072
     * MB. The percentage is rounded: with cpuUsed 12, 1200 / 72 = 16.67 gives 17 used and 83
     * unused. A member is refused.
     */
    @Test
    public void capacityAppliesAllocationRatiosAndRoundsPercentages() throws Exception {
        boot("p-admin", "f-large");
        int cpuUsed = 0;
        for (Hypervisor hypervisor : client("p-admin").compute().hypervisors().list()) {
            cpuUsed += "ironic".equals(hypervisor.getType()) ? 0 : hypervisor.getVirtualUsedCPU();
        }
        assertTrue(provider.isSupportSetThreshold());
        F2CCapacity capacity = provider.getCapacity(request("admin", "p-admin"));
        assertEquals(16 * 4 + 8, capacity.getCpuTotal(), 0);
        assertEquals(65536 * 1.5 + 32768, capacity.getMemTotal(), 0);
        assertEquals(1000, capacity.getStorageTotal());
        assertEquals(cpuUsed, capacity.getCpuUsed(), 0);
        assertEquals(Math.round(cpuUsed * 100.0 / 72), capacity.getCpuUsedPercentage());
        assertEquals(100 - capacity.getCpuUsedPercentage(), capacity.getCpuUnUsedPercentage());
        assertRejected("Non-administrators cannot get capacity information", () -> provider.getCapacity(request("member", "p-demo")));
    }

    /**
     * Samples for the measured server must average per meter: cpu_util 0.25 and 0.75 give 0.5,
     * reported as 50.0 percent; incoming 100 and 300 give 200; outgoing 50 stays 50. Network
     * meters are keyed by a tap name built from the instance name, the server id and the first 11
     * characters of the first port id. The quiet server, with no samples, is absent, and the
     * member pass must return only its own sampled server.
     */
    @Test
    public void perfMetricsAverageTheSamplesOfEachServer() throws Exception {
        Server measured = boot("p-admin", "f-small");
        String quiet = boot("p-admin", "f-small").getId();
        OSClient.OSClientV3 osClient = client("p-admin");
        String tap = osClient.compute().servers().get(measured.getId()).getInstanceName() + "-" + measured.getId() + "-tap"
                + osClient.compute().servers().interfaces().list(measured.getId()).get(0).getPortId().substring(0, 11);
        post("p-admin", "cpu_util", measured.getId(), 0.25f, 0.75f);
        post("p-admin", "memory.usage", measured.getId(), 1024);
        post("p-admin", "network.incoming.bytes.rate", tap, 100, 300);
        post("p-admin", "network.outgoing.bytes.rate", tap, 50);

        Map<String, F2CEntityPerfMetric> metrics = provider.getF2CPerfMetricList(sdkRequest("admin", "p-admin", GetMetricsRequest.class))
                .stream().collect(Collectors.toMap(F2CEntityPerfMetric::getCloudUniqueId, m -> m));
        F2CEntityPerfMetric metric = metrics.get(measured.getId());
        assertEquals(50.0, metric.getCpuUsage(), 0.001);
        assertEquals(5000, metric.getMemoryUsage());
        assertEquals(200, metric.getBytesReceivedPerSecond());
        assertEquals(50, metric.getBytesTransmittedPerSecond());
        assertEquals("poweredOn", metric.getPowerState());
        assertTrue("a server with no samples is left out", !metrics.containsKey(quiet));

        boot("p-dev", "f-small"); // no samples, hence no telemetry resource: the member's pass skips it before own
        Server own = boot("p-dev", "f-small");
        osClient = client("p-dev");
        String memberTap = osClient.compute().servers().get(own.getId()).getInstanceName() + "-" + own.getId() + "-tap"
                + osClient.compute().servers().interfaces().list(own.getId()).get(0).getPortId().substring(0, 11);
        post("p-dev", "cpu_util", own.getId(), 0.5f);
        post("p-dev", "network.incoming.bytes.rate", memberTap, 64);
        List<F2CEntityPerfMetric> member = provider.getF2CPerfMetricList(sdkRequest("member", "p-dev", GetMetricsRequest.class));
        assertEquals(1, member.size());
        assertEquals(64, member.get(0).getBytesReceivedPerSecond());
    }

    /**
     * Deleting the bare server's first port leaves it without that interface. It must still be
     * reported with its CPU figure and zero received bytes, and the server booted after it must
     * not be lost.
     */
    @Test
    public void perfMetricsKeepAServerWithNoInterfacesAndTheServersAfterIt() throws Exception {
        String bare = boot("p-admin", "f-small").getId();
        String next = boot("p-admin", "f-small").getId();
        OSClient.OSClientV3 osClient = client("p-admin");
        osClient.networking().port().delete(osClient.compute().servers().interfaces().list(bare).get(0).getPortId());
        post("p-admin", "cpu_util", bare, 0.5f);
        post("p-admin", "cpu_util", next, 0.5f);
        Map<String, F2CEntityPerfMetric> metrics = provider.getF2CPerfMetricList(sdkRequest("admin", "p-admin", GetMetricsRequest.class))
                .stream().collect(Collectors.toMap(F2CEntityPerfMetric::getCloudUniqueId, m -> m));
        assertEquals(50.0, metrics.get(bare).getCpuUsage(), 0.001);
        assertEquals(0, metrics.get(bare).getBytesReceivedPerSecond());
        assertEquals(50.0, metrics.get(next).getCpuUsage(), 0.001);
    }

    /**
     * Disk samples are posted under the server id, so the attached volume's metric comes from its
     * server. Write rates 2048 and 4096 average to 3072, one read-request sample gives 12, and the
     * unsampled read rate is 0. The timepoint is echoed back, and the unattached volume yields
     * null.
     */
    @Test
    public void diskMetricOfAnAttachedVolume() throws Exception {
        OSClient.OSClientV3 osClient = client("p-demo");
        String server = boot("p-demo", "f-small").getId();
        String attached = osClient.blockStorage().volumes().create(Builders.volume().name("a").size(1).build()).getId();
        String loose = osClient.blockStorage().volumes().create(Builders.volume().name("l").size(1).build()).getId();
        osClient.compute().servers().attachVolume(server, attached, null);
        post("p-demo", "disk.write.bytes.rate", server, 2048, 4096);
        post("p-demo", "disk.read.requests.rate", server, 12);

        GetDiskMetricRequest request = sdkRequest("member", "p-demo", GetDiskMetricRequest.class);
        request.setDiskId(attached);
        request.setTimepoint(1700000000000L);
        F2CDiskMetric metric = provider.getF2CDiskMetric(request);
        assertEquals(3072, metric.getBPSWrite(), 0);
        assertEquals(12, metric.getIOPSRead(), 0);
        assertEquals(0, metric.getBPSRead(), 0);
        assertEquals(1700000000000L, (long) metric.getTimepoint());
        request.setDiskId(loose);
        assertNull(provider.getF2CDiskMetric(request));
    }

    /**
     * The script is sent Base64-encoded and run over SSH on the cloud's SSH port; the shell
     * evaluates $((6 * 7)), so the temp file must hold 42.
     */
    @Test
    public void executeScriptRunsTheScriptOnTheGuest() throws Exception {
        String server = boot("p-dev", "f-small").getId();
        Path out = Files.createTempFile("script", ".out");
        String script = "echo $((6 * 7)) > " + out + "\n";
        provider.executeScript(request("member", "p-dev", "resourceId", server, "loginPort", cloud.sshPort(), "loginUser", "root",
                "loginPassword", "guest-secret", "script", Base64.encodeBase64String(script.getBytes(StandardCharsets.UTF_8))));
        assertEquals("42", new String(Files.readAllBytes(out), StandardCharsets.UTF_8).trim());
        Files.delete(out);
    }

    /**
     * System.err is swapped for a stream that records close(). Two commands run on one client:
     * runCommand returns the output with its exit status appended, and runCommandWithExitStatus
     * returns the output, status 3 and no exception. The finally block closes the client and
     * restores System.err before the test asserts that it was never closed.
     */
    @Test
    public void sshClientKeepsItsSessionAndStandardErrorAcrossCommands() throws Exception {
        boolean[] closed = {false};
        PrintStream err = System.err;
        System.setErr(new PrintStream(new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        }));
        JSchSshClient client = new JSchSshClient("127.0.0.1", cloud.sshPort(), "root", "guest-secret");
        try {
            assertEquals("one\nexit-status: 0", client.runCommand("echo one"));
            JSchSshClient.SshCommandResult result = client.runCommandWithExitStatus("echo two; exit 3");
            assertNull(result.getException());
            assertEquals("two\nexit-status: 3", result.getOutput());
            assertEquals(3, (int) result.getExitStatus());
        } finally {
            client.close();
            System.setErr(err);
        }
        assertFalse("standard error stays open", closed[0]);
    }
}
