/*
 * Keeps one process-wide User in memory and mirrors it to the private file edoUser.json. Most
 * public methods are thin forwards to that User. getInstance builds the singleton, creates an
 * empty User and loads it from disk at once, so callers always get either loaded data or a reset
 * user. Changes reach disk only when persist or persistUser runs; persist also writes preferences,
 * while reset deletes both the user file and edoUserPreferences.json. Integer type codes select
 * profile fields, linked-account maps and the home or work regions kept in user.regionMap.
 */
package com.sytevia.account;

import android.accounts.Account;

import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.contact.EdoContactAddHelper;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

public class UserManager
{
    public static String TAG = "UserManager";
    private static UserManager uniqueInstance = null;
    /**
     * Set to true whenever the saved user is missing, unreadable or reset; within this class only
     * the constructor sets it to false.
     */
    public boolean newGeneratedUser;
    private User user;

    private UserManager() {
        user = null;
        newGeneratedUser = false;
    }
    /**
     * Synchronized so that racing first calls create and load only one instance; the first caller
     * blocks on the file read inside the lock.
     */
    public static synchronized UserManager getInstance()
    {
        if (null == uniqueInstance)
        {
            uniqueInstance = new UserManager();
            // The User must exist before loadUser, because loadUser either fills it from disk or
            // calls reset on it.
            uniqueInstance.user = new User();
            uniqueInstance.loadUser();
        }
        return uniqueInstance;
    }

    /**
     * Updates only the in-memory user from a server JSON object; nothing is written to disk until
     * persist or persistUser is called.
     */
    public boolean syncUser(JsonNode userObj)
    {
        EdoLog.i(UserManager.TAG, "syncUser");

        return user.syncFromObj(userObj);
    }

    protected User user()
    {
        return user;
    }

    /**
     * Returns true only when edoUser.json exists, parses and User.loadFromObj accepts it. A
     * missing file and an unparseable one take the same path: the user is reset, the staleTime-102
     * preference is removed, newGeneratedUser is set, and the result is false.
     */
    private boolean loadUser()
    {
        boolean result = false;

        EdoLog.d(TAG, "Loading user data from file system");

        // getFileStreamPath resolves the name inside the app's private files directory of the
        // context AQUtility holds.
        File file = AQUtility.getContext().getFileStreamPath("edoUser.json");
        if(!file.exists()) {
            user.reset();
            EdoUtilities.removePref("staleTime-102");
            newGeneratedUser = true;
            result = false;
        }
        else
        {
            try {

                JsonNode jnode = EdoUtilities.jsonMapper().readTree(file);
                result = user.loadFromObj(jnode);
                EdoLog.d(TAG, "Loaded user:" + user.getUserName());
            } catch(Exception e) {
                e.printStackTrace();
                user.reset();
                EdoUtilities.removePref("staleTime-102");
                newGeneratedUser = true;
                result = false;
                EdoLog.w(TAG, "Local user data is corrupted/unavailable, reset staleTime to have full sync with server");
            }
        }
        return result;
    }

    /**
     * getInstance does not call this method.
     */
    public boolean loadPreferences()
    {
        return user.loadPreferences();
    }

