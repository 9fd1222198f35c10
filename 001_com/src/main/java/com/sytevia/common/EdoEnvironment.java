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

    /** Weather service (Weather Underground API paths: /api/{key}/conditions/q/{lat,lng}.json). */
    public static String getWeatherUrl() {
        return setting(R.string.weather_url);
    }

    /** The weather service's API key (the {key} part of its paths). */
    public static String getWeatherKey() {
        return setting(R.string.weather_key);
    }

    /** Maps web service (Google Maps API paths: /api/geocode/json, /api/directions/json). */
    public static String getMapsUrl() {
        return setting(R.string.maps_url);
    }

    /** URL-shortening service (POST /v1/url {"longUrl"}). */
    public static String getShortenerUrl() {
        return setting(R.string.shortener_url);
    }

    /** Image storage bucket; an object is PUT to and served from this URL + "/" + its name. */
    public static String getImageStoreUrl() {
        return setting(R.string.image_store_url);
    }

    /** The trending-photos list. */
    public static String getTrendingUrl() {
        return setting(R.string.trending_url);
    }

    /** Social posting services: /facebook, /twitter, /linkedin below it. */
    public static String getSocialUrl() {
        return setting(R.string.social_url);
    }

    public static String getTwitterConsumerKey() {
        return setting(R.string.twitter_consumer_key);
    }

    public static String getTwitterConsumerSecret() {
        return setting(R.string.twitter_consumer_secret);
    }

    public static String getLinkedinConsumerKey() {
        return setting(R.string.linkedin_consumer_key);
    }

    public static String getLinkedinConsumerSecret() {
        return setting(R.string.linkedin_consumer_secret);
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
