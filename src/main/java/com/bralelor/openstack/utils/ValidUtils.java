/*
 * Static checks for instance launch parameters. Each public method builds an anonymous Validator
 * or ListValidator and calls it at once. A passing check returns ValidResult.success(), and a
 * failing one throws PluginException with a readable message. Password, flavor, network and
 * security groups are required. The image, IP address, availability zone and disk size are checked
 * only when given. The network, project, image, security group, zone and disk checks query
 * OpenStack through the OSClient.
 */
package com.bralelor.openstack.utils;

import com.bralelor.openstack.OpenStackCloudProvider;
import com.bralelor.openstack.internal.ListValidator;
import com.bralelor.openstack.internal.ValidResult;
import com.bralelor.openstack.internal.Validator;
import com.bralelor.sdk.PluginException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.compute.Image;
import org.openstack4j.model.compute.ext.AvailabilityZone;
import org.openstack4j.model.identity.v3.Project;
import org.openstack4j.model.identity.v3.Role;
import org.openstack4j.model.identity.v3.User;
import org.openstack4j.model.network.Network;
import org.openstack4j.model.network.SecurityGroup;

public class ValidUtils {

    static private String ipRegex = "((?:(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))))";
    static private Pattern pattern = Pattern.compile(ipRegex);

    /**
     * Fails only when the password is null, empty or whitespace; the client is not used.
     */
    public static ValidResult password(OSClient osClient, String password) throws PluginException {
        return new Validator<String>() {
            @Override
            public ValidResult valid(OSClient osClient, String password) throws PluginException {
                if (StringUtils.isBlank(password)) {
                    throw new PluginException("Password is required");
                }
                return ValidResult.success();
            }
        }.valid(osClient, password);
    }


    public static ValidResult flavor(OSClient osClient, String flavorId) throws PluginException {
        return new Validator<String>() {
            @Override
            public ValidResult valid(OSClient osClient, String flavorId) throws PluginException {
                if (StringUtils.isBlank(flavorId)) {
                    throw new PluginException("Flavor is required");
                }
                // The ID must contain OpenStackCloudProvider.FLAVOR_SPLIT and split into exactly
                // three parts. Because String.split drops trailing empty parts, an ID ending in
                // the separator yields fewer parts and fails.
                if (flavorId.contains(OpenStackCloudProvider.FLAVOR_SPLIT) && flavorId.split(OpenStackCloudProvider.FLAVOR_SPLIT).length == 3) {
                    return ValidResult.success();
                }
                throw new PluginException("Failed to parse flavor: " + flavorId);
            }
        }.valid(osClient, flavorId);
    }

    public static ValidResult project(OSClient osClient, String projectId) throws PluginException {
        return new Validator<String>() {
            @Override
            public ValidResult valid(OSClient osClient, String projectId) throws PluginException {
                // Needs an Identity v3 client; the cast throws ClassCastException for any other
                // OSClient.
                OSClient.OSClientV3 osClientV3 = OSClient.OSClientV3.class.cast(osClient);
                Project project = osClientV3.identity().projects().get(projectId);
                if (project == null) {
                    throw new PluginException(String.format("Project: %s not found", projectId));
                }
                User user = osClientV3.getToken().getUser();
                // Looks up the roles held in the project by the user behind the client's token.
                List<? extends Role> roles = osClientV3.identity().users().listProjectUserRoles(user.getId(), projectId);
                if (!CollectionUtils.isEmpty(roles)) {
                    boolean admin = false;
                    for (Role role : roles) {
                        // Role names are compared without case, so "Admin" counts; no roles at
                        // all, or none named admin, ends in the exception below.
                        if ("admin".equalsIgnoreCase(role.getName())) {
                            admin = true;
                            break;
                        }
                    }
                    if (admin) {
                        return ValidResult.success();
                    }
                }
                throw new PluginException(String.format("User: %s have no admin permission in project: %s", user.getName(), projectId));
            }
        }.valid(osClient, projectId);
    }

    public static ValidResult image(OSClient osClient, String imageId) throws PluginException {
        return new Validator<String>() {
            @Override
            public ValidResult valid(OSClient osClient, String imageId) throws PluginException {
                // A blank image ID is accepted without any lookup; otherwise the image must exist
                // in Compute.
                if (StringUtils.isNoneBlank(imageId)) {
                    Image image = osClient.compute().images().get(imageId);
                    if (image == null) {
                        throw new PluginException(String.format("Image: %s not found", imageId));
                    }
                }
                return ValidResult.success();
            }
        }.valid(osClient, imageId);
    }

