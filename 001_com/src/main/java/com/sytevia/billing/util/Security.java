package com.sytevia.billing.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.sytevia.R;
import com.sytevia.utils.EdoLog;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks Google Play's purchase signatures against the app's licence key (the base64 RSA public
 * key of the app's Play listing). A purchase passes only with a signature made by that key.
 */
public class Security {
    private static final String TAG = "IabSecurity";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * The app's licence key, from the billing_public_key setting. With the setting empty no
     * purchase verifies.
     */
    public static String getPubKey(Context context) {
        return context.getString(R.string.billing_public_key);
    }

    /** True only when the key is set and the signature over the purchase data checks out with it. */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            EdoLog.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                EdoLog.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (GeneralSecurityException e) {
            EdoLog.e(TAG, "Purchase verification failed: " + e);
        } catch (IllegalArgumentException e) {
            EdoLog.e(TAG, "Base64 decoding failed: " + e);
        }
        return false;
    }
}
