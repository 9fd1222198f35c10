/*
 * Turns a URL string into an Android activity launch, choosing the target by the URL's prefix:
 * phone call, map search, driving directions, SMS, web page or video, email, app store, or an
 * in-app screen. process checks the prefixes in a fixed order. For the app's own host prefix it
 * hands the parsed Uri to processSyteViaPage, which maps one path segment to a screen and attaches
 * query values as extras. Most external launches catch ActivityNotFoundException and show a toast;
 * other exceptions are only printed. The boolean result tells whether the URL was recognised, not
 * whether a launch succeeded.
 */
package com.sytevia.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.ui30.AccountInfoActivity;
import com.sytevia.ui30.AccountSettingsActivity;
import com.sytevia.ui30.ContactsCatchupWebActivity;
import com.sytevia.ui30.EdoWebActivity;
import com.sytevia.ui30.HistoryAndScheduledActivity;
import com.sytevia.ui30.LinkedAccountsActivity;
import com.sytevia.ui30.PreferencesActivity;
import com.sytevia.ui30.PremiumWebActivity;
import com.sytevia.ui30.ProfileActivity;
import com.sytevia.ui30.RecipeActivity;
import com.sytevia.ui30.RemindersActivity;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.ui30.SplashActivity;
import com.sytevia.ui30.TimeSavedActivity;

import java.net.URLDecoder;
import java.util.List;

public final class EdoSchemeHelper {

    /**
     * The custom prefixes are matched with startsWith. For call, map, directionTo and sms the
     * payload is whatever follows the prefix plus one separator character; e.g. the call prefix
     * followed by "/5551234" yields the number 5551234.
     */
    static final String SCHEME_CALL = "sytevia://call";
    static final String SCHEME_MAP = "sytevia://map";
    static final String SCHEME_DIRECTION_TO = "sytevia://directionTo";
    static final String SCHEME_SMS = "sytevia://sms";
    static final String SCHEME_SYTEVIA = "sytevia://sytevia.com";

    /**
     * These standard prefixes are not sliced: the whole URL is handed to the launched intent.
     */
    static final String SCHEME_HTTP = "http://";
    static final String SCHEME_HTTPS = "https://";
    static final String SCHEME_MAILTO = "mailto:";
    static final String SCHEME_MARKET = "market://";

