package com.sytevia.common;

import com.androidquery.util.AQUtility;
import com.sytevia.R;

/**
 * Build flags and the addresses and keys of the services the app talks to. The addresses come from
 * the settings in res/values/settings.xml.
 */
public class EdoEnvironment {
    /** 0 phone, 1 phablet, 3 Gear. */
    public static final int BUILD_TYPE = 0;
    /** Build flavour flag that marks cards as premium. */
    public static final boolean IS_PPREMIUM = false;

    private static String setting(int id) {
        return AQUtility.getContext().getString(id);
    }

    public static String getServerUrl() {
        return setting(R.string.edo_server_url);
    }

    public static String getServiceUrl() {
        return getServerUrl();
    }

    public static String getContactUrl() {
        return getServerUrl();
    }

    public static String getWebAppUrl() {
        return getServerUrl();
    }

    public static String getTaskTypeIconUrl() {
        return getWebAppUrl() + "/images/doit/";
    }

    public static String getReportErrorURL() {
        return getServerUrl();
    }

    public static String getReportAppInstallURL() {
        return getServerUrl() + "/misc/appInstall";
    }

    public static String getEdoKey() {
        return setting(R.string.edo_key);
    }

    public static String getEdoSecurityKey() {
        return setting(R.string.edo_security_key);
    }

    public static String getFBAppId() {
        return setting(R.string.fb_app_id);
    }

    public static String getDropboxAppKey() {
        return setting(R.string.dropbox_app_key);
    }

    public static String getDropboxAppSecret() {
        return setting(R.string.dropbox_app_secret);
    }

    public static String getHockeyAppId() {
        return setting(R.string.hockey_app_id);
    }

    public static String getMixpanelToken() {
        return setting(R.string.mixpanel_token);
    }
}
