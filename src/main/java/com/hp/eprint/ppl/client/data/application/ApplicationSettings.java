/*
 * Holds the settings the application saves as XML through the Simple framework: the application
 * and OS versions that make up the user agent, the list of server accounts, the enterprise SSL
 * state, and flags and times for dialogs, buttons and intro screens. Members marked required=false
 * may be missing from the XML, while the others must be present when it is read back. Field
 * initializers give the values a new instance starts with.
 */
package com.hp.eprint.ppl.client.data.application;

import com.hp.epe.security.network.UserSslState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The application's saved settings.
 */
@Root
public class ApplicationSettings {

    /**
     * Set by the two-argument constructor or by replaceApplicationVersion, and null until one of
     * them runs on an instance made with the no-argument constructor.
     */
    @Element(required = false)
    private String applicationVersion;

    @Element(required = false)
    private String userAgentOSVersion;

    /**
     * Starts empty and is never replaced by this class's methods, so getServerInfos and add work
     * on the same list.
     */
    @ElementList(required = false)
    private List<ServerInfo> serverInfos = new ArrayList<ServerInfo>();

    /**
     * A required element, so it must be non-null when the settings are written; it starts at none,
     * the same value cleanEnterpriseSSLState sets.
     */
    @Element
    private UserSslState enterpriseSSLState = UserSslState.none;

    @Element
    private boolean termsOfUserAccepted;

    @Element
    private long lastSync;

    @Element
    private boolean rateDialogAlreadyShown;

    @Element(required = false)
    private Date rateDialogDateShown;

    @Element
    private boolean buttonEnableEnterprise;

    @Element
    private boolean buttonEnablePPL;

    @Element
    private boolean hasAuthenticationScreenBeenShown;

    /**
     * Unlike the other flags, this one and showHPACIntro start true and stay true until set false.
     */
    @Element
    private boolean showInitialSplash = true;

    @Element
    private boolean showHPACIntro = true;

    /**
     * The Simple framework creates the object with this constructor before filling fields from
     * XML, so a field with no element keeps its initial value.
     */
    public ApplicationSettings() {
    }

    public ApplicationSettings(String applicationVersion, String userAgentOSVersion) {
        this.applicationVersion = applicationVersion;
        this.userAgentOSVersion = userAgentOSVersion;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void replaceApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getUserAgentOSVersion() {
        return userAgentOSVersion;
    }

    public void replaceUserAgentOSVersion(String userAgentOSVersion) {
        this.userAgentOSVersion = userAgentOSVersion;
    }

    /**
     * Joins the two versions into one string: 3.1 and 10 give PrintClient/3.1 (Android 10), and a
     * null version appears as the text null.
     */
    public String getUserAgent() {
        return "PrintClient/" + applicationVersion + " (Android " + userAgentOSVersion + ")";
    }

    /**
     * Returns the list itself rather than a copy, so changes made through it are part of what gets
     * saved.
     */
    public List<ServerInfo> getServerInfos() {
        return serverInfos;
    }

    /**
     * Appends without checking whether the server is already listed.
     */
    public void add(ServerInfo serverInfo) {
        serverInfos.add(serverInfo);
    }

    public UserSslState getEnterpriseSSLState() {
        return enterpriseSSLState;
    }

    public void setEnterpriseSSLState(UserSslState enterpriseSSLState) {
        this.enterpriseSSLState = enterpriseSSLState;
    }

    public void cleanEnterpriseSSLState() {
        enterpriseSSLState = UserSslState.none;
    }

    public boolean isTermsOfUserAccepted() {
        return termsOfUserAccepted;
    }

    public void setTermsOfUserAccepted(boolean termsOfUserAccepted) {
        this.termsOfUserAccepted = termsOfUserAccepted;
    }

    public long getLastSync() {
        return lastSync;
    }

    public void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }

    public boolean getRateDialogAlreadyShown() {
        return rateDialogAlreadyShown;
    }

    public void setRateDialogAlreadyShown(boolean rateDialogAlreadyShown) {
        this.rateDialogAlreadyShown = rateDialogAlreadyShown;
    }

    public Date getRateDialogDateShown() {
        return rateDialogDateShown;
    }

    public void setRateDialogDateShown(Date rateDialogDateShown) {
        this.rateDialogDateShown = rateDialogDateShown;
    }

    public boolean isButtonEnableEnterprise() {
        return buttonEnableEnterprise;
    }

    public void setButtonEnableEnterprise(boolean buttonEnableEnterprise) {
        this.buttonEnableEnterprise = buttonEnableEnterprise;
    }

    public boolean isButtonEnablePPL() {
        return buttonEnablePPL;
    }

    public void setButtonEnablePPL(boolean buttonEnablePPL) {
        this.buttonEnablePPL = buttonEnablePPL;
    }

    public boolean getHasAuthenticationScreenBeenShown() {
        return hasAuthenticationScreenBeenShown;
    }

    public void setHasAuthenticationScreenBeenShown(boolean hasAuthenticationScreenBeenShown) {
        this.hasAuthenticationScreenBeenShown = hasAuthenticationScreenBeenShown;
    }

    public boolean isShowInitialSplash() {
        return showInitialSplash;
    }

    public void setShowInitialSplash(boolean showInitialSplash) {
        this.showInitialSplash = showInitialSplash;
    }

    public boolean getShowHPACIntro() {
        return showHPACIntro;
    }

    public void setShowHPACIntro(boolean showHPACIntro) {
        this.showHPACIntro = showHPACIntro;
    }
}