    /**
     * Overwrites edoUser.json with the user's JSON and then saves preferences. The result is that
     * of persistPreferences, so it is false when the file write throws, because preferences are
     * then skipped, or when persistPreferences itself fails.
     */
    public boolean persist()
    {
        boolean ret = false;

        File file = AQUtility.getContext().getFileStreamPath("edoUser.json");
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            // Encodes as UTF-8 explicitly, so the bytes do not depend on the platform default
            // charset.
            byte[] data = user.toJsonString().getBytes("utf-8");
            fos.write(data);
            fos.close();

            // Preferences are written only after the user file was written and closed without
            // error.
            ret = user.persistPreferences();

        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            // On success the stream is already closed, and the second close is ignored; this close
            // matters when getBytes or write threw.
            if (fos != null) {
                try { fos.close(); } catch (Exception e) { }
            }
        }
        return ret;
    }

    /**
     * Performs the same file write as persist but skips preferences; returns true once the bytes
     * are written and the stream is closed.
     */
    public boolean persistUser(){
        boolean ret = false;

        File file = AQUtility.getContext().getFileStreamPath("edoUser.json");
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            byte[] data = user.toJsonString().getBytes("utf-8");
            fos.write(data);
            fos.close();
            ret = true;
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            if (fos != null) {
                try { fos.close(); } catch (Exception e) { }
            }
        }
        return ret;
    }

    /**
     * Writes only the preferences and leaves edoUser.json untouched.
     */
    public boolean persistPref(){

        return user.persistPreferences();
    }

    /**
     * Ignores whether either delete succeeds and always returns true. Unlike loadUser, it does not
     * remove the staleTime-102 preference.
     */
    public boolean reset()
    {
        File f1 = AQUtility.getContext().getFileStreamPath("edoUser.json");
        f1.delete();

        File f2 = AQUtility.getContext().getFileStreamPath("edoUserPreferences.json");
        f2.delete();

        boolean result = true;
        this.user.reset();
        newGeneratedUser = true;

        return result;
    }

    /**
     * The request map holds only the access token, under the key eat.
     */
    public HashMap<String, Object> getInfoForHttpReq()
    {
        HashMap<String, Object> info = new HashMap<String, Object>();

        info.put("eat", user.getSyteviaAccessToken());
        return info;
    }

    /**
     * A null or empty user name means not logged in.
     */
    public boolean isLogined(){
        String userName = user.getUserName();
        if (null == userName || userName.length()<=0) {
            return false;
        }
        return true;
    }

    public boolean isTemporaryAccount()
    {
        // A null user counts as temporary; otherwise the account is temporary when its user name
        // equals the device id.
        return (null == user) ? true : user.getUserName().equals(EdoUtilities.getDeviceId());
    }
    public String getAppPreference(String key) {
        String prefValue = user.getAppPreference(key);
        return prefValue;
    }

    public void setAppPreference(String key, String value) {
        user.setAppPreference(key, value);
    }

    public String getFbAccessToken() {
        return user.getFbAccessToken();
    }

    /**
     * Picks a linked-account map by code (2 facebookAccount, 5 twitterAccount, 14 linkedInAccount,
     * 36 instagramAccount, 25 evernoteAccount) and returns its accessToken entry as a string. An
     * unknown code, an absent map or an absent entry gives null.
     */
    public String getAccessToken(int type, String account) {
        HashMap<String, Object> acct = null;
        if (type == 2) {
            acct = user.facebookAccount;
        } else if (type == 5) {
            acct = user.twitterAccount;
        } else if (type == 14) {
            acct = user.linkedInAccount;
        } else if (type == 36){
            acct = user.instagramAccount;
        }else if (type == 25){
            acct = user.evernoteAccount;
        }

        Object token = null;
        if (acct != null) {
            token = acct.get("accessToken");
        }
        return token ==null ? null : token.toString();
    }

    /**
     * Only codes 5 and 14 have a secretToken lookup; every other code returns null.
     */
    public String getSecretToken(int type, String account) {
        HashMap<String, Object> acct = null;

        if (type == 5) {
            acct = user.twitterAccount;
        } else if (type == 14) {
            acct = user.linkedInAccount;
        }
        Object token = null;
        if (acct != null) {
            token = acct.get("secretToken");
        }
        return token ==null ? null : token.toString();
    }
    public String getAccountId(int type, String account)
    {
        return user == null ? null : user.getAccountId(type, account);
    }

    // Get user information from the backend stored user info
    public String getUserInfo(int type)
    {
        // Codes 1 to 4 return the stored fields as they are, possibly null. Codes 5 and 6 fall
        // back to an empty string, and 7 and 8 are converted with String.valueOf. Unknown codes,
        // or a null user, return null.
        String info = null;
        if(null != user)
        {
            if(type == 1)
            {
                info = user.firstName;
            }
            else if(type == 2)
            {
                info = user.lastName;
            }
            else if(type == 3)
            {
                info = user.mobileNumber;
            }
            else if(type == 4)
            {
                info = user.email;
            }
            else if(type == 5 || type == 6)
            {
                String addrKey;
                if(type == 5)
                {
                    addrKey = "com.sytevia.location.home";
                }
                else
                {
                    addrKey = "com.sytevia.location.work";
                }

                // The region entry must be a HashMap. Anything else, or a map without an address,
                // leaves info null, so the empty-string fallback below applies.
                Object addObject = (null == user.regionMap) ? null : user.regionMap.get(addrKey);
                if (addObject != null && addObject instanceof HashMap) {
                    HashMap addMap = (HashMap<String, Object>)addObject;
                    Object infoObj = addMap.get("address");
                    if(null != infoObj)
                    {
                        info = infoObj.toString();
                    }
                }
                if(null == info)
                {
                    info = "";
                }
            }
            else if(type == 7)
            {
                info = String.valueOf(user.createDate);
            }
            else if(type == 8)
            {
                info = String.valueOf(user.cohortId);
            }
        }

        return info;
    }

    public boolean setUserInfo(int type, Object info)
    {
        boolean ret = true;

        // Seconds since the epoch; every field this method changes records this same value in
        // lastUpdateTime.
        long currSeconds = System.currentTimeMillis()/1000;
        if(type == 1)
        {
            // Codes 1 to 4 call info.toString(), so info must be non-null for them. Unknown codes
            // change nothing but still return true.
            user.firstName = info.toString();
            EdoUtilities.setAcctBackupPref("firstName", user.firstName);
            user.lastUpdateTime = currSeconds;
        }
        else if(type == 2)
        {
            user.lastName = info.toString();
            EdoUtilities.setAcctBackupPref("lastName", user.lastName);
            user.lastUpdateTime = currSeconds;
        }
        else if (type == 3)
        {
            user.mobileNumber = info.toString();
            user.lastUpdateTime = currSeconds;
        }
        else if (type == 4) {
            user.email = info.toString();
            user.lastUpdateTime = currSeconds;
        }
        else if(type == 5 || type == 6)
        {
            // For codes 5 and 6, a null info stores a region with an empty address and coordinates
            // "0", "0".
            String address = "";
            String latitude = "0";
            String longitude = "0";

            if(null != info)
            {
                // Here info must be a HashMap, or the cast throws ClassCastException.
                HashMap<String, Object> addr = (HashMap<String, Object>)info;
                // One of the three keys is enough. Absent ones become the string "null" through
                // concatenation; for example, {address: "X"} stores latitude "null". If none is
                // present, the method returns false and leaves the region unchanged.
                if(addr.containsKey("address") ||
                        addr.containsKey("latitude") ||
                        addr.containsKey("longitude"))
                {
                    address = "" + addr.get("address");
                    latitude = "" + addr.get("latitude");
                    longitude = "" + addr.get("longitude");
                }
                else
                {
                    EdoLog.w(TAG, "should contain 'address', 'latitude' or 'longitude'");
                    return false;
                }
            }

            String addrKey;
            if(type == 5)
            {
                addrKey = "com.sytevia.location.home";
            }
            else
            {
                addrKey = "com.sytevia.location.work";
            }

            addRegion(addrKey, address, latitude, longitude);
            user.lastUpdateTime = currSeconds;
        }

        return ret;
    }

    public String getEdoAccessToken() {
        return (user != null) ?  user.getSyteviaAccessToken() : "";
    }

    public void setEdoAccessToken(String token) {
        user.setSyteviaAccessToken(token);
    }

    public String getUserName() {
        return (user != null) ? user.getUserName() : "";
    }

    public void setUserName(String userName) {
        user.setUserName(userName);
    }

    /**
     * The int overload goes straight to user.preference, without the default-account handling that
     * the String overload applies.
     */
    public UserPreference getPreference(int taskType)
    {
        return (user != null) ? user.preference(String.valueOf(taskType)) : null;
    }

    /**
     * Returns 0 when no user exists.
     */
    public int getAccessType()
    {
        return (user != null) ? user.accessType : 0;
    }

    public long getCreateTime()
    {
        return (user != null) ? user.createDate : 0;
    }
    public void setAccessType(int type)
    {
        user.accessType = type;
    }

    public String getLatLng(String addrKey)
    {
        return user.getLatLng(addrKey);
    }
    public EdoLocationManager.EdoLocation getEdoLoc(String addrKey)
    {
        return user.getEdoLoc(addrKey);
    }
    public String getUserAsString()
    {
        //get full User
        String userString = user.toJsonString();
        return userString;
    }

    public String getUserWithPrefAsString(long lastStoreDate)
    {
        //get full User
        String userString = user.toJsonStringWithPref(lastStoreDate);
        return userString;
    }

    public int getSequenceId() {
        return user.sequenceId;
    }

    /**
     * For task type "10", doSettings is rewritten on every call, so accountName and accountType
     * follow the device's current default contact account rather than the saved values.
     */
    public UserPreference getPreference(String taskType)
    {
        UserPreference userPreference = user.preference(taskType);

        // task type 10 carries the default contact account in its settings
        if(String.valueOf(10).equals(taskType) && userPreference != null)
        {
            Account account = EdoContactAddHelper.getDefaultAccount();

            if(account != null)
            {
                userPreference.doSettings.put("accountName", account.name);
                userPreference.doSettings.put("accountType", account.type);
            }
            else{
                userPreference.doSettings.remove("accountName");
                userPreference.doSettings.remove("accountType");
            }
        }
        return userPreference;
    }

    public boolean setPreference(String taskType, UserPreference pref)
    {
        return user.setPreference(taskType, pref);
    }
    public HashMap<String, String> getGeoLocation() {
        return user.getGeoLocation();
    }

    public boolean addAccount(int backendType, HashMap<String, Object> fbInfo)
    {
        return user.addAccount(backendType, fbInfo);
    }
    public boolean updateAccount(int backendType, HashMap<String, Object> fbInfo)
    {
        return user.updateAccount(backendType, fbInfo);
    }
    public boolean delAccount(int backendType, String info, HashMap<String, Object> extraInfo)
    {
        return user.delAccount(backendType, info, extraInfo);
    }
    public boolean markFlashback(HashMap<String, Object> flashbackInfo)
    {
        return user.markFlashback(flashbackInfo);
    }

    public HashMap<String, Object> getAccount(int accountType){
        return user.getAccount(accountType);
    }
    public List<User.AccountKeyInfo> getInvalidAccount(){
        return user.getInvalidAccount();
    }

    public void addFbInfo(HashMap<String, Object> fbInfo)
    {
        user.addFbInfo(fbInfo);
    }
    public void addGoogleInfo(HashMap<String, Object> gplusInfo)
    {
        user.addGoogleInfo(gplusInfo);
    }

    public HashMap<String, Object> getDoSettings(int backendType, String info)
    {
        return user.getDoSettings(backendType, info);
    }

    public boolean setDoSettings(int backendType, HashMap<String, Object> doSettings, String info)
    {
        return user.setDoSettings(backendType, doSettings, info);
    }

    /**
     * Replaces any earlier entry under addrKey. The new map holds the given address and
     * coordinates plus the current timezone, timezone name and update time in seconds. regionMap
     * is created on first use, and the change stays in memory until persisted.
     */
    public void addRegion(String addrKey, String address, String lat, String lng)
    {
        HashMap<String, Object> addr = new HashMap<String, Object>();
        addr.put("latitude", lat);
        addr.put("longitude", lng);
        addr.put("address", address);
        addr.put("timeZone", EdoUtilities.getTimezone());
        addr.put("timeZoneName", EdoUtilities.getTimezoneName());
        addr.put("lastUpdateTime", System.currentTimeMillis()/1000);
        if(null == user.regionMap)
        {
            user.regionMap = new HashMap<String, Object>();
        }

        user.regionMap.put(addrKey, addr);
    }

    /**
     * Returns the stored map itself, so edits by the caller change the user's region. Returns null
     * when the key is absent or the entry is not a HashMap.
     */
    public HashMap<String, Object> getRegion(String addrKey)
    {
        HashMap<String, Object> map = null;
        if(null != user.regionMap)
        {
            if(user.regionMap.containsKey(addrKey))
            {
                Object regionObj = user.regionMap.get(addrKey);
                if(null != regionObj && regionObj instanceof HashMap)
                {
                    map = (HashMap<String, Object>) regionObj;
                }
            }
        }
        return map;
    }
    public int getConnectionState(int backendType) {
        return user.getConnectionState(backendType);
    }
    /**
     * Hands out the User's paymentMethods map directly.
     */
    public HashMap<String, Object> getPaymentMethods()
    {
        return user.paymentMethods;
    }
}
