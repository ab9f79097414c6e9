package com.bralelor.sdk.model;

/** Stand-in for the host's plug-in SDK, which no registry serves: only the members the plug-in calls. */
public class CreateImageRequest extends Request {

    private String instanceId;

    private String imageName;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
}
