/*
 * Static helpers run the quick actions offered on a Task: sharing, refreshing location-based
 * content, navigating, opening the premium page, liking or unliking, and calling. share builds an
 * EdoShareFragment whose callback fills in the Intent of whichever target the user picks, using
 * the content map from the task. refresh checks the network and the age of the last location fix,
 * then hands off to refreshContent. refreshContent starts a directions or weather helper, and on
 * success it notifies the data service rather than the caller. Across refresh and refreshContent,
 * each failure reports -1 with the task to the optional caller callback, and apart from TAG no
 * state is shared.
 */
package com.sytevia.utils;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;

import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.account.UserManager;
import com.sytevia.account.UserPreference;
import com.sytevia.clientactions.EdoActionClientShowDirection;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.customcontrols.EdoShareFragment;
import com.sytevia.op.EdoDirectionsHelper;
import com.sytevia.op.EdoLikeFbObject;
import com.sytevia.op.EdoLikeInstagramObj;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoWeatherHelper;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.ui30.ActivityUtils;
import com.sytevia.ui30.PremiumWebActivity;
import com.sytevia.ui30.ShareInfoEditActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Helper class for operating on quickactions
 */
public final class QuickActionsHelper {

    /**
     * Log tag used by share and by the refresh and like callbacks.
     */
    static final String TAG="QuickActionsHelper";

    /**
     * Returns a new map on each call, so callers may change it freely. The refresh action maps to
     * the rotating refresh drawable, not a drawable named after the action.
     */
    public static final HashMap<String, Integer> getQuickActionIcons() {
        HashMap<String, Integer> actionIcons = new HashMap<String, Integer>();
        actionIcons.put("cardaction_travel_alerts", R.drawable.cardaction_travel_alerts);
        actionIcons.put("cardaction_auto_add", R.drawable.cardaction_auto_add);
        actionIcons.put("cardaction_call", R.drawable.cardaction_call);
        actionIcons.put("cardaction_discount", R.drawable.cardaction_discount);
        actionIcons.put("cardaction_merge_all", R.drawable.cardaction_merge_all);
        actionIcons.put("cardaction_navigate", R.drawable.cardaction_navigate);
        actionIcons.put("cardaction_refresh", R.drawable.sharp_refresh_rotate);
        actionIcons.put("cardaction_share", R.drawable.cardaction_share);
        return actionIcons;
    }

