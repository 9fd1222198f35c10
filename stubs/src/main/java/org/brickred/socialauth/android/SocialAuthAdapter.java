// Stand-in for socialauth-android (org.brickred.socialauth.android.SocialAuthAdapter): the OAuth
// sign-ins of the social networks are not rebuilt. authorize() signs in at once, with no web page,
// to the account the stand-in was given for that provider; without one it reports an error. The
// hook for a test or the start command is one static call:
//
//     SocialAuthAdapter.setAccount(Provider provider, Bundle account)   // null account removes it
//
// The account Bundle holds String values under these keys (any may be left out):
//     token, secret, id, email, first_name, last_name, display_name, expires_in (seconds the token
//     lives), refresh_token, scope, instance_url, session_handle, gender, birthday
// DialogListener.onComplete receives a copy of it, plus "provider" (the Provider's name). Results
// reach the listener on the main thread.
package org.brickred.socialauth.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumMap;
import java.util.Map;

/** Signs the user in to a social network and reports to a {@link DialogListener}. */
public class SocialAuthAdapter {

    /** The networks a sign-in can go to. */
    public enum Provider {
        FACEBOOK("facebook"),
        TWITTER("twitter"),
        LINKEDIN("linkedin"),
        EVERNOTE("evernote"),
        DROPBOX("dropbox"),
        BOX("box"),
        SALESFORCE("salesforce"),
        INSTAGRAM("instagram"),
        GOOGLE("google"),
        GOOGLEPLUS("googleplus"),
        YAHOO("yahoo");

        private final String mName;

        Provider(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    private static final Map<Provider, Bundle> sAccounts = new EnumMap<Provider, Bundle>(Provider.class);

    private final DialogListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public SocialAuthAdapter(DialogListener listener) {
        mListener = listener;
    }

    /** Sets (or, with null, removes) the account a sign-in to the provider gets; see the top of the file. */
    public static void setAccount(Provider provider, Bundle account) {
        synchronized (sAccounts) {
            if (account == null) {
                sAccounts.remove(provider);
            } else {
                sAccounts.put(provider, new Bundle(account));
            }
        }
    }

    /** Signs in to the provider and tells the listener. */
    public void authorize(Context context, final Provider provider) {
        final Bundle account;
        synchronized (sAccounts) {
            Bundle given = sAccounts.get(provider);
            account = given == null ? null : new Bundle(given);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (account == null) {
                    mListener.onError(new SocialAuthError("Sign-in with " + provider + " is not available on this device", null));
                } else {
                    account.putString("provider", provider.toString());
                    mListener.onComplete(account);
                }
            }
        });
    }
}
