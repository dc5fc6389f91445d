package com.hp.eprint.ppl.client.data.application;

/**
 * Where the application is offered.
 */
public class ApplicationInfo {

    private final String packageName;

    public ApplicationInfo(String packageName) {
        this.packageName = packageName;
    }

    /**
     * @param type 2 for the market app's page, 1 for the store's web page
     */
    public String getApplicationUrl(int type) {
        switch (type) {
            case 2:
                return "market://details?id=" + packageName;
            case 1:
                return "https://play.google.com/store/apps/details?id=" + packageName;
            default:
                return null;
        }
    }
}