    /**
     * Content keys read here and in the callback are image, exclude, emailBody, text,
     * emailSubject, twitterText and smsText; title comes from the argument.
     */
    public static final void share(final FragmentActivity context, final Task task, String title) {
        final HashMap<String, String> content = task.getShareContent(null);
        EdoShareFragment fragment = new EdoShareFragment();

        Bundle bundle = new Bundle();
        // The plain-text type hint is given only when there is no image; with an image no type is
        // set.
        if (!content.containsKey("image")) {
            bundle.putString("minetype", "text/plain");
        }

        // exclude holds a JSON array string, and each entry is lowercased, so ["Twitter","SMS"]
        // becomes {"twitter","sms"}. If parsing fails, no exclusions are passed and sharing still
        // goes ahead.
        String exclude = content.get("exclude");
        if (exclude != null && exclude.length() > 0) {
            try {
                JSONArray jsa = new JSONArray(exclude);
                int length = jsa.length();
                String[] excluded = new String[length];
                for (int i = 0; i < length; i++) {
                    excluded[i] = jsa.optString(i).toLowerCase();
                }
                bundle.putStringArray("excluded", excluded);
            } catch (Exception e) {
            }
        }

        if (!TextUtils.isEmpty(title)) {
            bundle.putString("title", title);
        }

        // Arguments are attached only if at least one of the type hint, exclusions or title was
        // added.
        if (bundle.size() > 0) {
            fragment.setArguments(bundle);
        }

        // The callback gets the Intent for the chosen target and changes it in place. The target
        // is picked by substring of the component class name, tested in order, so a name
        // containing both "mail" and "twitter" takes the mail branch.
        fragment.setCallback(new IEdoDataCallback() {
            @Override
            @SuppressLint("InlinedApi")
            public void callback(int result, Object data) {
                Intent i = (Intent) data;
                String className = i.getComponent().getClassName();

                EdoLog.i(TAG, "class name:" + className);

                // Body precedence is emailBody; else text plus an HTML "Sent via" footer; else the
                // footer alone. The result is passed through Html.fromHtml, so the extra is styled
                // text, not raw HTML.
                if (className.contains("mail")) {
                    String body = content.get("emailBody");
                    if (TextUtils.isEmpty(body)) {
                        body = content.get("text");
                        if (body == null) {
                            body = "Sent via <a href='http://appmaker.example'>Our App</a>";
                        } else {
                            body += "<br/>Sent via <a href='http://appmaker.example'>Our App</a>";
                        }
                    }
                    i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
                    i.putExtra(Intent.EXTRA_SUBJECT, content.get("emailSubject"));
                } else if (className.contains("facebook")) {
                    // Facebook text goes through the app's own edit screen. When text is empty,
                    // only a toast is shown and the Intent gets no text extras.
                    final String shareText = content.get("text");
                    if (!TextUtils.isEmpty(shareText)) {
                        shareViaFacebook(context, shareText);
                        //abort sharing
                        i.putExtra("handled", true);
                    } else {
                        EdoDialogHelper.toast("No information to share.");
                    }
                } else if (className.contains("twitter")) {
                    // twitterText wins when non-empty; otherwise the generic text is used. The
                    // subject still comes from emailSubject.
                    String share = content.get("twitterText");
                    if (TextUtils.isEmpty(share)) {
                        share = content.get("text");
                    }
                    i.putExtra(android.content.Intent.EXTRA_TEXT, share);
                    i.putExtra(Intent.EXTRA_SUBJECT, content.get("emailSubject"));
                } else if (className.contains("sms") || className.contains("mms")) {
                    String share = content.get("smsText");
                    if (TextUtils.isEmpty(share)) {
                        share = content.get("text");
                    }
                    i.putExtra(android.content.Intent.EXTRA_TEXT, share);
                    i.putExtra(Intent.EXTRA_SUBJECT, content.get("emailSubject"));
                } else {
                    i.putExtra(android.content.Intent.EXTRA_TEXT, content.get("text"));
                    i.putExtra(Intent.EXTRA_SUBJECT, content.get("emailSubject"));
                }
                // The image URL is added for every target, including the Facebook branch.
                if (content.containsKey("image")) {
                    i.putExtra("image_url", content.get("image"));
                }
            }
        });

        fragment.show(context.getSupportFragmentManager(), "list");
    }

    /**
     * Only the three task types below are refreshed; any other type reports -1 right away. The
     * network is checked before the location.
     */
    public static final void refresh(final Task task, final Map<String, Object> quickaction,
                                     final IEdoDataCallback callback) {
        if (task.taskType == 2002
                || task.taskType == 2003
                || task.taskType == 2011) {
            if (!EdoUtilities.isNetworkAvailable()) {
                EdoDialogHelper.toast(R.string.network_error);
                if (callback != null) {
                    callback.callback(-1, task);
                }
                return;
            }

            // Runs after a location update; a result of 0 means a fix was obtained, and anything
            // else ends in the no-GPS toast and -1.
            EdoLocationManager.Callback updateLocCb = new EdoLocationManager.Callback() {
                @Override
                public void callback(int result) {
                    if (result == 0) {
                        refreshContent(task, quickaction, callback);
                    } else {
                        EdoDialogHelper.toast(R.string.err_no_gps);
                        if (callback != null) {
                            callback.callback(-1, task);
                        }
                    }
                }
            };

            // A fix counts as stale past 5*60*1000 = 300000 ms. For example, a fix 6 minutes old
            // gives 360000 > 300000, so a new fix is requested before refreshing.
            boolean toRefresh = false;
            EdoLocationManager locManager = EdoLocationManager.getInstance();
            Location loc = locManager.getLocation();
            if (loc == null) {
                //too obtain new location, we need wait
                toRefresh = true;
            } else {
                //check if it is obsolete
                if ((System.currentTimeMillis() - loc.getTime()) > 5 * 60 * 1000) {
                    //5 min , obsolete
                    toRefresh = true;
                }
            }

            // refreshContent runs either now, on this thread, or later from updateLocCb once the
            // location manager answers.
            if (toRefresh) {
                //need wait
                locManager.updateLocation(updateLocCb);
            } else {
                //no need wait
                refreshContent(task, quickaction, callback);
            }
        } else {
            if (callback != null) {
                callback.callback(-1, task);
            }
        }
    }

