/*
 * Holds the current account's reward data in a lazily created singleton backed by two stores.
 * Accepted friends and their staleTime live in the private file edoRewards.json. The
 * one-month-premium record, invited friends and point counts live in the EdoRewardsPref shared
 * preferences. getInstance loads both stores on first use, updateRewards replaces the file-backed
 * part and rewrites the file, and each other mutator saves its preference key right after the
 * change. Parse failures fall back to zero or empty values rather than propagating.
 */
package com.sytevia.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.androidquery.util.AQUtility;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserRewards {
    private static String TAG = "UserRewards";

    private static UserRewards mInstance = null;
    private static final String REWARDS_FILE = "edoRewards.json";
    private static final String REWARDS_PREF = "EdoRewardsPref"; // to store ONE_MONTH_PREMIUM_FREE, INVITE_FRIEND

    /**
     * staleTime and acceptedFriends are the values loadRewards reads back from edoRewards.json.
     */
    public long staleTime;
    public List<HashMap<String, Object>> acceptedFriends;
    private transient HashMap<String, Object> oneMonthPremiumFree;
    private transient List<HashMap<String, Object>> invitedFriends;
    private transient int points;
    private transient int totalPoints;

    public static final class InvitedFriends {
        public int id;
        public long insertDate;
        public String featureId;
        public int pointsChange;
        public HashMap<String, Object> payload;
        public String userName;
    }

    private UserRewards() {

    }
    /**
     * The first call reads the file and the preferences on the calling thread; later calls return
     * that same instance.
     */
    public static UserRewards getInstance() {
        if (null == mInstance) {
            mInstance = new UserRewards();
            mInstance.loadRewards();
        }
        return mInstance;
    }

    public void reloadRewards() {

    }

    // stale time for reward is not same with user stale time
    public long getUpdateTime() {
        return staleTime;
    }

    /**
     * A missing or unreadable file, including one without staleTime, leaves staleTime 0 and an
     * empty list of accepted friends.
     */
    private void loadRewards() {

        File file = AQUtility.getContext().getFileStreamPath(REWARDS_FILE);
        if(!file.exists())
        {
            staleTime = 0;
            acceptedFriends = new ArrayList<HashMap<String, Object>>();
        }
        else {
            try
            {
                JsonNode jnode = EdoUtilities.jsonMapper().readTree(file);
                staleTime = jnode.get("staleTime").asLong();
                JsonNode jsTrans = jnode.get("acceptedFriends");

                acceptedFriends = EdoUtilities.jsonMapper().convertValue(jsTrans, new TypeReference<ArrayList<HashMap<String, Object>>>(){});
            }catch (Exception e)
            {
                staleTime = 0;
                acceptedFriends = new ArrayList<HashMap<String, Object>>();
            }
        }


        // read cached one premium free UA
        String premiumFreeStr = getPref("ONE_MONTH_PREMIUM_FREE");
        // An absent or empty preference value, or JSON that fails to parse, gives an empty map.
        if(null != premiumFreeStr && premiumFreeStr.length() > 0) {
            try
            {
                JsonNode jnode = EdoUtilities.jsonMapper().readTree(premiumFreeStr);
                oneMonthPremiumFree = EdoUtilities.jsonMapper().convertValue(jnode, new TypeReference<HashMap<String, Object>>(){});
            }catch (Exception ex)
            {
                ex.printStackTrace();
                oneMonthPremiumFree = new HashMap<String, Object>();
            }
        }
        else
        {
            oneMonthPremiumFree = new HashMap<String, Object>();
        }
        // read invited friends
        String invitedFriendStr = getPref("INVITE_FRIEND");
        if(null != invitedFriendStr && invitedFriendStr.length() > 0) {
            try
            {
                JsonNode jnode = EdoUtilities.jsonMapper().readTree(invitedFriendStr);
                invitedFriends = EdoUtilities.jsonMapper().convertValue(jnode, new TypeReference<List<HashMap<String, Object>>>(){});
            }catch (Exception ex)
            {
                ex.printStackTrace();
                invitedFriends = new ArrayList<HashMap<String, Object>>();
            }
        }
        else
        {
            invitedFriends = new ArrayList<HashMap<String, Object>>();
        }

        // read points
        points = getPrefInt("points");
        // Point keys that are absent read as 0.
        totalPoints = getPrefInt("totalPoints");
    }

    /**
     * Serializes this object with Jackson into edoRewards.json. Failures are only printed, so
     * memory can hold newer data than the file.
     */
    private void persistRewards() {
       File file = AQUtility.getContext().getFileStreamPath(REWARDS_FILE);
       try {
           EdoUtilities.jsonMapper().writeValue(file, this);
       } catch (Exception e) {
           e.printStackTrace();
       }
    }

    /**
     * Expects an object with staleTime and transactions. The transactions array becomes
     * acceptedFriends, which the persisted file stores under the key loadRewards reads. On
     * failure, both fields drop to 0 and an empty list, and the file is left as it was.
     */
    public boolean updateRewards(String trans) {
        boolean result = false;
        try {
            JsonNode jnode = EdoUtilities.jsonMapper().readTree(trans);
            this.staleTime = jnode.get("staleTime").asLong();
            JsonNode jsTrans = jnode.get("transactions");
            acceptedFriends = EdoUtilities.jsonMapper().convertValue(jsTrans, new TypeReference<ArrayList<HashMap<String, Object>>>(){});
            persistRewards();
            result = true;
        } catch (Exception e) {
            this.staleTime = 0;
            acceptedFriends = new ArrayList<HashMap<String, Object>>();
        }
        return result;
    }

    /**
     * Each counter is updated and saved only when present, so a reply containing only points keeps
     * the old totalPoints. Returns false only when reading the string throws.
     */
    public boolean updatePoints(String retString) {
        boolean result = false;
        try {
            JsonNode jnode = EdoUtilities.jsonMapper().readTree(retString);

            JsonNode jObj = jnode.get("points");
            if(null != jObj) {
                points = jObj.asInt();
                setPrefInt("points", points);
            }

            jObj = jnode.get("totalPoints");
            if(null != jObj) {
                totalPoints = jObj.asInt();
                setPrefInt("totalPoints", totalPoints);
            }

            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }
    /**
     * Appends without checking for duplicates, then rewrites the whole list under INVITE_FRIEND.
     */
    public void addInvitedFriend(HashMap<String, Object> friend) {
        if(null == invitedFriends)
        {
            invitedFriends = new ArrayList<HashMap<String, Object>>();
        }

        invitedFriends.add(friend);

        String str = EdoUtilities.objToJsonString(invitedFriends);

        setPref("INVITE_FRIEND", str);

    }

    /**
     * Sets redeemed in the cached map, keeps its other entries, and saves the whole map under
     * ONE_MONTH_PREMIUM_FREE.
     */
    public void redeemOneMonthFree(int value) {
        if(null == oneMonthPremiumFree)
        {
            oneMonthPremiumFree = new HashMap<String, Object>();
        }

        oneMonthPremiumFree.put("redeemed", value);

        String str = EdoUtilities.objToJsonString(oneMonthPremiumFree);

        setPref("ONE_MONTH_PREMIUM_FREE", str);

    }

    /**
     * Returns the live cached map, not a copy.
     */
    public HashMap<String, Object> getOneMonthPremium() {
        return oneMonthPremiumFree;
    }

    public List<HashMap<String, Object>> getInvitedFriends() {
        return invitedFriends;
    }

    public List<HashMap<String, Object>> getAcceptedFriends() {
        return acceptedFriends;
    }

    private String getPref(String key) {
        SharedPreferences myPrefs = AQUtility.getContext().getSharedPreferences(REWARDS_PREF, Context.MODE_PRIVATE);
        return myPrefs.getString(key, null);
    }

    private void setPref(String key, String value) {
        SharedPreferences myPrefs = AQUtility.getContext().getSharedPreferences(REWARDS_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = myPrefs.edit();
        preferencesEditor.putString(key, value);
        // commit writes synchronously and blocks until the preference file is saved.
        preferencesEditor.commit();
    }

    private int getPrefInt(String key) {
        SharedPreferences myPrefs = AQUtility.getContext().getSharedPreferences(REWARDS_PREF, Context.MODE_PRIVATE);
        // Absent keys default to 0.
        return myPrefs.getInt(key, 0);
    }

    private void setPrefInt(String key, int value) {
        SharedPreferences myPrefs = AQUtility.getContext().getSharedPreferences(REWARDS_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = myPrefs.edit();
        preferencesEditor.putInt(key, value);
        preferencesEditor.commit();
    }
}
