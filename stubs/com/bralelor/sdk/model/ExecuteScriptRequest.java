/*
 * Plain holder for a script request's resource id, login port, user, password and script text.
 */
package com.bralelor.sdk.model;

/** Stand-in for the host's plug-in SDK, which no registry serves: only the members the plug-in calls. */
public class ExecuteScriptRequest extends Request {

    private String resourceId;

    private int loginPort;

    private String loginUser;

    private String loginPassword;

    private String script;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public int getLoginPort() {
        return loginPort;
    }

    public void setLoginPort(int loginPort) {
        this.loginPort = loginPort;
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

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
