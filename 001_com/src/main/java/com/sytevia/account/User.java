/*
 * Holds the signed-in user's profile, linked service accounts and per-type preferences, and moves
 * them between JSON and memory. loadFromObj fills the fields from a parsed JsonNode, giving absent
 * keys defaults and back-filling account entries, then writes userName, token and names to app
 * preferences; syncFromObj adds a recipe refresh when preference parsing succeeds. addAccount,
 * updateAccount, delAccount and markFlashback change each account's string "state" in place, and
 * getConnectionState, getInvalidAccount and the getModified…String helpers read that state back.
 * toJsonString writes the full local record, while toJsonStringWithPref writes a filtered server
 * form plus preferences modified after a given time. Per-type UserPreference objects live in
 * doPreferences and are read from and written to a private JSON file.
 */
package com.sytevia.account;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class User {


    /**
     * Values that accessType can be compared with; loadFromObj defaults accessType to 0, the
     * AccessTypeNormal value, when the key is absent, and only the local JSON form writes
     * accessType back out.
     */
    static final public int AccessTypeNormal = 0;
    static final public int AccessTypePowerUser = 1;
    static final public int AccessTypeEDOInternal = 99;
    static final public int AccessTypeAdmin = 100;
    static public String TAG = "User";
    public String email; // primary email
    public String emails; // json format string
    public String firstName;
    public String lastName;
    public String deviceId;
    public String birthday;
    public String gender;
    public int sequenceId;
    /**
     * Legacy flat facebook fields; loadFromObj still reads them, and when the payload has no
     * facebookAccount node it uses fbId, fbAccessToken and isFacebookEnabled to rebuild
     * facebookAccount.
     */
    @Deprecated
    public String fbId;
    @Deprecated
    public String fbAccessToken;
    /**
     * A single-account map with keys such as account, accessToken and state, the state being a
     * numeric string; unlike googleAccount and the other id-keyed collections it is not keyed by
     * account id.
     */
    public HashMap<String, Object> facebookAccount;
    @Deprecated
    public long fbExpirationDate;
    /**
     * String flag holding "1" or "0": loadFromObj defaults it to "0", addAccount and syncFbInfo
     * set "1", delAccount sets "0", and the legacy rebuild in loadFromObj only treats exactly "1"
     * as enabled.
     */
    public String isFacebookEnabled;
    public HashMap<String, Object> appPreferences; // application/software related preference, e.g. distance and temperature
    /**
     * Id-keyed collection: each key is an account id and each value a map with state, type and
     * default entries. yahooAccounts, exchangeAccounts and imapAccounts share this shape and are
     * handled by getModifiedConnectionString and getInvalidAcctInConn.
     */
    public HashMap<String, Object> googleAccount;
    public HashMap<String, Object> yahooAccounts;
    public HashMap<String, Object> exchangeAccounts;
    public HashMap<String, Object> imapAccounts;
    /**
     * Single-account maps like facebookAccount, one per service, holding accessToken and state;
     * getModifiedAccoutString and acctToConnState handle them, and delAccount marks them in place
     * rather than clearing them.
     */
    public HashMap<String, Object> twitterAccount;
    public HashMap<String, Object> linkedInAccount;
    public HashMap<String, Object> evernoteAccount;
    public HashMap<String, Object> dropboxAccount;
    public HashMap<String, Object> boxAccount;
    public HashMap<String, Object> salesforceAccount;
    public HashMap<String, Object> instagramAccount;
    /**
     * One UserPreference per task type, keyed by the decimal text of the type, so type 7 is stored
     * under "7". It stays null until syncPreferences, setPreference, loadPreferences or reset
     * creates it; setDoSettings refuses to work while it is null.
     */
    private HashMap<String, UserPreference> doPreferences = null;
    public String pushToken;
    public HashMap<String, DeviceProperty> deviceList;
    /**
     * String map with timeZone, timeZoneName and, once a location fix exists, longitude and
     * latitude; getGeoLocation refreshes it each time the record is serialized.
     */
    public HashMap<String, String> geoLocation;
    public int totalCompletedCount;
    public int notificationsCount;
    public int currentTaskId;
    /**
     * Raw JSON text like emails: "[]" when absent, appended unquoted by toBasicUserString.
     */
    public String languages; // json format string
    /**
     * Integer read from "accountState" with 0 when absent; reset also sets 0.
     */
    public int accountState;
    public String mobileNumber;
    public String locale; // user locale, like en_US, zh_CN ....
    public String isRunningForTheFirstTime;
    public String isICalEnabled;
    /**
     * Defaults to 1, not 0, when the payload lacks it, and loadFromObj reports it as a reporting
     * super property, e.g. cohort 3 becomes "G_Cohort3".
     */
    public int cohortId;
    public int accessType;
    /**
     * reset stores the current epoch second here; loadFromObj parses the stored text through
     * EdoUtilities.stringToDateLong, and both JSON forms write it as a quoted number.
     */
    public long createDate;
    public long lastUpdateTime;
    /**
     * getLatLng and getEdoLoc read the latitude, longitude and address keys of an inner map; both
     * dereference regionMap directly, and loadFromObj and reset assign it a map (empty when there
     * is no data).
     */
    public HashMap<String, Object> regionMap; // region entries (latitude, longitude, address) by address key
    public HashMap<String, Object> paymentMethods;

    /**
     * Read in loadFromObj, written to app preferences after each load, and sent as the second
     * field of both JSON forms; getSyteviaAccessToken and setSyteviaAccessToken are its only other
     * accessors.
     */
    private String syteviaAccessToken;

    /**
     * Purpose selectors for toBasicUserString: LOCAL writes accessType and every account map
     * unchanged, SERVER omits accessType and filters account maps by their state.
     */
    public static int USER_DATA_FOR_LOCAL = 1;
    public static int USER_DATA_FOR_SERVER = 2;
    /**
     * Account identifier; isTemporaryAccount treats null, or a value equal to this device's id, as
     * a temporary account.
     */
    private String userName;

    /**
     * Per-device record kept in deviceList under the device id; deviceProperty builds one for the
     * running device, and loadFromObj has Jackson map stored entries into this type.
     */
    public static class DeviceProperty {
        public String appName;
        public String pushToken;
        public String osType;
        public String osVersion;
        public String appVersion;
        public String deviceType;
    }

    /**
     * Fields matching the keys getLatLng and getEdoLoc read from regionMap entries (latitude,
     * longitude, address) plus time-zone data; regionMap itself holds its entries as untyped maps.
     */
    public static class RegionMap {
        public String timeZone;
        public String timeZoneName;
        public long lastUpdateTime;
        public double latitude;
        public double longitude;
        public String address;
    }

    /**
     * Typed view of an account entry; defaultValue is private behind setDefault and getDefault,
     * paralleling the "default" key that addAccount writes into entry maps.
     */
    public static class EdoAccount {
        public String account;
        public String state;
        public String accessToken;
        public String tokenSecret;
        public String accountDisplayName;
        public String email;
        private String defaultValue;
        public String type;

        public void setDefault(String value) {
            defaultValue = value;
        }

        public String getDefault() {
            return defaultValue;
        }
    }

    /**
     * One row of getInvalidAccount's result: the type code, the map key (a service name for single
     * accounts or the account id for collections), a display name and the raw state, which is -1
     * in every row that method builds.
     */
    public static class AccountKeyInfo {
        public int type;
        public String key;
        public String displayName;
        public int state;
    }

    /**
     * Each coordinate and zone field starts as an empty string rather than null.
     */
    public static class GeoLocation {
        public String longitude="";
        public String timeZone="";
        public String latitude="";
        public String timeZoneName="";
    }

    /**
     * Builds a fresh DeviceProperty from EdoUtilities on every call, nothing is cached, so a new
     * push token or app version shows up the next time the record is serialized.
     */
    public DeviceProperty deviceProperty() {
        DeviceProperty devProperty = new DeviceProperty();
        devProperty.appName = "Sytevia";
        devProperty.pushToken = EdoUtilities.getPushToken();
        devProperty.appVersion = EdoUtilities.getAppVersion();
        devProperty.deviceType = EdoUtilities.getDeviceType();
        devProperty.osType = EdoUtilities.getOSType();
        devProperty.osVersion = EdoUtilities.getOSVersion();
        return devProperty;
    }
    
    /**
     * Lazily creates deviceList, then overwrites this device's entry with current properties under
     * the current device id; entries for other device ids are kept as loaded. toBasicUserString
     * and reset call it for this refresh, so reading the list also changes it.
     */
    public HashMap<String, DeviceProperty> getDeviceList(){
        String deviceId = EdoUtilities.getDeviceId();
        if ( deviceList == null) {
            deviceList = new HashMap<String, DeviceProperty> ();
        }
        deviceList.put(deviceId, deviceProperty());
        return deviceList;
    }

    /**
     * Time-zone keys are refreshed on every call, but longitude and latitude are only overwritten
     * when the location manager returns a fix, so an older pair stays when getLocation returns
     * null. Coordinates are stored as text via "" + double, e.g. 12.5 becomes "12.5".
     */
    protected HashMap<String, String> getGeoLocation() {
        if ( geoLocation == null) {
            geoLocation = new HashMap<String, String>();
        }
        geoLocation.put("timeZone", EdoUtilities.getTimezone());
        geoLocation.put("timeZoneName", EdoUtilities.getTimezoneName());
        Location loc = EdoLocationManager.getInstance().getLocation();
        if ( loc != null) {
            geoLocation.put("longitude", "" + loc.getLongitude());
            geoLocation.put("latitude", "" + loc.getLatitude());
        }

        return geoLocation;
    }

    /**
     * Copies a stored or received user object into the fields, giving each absent key a default:
     * "" for most strings, 0 for numbers, an empty map for maps. The return value comes only from
     * syncPreferences on the doPreferences node, so it is false when that key is missing even if
     * every other field loaded. The trailing preference writes run after the try whether or not it
     * completed.
     */
    public boolean loadFromObj(JsonNode obj) {
        boolean ret = false;
        JsonNode node;
        try {
            ObjectMapper jsonMapper = EdoUtilities.jsonMapper();
            // userName and syteviaAccessToken are read without a null check. If either key is
            // missing, the exception skips every field after it; the outer catch swallows it, the
            // prefs below are still written, and the method returns false.
            userName = obj.get("userName").asText();
            syteviaAccessToken = obj.get("syteviaAccessToken").asText();
            node = obj.get("email");
            email = node == null?"":obj.get("email").asText();
            // Names are trimmed, so " Ann " becomes "Ann"; the other string fields keep their
            // whitespace.
            firstName = obj.get("firstName") == null?"":obj.get("firstName").asText().trim();
            lastName = obj.get("lastName") == null?"":obj.get("lastName").asText().trim();
            node = obj.get("sequenceId");
            sequenceId = node == null?0:node.asInt();
            deviceId = obj.get("deviceId") == null?"":obj.get("deviceId").asText();
            fbId = obj.get("fbId") == null?"":obj.get("fbId").asText();
            birthday = obj.get("birthday") == null?"":obj.get("birthday").asText();
            fbAccessToken = obj.get("fbAccessToken") == null?"":obj.get("fbAccessToken").asText();
            // 0 when absent; toBasicUserString writes a fixed constant in place of 0, which asLong
            // reads back as a number.
            fbExpirationDate = obj.get("fbExpirationDate") == null?0:obj.get("fbExpirationDate").asLong();
            // Defaults to "0", so the legacy facebook rebuild below only marks the account
            // connected when the payload explicitly holds "1".
            isFacebookEnabled = obj.get("isFacebookEnabled") == null?"0":obj.get("isFacebookEnabled").asText();
            gender = obj.get("gender") == null?"":obj.get("gender").asText();

            // Each map-valued key follows this pattern: convert with Jackson, and fall back to an
            // empty map when the key is absent or conversion throws (for example when the node is
            // an array rather than an object), so later code can call containsKey and put without
            // a null check.
            node = obj.get("regionMap");
            try {
                if ( node != null) {
                    regionMap = jsonMapper.convertValue(node, new TypeReference<HashMap<String, Object>>() {});
                } else {
                    regionMap = new HashMap<String, Object>();
                }
            } catch (Exception e) {
                e.printStackTrace();
                regionMap = new HashMap<String, Object>();
            }

            node = obj.get("appPreferences");
            try {
                if ( node != null) {
                    appPreferences = jsonMapper.convertValue(node, new TypeReference<HashMap<String, Object>>() {});
                } else {
                    appPreferences = new HashMap<String, Object>();
                }
            } catch (Exception e) {
                e.printStackTrace();
                appPreferences = new HashMap<String, Object>();
            }

            //
            // Default the temperature and distance units by locale when missing
            //
            if ( ! appPreferences.containsKey("temperature")) {
                // Only a locale ending in "_US" gets "f" and "mi"; "en_GB" or "zh_CN" get "c" and
                // "km". Values already present in the payload are kept, and getAppPreference
                // applies the same rule to maps that lack the key.
                if ( EdoUtilities.getLocale().endsWith("_US")) {
                    appPreferences.put("temperature", "f");
                } else {
                    appPreferences.put("temperature", "c");
                }
            }

            if ( ! appPreferences.containsKey("distance")) {
                if ( EdoUtilities.getLocale().endsWith("_US")) {
                    appPreferences.put("distance", "mi");
                } else {
                    appPreferences.put("distance", "km");
                }
            }

            node = obj.get("googleAccount");
            try {
                if ( node != null) {
                    googleAccount = jsonMapper.convertValue(node, new TypeReference<HashMap<String, Object>>() {});
                } else {
                    googleAccount = new HashMap<String, Object>();
                }
            } catch (Exception e) {
                e.printStackTrace();
                googleAccount = new HashMap<String, Object>();
            }

            // Older google account entries have no type field; fill in type and state
            try {
                // Each entry is cast to a map; a non-map value throws ClassCastException, which
                // the empty catch absorbs, so entries after it are not filled in. The filled state
                // "2" is one that isConnectedState counts as connected.
                if (googleAccount != null && !googleAccount.isEmpty()) {
                    Iterator<Object> iterator = googleAccount.values().iterator();
                    while (iterator.hasNext()) {
                        HashMap<String, Object> acctMap = (HashMap<String, Object>) iterator.next();
                        if (!acctMap.containsKey("type")) {
                            acctMap.put("type", String.valueOf(21));
                            acctMap.put("state", String.valueOf(2));
                        }
                    }
                }
            } catch (Exception e) {
            }

            // yahooAccounts, exchangeAccounts and imapAccounts load like googleAccount but without
            // the type back-fill, so entries lacking "type" stay that way; markFlashback routes
            // entries by that key.
            node = obj.get("yahooAccounts");
            try {
                if ( node != null) {
                    yahooAccounts = jsonMapper.convertValue(node, new TypeReference<HashMap<String, Object>>() {});
                } else {
                    yahooAccounts = new HashMap<String, Object>();
                }
            } catch (Exception e) {
                e.printStackTrace();
                yahooAccounts = new HashMap<String, Object>();
            }

            node = obj.get("exchangeAccounts");
            try {
                if ( node != null) {
                    exchangeAccounts = jsonMapper.convertValue(node, new TypeReference<HashMap<String, Object>>() {});
                } else {
                    exchangeAccounts = new HashMap<String, Object>();
                }
            } catch (Exception e) {
                e.printStackTrace();
                exchangeAccounts = new HashMap<String, Object>();
            }

            node = obj.get("imapAccounts");
            try {
                if ( node != null) {
                    imapAccounts = jsonMapper.convertValue(node, new TypeReference<HashMap<String, Object>>() {});
                } else {
                    imapAccounts = new HashMap<String, Object>();
                }
            } catch (Exception e) {
                e.printStackTrace();
                imapAccounts = new HashMap<String, Object>();
            }

            node = obj.get("twitterAccount");
            try {
                if ( node != null) {
                    twitterAccount = jsonMapper.convertValue(node, new TypeReference<HashMap<String, Object>>() {});
                } else {
                    twitterAccount = new HashMap<String, Object>();
                }
            } catch (Exception e) {
                e.printStackTrace();
                twitterAccount = new HashMap<String, Object>();
            }

            node = obj.get("linkedInAccount");
            try {
                if ( node != null) {
                    linkedInAccount = jsonMapper.convertValue(node, new TypeReference<HashMap<String, Object>>() {});
                } else {
                    linkedInAccount = new HashMap<String, Object>();
                }
            } catch (Exception e) {
                e.printStackTrace();
                linkedInAccount = new HashMap<String, Object>();
            }
            
            node = obj.get("evernoteAccount");
            try {
                if ( node != null) {
                    evernoteAccount = jsonMapper.convertValue(node, new TypeReference<HashMap<String, Object>>() {});
                } else {
                    evernoteAccount = new HashMap<String, Object>();
                }
            } catch (Exception e) {
                e.printStackTrace();
                evernoteAccount = new HashMap<String, Object>();
            }

            node = obj.get("dropboxAccount");
            try {
                if ( node != null) {
                    dropboxAccount = jsonMapper.convertValue(node, new TypeReference<HashMap<String, Object>>() {});
                } else {
                    dropboxAccount = new HashMap<String, Object>();
                }
            } catch (Exception e) {
                e.printStackTrace();
                dropboxAccount = new HashMap<String, Object>();
            }

            node = obj.get("boxAccount");
            try {
                if ( node != null) {
                    boxAccount = jsonMapper.convertValue(node, new TypeReference<HashMap<String, Object>>() {});
                } else {
                    boxAccount = new HashMap<String, Object>();
                }
            } catch (Exception e) {
                e.printStackTrace();
                boxAccount = new HashMap<String, Object>();
            }

            node = obj.get("salesforceAccount");
            try {
                if ( node != null) {
                    salesforceAccount = jsonMapper.convertValue(node, new TypeReference<HashMap<String, Object>>() {});
                } else {
                    salesforceAccount = new HashMap<String, Object>();
                }
            } catch (Exception e) {
                e.printStackTrace();
                salesforceAccount = new HashMap<String, Object>();
            }

            node = obj.get("instagramAccount");
            try {
                if ( node != null) {
                    instagramAccount = jsonMapper.convertValue(node, new TypeReference<HashMap<String, Object>>() {});
                } else {
                    instagramAccount = new HashMap<String, Object>();
                }
            } catch (Exception e) {
                e.printStackTrace();
                instagramAccount = new HashMap<String, Object>();
            }

            // Only facebookAccount has a legacy fallback. When the node exists, an entry with
            // account and accessToken but no state gets state "0"; getModifiedAccoutString sends
            // {} for state 0 in the server form, while isConnectedState still counts 0 as
            // connected.
            node = obj.get("facebookAccount");
            if (node != null) {
                try {
                    facebookAccount = jsonMapper.convertValue(node, new TypeReference<HashMap<String, Object>>() {});
                    if (facebookAccount.containsKey("account") &&
                            facebookAccount.containsKey("accessToken") &&
                            !facebookAccount.containsKey("state")) {
                        facebookAccount.put("state", String.valueOf(0));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    facebookAccount = new HashMap<String, Object>();
                }
            } else {
                // Without a facebookAccount node the map is rebuilt from the flat fields. With
                // fbId "123", token "abc" and flag "1" it becomes account "123", accessToken
                // "abc", state "1"; with an empty token or a flag other than "1" it keeps the id,
                // clears the token and gets state "-1", which getInvalidAccount reports. An empty
                // fbId leaves the map empty.
                facebookAccount = new HashMap<String, Object>();
                if ( ! TextUtils.isEmpty(fbId)) {
                    if ( ! TextUtils.isEmpty(fbAccessToken) && "1".equals(isFacebookEnabled)) {
                        facebookAccount.put("account", fbId);
                        facebookAccount.put("accessToken", fbAccessToken);
                        facebookAccount.put("state", String.valueOf(1));
                    } else {
                        facebookAccount.put("account", fbId);
                        facebookAccount.put("accessToken", "");
                        facebookAccount.put("state", String.valueOf(-1));
                    }
                }
            }
            totalCompletedCount = obj.get("totalCompletedCount") == null?0:obj.get("totalCompletedCount").asInt();

            notificationsCount = obj.get("notificationsCount") == null?0:obj.get("notificationsCount").asInt();
            currentTaskId = obj.get("currentTaskId") == null?0:obj.get("currentTaskId").asInt();

            // This conversion, like those for geoLocation and paymentMethods, has no local catch:
            // a failure goes to the outer catch, which skips every later key, including
            // doPreferences, and leaves ret false.
            node = obj.get("deviceList");
            if ( node != null) {
                deviceList = EdoUtilities.jsonMapper().convertValue(node, new TypeReference<HashMap<String, DeviceProperty>>(){});
            } else {
                deviceList = new HashMap<String, DeviceProperty>();
            }

            node = obj.get("geoLocation");
            if ( node != null) {
                geoLocation = EdoUtilities.jsonMapper().convertValue(node, new TypeReference<HashMap<String, String>>(){});
            } else {
                geoLocation = new HashMap<String, String>();
            }

            node = obj.get("emails"); // secondary emails
            if (node != null) {
                emails = node.toString();
            } else {
                emails = "[]";
            }

            node = obj.get("accountState");
            accountState = node == null?0:node.asInt();

            node = obj.get("mobileNumber");
            mobileNumber = node == null?"":node.asText();

            node = obj.get("languages");
            if (node != null) {
                languages = node.toString();
            } else {
                languages = "[]";
            }

            node = obj.get("locale");
            locale = node == null?"":node.asText(); // user locale, like en_US, zh_CN ....

            node = obj.get("isRunningForTheFirstTime");
            isRunningForTheFirstTime = node == null?"":node.asText();

            node = obj.get("isICalEnabled");
            isICalEnabled = node == null?"0":node.asText();

            // cohortId falls back to 1; both reporting super properties are set during the load,
            // so they reflect this payload before later fields are read.
            node = obj.get("cohortId");
            cohortId = node == null?1:node.asInt();
            EdoReporting.setSuperProperty("cohort", "G_Cohort" + cohortId);
            EdoReporting.setSuperProperty("edoUserId", userName == null?"Unknown":userName);

            node = obj.get("accessType");
            accessType = node == null ? 0 : node.asInt();

            // Dates are read as text and parsed by stringToDateLong, matching the quoted form
            // toBasicUserString writes; an absent key gives 0.
            node = obj.get("createDate");
            createDate = node == null?0:EdoUtilities.stringToDateLong(node.asText());
            node = obj.get("lastUpdateTime");
            lastUpdateTime = node == null?0:EdoUtilities.stringToDateLong(node.asText());

            // Parsed entries are merged into any existing doPreferences rather than replacing it,
            // so preferences for types missing from this payload survive.
            node = obj.get("doPreferences");
            if ( node != null) {
                ret = syncPreferences(node);
            }

            node = obj.get("paymentMethods");
            if ( node != null) {
                paymentMethods = EdoUtilities.jsonMapper().convertValue(node, new TypeReference<HashMap<String, Object>>(){});
            } else {
                paymentMethods = new HashMap<String, Object>();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // These writes sit outside the try so they always run; when userName or the token is
        // missing from the payload, the exception leaves the fields at their earlier in-memory
        // values and those are written back.
        EdoUtilities.setPref("userName", userName);
        EdoUtilities.setPref("syteviaAccessToken", syteviaAccessToken);

        EdoUtilities.setAcctBackupPref("userName", userName);
        EdoUtilities.setAcctBackupPref("firstName", firstName);
        EdoUtilities.setAcctBackupPref("lastName", lastName);
        return ret;
    }

    /**
     * Runs loadFromObj, then calls RecipeManager.updateActiveState only when a doPreferences node
     * was present and parsed; a payload without that key never touches the recipe manager.
     */
    public boolean syncFromObj(JsonNode obj) {
        boolean ret = loadFromObj(obj);
        if(ret) {
            RecipeManager rc = RecipeManager.getInstance();
            rc.updateActiveState();
        }
        return ret;
    }

    /**
     * Iterates the node's elements, an array of preference objects in the shape persistPreferences
     * writes, and stores each under the text of its doType, so a later element with the same
     * doType replaces an earlier one. An exception stops the loop, keeps the entries already
     * stored and returns false; an empty array returns true with nothing changed.
     */
    public boolean syncPreferences(JsonNode preferences) {

        boolean ret = false;
        try {
            if (doPreferences == null) {
                doPreferences = new HashMap<String, UserPreference>();
            }
            Iterator<JsonNode> iterator = preferences.iterator();
            while (iterator.hasNext()) {
                UserPreference pref = UserPreference.loadFromObj(iterator.next());
                String taskType = ""+pref.doType;
                doPreferences.put(taskType, pref);
            }
            ret = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns null both when no preferences exist yet and when the type has no entry.
     */
    protected UserPreference preference(String taskType) {
        if ( doPreferences != null) {
            return doPreferences.get(taskType);
        } else {
            return null;
        }
    }

    /**
     * Stamps locallyModifiedTime in epoch seconds, which toJsonStringWithPref compares with
     * lastStoreDate to decide what to send, then rewrites the whole preference file. A null
     * argument returns false without changing anything; a failed file write still returns true.
     */
    public boolean setPreference(String taskType, UserPreference pref) {

        boolean ret = false;
        if (taskType != null && pref != null) {

            if (doPreferences == null) {
                doPreferences = new HashMap<String, UserPreference>();
            }
            pref.locallyModifiedTime = System.currentTimeMillis()/1000L;
            doPreferences.put(taskType, pref);

            EdoLog.v(TAG, "updated preference for " + taskType + " Pref:" + pref);

            persistPreferences();
            ret = true;
        }

        return ret;
    }


    // This function will return the saved app preferences or the default preferences based on locale
    protected String getAppPreference(String key) {
        String prefValue = null;

        if (appPreferences != null && appPreferences.containsKey(key)) {
            prefValue = "" + appPreferences.get(key);
        }
        // if prefValue is null then assign default value based on locale
        if ( prefValue == null) {
            String locale = EdoUtilities.getLocale();
            if ( key.equals("temperature")) {
                if ( locale.endsWith("_US")) {
                    prefValue = "f";
                } else {
                    prefValue = "c";
                }
            } else if ( key.equals("distance")) {
                if ( locale.endsWith("_US")) {
                    prefValue = "mi";
                } else {
                    prefValue = "km";
                }
            }
        }
        return prefValue;
    }
    
    /**
     * Changes memory only; appPreferences reaches storage through toBasicUserString when the
     * record is written.
     */
    public void setAppPreference(String key, String value) {
        if (appPreferences == null) {
            appPreferences = new HashMap<String, Object>();
        }
        appPreferences.put(key, value);
    }
    
    public  String getUserName() {
        return userName;
    }
    protected String getSyteviaAccessToken() {return syteviaAccessToken;}

    public void setUserName(String name) {
        userName = name;
    }
    public void setSyteviaAccessToken(String token) {syteviaAccessToken = token;}

    /**
     * Reads the preference file from the app's private files directory and merges it through
     * syncPreferences. A missing file, a parse error or a sync failure all replace doPreferences
     * with a new empty map, dropping entries already in memory and any merged before the failure.
     */
    protected boolean loadPreferences() {

        boolean result = false;
        EdoLog.d(TAG, "Loading user preference data from file system");
        Context ctx = AQUtility.getContext();
        File file = ctx.getFileStreamPath("edoUserPreferences.json");
        if (file.exists()) {
            try {
                JsonNode jnode = EdoUtilities.jsonMapper().readTree(file);
                result = syncPreferences(jnode);
                EdoLog.d(TAG, "Loaded " + doPreferences.size() + " user preferences");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!result) {
            doPreferences = new HashMap<String, UserPreference>();
        }
        return result;
    }

    /**
     * Writes the UserPreference values as a JSON array, the shape syncPreferences reads back; map
     * keys are not written, since syncPreferences derives them again from each doType. Returns
     * false when doPreferences is null or the write throws.
     */
    public boolean persistPreferences() {

        boolean ret = false;
        if (doPreferences != null) {
            Context ctx = AQUtility.getContext();
            File file = ctx.getFileStreamPath("edoUserPreferences.json");

            try {
                Collection<UserPreference> uprefValue = doPreferences.values();
                EdoUtilities.jsonMapper().writeValue(file, uprefValue);
                ret = true;
                EdoLog.d(TAG, "Saved user preferences to file");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Deletes the stored user file and blanks the profile, but device-derived values are refreshed
     * rather than cleared: locale, push token and device id come from EdoUtilities, and deviceList
     * and geoLocation are updated in place. sequenceId, the counters, cohortId and accessType keep
     * their old values. The preference file stays on disk; only memory is emptied, so a later
     * persistPreferences writes an empty array. Always returns true.
     */
    public boolean reset() {
        Context ctx = AQUtility.getContext();
        File file = ctx.getFileStreamPath("edoUser.json");
        file.delete();

        boolean result = true;

        email = "";
        firstName = "";
        lastName = "";
        regionMap = new HashMap<String, Object>();

        appPreferences = new HashMap<String, Object>();
        paymentMethods = new HashMap<String, Object>();

        googleAccount = new HashMap<String, Object>();
        yahooAccounts = new HashMap<String, Object> ();
        exchangeAccounts = new HashMap<String, Object> ();
        imapAccounts = new HashMap<String, Object>();
        twitterAccount = new HashMap<String, Object>();
        linkedInAccount = new HashMap<String, Object>();
        evernoteAccount = new HashMap<String, Object>();
        dropboxAccount = new HashMap<String, Object>();
        boxAccount = new HashMap<String, Object>();
        facebookAccount = new HashMap<String, Object>();
        salesforceAccount = new HashMap<String, Object>();
        instagramAccount = new HashMap<String, Object>();
        userName = "";
        syteviaAccessToken = "";
        fbAccessToken = "";
        fbId = "";
        isFacebookEnabled = "0";
        birthday = "";
        fbExpirationDate = 0;
        gender = "";
        mobileNumber = "";
        isICalEnabled = "0";
        isRunningForTheFirstTime = "";
        locale = EdoUtilities.getLocale();

        languages = "[]";
        emails = "[]";
        pushToken = EdoUtilities.getPushToken();
        deviceId = EdoUtilities.getDeviceId();
        getDeviceList(); // update the device list
        getGeoLocation(); // update the geo location

        // Both timestamps become the current epoch second.
        createDate = System.currentTimeMillis()/1000L;
        lastUpdateTime = System.currentTimeMillis()/1000L;
        accountState = 0;

        appPreferences = new HashMap<String, Object>();
        doPreferences = new HashMap<String, UserPreference> ();
        return result;
    }

    /**
     * A null userName also counts as temporary.
     */
    public boolean isTemporaryAccount() {
        if (userName == null) {
            return true;
        }
        return userName.equals(EdoUtilities.getDeviceId());
    }

    /**
     * Adds or replaces one linked account, using the same type codes as getAccount (2
     * facebookAccount, 5 twitter, 14 linkedIn, 25 evernote, 15 dropbox, 29 box, 30 salesforce, 36
     * instagram, 21 google, 13 yahoo, 24 exchange, 26 imap). Each stored account gets state "1".
     * Returns false for a null or empty argument, a missing required key, an unhandled type, or an
     * id-keyed account whose existing entry is in a state isConnectedState accepts.
     */
    public boolean addAccount(int type, HashMap<String, Object> account){
        boolean res = false;
        if (account == null || account.isEmpty()) {
            return false;
        }
        // Profile fields are only filled when empty, so an existing name or email is kept. fbId
        // and fbAccessToken must be present, as they are read without a null check;
        // facebookAccount is updated in place, so other keys in it survive, and the legacy fbId
        // field is left as it was.
        if (type == 2) {
            if (facebookAccount == null) {
                facebookAccount = new HashMap<String, Object>();
            }
            if (EdoUtilities.isEmpty(firstName) && account.get("firstName") != null) {
                firstName = account.get("firstName").toString();
            }
            if (EdoUtilities.isEmpty(lastName) && account.get("lastName") != null) {
                lastName = account.get("lastName").toString();
            }
            if (EdoUtilities.isEmpty(email) && account.get("email") != null) {
                email = account.get("email").toString();
            }
            if (EdoUtilities.isEmpty(birthday) && account.get("birthday") != null) {
                birthday = account.get("birthday").toString();
            }

            isFacebookEnabled = "1";
            String accountId = account.get("fbId").toString();
            String accessToken = account.get("fbAccessToken").toString();
            facebookAccount.put("account", accountId);
            facebookAccount.put("accessToken", accessToken);
            facebookAccount.put("state", String.valueOf(1));
            res = true;
        } else if (type == 5) {
            HashMap<String, Object> currAccount = new HashMap<String, Object>();
            Object field = account.get("secretToken");
            if (field == null) {
                return false;
            }
            currAccount.put("secretToken", field);
            field = account.get("accessToken");
            if (field == null) {
                return false;
            }
            currAccount.put("accessToken", field);
            currAccount.put("state", String.valueOf(1));
            currAccount.put("sessionHandle", "");
            twitterAccount = currAccount;
            res = true;
        } else if (type == 14) {
            HashMap<String, Object> currAccount = new HashMap<String, Object>();
            Object field = account.get("secretToken");
            if (field == null) {
                return false;
            }
            currAccount.put("secretToken", field);
            field = account.get("accessToken");
            if (field == null) {
                return false;
            }
            currAccount.put("accessToken", field);
            currAccount.put("state", String.valueOf(1));
            currAccount.put("sessionHandle", "");
            linkedInAccount = currAccount;
            res = true;
        } else if (type == 25) {
            HashMap<String, Object> currAccount = new HashMap<String, Object>();
            Object field = account.get("accessToken");
            if (field == null) {
                return false;
            }
            currAccount.put("accessToken", field);
            if (account.containsKey("account")) {
                currAccount.put("account", account.get("account"));
            }
            currAccount.put("state", String.valueOf(1));
            evernoteAccount = currAccount;
            res = true;
        } else if (type == 15) {
            Object field = account.get("accessToken");
            if (field == null) {
                return false;
            }
            account.put("state", String.valueOf(1));
            account.put("sessionHandle", "");
            dropboxAccount = account;
            res = true;
        } else if (type == 29) {
            Object field = account.get("accessToken");
            if (field == null) {
                return false;
            }
            account.put("state", String.valueOf(1));
            account.put("sessionHandle", "");
            boxAccount = account;
            res = true;
        } else if (type == 30) {
            Object field = account.get("accessToken");
            if (field == null) {
                return false;
            }
            account.put("state", String.valueOf(1));
            account.put("sessionHandle", "");
            salesforceAccount = account;
            res = true;
        } else if (type == 36) {
            Object field = account.get("accessToken");
            if (field == null) {
                return false;
            }
            account.put("state", String.valueOf(1));
            account.put("sessionHandle", "");
            instagramAccount = account;
            res = true;
        } else if (type == 21) {
            Object acct = account.get("account");
            if (acct == null) {
                return false;
            }
            try {
                if (googleAccount.keySet().contains(acct.toString())) {
                    int state = getAccountState(googleAccount.get(acct.toString()));
                    EdoLog.e(TAG, "Already existed! account = " + acct.toString() + " state = " + state);
                    if (isConnectedState(state)) {
                        return false;
                    }
                }

                account.put("state", String.valueOf(1));//the state
                account.put("type", String.valueOf(type));
                account.put("default", String.valueOf(true));
                googleAccount.put(acct.toString(), account);
                res = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (type == 13) {
            Object guid = account.get("account");
            if (guid == null) {
                return false;
            }
            try {
                if (yahooAccounts.keySet().contains(guid.toString())) {
                    int state = getAccountState(yahooAccounts.get(guid.toString()));
                    EdoLog.e(TAG, "Already existed! account = " + guid.toString() + " state = " + state);
                    if (isConnectedState(state)) {
                        return false;
                    }
                }

                account.put("state", String.valueOf(1));
                account.put("type", String.valueOf(type));
                account.put("default", String.valueOf(true));
                yahooAccounts.put(guid.toString(), account);
                res = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type == 24) {
            Object acct = account.get("account");
            Object host = account.get("host");
            Object password = account.get("password");
            Object accountDisplayName = account.get("accountDisplayName");
            if (acct != null && host != null && password != null) {
                try {
                    if (exchangeAccounts.keySet().contains(acct.toString())) {
                        int state = getAccountState(exchangeAccounts.get(acct.toString()));
                        EdoLog.e(TAG, "Already existed! account = " + acct.toString() + " state = " + state);
                        if (isConnectedState(state)) {
                            return false;
                        }
                    }
                    if (accountDisplayName == null || accountDisplayName.toString().length() == 0) {
                        account.put("accountDisplayName", acct);
                    }
                    account.put("state", String.valueOf(1));
                    account.put("type", String.valueOf(type));
                    account.put("default", String.valueOf(true));
                    exchangeAccounts.put(acct.toString(), account);
                    res = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (type == 26) {
            Object acct = account.get("account");
            if (acct == null) {
                return false;
            }
            try {
                if (imapAccounts.keySet().contains(acct.toString())) {
                    int state = getAccountState(imapAccounts.get(acct.toString()));
                    EdoLog.e(TAG, "Already existed! account = " + acct.toString() + " state = " + state);
                    if (isConnectedState(state)) {
                        return false;
                    }
                }
                account.put("accountDisplayName", acct);
                account.put("state", String.valueOf(1));
                account.put("type", String.valueOf(type));
                account.put("default", String.valueOf(true));
                imapAccounts.put(acct.toString(), account);
                res = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    /**
     * Only type 2 is handled; every other type returns false, as does an absent or empty
     * facebookAccount. Only the supplied keys are overwritten, and state becomes "2" whatever it
     * was, which isConnectedState still counts as connected.
     */
    public boolean updateAccount(int type, HashMap<String, Object> account){
        boolean res = false;
        if (account == null || account.isEmpty()) {
            return false;
        }
        if (type == 2) {
            if (facebookAccount == null || facebookAccount.isEmpty()) {
                return false;
            }
            Object accountId = account.get("fbId");
            if (accountId != null) {
                facebookAccount.put("account", accountId);
            }
            Object accessToken = account.get("fbAccessToken");
            if (accessToken != null) {
                facebookAccount.put("accessToken", accessToken);
            }
            facebookAccount.put("state", String.valueOf(2));
            res = true;
        }

        return res;
    }

    /**
     * Deleting only marks the entry with state "3"; nothing is removed from any map, and the
     * server form still sends these entries because the getModified helpers drop only 0 and -1.
     * Returns true for handled single-account types, which must have a non-null map; returns false
     * for unknown types and for id-keyed lookups that find no map, no entry, or an entry without a
     * state.
     */
    public boolean delAccount(int type, String accountIdentifier, HashMap<String, Object> account) {
        boolean res = true;
        if (type == 2) {
            // Type 2 also clears the legacy flat fields and calls
            // PermissionManager.resetPermissions with "Facebook" before marking the map.
            isFacebookEnabled = "0";
            fbId = "";
            fbAccessToken = "";
            fbExpirationDate = 0L;
            facebookAccount.put("state", String.valueOf(3));
            PermissionManager.resetPermissions("Facebook");
        } else if (type == 5 || type == 14 ||
                type == 25 ||type == 15||
                type == 29 || type == 30 ||
                type == 36) {
            HashMap<String, Object> currAccount = null;
            if (type == 5) {
                currAccount = twitterAccount;
            } else if (type == 14) {
                currAccount = linkedInAccount;
            } else if (type == 25) {
                currAccount = evernoteAccount;
            } else if (type == 15) {
                currAccount = dropboxAccount;
            } else if (type == 29) {
                currAccount = boxAccount;
            } else if (type == 30) {
                currAccount = salesforceAccount;
            } else if (type == 36) {
                currAccount = instagramAccount;
            }
            // A missing state is only logged and state "3" is still written, unlike the id-keyed
            // branch below, which refuses an entry without a state.
            if (!currAccount.containsKey("state")) {
                EdoLog.e(TAG, "delAccount, no state for type:" + type);
            }
            currAccount.put("state", String.valueOf(3));
        } else if (type == 21 ||
                   type == 13 ||
                   type == 24 ||
                   type == 26) {
            HashMap<String, Object> currAccount = new HashMap<String, Object>();
            Object field = null;
            // accountIdentifier is the map key the entry was stored under, e.g. delAccount(21,
            // "a@x", null) marks googleAccount's "a@x" entry as state "3".
            if (type == 21) {
                if (googleAccount == null || googleAccount.isEmpty()) {
                    return false;
                }
                field = googleAccount.get(accountIdentifier);
                if (field == null) {
                    return false;
                }
                currAccount = (HashMap<String, Object>) field;
                field = currAccount.get("state");
                if (field != null) {
                    currAccount.put("state", String.valueOf(3));
                } else {
                    return false;
                }
            } else if (type == 13) {
                if (yahooAccounts == null || yahooAccounts.isEmpty()) {
                    return false;
                }
                field = yahooAccounts.get(accountIdentifier);
                if (field == null) {
                    return false;
                }
                currAccount = (HashMap<String, Object>) field;
                field = currAccount.get("state");
                if (field != null) {
                    currAccount.put("state", String.valueOf(3));
                } else {
                    return false;
                }
            } else if (type == 24) {
                if (exchangeAccounts == null || exchangeAccounts.isEmpty()) {
                    return false;
                }
                field = exchangeAccounts.get(accountIdentifier);
                if (field == null) {
                    return false;
                }
                currAccount = (HashMap<String, Object>) field;
                field = currAccount.get("state");
                if (field != null) {
                    currAccount.put("state", String.valueOf(3));
                } else {
                    return false;
                }

            } else if (type == 26) {
                if (imapAccounts == null || imapAccounts.isEmpty()) {
                    return false;
                }
                field = imapAccounts.get(accountIdentifier);
                if (field == null) {
                    return false;
                }
                currAccount = (HashMap<String, Object>) field;
                field = currAccount.get("state");
                if (field != null) {
                    currAccount.put("state", String.valueOf(3));
                } else {
                    return false;
                }
            }
        } else {
            res = false;
        }

        return res;
    }

    //
    // This is very hard coded stuff - it maps type values to the account collections
    //
    protected boolean markFlashback(HashMap<String, Object> accounts) {
        // Merges a map of account entries into the matching id-keyed collection chosen by each
        // entry's "type". An existing entry with the same account id gets state "2" and flashBack
        // "true" in place; otherwise the incoming entry itself is marked the same way and
        // inserted. Non-map values and other types are skipped. Returns true when at least one
        // entry was routed.
        boolean res = false;
        if (accounts != null && !(accounts.isEmpty())) {
            Iterator<Object> iterator = accounts.values().iterator();
            while (iterator.hasNext() ) {
                Object acct = iterator.next();
                if (acct instanceof HashMap) {
                    HashMap<String, Object> acctMap = (HashMap<String, Object>) acct;
                    Object typeObj = acctMap.get("type");
                    HashMap<String, Object> account = null;
                    // The type must be the String "21", "24", "26" or "13"; an Integer 21 would
                    // not match and the entry would be skipped.
                    if ("21".equals(typeObj)) { // google
                        account = googleAccount;
                    } else if ("24".equals(typeObj)) { // exchange
                        account = exchangeAccounts;
                    } else if ("26".equals(typeObj)) { // imap
                        account = imapAccounts;
                    } else if ("13".equals(typeObj)) { // yahoo
                        account = yahooAccounts;
                    }
                    if (account != null) {
                        // Every routed entry must carry an "account" key, which is read with
                        // toString and used as the collection key.
                        String acctId = acctMap.get("account").toString();
                        HashMap<String, Object> map = (HashMap<String, Object>) account.get(acctId);
                        if (map != null) {
                            map.put("state", String.valueOf(2));
                            map.put("flashBack", String.valueOf(true));
                        } else {
                            acctMap.put("state", String.valueOf(2));
                            acctMap.put("flashBack", String.valueOf(true));
                            account.put(acctId, acctMap);
                        }
                        res = true;
                    }
                }
            }
        }
        return res;
    }

    //
    // Get DoType Settings
    //
    public HashMap<String, Object> getDoSettings(int type, String prefId) {
        // Looks up the preference for the type as decimal text. With a non-empty prefId it returns
        // that id's entry in the "_multipleSettings" sub-map, or null when the id is absent; when
        // there is no "_multipleSettings" map or the cast fails it returns the whole doSettings
        // map. Logs and returns null when doPreferences is null or lacks the type.
        String doType = "" + type;
        if ( doPreferences != null) {
            UserPreference userPref = (UserPreference)doPreferences.get(doType);
            if ( userPref != null) {
                if (!TextUtils.isEmpty(prefId)  ) {  // get the multiple recipe settings
                    try {
                        Object multiPleSettingsObj = userPref.doSettings.get("_multipleSettings");
                        if ( multiPleSettingsObj != null ) {
                            HashMap<String,Object> multiPleSettings = ( HashMap<String,Object>)multiPleSettingsObj ;
                            return (HashMap<String,Object>)multiPleSettings.get(prefId);
                        }
                    } catch ( Exception ex ) {
                        ex.printStackTrace();
                    }
                }
                return userPref.doSettings;
            }
        }
        EdoLog.e(TAG, "doPreferences == null");
        return null;
    }

    //
    // set DoType Settings
    //
    public boolean setDoSettings(int type, HashMap<String, Object> settings, String prefId) {

        // Creates a preference for a type not seen before, then stores settings either as the
        // whole doSettings or, with a prefId, under "_multipleSettings" with an "id" key added to
        // the settings map. Example: setDoSettings(7, {a:1}, "r1") gives doSettings
        // {_multipleSettings:{r1:{a:1, id:"r1"}}}. Replacing doSettings without a prefId also
        // drops any "_multipleSettings" stored earlier. Returns false, changing nothing, while
        // doPreferences is null.
        boolean ret = false;
        String doType = "" + type;
        if ( doPreferences == null) {
            EdoLog.e(TAG, "doPreferences == null");
        } else {
            UserPreference userPref = preference(doType);
            if (userPref == null) {
                userPref = new UserPreference(type, false);
                userPref.doSettings = new HashMap<String, Object>();
            }
            // setPreference stamps and writes the preference file after the new settings below
            // are stored.
            if ( TextUtils.isEmpty(prefId)) {
                userPref.doSettings = settings;
            } else { // save multiple recipe settings
                settings.put("id", prefId);
                HashMap<String,Object> multipleSettings = (HashMap<String,Object>)userPref.doSettings.get("_multipleSettings");
                if ( multipleSettings == null) {
                    multipleSettings = new HashMap<String,Object>();
                    userPref.doSettings.put("_multipleSettings", multipleSettings);
                }
                multipleSettings.put(prefId,settings ) ;
            }
            userPref.locallyModifiedTime = System.currentTimeMillis()/1000L;
            setPreference(doType, userPref);
            ret = true;
        }

        return ret;
    }

    /**
     * Fills only empty profile fields from the info map, then sets isFacebookEnabled to "1".
     * facebookAccount is rewritten with validatedId and tokenKey in state "1" only when it is
     * empty or its state is -1; a missing or unparsable state counts as 0, so a connected, deleted
     * or stateless entry keeps its old token. tokenKey and validatedId must be present and
     * facebookAccount non-null.
     */
    public void syncFbInfo(HashMap<String, Object> fbInfo) {
        if (firstName == null || firstName.length() == 0) {
            firstName = fbInfo.get("firstName") == null ? "" : fbInfo.get("firstName").toString();
        }
        if (lastName == null || lastName.length() == 0) {
            lastName = fbInfo.get("lastName") == null ? "" : fbInfo.get("lastName").toString();
        }
        if (gender == null || gender.length() == 0) {
            gender = fbInfo.get("gender") == null ? "" : fbInfo.get("gender").toString();
        }
        if (email == null || email.length() == 0) {
            email = fbInfo.get("email") == null ? "" : fbInfo.get("email").toString();
        }
        if (birthday == null || birthday.length() == 0) {
            birthday = fbInfo.get("birthday") == null ? "" : fbInfo.get("birthday").toString();
        }

        isFacebookEnabled = "1";
        String accessToken = fbInfo.get("tokenKey").toString();
        String accountId = fbInfo.get("validatedId").toString();
        boolean needRecreate = false;
        if (facebookAccount.isEmpty() == true) {
            needRecreate = true;
        } else {
            int stateInt = 0;
            Object state = facebookAccount.get("state");
            try {
                stateInt = Integer.parseInt(state.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (stateInt == -1) {
                needRecreate = true;
            }
        }
        if (needRecreate) {
            facebookAccount.put("account", accountId);
            facebookAccount.put("accessToken", accessToken);
            facebookAccount.put("state", String.valueOf(1));
        }

        return;
    }

    /**
     * Fills only empty profile fields, then adds a googleAccount entry keyed by displayName, else
     * email, else validatedId. As in addAccount type 21, an existing entry in state 0, 1 or 2
     * stops it; otherwise a new String map with accessToken, refreshToken and email (each when
     * present), state "1", type "21" and default "true" replaces it. With none of the three keys
     * present, the null key throws inside the try and nothing is added.
     */
    public void syncGoogleInfo(HashMap<String, Object> gplusInfo) {
        if (firstName == null || firstName.length() == 0) {
            firstName = gplusInfo.get("firstName") == null ? "" : gplusInfo.get("firstName").toString();
        }
        if (lastName == null || lastName.length() == 0) {
            lastName = gplusInfo.get("lastName") == null ? "" : gplusInfo.get("lastName").toString();
        }
        if (gender == null || gender.length() == 0) {
            gender = gplusInfo.get("gender") == null ? "" : gplusInfo.get("gender").toString();
        }
        if (email == null || email.length() == 0) {
            email = gplusInfo.get("email") == null ? "" : gplusInfo.get("email").toString();
        }
        if (birthday == null || birthday.length() == 0) {
            birthday = gplusInfo.get("birthday") == null ? "" : gplusInfo.get("birthday").toString();
        }

        Object acct = gplusInfo.get("displayName");
        if (acct == null) {
            acct = gplusInfo.get("email");
        }
        if (acct == null) {
            acct = gplusInfo.get("validatedId");
        }
        try {
            if (googleAccount.keySet().contains(acct.toString())) {
                int state = getAccountState(googleAccount.get(acct.toString()));
                EdoLog.e(TAG, "Already existed! account = " + acct.toString() + " state = " + state);
                if (isConnectedState(state)) {
                    return;
                }
            }

            HashMap<String, String> account = new HashMap<String, String>();
            Object accessToken = gplusInfo.get("tokenKey");
            Object refreshToken = gplusInfo.get("refreshToken");
            if (accessToken != null) {
                account.put("accessToken", accessToken.toString());
            }
            if (refreshToken != null) {
                account.put("refreshToken", refreshToken.toString());
            }
            if (gplusInfo.containsKey("email")) {
                account.put("email", gplusInfo.get("email").toString());
            }
            account.put("state", String.valueOf(1));
            account.put("type", String.valueOf(21));
            account.put("default", String.valueOf(true));
            googleAccount.put(acct.toString(), account);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Only stores profileImageURL under the "UserImageUrl" preference; addGoogleInfo writes the
     * same key, so the latest call wins.
     */
    public void addFbInfo(HashMap<String, Object> fbInfo) {

        Object imageURL = fbInfo.get("profileImageURL");
        if (imageURL != null) {
            EdoUtilities.setPref("UserImageUrl", imageURL.toString());
        }
        return;
    }

    /**
     * Same single preference write as addFbInfo, from the google info map.
     */
    public void addGoogleInfo(HashMap<String, Object> gplusInfo) {
        Object imageURL = gplusInfo.get("profileImageURL");
        if (imageURL != null) {
            EdoUtilities.setPref("UserImageUrl", imageURL.toString());
        }
        return;
    }

    /**
     * Appends the body of a JSON object, without braces, to sb; callers add the braces. String
     * fields are escaped and quoted, map fields are inlined through objToJsonString, and emails
     * and languages are inlined raw. LOCAL adds accessType and writes every account map unchanged;
     * any other purpose leaves accessType out and filters accounts through the getModified
     * helpers. An exception midway is printed and leaves sb holding a truncated object.
     */
    private void toBasicUserString(StringBuilder sb, int purpose) {
        try {
            sb.append("\"").append("userName").append("\":\"").append(jsonEscape(userName)).append("\"");
            sb.append(",\"").append("syteviaAccessToken").append("\":\"").append(jsonEscape(syteviaAccessToken)).append("\"");
            sb.append(",\"").append("email").append("\":\"").append(jsonEscape(email)).append("\"");
            sb.append(",\"").append("firstName").append("\":\"").append(jsonEscape(firstName)).append("\"");
            sb.append(",\"").append("lastName").append("\":\"").append(jsonEscape(lastName)).append("\"");
            // The push token comes fresh from EdoUtilities rather than from the pushToken field.
            sb.append(",\"").append("pushToken").append("\":\"").append(jsonEscape(EdoUtilities.getPushToken())).append("\"");
            sb.append(",\"").append("deviceId").append("\":\"").append(jsonEscape(deviceId)).append("\"");
            sb.append(",\"").append("fbId").append("\":\"").append(jsonEscape(fbId)).append("\"");
            sb.append(",\"").append("birthday").append("\":\"").append(jsonEscape(birthday)).append("\"");
            sb.append(",\"").append("fbAccessToken").append("\":\"").append(jsonEscape(fbAccessToken)).append("\"");
            // A zero expiration is written as the fixed constant shown instead of 0, and the value
            // is quoted; loadFromObj's asLong parses the numeric text back.
            sb.append(",\"").append("fbExpirationDate").append("\":\"").append(fbExpirationDate == 0 ? 3000000000L:fbExpirationDate).append("\"");
            sb.append(",\"").append("gender").append("\":\"").append(jsonEscape(gender)).append("\"");
            // sequenceId and the counters below are written unquoted, as JSON numbers.
            sb.append(",\"").append("sequenceId").append("\":").append(sequenceId);

            sb.append(",\"").append("regionMap").append("\":");
            sb.append(EdoUtilities.objToJsonString(regionMap));

            sb.append(",\"").append("appPreferences").append("\":");
            sb.append(EdoUtilities.objToJsonString(appPreferences));

            if ( purpose == USER_DATA_FOR_LOCAL) {
                sb.append(",\"").append("accessType").append("\":").append(accessType);
                sb.append(",\"").append("googleAccount").append("\":");
                sb.append(EdoUtilities.objToJsonString(googleAccount));
                sb.append(",\"").append("yahooAccounts").append("\":");
                sb.append(EdoUtilities.objToJsonString(yahooAccounts));
                sb.append(",\"").append("exchangeAccounts").append("\":");
                sb.append(EdoUtilities.objToJsonString(exchangeAccounts));
                sb.append(",\"").append("imapAccounts").append("\":");
                sb.append(EdoUtilities.objToJsonString(imapAccounts));
                sb.append(",\"").append("facebookAccount").append("\":");
                sb.append(EdoUtilities.objToJsonString(facebookAccount));
                sb.append(",\"").append("twitterAccount").append("\":");
                sb.append(EdoUtilities.objToJsonString(twitterAccount));
                sb.append(",\"").append("linkedInAccount").append("\":");
                sb.append(EdoUtilities.objToJsonString(linkedInAccount));
                sb.append(",\"").append("evernoteAccount").append("\":");
                sb.append(EdoUtilities.objToJsonString(evernoteAccount));
                sb.append(",\"").append("dropboxAccount").append("\":");
                sb.append(EdoUtilities.objToJsonString(dropboxAccount));
                sb.append(",\"").append("boxAccount").append("\":");
                sb.append(EdoUtilities.objToJsonString(boxAccount));
                sb.append(",\"").append("salesforceAccount").append("\":");
                sb.append(EdoUtilities.objToJsonString(salesforceAccount));
                sb.append(",\"").append("instagramAccount").append("\":");
                sb.append(EdoUtilities.objToJsonString(instagramAccount));
            } else {
                // Server form: id-keyed collections drop entries in state 0 or -1, and
                // single-account maps collapse to {} when their state is 0.
                sb.append(",\"").append("googleAccount").append("\":");
                sb.append(getModifiedConnectionString(googleAccount));
                sb.append(",\"").append("yahooAccounts").append("\":");
                sb.append(getModifiedConnectionString(yahooAccounts));
                sb.append(",\"").append("exchangeAccounts").append("\":");
                sb.append(getModifiedConnectionString(exchangeAccounts));
                sb.append(",\"").append("imapAccounts").append("\":");
                sb.append(getModifiedConnectionString(imapAccounts));
                sb.append(",\"").append("facebookAccount").append("\":");
                sb.append(getModifiedAccoutString(facebookAccount));
                sb.append(",\"").append("twitterAccount").append("\":");
                sb.append(getModifiedAccoutString(twitterAccount));
                sb.append(",\"").append("linkedInAccount").append("\":");
                sb.append(getModifiedAccoutString(linkedInAccount));
                sb.append(",\"").append("evernoteAccount").append("\":");
                sb.append(getModifiedAccoutString(evernoteAccount));
                sb.append(",\"").append("dropboxAccount").append("\":");
                sb.append(getModifiedAccoutString(dropboxAccount));
                sb.append(",\"").append("boxAccount").append("\":");
                sb.append(getModifiedAccoutString(boxAccount));
                sb.append(",\"").append("salesforceAccount").append("\":");
                sb.append(getModifiedAccoutString(salesforceAccount));
                sb.append(",\"").append("instagramAccount").append("\":");
                sb.append(getModifiedAccoutString(instagramAccount));
            }

            sb.append(",\"").append("totalCompletedCount").append("\":").append(totalCompletedCount);
            sb.append(",\"").append("notificationsCount").append("\":").append(notificationsCount);
            sb.append(",\"").append("currentTaskId").append("\":").append(currentTaskId);

            // deviceList and geoLocation are regenerated every time the user record is written
            sb.append(",\"").append("deviceList").append("\":");
            sb.append(EdoUtilities.objToJsonString(getDeviceList()));

            sb.append(",\"").append("geoLocation").append("\":");
            sb.append(EdoUtilities.objToJsonString(getGeoLocation()));

            sb.append(",\"").append("emails").append("\":");
            sb.append(emails);

            sb.append(",\"").append("accountState").append("\":").append(accountState);
            sb.append(",\"").append("mobileNumber").append("\":\"").append(jsonEscape(mobileNumber)).append("\"");
            sb.append(",\"").append("isFacebookEnabled").append("\":\"").append(jsonEscape(isFacebookEnabled)).append("\"");

            sb.append(",\"").append("languages").append("\":").append(languages);

            sb.append(",\"").append("locale").append("\":\"").append(jsonEscape(locale)).append("\"");

            sb.append(",\"").append("isRunningForTheFirstTime").append("\":\"").append(jsonEscape(isRunningForTheFirstTime)).append("\"");
            sb.append(",\"").append("isICalEnabled").append("\":\"").append(jsonEscape(isICalEnabled)).append("\"");;
            sb.append(",\"").append("cohortId").append("\":").append(cohortId);
            // The dates are written as quoted numbers and read back by loadFromObj through
            // stringToDateLong.
            sb.append(",\"").append("createDate").append("\":\"").append(createDate).append("\"");
            sb.append(",\"").append("lastUpdateTime").append("\":\"").append(lastUpdateTime).append("\"");
            sb.append(",\"").append("paymentMethods").append("\":").append(EdoUtilities.objToJsonString(paymentMethods));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ;
    }

    /**
     * Escapes quotes, backslashes and control characters with Jackson's encoder but adds no
     * surrounding quotes, so callers add them. String.valueOf turns null into the text null, so a
     * null field is written as "null" in quotes and loadFromObj reads it back as that four-letter
     * string.
     */
    private static String jsonEscape(Object value) {
        return new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(value)));
    }

    /**
     * Full local form wrapped in braces; preferences are left out because persistPreferences
     * stores them in their own file.
     */
    public String toJsonString() {

        StringBuilder sb = new StringBuilder();
        sb.append("{");

        toBasicUserString(sb, USER_DATA_FOR_LOCAL);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Server form plus a doPreferences array holding only preferences whose locallyModifiedTime is
     * strictly greater than lastStoreDate, comma-separated using the isFirst flag. Example: with
     * lastStoreDate 1000 a preference stamped 1001 is sent and one stamped 1000 is not. On an
     * exception the partial text built so far is returned.
     */
    protected String toJsonStringWithPref(long lastStoreDate) {
        StringBuilder sb = new StringBuilder();
        try {

            sb.append("{");

            toBasicUserString(sb, USER_DATA_FOR_SERVER);
            sb.append(",\"").append("doPreferences").append("\":[");
            if (doPreferences != null) {
                boolean isFirst = true;
                for (UserPreference pref : doPreferences.values()) {
                    if (pref.locallyModifiedTime > lastStoreDate) {
                        if (isFirst) {
                            isFirst = false;
                        } else {
                            sb.append(",");
                        }
                        sb.append(pref.toJsonString());
                    }
                }
            }
            sb.append("]}");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Returns the stored map itself, not a copy, so callers' changes alter this user. Types 21,
     * 13, 24 and 26 give the whole id-keyed collection, the other handled types a single account
     * map, and any other type null.
     */
    public HashMap<String, Object> getAccount(int type) {
        HashMap<String, Object> acct = null;
        if (type == 2) {
            acct = facebookAccount;
        } else if (type == 5) {
            acct = twitterAccount;
        } else if (type == 14) {
            acct = linkedInAccount;
        } else if (type == 25) {
            acct = evernoteAccount;
        } else if (type == 15) {
            acct = dropboxAccount;
        } else if (type == 29) {
            acct = boxAccount;
        } else if (type == 21) {
            acct = googleAccount;
        } else if (type == 13) {
            acct = yahooAccounts;
        } else if (type == 24) {
            acct = exchangeAccounts;
        } else if (type == 26) {
            acct = imapAccounts;
        } else if (type == 30) {
            acct = salesforceAccount;
        } else if (type == 36) {
            acct = instagramAccount;
        }

        return acct;
    }

    /**
     * Collects every account whose state is -1: the eight single-account maps are checked one by
     * one with fixed names, then each id-keyed collection through getInvalidAcctInConn. Single
     * accounts come first, then google, yahoo, exchange and imap entries in HashMap order. A
     * missing state reads as -3 and is not reported, and the four collections must be non-null.
     */
    public List<AccountKeyInfo> getInvalidAccount() {

        // Return all invalid account
        ArrayList<AccountKeyInfo> accounts = new ArrayList<AccountKeyInfo>();

        int state;
        ArrayList<AccountKeyInfo> invalidAccts;

        state = getAccountState(facebookAccount);

        if (state == -1) {
            AccountKeyInfo aki = new AccountKeyInfo();
            aki.type = 2;
            aki.displayName = "Facebook";
            aki.key = "Facebook";
            aki.state = state;
            accounts.add(aki);
        }

        state = getAccountState(twitterAccount);
        if (state == -1) {
            AccountKeyInfo aki = new AccountKeyInfo();
            aki.type = 5;
            aki.displayName = "Twitter";
            aki.key = "Twitter";
            aki.state = state;
            accounts.add(aki);
        }

        state = getAccountState(linkedInAccount);
        if (state == -1) {
            AccountKeyInfo aki = new AccountKeyInfo();
            aki.type = 14;
            aki.displayName = "LinkedIn";
            aki.key = "LinkedIn";
            aki.state = state;
            accounts.add(aki);
        }

        state = getAccountState(evernoteAccount);
        if (state == -1) {
            AccountKeyInfo aki = new AccountKeyInfo();
            aki.type = 25;
            aki.displayName = "EverNote";
            aki.key = "EverNote";
            aki.state = state;
            accounts.add(aki);
        }

        state = getAccountState(dropboxAccount);
        if (state == -1) {
            AccountKeyInfo aki = new AccountKeyInfo();
            aki.type = 15;
            aki.displayName = "Dropbox";
            aki.key = "Dropbox";
            aki.state = state;
            accounts.add(aki);
        }

        state = getAccountState(boxAccount);
        if (state == -1) {
            AccountKeyInfo aki = new AccountKeyInfo();
            aki.type = 29;
            aki.displayName = "Box";
            aki.key = "Box";
            aki.state = state;
            accounts.add(aki);
        }

        state = getAccountState(salesforceAccount);
        if (state == -1) {
            AccountKeyInfo aki = new AccountKeyInfo();
            aki.type = 30;
            aki.displayName = "SalesForce";
            aki.key = "SalesForce";
            aki.state = state;
            accounts.add(aki);
        }

        state = getAccountState(instagramAccount);
        if (state == -1) {
            AccountKeyInfo aki = new AccountKeyInfo();
            aki.type = 36;
            aki.displayName = "Instagram";
            aki.key = "Instagram";
            aki.state = state;
            accounts.add(aki);
        }

        invalidAccts = getInvalidAcctInConn(googleAccount, 21);
        if (invalidAccts.size() > 0) {
            accounts.addAll(invalidAccts);
        }

        invalidAccts = getInvalidAcctInConn(yahooAccounts, 13);
        if (invalidAccts.size() > 0) {
            accounts.addAll(invalidAccts);
        }

        invalidAccts = getInvalidAcctInConn(exchangeAccounts, 24);
        if (invalidAccts.size() > 0) {
            accounts.addAll(invalidAccts);
        }

        invalidAccts = getInvalidAcctInConn(imapAccounts, 26);
        if (invalidAccts.size() > 0) {
            accounts.addAll(invalidAccts);
        }

        return accounts;
    }

    /**
     * acctMap must be non-null and every value must be a map, as each is cast in the loop.
     * displayName comes from the entry's accountDisplayName and is null when the entry lacks it.
     */
    private ArrayList<AccountKeyInfo> getInvalidAcctInConn(HashMap<String,Object> acctMap, int type) {
        ArrayList<AccountKeyInfo> acctList = new ArrayList<AccountKeyInfo>();
        for (String key : acctMap.keySet()) {
            HashMap<String, Object> value = (HashMap<String, Object>) acctMap.get(key);
            int st = getAccountState(value);
            if (st == -1) {
                AccountKeyInfo aki = new AccountKeyInfo();
                aki.type = type;
                aki.displayName = (String) value.get("accountDisplayName");
                aki.key = key;
                aki.state = st;
                acctList.add(aki);
            }
        }
        return acctList;
    }

    // Connection states: 1 connected, 2 not connected, 3 expired
    public int getConnectionState(int type){
        // Single-account types convert their account state through acctToConnState. Id-keyed types
        // tally entries: any entry in state -1 makes the result 3 even if others are connected;
        // otherwise one entry in state 0, 1 or 2 gives 1, and none gives 2. Example: states "1"
        // and "-1" give 3; "3" and "1" give 1; an empty collection gives 2. Type 31 selects no
        // collection and counts an empty map, so it returns 2, as do unknown types.
        int state = 2;
        if (type == 2) {
            state = acctToConnState(getAccountState(facebookAccount));
        } else if (type == 5 || type == 14 ||
                   type == 25 || type == 15 ||
                   type == 29 || type == 30 ||
                   type == 36) {
            if (type == 5) {
                state = getAccountState(twitterAccount);
            } else if (type == 14) {
                state = getAccountState(linkedInAccount);
            } else if (type == 25) {
                state = getAccountState(evernoteAccount);
            } else if (type == 15) {
                state = getAccountState(dropboxAccount);
            } else if (type == 29) {
                state = getAccountState(boxAccount);
            } else if (type == 30) {
                state = getAccountState(salesforceAccount);
            } else if (type == 36) {
                state = getAccountState(instagramAccount);
            }
            state = acctToConnState(state);
        } else if (type == 21 ||
                   type == 13 ||
                   type == 24 ||
                   type == 26 ||
                   type == 31) {

            HashMap<String, Object> account = new HashMap<String, Object>();
            if (type == 21) {
                account = googleAccount;
            } else if (type == 13) {
                account = yahooAccounts;
            } else if (type == 24) {
                account = exchangeAccounts;
            } else if (type == 26) {
                account = imapAccounts;
            }
            int validNumber = 0;
            int expiredNumber = 0;
            for (String key : account.keySet()) {
                int st = getAccountState(account.get(key));
                if (isConnectedState((int) st)) {
                    validNumber++;
                } else if (st == -1) {
                    expiredNumber++;
                }
            }
            if (expiredNumber > 0) {
                state = 3;
            } else if (validNumber > 0) {
                state = 1;
            } else {
                state = 2;
            }
        }
        return state;
    }

    // Returns the account's "state" value, or -3 when it has none
    private static int getAccountState(Object acct) {
        // Non-map objects and state text that does not parse as an integer also yield -3, e.g.
        // state "x" prints a stack trace and returns -3. States are normally stored as strings
        // such as "1", but any value whose toString parses works.
        int state = -3;
        if (acct != null && acct instanceof HashMap) {
            Object stateObj = ((HashMap<String, Object>)acct).get("state");
            if ( stateObj != null) {
                try {
                    state = Integer.parseInt(stateObj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return state;
    }

    /**
     * Counts 0, 1 and 2 as connected; -1, 3 and the -3 missing-state marker are not.
     */
    public static boolean isConnectedState(int state) {
        return (state == 1 ||
                state == 0 ||
                state == 2);
    }

    /**
     * Maps account states onto getConnectionState's codes: 0, 1 or 2 become 1, -1 becomes 3, and
     * anything else, including 3 and -3, becomes 2.
     */
    public static int acctToConnState(int acctState) {
        int connState;
        if (isConnectedState(acctState)) {
            connState = 1;
        } else if (acctState == -1) {
            connState = 3;
        } else {
            connState = 2;
        }
        return connState;
    }

    //
    // This method is called to return the connection string for USER_DATA_FOR_SERVER.
    // It drops the accounts whose state is 0 or -1
    //
    public static String getModifiedConnectionString(HashMap<String, Object> conn) {
        // Builds a new outer map, so the stored collection is unchanged while the inner maps are
        // shared. Entries with state 3 or no state (-3) are kept, and every value must be a map.
        // Example: {a:{state:"1"}, b:{state:"-1"}} becomes {"a":{"state":"1"}}.
        String s;
        if(conn == null || conn.size() == 0) {
            s = "{}";
        } else {
            HashMap<String, Object> newConn = new HashMap<String, Object>();
            for(String acctKey : conn.keySet()) {
                HashMap<String, Object> acct = (HashMap<String, Object>)conn.get(acctKey);
                int acctState = getAccountState(acct);
                if (acctState != 0 &&
                        acctState != -1) {
                    newConn.put(acctKey, acct);
                }

            }
            s = EdoUtilities.objToJsonString(newConn);
        }
        return s;
    }

    /**
     * Single-account counterpart: the map becomes {} only when its state is 0, so state -1 is
     * still sent here, unlike in the collection version.
     */
    public static String getModifiedAccoutString(HashMap<String, Object> conn) {
        String s;
        if(conn == null || conn.size() == 0) {
            s = "{}";
        } else {
            int acctState = getAccountState(conn);

            if (acctState == 0) {
                s = "{}";
            } else {
                s = EdoUtilities.objToJsonString(conn);
            }
        }
        return s;
    }

    /**
     * Reads the token from facebookAccount rather than the legacy fbAccessToken field; returns
     * null when the map or its key is absent.
     */
    protected String getFbAccessToken() {
        String s = null;
        if ( facebookAccount != null) {
            Object fbtoken = facebookAccount.get("accessToken");
            if ( fbtoken != null) {
                s = fbtoken.toString();
            }
        }
        return s;
    }
    
    /**
     * Joins latitude and longitude with a comma, e.g. latitude 37.5 and longitude -122.1 give
     * "37.5,-122.1"; a missing coordinate appears as the text null. Returns null when the key has
     * no map entry.
     */
    protected String getLatLng(String addrKey) {

        Object regionObj = regionMap.get(addrKey);
        String s = null;
        if ( regionObj != null && regionObj instanceof HashMap) {
            HashMap<String, Object> regMap = (HashMap<String, Object>)regionObj;
            Object latObj = regMap.get("latitude");
            Object lngObj = regMap.get("longitude");
            s = latObj + "," + lngObj;
        }
        return s;
    }

    /**
     * Like getLatLng, but copies the text of each present value into a new EdoLocation and leaves
     * absent fields unset; returns null when the key has no map entry.
     */
    protected EdoLocationManager.EdoLocation getEdoLoc(String addrKey) {

        Object regionObj = regionMap.get(addrKey);
        EdoLocationManager.EdoLocation loc = null;
        if ( regionObj != null && regionObj instanceof HashMap) {
            loc = new EdoLocationManager.EdoLocation();
            HashMap<String, Object> regMap = (HashMap<String, Object>)regionObj;
            Object latObj = regMap.get("latitude");
            Object lngObj = regMap.get("longitude");
            Object addrObj = regMap.get("address");
            if ( latObj != null) {
                loc.latitude = latObj.toString();
            }
            if ( lngObj != null) {
                loc.longitude = lngObj.toString();
            }
            if ( addrObj != null) {
                loc.address = addrObj.toString();
            }
        }
        return loc;
    }

    /**
     * Only types 2 and 25 are looked up, in facebookAccount and evernoteAccount; other types, or a
     * map without an "account" key, return null.
     */
    public String getAccountId(int type, String account) {
        HashMap<String, Object> acct = null;
        if (type == 2) {
            acct = facebookAccount;
        } else if (type == 25) {
            acct = evernoteAccount;
        }
        return acct != null && acct.containsKey("account") ? acct.get("account").toString() : null;
    }
}