    /**
     * On success the caller's callback is not called; ds.taskChangeNotify(true) is called instead.
     * The caller hears -1 only when the helper fails or no data service exists. Task types other
     * than the three handled here do nothing.
     */
    private static void refreshContent(final Task task, final Map<String, Object> quickaction,
                                       final IEdoDataCallback callback) {

        if (task.taskType == 2002
                || task.taskType == 2003) {
            EdoOpHelperCallback dirCallBack = new EdoOpHelperCallback() {

                @Override
                public void callback(int request, int result, String resultObject,
                                     HashMap<String, Object> extras) {
                    EdoLog.d(TAG, "updateDirection result = " + result + " payload:"
                            + extras);
                    if (result == 0) {
                        IEdoDataService ds = EdoApplication.getDataService();
                        if (ds != null) {
                            ds.taskChangeNotify(true);
                            return;
                        }
                    }

                    if (callback != null) {
                        callback.callback(-1, task);
                    }
                }
            };
            // The destination is read from the user's settings only when a start location exists;
            // otherwise both ends reach the helper as null.
            EdoLocationManager.EdoLocation start = EdoLocationManager.getInstance()
                    .getEdoLoc();
            EdoLocationManager.EdoLocation dest = null;
            HashMap<String, Object> settings = UserManager.getInstance().getDoSettings(
                    task.taskType, null);
            if (start != null) {
                dest = UserPreference.getDestination(settings);
            }
            // The request code passed is 0, and the task type goes to the helper with both
            // locations.
            EdoDirectionsHelper directionHelper = new EdoDirectionsHelper(
                    0,
                    dirCallBack, start, dest, task.taskType);
            directionHelper.execute();
        } else if (task.taskType == 2011) {
            EdoOpHelperCallback updateWeatherCb = new EdoOpHelperCallback() {

                @Override
                public void callback(int req, int result, String resultObject,
                                     HashMap<String, Object> extras) {
                    EdoLog.d(TAG, "updateWeather result = " + result + " payload:" + extras);
                    if (result == 0) {
                        IEdoDataService ds = EdoApplication.getDataService();
                        if (ds != null) {
                            ds.taskChangeNotify(true);
                            return;
                        }
                    }

                    if (callback != null) {
                        callback.callback(-1, task);
                    }
                }
            };
            // Weather needs no locations here; the helper is started with only the callback.
            EdoWeatherHelper updateWeatherHelper = new EdoWeatherHelper(updateWeatherCb);
            updateWeatherHelper.getCurrentWeather();
        }
    }

