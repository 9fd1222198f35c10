/*
 * Builds and launches a weather page: `getIntent` picks coordinates from the params, or from the
 * device location when the params lack either one. It loads the weather HTML template from the
 * assets and fills its placeholders with the coordinates, the temperature-unit preference and
 * optional current-conditions values. It returns an intent for `EdoWebActivity` that carries the
 * finished HTML. `executeInternal` starts that intent, or shows an alert when no intent could be
 * built.
 */
package com.sytevia.clientactions;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.location.Location;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.ui30.EdoWebActivity;
import com.sytevia.utils.EdoIOUtilities;
import com.sytevia.utils.EdoLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;

public class EdoActionClientShowWeather extends EdoBaseAction
{
    @Override
    protected int executeInternal()
    {
        // Without an activity nothing can be started, so the result is ONLYFG, which `execute`
        // reports with arg2 set to 3.
        if (ctx == null)
            return EdoBaseAction.ACTION_RESULT_ONLYFG;
        
        Intent intent = getIntent(ctx, params, false);
        if (intent != null)
        {
            ctx.startActivity(intent);
            // PADDING has no branch in `EdoBaseAction.execute`, so a launched weather page sends
            // no handler message.
            return EdoBaseAction.ACTION_RESULT_PADDING;
        }
        else
        {
            // Every null intent ends here, whatever the cause, including the "unknown" param and a
            // template that could not be read.
            EdoDialogHelper.alert(ctx, R.string.err_no_gps);
            return EdoBaseAction.ACTION_RESULT_FAILED;
        }
    }

    
    /**
     * Static, so a caller can build the weather intent without running the action;
     * `forceToBackSmartList` only adds the `backToSmartList` extra.
     */
    static public Intent getIntent(Context ctx, HashMap<String,Object> params, boolean forceToBackSmartList)
    {
        String lat = null, lng = null;
        
        UserManager userManager = UserManager.getInstance();
        
        String showTomorrowWeather = "0";
        if (params != null)
        {
            // Any non-null value under "unknown" stops the build with no intent.
            if (params.get("unknown") != null)
                return null;
            
            // The default "0" fills the template's "%d" slot when the params give no value.
            if (params.get("showTomorrowWeather") != null)
                showTomorrowWeather = (String)params.get("showTomorrowWeather");
            
            lat = (String)params.get("lat");
            lng = (String)params.get("lng");
        }
        
        // Both coordinates are needed; with lat "10" and no lng, the device location replaces
        // both, or null is returned if there is no location.
        if (lat != null && lng != null)
        {
            EdoLog.v(TAG,"Show weather at custom location lat="+lat + " lng="+lng);
        }
        else
        {
            Location location = EdoLocationManager.getInstance().getLocation();
            if (location != null)
            {
                // String concatenation of the doubles, so 37.5 becomes "37.5".
                lat = location.getLatitude() + "";
                lng = location.getLongitude() + "";
                EdoLog.v(TAG,"Show weather at phone's GPS lat="+lat + " lng="+lng);
            }            
        }        
        
        if (lat == null || lng == null)
        {
            EdoLog.w(TAG, "Unable to create weather activity");
            return null;
        }
        
        String degree = userManager.getAppPreference("temperature");
        
        String ciy = "", state = "", temperature = "", condition = "",iconUrl = "";
        if (params != null)
        {
            ciy = (String)params.get("city");
            if (ciy == null)
                ciy = "";
            
            state = (String)params.get("state");
            if (state == null)
                state = "";
            
            temperature = (String)params.get("currTemp");
            if (temperature == null)
                temperature = "";
            else
                temperature = temperature + "\u00b0" + degree.toUpperCase(Locale.US);
            
            condition = (String)params.get("condition");
            if (condition == null)
                condition = "";
            
            iconUrl = (String)params.get("icon");
            if (iconUrl == null)
                iconUrl = "";
        }
        // Uses AQuery's stored context rather than `ctx`, so this static method needs no activity
        // to reach the assets.
        AssetManager assetManager = AQUtility.getContext().getAssets();
        InputStream ims = null;
        try {
            ims = assetManager.open("htmls/weather/index.html");
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        
        String htmlData = EdoIOUtilities.readStream(ims);
        EdoLog.v(TAG, "Loading htmlstring");
        if (htmlData != null)
        {
            // The eight "%@" slots are filled strictly in order: lat, lng, unit, city, state,
            // temperature, condition, icon. Reordering these calls swaps the values in the page.
            htmlData = htmlData.replaceFirst("%@", htmlReplacement(lat));
            htmlData = htmlData.replaceFirst("%@", htmlReplacement(lng));
            htmlData = htmlData.replaceFirst("%@", htmlReplacement(degree));
            htmlData = htmlData.replaceFirst("%@", htmlReplacement(ciy));
            htmlData = htmlData.replaceFirst("%@", htmlReplacement(state));
            htmlData = htmlData.replaceFirst("%@", htmlReplacement(temperature));
            htmlData = htmlData.replaceFirst("%@", htmlReplacement(condition));
            htmlData = htmlData.replaceFirst("%@", htmlReplacement(iconUrl));
            htmlData = htmlData.replaceFirst("%d", htmlReplacement(showTomorrowWeather));
            
            Intent intent = new Intent(ctx,EdoWebActivity.class);
            if (forceToBackSmartList)
                intent.putExtra("backToSmartList",true);
            
            intent.putExtra("title","Weather");
            intent.putExtra("progressBar", false);
            
            //the file is in assets/htmls/weather, the url is the folder path for assets file
            intent.putExtra("url", "file:///android_asset/htmls/weather/");
            intent.putExtra("htmlData",htmlData);
            
            intent.putExtra("center", true);
            
            return intent;
        }
        EdoLog.d(TAG, "Error loading htmlstring");
        EdoLog.w(TAG, "Unable to create weather activity");
        return null;
    }

    /**
     * `htmlEncode` escapes HTML special characters so values cannot alter the markup.
     * `quoteReplacement` then escapes "$" and "\", which `replaceFirst` would otherwise read as
     * group references.
     */
    private static String htmlReplacement(String value)
    {
        return Matcher.quoteReplacement(TextUtils.htmlEncode(value));
    }
}
