/*
 * Handles an announcement task by optionally posting message 16 to the handler and then calling
 * one of its own methods named in the payload. `invoke` picks that method by reflection: the name
 * in `globalFunction` must start with "JS", and the runtime classes of `globalArguments` pick the
 * overload. The `JS` methods open screens, reload data or show a confirm dialog. The dialog's
 * buttons also post message 16 when `dismissAfterTapButton` is "true". The two dismiss fields are
 * set in `executeInternal` before `invoke` runs, and the dialog listeners read them later.
 */
package com.sytevia.clientactions;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;

import com.sytevia.EdoApplication;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.ui30.AccountInfoActivity;
import com.sytevia.ui30.ContactsCatchupWebActivity;
import com.sytevia.ui30.EdoWebActivity;
import com.sytevia.ui30.PremiumWebActivity;
import com.sytevia.ui30.SignupOrLoginActivity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

public class EdoActionClientAnnouncement extends EdoBaseAction {

    /**
     * Both fields hold payload values turned into strings, so a missing key becomes "null" and
     * only the exact text "true" turns on the behaviour.
     */
    private String dismissAfterTapButton = "";
    private String dismissAfterTapMessage = "";

    @Override
    protected int executeInternal() {
        // Returns 3 without a context, 1 when there is no task, and 0 once `invoke` has been
        // attempted, even if no method ran.
        int ret = 1;

        if (ctx != null) {
            if (task != null) {
                String announcementId = ""+task.payload.get("announcementId");
                String androidFunction = ""+task.payload.get("androidFunction");
                String androidParams = ""+task.payload.get("androidParams");
                dismissAfterTapMessage = task.payload.get("dismissAfterTapMessage")+"";
                dismissAfterTapButton = task.payload.get("dismissAfterTapButton")+"";

                // Posted before the function runs, when the announcement should be dismissed just
                // by being tapped.
                if ("true".equals(dismissAfterTapMessage)) {
                    Message msg = Message.obtain(null, 16, 0, 0);
                    handler.sendMessage(msg);
                }

                invoke(task.payload);

                ret = 0;
            }
        }
        else {
            ret = 3;
        }

        return ret;
    }

    // METHODS INVOKED REMOTELY THROUGH invoke()

    /**
     * Open the create account activity
     */
    private void JSCreateAccount() {
        // The "type" extra of 1 is read by the signup/login screen.
        Intent intent = new Intent(ctx, SignupOrLoginActivity.class);
        intent.putExtra("type", 1);
        ctx.startActivity(intent);

    }

    /**
     * Reload the application data.
     */
    private void JSReloadData() {
        // Any failure while reloading is ignored.
        try {
            EdoApplication.getDataService().loadApplication(null);
        }
        catch (Exception e) {

        }
    }

    /**
     * Go to the premium page to signup.
     */
    private void JSGoPremium() {
        Intent intent = new Intent(ctx, PremiumWebActivity.class);
        ctx.startActivity(intent);
    }


    /**
     * Start of the premium flow; does nothing.
     */

    private void JSStartPremiumFlow(String elementId, String featureNumber) {
    }

