/*
 * Static helpers for an Android app. They serialize to JSON with a lazily built Jackson mapper and
 * a hand-written recursive encoder, keep string preferences in two private SharedPreferences
 * files, and keep a device identifier cached in a static UUID and persisted in its own preferences
 * file. They also report device and app descriptors, build query strings, parse and format dates
 * with one shared US-locale pattern, expand `${name}` templates with date suffixes, and assemble
 * card HTML from cached or bundled files. Most methods take their Context from
 * AQUtility.getContext(), so that context must exist before they run. Several results are computed
 * on first use and then reused from static fields: the mapper, the UUID, the screen sizes, the
 * card HTML head and the card div.
 */
package com.sytevia.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.op.EdoGetConfigurationHelper;
import com.sytevia.op.EdoGetRecipesHelper;
import com.sytevia.ui30.ActivityUtils;
import com.sytevia.common.EdoConstants;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EdoUtilities
{
    final static String TAG = "EdoUtilities";

    /**
     * Kept apart from the SyteviaPref file, so clearPref never touches the stored device id.
     */
    protected static final String PREFS_FILE = "device_id.xml";
    protected static final String PREFS_DEVICE_ID = "device_id";

    /**
     * In-memory copy of the device id, filled by getDeviceId on first use or replaced by
     * forgeDeviceId; once set, getDeviceId no longer reads the preferences file.
     */
    protected static volatile UUID uuid;

    /**
     * Built on first use by jsonMapper and then shared by every objToJsonString call.
     */
    static private ObjectMapper mapper;

    /**
     * Zero means not measured yet; the getScreen* getters call initScreenSize while their field is
     * still zero.
     */
    private static int screenHeight = 0;
    private static int screenWidth = 0;
    private static float dip = 0;

    /**
     * Shared by currentTimeString, stringToDate, stringToDateLong and dateLongToString:
     * month/day/year, a 12-hour clock with an AM/PM marker, and a zone name, using US locale so
     * month and marker text do not depend on the device language.
     */
    private static SimpleDateFormat sdfLong = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a z", Locale.US);
    private static SimpleDateFormat sdfShort = new SimpleDateFormat("hh:mm a, MMM dd",Locale.US);
    /**
     * Cached head of the card HTML; whichever getCardHtmlPart1_* method runs first fills it, and
     * every later call to any of them returns that same string.
     */
    private static String formattedCardHtml = null;

    /**
     * Creates the mapper once: null fields and null map values are left out on write, and unknown
     * JSON properties are ignored on read instead of failing.
     */
    public static final ObjectMapper jsonMapper()
    {
        if(null == mapper){
            mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }

        return mapper;
    }

    /**
     * Serializes with the shared mapper; any Throwable is logged and reported through
     * EdoReporting, and the JSON literal null is returned in its place.
     */
    public static final String objToJsonString(Object data)
    {
        String json;
        try {
            // The mapper field is read directly below, so it must be created first.
            if(null == mapper){
                jsonMapper();
            }

            json = mapper.writeValueAsString(data);
        } catch (Throwable e) {
            e.printStackTrace();
            EdoReporting.logError(TAG, e.getMessage());
            json = "null";
        }

        return json;
    }

    /**
     * Recursive JSON encoder: strings go through Jackson, boxed Integer/Long/Double/Boolean
     * through toString, Collections become arrays and Maps/ContentValues become objects. Any other
     * type goes through Jackson with a warning log. Example: a list holding 1 and "a" appends 1,
     * then a comma, then "a" quoted by Jackson, giving [1,"a"].
     */
    public static final String objToJsonString2(Object data)
    {
        StringBuilder sc = new StringBuilder();

        // Jackson adds the surrounding quotes and escapes special characters in the string.
        if(data instanceof String){
            sc.append(objToJsonString(data));
        }
        else if((data instanceof Integer)
                ||(data instanceof Long)
                ||(data instanceof Double)
                ||(data instanceof Boolean)){
            // Only these four boxed types are written raw; Float, Short and the like fall to the
            // last branch and go through Jackson.
            sc.append(data);
        }
        else if(data instanceof Collection){
            sc.append("[");
            Collection<?> arryObj = (Collection<?>)data;
            // The first element writes no leading comma; each later element is preceded by one.
            boolean appendComman = false;
            for (Iterator<?> iterator = arryObj.iterator(); iterator.hasNext();) {
                if(appendComman){
                    sc.append(",");
                }
                else{
                    appendComman = true;
                }

                Object subObj = iterator.next();
                String str = objToJsonString2(subObj);
                sc.append(str);
            }

            sc.append("]");

        }
        else if(data instanceof Map){
            // Each key is written inside quotes followed by a colon, then its value; a null value
            // becomes null and the loop moves on to the next key.
            HashMap<String, Object> objs = (HashMap<String, Object>) data;
            sc.append("{");

            boolean appendComman = false;
            for (Iterator<String> iterator = objs.keySet().iterator(); iterator.hasNext();) {
                if(appendComman){
                    sc.append(",");
                }
                else{
                    appendComman = true;
                }

                String subKey = iterator.next();
                sc.append("\"").append(subKey).append("\":");
                Object subObj = objs.get(subKey);
                if(null == subObj){
                    sc.append("null");
                    continue;
                }
                String str = objToJsonString2(subObj);
                sc.append(str);
            }

            sc.append("}");
        }
        else if(data instanceof ContentValues){
            sc.append("{");

            // Unlike the Map branch, values here are encoded with Jackson directly rather than
            // through this recursive method.
            ContentValues objs = (ContentValues) data;
            boolean appendComman = false;
            for (Iterator<String> iterator = objs.keySet().iterator(); iterator.hasNext();) {
                if(appendComman){
                    sc.append(",");
                }
                else{
                    appendComman = true;
                }

                String subKey = iterator.next();
                sc.append("\"").append(subKey).append("\":");
                Object subObj = objs.get(subKey);
                if(null == subObj){
                    sc.append("null");
                    continue;
                }

                String str = objToJsonString(subObj);
                sc.append(str);
            }

            sc.append("}");
        }
        else{
            // A null argument yields the text null.
            if(null != data){
                EdoLog.w(TAG, data.getClass().getSimpleName());
                String str = objToJsonString(data);
                sc.append(str);
            }
            else{
                sc.append("null");
            }

        }

        return sc.toString();
    }

    public final HashMap<String, Object> jsonToHashMap(JsonNode node)
    {
        return null;
    }

    /**
     * Reads a string from the SyteviaPref file and returns null when the key is absent.
     */
    public static final String getPref(String key)
    {
        SharedPreferences prefs = AQUtility.getContext().getSharedPreferences( "SyteviaPref", Context.MODE_PRIVATE);
        return prefs.getString(key, null);

    }

    /**
     * commit writes to disk synchronously, so the value is saved before this method returns.
     */
    public static final void setPref(String key, String value)
    {
        SharedPreferences myPrefs = AQUtility.getContext().getSharedPreferences( "SyteviaPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = myPrefs.edit();
        preferencesEditor.putString(key, value);
        preferencesEditor.commit();
    }

    public static final void removePref(String key)
    {
        SharedPreferences myPrefs = AQUtility.getContext().getSharedPreferences( "SyteviaPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = myPrefs.edit();
        preferencesEditor.remove(key);
        preferencesEditor.commit();
    }

    /**
     * Removes only the listed keys. Other keys in SyteviaPref, the device_id file and the account
     * backup file are kept. The two helper timestamps are zeroed in memory at the same time.
     */
    public static final void clearPref()
    {
        SharedPreferences myPrefs = AQUtility.getContext().getSharedPreferences( "SyteviaPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = myPrefs.edit();
        preferencesEditor.remove("userName");
        preferencesEditor.remove("syteviaAccessToken");
        preferencesEditor.remove("staleTime-102");
        preferencesEditor.remove("lastStoreActiviy");
        preferencesEditor.remove("UserFirstTime");
        preferencesEditor.remove("FacebookRemind");
        preferencesEditor.remove("last_contact_discover_t");
        preferencesEditor.remove("UserImageUrl");
        preferencesEditor.remove("lastTrendingPicRefresh");
        preferencesEditor.remove("lastQueryPurchase");
        preferencesEditor.remove("show_premium");
        preferencesEditor.remove("PermisssionFacebook");
        EdoGetRecipesHelper.lastGetDoDefActivity = 0;
        EdoGetConfigurationHelper.lastGetConfig = 0;
        // None of the removals above take effect until this commit; the two static resets happen
        // immediately.
        preferencesEditor.commit();
    }

    /**
     * Returns the value before the increment. On a missing key the first call returns 0 and stores
     * 1, the next returns 1 and stores 2.
     */
    public static int incrementValue(String key)
    {
        SharedPreferences myPrefs = AQUtility.getContext().getSharedPreferences( "SyteviaPref", Context.MODE_PRIVATE);
        int oldValue = myPrefs.getInt(key, 0);
        SharedPreferences.Editor preferencesEditor = myPrefs.edit();
        preferencesEditor.putInt(key, oldValue + 1);
        preferencesEditor.commit();

        return oldValue;
    }

    public static final boolean isConfigExist()
    {
        Context context = AQUtility.getContext();
        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = context.getFileStreamPath("edoConfigs.json");
        return file.exists();
    }

    public static final boolean isRecipeExist()
    {
        Context context = AQUtility.getContext();
        File file1 = context.getFileStreamPath("edoRecipes.json");
        File file2 = context.getFileStreamPath("edoActions.json");
        File file3 = context.getFileStreamPath("edoTriggers.json");
        File file4 = context.getFileStreamPath("edoConnections.json");
        // True only when all four files exist; any one missing gives false.
        return file1.exists() && file2.exists() && file3.exists() && file4.exists();
    }

    public static final String currentTimeString()
    {
        // Formatted with sdfLong, so the text is in the default time zone and can be read back by
        // stringToDate.
        Date now = new Date();
        final String strDate = sdfLong.format(now);
        return strDate;
    }

    /**
     * Resolves the id in this order: the cached UUID, the stored string, a UUID derived from
     * ANDROID_ID, one derived from the telephony device id, and finally a random UUID. A newly
     * computed value is written back so later launches reuse it.
     */
    public static final String getDeviceId()
    {
        Context ctx = AQUtility.getContext();

        if(null == uuid){
            SharedPreferences prefs = ctx.getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE);

            String id = prefs.getString(PREFS_DEVICE_ID, null);

            if(id != null){
                // Use the ids previously computed and stored in the prefs file
                uuid = UUID.fromString(id);
            }
            else{
                final String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

                // Use the Android ID unless it's broken, in which case fallback on deviceId,
                // unless it's not available, then fallback on a random number which we store
                // to a prefs file
                try{
                    if(androidId != null && !"9774d56d682e549c".equals(androidId)){
                        // nameUUIDFromBytes is deterministic, so the same ANDROID_ID always yields
                        // the same UUID.
                        uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                    }
                    else{
                        final String deviceId = ((TelephonyManager) ctx.getSystemService( Context.TELEPHONY_SERVICE )).getDeviceId();
                        uuid = deviceId!=null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                    }
                }
                catch (UnsupportedEncodingException e){
                    // UTF-8 is always supported by the Java platform, so this only satisfies the
                    // checked exception.
                    throw new RuntimeException(e);
                }

                // Write the value out to the prefs file
                prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
            }
        }

        return uuid.toString();
    }

    /**
     * Replaces both the cached and the stored id with a fresh random UUID; later getDeviceId calls
     * return it, and isTemporaryAccount compares the user name against it.
     */
    public static final void forgeDeviceId()
    {
        SharedPreferences prefs = AQUtility.getContext().getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE);
        uuid = UUID.randomUUID();
        // Write the value out to the prefs file
        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
    }

    public static final String getPushToken()
    {
        String registrationId = GCMRegistrar.getRegistrationId(AQUtility.getContext());
        // Callers always receive a non-null string, empty when no registration id exists.
        if (registrationId == null){
            registrationId = "";
        }
        return registrationId;
    }

    public static final String getLocale()
    {
        // Locale.toString gives forms such as en_US.
        return AQUtility.getContext().getResources().getConfiguration().locale.toString();
    }

    public static final String getTimezone()
    {
        // With daylight set to true, the short daylight-time name is returned even outside
        // daylight saving, for example PDT rather than PST for America/Los_Angeles.
        return TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT);
    }

    public static final String getTimezoneName()
    {
        // Full zone id such as America/Los_Angeles, unlike the abbreviation above.
        return TimeZone.getDefault().getID();
    }

    public static final String getOSType()
    {
        return "android";
    }

    public static final String getOSVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    public static final String getDeviceType()
    {
        // Brand and model joined by a dot.
        return android.os.Build.BRAND + "." + getDeviceModel();
    }

    public static final String getDeviceModel()
    {
        return android.os.Build.MODEL;
    }

    /**
     * Formats as "name (code)"; if the package lookup fails, a fixed fallback string is returned.
     */
    public static final String getAppVersion()
    {
        String versionString = null;
        try {
            Context context = AQUtility.getContext();
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionString = String.format("%s (%s)", pinfo.versionName, pinfo.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
            versionString = "3.3.0 (2130)";
        }

        return versionString;
    }

    /**
     * Same lookup as getAppVersion but without the code; it also falls back to a fixed string.
     */
    public static final String getAppVersionName()
    {
        String versionString = null;
        try {
            Context context = AQUtility.getContext();
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionString = pinfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionString = "3.3.0";
        }

        return versionString;
    }

    /**
     * The checks run in order, so a large-screen device reports Tablet whatever its BUILD_TYPE; a
     * device matching none of them reports Phone.
     */
    public static final String getAppEdition(boolean short_name)
    {
        String result = null;
        if(isTablet()){
            result = short_name ? "Tablet":"Android Tablet";
        }
        else if(isPhablet()){
            result = short_name ? "Phablet":"Android Phablet";
        }
        else if(isGear()){
            result = short_name ? "Gear":"Android Gear";
        }
        else{
            result = short_name ? "Phone":"Android";
        }

        return result;
    }

    public static final boolean isPhablet()
    {
        // Build type 1 marks phablet, 0 phone and 3 gear; any other value is treated as phone by
        // getAppEdition.
        return EdoEnvironment.BUILD_TYPE == 1;
    }

    public static final boolean isTablet()
    {
        Context context = AQUtility.getContext();
        // Masks the size bits of screenLayout; LARGE and XLARGE both count as a tablet.
        return  ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    public static final boolean isPhone()
    {
        return EdoEnvironment.BUILD_TYPE == 0;
    }
    
    public static final boolean isGear()
    {
        return EdoEnvironment.BUILD_TYPE == 3;
    }

    public static final boolean isPremium() {return EdoEnvironment.IS_PPREMIUM; };

    @SuppressLint("DefaultLocale")
    public static final String Md5(String plainText)
    {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(plainText.getBytes());
            byte b[] = md.digest();

            int i;

            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                // Java bytes are signed, so adding 256 maps them to 0..255. For example, -1
                // becomes 255, written as ff and uppercased to FF.
                i = b[offset];
                if (i < 0)
                    i += 256;
                // Pads values below 16 to two digits: byte 10 becomes 0 then a, and after
                // uppercasing reads 0A.
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            result = buf.toString();
            result = result.toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static final boolean checkEmail(String email)
    {
        // Word runs joined by - or ., an @, domain labels joined by -, at least one dot, and a
        // final run of two or more letters. Example: a.b@x-y.com matches, while a@b fails because
        // no dot follows the domain. A null email throws.
        Pattern pattern = Pattern.compile("^\\w+([-.]\\w+)*@\\w+([-]\\w+)*\\.(\\w+([-]\\w+)*\\.)*[a-zA-Z]{2,}$");
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public static final boolean isNetworkAvailable()
    {
        boolean netSate = false;
        Context context = AQUtility.getContext();
        // Without the INTERNET permission, the method reports no network at all.
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED)
        {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active; that case is treated as
            // offline.
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnected()){
                netSate = true;
            }
        }

        return netSate;
    }

    public static final boolean isEmpty(String string){
        return string == null || string.length() == 0;
    }

    /**
     * Reads the "channel" meta-data value from the manifest. A failed lookup leaves the empty
     * string, but an absent key gives null, because Bundle.getString returns null for a missing
     * key.
     */
    public static final String getChannelNo(Context context){
        String result="";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(ai != null && ai.metaData != null){
                result = ai.metaData.getString("channel");
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * deviceId is always present and is appended unencoded; extra parameters follow after &.
     * Example: base B, api /x, id D and a="b c" give B/x?deviceId=D&a=b+c. An exception while
     * encoding, such as a null key or value, is swallowed, and the URL then carries no extra
     * parameters.
     */
    public static final String buildUrl(String baseUrl, String api, String deviceId,HashMap<String, String> urlParams){
        String strUrl = baseUrl + api + "?deviceId="+deviceId;
        String strParams = null;

        if(urlParams != null){
            try {
                strParams = buildParamsString(urlParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(strParams != null && strParams.length() > 0){
            strUrl += "&" + strParams;
        }

        return strUrl;
    }

    /**
     * Like the overload above but without deviceId, so the parameters begin with ? instead of &;
     * with no parameters, base and api are returned joined.
     */
    public static final String buildUrl(String baseUrl, String api, HashMap<String, String> urlParams){
        String strUrl = baseUrl + api;
        String strParams = null;

        if(urlParams != null){
            try {
                strParams = buildParamsString(urlParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(strParams != null && strParams.length() > 0){
            strUrl += "?" + strParams;
        }

        return strUrl;
    }

    /**
     * URLEncoder applies form encoding, so a space becomes + and & or = inside a value is escaped.
     * Pair order follows the map's iteration order, which for a HashMap is unspecified.
     */
    public static final String buildParamsString(Map<String, String> postParams) throws UnsupportedEncodingException{
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : postParams.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    public static final Date stringToDate(String strDate)
    {
        final ParsePosition pos = new ParsePosition(0);
        // The ParsePosition form of parse returns null instead of throwing, so this method returns
        // null on bad input after logging it. Trailing text after a valid date is accepted.
        final Date date = sdfLong.parse(strDate, pos);
        if (pos.getIndex() == 0 || pos.getErrorIndex() != -1)
        {
            EdoLog.e(TAG, "Error while parsing " + strDate);
        }
        return date;
    }

    /**
     * Returns epoch seconds, not milliseconds. Null or empty input gives 0; all-digit text such as
     * 1400000000 is taken as seconds already; "today" in any case gives the current time. Other
     * text is parsed with sdfLong, retried with GMT in place of UTC, and gives 0 when both
     * attempts fail.
     */
    public static final long stringToDateLong(String strDate)
    {
        long epoch = 0;

        if(null == strDate || strDate.length() == 0){
            epoch = 0;
        }
        else {
            try {
                epoch = Long.parseLong(strDate);
            } catch(NumberFormatException nfe){
                if(strDate.equalsIgnoreCase("today")){
                    epoch = (System.currentTimeMillis()/ 1000);
                }
                else{
                    try {
                        Date date = sdfLong.parse(strDate);
                        epoch = date.getTime() / 1000;

                        // Dates before 1970 are clamped to 0.
                        if(epoch < 0)
                            epoch = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            // retry with "GMT" in place of "UTC"
                            String newStrDate = strDate.replace("UTC", "GMT");
                            Date date = sdfLong.parse(newStrDate);
                            epoch = date.getTime() / 1000;

                            if(epoch < 0)
                                epoch = 0;

                        } catch(Exception ie){
                            ie.printStackTrace();
                        }
                    }
                }

            }
        }

        return epoch;
    }

    /**
     * Takes milliseconds, while stringToDateLong returns seconds, so a round trip needs a multiply
     * by 1000.
     */
    public static final String dateLongToString(long mills)
    {
        Date date = new Date(mills);
        return sdfLong.format(date);
    }

    public static final String dateShortString(long mills)
    {
        Date date = new Date(mills);
        // Short form: 12-hour time with AM/PM, then month abbreviation and day, in US locale.
        return sdfShort.format(date);
    }

    /**
     * Reads a static int field by name from class c through reflection, such as a generated
     * resource id; a missing field or any other failure gives -1. Passing the Field itself as the
     * target works because the object argument is ignored for static fields.
     */
    public static final int getResId(String variableName, Context context, Class<?> c)
    {
        int resId = -1;
        try {
            Field idField = c.getDeclaredField(variableName);
            resId = idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resId;
    }

    public static final File getHTMLFolder()
    {
        File resultFolder = null;
        // The folder lives in the app's external cache directory. The result is null when external
        // storage is not mounted or the folder cannot be created.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            resultFolder = new File(AQUtility.getContext().getExternalCacheDir(), "htmls");
            if(!resultFolder.exists()){
                boolean result = resultFolder.mkdirs();
                if(!result){
                    resultFolder = null;
                }
            }
        }
        else{
            EdoLog.w(TAG, "has no sd card");
        }
        return resultFolder;
    }

    /**
     * Loads fonts/<font>.otf from assets; a missing font or a null view leaves the TextView
     * unchanged, and any exception is swallowed.
     */
    public static final void setFont(Context context, TextView tx, String font)
    {
        try {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/"+ font+".otf");
            if(tf != null && tx != null) tx.setTypeface(tf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void initScreenSize(Context ctx)
    {
        try {
            if(ctx != null){
                DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
                // Width is stored as the shorter side and height as the longer, so the values stay
                // portrait-oriented whatever the rotation. For example, a 1920x1080 landscape
                // screen stores width 1080 and height 1920.
                screenWidth = displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels:displayMetrics.heightPixels;
                screenHeight = displayMetrics.widthPixels > displayMetrics.heightPixels ? displayMetrics.widthPixels:displayMetrics.heightPixels;
                dip = displayMetrics.density;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final int getScreenWidth(Context ctx){
        if(screenWidth == 0){
            initScreenSize(ctx);
        }

        // Falls back to 640 when nothing could be measured, for example with a null context.
        return screenWidth > 0 ? screenWidth : 640;
    }

    public static final int getScreenHeight(Context ctx){
        if(screenHeight == 0){
            initScreenSize(ctx);
        }

        // Falls back to 960 under the same conditions as the width.
        return screenHeight > 0 ? screenHeight : 960;
    }

    public static final float getScreenDip(Context ctx){
        if(dip == 0){
            initScreenSize(ctx);
        }

        // A density of 1 is assumed when none is known.
        return dip==0?1:dip;
    }

    public static final String toUpperCaseFirstOne(String s)
    {
        // s must be non-empty: an empty string throws StringIndexOutOfBoundsException and null
        // throws NullPointerException.
        if(Character.isUpperCase(s.charAt(0)))
            return s;
        else
            return (new StringBuilder()).append(Character.toUpperCase(s.charAt(0))).append(s.substring(1)).toString();
    }

    public static final String getImageUri(String imageName)
    {
        // Points into the app's bundled assets under htmls/.
        String path = "file:///android_asset/htmls/";
        String uri = path + imageName;
        return uri;
    }

    public static final boolean isLogined()
    {
        String userName = getPref("userName");
        // Any non-empty stored user name counts as logged in, including a temporary account whose
        // name is the device id.
        if(TextUtils.isEmpty(userName))
            return false;

        return true;
    }

    public static final String getUserName(){
        String userName = getPref("userName");
        return userName;
    }

    //when the varible is unavaible, put "" into target string.
    public static String substituteVar(String target, HashMap<String, Object>varialbles){
        return substituteVar(target, varialbles, false);
    }

    //when the varible is unavaible, put null into target string when "returnNullIfNotFound" is true.
    public static String substituteVar(String target, HashMap<String, Object>varialbles, boolean returnNullIfNotFound){
        // Placeholders are found in the original target, but result.replace replaces every
        // occurrence of a placeholder at once. Example: "Hi ${name}" with name set to Ann gives
        // "Hi Ann".
        String result = target;
        if(!isEmpty(target)){
            // \w matches letters, digits and underscore, so ${a-b} or ${ x } are never treated as
            // placeholders.
            Pattern pattern = Pattern.compile("\\$\\{\\w+\\}");
            Matcher matcher = pattern.matcher(target);
            while(matcher.find()){
                String old = matcher.group(0);
                // Strips the leading ${ and the trailing } to get the variable name.
                String key = old.substring(2, old.length() - 1);
                //special format.
                boolean changeToDate = key.endsWith("_d");
                boolean changeToTime = key.endsWith("_t");
                boolean changeToHour = key.endsWith("_h");
                boolean changeToTimeWithWeekDay = key.endsWith("_T");
                boolean changeToMonthWithYear = key.endsWith("_y");
                if(changeToDate || changeToTime || changeToHour || changeToTimeWithWeekDay || changeToMonthWithYear){
                    // Any key ending in one of these suffixes loses its last two characters, so
                    // ${due_d} looks up "due"; a variable whose real name ends in _d cannot be
                    // read unformatted.
                    key = key.substring(0, key.length() - 2);
                }

                Object val = varialbles.get(key);
                // A missing value or one whose text is empty either aborts the whole substitution
                // with null or removes just this placeholder.
                if(val == null || val.toString().length()<=0)
                {
                    if(returnNullIfNotFound)
                        return null;
                    else{
                        result = result.replace(old, "");
                        continue;
                    }
                }else{
                    try{
                        String format = null;
                        if(changeToDate){
                            format = "MMM d";
                        }
                        else if(changeToTime){
                            format = "MMM d".concat(" \u00b7 ").concat("h:mm a");
                        }
                        else if(changeToTimeWithWeekDay){
                            format = "MMM d".concat(" \u00b7 ").concat("EEE").concat(" \u00b7 ").concat("h:mm a");
                        }
                        else if(changeToHour){
                            format = "h:mm a";
                        }
                        else if(changeToMonthWithYear){
                            format = "MMM yyyy";
                        }

                        if(format != null){
                            // Formatted values must be epoch seconds as text; anything else throws
                            // NumberFormatException, which is caught below and leaves the
                            // placeholder in place.
                            long epoch = Long.parseLong(val.toString());
                            epoch = epoch * 1000;
                            Date date = new Date(epoch);

                            if(changeToDate || changeToTime || changeToTimeWithWeekDay){
                                // show "today", "yesterday" or "tomorrow" for dates next to the current day
                                Calendar targetCal = Calendar.getInstance();
                                Calendar todayCal = Calendar.getInstance();
                                targetCal.setTime(date);
                                todayCal.set(Calendar.HOUR_OF_DAY, 0);
                                todayCal.set(Calendar.MINUTE, 0);
                                todayCal.set(Calendar.SECOND, 0);
                                long intervalMilli = todayCal.getTimeInMillis() - targetCal.getTimeInMillis();
                                // Whole days from today's midnight back to the target, truncated
                                // toward zero. Today at 15:00 gives -15h, so 0 with a negative
                                // interval, meaning today. Yesterday at 15:00 gives +9h, so 0 with
                                // a positive interval, meaning yesterday. Tomorrow at 15:00 gives
                                // -39h, meaning tomorrow. Two days ago at 15:00 gives +33h, so 1,
                                // which uses the date format.
                                int xcts = (int)(intervalMilli/(24*60*60*1000));

                                switch (xcts){
                                    case -1:
                                        val = AQUtility.getContext().getString(R.string.tomorrow);
                                        break;
                                    case 0:
                                        if (intervalMilli < 0) {
                                            // This day is today
                                            val = AQUtility.getContext().getString(R.string.today);
                                        }
                                        else{
                                            // This date is yesterday
                                            val = AQUtility.getContext().getString(R.string.yesterday);
                                        }
                                        break;
                                    default:
                                        SimpleDateFormat targetSdf = new SimpleDateFormat(format, Locale.ENGLISH);
                                        val = targetSdf.format(date);
                                        break;
                                }

                                // With _t, the relative word gets the time appended, giving the
                                // "today" text · 3:05 PM; with _d it stays the bare word.
                                if((xcts == 0 || xcts == -1) && changeToTime){
                                    String timeFormat = "h:mm a";

                                    SimpleDateFormat stx= new SimpleDateFormat(timeFormat, Locale.ENGLISH);
                                    String time = stx.format(date);

                                    val = val.toString().concat(" \u00b7 ").concat(time);
                                }

                                // With _T, the relative word gets the weekday and the time
                                // appended, joined by middle dots.
                                if((xcts == 0 || xcts == -1) && changeToTimeWithWeekDay){
                                    String timeFormat = "EEE \u00b7 h:mm a";

                                    SimpleDateFormat stx= new SimpleDateFormat(timeFormat, Locale.ENGLISH);
                                    String time = stx.format(date);

                                    val = val.toString().concat(" \u00b7 ").concat(time);
                                }
                            }
                            else{
                                // The _h and _y suffixes never use relative words; they always
                                // format the date directly in English.
                                SimpleDateFormat targetSdf = new SimpleDateFormat(format, Locale.ENGLISH);
                                val = targetSdf.format(date);
                            }
                        }

                        // Replaces every occurrence of this placeholder with the computed text.
                        result = result.replace(old, val.toString());
                    }catch(Exception e){
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the first placeholder's name with any format suffix kept, so ${due_d} gives due_d;
     * it returns null when there is no placeholder.
     */
    public static String extractVar(String target){
        String key = null;
        Pattern pattern = Pattern.compile("\\$\\{\\w+\\}");
        Matcher matcher = pattern.matcher(target);
        if(matcher.find()){
            String old = matcher.group(0);
            key = old.substring(2, old.length() - 1);
        }

        return key;
    }

    /**
     * All placeholder names in order of appearance, duplicates included; an empty list when there
     * are none.
     */
    public static List<String> extractVars(String target){
        List<String> result = new ArrayList<String>();
        Pattern pattern = Pattern.compile("\\$\\{\\w+\\}");
        Matcher matcher = pattern.matcher(target);
        while(matcher.find()){
            String old = matcher.group(0);
            String key = old.substring(2, old.length() - 1);
            result.add(key);
        }
        return result;
    }

    public static final String getJsonString(JsonNode node){
        // A null node gives the empty string; otherwise asText returns the node's text form.
        return (null == node)?"":node.asText();
    }

    public static boolean isTemporaryAccount()
    {
        String userName = getPref("userName");
        // A missing user name, or one equal to the device id, marks a temporary account.
        // getDeviceId may create and store an id as a side effect.
        return (null == userName)?true:userName.equals(getDeviceId());
    }

    public static final String getAcctBackupPref(String key)
    {
        // A separate preferences file that clearPref does not touch, so its values outlive a
        // logout.
        SharedPreferences prefs = AQUtility.getContext().getSharedPreferences( "SyteviaAcctBackup", Context.MODE_PRIVATE);
        return prefs.getString(key, null);

    }

    public static final void setAcctBackupPref(String key, String value)
    {
        SharedPreferences myPrefs = AQUtility.getContext().getSharedPreferences( "SyteviaAcctBackup", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = myPrefs.edit();
        preferencesEditor.putString(key, value);
        preferencesEditor.commit();
    }

    public static final void delAcctBackupPref(String key)
    {
        SharedPreferences myPrefs = AQUtility.getContext().getSharedPreferences( "SyteviaAcctBackup", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = myPrefs.edit();

        // An empty or null key wipes the whole backup file rather than removing a single entry.
        if (TextUtils.isEmpty(key)){
            preferencesEditor.clear();
        }
        else{
            preferencesEditor.remove(key);
        }

        preferencesEditor.commit();
    }

    /**
     * Cache for getDefaultCardDiv, filled on its first call.
     */
    public static String cardDiv = null;
    final String cardHtml = "<html><head><meta content='minimum-scale=0.1, user-scalable=no, width=device-width' name='viewport'><STYLE TYPE=\"text/css\" media='screen'>%s</STYLE><script type='text/javascript'>%s</script><script type='text/javascript'>var appVersion='%s',osType='android', hasQuickAction=%%s;</script></head><body class='%%s'>%%s</body></html>";

    /**
     * Inlines both cards.css and cards.js read from assets into the head.
     */
    private static String getCardHtmlPart1_a() {
        if (formattedCardHtml == null){
            String cssContent = EdoIOUtilities.readAssetsFile("htmls/cards.css");
            String jsContext = EdoIOUtilities.readAssetsFile("htmls/cards.js");
            formattedCardHtml = String.format("<html><head><meta content='minimum-scale=0.1, user-scalable=no, width=device-width' name='viewport'><STYLE TYPE='text/css' media='screen'>%s</STYLE><script type='text/javascript'>%s</script>", cssContent, jsContext);
        }

        return formattedCardHtml;
    }

    /**
     * Inlines only cards.css from assets.
     */
    private static String getCardHtmlPart1_b() {
        if (formattedCardHtml == null){
            String cssContent = EdoIOUtilities.readAssetsFile("htmls/cards.css");
            formattedCardHtml = String.format("<html><head><meta content='minimum-scale=0.1, user-scalable=no, width=device-width' name='viewport'><STYLE TYPE='text/css' media='screen'>%s</STYLE>", cssContent);
        }

        return formattedCardHtml;
    }

    /**
     * Links cards-3.1.css and cards-3.1.js by relative path, so they resolve against whatever base
     * URL the page is loaded with (see getCardsBasePath).
     */
    private static String getCardHtmlPart1_c() {
        if (formattedCardHtml == null){
            formattedCardHtml =
                    "<html><head><meta content='minimum-scale=0.1, user-scalable=no, width=device-width' name='viewport'><link href='cards-3.1.css' rel='stylesheet' media='screen'><script type='text/javascript' src='cards-3.1.js'></script>";

        }

        return formattedCardHtml;
    }

    /**
     * Links only the stylesheet by relative path.
     */
    private static String getCardHtmlPart1_d() {
        if (formattedCardHtml == null){
            formattedCardHtml = "<html><head><meta content='minimum-scale=0.1, user-scalable=no, width=device-width' name='viewport'><link href='cards-3.1.css' rel='stylesheet' media='screen'>";
        }

        return formattedCardHtml;
    }

    /**
     * Joins the cached head with a script that sets page globals and a body carrying bodyClass and
     * bodyElm. payload is inserted without quotes, so it must already be a JavaScript expression
     * such as JSON text; appVersion and taskId sit inside single quotes.
     */
    public static String composeCardHtml(String appVersion, boolean hasQuickAction, String bodyClass, String bodyElm, String taskId, String payload)
    {
        final String htmlPart2 = String.format("<script type='text/javascript'>var appVersion='%s',osType='android', hasQuickAction=%s; taskId='%s',payload=%s;</script></head><body class='%s'>%s</body></html>",
                appVersion, hasQuickAction?"true":"false", taskId, payload, bodyClass, bodyElm);
        final String htmlPart1 = getCardHtmlPart1_c();

        return (htmlPart1 + htmlPart2);
    }

    public static boolean isFreeTrialModel()
    {
        // The pattern comes from configuration, with a built-in default when it is absent or
        // empty.
        String pattern = EdoConfig.getInstance().getConfigString("FreeTrialDeviceModelPattern");
        if(null == pattern || pattern.length() == 0){
            pattern = ".*SM-G900.*";
        }

        final String model = getDeviceModel();
        boolean result = false;
        try {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(model);
            // matches requires the whole model string to fit the pattern; an invalid pattern is
            // caught and gives false.
            if(m.matches()){
                result = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Reads a whole file as UTF-8 text. It returns null when the file is missing, or on any
     * exception or OutOfMemoryError; the stream is closed in finally either way.
     */
    public static final String readTextFile2(String file)
    {
        Log.d(TAG, "read from file:" + file);
        String result = null;
        FileInputStream is = null;
        try {
            File jsFile = new File(file);
            if(!jsFile.exists()){
                Log.w(TAG, "file " + file + " doesn't exist");
                return result;
            }

            is = new FileInputStream(jsFile);
            final byte[] data = AQUtility.toBytes(is);
            result = new String(data, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally{
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public static String readFileAsString(String uri) {
        String content = null;
        String kAssetBasePath = "file:///android_asset/";
        String kFileBasePath = "file://";

        if (uri.startsWith(kAssetBasePath)){
            String assetPath = uri.substring(kAssetBasePath.length());
            content = EdoIOUtilities.readAssetsFile(assetPath);
        }
        else if (uri.startsWith(kFileBasePath)){
            String filePath = uri.substring(kFileBasePath.length());
            content = readTextFile2(filePath);
        }
        else{
            content = null;
        }

        return content;
    }

    public static String readCardHtml(String fileName)
    {
        File cacheFolder = EdoUtilities.getHTMLFolder();
        String result = null;

        // A copy in the external htmls folder takes priority over the bundled asset of the same
        // name.
        if(cacheFolder != null && new File(cacheFolder, "/" + fileName).exists()){
            result = EdoUtilities.readTextFile2(EdoUtilities.getHTMLFolder().getAbsolutePath() + "/" + fileName);
        }
        else {
            result = EdoIOUtilities.readAssetsFile("htmls/" + fileName);
        }

        return result;
    }

    public static String getDefaultCardDiv(){

        final String htmlPath = "defaultCard-3.1.html";
        if(null == cardDiv){
            // Read only once. A missing or empty file falls back to built-in markup; otherwise
            // every %@ becomes ${taskIconURL}, so substituteVar can fill it like the title and
            // subtitle.
            cardDiv = EdoUtilities.readCardHtml(htmlPath);
            if(TextUtils.isEmpty(cardDiv)) {
                cardDiv = "<div id='card-container' class='taskcard default'><div id='main-image' class='large-icon'></div><div class='gradient-vertical'></div><div class='content-vertical'><div class='title nowrap'>${title}</div><div class='gray subtitle nowrap regular'>${subTitle}</div></div></div><script type='text/javascript'>loadMainImage('${taskIconURL}');</script>";
            } else {
                cardDiv = cardDiv.replace("%@", "${taskIconURL}");
            }

        }

        return cardDiv;
    }

    public static String getCardsBasePath()
    {
        File cacheFolder = EdoUtilities.getHTMLFolder();
        // Must match where composeCardHtml's relative links resolve. The external folder is used
        // only when cards-3.1.css exists there; otherwise the bundled htmls assets are used.
        final String basePath = (cacheFolder != null && new File(cacheFolder, "/cards-3.1.css").exists())?"file://" + EdoUtilities.getHTMLFolder().getAbsolutePath() + "/" : "file:///android_asset/htmls/";
        return basePath;
    }

    /**
     * The subject reads as optional "Premium ", the long edition name in brackets, then "Feedback
     * from " and the first and last name, else the user name, else a generic phrase. The body
     * lists version, edition, locale, device, OS, device id and user name.
     */
    public static final void sendSupportEmail(FragmentActivity act, boolean isPremium)
    {
        try {
            UserManager manager = UserManager.getInstance();
            String firstName = manager.getUserInfo(EdoConstants.USERINFO_FIRSTNAME);
            String lastName = manager.getUserInfo(EdoConstants.USERINFO_LASTNAME);
            String userName =  manager.getUserName();

            StringBuilder subject = new StringBuilder();
            if(isPremium ){
                subject.append("Premium ");
            }

            subject.append("[").append(EdoUtilities.getAppEdition(false)).append("] Feedback from ");
            if(!TextUtils.isEmpty(firstName)){
                subject.append(firstName);
                if(!TextUtils.isEmpty(lastName)){
                    subject.append(" ").append(lastName);
                }
            }
            else if(!TextUtils.isEmpty(userName)){
                subject.append(userName);
            }
            else{
                subject.append("a User!");
            }

            // The leading blank lines leave room for the user to type above the diagnostic block.
            String content = String.format("\n\n\nVersion: %s\nEdition: %s\nLocale: %s\nDevice: %s\nOSVersion: %s %s\nUnique ID: %s\nUserID: %s\n",
                    EdoUtilities.getAppVersion(), EdoUtilities.getAppEdition(true), EdoUtilities.getLocale(),
                    EdoUtilities.getDeviceType(), EdoUtilities.getOSType(), EdoUtilities.getOSVersion(), EdoUtilities.getDeviceId(), userName);

            ActivityUtils.sendEmail(act, "support@taskmate.example", null, null, subject.toString(), content, 0, false);
        } catch (ActivityNotFoundException e) {
            // Shown when no app on the device can handle the email intent.
            EdoDialogHelper.alert(act, R.string.has_no_email_client);
        }
    }

    public static final void sendInviteFriends(FragmentActivity act)
    {
        // HTML body with three link placeholders filled in by String.format below, sent with no
        // recipient so the user picks one.
        String BODY_FORMAT = "I found this app called <a href=\"%s\">TaskMate</a> that I thought you might like. It's free and you can download it from the <a href=\"%s\">App Store</a> or <a href=\"%s\">Google Play</a>.";
        String body = String.format(BODY_FORMAT, "http://links.taskmate.example/frm_emails",
                "http://ad.apps.fm/APP_STORE_LINK_ID", "http://ad.apps.fm/PLAY_STORE_LINK_ID");
        ActivityUtils.sendEmail(act, null, null, null,"Check out TaskMate", body, 0, true);
    }
}
