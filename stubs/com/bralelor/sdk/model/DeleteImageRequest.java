package com.bralelor.sdk.model;

/** Stand-in for the host's plug-in SDK, which no registry serves: only the members the plug-in calls. */
public class DeleteImageRequest extends Request {

    private String imageId;

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }
}
