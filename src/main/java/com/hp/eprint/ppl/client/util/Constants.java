package com.hp.eprint.ppl.client.util;

/**
 * Values shared across the application.
 */
public class Constants {

    public static final String LOG_TAG = "PrintClient";

    /** Query parameters of an activation link that carry the code; the first wins. */
    public static final String ACTIVATION_TAG = "activation";
    public static final String AUTHENTICATION_CODE = "code";

    /** Local broadcast sent when an account is activated, with STATUS. */
    public static final String AUTENTICATION_MUTE = "com.hp.eprint.ppl.client.AUTENTICATION_MUTE";
    /** Local broadcast sent when the GOOD policy changes, with STATUS. */
    public static final String GOOD_ONUPDATEPOLICY = "com.hp.eprint.ppl.client.GOOD_ONUPDATEPOLICY";
    public static final String STATUS = "STATUS";
    public static final String SUCCESS = "SUCCESS";

    /** The button a screen shows in its top bar beside the home button. */
    public enum TopBarButton {
        NONE, SETTINGS
    }

    /** The store the application is published in. */
    public enum ApplicationMarketName {
        CANONICAL, GOOD
    }
}