    /**
     * Returns false for null or an unrecognised prefix. Returns true for any recognised prefix
     * even when no app could handle it. For the in-app host the result comes from
     * processSyteViaPage.
     */
    public final static boolean process(FragmentActivity ctx, String url) {
        boolean ret = true;
        if (url == null) {
            ret = false;
        } else if (url.startsWith(SCHEME_CALL)) {
            try {
                // The +1 skips the separator after the prefix. A URL equal to the bare prefix
                // makes substring throw StringIndexOutOfBoundsException, which the generic catch
                // only prints.
                String telNo = url.substring(SCHEME_CALL.length() + 1);
                // ACTION_CALL places the call directly rather than opening the dialer, so it needs
                // the call permission. Without it startActivity throws SecurityException, which
                // lands in the generic catch.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telNo));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                EdoDialogHelper.toast(R.string.has_no_phone_call_client);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (url.startsWith(SCHEME_MAP)) {
            // Declared outside the try so the ActivityNotFoundException handler can reuse the
            // extracted query in its fallback.
            String geo = "";
            try {
                geo = url.substring(SCHEME_MAP.length() + 1);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("geo:0,0?q=" + geo));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                // When no app handles geo: URIs, the same query is opened as a web map URL at zoom
                // 12, so a browser can show it. A failure here is only printed, with no toast.
                try {
                    final String MAPURL_FORMAT = "http://maps.google.com/maps?q=%s&z=12&view=map";
                    // String.format inserts geo unchanged; it is not URL-encoded here.
                    String mapURL = String.format(MAPURL_FORMAT, geo);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapURL));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if (url.startsWith(SCHEME_DIRECTION_TO)) {
            try {
                String geo = url.substring(SCHEME_DIRECTION_TO.length() + 1);

                EdoLocationManager locationManager = EdoLocationManager.getInstance();
                Location currentLocation = locationManager.getLocation();
                String geoURL;
                // With a known current position, that position becomes the start address; e.g.
                // latitude 48.85 and longitude 2.35 give saddr=48.85,2.35. Without one, it falls
                // back to a plain map search for the destination.
                if (currentLocation != null){
                    final String URL_FORMAT = "http://maps.google.com/maps?saddr=%s,%s&daddr=%s&z=12&view=map";
                    geoURL = String.format(URL_FORMAT, currentLocation.getLatitude(), currentLocation.getLongitude(), geo);
                }else{
                    geoURL = "geo:0,0?q=" + geo;
                }
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(geoURL));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                EdoDialogHelper.toast(R.string.has_no_map_client);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


        } else if (url.startsWith(SCHEME_SMS)) {
            try {
                // The whole URL is percent-decoded first, which turns "+" into a space; this copy
                // supplies the message body.
                String urlDecoded = URLDecoder.decode(url, "UTF-8") ;
                String tmp = urlDecoded.substring(SCHEME_SMS.length() + 1);
                // A limit of 2 keeps any further commas inside the message body.
                String[] arguments = tmp.split(",", 2);
                // For the number, each "+" becomes %2B before decoding, so a leading "+" survives.
                // E.g. the payload "+15551234,Hi+there" gives the number "+15551234" and the body
                // "Hi there".
                String[] phoneArgs = URLDecoder.decode(url.replace("+", "%2B"), "UTF-8")
                        .substring(SCHEME_SMS.length() + 1).split(",", 2);

                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneArgs[0]));
                // With no comma in the payload the body is empty.
                intent.putExtra("sms_body", arguments.length > 1 ? arguments[1] : "");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                EdoDialogHelper.toast(R.string.has_no_sms_client);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (url.startsWith(SCHEME_HTTP) || url.startsWith(SCHEME_HTTPS)) {
            try {
                // video files are opened with a video player instead of the browser
                if (url.endsWith(".mp4") || url.endsWith(".3gp")){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "video/*");
                    // setFlags replaces any existing flags rather than adding to them.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    ctx.startActivity(intent);
                }
                else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                }
            } catch (android.content.ActivityNotFoundException anfe) {
                EdoDialogHelper.toast(R.string.has_no_browser_client);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (url.startsWith(SCHEME_MAILTO)) {
                try {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    emailIntent.setData(Uri.parse(url));
                    // Subject and text are set to empty strings; the recipients come only from the
                    // mailto URI set as data.
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    ctx.startActivity(emailIntent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    EdoDialogHelper.toast(R.string.has_no_email_client);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
        } else if (url.startsWith(SCHEME_MARKET)) {
            try {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(goToMarket);
            } catch (android.content.ActivityNotFoundException anfe) {
                EdoDialogHelper.toast("Couldn't launch the market");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if(url.startsWith(SCHEME_SYTEVIA)){
            // The fragment is only logged as a deep-link event; it plays no part in choosing the
            // screen.
            Uri uri = Uri.parse(url);
            if (!TextUtils.isEmpty(uri.getEncodedFragment())){
                EdoReporting.logEventWithNotes("Deeplink", uri.getEncodedFragment());
            }
            ret = processSyteViaPage(ctx, uri);
        }else {
            ret = false;
        }

        return ret;
    }

    /**
     * Picks a screen from one path segment, compared case-insensitively, and always returns true.
     * "support" and "inviteFriends" start their own flows and return early. Any unknown or missing
     * segment opens the splash screen with re_login set.
     */
    public final static boolean processSyteViaPage(FragmentActivity ctx, Uri uri){
        boolean ret = true;
        String path = null;

        List<String> segments = uri.getPathSegments();

        String scheme = uri.getScheme();
        // For the custom scheme the host holds the domain, so the screen is the first path
        // segment. For other schemes, such as an https link, the first segment is skipped and the
        // second is used; e.g. "/x/profile" selects profile.
        if (scheme.startsWith("sytevia")) {
            if (segments.size() > 0){
                path = segments.get(0);
            }
        } else {
            if (segments.size() > 1){
                path = segments.get(1);
            }
        }

        // This stays null only on the two early-return branches, which never reach the shared code
        // below.
        Intent intent = null;

        if ("premium".equalsIgnoreCase(path)) {
            intent = new Intent(ctx, PremiumWebActivity.class);
            // The "type" query value is passed as-is and is null when absent.
            intent.putExtra("featureId", uri.getQueryParameter("type"));
        } else if ("card".equalsIgnoreCase(path)) {
            intent = new Intent(ctx, RecipeActivity.class);
        } else if ("catchAll".equalsIgnoreCase(path)) {
            intent = new Intent(ctx, ContactsCatchupWebActivity.class);
        } else if ("account".equalsIgnoreCase(path)) {
            intent = new Intent(ctx, AccountSettingsActivity.class);
        } else if ("connections".equalsIgnoreCase(path)) {
            intent = new Intent(ctx, LinkedAccountsActivity.class);
        } else if ("connection".equalsIgnoreCase(path)) {
            intent = new Intent(ctx, AccountInfoActivity.class);
            intent.putExtra("account_type", uri.getQueryParameter("type"));
        } else if ("preferences".equalsIgnoreCase(path)) {
            intent = new Intent(ctx, PreferencesActivity.class);
        } else if ("profile".equalsIgnoreCase(path)) {
            intent = new Intent(ctx, ProfileActivity.class);
        } else if ("scheduledAndHistory".equalsIgnoreCase(path)) {
            intent = new Intent(ctx, HistoryAndScheduledActivity.class);
            // The default of 0 holds when the value is absent, not all digits, or too large. E.g.
            // "2" gives 2 and "-1" gives 0; "99999999999" passes isDigitsOnly, but parseInt then
            // throws and the catch keeps 0.
            int type = 0;
            try {
                String strType = uri.getQueryParameter("type");
                if (TextUtils.isDigitsOnly(strType)){
                    type = Integer.parseInt(strType);
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
            intent.putExtra("type", type);
        } else if ("timeSaved".equalsIgnoreCase(path)) {
            intent = new Intent(ctx, TimeSavedActivity.class);
        } else if ("smartList".equalsIgnoreCase(path)) {
            intent = new Intent(ctx, SmartTaskActivity.class);
        } else if ("faq".equalsIgnoreCase(path)) {
            intent = new Intent(ctx, EdoWebActivity.class);
            // The FAQ address is built from the environment's web app base URL.
            String URL_FAQ = EdoEnvironment.getWebAppUrl()
                    + "/faq_mobile.php?type=android";
            intent.putExtra("url", URL_FAQ);
            intent.putExtra("title", ctx.getString(R.string.user_guide));

        } else if ("support".equalsIgnoreCase(path)) {
            // No activity is built here, so the backToSmartList extra and the flags below do not
            // apply.
            EdoUtilities.sendSupportEmail(ctx, UserManager.getInstance().getAccessType() == 1);
            return ret;
        } else if ("reminders".equalsIgnoreCase(path)){
            intent = new Intent(ctx, RemindersActivity.class);
        } else if ("inviteFriends".equalsIgnoreCase(path)) {
            EdoUtilities.sendInviteFriends(ctx);
            return ret;
        }else if ("web".equalsIgnoreCase(path)) {
            intent = new Intent(ctx, EdoWebActivity.class);
            // The page to load comes straight from the url query parameter and is null if absent.
            intent.putExtra("url",uri.getQueryParameter("url"));
        } else {
            // launcher
            intent = new Intent(ctx, SplashActivity.class);
            intent.putExtra("re_login", true);
        }

        // Only the exact string "true" sets the extra; "TRUE" or "1" do not. It applies to
        // whichever screen was chosen above.
        String smartTaskId = uri.getQueryParameter("backToSmartList");
        if ("true".equals(smartTaskId)){
            intent.putExtra("backToSmartList", true);
        }

        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity in the
        // stack and delivers the intent to it instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unlike the launches in process, this call has no try, so a failing startActivity
        // propagates to the caller.
        ctx.startActivity(intent);
        return ret;
    }

}