    public static ValidResult network(OSClient osClient, String networkId) throws PluginException {
        return new Validator<String>() {
            @Override
            public ValidResult valid(OSClient osClient, String networkId) throws PluginException {
                // The network ID is required, and the network must also be found through the
                // Networking service.
                if (StringUtils.isBlank(networkId)) {
                    throw new PluginException("Network ID is required");
                }
                Network network = osClient.networking().network().get(networkId);
                if (network == null) {
                    throw new PluginException(String.format("Network: %s not found", networkId));
                }
                return ValidResult.success();
            }
        }.valid(osClient, networkId);
    }

    public static ValidResult ipAddress(OSClient osClient, String ipAddress) throws PluginException {
        return new Validator<String>() {
            @Override
            public ValidResult valid(OSClient osClient, String ipAddress) throws PluginException {
                // Null passes, but an empty string fails the pattern.
                if (ipAddress != null && !pattern.matcher(ipAddress).matches()) {
                    throw new PluginException("IP is invalid");
                }
                return ValidResult.success();
            }
        }.valid(osClient, ipAddress);
    }

    public static ValidResult securityGroups(OSClient osClient, List<String> securityGroups) throws PluginException {
        return new ListValidator<String>() {
            @Override
            public ValidResult valid(OSClient osClient, List<String> securityGroups) throws PluginException {
                if (CollectionUtils.isEmpty(securityGroups)) {
                    throw new PluginException("Security Group is required");
                }
                // Collects the names of all security groups visible to the client; requested
                // groups are matched by name, not by ID.
                List<? extends SecurityGroup> groups = osClient.networking().securitygroup().list();
                List<String> groupNames = new ArrayList<>();
                for (SecurityGroup securityGroup : groups) {
                    groupNames.add(securityGroup.getName());
                }
                List<String> error = new ArrayList<>();
                // Every requested name not found is collected, so one exception reports them all,
                // including repeats.
                for (String each : securityGroups) {
                    if (!groupNames.contains(each)) {
                        error.add(each);
                    }
                }

                if (!CollectionUtils.isEmpty(error)) {
                    // The missing names are shown as a JSON array, for example ["web","db"].
                    throw new PluginException(String.format("Security Group: %s not found", new Gson().toJson(error)));
                }
                return ValidResult.success();
            }
        }.valid(osClient, securityGroups);
    }

    public static ValidResult availabilityZone(OSClient osClient, String availabilityZone) throws PluginException {
        return new Validator<String>() {
            @Override
            public ValidResult valid(OSClient osClient, String availabilityZone) throws PluginException {
                // A blank zone is accepted; otherwise it must equal, case-sensitively, the name of
                // one of the zones Compute lists.
                if (!StringUtils.isBlank(availabilityZone)) {
                    List<? extends AvailabilityZone> zones = osClient.compute().zones().list();
                    boolean validZone = false;
                    for (AvailabilityZone zone : zones) {
                        if (availabilityZone.equals(zone.getZoneName())) {
                            validZone = true;
                            break;
                        }
                    }
                    if (!validZone) {
                        throw new PluginException(String.format("Availability Zone: %s not found", availabilityZone));
                    }
                }
                return ValidResult.success();
            }
        }.valid(osClient, availabilityZone);
    }

    public static ValidResult diskSize(OSClient osClient, Integer diskSize) throws PluginException {
        return new Validator<Integer>() {
            @Override
            public ValidResult valid(OSClient osClient, Integer diskSize) throws PluginException {
                // Zero or a negative size means no data disk and skips the checks. Sizes 1 to 1000
                // pass the range check, and 1500 is rejected.
                if (diskSize > 0) {
                    if (diskSize > 1000) {
                        throw new PluginException("Data disk capacity range from 1 GB - 1 TB!");
                    }
                    try {
                        // Listing volumes only checks that Block Storage can be reached; any
                        // failure is reported as the data disk being unusable.
                        osClient.blockStorage().volumes().list();
                    } catch (Exception e) {
                        throw new PluginException("Unable to use data disk!");
                    }
                }
                return ValidResult.success();
            }
        }.valid(osClient, diskSize);
    }
}