    private void JSEverNotePromo() {
        String title = null;
        String message = "Users of Evernote Premium or Business are eligible for SyteVia Premium free for the rest of 2014";
        String positiveBtn = "Redeem Now";
        String negativeBtn = "Not now";
        int iconResId = android.R.drawable.ic_dialog_info;

        // A null title gives a dialog with only the message and icon. Both buttons post message 16
        // when `dismissAfterTapButton` is "true"; the positive button first opens the account info
        // screen.
        EdoDialogFragment fragment = EdoDialogFragment.confirm(title, message, positiveBtn, negativeBtn, iconResId,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ctx, AccountInfoActivity.class);
                        intent.putExtra("account_id", 25);
                        ctx.startActivity(intent);

                        if ("true".equals(dismissAfterTapButton)) {
                            Message msg = Message.obtain(null, 16, 0, 0);
                            handler.sendMessage(msg);
                        }
                    }
                },

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ("true".equals(dismissAfterTapButton)) {
                            Message msg = Message.obtain(null, 16, 0, 0);
                            handler.sendMessage(msg);
                        }
                    }
                });

        // `ctx` must be a host that provides a support fragment manager for the dialog to be
        // shown.
        fragment.show(ctx.getSupportFragmentManager(), "alert");
    }

    /**
     * Show the Contacts Catch-up screen
     */
    public void JSShowCatchUpScreen() {
        // `FLAG_ACTIVITY_CLEAR_TOP` brings an existing instance of the screen forward instead of
        // stacking a new one.
        Intent intent = new Intent(ctx, ContactsCatchupWebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(intent);
    }

    /**
     * Open a given web link in EdoWebActivity
     */
    public void JSOpenWebview(String url) {
        Intent intent = new Intent(ctx, EdoWebActivity.class);
        intent.putExtra("url", url);
        ctx.startActivity(intent);
    }

    /**
     * Open a given web link in EdoWebActivity with a custom title
     */
    public void JSOpenWebview(String url, String screenTitle) {
        Intent intent = new Intent(ctx, EdoWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", screenTitle);
        ctx.startActivity(intent);
    }

    /**
     * Open a given web link in EdoWebActivity with a custom title
     * Optionally return to the root of the app, rather than just the last screen
     */
    public void JSOpenWebview(String url, String screenTitle, Boolean fromRootView) {
        // The `Boolean` parameter type matters: `invoke` matches on the argument's runtime class,
        // so a JSON `true` finds this overload.
        Intent intent = new Intent(ctx, EdoWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", screenTitle);

        // `backToSmartList` is added only when true, so false and absent look the same to the web
        // screen.
        if (fromRootView) {
            intent.putExtra("backToSmartList", true);
        }

        ctx.startActivity(intent);
    }

    /** Dynamically invoke a local function.
     * @param payload - The task payload. This should contain the following:
     *                  - globalFunction: The function name to invoke
     *                  - globalArguments: The dynamic list of arguments passed to the function. Can be an object, or a list containing objects.
     */
    public void invoke(HashMap<String, Object> payload){
        // Payloads without `globalFunction` do nothing.
        if (payload.containsKey("globalFunction")) {
            String methodName = payload.get("globalFunction").toString();
            // The "JS" prefix limits reflective calls to the methods meant to be invoked remotely.
            if (!methodName.startsWith("JS")) {
                return;
            }
            Object globalArguments = payload.get("globalArguments");
            Class[] argClasses = null;
            // With no arguments, `argClasses` stays null, which `getDeclaredMethod` treats as a
            // no-argument signature. For example, "JSGoPremium" with no arguments works.
            if(globalArguments != null) {
                // A list gives one class per element. For example, ["u", "t"] gives {String,
                // String} and selects the two-argument `JSOpenWebview`. A single non-list value is
                // wrapped as one argument.
                if(globalArguments instanceof List) {
                    List<Object> argList = (List<Object>) globalArguments;
                    int length = argList.size();
                    argClasses = new Class[length];
                    for(int i = 0; i < length; i++) {
                        argClasses[i] = argList.get(i).getClass();
                    }
                }else{
                    argClasses = new Class[]{globalArguments.getClass()};
                }
            }

            try {
                // use reflection
                Method method = this.getClass().getDeclaredMethod(methodName, argClasses);
                Object[] parameters = null;
                if(globalArguments != null) {
                    if(globalArguments instanceof List) {
                        List<Object> argList = (List<Object>) globalArguments;
                        parameters = argList.toArray();
                    }else{
                        parameters = new Object[]{globalArguments};
                    }
                }
                // Any lookup or invocation failure is printed and swallowed, so the caller cannot
                // tell whether a method ran.
                method.invoke(this, parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
