/*
 * Starts one OpenStack cloud per test class and gives subclasses helpers for it: credential and
 * request JSON, openstack4j clients, and booted servers. The cloud is static and shared by every
 * test in the class, while each test instance gets its own provider.
 */
package com.bralelor.openstack;

import com.alibaba.fastjson.JSONObject;
import com.bralelor.openstack.request.OpenStackRequest;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.compute.Server;

import standin.OpenStackCloud;

/** Starts the OpenStack stand-in on a free port for a test class, with helpers to call it. */
public abstract class StandInCloud {

    static OpenStackCloud cloud;
    protected final OpenStackCloudProvider provider = new OpenStackCloudProvider();

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = OpenStackCloud.start(0, "127.0.0.1", 0);
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        cloud.stop();
    }

    static String credential(String user, String project) {
        return new JSONObject().fluentPut("endpoint", cloud.identityUrl()).fluentPut("userName", user)
                .fluentPut("password", user + "-secret").fluentPut("domainId", "default").fluentPut("projectId", project).toJSONString();
    }

    /**
     * Extra fields come as key, value pairs in order. An odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException. A repeated
     * key, credential included, keeps the last value.
     */
    static String request(String user, String project, Object... fields) {
        JSONObject json = new JSONObject().fluentPut("credential", credential(user, project));
        for (int i = 0; i < fields.length; i += 2) {
            json.put((String) fields[i], fields[i + 1]);
        }
        return json.toJSONString();
    }

    static OSClient.OSClientV3 client(String project) {
        OpenStackRequest request = new OpenStackRequest();
        // The member user is used for p-dev and admin for every other project.
        request.setCredential(credential("p-dev".equals(project) ? "member" : "admin", project));
        return request.getOpenStackClient();
    }

    /** Boots a server straight through openstack4j, with no waits. */
    static Server boot(String project, String flavorId) {
        return client(project).compute().servers().boot(Builders.server().name("vm-" + project).flavor(flavorId)
                .image("img-centos").networks(Collections.singletonList("net-private")).build());
    }
}
