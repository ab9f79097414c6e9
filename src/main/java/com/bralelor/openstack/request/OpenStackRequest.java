/*
 * Builds authenticated Identity v3 clients from the request's credential, parsing it and
 * authenticating anew on each call, and finds the project that owns a server or volume. Both
 * search methods share one loop. It lists the user's projects through a default-scoped client,
 * then authenticates once per project in listing order. It returns the first client whose lookup
 * finds the resource.
 */
package com.bralelor.openstack.request;

import com.alibaba.fastjson.JSONObject;
import com.bralelor.openstack.utils.OpenStackUtils;
import com.bralelor.sdk.PluginException;
import com.bralelor.sdk.model.Request;

import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.common.Identifier;
import org.openstack4j.model.identity.v3.Project;
import org.openstack4j.openstack.OSFactory;

/**
 * The credential is JSON: {"endpoint","userName","password","domainId","projectId"}. The projectId is
 * the project a client with no project argument is scoped to. No client is kept in a field, so the
 * request can be written back to JSON.
 */
public class OpenStackRequest extends Request {

    public OSClient.OSClientV3 getOpenStackClient() {
        return getOpenStackClient(null);
    }

    /**
     * A null or blank projectId falls back to the credential's projectId, so
     * getOpenStackClient("") scopes the same as getOpenStackClient(). Nothing is cached, so every
     * call costs a fresh authentication.
     */
    public OSClient.OSClientV3 getOpenStackClient(String projectId) {
        JSONObject credential = JSONObject.parseObject(getCredential());
        OSClient.OSClientV3 osClient = OSFactory.builderV3()
                .endpoint(credential.getString("endpoint"))
                .credentials(credential.getString("userName"), credential.getString("password"), Identifier.byId(credential.getString("domainId")))
                .scopeToProject(Identifier.byId(StringUtils.isBlank(projectId) ? credential.getString("projectId") : projectId))
                .authenticate();
        // The region is applied only when non-blank; otherwise the client is returned as
        // authenticated.
        if (StringUtils.isNotBlank(getRegionId())) {
            osClient.useRegion(getRegionId());
        }
        return osClient;
    }

    public OSClient.OSClientV3 searchOpenStackClientByInstanceId(String instanceId) throws PluginException {
        return searchOpenStackClient(osClient -> osClient.compute().servers().get(instanceId) != null,
                String.format("Virtual machine: %s not found", instanceId));
    }

    public OSClient.OSClientV3 searchOpenStackClientByVolumeId(String volumeId) throws PluginException {
        return searchOpenStackClient(osClient -> osClient.blockStorage().volumes().get(volumeId) != null,
                String.format("Volume: %s not found", volumeId));
    }

    private OSClient.OSClientV3 searchOpenStackClient(Predicate<OSClient.OSClientV3> holds, String notFound) throws PluginException {
        // Costs one authentication for the listing plus one per project tried: with three projects
        // and the resource in the last, four clients are built. With no match, or no projects, the
        // PluginException carries notFound.
        for (Project project : OpenStackUtils.getUserProjects(getOpenStackClient())) {
            OSClient.OSClientV3 osClient = getOpenStackClient(project.getId());
            if (holds.test(osClient)) {
                return osClient;
            }
        }
        throw new PluginException(notFound);
    }
}
