/*
 * Keeps the app's configuration as one process-wide map parsed from JSON and answers typed
 * lookups, with fixed defaults when a key is missing or malformed. The lazily created singleton
 * fills the map on construction, from a saved internal file or, if there is none, from a bundled
 * asset. syncEdoConfig swaps in new JSON and persistConfig writes the map back to the file.
 * Getters read the static map on each call, so a sync shows up at once, except for the memoised
 * recipe threshold.
 */
package com.sytevia.utils;

import android.text.TextUtils;
import android.util.Log;

import com.androidquery.util.AQUtility;
import com.sytevia.R;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class EdoConfig {

    public static String TAG = "EdoConfig";
    private static EdoConfig uniqueInstance = null;
    /**
     * Static, so every caller shares it; it is null only until the first load fills it.
     */
    private static HashMap<String, Object> cachedEdoConfig = null;
    /**
     * This and the two URL arrays below are parallel: index i names the same gift in each, and the
     * two map builders pair them by index.
     */
    static final int[] GIFT_IMAGES_LOCAL_CACHE = new int[] { R.drawable.fb_gift_cake,
            R.drawable.fb_gift_bannertext, R.drawable.fb_gift_dog, R.drawable.fb_gift_present };
    public static final String[] GIFT_IMAGES_REMOTE_THUMB = new String[] {
            "http://www.company.example/images/birthday/cake_thumb.png",
            "http://www.company.example/images/birthday/bannertext_thumb.png",
            "http://www.company.example/images/birthday/dog_thumb.png",
            "http://www.company.example/images/birthday/present_thumb.png" };
    public static final String[] GIFT_IMAGES_REMOTE = new String[] {
            "http://www.company.example/images/birthday/cake.png",
            "http://www.company.example/images/birthday/bannertext.png",
            "http://www.company.example/images/birthday/dog.png",
            "http://www.company.example/images/birthday/present.png" };

    /**
     * Memoised result of getNewRecipeThreshold in seconds; 0 means it has not been computed yet.
     */
    private long newRecipeThreshold = 0;

    private EdoConfig() {
        loadEdoConfig();
    }

    public static EdoConfig getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new EdoConfig();
        }
        return uniqueInstance;
    }

    /**
     * Text of 10 characters or fewer is rejected before parsing. The parsed map replaces the cache
     * only if it has a defaultExecutionUrl key, so partial or broken JSON leaves the current
     * config as it is. Nothing is written to disk here.
     */
    public boolean syncEdoConfig(String data) {
        if (data == null || data.length() <= 10) {
            return false;
        }
        boolean ret = false;
        try {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> config = EdoUtilities.jsonMapper().readValue(data,
                    new TypeReference<HashMap<String, Object>>() {
                    });
            if (config.containsKey("defaultExecutionUrl")) {
                cachedEdoConfig = config;
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String minClientVersion() {
        return this.getConfigString("minimumClientVersion");
    }

    public Object getConfigObj(String key) {
        Object val = null;
        if (cachedEdoConfig != null) {
            try {
                val = cachedEdoConfig.get(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    /**
     * A value that is not a String, such as a JSON number, fails the cast, is logged and comes
     * back as null.
     */
    public String getConfigString(String key) {
        String val = null;
        if (cachedEdoConfig != null) {
            try {
                val = (String) cachedEdoConfig.get(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    /**
     * Formats the month count, which is 24 when the value is missing or not all digits. For
     * example, 30 gives 2 years 6 months, 24 gives 2 years and 13 gives 1 year 1 month. Returns
     * days when no config is loaded.
     */
    public String flashbackContactsDurationDisplayString() {
        String val = "days";
        if (cachedEdoConfig != null) {
            int months = 24;
            try {
                String mStr = "" + cachedEdoConfig.get("flashbackContactsDuration");
                if (TextUtils.isDigitsOnly(mStr))
                    months = Integer.parseInt(mStr);
                int yrs = months / 12;
                int remainingMonths = months % 12;
                String yrString = String.format("year%s", yrs > 1 ? "s" : "");
                String mntString = String.format("month%s", remainingMonths > 1 ? "s" : "");
                if (yrs == 0) {
                    val = String.format("%d %s", remainingMonths, mntString);
                } else if (remainingMonths == 0) {
                    val = String.format("%d %s", yrs, yrString);
                } else {
                    val = String.format("%d %s %d %s", yrs, yrString, remainingMonths, mntString);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    /**
     * Any non-null value is shown in its string form, so a JSON number appears without a currency
     * sign.
     */
    public String flashbackContactsPrice() {
        String price = "$59.99";
        if (cachedEdoConfig != null) {
            Object value = cachedEdoConfig.get("flashbackContactsPrice");
            if (value != null)
                price = "" + value;
        }
        return price;
    }

    public int flashbackContactsDuration() {
        int months = 24;
        if (cachedEdoConfig != null && cachedEdoConfig.containsKey("flashbackContactsDuration")) {
            try {
                String mStr = "" + cachedEdoConfig.get("flashbackContactsDuration");
                months = Integer.parseInt(mStr);
            } catch (Exception e) {
            }
        }
        return months;
    }

    /**
     * Follows roleMap, EDO_PREMIUM, permissions, key and enabled. Only the string false turns the
     * feature off. A missing level, a node that is not a map, a JSON boolean or no loaded config
     * all keep the default true.
     */
    public boolean premiumFeatureEnable(String key) {
        boolean result = true;
        try {
            Object roleMap = cachedEdoConfig.get("roleMap");
            if (roleMap instanceof Map) {
                Object premium = ((Map)roleMap).get("EDO_PREMIUM");
                if (premium instanceof Map) {
                    Object permissions = ((Map)premium).get("permissions");
                    if (permissions instanceof Map) {
                        Object obj = ((Map)permissions).get(key);
                        if (obj instanceof Map) {
                            Object enable = ((Map)obj).get("enabled");
                            if ("true".equals(enable))
                                result = true;
                            else if ("false".equals(enable))
                                result = false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * A saved file takes priority over the bundled asset. If the file cannot be read or parsed,
     * the map becomes empty, the file is deleted and the lastGetConfActivity-102 preference is
     * cleared, so the next load returns to the asset. Returns false only in that case.
     */
    private boolean loadEdoConfig() {
        boolean ret = false;
        File file = AQUtility.getContext().getFileStreamPath("edoConfigs.json");
        if (file.exists()) {
            try {
                InputStream stream = new FileInputStream(file);
                byte[] data = AQUtility.toBytes(stream);
                String config = new String(data, "utf-8");
                cachedEdoConfig = EdoUtilities.jsonMapper().readValue(config,
                        new TypeReference<HashMap<String, Object>>() {
                        });
                ret = true;
                Log.d(TAG, "Loaded " + cachedEdoConfig.size() + " configs");
            } catch (Exception e) {
                e.printStackTrace();
                cachedEdoConfig = new HashMap<String, Object>();
                EdoUtilities.removePref("lastGetConfActivity-102");
                file.delete();
            }
        } else {
            boolean result = loadEdoConfigBuiltin();
            if (!result)
                cachedEdoConfig = new HashMap<String, Object>();
            ret = true;
        }
        return ret;
    }

    /**
     * The cache is set only through syncEdoConfig, so the asset must contain defaultExecutionUrl.
     * On success a fixed value is stored under lastGetConfActivity-102.
     */
    public boolean loadEdoConfigBuiltin() {
        boolean result = false;
        try {
            InputStream stream = AQUtility.getContext().getResources().getAssets()
                    .open("data/edoConfigs.json");
            byte[] data = AQUtility.toBytes(stream);
            String json = new String(data, "utf-8");
            result = syncEdoConfig(json);
            if (result) {
                EdoUtilities.setPref("lastGetConfActivity-102", "1392170400");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean persistConfig() {
        boolean ret = false;
        if (cachedEdoConfig != null) {
            File file = AQUtility.getContext().getFileStreamPath("edoConfigs.json");
            try {
                EdoUtilities.jsonMapper().writeValue(file, cachedEdoConfig);
                ret = true;
                Log.d(TAG, "Saved edoconfig to file");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public String toJsonString() {
        String result = null;
        if (cachedEdoConfig != null)
            result = EdoUtilities.objToJsonString(cachedEdoConfig);
        return result;
    }

    /**
     * Deletes only the file; the in-memory map keeps its values, since this singleton reloads only
     * in its constructor.
     */
    public boolean reset() {
        File file = AQUtility.getContext().getFileStreamPath("edoConfigs.json");
        boolean result = file.delete();
        return result;
    }

    /**
     * The default, 3024000 seconds, equals 35 days. A configured value is read as whole days, so
     * 14 becomes 14*24*3600 = 1209600. The result is cached, except that a configured 0 is
     * recomputed on every call because 0 marks an uncomputed value.
     */
    public long getNewRecipeThreshold() {
        if (newRecipeThreshold != 0) {
            return newRecipeThreshold;
        }
        long threshold = 3024000;
        Object thresholdObj = getConfigObj("newRecipeThreshold");

        if (thresholdObj == null) {
            threshold = 3024000;
        } else {
            try {
                // configured in days, stored in seconds
                threshold = Integer.parseInt(thresholdObj.toString());
                threshold = threshold * 24 * 3600;
            } catch (Exception e) {
                e.printStackTrace();
                threshold = 3024000;
            }
        }
        newRecipeThreshold = threshold;
        return newRecipeThreshold;
    }

    /**
     * Only a string equal to true, in any case, enables this; missing or non-string values give
     * false.
     */
    public boolean animateTransition() {
        String value = getConfigString("androidAnimateTransition");
        return "true".equalsIgnoreCase(value);
    }

    /**
     * Defaults to true; otherwise the value's string form is compared, so both a JSON true and the
     * string TRUE enable it.
     */
    public boolean serverCalDetection() {
        Object obj = getConfigObj("serverCalDetection");
        boolean result = true;
        if (obj != null) {
            result = "true".equalsIgnoreCase(obj.toString());
        }
        return result;
    }

    public int calLookAheadInterval() {
        Object obj = getConfigObj("calLookAheadInterval");
        int result = 48;
        if (obj != null) {
            try {
                result = Integer.parseInt(obj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public int calDefaultAlertInterval() {
        Object obj = getConfigObj("calDefaultAlertInterval");
        int result = 3;
        if (obj != null) {
            try {
                result = Integer.parseInt(obj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * A missing value means true; any present value other than true, ignoring case, gives false.
     */
    public boolean allowContactsUpload() {
        Object obj = getConfigObj("allowContactsUpload");
        boolean result = true;
        if (obj != null) {
            try {
                result = Boolean.parseBoolean(obj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static HashMap<String, String> getBirthdayCustomImagesThumb() {
        HashMap<String, String> map = new HashMap<String, String>();

        for (int i = 0; i < GIFT_IMAGES_REMOTE.length; ++i) {
            map.put(GIFT_IMAGES_REMOTE[i], GIFT_IMAGES_REMOTE_THUMB[i]);
        }

        return map;
    }

    public static HashMap<String, Integer> getBirthdayCustomImagesCache() {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0; i < GIFT_IMAGES_LOCAL_CACHE.length; ++i) {
            map.put(GIFT_IMAGES_REMOTE[i], GIFT_IMAGES_LOCAL_CACHE[i]);
        }
        return map;
    }

    /**
     * Returns 0 when no config is loaded, the key is missing or the value is not a whole number,
     * such as 1.5.
     */
    public long getConfigLong(String key) {
        long result = 0;
        if (cachedEdoConfig != null) {
            Object obj = getConfigObj(key);
            if (obj != null) {
                try {
                    result = Long.parseLong(obj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return result;
    }

}
