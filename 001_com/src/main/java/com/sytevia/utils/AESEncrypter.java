/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, putting a fresh random
 * 16-byte IV in front of the cipher text and Base64-encoding both. Each instance holds one key,
 * built from a string's UTF-8 bytes, from raw bytes or from a given Key. Every overload funnels
 * into the three-argument encrypt or the two-argument decrypt.
 */
package com.sytevia.utils;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncrypter {

    private static final String TAG = "AESEncrypter";
    private static String CRYPT_ALGORITHM = "AES/CBC/PKCS5Padding";
    private Key secretKey;
    private final String DEFAULT_CHARACTER_ENCODING = "UTF-8";

    /**
     * The UTF-8 bytes are used as the key unchanged, so the string must yield 16, 24 or 32 bytes,
     * or Cipher.init fails later in encrypt or decrypt.
     */
    public AESEncrypter(String key) {
        try {
            secretKey = new SecretKeySpec(key.getBytes(DEFAULT_CHARACTER_ENCODING), "AES");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public AESEncrypter(Key key) {
        secretKey = key;
    }

    public AESEncrypter(byte[] key) {
        secretKey = new SecretKeySpec(key, "AES");
    }

    public String encrypt(String target) {
        return encrypt(target, DEFAULT_CHARACTER_ENCODING);
    }

    public String encrypt(String target, String encoding) {
        return encrypt(target, encoding, false);
    }

    /**
     * The result is Base64 of the IV followed by the cipher text. For example, the 5-byte text
     * hello pads to one 16-byte block, giving 32 bytes in all and 44 Base64 characters. Cipher
     * failures are rethrown unchecked, and a null target gives null.
     */
    public String encrypt(String target, String encoding, boolean urlSafe) {
        if (target == null)
            return null;
        String ret = null;
        int AES_block_size = 16;
        byte[] b_result = null;
        byte[] initVector = new byte[AES_block_size];
        SecureRandom randGen = new SecureRandom();
        randGen.nextBytes(initVector);
        try {
            Cipher ci = Cipher.getInstance(CRYPT_ALGORITHM);
            ci.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(
                    initVector));
            b_result = ci.doFinal(target.getBytes(encoding));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // the random IV is prepended to the cipher text
        byte[] b_final = Arrays.copyOf(initVector, initVector.length
                + b_result.length);
        System.arraycopy(b_result, 0, b_final, initVector.length,
                b_result.length);
        if (urlSafe) {
            ret = new String(Base64.encode(b_final, Base64.URL_SAFE));
        } else {
            ret = new String(Base64.encode(b_final, Base64.NO_WRAP));
        }
        return ret;
    }

    public String decrypt(String target) {
        return decrypt(target, DEFAULT_CHARACTER_ENCODING);
    }

    /**
     * Expects the layout encrypt produces: bytes 0 to 15 are the IV and the rest is cipher text.
     * Failures are logged, not thrown, so a wrong key, bad padding or a payload under 16 bytes
     * returns null. An empty plaintext is logged but still returned as an empty string, because
     * ret is set before the check.
     */
    public String decrypt(String target, String encoding) {
        if (target == null)
            return null;
        String ret = null;
        try {
            // the first 16 bytes of the decoded payload are the IV
            byte[] b_decoded = Base64.decode(target.getBytes(DEFAULT_CHARACTER_ENCODING),
                    Base64.DEFAULT);
            byte[] initVector = Arrays.copyOfRange(b_decoded, 0, 16);
            byte[] b_ldu_data = Arrays.copyOfRange(b_decoded, 16,
                    b_decoded.length);
            Cipher ci = Cipher.getInstance(CRYPT_ALGORITHM);
            ci.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(
                    initVector));
            byte[] b_result = ci.doFinal(b_ldu_data);
            ret = new String(b_result, encoding);
            if ("".equals(ret))
                throw new Exception("Decrypted text was empty");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, String.format("Decryption failed, falling back to legacy method: %s", e.toString()));
        }
        return ret;
    }

    /**
     * 32 random bytes give an AES-256 key.
     */
    public static SecretKeySpec generateSecretKey() {
        SecureRandom randGen = new SecureRandom();
        byte[] keyBytes = new byte[32];
        randGen.nextBytes(keyBytes);
        SecretKeySpec secKey = new SecretKeySpec(keyBytes, "AES");
        return secKey;
    }

    public static String genReceiptId(String userName, String deviceId) {
        byte[] baseBytes;
        try {
            baseBytes = userName.getBytes("UTF-8");
            // The user name's bytes are cut or zero-padded to exactly 32 so they form an AES-256
            // key. Because encrypt draws a random IV, the same inputs give a different id on each
            // call.
            if (baseBytes.length != 32) {
                baseBytes = Arrays.copyOf(baseBytes, 32);
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        AESEncrypter encrypter = new AESEncrypter(baseBytes);
        String encStr = encrypter.encrypt(deviceId);
        return encStr;

    }
}
