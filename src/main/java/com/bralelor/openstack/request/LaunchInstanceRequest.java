/*
 * Holds the parameters for launching one virtual machine and turns them into an openstack4j
 * ServerCreateBuilder. toServerCreateModel reads only the name, availability zone, image, network,
 * security groups and login credentials. The other fields are only stored and returned by the
 * accessors here. For a login user other than "administrator", the credentials are written into a
 * cloud-init script loaded from the classpath. That script is Base64-encoded into the builder's
 * user data.
 */
package com.bralelor.openstack.request;

import com.bralelor.sdk.PluginException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;

import org.apache.commons.codec.binary.Base64;
import org.openstack4j.api.Builders;
import org.openstack4j.model.compute.builder.ServerCreateBuilder;

public class LaunchInstanceRequest extends OpenStackRequest {

    private String vmName;
    private List<String> securityGroupNames;
    private String loginUser;
    private String loginPassword;
    private String flavorId;
    private String imageId;
    private String customUserData;
    private String networkId;
    private boolean hasFloatIp;
    private String ipAddress;
    private String availabilityZone;
    private String diskMount;
    private int diskSize;
    private boolean keepDiskWhenTerminate;
    private String hostname;
    private String role;
    private String projectId;

    private String diskType;

    private String ipType;

    public String getDiskType() {
        return diskType;
    }

    public void setDiskType(String diskType) {
        this.diskType = diskType;
    }

    private String ipV6Address;

    private String ipV6Mask;

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    public List<String> getSecurityGroupNames() {
        return securityGroupNames;
    }

    public void setSecurityGroupNames(List<String> securityGroupNames) {
        this.securityGroupNames = securityGroupNames;
    }

    public String getLoginUser() {
        return loginUser;
    }

    public void setLoginUser(String loginUser) {
        this.loginUser = loginUser;
    }

    public String getLoginPassword() {
        return loginPassword;
    }

    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    public String getFlavorId() {
        return flavorId;
    }

    public void setFlavorId(String flavorId) {
        this.flavorId = flavorId;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getCustomUserData() {
        return customUserData;
    }

    public void setCustomUserData(String customUserData) {
        this.customUserData = customUserData;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public boolean isHasFloatIp() {
        return hasFloatIp;
    }

    public void setHasFloatIp(boolean hasFloatIp) {
        this.hasFloatIp = hasFloatIp;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getAvailabilityZone() {
        return availabilityZone;
    }

    public void setAvailabilityZone(String availabilityZone) {
        this.availabilityZone = availabilityZone;
    }

    public String getDiskMount() {
        return diskMount;
    }

    public void setDiskMount(String diskMount) {
        this.diskMount = diskMount;
    }

    public int getDiskSize() {
        return diskSize;
    }

    public void setDiskSize(int diskSize) {
        this.diskSize = diskSize;
    }

    public boolean isKeepDiskWhenTerminate() {
        return keepDiskWhenTerminate;
    }

    public void setKeepDiskWhenTerminate(boolean keepDiskWhenTerminate) {
        this.keepDiskWhenTerminate = keepDiskWhenTerminate;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getIpType() {
        return ipType;
    }

    public void setIpType(String ipType) {
        this.ipType = ipType;
    }

    public String getIpV6Address() {
        return ipV6Address;
    }

    public void setIpV6Address(String ipV6Address) {
        this.ipV6Address = ipV6Address;
    }

    public String getIpV6Mask() {
        return ipV6Mask;
    }

    public void setIpV6Mask(String ipV6Mask) {
        this.ipV6Mask = ipV6Mask;
    }

    /**
     * 转换成 openstack4j 模型
     */
    public ServerCreateBuilder toServerCreateModel() throws PluginException {

        // Each optional value is added only when present. A null login user or password means
        // neither an admin password nor user data is set.
        ServerCreateBuilder builder = Builders.server();

        //userdata
        if (loginUser != null && loginPassword != null) {
            // The match is case-insensitive, so "Administrator" also takes this branch. The
            // password goes straight to the server as its admin password, and no cloud-init script
            // is built.
            if (loginUser.equalsIgnoreCase("administrator")) {
                builder.addAdminPass(loginPassword);
            } else {
                // Any other user gets the create_user.sh script, with the credentials substituted
                // and the result Base64 encoded.
                builder.userData(getCloudInitUserData());
            }
        }

        //虚机名称
        if (vmName == null || vmName.trim().length() == 0) {
            // Gives a missing or whitespace-only name a generated one, such as "i-3f2a9c1d" from
            // the first 8 characters of a random UUID. It is written back to the field, so
            // getVmName returns it and a second call reuses it.
            vmName = "i-" + UUID.randomUUID().toString().substring(0, 8);
        }
        builder.name(vmName);

        builder.availabilityZone(availabilityZone);

        //系统镜像
        builder.image(imageId);

        //子网/网络
        builder.networks(Collections.singletonList(networkId));

        // Asks for a config drive, so the instance can read its metadata and user data from an
        // attached drive rather than only from a metadata service.
        builder.configDrive(true);

        //安全组
        if (securityGroupNames != null && securityGroupNames.size() > 0) {
            for (String securityGroupName : securityGroupNames) {
                builder.addSecurityGroup(securityGroupName);
            }
        }
        return builder;
    }

    /**
     * Loads create_user.sh from the classpath and replaces every USER_NAME and USER_PASSWORD with
     * the login user and password. GROUP_NAME is also replaced with the login user, so the group
     * shares the user's name.
     */
    private String getCloudInitUserData() throws PluginException {
        String bootStrapCloudInitUserDataFileName = "create_user.sh";
        InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(bootStrapCloudInitUserDataFileName);
        String cloudInitBootstrapUserData = getContentFromStream(inputStream);
        // Matcher.quoteReplacement makes "$" and "\" in a password literal text; without it,
        // "pa$1" would be read as a group reference by replaceAll.
        cloudInitBootstrapUserData = cloudInitBootstrapUserData.replaceAll("USER_NAME", Matcher.quoteReplacement(this.loginUser))
                .replaceAll("USER_PASSWORD", Matcher.quoteReplacement(this.loginPassword)).replaceAll("GROUP_NAME", Matcher.quoteReplacement(this.loginUser));
        // The script is encoded as UTF-8 bytes before Base64, so non-ASCII credentials survive the
        // encoding.
        return Base64.encodeBase64String(cloudInitBootstrapUserData.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the whole stream as text, line by line, using the platform default charset.
     */
    private String getContentFromStream(final InputStream inputStream) throws PluginException {
        Reader reader = new InputStreamReader(inputStream);
        BufferedReader br = new BufferedReader(reader);
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            line = br.readLine();
            while (line != null) {
                // Each line is followed by "\n", so CRLF endings become LF and the result always
                // ends with a newline unless the stream is empty.
                sb.append(line).append("\n");
                line = br.readLine();
            }
        } catch (IOException e) {
            // A read failure is rethrown as a PluginException that carries the I/O message.
            throw new PluginException("读取文件内容出错!" + e.getMessage());
        } finally {
            // Errors raised while closing are ignored, so they never hide the content already read
            // or the PluginException above.
            try {
                reader.close();
                br.close();
            } catch (IOException ioe) {
            }
        }
        return sb.toString();
    }

}
