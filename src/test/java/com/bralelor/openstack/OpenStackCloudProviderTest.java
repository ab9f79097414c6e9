/*
 * Checks the provider jobs that only parse their input, and the ValidUtils launch rules, without
 * starting any cloud; VirtualMachineJobsTest reuses assertRejected.
 */
package com.bralelor.openstack;

import com.bralelor.openstack.utils.ValidUtils;
import com.bralelor.sdk.PluginException;
import com.bralelor.sdk.constants.InitMethod;
import com.bralelor.sdk.model.F2CInstanceSize;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The jobs that need no cloud. */
public class OpenStackCloudProviderTest {

    private final OpenStackCloudProvider provider = new OpenStackCloudProvider();

    /**
     * Passes only if the call throws PluginException with a message containing the given text. A
     * null text accepts any message, and a call that returns normally fails.
     */
    static void assertRejected(String message, Callable<?> call) throws Exception {
        try {
            call.call();
            fail("expected PluginException");
        } catch (PluginException e) {
            assertTrue(e.getMessage(), message == null || e.getMessage().contains(message));
        }
    }

    @Test
    public void supportedInitMethods() {
        assertEquals(Arrays.asList(InitMethod.ALLOCATE_IP, InitMethod.SET_HOSTNAME, InitMethod.SET_PASSWORD),
                provider.getSupportedInitMethod("{}"));
    }

    @Test
    public void instanceSizeAddsDataDiskAndRoundsMemoryToGb() throws Exception {
        // Flavor 2,4096,40 with diskSize 10 gives 2 CPUs, 4096/1024 = 4 GB of memory and 40 + 10 =
        // 50 GB of disk; a dash-separated flavor is rejected.
        F2CInstanceSize size = provider.getInstanceSizeInfo("{\"flavorId\":\"2,4096,40\",\"diskSize\":10}");
        assertEquals(2, size.getCpu());
        assertEquals(4, size.getMem());
        assertEquals(50, size.getDisk());
        assertRejected(null, () -> provider.getInstanceSizeInfo("{\"flavorId\":\"2-4096\"}"));
    }

    @Test
    public void deleteWithInstanceOptionsAndDiskSize() throws Exception {
        assertEquals("YES", provider.getDeleteWithInstance("{}").get(0).get("key"));
        assertEquals("NO", provider.getDeleteWithInstance("{}").get(1).get("value"));
        assertTrue(provider.checkDiskSize("{}"));
    }

    @Test
    public void launchRulesRejectBadInputBeforeAnyCloudCall() throws Exception {
        assertRejected("Password is required", () -> ValidUtils.password(null, " "));
        // A flavor with two parts instead of three is rejected.
        assertRejected("Failed to parse flavor", () -> ValidUtils.flavor(null, "2,4096"));
        assertRejected("IP is invalid", () -> ValidUtils.ipAddress(null, "10.0.0.300"));
        // 1001 GB is refused, so the accepted upper bound lies below 1001.
        assertRejected("1 GB - 1 TB", () -> ValidUtils.diskSize(null, 1001));
    }
}