    public static final void navigate(final FragmentActivity context, final Task task, final Map<String, Object> quickaction) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread.
        EdoActionClientShowDirection clientAction = new EdoActionClientShowDirection(context, task, new Handler());
        clientAction.execute();
    }

    /**
     * featureId is read as a String from the "parameters" map, parsed, then passed through
     * fixFeatureId. For example, "3" becomes fixFeatureId(3). If it is missing or not a number,
     * the exception is caught and the page opens without a featureId.
     */
    public static final void premium(FragmentActivity context, final Task task, final Map<String, Object> quickaction) {
        Intent intent = new Intent(context, PremiumWebActivity.class);
        Object parameters = quickaction.get("parameters");
        if (parameters instanceof HashMap) {
            try {

                String indexStr = (String) ((HashMap) parameters).get("featureId");
                int index = Integer.parseInt(indexStr);
                index = PremiumWebActivity.fixFeatureId(index);
                intent.putExtra("featureId", index);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        context.startActivity(intent);
    }

    /**
     * like or unlike a Facebook or Instagram object
     */
    public static final void like(final FragmentActivity context, final Task task, final Map<String, Object> quickaction) {

        // liked is false when the key is absent. A Boolean is used as is; any other value is
        // parsed from its text, where only "true" in any letter case gives true.
        boolean liked = false;
        Object likedObj = task.payload.get("liked");
        if (likedObj != null) {
            if (likedObj instanceof Boolean) {
                liked = (Boolean) likedObj;
            } else {
                try {
                    liked = Boolean.parseBoolean(likedObj.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        // The request asks for the opposite of the current state, so an object already liked gets
        // Unlike=true.
        if (liked) {
            params.put("Unlike", true);
        } else {
            params.put("Unlike", false);
        }

        EdoOpHelperCallback likeCallBack = new EdoOpHelperCallback() {

            @Override
            public void callback(int request, int result, String resultObject,
                                 HashMap<String, Object> extras) {
                EdoLog.i(TAG, "likeFbObject result=" + result);
                // The toast reports whether the request succeeded.
                EdoDialogHelper.toast(result == 0 ? R.string.done : R.string.fail);
            }
        };

        // The object id key depends on the task type; for any other type nothing is sent and no
        // toast appears.
        if (task.taskType == 2071) {
            params.put("objectId", task.payload.get("FBObjId"));
            EdoLikeFbObject likeAction = new EdoLikeFbObject(context, params, likeCallBack);
            likeAction.execute();
        } else if (task.taskType == 5452
                || task.taskType == 5454
                || task.taskType == 5453) {

            params.put("objectId", task.payload.get("InstagramObjId"));
            EdoLikeInstagramObj likeAction = new EdoLikeInstagramObj(context, params, likeCallBack);
            likeAction.execute();
        }
    }

    public static final void call(final FragmentActivity context, final Task task, final Map<String, Object> quickaction) {
        // Only the first entry of a non-empty phoneNumber list is used; any other value type falls
        // through to the toast.
        Object numberObj = task.payload.get("phoneNumber");
        if (numberObj instanceof List && !((List) numberObj).isEmpty()) {
            Object n = ((List) numberObj).get(0);
            String number = n.toString();
            if (!TextUtils.isEmpty(number)) {
                // Parentheses, spaces and hyphens are stripped, so "(12) 345-678" becomes
                // "12345678" and passes the digit check. A leading "+" remains and fails it.
                final String numberF = number.replace("(", "").replace(")", "").replace(" ", "").replace("-", "");
                if (TextUtils.isDigitsOnly(numberF)) {
                    // The dial runs only from the confirm button; the cancel listener is null, so
                    // cancelling just closes the dialog.
                    EdoDialogFragment fragment = EdoDialogFragment.confirm("Call " + numberF, null, android.R.drawable.ic_dialog_info,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityUtils.call(context, numberF, 0);
                                }
                            }, null);
                    fragment.show(context.getSupportFragmentManager(), "alert");
                    return;
                }
            }
        }

        // Reached when there is no usable list, the first entry is empty, or non-digit characters
        // remain after stripping.
        EdoDialogHelper.toast("No valid number to call");
    }

    /**
     * Opens the share editor with the text and connection type 2 once the permission string is
     * connected. If it is not connected yet, connect is asked first, and the editor opens only on
     * result 0.
     */
    private static void shareViaFacebook(final FragmentActivity context, final String shareText) {
        final int connectionType = 2;
        String permissions = "Facebook|publish_stream";
        PermissionManager pm = PermissionManager.getInstance();
        boolean isConnected = pm.isConnected(permissions);

        if (isConnected) {
            Intent intent = new Intent(context, ShareInfoEditActivity.class);
            intent.putExtra("shareText", shareText);
            intent.putExtra("type", connectionType);
            context.startActivity(intent);
        } else {
            pm.connect(permissions, context, new EdoPermissionCallback() {
                @Override
                public void callback(int result, HashMap<String, Object> extras) {
                    if (result == 0) {
                        Intent intent = new Intent(context, ShareInfoEditActivity.class);
                        intent.putExtra("shareText", shareText);
                        intent.putExtra("type", connectionType);
                        context.startActivity(intent);
                    } else if (result != -2) {
                        EdoDialogHelper.alert(context, "Failed to get persmissions");
                    }
                }
            });
        }
    }

}
