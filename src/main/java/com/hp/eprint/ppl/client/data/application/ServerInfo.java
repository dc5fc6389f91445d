/*
 * One server account saved as XML through the Simple framework: its type, base URL, user email and
 * token, each allowed to be missing, plus a required activation status.
 */
package com.hp.eprint.ppl.client.data.application;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One server account: activation status -1 none yet, 0 activation asked, 1 activated.
 */
@Root
public class ServerInfo {

    @Element(required = false)
    private String type;

    @Element(required = false)
    private String baseURL;

    @Element(required = false)
    private String userEmail;

    @Element(required = false)
    private String token;

    /**
     * Required, so it must be present when read; a new account starts at -1 until
     * setActivationStatus moves it to 0 or 1.
     */
    @Element
    private int activationStatus = -1;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getActivationStatus() {
        return activationStatus;
    }

    public void setActivationStatus(int activationStatus) {
        this.activationStatus = activationStatus;
    }
}
